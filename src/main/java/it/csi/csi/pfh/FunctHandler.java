package it.csi.csi.pfh;

import it.csi.csi.util.Param;
import it.csi.csi.wrapper.CSIException;

import java.util.Hashtable;

/**
 * Function handler di una catena (pre o post) della porta applicativa.
 */
public interface FunctHandler {

  /**
   * prevResult is null for the first handler of a pre-chain.
   */
  FHResult doOnInvokeSynch(String methodName, Param[] paramList, FHResult prevResult, Hashtable bag,
      boolean inPreChain) throws CSIException;
}

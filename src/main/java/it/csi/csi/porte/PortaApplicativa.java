package it.csi.csi.porte;

import it.csi.csi.util.DatiMessaggio;
import it.csi.csi.util.Param;
import it.csi.csi.wrapper.CSIException;

import java.rmi.Remote;

/**
 * Porta applicativa: lato servizio di una invocazione CSI.
 * Le firme sono vincolate dagli hash dei metodi di PortaApplicativaRMI_Stub.
 */
public interface PortaApplicativa extends Remote {

  /**
   * Every method also declares plain Exception, so callers have to handle any checked exception,
   * not just CSIException.
   */
  Param invokeSynch(String methodName, Param[] params) throws CSIException, Exception;

  String invokeAsynch(String methodName, Param[] params, DatiMessaggio datiMsg) throws CSIException, Exception;

  boolean isAlive() throws Exception;

  String sendEvent(String eventType, Param[] params, DatiMessaggio datiMsg) throws CSIException, Exception;
}

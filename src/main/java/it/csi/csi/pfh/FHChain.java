package it.csi.csi.pfh;

import it.csi.csi.util.Param;
import it.csi.csi.wrapper.CSIException;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Catena di function handler: ogni handler riceve il risultato del precedente;
 * la catena restituisce il risultato dell'ultimo.
 */
public class FHChain {

  /**
   * Handlers run in the order they were appended.
   */
  protected Vector<FunctHandler> handlers = new Vector<FunctHandler>();

  public void appendPFH(FunctHandler fh) {
    handlers.addElement(fh);
  }

  /** pre-chain: restituisce null se la catena e' vuota */
  public FHResult executeChain(String methodName, Param[] params, Hashtable bag, boolean inPreChain)
      throws CSIException {
    // With a null previous result, the first handler receives the original method name and a null
    // prevResult.
    return execute(methodName, params, null, bag, inPreChain);
  }

  /** post-chain: il primo handler riceve il risultato (o l'eccezione) del servizio */
  public FHResult executeChain(String methodName, Param[] params, Param result, CSIException exception,
      Hashtable bag, boolean inPreChain) throws CSIException {
    // With no handlers, the post-chain returns this wrapped service result unchanged.
    return execute(methodName, params, new FHResult(methodName, result, params, exception), bag, inPreChain);
  }

  protected FHResult execute(String methodName, Param[] params, FHResult prev, Hashtable bag, boolean inPreChain)
      throws CSIException {
    for (FunctHandler fh : handlers) {
      // Each handler's returned method name goes to the next one. If a handler returns null, the
      // next gets the original name again. An exception stops the chain.
      prev = fh.doOnInvokeSynch(prev == null ? methodName : prev.getMethodName(), params, prev, bag, inPreChain);
    }
    return prev;
  }
}

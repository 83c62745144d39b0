/*
 * Value handed from one function handler to the next in FHChain, which takes the next method name
 * from it; the post-chain seeds it with the service result, parameters and exception. Fields are
 * final and may be null.
 */
package it.csi.csi.pfh;

import it.csi.csi.util.Param;
import it.csi.csi.wrapper.CSIException;

/**
 * Risultato di un function handler: metodo, risultato, nuovi parametri ed eventuale eccezione.
 */
public class FHResult {

  private final String methodName;
  private final Param result;
  private final Param[] newParams;
  private final CSIException exception;

  public FHResult(String methodName, Param result, Param[] newParams, CSIException exception) {
    this.methodName = methodName;
    this.result = result;
    this.newParams = newParams;
    this.exception = exception;
  }

  public String getMethodName() { return methodName; }
  public Param getResult() { return result; }
  public Param[] getNewParams() { return newParams; }
  public CSIException getException() { return exception; }
}

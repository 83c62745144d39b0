/*
 * Unrecoverable-error variant of CSIException; each of its three constructors passes to the
 * matching superclass constructor, so nested exception data is kept the same way.
 */
package it.csi.csi.wrapper;

/**
 * Errore irrecuperabile: la richiesta non puo' essere ripetuta.
 */
public class UnrecoverableException extends CSIException {

  private static final long serialVersionUID = 1L;

  public UnrecoverableException(String msg) {
    super(msg);
  }

  public UnrecoverableException(String msg, Throwable nested) {
    super(msg, nested);
  }

  public UnrecoverableException(String msg, String nestedExcClassName, String nestedExcMsg) {
    super(msg, nestedExcClassName, nestedExcMsg);
  }
}

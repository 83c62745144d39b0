/*
 * Application-error variant of CSIException; each of its three constructors passes to the matching
 * superclass constructor, so nested exception data is kept the same way.
 */
package it.csi.csi.wrapper;

/**
 * Errore applicativo segnalato dal servizio.
 */
public class UserException extends CSIException {

  private static final long serialVersionUID = 1L;

  public UserException(String msg) {
    super(msg);
  }

  public UserException(String msg, Throwable nested) {
    super(msg, nested);
  }

  public UserException(String msg, String nestedExcClassName, String nestedExcMsg) {
    super(msg, nestedExcClassName, nestedExcMsg);
  }
}

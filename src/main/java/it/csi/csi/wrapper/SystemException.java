/*
 * System-error variant of CSIException; each of its three constructors passes to the matching
 * superclass constructor, so nested exception data is kept the same way.
 */
package it.csi.csi.wrapper;

/**
 * Errore di sistema (infrastruttura, rete, risorse).
 */
public class SystemException extends CSIException {

  private static final long serialVersionUID = 1L;

  public SystemException(String msg) {
    super(msg);
  }

  public SystemException(String msg, Throwable nested) {
    super(msg, nested);
  }

  public SystemException(String msg, String nestedExcClassName, String nestedExcMsg) {
    super(msg, nestedExcClassName, nestedExcMsg);
  }
}

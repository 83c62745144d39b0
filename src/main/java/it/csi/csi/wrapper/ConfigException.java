/*
 * Configuration-error variant of CSIException; each of its three constructors passes to the
 * matching superclass constructor, so nested exception data is kept the same way.
 */
package it.csi.csi.wrapper;

/**
 * Errore di configurazione.
 */
public class ConfigException extends CSIException {

  private static final long serialVersionUID = 1L;

  public ConfigException(String msg) {
    super(msg);
  }

  public ConfigException(String msg, Throwable nested) {
    super(msg, nested);
  }

  public ConfigException(String msg, String nestedExcClassName, String nestedExcMsg) {
    super(msg, nestedExcClassName, nestedExcMsg);
  }
}

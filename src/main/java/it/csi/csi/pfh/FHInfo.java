package it.csi.csi.pfh;

import java.io.Serializable;
import java.util.Properties;

/**
 * Un function handler configurato: la sua classe e le sue properties.
 */
public class FHInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Class fhClass;
  private final Properties properties;

  public FHInfo(Class fhClass, Properties properties) {
    this.fhClass = fhClass;
    this.properties = properties;
  }

  public Properties getProperties() { return properties; }

  /** costruisce l'handler tramite il suo costruttore (FHInfo) */
  public FunctHandler create() {
    try {
      // The handler class needs a public constructor taking FHInfo, because getConstructor ignores
      // non-public ones.
      return (FunctHandler) fhClass.getConstructor(FHInfo.class).newInstance(this);
    } catch (Exception e) {
      // Every reflective failure, including one thrown inside the constructor, is rethrown
      // unchecked.
      throw new IllegalStateException("Impossibile creare il function handler " + fhClass.getName() + ": " + e, e);
    }
  }
}

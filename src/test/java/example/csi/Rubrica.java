package example.csi;

import java.util.Vector;

/** Bean CSI di test con una proprieta' Vector (non supportata verso i bean CSI). */
public class Rubrica {
  /**
   * Raw Vector: the property type says nothing about its element type.
   */
  private Vector voci;
  public Vector getVoci() { return voci; }
  public void setVoci(Vector voci) { this.voci = voci; }
}

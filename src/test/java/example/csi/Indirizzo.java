/*
 * Single-property bean with a no-arg constructor for reflective creation and a second constructor
 * that sets via.
 */
package example.csi;

/** Bean CSI di test. */
public class Indirizzo {
  private String via;
  public Indirizzo() {}
  public Indirizzo(String via) { this.via = via; }
  public String getVia() { return via; }
  public void setVia(String via) { this.via = via; }
}

package example.jaxb;

/** Classe JAXB di test. */
public class Indirizzo {
  /**
   * Same single property as example.csi.Indirizzo, so the two match by name.
   */
  private String via;
  public String getVia() { return via; }
  public void setVia(String via) { this.via = via; }
}

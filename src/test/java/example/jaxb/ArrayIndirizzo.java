package example.jaxb;

/** Classe JAXB di test: involucro di un array di indirizzi. */
public class ArrayIndirizzo {
  /**
   * The array sits one level down, so callers reach it via getIndirizzi().getItem().
   */
  private Indirizzo[] item;
  public Indirizzo[] getItem() { return item; }
  public void setItem(Indirizzo[] item) { this.item = item; }
}

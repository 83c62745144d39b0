/*
 * Plain bean twin of example.jaxb.Persona with the same property names; here indirizzi is a typed
 * Indirizzo array instead of the ArrayIndirizzo wrapper, and telefoni is a String array in both.
 */
package example.csi;

/** Bean CSI di test corrispondente a example.jaxb.Persona (indirizzi come array tipato). */
public class Persona {
  private String nome;
  private String[] telefoni;
  private Indirizzo casa;
  private Indirizzo[] indirizzi;
  public String getNome() { return nome; }
  public void setNome(String nome) { this.nome = nome; }
  public String[] getTelefoni() { return telefoni; }
  public void setTelefoni(String[] telefoni) { this.telefoni = telefoni; }
  public Indirizzo getCasa() { return casa; }
  public void setCasa(Indirizzo casa) { this.casa = casa; }
  public Indirizzo[] getIndirizzi() { return indirizzi; }
  public void setIndirizzi(Indirizzo[] indirizzi) { this.indirizzi = indirizzi; }
}

/*
 * Root element persona of the test JAXB model; its properties mirror example.csi.Persona except
 * indirizzi, which is wrapped in an ArrayIndirizzo whose item property holds the actual array.
 */
package example.jaxb;

import javax.xml.bind.annotation.XmlRootElement;

/** Classe JAXB di test (come generata dallo schema): radice persona. */
@XmlRootElement(name = "persona")
public class Persona {
  private String nome;
  private String[] telefoni;
  private Indirizzo casa;
  private ArrayIndirizzo indirizzi;
  public String getNome() { return nome; }
  public void setNome(String nome) { this.nome = nome; }
  public String[] getTelefoni() { return telefoni; }
  public void setTelefoni(String[] telefoni) { this.telefoni = telefoni; }
  public Indirizzo getCasa() { return casa; }
  public void setCasa(Indirizzo casa) { this.casa = casa; }
  public ArrayIndirizzo getIndirizzi() { return indirizzi; }
  public void setIndirizzi(ArrayIndirizzo indirizzi) { this.indirizzi = indirizzi; }
}

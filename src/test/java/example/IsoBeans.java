/*
 * Two bean families with the same shape, A and B, that serve as source and target of the test's
 * IsoIntTransformer class maps. Each Persona mixes getter/setter properties (nome and the
 * indirizzi array) with a public field (casa), so the tests check both kinds of member.
 */
package example;

/** Dati di test per IsoIntTransformer: due famiglie di bean isomorfe (A lato client, B lato adapter). */
public class IsoBeans {
  /**
   * Empty marker interfaces, named in the test configuration as source.interface and
   * target.interface.
   */
  public interface ServizioA {}
  public interface ServizioB {}

  public static class IndirizzoA { public String via; }
  public static class IndirizzoB { public String via; }

  public static class PersonaA {
    private String nome;
    private IndirizzoA[] indirizzi;
    public IndirizzoA casa;
    public String getNome() { return nome; }
    public void setNome(String nome) { this.nome = nome; }
    public IndirizzoA[] getIndirizzi() { return indirizzi; }
    public void setIndirizzi(IndirizzoA[] indirizzi) { this.indirizzi = indirizzi; }
  }

  public static class PersonaB {
    private String nome;
    private IndirizzoB[] indirizzi;
    public IndirizzoB casa;
    public String getNome() { return nome; }
    public void setNome(String nome) { this.nome = nome; }
    public IndirizzoB[] getIndirizzi() { return indirizzi; }
    public void setIndirizzi(IndirizzoB[] indirizzi) { this.indirizzi = indirizzi; }
  }
}

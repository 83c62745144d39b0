/*
 * Runs function-handler chains end to end: each test writes a PA configuration with
 * RecordingAdapter and the handler under test in both the pre and post chains, builds a
 * PortaApplicativaRMI from it and calls invokeSynch. The static RecordingAdapter.CALLS queue shows
 * what reached the adapter after the pre chain, while the returned Param shows the result after
 * the post chain. Tests clear the queue before calling because all tests share it.
 */
package it.csi.csi.pfh;

import static org.junit.Assert.*;

import example.IsoBeans.IndirizzoA;
import example.IsoBeans.IndirizzoB;
import example.IsoBeans.PersonaA;
import example.IsoBeans.PersonaB;
import example.RecordingAdapter;
import it.csi.csi.TestSupport;
import it.csi.csi.pfh.holder2wrapped.DateHolder;
import it.csi.csi.pfh.holder2wrapped.IntegerHolder;
import it.csi.csi.pfh.holder2wrapped.StringHolder;
import it.csi.csi.porte.rmi.PortaApplicativaRMI;
import it.csi.csi.util.Param;
import it.csi.csi.util.xml.PAConfigReader;
import it.csi.csi.wrapper.UnrecoverableException;
import it.csi.csi.wrapper.UserException;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/** Le catene di function handler configurate nel file della PA, attraverso PortaApplicativaRMI.invokeSynch. */
public class FunctHandlerChainsTest {

  /**
   * Base listener URL on a free loopback port, with a counter appended for each PA.
   */
  static String url;
  /**
   * The counter makes each PA's URL distinct, for example "…/pa0" then "…/pa1".
   */
  static int n = 0;

  @BeforeClass
  public static void rmi() throws Exception {
    TestSupport.rmiOnLoopback();
    url = "rmi://127.0.0.1:" + TestSupport.freePort() + "/pa";
  }

  /** PA con RecordingAdapter e lo stesso handler (con le properties indicate) in pre e post chain */
  static PortaApplicativaRMI pa(String handler, String props) throws Exception {
    // The same handler element, with the same properties, goes into both chains.
    String fh = "<function-handler class='" + handler + "'>" + props + "</function-handler>";
    return new PortaApplicativaRMI(PAConfigReader.read(TestSupport.file("<porta-applicativa nome='pfh' url-listener='"
        + url + (n++) + "'><adapter class='example.RecordingAdapter'/><pre-function-handlers>" + fh
        + "</pre-function-handlers><post-function-handlers>" + fh + "</post-function-handlers></porta-applicativa>")));
  }

  static String prop(String name, String value) {
    return "<property name='" + name + "' value='" + value + "'/>";
  }

  @Test
  public void isoIntTransformerMapsParamsAndResultBack() throws Exception {
    // Nested classes are named with "$"; each class-map-N entry maps an A class to its B twin.
    PortaApplicativaRMI pa = pa("it.csi.csi.pfh.IsoIntTransformer", prop("source.interface", "example.IsoBeans$ServizioA")
        + prop("target.interface", "example.IsoBeans$ServizioB")
        + prop("class-map-1", "example.IsoBeans$PersonaA=example.IsoBeans$PersonaB")
        + prop("class-map-2", "example.IsoBeans$IndirizzoA=example.IsoBeans$IndirizzoB"));
    PersonaA mario = new PersonaA();
    mario.setNome("Mario");
    mario.casa = new IndirizzoA();
    mario.casa.via = "via Roma";
    // The same IndirizzoA object sits in casa and in the indirizzi array.
    mario.setIndirizzi(new IndirizzoA[] { mario.casa });
    RecordingAdapter.CALLS.clear();
    // "eco" returns the first parameter, so ret shows the post chain turning the PersonaB back
    // into a PersonaA.
    Param ret = pa.invokeSynch("eco", new Param[] { new Param("p", PersonaA.class, mario, null),
        new Param("c", short[].class, new short[] { 1 }, null), new Param("o", Object[].class, new Object[] { "x", 1 }, null) });

    Param[] all = RecordingAdapter.CALLS.poll();
    // Values of unmapped array types, short[] and Object[], arrive unchanged.
    assertArrayEquals(new short[] { 1 }, (short[]) all[1].getValue());
    assertArrayEquals(new Object[] { "x", 1 }, (Object[]) all[2].getValue());
    Param received = all[0];
    assertEquals(PersonaB.class, received.getType());
    PersonaB b = (PersonaB) received.getValue();
    assertEquals("Mario", b.getNome());
    assertEquals("via Roma", b.casa.via);
    // The array itself is rebuilt with IndirizzoB as component type, not just its elements.
    assertEquals(IndirizzoB.class, b.getIndirizzi().getClass().getComponentType());
    assertEquals(PersonaA.class, ret.getType());
    assertEquals("via Roma", ((PersonaA) ret.getValue()).getIndirizzi()[0].via);
    try { // l'eccezione dell'adapter, di classe non mappata, arriva com'e'
      pa.invokeSynch("nessuna", new Param[0]);
      fail();
    } catch (UserException ue) {
      assertEquals("Operazione sconosciuta: nessuna", ue.getMessage());
    }
  }

  /** senza parametri (lista null) la chiamata attraversa gli handler e arriva all'adapter */
  @Test
  public void nullParamListPassesThroughHandlers() throws Exception {
    // All three handlers get interface properties, whether or not they use them.
    for (String handler : new String[] { "it.csi.csi.pfh.holder2wrapped.Holder2WrappedTypesTransformer",
        "it.csi.csi.pfh.holder2wrapped.Wrapped2HolderTypesTransformer", "it.csi.csi.pfh.IsoIntTransformer" }) {
      RecordingAdapter.CALLS.clear();
      assertNull(pa(handler, prop("source.interface", "example.IsoBeans$ServizioA")
          + prop("target.interface", "example.IsoBeans$ServizioB")).invokeSynch("eco", null));
      // RecordingAdapter records an empty array for null params, so a length of 0 proves the call
      // reached it; the handler name serves as the assertion message.
      assertEquals(handler, 0, RecordingAdapter.CALLS.poll().length);
    }
  }

  @Test
  public void isoIntTransformerWithoutInterfacesLeavesMapsUnbuilt() throws Exception {
    // With a class map but no source or target interface, the call is expected to end in
    // UnrecoverableException.
    PortaApplicativaRMI pa = pa("it.csi.csi.pfh.IsoIntTransformer", prop("class-map-1", "a.B=c.D"));
    try {
      pa.invokeSynch("eco", new Param[] { new Param("p", Integer.class, 1, null) });
      fail();
    } catch (UnrecoverableException expected) {
    }
  }

  @Test
  public void sampleHolderPaGivesWrappedTypesToAdapter() throws Exception {
    // The sample is read relative to the working directory, and its fixed listener URL is replaced
    // with a free one.
    String sample = new String(Files.readAllBytes(Paths.get("example/pa-holder.xml")), "UTF-8");
    PortaApplicativaRMI pa = new PortaApplicativaRMI(PAConfigReader.read(TestSupport.file(
        sample.replace("rmi://localhost:1099/somma-holder", url + (n++)))));
    // 2 + 3 gives a plain Integer 5.
    Param ret = pa.invokeSynch("somma", new Param[] { new Param("a", IntegerHolder.class, new IntegerHolder(2), null),
        new Param("b", IntegerHolder.class, new IntegerHolder(3), null) });
    assertEquals(5, ret.getValue());
  }

  @Test
  public void holder2WrappedConvertsParamsAndNonSimpleResultHonouringExcludes() throws Exception {
    // A property named after StringHolder's class excludes that type from conversion, and
    // simpleType=exclude skips Params flagged simple.
    PortaApplicativaRMI pa = pa("it.csi.csi.pfh.holder2wrapped.Holder2WrappedTypesTransformer",
        prop(StringHolder.class.getName(), "exclude") + prop("simpleType", "exclude"));
    Date oggi = new Date();
    RecordingAdapter.CALLS.clear();
    // The last Param uses the five-argument constructor with isSimple set to true.
    Param ret = pa.invokeSynch("eco", new Param[] { new Param("i", IntegerHolder.class, new IntegerHolder(7), null),
        new Param("d", DateHolder[].class, new DateHolder[] { new DateHolder(oggi) }, null),
        new Param("s", StringHolder.class, new StringHolder("x"), null),
        new Param("semplice", IntegerHolder.class, true, new IntegerHolder(1), null) });
    Param[] received = RecordingAdapter.CALLS.poll();
    assertEquals(Integer.class, received[0].getType());
    assertEquals(7, received[0].getValue());
    // A DateHolder array arrives as a Date array, converted element by element.
    assertEquals(oggi, ((Date[]) received[1].getValue())[0]);
    assertEquals(StringHolder.class, received[2].getType());
    assertEquals(IntegerHolder.class, received[3].getType());
    // The adapter echoes Integer 7, and the post chain wraps it back into an IntegerHolder.
    assertEquals(7, ((IntegerHolder) ret.getValue()).getValue());
  }

  @Test
  public void wrapped2HolderConvertsTheOtherWay() throws Exception {
    PortaApplicativaRMI pa = pa("it.csi.csi.pfh.holder2wrapped.Wrapped2HolderTypesTransformer", "");
    RecordingAdapter.CALLS.clear();
    // The assertions expect the IntegerHolder to reach the adapter unchanged while String[]
    // becomes StringHolder[], and the echoed holder to come back as Integer 4.
    Param ret = pa.invokeSynch("eco", new Param[] { new Param("i", IntegerHolder.class, new IntegerHolder(4), null),
        new Param("s", String[].class, new String[] { "x" }, null) });
    Param[] received = RecordingAdapter.CALLS.poll();
    assertEquals(IntegerHolder.class, received[0].getType());
    assertEquals("x", ((StringHolder[]) received[1].getValue())[0].getValue());
    assertEquals(Integer.class, ret.getType());
    assertEquals(4, ret.getValue());
  }

  @Test(expected = UnrecoverableException.class)
  public void valueNotMatchingItsTypeIsUnrecoverable() throws Exception {
    // The value is a String while the declared type is IntegerHolder.
    pa("it.csi.csi.pfh.holder2wrapped.Holder2WrappedTypesTransformer", "")
        .invokeSynch("eco", new Param[] { new Param("i", IntegerHolder.class, "sette", null) });
  }
}

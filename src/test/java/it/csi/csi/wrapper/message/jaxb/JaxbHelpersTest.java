/*
 * Exercises conversion between plain beans in example.csi and JAXB classes in example.jaxb, plus
 * JAXB marshalling, unmarshalling and the date and boolean text conversions. Conversion is driven
 * by a name map that turns a class name from one package into the other. toJAXBBean wraps arrays
 * of nested beans in a holder read through getItem, while String arrays stay plain; toCSIBean
 * flattens them back. Other tests check the xsi schema attributes marshal writes, that an external
 * entity is not expanded into the result, and the round-trip, null and invalid cases of
 * DatatypeConverter.
 */
package it.csi.csi.wrapper.message.jaxb;

import static org.junit.Assert.*;

import example.csi.Indirizzo;
import example.csi.Persona;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class JaxbHelpersTest {

  /** example.csi.X <-> example.jaxb.X */
  static final JAXBClassNameMapHandler MAP = new JAXBClassNameMapHandler() {
    // Only the package prefix is swapped, so simple names must match: example.csi.Persona becomes
    // example.jaxb.Persona.
    public String toJAXB(String csi) { return csi.replace("example.csi.", "example.jaxb."); }
    public String toCSI(String jaxb) { return jaxb.replace("example.jaxb.", "example.csi."); }
  };

  @Test
  public void csiBeanToJaxbAndBackExpandingAndCollapsingArrays() throws Exception {
    Persona p = new Persona();
    p.setNome("Mario");
    p.setTelefoni(new String[] { "011", "012" });
    p.setCasa(new Indirizzo("via Roma"));
    p.setIndirizzi(new Indirizzo[] { new Indirizzo("via Po"), new Indirizzo("via Dora") });

    // Afterwards the Indirizzo array sits inside a holder, hence getIndirizzi().getItem()[1],
    // while telefoni stays a String[].
    example.jaxb.Persona j = (example.jaxb.Persona) JAXBRuntimeUtils.toJAXBBean(p, MAP);
    assertEquals("via Roma", j.getCasa().getVia());
    assertEquals("via Dora", j.getIndirizzi().getItem()[1].getVia());
    assertArrayEquals(new String[] { "011", "012" }, j.getTelefoni());

    // The reverse direction also takes the JAXB class to start from.
    Persona back = (Persona) JAXBRuntimeUtils.toCSIBean(j, MAP, example.jaxb.Persona.class);
    assertEquals("Mario", back.getNome());
    assertEquals("via Roma", back.getCasa().getVia());
    assertEquals("via Po", back.getIndirizzi()[0].getVia());
    assertEquals("012", back.getTelefoni()[1]);
  }

  @Test(expected = IllegalArgumentException.class)
  public void vectorPropertyIsRefused() throws Exception {
    // Maps the JAXB Persona to example.csi.Rubrica; the conversion must fail with
    // IllegalArgumentException.
    JAXBRuntimeUtils.toCSIBean(new example.jaxb.Persona(), new JAXBClassNameMapHandler() {
      public String toJAXB(String csi) { return "example.jaxb.Persona"; }
      public String toCSI(String jaxb) { return "example.csi.Rubrica"; }
    }, example.jaxb.Persona.class);
  }

  @Test
  public void marshalWithSchemaLocationAndUnmarshalBack() throws Exception {
    example.jaxb.Persona j = new example.jaxb.Persona();
    j.setNome("Mario");
    // Arguments are object, JAXB context package, schemaLocation, noNamespaceSchemaLocation and
    // encoding; here only the second location is set.
    String xml = new String(JAXBRuntimeUtils.marshal(j, "example.jaxb", null, "persona.xsd", "UTF-8"), "UTF-8");
    // Matched literally, including the two spaces before xsi:noNamespaceSchemaLocation and the
    // space before >.
    assertTrue(xml, xml.contains("<persona xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"  xsi:noNamespaceSchemaLocation=\"persona.xsd\" >"));
    xml = new String(JAXBRuntimeUtils.marshal(j, "example.jaxb", "urn:p persona.xsd", null, "UTF-8"), "UTF-8");
    // Setting the first location instead writes xsi:schemaLocation with the namespace and file
    // pair as given.
    assertTrue(xml, xml.contains("xsi:schemaLocation=\"urn:p persona.xsd\""));
    example.jaxb.Persona back = (example.jaxb.Persona) JAXBRuntimeUtils.unmarshal(new ByteArrayInputStream(xml.getBytes("UTF-8")), "example.jaxb");
    assertEquals("Mario", back.getNome());
  }

  @Test
  public void unmarshalDoesNotResolveExternalEntities() throws Exception {
    File secret = File.createTempFile("segreto", ".txt");
    secret.deleteOnExit();
    Files.write(secret.toPath(), "SEGRETO".getBytes());
    // The DOCTYPE declares an entity that points to the temp file and uses it as the nome text.
    String xml = "<!DOCTYPE persona [<!ENTITY x SYSTEM \"" + secret.toURI() + "\">]><persona><nome>&x;</nome></persona>";
    example.jaxb.Persona p = (example.jaxb.Persona) JAXBRuntimeUtils.unmarshal(new ByteArrayInputStream(xml.getBytes()), "example.jaxb");
    // String.valueOf turns a null nome into "null", so the check passes whether the entity is
    // dropped or the field is left unset.
    assertFalse(String.valueOf(p.getNome()).contains("SEGRETO"));
  }

  @Test
  public void datatypeConverterDatesAndBooleans() {
    // A space in place of T is accepted.
    Date d = DatatypeConverter.parseDateTime("2010-05-03 12:30:00");
    Calendar cal = new GregorianCalendar();
    cal.setTime(d);
    // The hour is read from a calendar in the default time zone, so a value without a zone is
    // taken as local time.
    assertEquals(12, cal.get(Calendar.HOUR_OF_DAY));
    // Printing then parsing gives back the same Date.
    assertEquals(d, DatatypeConverter.parseDateTime(DatatypeConverter.printDateTime(d)));
    // A Z suffix means UTC, so this is epoch millisecond 0.
    assertEquals(new Date(0), DatatypeConverter.parseDateTime("1970-01-01T00:00:00Z"));
    // A day/month/year form is not recognised and gives null, not an exception.
    assertNull(DatatypeConverter.parseDateTime("03/05/2010"));
    // Null prints as an empty string for both date and date-time.
    assertEquals("", DatatypeConverter.printDateTime(null));
    assertEquals("", DatatypeConverter.printDate(null));
    // The UCase pair uses "TRUE"/"FALSE"; parsing is case-sensitive, so "true" yields false.
    assertEquals("TRUE", DatatypeConverter.printBooleanUCase(true));
    assertTrue(DatatypeConverter.parseBooleanUCase("TRUE"));
    assertFalse(DatatypeConverter.parseBooleanUCase("true"));
    // The UCaseInitial pair uses "True"/"False".
    assertEquals("False", DatatypeConverter.printBooleanUCaseInitial(false));
    assertTrue(DatatypeConverter.parseBooleanUCaseInitial("True"));
  }
}

/*
 * JAXB registry for the test package, with one create method for each of the three model classes.
 */
package example.jaxb;

import javax.xml.bind.annotation.XmlRegistry;

/** ObjectFactory del package JAXB di test. */
@XmlRegistry
public class ObjectFactory {
  public Persona createPersona() { return new Persona(); }
  public Indirizzo createIndirizzo() { return new Indirizzo(); }
  public ArrayIndirizzo createArrayIndirizzo() { return new ArrayIndirizzo(); }
}

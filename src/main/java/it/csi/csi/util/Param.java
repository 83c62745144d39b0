/*
 * Serializable carrier of one argument or return value: name, declared type, value, simple flag
 * and encoding style. The declared type is what AbstractAdapter.locateMethodInInterfaces compares
 * with parameter types, so it must be the exact parameter class, which can differ from the value's
 * class.
 */
package it.csi.csi.util;

import java.io.Serializable;

/**
 * Parametro (o valore di ritorno) di una invocazione di servizio: nome, tipo dichiarato,
 * valore ed eventuale encoding style SOAP.
 */
public class Param implements Serializable {

  private static final long serialVersionUID = 1L;

  private String name;
  private Class type;
  /**
   * The four-argument constructor also leaves this false; only the five-argument one sets it.
   */
  private boolean simple = false;
  private Object value;
  private String encodingStyleURI;

  public Param() {
  }

  public Param(String name, Class type, Object value, String encodingStyleURI) {
    this(name, type, false, value, encodingStyleURI);
  }

  public Param(String name, Class type, boolean isSimple, Object value, String encodingStyleURI) {
    this.name = name;
    this.type = type;
    this.simple = isSimple;
    this.value = value;
    this.encodingStyleURI = encodingStyleURI;
  }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }

  public Class getType() { return type; }
  public void setType(Class type) { this.type = type; }

  public boolean isSimple() { return simple; }
  public void setSimple(boolean simple) { this.simple = simple; }

  public Object getValue() { return value; }
  public void setValue(Object value) { this.value = value; }

  public String getEncodingStyleURI() { return encodingStyleURI; }
  public void setEncodingStyleURI(String encodingStyleURI) { this.encodingStyleURI = encodingStyleURI; }

  public String toString() {
    // type may be null, so its name is printed only when it is set.
    return "[name=" + name + ", type=" + (type == null ? null : type.getName()) + ", simple=" + simple
        + ", value=" + value + ", encodingStyleURI=" + encodingStyleURI + "]";
  }
}

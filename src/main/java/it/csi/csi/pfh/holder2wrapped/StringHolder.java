package it.csi.csi.pfh.holder2wrapped;

import java.io.Serializable;

/** Holder di un valore di tipo String. */
public class StringHolder implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * May be null; the transformer builds one around a null String.
   */
  private String value;

  public StringHolder(String value) {
    this.value = value;
  }

  public String getValue() { return value; }
}

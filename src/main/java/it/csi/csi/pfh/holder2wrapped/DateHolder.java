package it.csi.csi.pfh.holder2wrapped;

import java.io.Serializable;

/** Holder di un valore di tipo java.util.Date. */
public class DateHolder implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Kept by reference and may be null; the Date itself stays mutable.
   */
  private java.util.Date value;

  public DateHolder(java.util.Date value) {
    this.value = value;
  }

  public java.util.Date getValue() { return value; }
}

package it.csi.csi.pfh.holder2wrapped;

import java.io.Serializable;

/** Holder di un valore di tipo long. */
public class LongHolder implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * No setter exists, so the value is fixed after construction.
   */
  private long value;

  public LongHolder(long value) {
    this.value = value;
  }

  public long getValue() { return value; }
}

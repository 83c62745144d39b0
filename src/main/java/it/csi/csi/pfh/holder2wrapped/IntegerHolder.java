package it.csi.csi.pfh.holder2wrapped;

import java.io.Serializable;

/** Holder di un valore di tipo int. */
public class IntegerHolder implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * No setter exists, so the value is fixed after construction.
   */
  private int value;

  public IntegerHolder(int value) {
    this.value = value;
  }

  public int getValue() { return value; }
}

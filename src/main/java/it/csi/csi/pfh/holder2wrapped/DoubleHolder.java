package it.csi.csi.pfh.holder2wrapped;

import java.io.Serializable;

/** Holder di un valore di tipo double. */
public class DoubleHolder implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * No setter exists, so the value is fixed after construction.
   */
  private double value;

  public DoubleHolder(double value) {
    this.value = value;
  }

  public double getValue() { return value; }
}

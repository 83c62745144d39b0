package it.csi.csi.pfh.holder2wrapped;

import java.io.Serializable;

/** Holder di un valore di tipo float. */
public class FloatHolder implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * No setter exists, so the value is fixed after construction.
   */
  private float value;

  public FloatHolder(float value) {
    this.value = value;
  }

  public float getValue() { return value; }
}

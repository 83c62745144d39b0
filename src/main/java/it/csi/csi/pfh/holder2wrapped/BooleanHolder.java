package it.csi.csi.pfh.holder2wrapped;

import java.io.Serializable;

/** Holder di un valore di tipo boolean. */
public class BooleanHolder implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Only the constructor assigns value, so a holder never changes.
   */
  private boolean value;

  public BooleanHolder(boolean value) {
    this.value = value;
  }

  public boolean getValue() { return value; }
}

package it.csi.csi.pfh.holder2wrapped;

import java.io.Serializable;

/** Holder di un valore di tipo byte. */
public class ByteHolder implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * No setter exists, so the value is fixed after construction.
   */
  private byte value;

  public ByteHolder(byte value) {
    this.value = value;
  }

  public byte getValue() { return value; }
}

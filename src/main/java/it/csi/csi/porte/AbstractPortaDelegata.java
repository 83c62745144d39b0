package it.csi.csi.porte;

import it.csi.csi.util.DatiMessaggio;
import it.csi.csi.util.Param;
import it.csi.csi.wrapper.CSIException;

/**
 * Porta delegata: lato client di una invocazione CSI. Le sottoclassi realizzano
 * il protocollo verso la porta applicativa e i manager asincroni.
 */
public abstract class AbstractPortaDelegata {

  protected InfoPortaDelegata _info = null;

  /**
   * Leaves _info null until setInfo is called.
   */
  public AbstractPortaDelegata() {
  }

  public AbstractPortaDelegata(InfoPortaDelegata info) {
    setInfo(info);
  }

  /**
   * Stores the reference as given, replacing any earlier configuration; null is accepted.
   */
  public void setInfo(InfoPortaDelegata info) {
    _info = info;
  }

  public InfoPortaDelegata getInfo() {
    return _info;
  }

  public abstract Param invokeSynch(String methodName, Param[] params) throws CSIException;

  public abstract String invokeAsynch(String methodName, Param[] params, DatiMessaggio datiMsg) throws CSIException;

  public abstract String sendEvent(String methodName, Param[] params, DatiMessaggio datiMsg) throws CSIException;
}

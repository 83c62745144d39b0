/*
 * Serializable metadata of an asynchronous message: identifier, correlation identifier, timestamp,
 * reply port and notification flags, with a copy constructor and a toString that prints every
 * field.
 */
package it.csi.csi.util;

import java.io.Serializable;
import java.util.Date;

/**
 * Dati di accompagnamento di un messaggio asincrono. flgEsito indica le notifiche richieste
 * dal mittente: bit 1 riscontro di ricezione ("Received"), bit 2 notifica di eccezione ("Exception").
 */
public class DatiMessaggio implements Serializable {

  private static final long serialVersionUID = 1L;

  private String idMessaggio;
  private String idCorrelazione;
  private Date tsMsg;
  private String replyToPort;
  /**
   * Holds the notification bits described above and stays 0 until set.
   */
  private int flgEsito;

  public DatiMessaggio() {
  }

  /**
   * Copies the fields one by one; tsMsg is the same Date object as in orig, so calling setTime on
   * either one changes both. A null orig throws NullPointerException.
   */
  public DatiMessaggio(DatiMessaggio orig) {
    idMessaggio = orig.idMessaggio;
    idCorrelazione = orig.idCorrelazione;
    tsMsg = orig.tsMsg;
    replyToPort = orig.replyToPort;
    flgEsito = orig.flgEsito;
  }

  public String getIdMessaggio() { return idMessaggio; }
  public void setIdMessaggio(String idMessaggio) { this.idMessaggio = idMessaggio; }

  public String getIdCorrelazione() { return idCorrelazione; }
  public void setIdCorrelazione(String idCorrelazione) { this.idCorrelazione = idCorrelazione; }

  public Date getTsMsg() { return tsMsg; }
  public void setTsMsg(Date tsMsg) { this.tsMsg = tsMsg; }

  public String getReplyToPort() { return replyToPort; }
  public void setReplyToPort(String replyToPort) { this.replyToPort = replyToPort; }

  public int getFlgEsito() { return flgEsito; }
  public void setFlgEsito(int flgEsito) { this.flgEsito = flgEsito; }

  public String toString() {
    return "[idMessaggio=" + idMessaggio + ", idCorrelazione=" + idCorrelazione + ", tsMsg=" + tsMsg
        + ", replyToPort=" + replyToPort + ", flgEsito=" + flgEsito + "]";
  }
}

package it.csi.csi.asynch;

import it.csi.csi.porte.PortaApplicativa;
import it.csi.csi.util.DatiMessaggio;
import it.csi.csi.util.Param;
import it.csi.csi.util.log.Categories;

import java.util.Arrays;
import java.util.Date;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

/**
 * Listener JMS installato dal queue manager RMI per una porta applicativa registrata:
 * consegna alla porta (invokeAsynch) ogni chiamata accodata da putCall. Il messaggio
 * contiene i Param della chiamata, l'ultimo dei quali porta il DatiMessaggio.
 */
public class AsynchCallsMsgLtr implements MessageListener {

  protected PortaApplicativa porta = null;

  public void setPortaApplicativa(PortaApplicativa porta) {
    this.porta = porta;
  }

  public void onMessage(Message msg) {
    try {
      // The message must be an ObjectMessage with a non-empty Param array whose last value is the
      // DatiMessaggio; any other shape fails here and is only logged.
      Param[] allParams = (Param[]) ((ObjectMessage) msg).getObject();
      String methodName = msg.getStringProperty("methodname");
      DatiMessaggio datiMsg = new DatiMessaggio((DatiMessaggio) allParams[allParams.length - 1].getValue());
      datiMsg.setIdMessaggio(msg.getJMSMessageID());
      datiMsg.setTsMsg(new Date(msg.getJMSTimestamp()));
      Categories.CAT_QMGR.debug("Consegna della chiamata " + methodName + " (" + msg.getJMSMessageID() + ") alla PA " + porta);
      // The last Param is dropped: the PA receives the caller's parameters and the message data
      // separately.
      porta.invokeAsynch(methodName, Arrays.copyOf(allParams, allParams.length - 1), datiMsg);
    } catch (Exception e) {
      Categories.CAT_QMGR.error("Errore nella consegna della chiamata asincrona alla PA:" + e, e);
    } finally {
      // The message is acknowledged in finally, so a failed delivery is not redelivered and its
      // error is only logged.
      try {
        msg.acknowledge();
      } catch (Exception e) {
        Categories.CAT_QMGR.error("Errore nell'acknowledge del messaggio:" + e);
      }
    }
  }
}

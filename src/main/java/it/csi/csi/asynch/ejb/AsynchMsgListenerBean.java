package it.csi.csi.asynch.ejb;

import it.csi.csi.asynch.AsynchMgrConfig;
import it.csi.csi.asynch.queuemgr.ejb.QueueMgr;
import it.csi.csi.porte.InfoPortaApplicativa;
import it.csi.csi.porte.ejb20.PortaApplicativaEJB;
import it.csi.csi.porte.ejb20.PortaApplicativaHome;
import it.csi.csi.util.DatiMessaggio;
import it.csi.csi.util.Param;
import it.csi.csi.util.log.Categories;
import it.csi.csi.util.xml.PAConfigReader;
import it.csi.csi.wrapper.CSIException;
import it.csi.csi.wrapper.ConfigException;
import it.csi.csi.wrapper.SystemException;
import it.csi.csi.wrapper.UnrecoverableException;
import it.csi.csi.wrapper.UserException;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBObject;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.MessageListener;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Listener invocato dal container JMS in corrispondenza di una richiesta asincrona indirizzata
 * alla Porta Applicativa a cui viene associato. Il metodo onMessage riceve un messaggio
 * contenente:
 * - nome del metodo da invocare (proprietà methodname)
 * - lista dei parametri, di tipo Param che sostano in un oggetto Object message
 * @see #onMessage
 */

public abstract class AsynchMsgListenerBean implements MessageDrivenBean, MessageListener {
  
  protected MessageDrivenContext messageDrivenContext;
  /**
   * At most one of the two PA homes is set, by the first getPortaApplicativa; that one decides
   * whether the EJB 2.0 PA or the old-style PA is called.
   */
  protected PortaApplicativaHome portaHome = null;
  protected it.csi.csi.porte.ejb.PortaApplicativaHome portaOldStyleHome = null;
  protected static final String DEF_PA_ENV_ENTRY = "java:comp/env/defpa";
  /**
   * Cached after the first successful lookup; each getAsynchMgr call still creates a new manager.
   */
  protected AsynchMgrHome asynchMgrHome = null; // localizzata on demand
  /**
   * Loaded once by setMessageDrivenContext; retry() and the log context rely on its name.
   */
  protected InfoPortaApplicativa _info = null;
  protected AsynchMgrConfig asynchMgrCfg = null;
  protected static final String ASYNCHMGR_EJB_REF = "java:comp/env/ejb/asynchMgr";
  protected static final String PA_EJB_REF = "java:comp/env/ejb/pa";
  protected final String ASYNCHM_DEF_ENV_ENTRY = "java:comp/env/defasynchmgr";
  
  /**
     * Construct method
     */
  public void ejbCreate() {}
  
  /**
   * Gestisce la richiesta asincrona ricevuta.
   * Viene verificata la tipologia del messaggio pervenuto:
   * - se il messaggio è di tipo Object message viene assunto ed interpretato come una chiamata a metodo
   *   contenente il metodo da invocare (proprietà methodname nel messaggio) e la lista dei parametri
   * - se il messaggio è di altro tipo viene registrato un errore e il servizio non viene attivato
   * Viene quindi generata la richiesta di invocazione del metodo al bean della PA a cui il message-listener
   * è associato.  Al metodo sono passati i parametri inseriti dal chiamante (Param[] dell'oggetto
   * messaggio, escluso l'ultimo) e, separatamente, un oggetto DatiMessaggio ricavato dall'ultimo
   * parametro.  Questo oggetto contiene eventuali informazioni aggiuntive relative al messaggio
   * oggetto della chiamata, tra cui l'id del messaggio (utilizzabile come parametro di correlazione).
   * L'id del messaggio viene posto come valore dell'ID di correlazione nei dati del messaggio che viene
   * spedito in risposta al chiamante (sia esso di esito positivo che di esito negativo).
   */
  public void onMessage(javax.jms.Message msg) {
    
    // Stays null until the last Param of the message has been read and copied; the generic handler
    // checks for null before notifying the sender.
    DatiMessaggio datiMsg = null;
    final String METHODNAME = "methodname";
    javax.jms.ObjectMessage objmsg;
    CSIException retEx = null;
    org.apache.log4j.Category log = Categories.getLogger(getAppContextName(),"QMGR");
    
    log.debug("Inizio attivazione asincrona del servizio");
    if (msg instanceof javax.jms.ObjectMessage) {
      objmsg = (javax.jms.ObjectMessage) msg;
      String id = null;
      PortaApplicativaEJB porta = null;
      it.csi.csi.porte.ejb.PortaApplicativaEJB portaOldStyle = null;
      try {
        // Expected layout: a Param[] with at least one element, the last holding the
        // DatiMessaggio. An empty array or a wrong type ends in the generic handler, and no
        // notification is sent.
        Param[] allParams = (Param[]) objmsg.getObject();
        // recupero della info da JMS per individuare il messaggio in ingresso
        id = objmsg.getJMSMessageID();
        log.debug("L'attivazione e'relativa al message-id: "+id);
        // recupero del metodo da invocare
        String methodName = objmsg.getStringProperty(METHODNAME);
        
        // recupero del DatiMessaggio
        DatiMessaggio origDatiMsg = (DatiMessaggio) allParams[allParams.length-1].getValue();
        // recupero eventuali parametri (se ce ne sono)
        Param[] params = new Param[allParams.length-1];
        // Copies all but the last Param: a, b, datiMessaggio gives params [a, b].
        for (int k=0; k<params.length; k++) {
          params[k]=allParams[k];
        }
        // personalizzazione del DatiMessaggio (idmessaggio, timestamp
        // e replyToPort se non era specificato)
        datiMsg = new DatiMessaggio(origDatiMsg);
        // The PA sees the JMS message id and time, not values set by the sender; the id later
        // becomes the correlation id of any reply.
        datiMsg.setIdMessaggio(msg.getJMSMessageID());
        datiMsg.setTsMsg(new java.util.Date(msg.getJMSTimestamp()));
        // se era specificata una replyToPort viene utilizzata quella,
        // altrimenti viene usato il nome della PA (proprietà paname + -response)
        if (datiMsg.getReplyToPort() == null) {
          // The default reply port is the paname property plus "-response", e.g. "somma" gives
          // "somma-response".
          datiMsg.setReplyToPort(msg.getStringProperty("paname")+"-response");
        }
        log.debug("(eventuali eccezioni e ricevute saranno recapitate alla PA:["+datiMsg.getReplyToPort()+"]).");
        
        // Dump per debugging
        log.debug("MethodName: " + methodName);
        for (int i=0; i<params.length;i++) {
          log.debug("Parametro "+i+" nel messaggio: ");
          log.debug("-nome:"+params[i].getName());
          log.debug("-tipo:"+params[i].getType());
          log.debug("-valore"+params[i].getValue());
        }
        log.debug("DatiMessaggio: " + datiMsg);
        
        // richiesta della PA ...
        Object tempPorta=getPortaApplicativa();
        // Anything that is not an EJB 2.0 PA is cast to the old-style type; exactly one of porta
        // and portaOldStyle ends up set for the finally block.
        if (tempPorta instanceof PortaApplicativaEJB)
          porta=(PortaApplicativaEJB)tempPorta;
        else
          portaOldStyle = (it.csi.csi.porte.ejb.PortaApplicativaEJB)tempPorta;
        
        // invocazione:
        log.debug("Attivazione del metodo sulla PA");
        
        if (porta!=null)
          porta.invokeAsynch(methodName, params, datiMsg);
        else {
          log.warn("(il metodo attivato appartiene ad una PA old style non compliant EJB2.0 ... considerare l'upgrade)");
          portaOldStyle.invokeAsynch(methodName, params, datiMsg);
        }
        // invio riscontro (solo se richiesto ..)
        if ((datiMsg.getFlgEsito() & 1) != 0) {
          // Bit 1 of FlgEsito asks for a receipt and bit 2 for exception notices; the receipt goes
          // out only after invokeAsynch returned normally.
          sendReceived(datiMsg, objmsg);
        }
      }
      catch (UserException ue) {
        // gestione di eccezioni applicative in fase di ric. messaggio
        log.error("Verificata eccezione applicativa in fase di acquisizione del msg. "+id+".", ue);
        // Application errors are not retried: the message is consumed, and the sender hears of it
        // only if it set bit 2.
        if ((datiMsg.getFlgEsito() & 2) != 0) {
          try {
            // l'eccezione va ritornata a chi ha inviato il msg
            sendException(datiMsg, objmsg, ue);
          } catch (CSIException ex) {
            log.error("Errore non recuperabile durante il tentativo di invio del messaggio di eccezione:", ex);
            log.error("Il mittente del messaggio non riceverà notifiche di errore.");
          }
        }
        else  log.debug("Il mittente del messaggio non ha richiesto di essere notificato in caso di eccezioni.");
      }
      
      catch (javax.jms.JMSException jmse) {
        // gestione eccezioni relative alla lettura dai componenti JMS
        log.error("Verificata eccezione in fase di acquisizione msg.");
        // Unlike an application error, a JMS failure counts as a system error and goes through
        // retry.
        log.error("Il messaggio non viene eliminato dalla coda:");
        log.error("L'eccezione dipende da un problema del sistema JMS ed e' considerato come errore di sistema:", jmse);
        SystemException se = new SystemException("Eccezione di sistema",jmse.getClass().getName(), jmse.getMessage());
        retry(datiMsg, msg, se);
      }
      
      catch (UnrecoverableException unre) {
        // gestione eccezioni irrecuperabili
        log.error("Verificata eccezione irrecuperabile in fase di acquisizione msg.:",unre);
        // Unrecoverable errors are never retried; the message is consumed.
        if ((datiMsg.getFlgEsito() & 2) != 0) {
          try {
            // l'eccezione va ritornata a chi ha inviato il msg
            sendException(datiMsg, objmsg, unre);
          } catch (CSIException ex) {
            log.error("Errore non recuperabile durante il tentativo di invio del messaggio di eccezione:", ex);
            log.error("Il mittente del messaggio non riceverà notifiche di errore.");
          }
        }
      }
      
      catch (SystemException se) {
        // gestione eccezioni di sistema in fase di acquisizione messaggio ..
        // (il messaggio va reimmesso in coda)
        log.error("Verificata eccezione di sistema in fase di acquisizione msg. Il messaggio non verrà eliminato dalla coda:", se);
        // System errors are requeued through the attempt counter until maxRetry is reached.
        retry(datiMsg, msg, se);
      }
      
      catch (Exception e) {
        // gestione altre eccezioni (attivazioni EJB, sistema J2EE ecc.)
        log.error("Verificata eccezione non recuperabile in fase di acquisizione msg. Il messaggio viene reimmesso in coda:", e);
        // Anything else ends here and is not retried; the specific handlers above must stay ahead
        // of this one.
        retEx = new UnrecoverableException("Eccezione generica", e.getClass().getName(), e.getMessage());
        // datiMsg e' null se il messaggio non contiene una lista di Param con il DatiMessaggio
        if (datiMsg != null && (datiMsg.getFlgEsito() & 2) != 0) {
          try {
            // l'eccezione va ritornata a chi ha inviato il msg
            sendException(datiMsg, objmsg, retEx);
          } catch (CSIException ex) {
            log.error("Errore non recuperabile durante il tentativo di invio del messaggio di eccezione:", ex);
            log.error("Il mittente del messaggio non riceverà notifiche di errore.");
          }
        }
      }
      finally {
        // Each message gets its own PA instance, so it is removed whatever the outcome; errors
        // during removal are ignored.
        try {
          if (porta!=null)
            porta.remove(); // rilascio dell'istanza della PA
          else if (portaOldStyle!=null)
            portaOldStyle.remove();
        } catch (java.rmi.RemoteException re) {
        } catch (javax.ejb.RemoveException reme) {
        }
      }
    }
    else {
      // messaggio non è di tipo ObjectMessage
      UnrecoverableException ue = new UnrecoverableException("Il messaggio non è di un tipo trattabile dall'infrastruttura CSI (non è un Object messessage). Impossibile realizzare l'attivazione del servizio");
      // Without a Param list there is no DatiMessaggio and no reply port, so the message is
      // consumed with only a log entry.
      log.error("Errore nell'attivazione del servizio:",ue);
      log.error("Non è possibile inoltrare un'eccezione al chiamante.");
    }
  }
  
  public void ejbRemove() {
  }
  
  /**
   * Imposta un messaggio di eccezione e lo spedisce al mittente (quale che sia).
   * L'eccezione fornita come ultimo parametro sarà conservata in un apposito parametro di tipo
   * Param, inviato insieme ad un DatiMessaggio nella chiamata al metodo originale con suffisso
   * "Exception" verso la replyToPort del messaggio.
   * Il DatiMessaggio inviato ha come id di correlazione l'id del messaggio originale.
   * @param datimsg i dati utilizzati nella trasmissione del messaggio originale (es., corrispondente al
   * messaggio che e'stato scartato a causa di un problema e che si sta notificando al mittente). NON VIENE MODIFICATO.
   * @param objmsg il messaggio che ha prodotto l'eccezione
   * @param retEx l'eccezione che ha prodotto l'errore e che va notificata al mittente
   */
  private void sendException(DatiMessaggio datimsg, javax.jms.ObjectMessage objmsg,CSIException retEx) throws CSIException {
    // The notice goes to replyToPort as "<method>Exception", e.g. "somma" becomes
    // "sommaException", with the parameters ex and datiMessaggio.
    org.apache.log4j.Category log = Categories.getLogger(getAppContextName(),"QMGR");
    String methodName = null;
    log.debug("invio messaggio di eccezione al mittente ...");
    // The cast requires createAsynchMgr to return a QueueMgr, since replies always travel on a
    // queue. A null manager means the lookup failed, and nothing is sent.
    QueueMgr qSender =(QueueMgr) getAsynchMgr();
    if (qSender != null) {
      Param[] p = new Param[2];
      // primo parametro
      p[0] = new Param("ex", CSIException.class, false, retEx, null);
      // secondo (personalizzo il DatiMessaggio .. il destinatario e'il mittente, il messaggio
      // è relativo al messaggio da esso inviato
      DatiMessaggio dm = new DatiMessaggio(datimsg);
      // The original message id becomes the correlation id, so the sender can match the notice to
      // its call.
      dm.setIdCorrelazione(datimsg.getIdMessaggio());
      dm.setTsMsg(new java.util.Date());
      // With the flags cleared the reply asks for neither a receipt nor an exception notice, so
      // this listener sends nothing further for it.
      dm.setFlgEsito(0);
      p[1] = new Param("datiMessaggio", DatiMessaggio.class, dm, null);
      try {
        // richiesta di invocazione (il metodo deve essere lo stesso, con suffisso -Exception)
        methodName = objmsg.getStringProperty("methodname");
        methodName= methodName + "Exception";
        
        qSender.putCall(datimsg.getReplyToPort(), methodName,p);
      } catch (javax.jms.JMSException jmse) {
        // impossibile inviare il messaggio: l'errore viene propagato come non recuperabile
        log.error("Metodo sendException ("+ methodName + "): errore in esecuzione putCall: ", jmse);
        // Only a JMS failure reaches the caller; remote and CSI failures are logged, and the
        // notice is lost.
        throw new UnrecoverableException("Metodo sendException ("+ methodName + "): errore in esecuzione putCall",jmse);
      } catch (java.rmi.RemoteException re) {
        log.error("Metodo sendException ("+ methodName + "): errore in esecuzione putCall: ", re);
        
      }
      catch (CSIException csie) {
        log.error("Metodo sendException ("+ methodName + "): errore in esecuzione putCall: ", csie);
      }
    }
    else {
      log.error("Metodo sendException("+ methodName + "): errore in esecuzione putCall: non e'stato creato il queue manager");
    }
  }
  
  /**
   * Spedisce un messaggio di riscontro relativo alla ricezione di un messaggio
   * @param datimsg DatiMessaggio del messaggio originale
   * @param objmsg Oggetto messagge relativo al messaggio originale
   */
  private void sendReceived(DatiMessaggio datimsg,javax.jms.ObjectMessage objmsg) {
    
    // The receipt is sent as "<method>Received", e.g. "sommaReceived", with the DatiMessaggio as
    // its only parameter.
    org.apache.log4j.Category log = Categories.getLogger(getAppContextName(),"QMGR");
    log.debug("invio riscontro di ricezione al mittente ...");
    QueueMgr qSender =(QueueMgr) getAsynchMgr();
    Param[] p = new Param[1];
    // primo parametro (DatiMessaggio personalizzato)
    DatiMessaggio dm = new DatiMessaggio(datimsg);
    dm.setIdCorrelazione(datimsg.getIdMessaggio());
    dm.setTsMsg(new java.util.Date());
    dm.setFlgEsito(0);
    p[0] = new Param("datiMessaggio", DatiMessaggio.class, dm, null);
    String methodName=null;
    
    // Every failure, a missing queue manager included, is only logged: the receipt never changes
    // how the message itself was handled.
    try {
      methodName = objmsg.getStringProperty("methodname");
      methodName= methodName + "Received";
      qSender.putCall(datimsg.getReplyToPort(), methodName, p);
    } catch (javax.jms.JMSException jmse) {
      log.error("metodo sendReceived (metodo:"+methodName+"): errore in esecuzione putCall: ", jmse);
    }
    catch (CSIException csie) {
      log.error("metodo sendReceived (metodo:"+methodName+"): errore in esecuzione putCall: ", csie);
    }
    catch (Exception ex) {
      log.error("metodo sendReceived (metodo:"+methodName+"): errore in esecuzione putCall: ",ex);
    }
  }
  
  /**
   * Counters are kept per pair (JMS message id, PA name). With maxRetry 3, deliveries that find 0,
   * 1 and 2 attempts roll back and the fourth gives up, so a message is processed at most four
   * times.
   */
  protected void retry(DatiMessaggio datiMsg, javax.jms.Message msg, CSIException retEx) {
    int attempts=0;
    try {
      AsynchMgrEJB asynchMgr = getAsynchMgr();
      attempts = asynchMgr.getPrevAttempts(msg.getJMSMessageID(), _info.getNome());
      org.apache.log4j.Category log = Categories.getLogger(getAppContextName(),"QMGR");
      log.debug("Retry attivazione relativa a msgId="+msg.getJMSMessageID()+", targetId="+_info.getNome());
      log.debug("Tentativi reimmissione in coda: "+attempts);
      // se il numero max di tentativi non è stato raggiunto:
      // 1. attende il retry delay configurato
      // 2. forza il rollback per reimmettere in coda il messaggio
      if (attempts < asynchMgrCfg.getMaxRetry()) {
        log.debug(attempts+" < "+asynchMgrCfg.getMaxRetry());
        try {
          // se il retry delay è zero l'attesa tra i tentativi è demandata al server JMS
          if (asynchMgrCfg.getRetryDelay()!=0) {
            log.debug("inizio Sleep di "+asynchMgrCfg.getRetryDelay()+"ms.");
            // The sleep holds this listener instance and its transaction for the whole delay.
            Thread.sleep(asynchMgrCfg.getRetryDelay());
          }
          else {
            log.debug("retry delay==0 => il sistema assume che il delay sia gestito direttamente dal server JMS");
          }
          // The attempt is counted before the rollback, so the next delivery sees one more
          // attempt.
          asynchMgr.incrAttempts(msg.getJMSMessageID(), _info.getNome());
          // chiede al message driven context di impostare setRollbackOnly:
          // con questa opzione il messaggio è reimmesso in coda.
          log.debug("L'asynch MGR forzera' il rollback della transazione per reimmettere in coda il messaggio");
          // The rollback requeues the message only under a container-managed transaction; the
          // container then redelivers it with the same message id.
          messageDrivenContext.setRollbackOnly();
        } catch (Exception e) {
          log.error("Errore nella operazione di retry: ", e);
          // il messaggio va comunque reimmesso in coda
          messageDrivenContext.setRollbackOnly();
        }
      }
      else {
        // From here no rollback is requested, so the container does not redeliver the message.
        log.debug("Raggiunto numero max di tentativi per msg: " + msg.getJMSMessageID());
        // Non si fa più retry .. informa il manager di non considerare più il messaggio
        asynchMgr.forget(msg.getJMSMessageID(), _info.getNome());
        log.debug("Tentativi per msg: " + msg.getJMSMessageID() + " -> " + asynchMgr.getPrevAttempts(msg.getJMSMessageID(), _info.getNome()));
        log.debug("Verifica per ritornare al mittente eccezione");
        // se richiesto, l'eccezione viene notificata al mittente
        if ((datiMsg.getFlgEsito() & 2) != 0) {
          Categories.getLogger(getAppContextName(),"QMGR").debug("Eccezione necessaria!!");
          sendException(datiMsg, (javax.jms.ObjectMessage) msg, retEx);
        }
      }
    } catch (CSIException csie) {
      // Nothing is thrown to the container: it sees a normal return and commits unless
      // setRollbackOnly was already called.
      Categories.getLogger(getAppContextName(),"QMGR").error("Eccezione :", csie);
    } catch (Exception e) {
      // gestione altre eccezioni: vengono tutte catturate e registrate senza lasciarle al container
      Categories.getLogger(getAppContextName(),"QMGR").fatal("Errore nella invocazione asincrona verso la porta applicativa: ", e);
      Categories.getLogger(getAppContextName(),"QMGR").fatal("Eccezione durante onMessage(): ", e);
      e.printStackTrace();
    }
  }
  
  
  
  /**
   * Recupera (dopo averle localizzate) le informazioni relative alla Porta
   * Applicativa a cui il listener è associato. Le informazioni sono lette dalla
   * risorsa indicata dalla entry java:comp/env/defpa (vedi il deploy descriptor
   * del listener), caricate e memorizzate in un oggetto interno.
   * Una successiva invocazione del metodo non effettua la lettura della risorsa,
   * ma restituisce i valori memorizzati nell'oggetto interno.
   * Questo metodo può essere utilizzato per recuperare l'oggetto
   * di tipo InfoPortaApplicativa con cui il listener è associato.
   * @return l'oggetto contenente le informazioni relative alla Porta Applicativa
   */
  public InfoPortaApplicativa getInfoPortaApplicativa() {
    // Only a successful read is cached; after any failure _info stays null and the next call
    // repeats the lookup.
    Categories.getLogger(null, "CSI-Config").debug("-- recupero info porta applicativa associata al message listener");
    InitialContext ctx = null;
    if (_info==null) {
      try {
        ctx = new InitialContext();
        String paCfgRes=null;
        try {
          paCfgRes=(String) ctx.lookup(DEF_PA_ENV_ENTRY);
        } catch (NameNotFoundException nnfe) {
          Categories.getLogger(null, "CSI-Config").fatal("-- Impossibile recuperare la configurazione della PA: environment-entry "+DEF_PA_ENV_ENTRY+" non impostata.");
          return null;
        }
        if (paCfgRes != null && !paCfgRes.equals("")) {
          Categories.getLogger(null, "CSI-Config").debug("-- recupero della configurazione dalla risorsa ["+paCfgRes+"]");
          // A path without a leading "/" is resolved against the package of the concrete subclass.
          java.io.InputStream is = getClass().getResourceAsStream(paCfgRes);
          if (is!=null) {
            _info=PAConfigReader.read(is);
            if (_info!=null) {
              return _info;
            }
            else {
              Categories.getLogger(null, "CSI-Config").fatal("Errore nella ricostruzione della configurazione PA: non è stato possibile ricostruire la configurazione.");
              return null;
            }
          }
          else {
            Categories.getLogger(null, "CSI-Config").fatal("Errore: file di configurazione della PA non trovato ("+paCfgRes+")");
            return null;
          }
        }
        else {
          Categories.getLogger(null, "CSI-Config").fatal("Parametro di configurazione mancante: "+DEF_PA_ENV_ENTRY+". Controllare le environment Entry");
          return null;
        }
      }
      catch (Exception ex) {
        // Other failures are only printed; the method then returns _info, which is still null.
        ex.printStackTrace();
      } finally {
        try {
          if (ctx!=null)
            ctx.close();
        } catch (Exception ex) {
        } // errore in chiusura ignorato
      }
    }
    return _info;
  }
  
  /**
   * Inizializza il message listener settando la proprietà messageDrivenContext
   * e inizializza il nome dell'application context utilizzato in fase di logging
   * al nome della PA a cui il listener è associato.
   * @param ctx il message driven context da utilizzare nel listener
   */
  public void setMessageDrivenContext(MessageDrivenContext ctx) {
    Categories.getLogger(null, "CSI-Config").debug("Inizializzazione dell'Asynch Message Listener ...");
    messageDrivenContext = ctx;
    _info=getInfoPortaApplicativa();
    // The RuntimeException aborts creation of this instance, so onMessage never runs without
    // _info.
    if (_info==null) {
      Categories.getLogger(null, "CSI-Config").fatal("Impossibile recuperare la configurazione della PA associata: inizializzazione abortita");
      throw new RuntimeException("Impossibile recuperare la configurazione della PA associata: inizializzazione abortita");
    }
    Categories.getLogger(null, "CSI-Config").debug("Al termine dell'inizializzazione il message listener assumera' come contesto di log il nome"
    +" della PA ad esso associata ("+_info.getNome()+")");
    // From here on, log output uses the PA name as context; before this point _acn is null.
    setAppContextName(_info.getNome());
    Categories.getLogger(null, "CSI-Config").debug("Inizializzazione dell'Asynch Message Listener terminata");
  }
  protected abstract Class getActualHomeInterface();
  protected abstract AsynchMgrEJB createAsynchMgr()
  throws javax.ejb.CreateException,
  java.rmi.RemoteException;
  
  /**
   *  Ottiene l'oggetto che rappresenta il Queue Mgr
   * @return An object that represents the Queue Mgr
   */
  public AsynchMgrEJB getAsynchMgr() {
    // localizza la home dell'asynchMgr (solo la prima volta)
    if (asynchMgrHome==null) {
      try {
        javax.naming.Context ctx = new javax.naming.InitialContext();
        Object obj = ctx.lookup(ASYNCHMGR_EJB_REF);
        org.apache.log4j.Category log=Categories.getLogger(getAppContextName(),"QMGR");
        log.debug("Valore di ASYNCHMGR_EJB_REF: "+ ASYNCHMGR_EJB_REF);
        Categories.CAT_QMGR.debug(obj);
        
        try {
          // Narrowed to the home type the subclass supplies. On any failure null is returned and
          // the home stays unset, so the next call tries again.
          asynchMgrHome=(AsynchMgrHome)PortableRemoteObject.narrow(obj,getActualHomeInterface() );
        }
        catch (Exception e) {
          Categories.getLogger(getAppContextName(),"QMGR").fatal("Errore nella localizzazione della Home dell'AsynchMgr: ", e);
          return null;
        }
      }
      catch (NamingException ne) {
        Categories.getLogger(getAppContextName(),"QMGR").fatal("Errore nella localizzazione dell'AsynchMgr: ", ne);
        return null;
        
      }
    }
    try {
      return createAsynchMgr();
    }
    catch (Exception e) {
      Categories.getLogger(getAppContextName(),"QMGR").fatal("Errore nella localizzazione dell'AsynchMgr: ", e);
      return null;
    }
  }
  
  /**
   * Ottiene l'oggetto che rappresenta la Porta
   * @return L'oggetto che rappresenta la Porta Applicativa
   */
  public javax.ejb.EJBObject getPortaApplicativa() throws CSIException {
    if (portaHome == null && portaOldStyleHome==null) {
      // si prova a localizzare la home della PA in stile EJB2.0, altrimenti nella forma deprecata
      try {
        Categories.getLogger(getAppContextName(),"QMGR").debug("Localizzazione del bean della PA (ejb.ref: "+PA_EJB_REF+")");
        InitialContext ctx=new InitialContext();
        // The ejb/pa reference may hold either home type; narrow reports a mismatch with
        // ClassCastException, which triggers the old-style attempt.
        Object obj=ctx.lookup(PA_EJB_REF);
        try {
          portaHome = (PortaApplicativaHome)PortableRemoteObject.narrow(obj,PortaApplicativaHome.class);
        }
        catch (ClassCastException cce) {
          try {
            portaOldStyleHome=(it.csi.csi.porte.ejb.PortaApplicativaHome)PortableRemoteObject.narrow(obj,it.csi.csi.porte.ejb.PortaApplicativaHome.class);
            Categories.getLogger(getAppContextName(),"QMGR").warn("E' stata localizzata una PA nella forma deprecata non compliant EJB2.0: se possibile utilizzare la nuova versione (package it.csi.csi.porte.ejb20)");
          }
          catch (ClassCastException ex) {
            UnrecoverableException ue = new UnrecoverableException("Non è stato possibile localizzare una PA nè in stile ejb2.0 nè nella forma deprecata non compliant",cce);
            Categories.getLogger(getAppContextName(),"QMGR").fatal("Errore nella localizzazione della HomeInterface della PA: ", ue);
            throw ue;
          }
        }
      }
      catch (javax.naming.NamingException ne) {
        ConfigException ce = new ConfigException("Errore nella localizzazione della home interface della PA: ",ne);
        Categories.getLogger(getAppContextName(),"QMGR").fatal("Errore nella localizzazione della PA: ", ce);
        throw ce;
      }
      catch (Exception e) {
        UnrecoverableException ue = new UnrecoverableException("Errore imprevisto nella localizzazione della home interface della PA: ",e);
        Categories.getLogger(getAppContextName(),"QMGR").fatal("Errore imprevisto nella localizzazione della PA: ", ue);
        throw ue;
      }
    }
    // Homes are cached, but a new PA instance is created on every call; onMessage removes it after
    // use.
    try {
      Categories.getLogger(getAppContextName(),"QMGR").debug("Creazione di un'istanza di PA...");
      EJBObject paEJB=null;
      if (portaHome!=null)
        paEJB = portaHome.create();
      else
        paEJB= portaOldStyleHome.create();
      return paEJB;
    }
    catch (CreateException ce) {
      // Creation failures become SystemException, so onMessage requeues the message.
      SystemException se = new SystemException("Errore nella creazione della PA: ",ce);
      Categories.getLogger(getAppContextName(),"QMGR").fatal("Errore nella creazione della PA: ", se);
      throw se;
    }
    catch (RemoteException re) {
      SystemException se = new SystemException("Errore nella creazione della PA: ",re);
      Categories.getLogger(getAppContextName(),"QMGR").fatal("Errore nella creazione della PA: ", re);
      throw se;
    }
  }
  
  
  
  /**
   * nome del contesto applicativo utilizzato per il logging
   */
  protected String _acn=null;
  
  /**
   * Imposta il nome del contesto applicativo utilizzato per il logging.
   * @param acn il nuovo nome del contesto applicativo
   * @see #getAppContextName
   */
  public void setAppContextName(String acn) {
    _acn=acn;
  }
  
  /**
   * Restituisce il nome del contesto applicativo utilizzato per il logging.
   * @return String appContextName
   * @see #setAppContextName
   */
  public String getAppContextName() {
    return _acn;
  }
}

package it.csi.csi.asynch.pubsubmgr.ejb;

import it.csi.csi.asynch.pubsubmgr.PSMgrConfig;
import it.csi.csi.asynch.queuemgr.ejb.QueueMgrBean;
import it.csi.csi.porte.PortaApplicativa;
import it.csi.csi.util.Param;
import it.csi.csi.util.log.Categories;
import it.csi.csi.util.xml.PSMgrConfigReader;
import it.csi.csi.wrapper.CSIException;
import it.csi.csi.wrapper.UnrecoverableException;

import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.ejb.SessionContext;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Category;

public class PubSubMgrBean
  extends QueueMgrBean
{
  SessionContext sessionContext;
  
  // Configurazione del PS Mgr
  PSMgrConfig _config=null;
  // Factory per i topic
  TopicConnectionFactory _tcf=null;
  // Topic mantenuto dal PS Mgr
  Topic _topic=null;

  protected static final String CFG_PATH_ENV_ENTRY = "java:comp/env/defpsmgr";


  
  // Di seguito vengono implementati i metodi specifici per il pub-sub manager
  /**
   * Inserisce un evento in un topic per la gestione asincrona da parte di 
   * eventuali sottoscrittori del topic.
   * @param eventName il nome dell'evento (e.g. "operazioneConclusa") da associare al messaggio JMS
   * @param params i parametri da inserire nel messaggio JMS
   * @return l'identificativo del messaggio JMS inviato
   * @exception CSIException infrastructure exception
   */
  public String putEvent(String eventName,
    Param[] params)
    throws CSIException, RemoteException
  {

    TopicConnection conn=null; // Connessione verso il broker del topic
    TopicSession sess=null; // Sessione JMS verso il topic
    TopicPublisher publisher=null; // Publisher corrispondente
    // Both fields are set only in setSessionContext; if configuration or lookup failed there,
    // every call fails here instead of with a NullPointerException.
    if (_tcf==null || _topic==null)
    {
      throw new UnrecoverableException("Il pub-sub manager non è stato inizializzato correttamente. Impossibile inserire l'evento");
    }

    try
    {
      conn=_tcf.createTopicConnection();
      // Non-transacted session, so publish takes effect at once; the acknowledge mode matters only
      // to consumers, not to this publisher.
      sess=conn.createTopicSession(false,javax.jms.Session.CLIENT_ACKNOWLEDGE);
      publisher=sess.createPublisher(_topic);
      // Starting the connection is needed for receiving only; publishing works without it, but it
      // does no harm here.
      conn.start();

      // Compongo il messaggio da inviare al topic. Utilizzo un ObjectMessage!
      Message eventMsg=sess.createObjectMessage();
      // Imposto il nome dell'evento
      eventMsg.setStringProperty("methodname",eventName);
      // Imposto i parametri
      ((ObjectMessage)eventMsg).setObject(params);
      // Imposto il tipo come "evento"
      eventMsg.setStringProperty("asynchtype","event");      
      // Setto le caratteristiche di delivery fail-safe
      eventMsg.setJMSDeliveryMode(javax.jms.DeliveryMode.PERSISTENT);
      // Setto il time-to-live
      eventMsg.setJMSExpiration(Long.MAX_VALUE);

      // Invio il messaggio
      publisher.publish(eventMsg);

      // The message is logged only after publish, because the JMS message id is assigned by the
      // provider during publish.
      if (Categories.getLogger(getAppContextName(),"PSMGR").isDebugEnabled())
      {
        Categories.getLogger(getAppContextName(),"PSMGR").debug(
          "Inviato messaggio al topic "+_topic);
        Categories.getLogger(getAppContextName(),"PSMGR").debug(eventMsg.toString());
        Categories.getLogger(getAppContextName(),"PSMGR").debug("Message-id:"+
          eventMsg.getJMSMessageID());
      }

      // Read after publish; before it the id is null.
      return eventMsg.getJMSMessageID();
    }
    catch (JMSException e)
    {
      Categories.getLogger(getAppContextName(),"PSMGR").error(
        "Errore nell'invio del messaggio al topic "+_topic+":"+e.getMessage(),e);
      e.printStackTrace();
      throw new UnrecoverableException(
        "Errore nell'invio del messaggio al topic "+_topic+":"+e.getMessage(),e);
    }
    finally
    {
      // Closing the connection also closes its session and publisher. Failures while closing are
      // swallowed so they cannot hide the result or the original exception.
      if (conn!=null)
      {
        try
        {
          conn.close();
        }
        catch (Exception ex)
        {}
      }
    }
  }

  // Override di alcuni metodi del QueueMgrBean che non sono utilizzati dal PS Mgr
  public void addPortaApplicativaLtr(PortaApplicativa pa) throws CSIException, Exception
  {
    // Listener registration belongs to the queue manager; on a topic the subscribers are
    // message-driven beans, so these calls always fail.
    throw new UnsupportedOperationException("addPortaApplicativa non utilizzato con un P&S Mgr EJB.");
  }
  public void removePortaApplicativaLtr(PortaApplicativa pa) throws CSIException, Exception
  {
    throw new UnsupportedOperationException("removePortaApplicativa non utilizzato con un P&S Mgr EJB.");
  }


  /**
   * Container callback: after the parent setup, reads the configuration named by the env entry and
   * resolves the connection factory and topic. Some failures only log, leaving _tcf/_topic null so
   * putEvent later throws UnrecoverableException.
   */
  public void setSessionContext(SessionContext sessionContext)
  {
    super.setSessionContext(sessionContext);
    Category logCfg=Categories.getLogger(null,"CSI-Config");
    logCfg.debug("Inizializzazione caratteristiche specifiche del PubSub Manager");

    InitialContext ctx = null;
    InitialContext ctxJms=null;
    String cfgRes = null;
    try
    {
      // Leggo il file di configurazione
      logCfg.debug("- Lettura file di configurazione del PubSubMgr ...");
      ctx = new InitialContext();
      try
      {
        // A missing env entry aborts bean creation with a RuntimeException, unlike the null-value
        // case below, which only logs.
        cfgRes = (String) ctx.lookup(CFG_PATH_ENV_ENTRY);
      }
      catch (NamingException ex)
      {
        logCfg.fatal("Errore nell'inizializzazione del PSMgr: non è stato impostato il parametro ["+CFG_PATH_ENV_ENTRY+"]. Inizializzazione abortita");
        throw new RuntimeException("Errore nell'inizializzazione del PSMgr: non è stato impostato il parametro ["+CFG_PATH_ENV_ENTRY+"]. Inizializzazione abortita");
      }
      logCfg.debug("- Caricamento del file di configurazione psmgr dalla risorsa: "+cfgRes);
      if (cfgRes!=null)
      {
        // The resource path is resolved relative to this class's package unless it starts with
        // "/"; a missing resource gives a null stream passed straight to the reader.
        InputStream is=this.getClass().getResourceAsStream(cfgRes);
        _config=PSMgrConfigReader.read(is);
        if (_config!=null)
        {
          logCfg.debug("Terminata l'inizializzazione il PubSub Manager assumera' come contesto di log il nome:"+_config.getName());
          // From here on the log category uses the configured name, so the lookups below log under
          // the manager's own context.
          setAppContextName(_config.getName());

          // Accedo alla Topic Connection Factory
          Properties jndiProps=_config.getJndiProps();
          if (jndiProps!=null)
          {
            // In presenza di parametri JNDI specifici, ricreo uno specifico context (altrimenti
            //  utilizzo quello standard)
            ctxJms=new InitialContext(jndiProps);
          }
          else
          {
            // Reusing the EJB context; clearing ctx keeps the finally block from closing the same
            // context twice.
            ctxJms=ctx;  // Lo stesso dell'EJB
            ctx=null;    // evita la doppia chiusura dello stesso context
          }
          Categories.getLogger(getAppContextName(),"PSMGR").debug(
            "Accesso alla connection factory '"+_config.getTopicConnectionFactoryName()+"'");
          try
          {          
            // Factory lookup failure aborts creation; a topic lookup failure instead reaches the
            // outer NamingException handler and only logs.
            _tcf=(TopicConnectionFactory)ctxJms.lookup(_config.getTopicConnectionFactoryName());
          }
          catch (NamingException ex)
          {
            logCfg.fatal("Errore durante l'accesso alla connection factory JMS:"+ex,ex);
            throw new RuntimeException("Errore durante l'accesso alla connection factory JMS:"+ex);
          }
          // Inizializzo il topic
          Categories.getLogger(getAppContextName(),"PSMGR").debug(
            "Accesso al topic '"+_config.getTopicJndiName()+"'");
          _topic=(Topic)ctxJms.lookup(_config.getTopicJndiName());
          Categories.getLogger(getAppContextName(),"PSMGR").debug("Inizializzazione completata.");
        }
        else
        {
          Categories.getLogger(null,"PSMGR").fatal(
            "Errore nell'inizializzazione del pub-sub manager: non è stato possibile ricostruire la configurazione");
        }
      }
      else
      {
        Categories.getLogger(null,"PSMGR").fatal(
          "Errore nella lettura della configurazione del PS Mgr:");
        Categories.getLogger(null,"PSMGR").fatal(
          "Occorre specificare l'environment entry 'defpsmgr' nell Bean corrispondente");
      }
    }
    catch (NamingException ne)
    {
      Categories.getLogger(null,"PSMGR").fatal("Errore nell'inizializzazione del pub sub manager",ne);
      ne.printStackTrace();
    } finally {
    	try {
    		// Closing the contexts does not invalidate the objects already looked up from them.
    		if (ctx!=null) ctx.close();
    		if (ctxJms!=null) ctxJms.close();
    	} catch (Exception ignoreMe) {}
    }
  }

  /**
   * Name of the counter used by the parent bean; valid only after setSessionContext has loaded the
   * configuration.
   */
  protected String getCounterName()
  {
    if (_config==null)
      throw new IllegalStateException("getCounterName non può essere invocata prima che sia caricata la configurazione");
    return _config.getCounterName();
  }
}

/*
 * Puts asynchronous method calls onto JMS queues, with one queue per PA name. When the container
 * sets the session context, the bean reads its configuration from a classpath resource named by a
 * JNDI environment entry and takes its logging context name from that configuration. It then looks
 * up the JMS queue connection factory, in a separate naming context when the configuration carries
 * JNDI properties. putCall resolves the PA's queue through lookupQueue, which caches queues by PA
 * name, and sends an ObjectMessage carrying the parameters. Because putCall checks the connection
 * factory first, a failed initialization shows up on each call as an UnrecoverableException.
 */
package it.csi.csi.asynch.queuemgr.ejb;

import it.csi.csi.asynch.ejb.AsynchMgrBean;
import it.csi.csi.asynch.queuemgr.QMgrConfig;
import it.csi.csi.util.Param;
import it.csi.csi.util.log.Categories;
import it.csi.csi.util.xml.QMgrConfigReader;
import it.csi.csi.wrapper.CSIException;
import it.csi.csi.wrapper.UnrecoverableException;

import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Properties;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.apache.log4j.Category;

public class QueueMgrBean extends AsynchMgrBean
                          implements SessionBean
{
    
    /**
     * JNDI environment entry whose string value is the classpath path of the queue-manager
     * configuration resource; if the entry is missing, initialization aborts with a
     * RuntimeException.
     */
    protected static final String CFG_PATH_ENV_ENTRY = "java:comp/env/defqmgr";
    /**
     * Loaded once in setSessionContext; supplies the queue name for each PA, the counter name, the
     * log context name and the JMS naming properties.
     */
    private QMgrConfig _config = null;
    /**
     * Stays null unless initialization reaches the factory lookup and that lookup succeeds;
     * putCall treats null as the sign that the bean is not initialized.
     */
    private QueueConnectionFactory _qcf = null;
    
    // riferimenti alle code abilitate per ciascuna PA
    private HashMap<String, Queue> queues = null;
    
    public void ejbCreate() {}
    public void ejbActivate() {}
    public void ejbPassivate() {}
    public void ejbRemove() {}
    /**
     * The container calls this before any business method, so the configuration load and the
     * factory lookup run here, once for each bean instance.
     */
    public void setSessionContext(SessionContext context) {
        super.setSessionContext(context);        
        Category logCfg = Categories.getLogger(null, "CSI-Config");
        logCfg.debug("Inizializzazione caratteristiche " +
        "specifiche del Queue Manager");
        
        //carico i file di configurazione delle code
        //e fanno le lookup delle varie connection factory
        
        InitialContext ctx = null;
        InitialContext ctxJms = null;
        String cfgRes = null;
        
        try {
            logCfg.debug("- Lettura file di configurazione del QMgr ...");
            ctx = new InitialContext();
            // Only a missing entry becomes a RuntimeException here; other naming errors go to the
            // outer catch, which logs them and returns with _qcf still null.
            try {
                // il path della risorsa viene definito in una environment entry                
                cfgRes = (String)ctx.lookup(CFG_PATH_ENV_ENTRY);
            } catch (NameNotFoundException nnfe) {
                logCfg.fatal("Errore nell'inizializzazione del QMgr: " +
                "non è stato impostato il parametro ["+
                CFG_PATH_ENV_ENTRY +
                "]. Inizializzazione abortita");
                throw new RuntimeException("Errore nell'inizializzazione del QMgr: " +
                "non è stato impostato il parametro ["+
                CFG_PATH_ENV_ENTRY +
                "]. Inizializzazione abortita");
            }
            
            logCfg.debug("- Caricamento del file di configurazione qmgr dalla " +
            "risorsa: " + cfgRes);
            
            if (cfgRes != null) {
                InputStream is =
                    this
                        .getClass()
                        .getResourceAsStream(cfgRes);
                
                if (is != null) {
                    
                    //ritorna una istanza della classe di configurazione del QMgr.
                    //si occupa di leggere dalla risorsa i dati di configurazione
                    _config = QMgrConfigReader.read(is);
                    
                    // A null configuration is only logged, which leaves _qcf and queues null, so
                    // putCall later refuses to work.
                    if (_config != null)
                    {
                        logCfg.debug("Terminata l'inizializzazione il Queue Manager "+
                        "assumera' come contesto di log il nome:"
                        + _config.getName());
                        
                        // From here on getAppContextName returns the configured name, which
                        // putCall uses as its logging context.
                        setAppContextName(_config.getName());
                        
                        Properties jndiProps = _config.getJndiProps();
                        
                        // With JNDI properties, a separate context is built for the JMS objects;
                        // without them, the default context is reused.
                        if (jndiProps != null) {
                            //crea il contesto di naming relativo alle JMS
                            ctxJms = new InitialContext(jndiProps);
                        }
                        else {
                            // Moving the default context into ctxJms and clearing ctx stops the
                            // finally block from closing the same context twice.
                            ctxJms = ctx;
                            ctx = null;
                        }
                        
                        logCfg.debug("Accesso alla connection factory JMS '" +
                        _config.getQueueConnFactoryName() + "'");
                        
                        try {
                            _qcf =
                                (QueueConnectionFactory)ctxJms
                                    .lookup(_config.getQueueConnFactoryName());
                        }
                        catch (NamingException ex) {
                            
                            logCfg.fatal("Errore durante l'accesso alla connection factory JMS:" + ex, ex);
                            
                            throw new RuntimeException("Errore durante l'accesso alla connection factory JMS:" + ex);
                        }
                        // The queue cache is created only after the factory lookup succeeds, so
                        // within this flow a non-null map goes with a usable factory.
                        queues = new HashMap<>();
                        Categories.getLogger(getAppContextName(), "QMGR")
                                  .debug("Inizializzazione QMgr completata.");
                        
                    } else {
                        logCfg.fatal("Errore nell'inizializzazione del queue manager: " +
                        "non è stato possibile ricostruire la configurazione");
                    }
                } else {
                    logCfg.fatal("Errore nella lettura della configurazione del QueueMgr:");
                    logCfg.fatal("La risorsa " + cfgRes + " non e' stata trovata");
                }
            } else {
                logCfg.fatal("Errore nella lettura della configurazione del QueueMgr:");
                logCfg.fatal("Occorre specificare l'environment entry '" +
                CFG_PATH_ENV_ENTRY +
                "' nell'ejb corrispondente");
            }
            
        } catch (NamingException ne) {
            
            // Returning here leaves _qcf null, which putCall reports as an UnrecoverableException.
            logCfg.fatal("Errore nell'inizializzazione del queue manager: ", ne);
            return;
            
        } finally {
            
            try {
                if (ctx != null) {ctx.close();}
                if (ctxJms != null) {ctxJms.close();}
            } catch (Exception ex) {}
            
        }
        
    }
    
    //implementa la logica di lookup della coda associata alla PA
    private Queue lookupQueue(String paName) throws CSIException {
        // Maps the PA name to a queue JNDI name through the configuration, looks that name up in
        // the default InitialContext and caches the Queue under the PA name. Example: the first
        // call for PA1 runs the first branch, caches PA1 and reads it back. A later call for PA2
        // skips that branch because the cache is not empty, misses on get, and runs the second
        // branch.
        Queue queue = null;
        
        Context ctx = null;
        Categories.getLogger(null, "QMGR").debug("Dentro la lookupQueue");
        Categories.getLogger(null, "QMGR").debug("Ricerca della coda associata alla porta: " + paName);
        String queueName = null;
        // The first branch runs only while the cache is empty; later misses go to the second
        // branch. Both reject a PA with no configured queue.
        if (queues==null || queues.isEmpty()){
            try{
                ctx= new InitialContext();
                Categories.getLogger(null,"QMGR").debug("Esecuzione della lookup della coda per PA: " + paName);
                // The missing-name exception is thrown before any lookup, so a PA with no
                // configured queue name never reaches JNDI and nothing is cached for it.
                queueName= _config.getQueue(paName);
                
                if (queueName == null) {
                    Categories.getLogger(null,"QMGR").error("Non e' stato possibile trovare nella configurazione del QMGR");
                    Categories.getLogger(null,"QMGR").error("il nome della coda relativa alla PA "+ paName);
                    
                    throw (new UnrecoverableException(
                        "Non e' stato possibile trovare nella " +
                        "configurazione del QMGR" +
                        "il nome della coda relativa " +
                        "alla PA "+ paName));
                }
                
                // Coda di riferimento (tenuta in cache)
                queue = (Queue)ctx.lookup(queueName);
                Categories.getLogger(null, "QMGR").debug("Coda relativa alla PA " + paName + " trovata: " + queue);
                queues.put(paName,queue);
                
            } catch (NamingException ne) {
                
                Categories.getLogger(null, "QMGR")
                          .error("Impossibile localizzare la coda di nome " + queueName +
                                 " relativa alla PA " + paName + ": " +
                                 ne.getMessage(), ne);
                throw new UnrecoverableException(
                    "Impossibile localizzare la coda di nome " + queueName +
                    " relativa alla PA " + paName + ": " + ne.getMessage(), ne);
                
            } finally {
                // Each lookup opens and closes its own context, so only the cached Queue objects
                // are kept between calls.
                try { if (ctx!=null) {ctx.close();} } catch (Exception ignore) {}
            }
        } //end if
        
        // Right after the first branch this returns the queue just cached; with a non-empty cache
        // it is the normal hit path.
        queue = queues.get(paName);
        if (queue == null) {
            try{
                ctx= new InitialContext();
                Categories.getLogger(null,"QMGR").debug("Esecuzione della lookup della coda per PA: " + paName);
                queueName= _config.getQueue(paName);
                if (queueName == null) {
                    throw new UnrecoverableException("Non e' stato possibile trovare nella configurazione del QMGR " +
                        "il nome della coda relativa alla PA "+ paName);
                }
                // Coda di riferimento (tenuta in cache)
                queue = (Queue)ctx.lookup(queueName);
                Categories.getLogger(null, "QMGR").debug("Coda di riferimento trovata: " + queue.toString());
                queues.put(paName, queue);
            }catch (NamingException ne)
            {
                Categories.getLogger(null, "QMGR").error("Impossibile localizzare la coda di nome " + queueName + " relativa alla PA " + paName + ": " + ne.getMessage(), ne);
                throw new UnrecoverableException(
                    "Impossibile localizzare la coda di nome " + queueName + " relativa alla PA " + paName + ": " + ne.getMessage(), ne);
            }finally {
                try { if (ctx!=null) {ctx.close();} }
                catch (Exception ignore) {}
            }
        }
        
        return queue;
    }
    
    /**
     * Gives the counter name from the loaded configuration; a call made before setSessionContext
     * has loaded one throws IllegalStateException instead of failing on a null field.
     */
    protected String getCounterName()
    {
        // gestione counter
        if (_config == null) {
            throw new IllegalStateException(
                "getCounterName non può essere " +
                "invocata prima che sia caricata la " +
                "configurazione");
        }
        
        return _config.getCounterName();
    }
    
    /**
     * Sends one persistent ObjectMessage to the PA's queue and returns its JMS message id; every
     * call opens a new connection and closes it again.
     */
    public String putCall(String paName, String methodName, Param[] param)
    throws CSIException, RemoteException
    {
        
        // A null factory means setSessionContext did not complete, so no message can be built.
        if (_qcf == null) {
            throw new UnrecoverableException(
                "Il queue manager non è stato inizializzato correttamente. " +
                "Impossibile inserire il messaggio");
        }
        
        QueueConnection qconn = null;
        
        try {
            
            Categories.getLogger(getAppContextName(),"QMGR").debug("esecuzione lookupQueue");
            // Failures from lookupQueue are not JMSException, so the catch below does not wrap
            // them and they reach the caller as thrown.
            Queue queue = lookupQueue(paName);
            Categories.getLogger(getAppContextName(),"QMGR").debug(queue.getQueueName());
            qconn = _qcf.createQueueConnection ();
            
            // A non-transacted session makes the send take effect at once, with no commit needed.
            QueueSession qsess =
                qconn.createQueueSession (false,Session.CLIENT_ACKNOWLEDGE);
            
            qconn.start();
            QueueSender qsender = qsess.createSender(queue);
            
            ObjectMessage msg = qsess.createObjectMessage();
            // The PA name, the method name and the marker asynchtype=call travel as string
            // properties, while the Param array is the object body.
            msg.setStringProperty("paname", paName);
            msg.setStringProperty("methodname", methodName);
            msg.setObject(param);
            msg.setStringProperty("asynchtype", "call");
            msg.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
            
            qsender.send(msg);
            qconn.stop();
            
            if (Categories.getLogger(getAppContextName(),"QMGR").isDebugEnabled()) {
                Categories.getLogger(getAppContextName(),"QMGR").debug("Inviato messaggio:");
                Categories.getLogger(getAppContextName(),"QMGR").debug(msg.toString());
                Categories.getLogger(getAppContextName(),"QMGR").debug("Message-id:" + msg.getJMSMessageID());
            }
            // The provider assigns the message id during send, so it is read only after send
            // returns.
            return msg.getJMSMessageID();
            
        } catch (JMSException je) {
            Categories.getLogger(getAppContextName(),"QMGR").error("Errore:" + je);
            // A JMS failure at any step, including connection creation, is wrapped into a
            // CSIException that keeps the original cause.
            throw new CSIException("Errore in putMessage", je);
        } finally {
            // la chiusura della connessione chiude anche sessione e sender
            try { if (qconn!=null) {qconn.close();} } catch (Exception ignore) {}
        }
    }
    
}

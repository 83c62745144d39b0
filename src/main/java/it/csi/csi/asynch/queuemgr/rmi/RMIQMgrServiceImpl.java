/*
 * Acts as an RMI remote object that stores asynchronous calls as persistent JMS ObjectMessages on
 * a per-PA queue and hands them back either on request (pollCall, pollAllCalls) or by pushing them
 * to a registered listener. Each message carries the Param array plus the paname, methodname and
 * asynchtype properties that receivers select on. All operations share one lazily created JMS
 * connection and one lazily created JNDI context, with queue and factory names taken from the
 * RMIQMgrConfig given to the constructor. Each put or poll opens its own session and closes it in
 * finally, while listener sessions stay open in listeners until removePortaApplicativaLtr. main
 * reads the configuration, makes sure an RMI registry is running on the port in the rmi string and
 * binds an instance there.
 */
package it.csi.csi.asynch.queuemgr.rmi;

import it.csi.csi.asynch.AsynchCallsMsgLtr;
import it.csi.csi.porte.PortaApplicativa;
import it.csi.csi.util.Param;
import it.csi.csi.util.log.Categories;
import it.csi.csi.util.xml.QMgrConfigReader;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Extending UnicastRemoteObject exports the object when it is constructed, so remote calls can
 * arrive on several threads at once; jndiLookup and getCallsQueueConnection are synchronized
 * because of this.
 */
public class RMIQMgrServiceImpl extends UnicastRemoteObject implements  RMIQMgrService {

  // Dettagli di configurazione del queue manager
  protected  RMIQMgrConfig conf=null;

  // Context da usare per il jndi (nel caso di istanziazione on-the-fly)
  protected  Context ctx=null;

  // Table contenente le sessioni dei listeners registrati
  // NB: indicizzati per riferimento alla porta!
  protected  Hashtable<PortaApplicativa, QueueSession> listeners=new Hashtable<PortaApplicativa, QueueSession>();
  
  public  RMIQMgrServiceImpl(RMIQMgrConfig cfg)
    throws RemoteException 
  {
    // Only the configuration is stored; JNDI and JMS resources are created on the first call that
    // needs them.
    conf=cfg;
  }
  
  
  public Param pollResponse(String requestId) throws Exception {
    throw new Exception("unimplemented!!");
  }
  
  /**
     Inserisce la chiamata nella coda della PA e restituisce
     il JMS message-id del messaggio inviato.
   */
  public   String  putCall(String paName, String methodName, Param[] param) 
    throws RemoteException
  {
    Categories.CAT_QMGR.debug("QMGR: inserimento in coda chiamata asincrona:");
    Categories.CAT_QMGR.debug("  PA name:"+paName);
    Categories.CAT_QMGR.debug("  method: "+methodName);
    if (Categories.CAT_QMGR.isDebugEnabled()) {
      for(int i=0;i<param.length;i++)
        Categories.CAT_QMGR.debug("    param#"+i+": "+param[i]);
    }
    
    QueueSession qs=null;
    try {
      // conf.getQueue maps the PA name to the JNDI name of its queue, so each PA has its own call
      // queue.
      Queue callQueue=(Queue)jndiLookup(conf.getQueue(paName));
      // connessione condivisa del queue manager: a ogni chiamata si apre e si chiude solo la sessione
      QueueConnection qc=getCallsQueueConnection(paName);
      // CLIENT_ACKNOWLEDGE plays no part in sending, but it is the same mode the receiving
      // sessions use.
      qs=qc.createQueueSession(false,Session.CLIENT_ACKNOWLEDGE);
      // Starting an already started connection has no effect; the call is kept so the connection
      // is running before any consumer needs it.
      qc.start();
      QueueSender qsender=qs.createSender(callQueue);
      
      // The paname, methodname and asynchtype properties set here are exactly what the selectors
      // in pollCall, pollAllCalls and addPortaApplicativaLtr match on, so changing a name or value
      // here stops those receivers from seeing the call.
      Message callMsg=qs.createObjectMessage();
      callMsg.setStringProperty("paname",paName);
      callMsg.setStringProperty("methodname",methodName);
      ((ObjectMessage)callMsg).setObject(param);
      callMsg.setStringProperty("asynchtype","call");
      callMsg.setJMSDeliveryMode(javax.jms.DeliveryMode.PERSISTENT);
      qsender.send(callMsg);
      Categories.CAT_QMGR.debug("Inviato messaggio:");
      Categories.CAT_QMGR.debug(callMsg.toString());
      Categories.CAT_QMGR.debug("Message-id:"+callMsg.getJMSMessageID());
      // The provider sets the message id during send, so it is read only after send; pollCall
      // later returns the same id as requestId.
      return callMsg.getJMSMessageID();

    } catch (Exception e) {
      Categories.CAT_QMGR.error("Errore:"+e);
      throw new RemoteException("Errore in putCall",e);
    } finally {
      // Runs on success and on failure; closing the session also closes the sender created from
      // it, while the shared connection stays open.
      closeSession(qs);
    }
  }
  
  /** 
      Restituisce la prima chiamata pendente per la PA e il metodo
      indicati, oppure null se non ce ne sono.
   */
  public   CallQueueItem pollCall(String paName, String methodName) 
    throws RemoteException {
    if ( System.getProperty("debug") != null) {
      System.out.println("QMGR: poll coda chiamate asincrone:");
      System.out.println("  pa-name: "+paName);
      System.out.println("  method: "+methodName);
    }
    
    QueueSession qs=null;
    try {
      // identifico quale coda devo usare e creo una sessione...
      Queue callQueue=(Queue)jndiLookup(conf.getQueue(paName));

      QueueConnection qc=getCallsQueueConnection(paName);
      qs=qc.createQueueSession(false,Session.CLIENT_ACKNOWLEDGE);
      qc.start();

      // Quotes in the names are doubled so they cannot end the selector literal; a null name turns
      // into the text null inside the quotes.
      String callFilter="paname='"+escapeSelector(paName)+"' and "+
        "methodname='"+escapeSelector(methodName)+"' and "+
        "asynchtype='call'";
      // The selector narrows the PA queue to calls for this one method, so calls for other methods
      // stay queued.
      QueueReceiver qreceiver=qs.createReceiver(callQueue,callFilter);

      // Non voglio aspettare!!!
      Message callMsg=qreceiver.receiveNoWait();
      // receiveNoWait returns null at once when no matching message is available, which makes an
      // empty queue return null rather than block.
      if (null==callMsg) {
        if (System.getProperty("debug") != null) 
          System.out.println("Nessuna chiamata pendente.");
        return null;
      } else {
        Object params=((ObjectMessage)callMsg).getObject();
        String id=callMsg.getJMSMessageID();
        // The payload is expected to be the Param array that putCall stored; any other object type
        // fails the cast and ends up as a RemoteException.
        CallQueueItem qi=new CallQueueItem(paName,methodName,(Param[])params,id);
        // la chiamata presa non torna in coda alla chiusura della sessione
        callMsg.acknowledge();
        if (System.getProperty("debug") != null) 
          System.out.println(qi);
        
        return qi;
      }
    } catch (Exception e) {
      System.out.println("Errore:"+e);
      throw new RemoteException("Errore in putCall",e);
    } finally {
      closeSession(qs);
    }
  }
  

  public   CallQueueItem[] pollAllCalls(String paName, String methodName) 
    throws RemoteException {
    if ( System.getProperty("debug") != null) {
      System.out.println("QMGR: poll coda chiamate asincrone (tutte):");
      System.out.println("  pa-name: "+paName);
      System.out.println("  method: "+methodName);
    }
    
    QueueSession qs=null;
    try {
      // identifico quale coda devo usare e creo una sessione...
      Queue callQueue=(Queue)jndiLookup(conf.getQueue(paName));

      QueueConnection qc=getCallsQueueConnection(paName);
      qs=qc.createQueueSession(false,Session.CLIENT_ACKNOWLEDGE);
      qc.start();

      String callFilter="paname='"+escapeSelector(paName)+"' and "+
        "methodname='"+escapeSelector(methodName)+"' and "+
        "asynchtype='call'";
      QueueReceiver qreceiver=qs.createReceiver(callQueue,callFilter);

      Vector<CallQueueItem> calls=new Vector<CallQueueItem>();
      Message callMsg=null;
      // Drains every matching message available right now, stopping at the first receiveNoWait
      // that returns null.
      do {
        // Non voglio aspettare!!!
        callMsg=qreceiver.receiveNoWait();
        if (callMsg!=null) {
          Object params=((ObjectMessage)callMsg).getObject();
          String id=callMsg.getJMSMessageID();
          CallQueueItem qi=new CallQueueItem(paName,methodName,(Param[])params,id);
          calls.addElement(qi);
          // In CLIENT_ACKNOWLEDGE mode this acknowledges every message consumed so far in the
          // session, so the calls already collected are removed from the queue.
          callMsg.acknowledge();
        }
      } while (callMsg!=null);
      // When there are no calls, the result is null rather than an empty array, so callers have to
      // check for null.
      if (calls.size()==0) {
        if (System.getProperty("debug") != null) 
          System.out.println("Nessuna chiamata pendente.");
        return null;
      } else {
        if (System.getProperty("debug") != null) 
          System.out.println("Trovate "+calls.size()+" chiamate.");
        CallQueueItem[] callArray=new CallQueueItem[calls.size()];
        calls.copyInto(callArray);
        return callArray;
      } 
    } catch (Exception e) {
      System.out.println("Errore:"+e);
      throw new RemoteException("Errore in putCall",e);
    } finally {
      // Messages received but not acknowledged, for example after a cast failure, are returned to
      // the queue when the session closes.
      closeSession(qs);
    }
  }
  
  public  void markAssigned(String reqId) throws RemoteException {
    throw new RemoteException("Unimplemented!");
  }
  
  public  void putResponse(String reqId, Param response) throws RemoteException {
    throw new RemoteException("unimplemented!");
  }
  
  // PROTECTED methods/data

  // Raddoppia gli apici per usare il valore come letterale in un selector JMS
  protected static String escapeSelector(String value) {
    // Example: O'Brien becomes O''Brien, which a JMS selector reads as the literal O'Brien.
    return value==null ? null : value.replace("'","''");
  }

  // chiude la sessione (e i suoi producer e consumer), se creata
  protected static void closeSession(QueueSession qs) {
    // Errors on close are only logged so they cannot hide the result or exception of the operation
    // that opened the session.
    if (qs!=null) {
      try {
        qs.close();
      } catch(Exception e) {
        Categories.CAT_QMGR.error("Errore nella chiusura della sessione:"+e);
      }
    }
  }

  protected synchronized Object jndiLookup(String name) throws Exception {
    // The context is created once from the configured JNDI properties; on failure ctx stays null,
    // so the next lookup tries again.
    if (ctx==null) {
      try {
        ctx=new InitialContext(conf.getJndiProps());
      } catch(NamingException ne) {
        Categories.CAT_QMGR.error("Errore nella creazione dell'initial context:"+ne);
        // The properties are printed to standard output to help with diagnosing the failed context
        // creation.
        conf.getJndiProps().list(System.out);
        throw ne;
      }
    }
    try {
      return ctx.lookup(name);
    } catch(NamingException ne){
      Categories.CAT_QMGR.error("Errore jndi-lookup :"+name+":"+ne);
      throw ne;
    }
  }

  /**
   * Same lookup as putCall and the poll methods perform inline, with added debug logging;
   * addPortaApplicativaLtr uses it.
   */
  protected Queue getCallsQueue(String paName) throws Exception {
    try {
      if (Categories.CAT_QMGR.isDebugEnabled())
        Categories.CAT_QMGR.debug("Lookup della coda relativa alla PA \""+paName+"\"");
      return (Queue)jndiLookup(conf.getQueue(paName));
    } catch(Exception e) {
      Categories.CAT_QMGR.debug("Errore:"+e);
      throw e;
    }
  }

  // Connessione condivisa, creata alla prima richiesta
  private QueueConnection _callQueueConn=null;
  
  protected synchronized QueueConnection getCallsQueueConnection(String paName) throws Exception {
    // A single connection serves every PA; paName is used only in the log message. It is created
    // on the first call and then reused.
    if (_callQueueConn==null) {
      try {
        if ( Categories.CAT_QMGR.isDebugEnabled()) 
          Categories.CAT_QMGR.debug("Localizzazione QueueConnectionFactory ["+conf.getQueueConnFactoryName()+"]");
        QueueConnectionFactory qcf=(QueueConnectionFactory)jndiLookup(conf.getQueueConnFactoryName());
        if ( Categories.CAT_QMGR.isDebugEnabled())
          Categories.CAT_QMGR.debug("Localizzazione Queue per la PA \""+paName+"\" ["+conf.getQueue(paName)+"]");

        Categories.CAT_QMGR.debug("Creazione QueueConnection");
        QueueConnection qc=qcf.createQueueConnection();
        // The connection is started before it is published in _callQueueConn, so every caller gets
        // a connection that can already deliver to receivers and listeners.
        qc.start();
        _callQueueConn=qc;
      } catch(Exception e) {
        // Leaves the field null so the next call tries to create the connection again.
        _callQueueConn=null;
        Categories.CAT_QMGR.error("Errore nella creazione della connessione:"+e);
        throw e;
      }
    }
    return _callQueueConn;
  }

  public void addPortaApplicativaLtr(String paName, PortaApplicativa porta) 
    throws RemoteException {
    if (Categories.CAT_QMGR.isDebugEnabled()) {
      Categories.CAT_QMGR.debug("Registrazione porta applicativa "+paName+"["+porta+"] nel queue manager...");
    }
    
    try {
      // Ho bisogno di un selector, altrimenti ricevo chiamate spurie!!!
      String selector="paname = '"+escapeSelector(paName)+"' and "+
        "asynchtype = 'call'";
      // The shared connection is already started, so the listener set below begins receiving as
      // soon as it is attached.
      QueueConnection conn=getCallsQueueConnection(paName);
      Categories.CAT_QMGR.debug("Creazione QueueSession & Receiver");
      // A dedicated session is used because a session with an asynchronous listener cannot safely
      // serve other synchronous work; it stays open until removePortaApplicativaLtr.
      QueueSession session=conn.createQueueSession(false,Session.CLIENT_ACKNOWLEDGE);
      // This selector has no methodname clause, so the listener gets calls for every method of the
      // PA.
      QueueReceiver receiver=session.createReceiver(getCallsQueue(paName),selector);
      // Il Queue listener che dovrà essere installato...
      AsynchCallsMsgLtr ltr=new AsynchCallsMsgLtr();
      ltr.setPortaApplicativa(porta);
      Categories.CAT_QMGR.debug("Associazione del ltr al receiver e memorizzazione");
      receiver.setMessageListener(ltr);
      // The session is keyed by the porta object itself; removePortaApplicativaLtr has to pass the
      // same key to find it. Hashtable rejects a null porta, and that failure is wrapped in a
      // RemoteException below.
      listeners.put(porta,session);
      Categories.CAT_QMGR.debug("Registrazione della porta:ok.");
    } catch(Exception jme) {
      Categories.CAT_QMGR.error("Errore nella registrazone del listener di porta applicativa:"+jme);
      throw new RemoteException("Errore nella registrazione del listener di P.A",jme);
    }
  }
  
  
  public void removePortaApplicativaLtr(PortaApplicativa porta)
    throws RemoteException {
    Categories.CAT_QMGR.debug("Rimozione della porta applicativa "+porta);
    // Chiudo la sessione (e il queue-receiver) associata alla porta,
    // cosi' il listener non riceve piu' messaggi...
    QueueSession session=listeners.get(porta);
    // A porta that was never registered is ignored.
    if (null!=session) {
      try {
        Categories.CAT_QMGR.debug("Chiusura della sessione e del receiver");
        session.close();
      } catch(Exception e) {
        Categories.CAT_QMGR.error("Errore nella remove listener:"+e);
      }
      // The entry is removed even when close fails, so the porta can be registered again.
      listeners.remove(porta);
      Categories.CAT_QMGR.debug("porta rimossa.");
    }
  }


  /**
   * Uso: developer -- lancia e istanzia il Q-manager secondo il file di
   *                   configurazione speficificato come argomento.
   */
  public  static void main(String[] args) {
    // Exactly one argument, the configuration file path, is accepted; anything else ends the
    // process with status -1.
    if (args.length != 1 ) {
      Categories.CAT_QMGR.info("Parametri non forniti:");
      Categories.CAT_QMGR.info("- percorso del file di configurazione.");
      System.exit(-1);
    }

    RMIQMgrConfig tempconf=(RMIQMgrConfig)QMgrConfigReader.read(args[0]);
    String tempRmiString=tempconf.getRmiString();
    // estraggo il numero della porta...
    if (tempRmiString.startsWith("rmi:")) {
      tempRmiString=tempRmiString.substring(4);
    }
    
    // In that example the first ':' is at index 11 and the next '/' at 16, so the port is
    // substring(12,16) = 2000; without a ':' the default registry port 1099 is used.
    int indexOfDotDot=tempRmiString.indexOf(':');
    int port=Registry.REGISTRY_PORT; // assumo di default la porta universale ;-)
    
    if (indexOfDotDot!=-1) {
      int indexOfSlash=tempRmiString.indexOf('/',indexOfDotDot+1);
      port=Integer.parseInt(tempRmiString.substring(indexOfDotDot+1,indexOfSlash));
    }
    
    // Controllo se il registry esiste, altrimenti lo creo...
    try {
      // getRegistry does not contact the registry itself; list() does, and throws when nothing is
      // listening on the port, which leads to the creation branch.
      Registry reg = LocateRegistry.getRegistry(port);
      reg.list();
    } catch(Exception ex) {
      Categories.CAT_QMGR.info("Creazione registry sulla porta "+port);
      try {
        // The registry is created inside this JVM, so it stays available only while this process
        // runs.
        LocateRegistry.createRegistry(port);
      } catch(Exception ex2) {
        Categories.CAT_QMGR.error("Errore nella creazione del registry:"+ex2);
        ex2.printStackTrace();
        System.exit(-1);
      }
    }
    
    try {
      // Constructing the object exports it; the exported object and the registry keep the process
      // serving RMI calls after main returns.
      RMIQMgrServiceImpl srv=new RMIQMgrServiceImpl(tempconf);
      // rebind replaces any object already bound under the same name rather than failing.
      Naming.rebind(tempconf.getRmiString(),srv);
      Categories.CAT_QMGR.info("QueueManager registrato ("+tempconf.getRmiString()+").");
    } catch(Exception e) {
      Categories.CAT_QMGR.error("Errore nella registrazione del Queue Manager:"+e);
      System.exit(-1);
    }

  }


}

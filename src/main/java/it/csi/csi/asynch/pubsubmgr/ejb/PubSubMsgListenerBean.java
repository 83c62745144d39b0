package it.csi.csi.asynch.pubsubmgr.ejb;

import it.csi.csi.asynch.ejb.AsynchMgrEJB;
import it.csi.csi.asynch.ejb.AsynchMsgListenerBean;
import it.csi.csi.asynch.pubsubmgr.PSMgrConfig;
import it.csi.csi.asynch.queuemgr.QMgrConfig;
import it.csi.csi.asynch.queuemgr.ejb.QueueMgrHome;
import it.csi.csi.util.log.Categories;
import it.csi.csi.util.xml.PSMgrConfigReader;
import it.csi.csi.util.xml.QMgrConfigReader;

import java.io.InputStream;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.MessageListener;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Questo listener e' progettato per lavorare su un topic della destination di una JMS implementata come topic. In pratica questo listener va utilizzato
 * quando si intende implementare un modello publish&subscribe.
 */
public class PubSubMsgListenerBean
  extends AsynchMsgListenerBean
  implements MessageDrivenBean, MessageListener
{
  /**
   * Kept for the container; the parent class receives the context too.
   */
  MessageDrivenContext messageDrivenContext;

  /**
   * Classe effettivamente utilizzata per l'interfaccia home
   * (PubSubMgrHome o QueueMgrHome, secondo la configurazione)
   */
  protected Class actualAsynchMgrHomeInt= null;



  /**
   * @see javax.ejb.MessageDrivenBean#setMessageDrivenContext(MessageDrivenContext)
   */
  public void setMessageDrivenContext(MessageDrivenContext ctx)
  {
    // The parent needs the home class, so initActualHomeInterface must run before the
    // configuration type is chosen.
    super.setMessageDrivenContext(ctx);
    // Il listener esegue alcune inizializzazioni specifiche 
    Categories.getLogger(null,"CSI-Config").debug("Inizializzazioni specifiche dell'asynch manager come PubSub Listener...");

    // Deduco il tipo di asynch manager associato
    initActualHomeInterface();
    // Recupero la configurazione dell'asynch manager associato (è un QMgrConfig o un PSMgrConfig)
    if (actualAsynchMgrHomeInt==PubSubMgrHome.class)
      asynchMgrCfg=getPSMgrConfig();
    else
      asynchMgrCfg=getQMgrConfig();
    
    // Without a configuration the listener cannot route messages, so creation of the bean is
    // aborted.
    if (asynchMgrCfg==null)
    {
      Categories.getLogger(null,"CSI-Config").fatal("Non è stato possibile ricostruire la configurazione dell'asynch manager: inizializzazione del listener abortita");
      throw new RuntimeException("Non è stato possibile ricostruire la configurazione dell'asynch manager: inizializzazione del listener abortita");
    }
    Categories.getLogger(null,"CSI-Config").debug("Inizializzazione del PubSub Listener completata");
  }

  /**
   * Chooses the home interface type of the "ejb/asynchMgr" reference: PubSubMgrHome when the
   * reference narrows to it, otherwise QueueMgrHome; any other home type aborts creation.
   */
  protected void initActualHomeInterface()
  {
    Context ctx=null;
    try
    {
      ctx=new InitialContext();
      // L'ejb ref "ejb/asynchMgr" è configurato nel deployment descriptor del listener
      Object home=ctx.lookup(ASYNCHMGR_EJB_REF);
      try
      {
        javax.rmi.PortableRemoteObject.narrow(home,PubSubMgrHome.class);
        Categories.getLogger(null,"CSI-Config").debug("L'asynch manager associato è di tipo publish & subscribe");
        actualAsynchMgrHomeInt=PubSubMgrHome.class;
      }
      catch (ClassCastException ex)
      {
        try
        {
          javax.rmi.PortableRemoteObject.narrow(home,QueueMgrHome.class);
          Categories.getLogger(null,"CSI-Config").debug("L'asynch manager associato è di tipo point-to-point");
          actualAsynchMgrHomeInt=QueueMgrHome.class;
        }
        catch (ClassCastException ex2)
        {
          throw new RuntimeException("Errore nella lettura dell'ejb ref dell'asynch manager associato al listener pub-sub: il tipo del bean deve essere o Queue Manager o PubSub Manager, invece è: "+home.getClass().getName());
        }
      }
    }
    catch (NamingException ex)
    {
      // A missing reference makes the listener unusable, so creation is aborted rather than left
      // half-initialised.
      Categories.getLogger(null,"CSI-Config").fatal("Errore nella lettura dell'ejb-ref dell'asynch manager associato al listener pub sub:"+ex,ex);
      throw new RuntimeException("Errore nella lettura dell'ejb-ref dell'asynch manger associato al listener pub sub:"+ex);
    }
    finally
    {
      try
      {
        if (ctx!=null) ctx.close();
      }
      catch (NamingException ex)
      {}
    }
  }


  ////////////////////////////////////////////////////////////////////////////////////
  //
  // Override dei metodi specifici derivati da AsynchMsgListenerBean
  //
  ////////////////////////////////////////////////////////////////////////////////////

  protected Class getActualHomeInterface()
  {
    // Set once in setMessageDrivenContext; null before that.
    return actualAsynchMgrHomeInt;
  }
  /**
   * Implementa un metodo astratto introdotto dall'AsynchMsgListenerBean.
   * In pratica la creazione di un "PubSubMgr" o "QueueMgr" dipende dal tipo
   * dell'asynch manager associato. Vedi "initActualHomeInterface".
   */
  protected AsynchMgrEJB createAsynchMgr() throws CreateException, RemoteException
  {
    // Compared by identity with the class chosen in initActualHomeInterface; asynchMgrHome is cast
    // to the matching home type.
    if (actualAsynchMgrHomeInt==PubSubMgrHome.class)
      return ((PubSubMgrHome)asynchMgrHome).create();
    else
      return ((QueueMgrHome)asynchMgrHome).create();
  }


  ////////////////////////////////////////////////////////////////////////////////////
  //
  // Codice relativo alla lettura della configurazione del queue manager
  // "proprietario" del listener
  //
  ////////////////////////////////////////////////////////////////////////////////////

  /**
   * Questo metodo recupera il file di configurazione del QM corrispondente a questo Listener.
   * Lo recupera dall'environment entry "java:comp/env/defasynchmgr"
   */
  public QMgrConfig getQMgrConfig()
  {
    // Returns null on every failure; the caller turns null into an aborted initialisation.
    Categories.getLogger(null,"CSI-Config").debug("Lettura configurazione del QueueManager associato al listener ...");

    InitialContext ctx = null;
    try
    {
      ctx = new InitialContext();
      // Leggo il file di configurazione relativo al QueueMgr che mi riguarda
      String qmCfgRes=null;
      try
      {
        // The same env entry is shared with getPSMgrConfig; which reader parses it depends on the
        // home type.
        qmCfgRes = (String) ctx.lookup(ASYNCHM_DEF_ENV_ENTRY);
      }
      catch (NameNotFoundException nnfe)
      {
        Categories.getLogger(null,"CSI-Config").fatal("Parametro di configurazione mancante: "+ASYNCHM_DEF_ENV_ENTRY+". Controllare le environment Entry");
        return null;
      }
      // An empty path is treated like a missing one; the message below names "defqm" although the
      // entry read is "defasynchmgr".
      if (qmCfgRes != null && !qmCfgRes.equals(""))
      {
        InputStream is = this.getClass().getResourceAsStream(qmCfgRes);
        if (is != null)
        {
          QMgrConfig qmCfg = QMgrConfigReader.read(is);
          if (qmCfg != null)
          {
            // Il QM sarà specializzato nelle caratteristiche di questa particolare istanza
            return qmCfg;
          }
          else
          {
            Categories.getLogger(null,"QMGR").fatal(
              "Errore nella ricostruzione della configurazione QM: non è stato possibile ricostruire la configurazione.");
            return null;
          }
        }
        else
        {
          Categories.getLogger(null,"QMGR").fatal(
            "Errore: file di configurazione della QM non trovato (" + qmCfgRes + ")");
          return null;
        }
      }
      else
      {
        Categories.getLogger(null,"QMGR").fatal(
          "Parametro di configurazione mancante: java:comp/env/defqm. Controllare le environment Entry");
      }
    }
    catch (Exception ex)
    {
      // Any other failure, including a non-String env entry, is printed and ends in the null
      // return below.
      ex.printStackTrace();
    } finally {
    	try {
    		if(ctx!=null) ctx.close();
    	} catch (Exception ignoreMe) {}
    } 
    return null;
  }

  ////////////////////////////////////////////////////////////////////////////////////
  //
  // Codice relativo alla lettura della configurazione del pub subs
  // "proprietario" del listener
  //
  ////////////////////////////////////////////////////////////////////////////////////
  public PSMgrConfig getPSMgrConfig()
  {
    // Same lookup and null-on-failure rules as getQMgrConfig, but parsed as a PSMgrConfig.
    Categories.getLogger(null,"CSI-Config").debug("Lettura configurazione del PubSubManager associato al listener ...");

    InitialContext ctx = null;
    try
    {
      ctx = new InitialContext();
      // Leggo il file di configurazione relativo al PSMgr che mi riguarda
      String psmCfgRes=null;
      try
      {
        psmCfgRes = (String) ctx.lookup(ASYNCHM_DEF_ENV_ENTRY);
      }
      catch (NameNotFoundException nnfe)
      {
        Categories.getLogger(null,"CSI-Config").fatal("Parametro di configurazione mancante: "+ASYNCHM_DEF_ENV_ENTRY+". Controllare le environment Entry");
        return null;
      }
      if (psmCfgRes != null && !psmCfgRes.equals(""))
      {
        Categories.getLogger(null,"CSI-Config").debug("La configurazione del PSMgr verra' letta dalla risorsa "+psmCfgRes);
        // Relative paths are resolved against this class's package, so the resource normally
        // begins with "/".
        InputStream is = this.getClass().getResourceAsStream(psmCfgRes);
        if (is != null)
        {
          PSMgrConfig psmCfg = PSMgrConfigReader.read(is);
          if (psmCfg != null)
          {
            // Il PSM sarà specializzato nelle caratteristiche di questa particolare istanza
            return psmCfg;
          }
          else
          {
            Categories.getLogger(null,"CSI-Config").fatal(
              "Errore nella ricostruzione della configurazione PSM: non è stato possibile ricostruire la configurazione.");
            return null;
          }
        }
        else
        {
          Categories.getLogger(null,"CSI-Config").fatal(
            "Errore: file di configurazione della PSM non trovato (" + psmCfgRes + ")");
          return null;
        }
      }
      else
      {
        Categories.getLogger(null,"CSI-Config").fatal(
          "Parametro di configurazione mancante: java:comp/env/defqm. Controllare le environment Entry");
      }
    }
    catch (Exception ex)
    {
      // Reader or naming failures are only printed; the caller sees null and aborts.
      ex.printStackTrace();
    } finally {
    	try {
    		if(ctx!=null) ctx.close();
    	} catch (Exception ignoreMe) {}
    } 
    return null;
  }


}

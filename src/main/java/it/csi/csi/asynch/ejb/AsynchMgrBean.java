package it.csi.csi.asynch.ejb;

import it.csi.csi.asynch.AsynchMgrDAO;
import it.csi.csi.asynch.AsynchMgrDAOException;
import it.csi.csi.util.log.Categories;
import it.csi.csi.wrapper.CSIException;
import it.csi.csi.wrapper.UnrecoverableException;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Category;

/**
 * <em>EJB</em> che gestisce i contatori delle attivazioni subite dai messaggi.
 * <br>
 * <em>Lato server</em> si sta facendo uso
 * della connessione e delle query demandate a DAO.<br>
 *
 */
public abstract class AsynchMgrBean implements SessionBean {
// ATTRIBUTI 	----------------------------------------------------------------------

  private transient AsynchMgrDAO counter = null;

  protected static final String DAO_DS_RES_REF = "java:comp/env/jdbc/counterDS";  // cnx contatori
  protected DataSource counterDS = null;                                     // cnx

// COSTRUTTORI ---------------------------------------------------------------------
  /**
  * Costruttore vuoto
  */
  public AsynchMgrBean() {
  }
  
// METODI ----------------------------------------------------------------------------
  public void ejbCreate() throws CreateException { }

  public void ejbRemove() { }

  /**
  *  @see it.csi.csi.asynch.ejb.AsynchMgrEJB
  */
  public int getPrevAttempts(String msgId, String targetId) throws CSIException  {
    try {
      return(getDAO().getPrevAttempts(msgId, targetId));
    }
    catch (AsynchMgrDAOException qmde) {
      // Only the DAO message is kept; the original exception and its stack trace are not passed
      // on.
      throw(new UnrecoverableException(qmde.getMessage()));
    }
  }

  /**
  *  @see it.csi.csi.asynch.ejb.AsynchMgrEJB
  */
  public void incrAttempts(String msgId, String targetId) throws CSIException  {
    try {
      getDAO().incrAttempts(msgId, targetId);
    }
    catch (AsynchMgrDAOException qmde) {
      throw(new UnrecoverableException(qmde.getMessage()));
    }
  }

  /**
  *  @see it.csi.csi.asynch.ejb.AsynchMgrEJB
  */
  public void forget(String msgId, String targetId) throws CSIException, RemoteException  {
    try {
      getDAO().forget(msgId, targetId);
    }
    catch (AsynchMgrDAOException qmde) {
      throw(new UnrecoverableException(qmde.getMessage()));
    }
  }

  private AsynchMgrDAO getDAO() {
    // The DAO is built once per bean instance and then reused. Table name and application name are
    // read only on this first call, so later changes to either never reach it. counterDS must
    // already be set by setSessionContext.
    if (counter==null) {
      Category log = Categories.getLogger(getAppContextName(), "QMGR");
      log.debug("Inizializzazione DAO per contatore di attivazioni...");
      log.debug("nome tabella per contatori:" + getCounterName());
      this.counter = new AsynchMgrDAO(counterDS, getCounterName());
      this.counter.setAppContextName(getAppContextName());
    }
    return(counter);
  }

  /**
   * Subclasses supply the counter table name. It is read only when the DAO is first created.
   */
  protected abstract String getCounterName();

// SESSIONBEAN CONTRACT---------------------

  SessionContext sessionContext = null;
  /**
   * Memorizza il contesto del container e localizza in JNDI
   * il DataSource per i contatori.<br>
   * <b>Info JNDI:</b><br>
   * java:comp/env/jdbc/counterDS             risorsa reference
   *
   * @param ctx interfaccia del container
   */
  public void setSessionContext(SessionContext ctx) {

    this.sessionContext = ctx;

    Category logCfg = Categories.getLogger(null, "CSI-Config");
    // inizializza i DS obbligatori

    InitialContext ctxFactory = null;
    logCfg.debug("Inizializzazione dell'Asynch Manager ...");
    try {

      // verifica localizzazione del DataSource per i contatori
      logCfg.debug("- Inizializzazione del counter-DS");
      ctxFactory = new InitialContext();
      this.counterDS = (DataSource)ctxFactory.lookup(DAO_DS_RES_REF);

      logCfg.debug("Asynch Manager inizializzato");
    } // try
    catch(NamingException ne) {
      logCfg.fatal("Errore nell'inizializzazione dell'asynch manager - localizzazione del counter-DS:", ne);
      // A failed lookup is rethrown unchecked so the container cannot use an instance that has no
      // counter DataSource.
      throw(new RuntimeException("Errore nell'inizializzazione dell'asynch manager - localizzazione del counter-DS:" + ne));
    } // catch
    finally {
      // Errors while closing the context are swallowed so they cannot hide the lookup result or
      // the exception above.
      try { if (ctxFactory!=null) ctxFactory.close(); }
      catch(Exception ex) { }
    } // finally
  } // setSessionContext

  /**
   * Set this before the first counter call, or the DAO and its logger get null as the application
   * name.
   */
  protected String _acn=null;
  /** Assegna stringa-identificazione applicazione */
  public void setAppContextName(String acn) { _acn = acn; }
  public String getAppContextName() { return (_acn); }


} // fine classe AsynchMgrBean

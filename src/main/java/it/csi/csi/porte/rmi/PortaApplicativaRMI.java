/*
 * Exposes an application port over RMI. Constructing it with a configuration builds the adapter by
 * reflection and builds the pre and post handler chains. It then binds the object under the
 * listener URL and, when a queue manager URL is set, registers itself with that queue manager.
 * Each synchronous call runs the pre chain, which may rewrite the method name and parameters, then
 * the adapter, then the post chain, which sees the result or the caught exception and may replace
 * either. Asynchronous calls reuse the synchronous path with the message data appended as an extra
 * parameter.
 */
package it.csi.csi.porte.rmi;

import it.csi.csi.asynch.queuemgr.rmi.RMIQMgrService;
import it.csi.csi.pfh.FHChain;
import it.csi.csi.pfh.FHInfo;
import it.csi.csi.pfh.FHResult;
import it.csi.csi.pfh.FunctHandler;
import it.csi.csi.porte.InfoPortaApplicativa;
import it.csi.csi.porte.PortaApplicativa;
import it.csi.csi.util.DatiMessaggio;
import it.csi.csi.util.LogFormatter;
import it.csi.csi.util.Param;
import it.csi.csi.util.log.Categories;
import it.csi.csi.util.log.Loggable;
import it.csi.csi.util.xml.PAConfigReader;
import it.csi.csi.wrapper.AbstractAdapter;
import it.csi.csi.wrapper.CSIException;
import it.csi.csi.wrapper.ConfigException;
import it.csi.csi.wrapper.UnrecoverableException;

import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;
import java.util.Properties;

import javax.ejb.SessionContext;

public class PortaApplicativaRMI extends UnicastRemoteObject implements PortaApplicativa, Loggable {

  /**
   * Set by _configure; while it is null, invokeSynch and invokeAsynch refuse to run with a
   * ConfigException.
   */
  protected InfoPortaApplicativa _info = null;

  /**
   * Null when the configuration gives no handler array, in which case invokeSynch skips that
   * stage.
   */
  protected FHChain preFHChain;
  protected FHChain postFHChain;

  /**
   * Looked up lazily and cached by locateQMgr.
   */
  protected RMIQMgrService queueManager;

  /**
   * Target of every call, created once by reflection in _configure.
   */
  protected AbstractAdapter adapter;

  /**
   * Leaves the port unconfigured and unbound, so calls fail until _configure is run.
   */
  public PortaApplicativaRMI() throws RemoteException {
    super();
    preFHChain = null;
    postFHChain = null;
    queueManager = null;
    adapter = null;
  }

  public PortaApplicativaRMI(InfoPortaApplicativa info) throws RemoteException {
    super();
    preFHChain = null;
    postFHChain = null;
    queueManager = null;
    adapter = null;
    _configure(info);
  }

  /**
   * Order matters: the context name is set first so later log lines carry it, and the adapter and
   * chains exist before register() makes the object reachable. Any failure surfaces as a
   * RemoteException, so construction fails.
   */
  protected void _configure(InfoPortaApplicativa info) throws RemoteException {

    this._info = info;
    if (_info == null) {
      Categories.getLogger(null,"CSI-Config").fatal("Impossibile configurare la porta applicativa (nessun info di configurazione)");
      throw new RemoteException("Impossibile configurare la porta applicativa", new ConfigException("nessuna info di configurazione PA"));
    }

    setAppContextName(_info.getNome());

    Categories.getLogger(getAppContextName(),"CSI-Config").debug("Inizializzazione porta applicativa " + _info.getNome());

    // A missing adapter configuration is thrown inside the try so the RemoteException catch below
    // rethrows it unchanged instead of the generic catch rewrapping it.
    try {
      if (_info.getAdapterConfig() == null)
        throw new RemoteException("Errore nell'inizializzazione dell'adapter", new ConfigException("Adapter non configurato"));
      else {
        Categories.getLogger(getAppContextName(),"CSI-Config").debug("-- Inizializzazione dell'adapter " + _info.getAdapterConfig().getAdapterClass());
        // The adapter class needs a public constructor taking a Properties; without one the
        // NoSuchMethodException is logged and rethrown as a RemoteException.
        Constructor constructor = _info.getAdapterConfig().getAdapterClass().getConstructor( new Class[] { Properties.class });
        adapter = (AbstractAdapter) constructor.newInstance( new Object[] { _info.getAdapterConfig().getProperties() });
        if(adapter instanceof Loggable) {
          ((Loggable)adapter).setAppContextName(this.getAppContextName());
        }
      }
    } catch (NoSuchMethodException nsme) {
      Categories.getLogger(getAppContextName(),"CSI-Config").fatal("Costruttore dell'adapter " + _info.getAdapterConfig().getAdapterClass().getName()
          + " non trovato");
      throw new RemoteException("Costruttore dell'adapter " + _info.getAdapterConfig().getAdapterClass().getName() + " non trovato", nsme);
    } catch (RemoteException re) { // adapter non configurato
      throw re;
    } catch (Exception e) {
      Categories.getLogger(getAppContextName(),"CSI-Config").fatal("Errore nella costruzione adapter "
          + _info.getAdapterConfig().getAdapterClass().getName() + ": " + e);
      throw new RemoteException("Errore nella costruzione adapter " + _info.getAdapterConfig().getAdapterClass().getName() + ": " + e, e);
    }

    preFHChain = fhChainFromInfo(info.getPreFH());

    postFHChain = fhChainFromInfo(info.getPostFH());

    try {
      register();
    } catch (Exception e) {
      Categories.getLogger(getAppContextName(),"CSI-Config").fatal("Errore nella registrazione della porta:" + e);
      throw new RemoteException("Errore nella registrazione della porta:", e);
    }

    Categories.getLogger(getAppContextName(),"CSI-Config").debug("Porta Applicativa " + _info.getNome() + "inizializzata");
  }

  /**
   * Creates one handler per entry, appended in array order; a null array gives a null chain, while
   * an empty array gives an empty, non-null chain.
   */
  protected FHChain fhChainFromInfo(FHInfo[] fhinfo) {

    if (fhinfo == null)
      return null;

    FHChain chain = new FHChain();
    for (int i = 0; i < fhinfo.length; i++) {
      FunctHandler currFH = fhinfo[i].create();
      chain.appendPFH(currFH);
    }
    return chain;
  }

  public InfoPortaApplicativa getInfo() {
    return _info;
  }

  public Param invokeSynch(String msg, Param[] p) throws CSIException {

    if (_info == null) {
      throw new ConfigException("Configurazione della PA mancante. Impossibile procedere");
    }

    Categories.getLogger(getAppContextName(),"P-Applicativa").debug(
        "#####\nPorta applicativa [" + _info.getNome() + "," + this.getClass() + "]: invokeSynch "
            + LogFormatter.formatDate(System.currentTimeMillis()) + ", details:");
    Categories.getLogger(getAppContextName(),"P-Applicativa").debug("method: " + msg);
    // Checked first so the per-parameter strings are only built when debug output is on.
    if (Categories.getLogger(getAppContextName(),"P-Applicativa").isDebugEnabled()) {
      for (int i = 0; i < p.length; i++) {
        Categories.getLogger(getAppContextName(),"P-Applicativa").debug("param#" + (i + 1) + ": " + p[i].toString());
      }
    }

    try {
      if (adapter == null)
        throw new ConfigException("L'adapter non è configurato correttamente");

      // This bag belongs to this one call and is shared by its pre and post chains;
      // fillContextData may add entries before either runs.
      Hashtable<String,SessionContext> bag = new Hashtable<String,SessionContext>();
      fillContextData(bag);

      if (preFHChain != null) {
        try {
          FHResult preRes = preFHChain.executeChain(msg, p, bag, true);
          // A non-null pre result replaces both the method name and the parameters seen by the
          // adapter and the post chain; a null result keeps the originals.
          if (preRes != null) {
            msg = preRes.getMethodName();
            p = preRes.getNewParams();
          }
        } catch (CSIException ex) {
          throw ex;
        }
      }

      Param ret = null;
      // Adapter failures are held in e rather than thrown so the post chain can still see them; a
      // non-CSI exception is first wrapped in UnrecoverableException.
      Throwable e = null;
      try {

        ret = adapter.invokeSynch(msg, p);
      } catch (CSIException csiex) {
        e = csiex;
      } catch (Exception unexpected) {
        e = new UnrecoverableException("Errore irrecuperabile imprevisto durante l'invocazione del servizio: "+unexpected.getMessage(), unexpected);
      }

      if (postFHChain == null) {
        if (e == null)
          return ret;
        else
          throw (CSIException) e;
      }
      try {

        // The post chain gets the possibly rewritten name and parameters, the adapter result and
        // the held exception. A returned result replaces ret, and a returned exception is thrown
        // instead of returning it.
        FHResult postRes = postFHChain.executeChain(msg, p, ret, (CSIException) e, bag, false);
        if (postRes == null)
          return ret;
        else {
          CSIException exception = postRes.getException();
          ret = postRes.getResult();
          if (exception != null)
            throw exception;

          else
            return ret;
        }

      } catch (CSIException ex) {
        throw ex;
      }
    } catch (CSIException e) {
      throw e;
    } catch (Exception ex) {
      // Failures outside the adapter call, such as in fillContextData or the chains, end up here
      // wrapped as UnrecoverableException.
      throw new UnrecoverableException("Errore irrecuperabile imprevisto durante l'invocazione del servizio: "+ex, ex);
    }
  }

  public String invokeAsynch(String msg, Param[] p, DatiMessaggio datiMsg) throws Exception {

    if (_info == null) {
      throw new ConfigException("Configurazione della PA mancante. Impossibile procedere");
    }

    Categories.getLogger(getAppContextName(),"P-Applicativa").debug(
        "#####\nPorta applicativa [" + _info.getNome() + "," + this.getClass() + "]: invokeAsynch "
            + LogFormatter.formatDate(System.currentTimeMillis()) + ", details:");
    Categories.getLogger(getAppContextName(),"P-Applicativa").debug("method: " + msg);
    if (Categories.getLogger(getAppContextName(),"P-Applicativa").isDebugEnabled()) {
      for (int i = 0; i < p.length; i++) {
        Categories.getLogger(getAppContextName(),"P-Applicativa").debug("param#" + (i + 1) + ": " + p[i].toString());
      }
    }

    // Example: with two parameters allParam has three slots; indexes 0 and 1 copy p and index 2
    // holds the message data as a Param named datiMsg.
    Param[] allParam = new Param[p.length + 1];
    for(int i=0; i<p.length; i++) {
      allParam[i] = p[i];
    }
    allParam[allParam.length-1] = new Param("datiMsg", DatiMessaggio.class, datiMsg, null);

    // Runs in the caller's thread through the full synchronous path, so the handlers and the
    // adapter see the message data as the last parameter.
    invokeSynch(msg, allParam);

    return null;
  }

  public String sendEvent(String eventType, Param[] params, DatiMessaggio datiMsg) throws CSIException, Exception {
    throw new UnsupportedOperationException();
  }

  /**
   * The naming lookup runs only while nothing is cached; later calls reuse the cached reference.
   */
  public Remote locateQMgr() throws RemoteException, MalformedURLException, NotBoundException {
    Categories.getLogger(getAppContextName(),"P-Applicativa").debug("Localizzazione queue manager:" + getInfo().getUrlQueueManager());
    if (queueManager == null) {
      queueManager = (RMIQMgrService) Naming.lookup(getInfo().getUrlQueueManager());
    }
    Categories.getLogger(getAppContextName(),"P-Applicativa").debug("Localizzato queue manager:" + queueManager);
    return queueManager;
  }

  protected void register() throws Exception {
    String url = _info.getUrlListener();
    // java.net.URL does not know the rmi: scheme, so http: is used only to parse host and port
    String dummyUrl = null;
    if (url.startsWith("rmi:"))
      dummyUrl = "http:" + url.substring(4);
    else
      dummyUrl = "http:" + url;

    URL rmiUrl = new URL(dummyUrl);
    int port = rmiUrl.getPort();
    if (port == -1) // url senza porta: la porta di default del registry, come per Naming
      port = Registry.REGISTRY_PORT;
    String host = rmiUrl.getHost();

    // starts a local registry when none answers on the given host and port
    try {
      // Listing succeeds only when a registry answers at that address; on any failure a new
      // registry is created in this JVM on that port.
      Naming.list("rmi://" + host + ":" + port);
    } catch (Exception e) {
      LocateRegistry.createRegistry(port);
    }

    if (Categories.getLogger(getAppContextName(),"P-Applicativa").isDebugEnabled())
      Categories.getLogger(getAppContextName(),"P-Applicativa").debug("-- Registrazione della PA (url=" + url + ")");
    // rebind replaces any object already bound under the same URL rather than failing.
    Naming.rebind(url, this);

    // A null or empty queue manager URL skips asynchronous registration. Otherwise the queue
    // manager is looked up and given this port under its name, and a lookup failure fails
    // configuration.
    if (_info.getUrlQueueManager() == null || _info.getUrlQueueManager().equals("")) {
      Categories.getLogger(getAppContextName(),"P-Applicativa").debug(
          "-- PA " + _info.getNome() + ": opzioni asincrone NON configurate - rpc asincrone NON disponibili");
    } else {
      RMIQMgrService qmgr = (RMIQMgrService) locateQMgr();
      qmgr.addPortaApplicativaLtr(getInfo().getNome(), this);
      Categories.getLogger(getAppContextName(),"P-Applicativa").debug("-- PA " + _info.getNome() + ": opzioni asincrone configurate");
    }
  }

  public boolean isAlive() throws Exception {
    return true;
  }

  /**
   * Does nothing here; an override can put entries into the bag that both handler chains of a call
   * receive.
   */
  protected void fillContextData(Hashtable<String,SessionContext> bag) {
  }

  /**
   * Backs getAppContextName. While it is null, the name comes from the configuration if that name
   * is non-empty; otherwise null is returned.
   */
  private String _cachedACN = null;
  public String getAppContextName() {
    if(_cachedACN!=null) return _cachedACN;
    if(_info!=null && _info.getNome()!=null && !_info.getNome().equals("")) {
      _cachedACN = _info.getNome();
      return _cachedACN;
    }
    return null;
  }

  /**
   * Setting null makes the next getAppContextName fall back to the configuration name.
   */
  public void setAppContextName(String acn) {
    _cachedACN = acn;
  }

  /**
   * args[0] locates the configuration read by PAConfigReader. Constructing the port exports, binds
   * and registers it, and failures are logged and printed rather than rethrown.
   */
  public static void main(String[] args) {
    InfoPortaApplicativa info = PAConfigReader.read(args[0]);

    try {
      new PortaApplicativaRMI(info);
      Categories.getLogger(info.getNome(),"P-Applicativa").info("PA pronta!");
    } catch (Exception e) {
      Categories.getLogger(info.getNome(),"P-Applicativa").error("Eccezione nell'attivazione della porta applicativa." + e);
      e.printStackTrace();
    }
  }
}

package it.csi.csi.porte.ejb;

import it.csi.csi.porte.InfoPortaApplicativa;
import it.csi.csi.porte.rmi.PortaApplicativaRMI;
import it.csi.csi.util.log.Categories;
import it.csi.csi.util.log.Loggable;
import it.csi.csi.util.xml.PAConfigReader;

import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;

/**
 * Classe tipo bean di sessione che implementa la porta applicativa.
 * <br><br>
 * L'environment entry richiesta dal Bean è il percorso del file di configurazione
 * della porta applicativa (<code>java:comp/env/defpa</code>), di tipo
 * <code>java.lang.String</code>.
 */
public class PortaApplicativaBean
extends PortaApplicativaRMI
implements SessionBean,Loggable
{
  /**
   * Costruttore: delega alla superclasse.
   * 
   * @throws RemoteException <code>RemoteException</code>
   */
  public PortaApplicativaBean()
	throws RemoteException
  {
    super();
  }
  
  /**
   * Metodo di inizializzazione delle sessioni create attraverso l'home interface
   */
  public void ejbCreate()
  {}
  
  /**
   * metodo di distruzione delle sessioni
   */
  public void ejbRemove()
  {}
  
  /**
   * metodo di attivazione delle sessioni che sono passivate
   */
  public void ejbActivate()
  {}
  
  /**
   * metodo di passivazione delle sessioni: nessuna operazione registrata
   */
  public void ejbPassivate()
  {}
  
  private SessionContext sessionContext = null;
  
  /**
   * Il container EJB che gestisce questo sessionBean ha bisogno di invocare 
   * questo metodo per impostare il contesto di sessione da associare con questo
   * oggetto
   */
  public void setSessionContext(SessionContext context)
  {
    // Stored before the configuration is read, so fillContextData still supplies the context even
    // when loading fails.
    this.sessionContext = context;
    
    // Carico il file di configurazione
    InitialContext ctx = null;
    // Every exception here is only printed, so the container still completes setSessionContext and
    // the bean stays unconfigured.
    try
    {
      ctx = new InitialContext();
      String paCfgRes = (String)ctx.lookup("java:comp/env/defpa");
      if(paCfgRes!=null && !paCfgRes.equals(""))
      {
        // A path without a leading "/" is resolved relative to this class's package.
        InputStream is = this.getClass().getResourceAsStream(paCfgRes);
        if (is!=null)
        {
          InfoPortaApplicativa info = PAConfigReader.read(is);
          if(info!=null)
          {
            // The cached name is set before _configure runs, so getAppContextName returns it
            // during configuration without reading the _info field.
            setAppContextName(info.getNome());
            super._configure(info);
          }
          else
            Categories.getLogger(getAppContextName(),"CSI-Config").fatal("Errore nel caricamento del file di configurazione della PA ("+paCfgRes+")");
        }
        else
          Categories.getLogger(getAppContextName(),"CSI-Config").fatal("Errore: file di configurazione della PA non trovato ("+paCfgRes+")");
      }
      else
        Categories.getLogger(getAppContextName(),"CSI-Config").fatal("Parametro di configurazione mancante: java:comp/env/defpa. Controllare le environment Entry");
    }catch(Exception ex) { ex.printStackTrace();}
    finally
    {
      try
      {
        // Errors while closing are ignored so they cannot replace the outcome of the load.
        if(ctx!=null) ctx.close();
      }catch(Exception ex){ }
    }
  }
  
  /**
   * Non esegue alcuna operazione.
   */
  protected void register()
  throws java.lang.Exception
  { }
  
  /**
   * Riempie la hash table passatagli con il contesto di sessione
   * associato al componente, sotto la chiave <code>"context"</code>.
   */
  protected void fillContextData(Hashtable<String, SessionContext> bag)
  { bag.put("context",sessionContext); }

  private String _cachedACN = null;

  /**
   * Restituisce il nome del contesto dell'applicazione, ossia nome della porta applicativa
   * letto dalla configurazione; <code>null</code> se non disponibile.
   * 
   * @return nome del contesto applicativo
   */
  public String getAppContextName()
  {
    // Once a name is cached it is always returned as is, and _info is never consulted again. A
    // null or empty name in _info gives null.
    if ( _cachedACN != null )
      return _cachedACN;
    if ( _info != null 
         &&
         _info.getNome() != null
         &&
         ! _info.getNome().equals("")
       )
    {
      _cachedACN = _info.getNome();
      return _cachedACN;
    }
    return null;
  }

  /**
   * Setta il nome del contesto dell'applicazione, ossia nome della porta applicativa.
   */
  public void setAppContextName(String acn)
  { _cachedACN = acn; }
}

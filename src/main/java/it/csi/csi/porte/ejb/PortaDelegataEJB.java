package it.csi.csi.porte.ejb;

import it.csi.csi.asynch.pubsubmgr.ejb.PubSubMgr;
import it.csi.csi.asynch.pubsubmgr.ejb.PubSubMgrHome;
import it.csi.csi.asynch.queuemgr.ejb.QueueMgr;
import it.csi.csi.asynch.queuemgr.ejb.QueueMgrHome;
import it.csi.csi.porte.AbstractPortaDelegata;
import it.csi.csi.porte.InfoPortaDelegata;
import it.csi.csi.porte.ejb.jaas.JAASClient;
import it.csi.csi.porte.ejb.jaas.JAASClientInvocationTarget;
import it.csi.csi.util.DatiMessaggio;
import it.csi.csi.util.LogFormatter;
import it.csi.csi.util.Param;
import it.csi.csi.util.log.Categories;
import it.csi.csi.util.log.Loggable;
import it.csi.csi.wrapper.CSIException;
import it.csi.csi.wrapper.ConfigException;
import it.csi.csi.wrapper.SystemException;
import it.csi.csi.wrapper.UnrecoverableException;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.security.auth.Subject;

/**
 * PortaDelegata EJB. Delega le invocazioni sincrone alla porta applicativa
 * EJB remota, le invocazioni asincrone al queue manager e gli eventi al
 * pub-sub manager. Se configurato, utilizza un client JAAS per
 * l'autenticazione delle invocazioni sincrone.
 * @see PortaApplicativaEJB
 */
public class PortaDelegataEJB extends AbstractPortaDelegata implements Loggable,
		JAASClientInvocationTarget {

	/**
	 * La home del queue manager con cui interagiamo.
	 */
	protected QueueMgrHome qmHome = null;

	/**
	 * La home del pub-sub manager con cui interagiamo.
	 */
	protected PubSubMgrHome psmHome = null;

	/**
	 * La home della porta applicativa remota con cui interagiamo.
	 */
	protected PortaApplicativaHome paHome = null;

	/**
	 * Prefisso che identifica le properties per la gestione dei JNDI del
	 * queue-manager.
	 */
	protected static final String QM_JNDI_PROPS_PREFIX = "csi.qmgr.java.naming";

	/**
	 * Prefisso che identifica le properties per la gestione dei JNDI del
	 * pubsub-manager.
	 */
	protected static final String PSM_JNDI_PROPS_PREFIX = "csi.psmgr.java.naming";

	/**
	 * Le properties per la gestione dei JNDI del queue-manager (derivate dalle
	 * plugin-properties con il prefisso {@link #QM_JNDI_PROPS_PREFIX})
	 */
	protected Properties qmJndiProps;

	/**
	 * Le properties per la gestione dei JNDI del pub-sub manager (derivate
	 * dalle plugin-properties con il prefisso {@link #PSM_JNDI_PROPS_PREFIX})
	 */
	protected Properties psmJndiProps;

	/**
	 * Classe di caricamento del plugin JAAS-CLIENT, se configurato.
	 */
	protected Class jaasClientClass = null; 

	/**
	 * Property che, se settata, tiene il nome del plugin JAAS da caricare.
	 */
	protected static final String JAAS_CLIENT_CLASS_PROP = "csi.auth.jaas.client.class";

	/**
	 * Costruisce una porta delegata configurata con le informazioni indicate.
	 */
	public PortaDelegataEJB(InfoPortaDelegata info) {
		super(info);
		// Each map starts empty. Keys matching neither prefix stay only in the porta properties.
		qmJndiProps = new Properties();
		psmJndiProps = new Properties();
		Properties tempPluginProps = info.getProperties();
		// keys() lists only entries stored directly in the Properties, not those inherited from
		// defaults. Inherited prefixed keys are therefore not copied.
		for (Enumeration keys = tempPluginProps.keys(); keys.hasMoreElements();) {
			String currKey = (String) keys.nextElement();
			if (currKey.startsWith(QM_JNDI_PROPS_PREFIX)) {
				String currVal = tempPluginProps.getProperty(currKey);
				// Strips "csi.qmgr." (8 characters plus the dot) so the key becomes a standard
				// JNDI name. For example, "csi.qmgr.java.naming.provider.url" becomes
				// "java.naming.provider.url", which is the key InitialContext reads.
				currKey = currKey.substring("csi.qmgr".length() + 1);
				qmJndiProps.put(currKey, currVal);
			} else if (currKey.startsWith(PSM_JNDI_PROPS_PREFIX)) {
				String currVal = tempPluginProps.getProperty(currKey);
				// Same as above with "csi.psmgr." (9 characters plus the dot). For example,
				// "csi.psmgr.java.naming.factory.initial" becomes "java.naming.factory.initial".
				currKey = currKey.substring("csi.psmgr".length() + 1);
				psmJndiProps.put(currKey, currVal);
			}
		}

		//seconda fase: check di JAAS e configurazione della classe
		//delegata di aggancio, se presente
		String jaasClientClassName = info.getProperties().getProperty(JAAS_CLIENT_CLASS_PROP);
		// A null or empty class name means JAAS is not used, and calls go straight to
		// invokeSynch_internal.
		if(jaasClientClassName != null && !jaasClientClassName.equals("")) {
			Categories.getLogger(getAppContextName(),"CSI-Config").debug("La porta delegata utilizzerà JAAS come meccanismo di autenticazione");
			
			//occorre leggere il nome della classe espressa tramite stringa, caricare la classe e conservare tutto per usi successivi
			try {
				jaasClientClass = Class.forName(jaasClientClassName);
				Categories.getLogger(getAppContextName(),"CSI-Config").debug("Il plugin JAAS-Client utilizzato è "+jaasClientClassName);
					
			}
			catch(ClassNotFoundException ex) {
				// A missing class is only logged. jaasClientClass stays null, so synchronous calls
				// run without JAAS.
				Categories.getLogger(getAppContextName(),"CSI-Config").fatal("La classe " + jaasClientClassName + " non è stata trovata: impossibile configurare JAAS come meccanismo di autenticazione");	
			}
			
		}		
	}

	/**
	 * Configura (re)la porta.
	 * @param info le informazioni che identificano la porta delegata
	 * <code>InfoPortaDelegata</code>
	 * @see AbstractPortaDelegata
	 * @see #getInfo()
	 */
	@Override
	public void setInfo(InfoPortaDelegata info) {
		super.setInfo(info);
		
		// occorre ora generare le proprietà JNDI del queue manager e del pub-sub manager
		// in nuovi oggetti Properties
		qmJndiProps = new Properties();
		psmJndiProps = new Properties();
		Properties tempPluginProps = info.getProperties();
		for (Enumeration keys = tempPluginProps.keys(); keys.hasMoreElements();) {
			String currKey = (String) keys.nextElement();
			if (currKey.startsWith(QM_JNDI_PROPS_PREFIX)) {
				String currVal = tempPluginProps.getProperty(currKey);
				currKey = currKey.substring("csi.qmgr".length() + 1);
				qmJndiProps.put(currKey, currVal);
			} else if (currKey.startsWith(PSM_JNDI_PROPS_PREFIX)) {
				String currVal = tempPluginProps.getProperty(currKey);
				currKey = currKey.substring("csi.psmgr".length() + 1);
				psmJndiProps.put(currKey, currVal);
			}
		}

		String jaasClientClassName = info.getProperties().getProperty(JAAS_CLIENT_CLASS_PROP);
		// If this property is missing, or its class cannot be loaded, jaasClientClass keeps the
		// value it had before this call.
		if(jaasClientClassName != null && !jaasClientClassName.equals("")) {
			Categories.getLogger(getAppContextName(),"CSI-Config").debug("La porta delegata utilizzerà JAAS come meccanismo di autenticazione");
			
			//occorre leggere il nome della classe espressa tramite stringa, caricare la classe e conservare tutto per usi successivi
			try {
				jaasClientClass = Class.forName(jaasClientClassName);
				Categories.getLogger(getAppContextName(),"CSI-Config").debug("Il plugin JAAS-Client utilizzato è "+jaasClientClassName);
					
			}
			catch(ClassNotFoundException ex) {
				Categories.getLogger(getAppContextName(),"CSI-Config").fatal("La classe " + jaasClientClassName + " non è stata trovata: impossibile configurare JAAS come meccanismo di autenticazione");	
			}
			
		}		
	}

	/**
	 * Costruisce una porta delegata non configurata; le informazioni vanno
	 * impostate successivamente tramite {@link #setInfo(InfoPortaDelegata)}.
	 */
	public PortaDelegataEJB() {
	}

	/**
	 * Esegue la richiesta demandandola alla porta applicativa EJB remota,
	 * eventualmente passando per l'autenticazione JAAS se configurata.
	 * @param methodName nome del metodo da invocare
	 * @param param parametri passati al metodo
	 * @return il risultato dell'invocazione remota
	 * @throws CSIException nel caso in cui una qualche condizione eccezionale
	 *             non permetta la normale esecuzione del metodo
	 */
	public Param invokeSynch(String methodName, Param[] param)
			throws CSIException {
		//senza info la porta non è configurata
		if (_info == null) {
			// This check must come before the debug logging, which reads _info.getNome().
			throw new ConfigException(
					"la porta delegata non è configurata! Impossibile procedere con l'invocazione");
		}

		// The guard keeps the parameter strings from being built unless debug is on.
		if (Categories.getLogger(getAppContextName(), "P-Delegata").isDebugEnabled()) {
			Categories.getLogger(getAppContextName(), "P-Delegata").debug(
					"[" + _info.getNome() + "," + this.getClass()
							+ "]: invokeSynch "
							+ LogFormatter.formatDate(System
									.currentTimeMillis()) + ", details:");
			Categories.getLogger(getAppContextName(), "P-Delegata").debug(
					"method: " + methodName);
			for (int i = 0; i < param.length; i++) {
				Categories.getLogger(getAppContextName(), "P-Delegata").debug(
						"param#" + (i + 1) + ": " + param[i].toString());
			}
		}

		//la logica della sincrona è delegata ad invokeSynch_internal che può
		//essere chiamata
		//sia da qui che dalla callback del JAAS-client. La callback è
		//ovviamente chiamata solo nel caso di configurazione JAAS.
		
		try
		{
			// A null class means either no JAAS property or a class that failed to load.
			if(jaasClientClass == null) //niente JAAS, attivazione immediata della sincrona...
			{
				return invokeSynch_internal(methodName,param);
			}
			else
			{
				//inizializza client jaas e accesso, con eccezioni che possono essere generate: CSI ma anche ClassCast, oppure i soliti di istanziazione
				try
				{
					// A new JAAS client is built on every synchronous call, so the plugin class
					// needs an accessible no-argument constructor. A missing constructor or a
					// class that is not a JAASClient ends as UnrecoverableException.
					JAASClient jaasClient = (JAASClient) jaasClientClass.newInstance(); //produce un client vuoto
					// The target must be set before login and invocation: invokeSynchOnSubject
					// calls back into invokeSynch_JAASCallback on this object, which performs the
					// real remote call.
					jaasClient.setInvocationTarget(this); //in ogni caso indica che la callback deve andare qui
					
					// Login comes first and its Subject is passed to the invocation. If login
					// throws, nothing reaches the remote PA.
					Subject subject = jaasClient.login(_info);
			
					return jaasClient.invokeSynchOnSubject(methodName,param,subject);
				}
				catch(IllegalAccessException iaex)
				{
					//errore nell'inizializzazione
					throw new UnrecoverableException("Errore nell'istanziazione del jaas client " + jaasClientClass.getName(),iaex);
				}
				catch(InstantiationException isex)
				{
					//errore nell'inizializzazione
					throw new UnrecoverableException("Errore nell'istanziazione del jaas client " + jaasClientClass.getName(),isex);
				}
				catch(ClassCastException ccex)
				{
					//errore nell'inizializzazione
					throw new UnrecoverableException("Il jaas client specificato ("+ jaasClientClass.getName() + ") non è un JAASClient valido",ccex);
				}				
			}
		}
		//eccezioni CSI: vengono lasciate passare
		catch(CSIException csie)
		{
			// CSI exceptions, including ConfigException and SystemException from
			// invokeSynch_internal, pass through unchanged. Only other exception types are wrapped
			// below.
			throw csie;
		}
		catch(Exception e)
		{
			// Anything that is not a CSIException, including runtime exceptions from the JAAS
			// plugin, is logged and turned into UnrecoverableException.
			Categories.getLogger(getAppContextName(), "P-Delegata").error(
					"Errore occorso durante l'accesso alla controparte PA:" + e);
			throw new UnrecoverableException(
					"Errore occorso durante l'accesso alla controparte PA:"
							+ e.getMessage(), e);
		}
		
	}

	/**
	 * Effettua l'esecuzione della richiesta delegata alla controparte EJB
	 * remota tramite l'interfaccia remota <code>PortaApplicativaEJB</code>.
	 * <p>
	 * Sar&agrave; lanciata un'eccezione in particolare se si verificano errori
	 * con EJB o con RMI.
	 * </p>
	 * @param methodName nome del metodo da invocare
	 * @param param parametri passati al metodo
	 * @return il risultato dell'invocazione remota
	 * @throws CSIException nel caso in cui una qualche condizione eccezionale
	 *             non permetta la normale esecuzione del metodo
	 */
	public Param invokeSynch_internal(String methodName, Param[] param)
			throws CSIException {
		try {
			// A new PA bean instance is obtained for every synchronous invocation.
			PortaApplicativaEJB srv = locateServer();
			Categories.getLogger(getAppContextName(), "P-Delegata").debug(
					"forward dell'invocazione alla controparte PA...");
			Categories.getLogger(getAppContextName(), "P-Delegata").debug(
					"(((...elaborazione remota...)))");
			Param ris = srv.invokeSynch(methodName, param);
			if (Categories.getLogger(getAppContextName(), "P-Delegata").isDebugEnabled()) {
				Categories.getLogger(getAppContextName(), "P-Delegata").debug(
						"La PA ha restituito:"
								+ (ris == null ? null : ris.getValue()));
			}
			return ris;
		} catch (CSIException csie) {
			Categories.getLogger(getAppContextName(), "P-Delegata").error(
					"Errore occorso durante l'accesso alla controparte PA:"
							+ csie);
			throw csie;
		} catch (RemoteException re) {
			Categories.getLogger(getAppContextName(), "P-Delegata").error(
					"Errore occorso durante l'accesso alla controparte PA:"
							+ re.detail);
			// The cause passed on is re.detail, the exception wrapped inside the RemoteException,
			// not the RemoteException itself. The message still comes from re.
			throw new SystemException(
					"Errore (remoto) occorso durante l'accesso alla controparte PA:"
							+ re.getMessage(), re.detail);
		} catch (Exception e) {
			Categories.getLogger(getAppContextName(), "P-Delegata").error(
					"Errore occorso durante l'accesso alla controparte PA:" + e);
			throw new UnrecoverableException(
					"Errore occorso durante l'accesso alla controparte PA:"
							+ e.getMessage(), e);
		}
	}

	/**
	 * Inserisce la chiamata nella coda remota tramite il queue manager e
	 * restituisce l'identificativo della richiesta. Ai parametri viene
	 * aggiunto in ultima posizione il parametro <code>datiMsg</code>.
	 * @param methodName nome del metodo da invocare
	 * @param param parametri passati al metodo
	 * @param datiMsg dati del messaggio da accodare alla chiamata
	 * @return l'identificativo della richiesta
	 * @throws CSIException nel caso in cui una qualche condizione eccezionale
	 *             non permetta la normale esecuzione del metodo
	 */
	public String invokeAsynch(String methodName, Param[] param,
			DatiMessaggio datiMsg) throws CSIException {
		if (Categories.getLogger(getAppContextName(), "P-Delegata").isDebugEnabled()) {
			Categories.getLogger(getAppContextName(), "P-Delegata").debug(
					"[" + _info.getNome() + "," + this.getClass()
							+ "]: invokeAsynch "
							+ LogFormatter.formatDate(System
									.currentTimeMillis()) + ", details:");
			Categories.getLogger(getAppContextName(), "P-Delegata").debug(
					"method: " + methodName);
			for (int i = 0; i < param.length; i++) {
				Categories.getLogger(getAppContextName(), "P-Delegata").debug(
						"param#" + (i + 1) + ": " + param[i].toString());
			}
		}
		QueueMgr qmgr = null;
		try {
			qmgr = locateQueueManager();
			Categories.getLogger(getAppContextName(), "P-Delegata").debug(
					"Inserimento della chiamata nella coda remota tramite queue manager...");
			// The array is one longer than param and datiMsg goes in the last slot. For example,
			// two parameters give allParam of length 3, with indices 0 and 1 copied and index 2
			// set to datiMsg.
			Param[] allParam = new Param[param.length + 1];
			for (int k = 0; k < param.length; k++)
				allParam[k] = param[k];
			//aggiunge il messaggio dati da inviare:
			allParam[allParam.length - 1] = new Param("datiMsg",
					DatiMessaggio.class, datiMsg, null);

			// The queued call is addressed with this porta's name, read from getInfo().
			String requestId = qmgr.putCall(getInfo().getNome(), methodName,
					allParam);

			if (Categories.getLogger(getAppContextName(), "P-Delegata").isDebugEnabled()) {
				Categories.getLogger(getAppContextName(), "P-Delegata").debug(
						"... chiamata inserita. (req. id:" + requestId + ")");
			}
			return requestId;
		} catch (CSIException csie) {
			Categories
					.getLogger(getAppContextName(), "P-Delegata")
					.error("Errore occorso durante l'accesso al queue manager:"
							+ csie, csie);
			throw csie;
		} catch (Exception ex) {
			Categories
					.getLogger(getAppContextName(), "P-Delegata")
					.error("Errore occorso durante l'accesso al queue manager:"
							+ ex, ex);
			throw new UnrecoverableException(
					"Errore occorso durante l'accesso al queue manager:"
							+ ex.getMessage(), ex);
		} finally {
			// Each call creates its own QueueMgr instance and releases it here on every exit path.
			// Errors from remove are swallowed so they do not replace the returned id or the
			// exception already thrown.
			if (qmgr != null)
				try {
					qmgr.remove();
				} catch (Exception ex) {}
		}
	}

	/**
	 * Pubblica l'evento nel topic tramite il pub-sub manager e restituisce
	 * l'identificativo della richiesta. Ai parametri viene aggiunto in ultima
	 * posizione il parametro <code>datiMsg</code>.
	 * @param methodName nome dell'evento da pubblicare
	 * @param param parametri dell'evento
	 * @param datiMsg dati del messaggio da accodare all'evento
	 * @return l'identificativo della richiesta
	 * @throws CSIException nel caso in cui una qualche condizione eccezionale
	 *             non permetta la normale esecuzione del metodo
	 */
	public String sendEvent(String methodName, Param[] param,
			DatiMessaggio datiMsg) throws CSIException {
		if (Categories.getLogger(getAppContextName(), "P-Delegata").isDebugEnabled()) {
			Categories.getLogger(getAppContextName(), "P-Delegata").debug(
					"[" + _info.getNome() + "," + this.getClass()
							+ "]: sendEvent "
							+ LogFormatter.formatDate(System
									.currentTimeMillis()) + ", details:");
			Categories.getLogger(getAppContextName(), "P-Delegata").debug(
					"method: " + methodName);
			for (int i = 0; i < param.length; i++) {
				Categories.getLogger(getAppContextName(), "P-Delegata").debug(
						"param#" + (i + 1) + ": " + param[i].toString());
			}
		}
		PubSubMgr psmgr = null;
		try {
			psmgr = locatePubSubManager();

			Categories
					.getLogger(getAppContextName(), "P-Delegata")
					.debug("Publish dell'evento nel topic tramite pub-sub manager...");

			//parametri passati come per l'asincrona, con il messaggio
			//aggiunto all'ultimo posto
			Param[] allParam = new Param[param.length + 1];
			for (int k = 0; k < param.length; k++)
				allParam[k] = param[k];
			// Same layout as in invokeAsynch: the caller's parameters first, datiMsg last.
			allParam[allParam.length - 1] = new Param("datiMsg",
					DatiMessaggio.class, datiMsg, null);

			// Unlike putCall, the event carries no porta name, only the event name and the
			// parameters.
			String requestId = psmgr.putEvent(methodName, allParam);

			if (Categories.getLogger(getAppContextName(), "P-Delegata").isDebugEnabled()) {
				Categories.getLogger(getAppContextName(), "P-Delegata").debug(
						"... evento pubblicato. (req. id:" + requestId + ")");
			}
			return requestId;
		} catch (CSIException csie) {
			Categories
					.getLogger(getAppContextName(), "P-Delegata")
					.error("Errore occorso durante l'accesso al pub-sub manager:"
							+ csie, csie);
			throw csie;
		} catch (Exception ex) {
			Categories
					.getLogger(getAppContextName(), "P-Delegata")
					.error("Errore occorso durante l'accesso al pub-sub manager:"
							+ ex, ex);
			throw new UnrecoverableException(
					"Errore occorso durante l'accesso al pub-sub manager:"
							+ ex.getMessage(), ex);
		} finally {
			// Same release of the per-call PubSubMgr instance; failures of remove are ignored for
			// the same reason.
			if (psmgr != null)
				try {
					psmgr.remove();
				} catch (Exception ex) {}
		}
	}

	/**
	 * Localizza la home della porta applicativa remota, se non gi&agrave;
	 * localizzata.
	 * @return la home della porta applicativa remota
	 * @throws SystemException in caso di problemi di connessione
	 */
	public PortaApplicativaHome locatePAHome() throws SystemException {
		// The home is cached after the first successful lookup. Later calls return it without
		// touching JNDI.
		if (paHome == null) {
			InitialContext ctx = null;
			try {
				// Unlike the managers, the PA lookup always uses the full porta properties as the
				// JNDI environment.
				ctx = new InitialContext(_info.getProperties());
				if (Categories.getLogger(getAppContextName(), "P-Delegata").isDebugEnabled()) {
					Categories
							.getLogger(getAppContextName(), "P-Delegata")
							.debug("PA Classloader:"
									+ PortaApplicativaHome.class
											.getClassLoader());
				}
				// With RMI-IIOP a lookup result has to be narrowed rather than cast directly. Only
				// after narrow does the cast to PortaApplicativaHome hold.
				PortaApplicativaHome srvHome = (PortaApplicativaHome) PortableRemoteObject
						.narrow(ctx.lookup(getInfo()
								.getUrlPortaApplicativa()),
								PortaApplicativaHome.class);
				if (Categories.getLogger(getAppContextName(), "P-Delegata").isDebugEnabled()) {
					Categories.getLogger(getAppContextName(), "P-Delegata")
							.debug("Localizzata controparte PA-EJB:" + srvHome);
				}
				paHome = srvHome;
				return paHome;
			} catch (NamingException ne) {
				Categories
						.getLogger(getAppContextName(), "P-Delegata")
						.error("Errore nella localizzazione della PA "
								+ getInfo().getUrlPortaApplicativa() + ":" + ne);
				ne.printStackTrace();
				throw new SystemException(
						"Errore nella localizzazione della PA "
								+ getInfo().getUrlPortaApplicativa() + ":"
								+ ne.getMessage(), ne);
			} finally {
				// The context is only needed for the lookup, so it is closed whether or not the
				// lookup succeeded. Close failures are ignored.
				try {
					if (ctx != null)
						ctx.close();
				} catch (Exception ex) {}
			}
		}
		return paHome;
	}

	/**
	 * Localizza lo stub del server se esso esiste e lo prepara all'uso.
	 * @return lo stub remoto della parte d'implementazione della porta (in
	 *         particolare, l'interfaccia)
	 * @throws CSIException in caso di problemi di connessione
	 */
	public PortaApplicativaEJB locateServer() throws CSIException {
		if (Categories.getLogger(getAppContextName(), "P-Delegata").isDebugEnabled()) {
			Categories.getLogger(getAppContextName(), "P-Delegata").debug(
					"Localizzazione controparte PA:"
							+ getInfo().getUrlPortaApplicativa());
		}
		// First use: locate the home, then create a bean. Any CreateException or RemoteException
		// becomes SystemException.
		if (paHome == null) {
			try {
				PortaApplicativaHome srvHome = locatePAHome();

				PortaApplicativaEJB srv = srvHome.create();
				if (Categories.getLogger(getAppContextName(), "P-Delegata").isDebugEnabled()) {
					Categories.getLogger(getAppContextName(), "P-Delegata")
							.debug("Localizzata controparte PA-EJB:" + srv);
				}
				paHome = srvHome;
				return srv;
			} catch (CreateException ce) {
				Categories
						.getLogger(getAppContextName(), "P-Delegata")
						.error("Errore nella creazione di una istanza della PA "
								+ getInfo().getUrlPortaApplicativa() + ":"
								+ ce.getMessage());
				ce.printStackTrace();
				throw new SystemException(
						"Errore nella creazione di una istanza della PA "
								+ getInfo().getUrlPortaApplicativa() + ":"
								+ ce.getMessage(), ce);
			} catch (RemoteException re) {
				Categories
						.getLogger(getAppContextName(), "P-Delegata")
						.error("Errore nella creazione di una istanza della PA "
								+ getInfo().getUrlPortaApplicativa() + ":"
								+ re.getMessage());
				re.printStackTrace();
				throw new SystemException(
						"Errore nella creazione di una istanza della PA "
								+ getInfo().getUrlPortaApplicativa() + ":"
								+ re, re);
			}
		}
		// The home is already known here, so only a new bean is created. Any failure falls through
		// to one more attempt below.
		try {
			PortaApplicativaEJB srv = paHome.create();
			if (Categories.getLogger(getAppContextName(), "P-Delegata").isDebugEnabled()) {
				Categories.getLogger(getAppContextName(), "P-Delegata").debug(
						"Localizzata controparte PA-EJB:" + srv);
			}
			return srv;
		} catch (Exception ce) {
			//creazione fallita: secondo tentativo passando per locatePAHome
			paHome = null; // la home in cache puo' non essere piu' valida: nuova lookup
			try {
				PortaApplicativaHome srvHome = locatePAHome();

				PortaApplicativaEJB srv = srvHome.create();
				if (Categories.getLogger(getAppContextName(), "P-Delegata").isDebugEnabled()) {
					Categories.getLogger(getAppContextName(), "P-Delegata")
							.debug("Localizzata controparte PA-EJB:" + srv);
				}
				paHome = srvHome;
				return srv;
			} catch (CreateException ce2) {
				Categories
						.getLogger(getAppContextName(), "P-Delegata")
						.error("Errore nella creazione di una istanza della PA "
								+ getInfo().getUrlPortaApplicativa() + ":" + ce2);
				ce2.printStackTrace();
				throw new SystemException(
						"Errore nella creazione di una istanza della PA "
								+ getInfo().getUrlPortaApplicativa() + ":"
								+ ce2.getMessage(), ce2);
			} catch (RemoteException re2) {
				Categories
						.getLogger(getAppContextName(), "P-Delegata")
						.error("Errore nella creazione di una istanza della PA "
								+ getInfo().getUrlPortaApplicativa() + ":"
								+ re2.getMessage());
				re2.printStackTrace();
				throw new SystemException(
						"Errore nella creazione di una istanza della PA "
								+ getInfo().getUrlPortaApplicativa() + ":"
								+ re2.getMessage(), re2);
			}
		}
	}

	/**
	 * Localizza il queue manager e ne crea un'istanza.
	 */
	public QueueMgr locateQueueManager() throws CSIException {
		if (Categories.getLogger(getAppContextName(), "P-Delegata").isDebugEnabled()) {
			Categories.getLogger(getAppContextName(), "P-Delegata").debug(
					"Localizzazione queue manager:"
							+ getInfo().getUrlQueueManager());
		}
		// The home is looked up only once and then kept. The JNDI environment is made of the
		// csi.qmgr.java.naming properties, or the whole porta properties when none of them is set.
		if (qmHome == null) //home non ancora localizzata
		{
			//determina le Properties JNDI con cui localizzare l'URL.

			Properties jndiProps = !qmJndiProps.isEmpty() ? qmJndiProps : _info
					.getProperties();

			InitialContext ctx = null;
			try {
				ctx = new InitialContext(jndiProps);

				qmHome = (QueueMgrHome) PortableRemoteObject
						.narrow(ctx.lookup(getInfo()
								.getUrlQueueManager()), QueueMgrHome.class);
			} catch (NamingException ex) {
				UnrecoverableException ue = new UnrecoverableException(
						"Errore nella localizzazione del queue manager all'url "
								+ getInfo().getUrlQueueManager(), ex);
				Categories.getLogger(getAppContextName(), "P-Delegata").fatal(ue.getMessage(), ue);
				throw ue;
			} finally {
				if (ctx != null) {
					try {
						ctx.close();
					} catch (NamingException ex) {}
				}
			}
		}
		try {
			// A new queue manager bean is created on every call, even when the home is cached. The
			// caller is expected to remove it.
			QueueMgr qm = qmHome.create();
			if (Categories.getLogger(getAppContextName(), "P-Delegata").isDebugEnabled()) {
				Categories.getLogger(getAppContextName(), "P-Delegata").debug(
						"Localizzato queue manager:" + qm);
			}
			return qm;
		} catch (CreateException crex) {
			UnrecoverableException ue = new UnrecoverableException(
					"Errore nella creazione del queue manager all'url "
							+ getInfo().getUrlQueueManager() + ","
							+ crex.getMessage(), crex);
			Categories.getLogger(getAppContextName(), "P-Delegata").fatal(ue.getMessage(), ue);
			throw ue;
		} catch (RemoteException re) {
			UnrecoverableException ue = new UnrecoverableException(
					"Errore nella creazione del queue manager all'url "
							+ getInfo().getUrlQueueManager() + ","
							+ re.getMessage(), re);
			Categories.getLogger(getAppContextName(), "P-Delegata").fatal(ue.getMessage(), ue);
			throw ue;
		}
	}

	/**
	 * Localizza il pub-sub manager e ne crea un'istanza.
	 */
	public PubSubMgr locatePubSubManager() throws CSIException {
		if (Categories.getLogger(getAppContextName(), "P-Delegata").isDebugEnabled()) {
			Categories.getLogger(getAppContextName(), "P-Delegata").debug(
					"Localizzazione pub-sub manager:"
							+ getInfo().getUrlPubSubManager());
		}
		// Same one-time lookup as for the queue manager, using the csi.psmgr.java.naming
		// properties or, when they are empty, all porta properties.
		if (psmHome == null) {
			//determina le Properties JNDI con cui localizzare l'URL.

			Properties jndiProps = !psmJndiProps.isEmpty() ? psmJndiProps
					: _info.getProperties();

			InitialContext ctx = null;
			try {
				ctx = new InitialContext(jndiProps);

				psmHome = (PubSubMgrHome) PortableRemoteObject
						.narrow(ctx.lookup(getInfo()
								.getUrlPubSubManager()), PubSubMgrHome.class);
			} catch (NamingException ex) {
				UnrecoverableException ue = new UnrecoverableException(
						"Errore nella localizzazione del pub-sub manager all'url "
								+ getInfo().getUrlPubSubManager() + ","
								+ ex.getMessage(), ex);
				Categories.getLogger(getAppContextName(), "P-Delegata").fatal(ue.getMessage(), ue);
				throw ue;
			} finally {
				if (ctx != null) {
					try {
						ctx.close();
					} catch (NamingException ex) {}
				}
			}
		}
		try {
			PubSubMgr psm = psmHome.create();
			if (Categories.getLogger(getAppContextName(), "P-Delegata").isDebugEnabled()) {
				Categories.getLogger(getAppContextName(), "P-Delegata").debug(
						"Localizzato pub-sub manager:" + psm);
			}
			return psm;
		} catch (CreateException crex) {
			UnrecoverableException ue = new UnrecoverableException(
					"Errore nella creazione del pub-sub manager all'url "
							+ getInfo().getUrlPubSubManager(), crex);
			Categories.getLogger(getAppContextName(), "P-Delegata").fatal(ue.getMessage(), ue);
			throw ue;
		} catch (RemoteException re) {
			UnrecoverableException ue = new UnrecoverableException(
					"Errore nella creazione del pub-sub manager all'url "
							+ getInfo().getUrlPubSubManager(), re);
			Categories.getLogger(getAppContextName(), "P-Delegata").fatal(ue.getMessage(), ue);
			throw ue;
		}
	}

	/**
	 * Holds the appcontext-name used to pick the logging categories.
	 */
	private String _cachedACN = null;

	/**
	 * Restituisce l'appcontext-name: il valore impostato esplicitamente o,
	 * in mancanza, il nome della porta delegata configurata.
	 * @see #setAppContextName(String)
	 * @return l'appcontext-name da usare per le categorie di logging.
	 */
	public String getAppContextName() {
		// Once a value is cached it is returned as is. A later setInfo with a different name does
		// not change it.
		if (_cachedACN != null)
			return _cachedACN;
		// Without a usable name, null is returned and nothing is cached, so the next call tries
		// again.
		if (_info == null || _info.getNome() == null || _info.getNome().equals(""))
			return null;
		_cachedACN = _info.getNome();
		return _cachedACN;
	}

	/**
	 * An explicit value overrides the porta name. Passing null brings back the derivation from the
	 * porta name on the next read.
	 */
	public void setAppContextName(String acn) {
		_cachedACN = acn;
	}

	/* (non-Javadoc)
	 * @see it.csi.csi.porte.ejb.jaas.JAASClientInvocationTarget#invokeSynch_JAASCallback(java.lang.String,
	 *      it.csi.csi.util.Param[])
	 */
	public Param invokeSynch_JAASCallback(String methodName, Param[] param) throws CSIException {
		//qui arriva in ordine temporale DOPO l'autenticazione JAAS.
		return invokeSynch_internal(methodName,param);
	}

}

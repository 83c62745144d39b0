/*
 * Sends calls to remote services through Apache SOAP RPC, always with SOAP encoding and a fresh
 * GeneralizedMappingRegistry. invokeSynch applies the optional proxy, credential and timeout
 * properties to an HTTP transport. It then calls invokeSynch on "urn:" plus the configured name at
 * the application port URL and turns SOAP faults into CSIException subclasses. invokeAsynch and
 * sendEvent append the DatiMessaggio as a last Param and split the queue-manager or pub/sub URL
 * into router URL and target object. They return the String reply of putCall or putEvent. Logger
 * categories come from getAppContextName, which caches the configured name.
 */
package it.csi.csi.porte.soap.apache;

import it.csi.csi.porte.AbstractPortaDelegata;
import it.csi.csi.porte.InfoPortaDelegata;
import it.csi.csi.util.DatiMessaggio;
import it.csi.csi.util.Param;
import it.csi.csi.util.log.Categories;
import it.csi.csi.util.log.Loggable;
import it.csi.csi.wrapper.CSIException;
import it.csi.csi.wrapper.ConfigException;
import it.csi.csi.wrapper.UnrecoverableException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import org.apache.log4j.Category;
import org.apache.soap.Constants;
import org.apache.soap.Fault;
import org.apache.soap.SOAPException;
import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.apache.soap.transport.http.SOAPHTTPConnection;
import org.w3c.dom.Element;

/**
 * Classe di delegazione degli
 * invocazioni sincrone ad una Porta Applicativa
 * ospitata da un server Web.
 * Tale classe espone un
 * metodo invokeSynch che effettua l'invocazione push al PA remoto URL.
 */
public class PortaDelegataSoap extends AbstractPortaDelegata implements Loggable  {
    //properties di configurazione
  public static final String PROP_KEYSTORE_LOCATION="csi.ssl.keystore.location";
  public static final String PROP_TRUSTSTORE_LOCATION="csi.ssl.truststore.location";
  public static final String PROP_KEYSTORE_PASSWD="csi.ssl.keystore.passwd";
  public static final String PROP_TRUSTSTORE_PASSWD="csi.ssl.truststore.passwd";
  /**
   * Value is host:port; invokeSynch splits it at the first colon.
   */
  public static final String PROP_PROXYHOST="csi.proxyhost";
  /**
   * Value is user/password, split at the first slash; PROP_BASIC_AUTH uses the same format for the
   * server credentials.
   */
  public static final String PROP_PROXY_BASIC_AUTH="csi.proxy.auth.basic";
  public static final String PROP_BASIC_AUTH="csi.auth.basic";
  public static final String PROP_SSL_USE_DEFAULTS="csi.ssl.usedefaults";
  /**
   * Value is an integer passed to the HTTP connection's setTimeout; an absent or empty value means
   * defaultTimeout.
   */
  public static final String PROP_HTTP_CONNECTION_TIMEOUT="csi.connection.timeout";

    public static final int defaultTimeout = 30000;
    
    public PortaDelegataSoap() {
    }

    public PortaDelegataSoap(InfoPortaDelegata info) {
        super(info);
    }
    
    /**
     * The log category comes from getAppContextName, which keeps whatever name it cached first;
     * setInfo does not reset that cache.
     */
    public void setInfo(InfoPortaDelegata info) {
        super.setInfo(info);
        Category log = Categories.getLogger(getAppContextName(), "P-Delegata");
        log.info("Inizializzazione PD "+info.getNome()+", url:"+info.getUrlPortaApplicativa());
    }


    /**
     * Returns the Param that the remote side's own invokeSynch sends back; the requested method
     * name and the argument array travel as the two RPC parameters.
     */
    public Param invokeSynch( String methodName, Param[] param) throws CSIException  {
        Category log = Categories.getLogger(getAppContextName(), "P-Delegata");
        String urlPa=_info.getUrlPortaApplicativa();
        //invocazione della controparte in base allo stile SOAP-RPC
        Call call = new Call();
        SOAPHTTPConnection httpConn = new SOAPHTTPConnection();
        
        // impostazione proxy host e porta proxy, se necessari
        if (getInfo().getProperties()!=null) {
          String proxy_host = getInfo().getProperties().getProperty(PROP_PROXYHOST);    
          if (proxy_host!=null) {
            // For example, "gw:3128" gives host "gw" and port 3128. Without a colon, indexOf is -1
            // and substring throws. A non-numeric port makes parseInt throw NumberFormatException,
            // which leaves the method unwrapped, unlike the timeout case.
            String host = proxy_host.substring(0, proxy_host.indexOf(":"));
            String s_port = proxy_host.substring(proxy_host.indexOf(":") + 1);
            httpConn.setProxyHost(host);
            httpConn.setProxyPort(Integer.parseInt(s_port));
            log.info("impostazione http(s): proxy host="+host+", port="+s_port);
          }
          
          String proxy_auth = getInfo().getProperties().getProperty(PROP_PROXY_BASIC_AUTH);
          if (proxy_auth!=null) {
        	// Only the first slash separates, so "a/b/c" yields user "a" and password "b/c"; a
        	// value without a slash makes substring throw.
        	String proxy_username = proxy_auth.substring(0, proxy_auth.indexOf("/"));
        	String proxy_passwd = proxy_auth.substring(proxy_auth.indexOf("/") + 1);
        	httpConn.setProxyUserName(proxy_username);
        	httpConn.setProxyPassword(proxy_passwd);
            log.info("impostazione http(s): proxy username="+proxy_username+", passwd=<hidden>");
          }
          
          String srv_auth = getInfo().getProperties().getProperty(PROP_BASIC_AUTH);
          if (srv_auth!=null) {
        	// Same first-slash split as the proxy credentials, here used for HTTP basic
        	// authentication towards the target server.
        	String srv_username = srv_auth.substring(0, srv_auth.indexOf("/"));
        	String srv_passwd = srv_auth.substring(srv_auth.indexOf("/") + 1);
        	httpConn.setUserName(srv_username);
        	httpConn.setPassword(srv_passwd);
            log.info("impostazione http(s): basic authentication username="+srv_username+", passwd=<hidden>");
          }
          
          // timeout di connessione
          String s_timeout = getInfo().getProperties().getProperty(PROP_HTTP_CONNECTION_TIMEOUT);
          // An empty string counts as unset and gets defaultTimeout instead of a parse error.
          if (s_timeout!=null && !"".equals(s_timeout)) {
        	try {
        	  int timeout = Integer.parseInt(s_timeout);
        	  log.debug("impostaizone timeout di connessione HTTP: "+s_timeout);
        	  httpConn.setTimeout(timeout);
        	} catch (NumberFormatException nfe) {
        	  // A non-numeric timeout is reported as a ConfigException before any network call is
        	  // made.
        	  log.error("Errore nella configurazione del timeout http della PD: ("+s_timeout+")",nfe);
        	  throw new ConfigException("Errore nella configurazione del timeout http della PD: ("+s_timeout+")",nfe);
        	}
          } else {
        	log.debug("nessun timeout HTTP esplicitamente impostato: assumo il default ("+defaultTimeout+")");
        	httpConn.setTimeout(defaultTimeout);
          }          
        }
        
        // When the info has no properties object, none of the settings above is applied before the
        // connection is attached, not even the default timeout.
        call.setSOAPTransport(httpConn);
        
        // The target is always "urn:" plus the configured name; for example, name "svc" gives
        // "urn:svc". The remote method is always invokeSynch, and the requested methodName is only
        // data in the first parameter.
        String targetObjectUri = "urn:" + _info.getNome();
        call.setTargetObjectURI(targetObjectUri);
        call.setMethodName("invokeSynch");
        
        // A new registry for every call; types the base registry does not know are handled by its
        // shared bean serializer.
        SOAPMappingRegistry smr = new GeneralizedMappingRegistry();
        call.setSOAPMappingRegistry(smr);
        
        call.setEncodingStyleURI(Constants.NS_URI_SOAP_ENC);
        
        Vector params = new Vector();
        params.addElement(new Parameter("methodName",String.class,methodName,null));    
        // The declared type is the runtime array class, Param[]; a null array makes getClass throw
        // NullPointerException before any network call.
        params.addElement(new Parameter("param",param.getClass(),param,null));
        call.setParams(params);
        
        Response resp = null;
        try {
            // The second argument is the SOAPAction URI, sent empty.
            resp = call.invoke( new URL(urlPa), "" );
            if (resp.generatedFault()) {
                Fault fault = resp.getFault();
                log.error("Ouch, the call failed: ");
                log.error("  Fault Code   = " + fault.getFaultCode());
                log.error("  Fault String = " + fault.getFaultString());
                CSIException newExc=null;
                // Without detail entries only the fault code and string are available; code X and
                // string Y give the message "SOAP FAULT:X,Y".
                if (fault.getDetailEntries()==null || fault.getDetailEntries().isEmpty()) { // fault del router (es. servizio sconosciuto)
                    newExc=new UnrecoverableException("SOAP FAULT:"+fault.getFaultCode()+","+fault.getFaultString());
                } else if (fault.getDetailEntries().elementAt(0) instanceof Element) {
                    // Only the first detail entry is inspected. It may arrive as a DOM Element or
                    // as a deserialized Parameter, and CSIExceptionListener rebuilds the exception
                    // from either form.
                    newExc=CSIExceptionListener.exceptionFromFaultDetail((Element)fault.getDetailEntries().elementAt(0));
                } else {
                    newExc=CSIExceptionListener.exceptionFromFaultDetail((Parameter)fault.getDetailEntries().elementAt(0));
                }
                throw newExc;
            } else {
                Parameter result = resp.getReturnValue();
                if (log.isDebugEnabled())
                    log.debug(result.getValue());
                return (Param)result.getValue();
            }
        } catch (SOAPException se) {
            // Transport errors and a bad URL both become a plain CSIException here, whereas
            // invokeAsynch and sendEvent use UnrecoverableException and ConfigException for these
            // cases.
            log.error("errore nell' invocazione della controparte PA soap."+se,se);
            throw new CSIException("errore nell' invocazione della controparte PA soap.",se);
        } catch (MalformedURLException mue) {
            log.error("errore nell'url della controparte PA soap["+urlPa+"]"+mue,mue);
            throw new CSIException("errore nell'url della controparte PA soap["+urlPa+"]",mue);
        }
    }
    
    
    /**
     * Metodo di invio asincrono, analogo a sendEvent(), { @see #sendEvent(String, Param[], DatiMessaggio) }:
     * consegna la chiamata al QueueManager soap indicato dalla proprieta' urlQueueManager dell'infoPortaDelegata
     */
    public String invokeAsynch(String methodName, Param[] param, DatiMessaggio datiMsg) throws CSIException {
        // aggiunta del parametro datiMsg a param []
        Param[] allParam = new Param[param.length+1];
        // Copies the caller's array into one that is one slot longer and puts datiMsg last. Two
        // params give a length-3 array with datiMsg at index 2, and the caller's array is left
        // unchanged.
        for (int k=0; k<param.length; k++) {
            allParam[k]=param[k];
        }
        allParam[allParam.length-1] = new Param("datiMsg", DatiMessaggio.class, datiMsg, null);
        
        String urlQM = _info.getUrlQueueManager();
        
        //recupero url ed rpc target object dalla property
        int indexOfSeparator = urlQM.indexOf(';');
        // Splits at the first semicolon: "R;T" gives router URL "R" and target "T". With no
        // semicolon the whole value is the URL and the target is the plain configured name,
        // without the "urn:" prefix that invokeSynch adds.
        String rpcRouterUrl = indexOfSeparator !=-1 ? urlQM.substring(0, indexOfSeparator) : urlQM;
        String targetObjectUri = indexOfSeparator !=-1 ? urlQM.substring(indexOfSeparator+1) : getInfo().getNome(); 
        
        // No transport is set here, so the proxy, credential and timeout properties used by
        // invokeSynch have no effect on this call.
        Call call = new Call();
        
        call.setTargetObjectURI(targetObjectUri);
        call.setMethodName("putCall");
        
        SOAPMappingRegistry smr = new GeneralizedMappingRegistry();
        call.setSOAPMappingRegistry(smr);
        
        call.setEncodingStyleURI(Constants.NS_URI_SOAP_ENC);
        
        Vector params = new Vector();
        // putCall receives three parameters: the configured name, the method name, and the
        // extended array that includes datiMsg.
        params.addElement(new Parameter("paName",String.class,getInfo().getNome(),null));
        params.addElement(new Parameter("methodName",String.class,methodName,null));    
        params.addElement(new Parameter("param",param.getClass(),allParam,null));        
        call.setParams(params);
        
        Category log = Categories.getLogger(getAppContextName(), "P-Delegata");
        
        Response resp = null;
        try {
            resp = call.invoke( new URL(rpcRouterUrl), "" );
            if (resp.generatedFault()) {
                Fault fault = resp.getFault();
                log.error("Ouch, the call failed: ");
                log.error("  Fault Code   = " + fault.getFaultCode());
                log.error("  Fault String = " + fault.getFaultString());
                // Every fault becomes an UnrecoverableException, whether or not it has detail
                // entries; those entries are not decoded as in invokeSynch.
                throw new UnrecoverableException("SOAP FAULT:"+fault.getFaultCode()+","+fault.getFaultString());
            } else {
                Parameter result = resp.getReturnValue();
                if (log.isDebugEnabled())
                    log.debug(result.getValue());
                return (String)result.getValue();
            }
            
        } catch (SOAPException se) {
            log.error("errore nell' invocazione del QM Adapter soap."+se);
            se.printStackTrace();	
            throw new UnrecoverableException("errore nell' invocazione del QM Adapter soap.",se);
        } catch (MalformedURLException mue) {
            // A malformed router URL is treated as a configuration problem, and the message shows
            // the whole urlQueueManager value, including the target part.
            log.error("errore nell'url del QM Adapter soap["+urlQM+"]"+mue,mue);
            throw new ConfigException("errore nell'url del QM Adapter soap["+urlQM+"]",mue);
        }
    }

    /**
     * 
     * Invia al PSM il messaggio da consegnare in modalita' asincrona ricevuto dall'utente della PD
     * @param methodName
     * @param param
     * 	L'insieme dei parametri associati
     * @param datiMsg
     * 	I dati relativi al messaggio sottomesso
     * @throws CSIException
     * 	in caso di eccezioni
     * @return
     * 	L'id del messaggio presso il PSM
     */
    public String sendEvent(String methodName, Param[] param, DatiMessaggio datiMsg) throws CSIException {
        // aggiunta del parametro datiMsg a param []
        Param[] allParam = new Param[param.length+1];
        // Same extension as in invokeAsynch: datiMsg occupies the extra last slot.
        for (int k=0; k<param.length; k++) {
            allParam[k]=param[k];
        }
        allParam[allParam.length-1] = new Param("datiMsg", DatiMessaggio.class, datiMsg, null);
        

        // Same routerUrl;targetObjectUri format, with the same fallback to the configured name, as
        // the queue-manager URL.
        String urlPSM = _info.getUrlPubSubManager();

        //recupero url ed rpc target object dalla property
        int indexOfSeparator = urlPSM.indexOf(';');
        String rpcRouterUrl = indexOfSeparator !=-1 ? urlPSM.substring(0, indexOfSeparator) : urlPSM;
        String targetObjectUri = indexOfSeparator !=-1 ? urlPSM.substring(indexOfSeparator+1) : getInfo().getNome(); 


        Call call = new Call();
        
        call.setTargetObjectURI(targetObjectUri);
        // putEvent receives only the method name and the extended array; unlike putCall, it gets
        // no paName parameter.
        call.setMethodName("putEvent");
        
        SOAPMappingRegistry smr = new GeneralizedMappingRegistry();
        call.setSOAPMappingRegistry(smr);
        
        call.setEncodingStyleURI(Constants.NS_URI_SOAP_ENC);
        
        Vector params = new Vector();
        params.addElement(new Parameter("methodName",String.class,methodName,null));    
        params.addElement(new Parameter("param",param.getClass(),allParam,null));        
        call.setParams(params);
        
        Category log = Categories.getLogger(getAppContextName(), "P-Delegata");
        
        Response resp = null;
        try {
            resp = call.invoke( new URL(rpcRouterUrl), "" );
            if (resp.generatedFault()) {
                Fault fault = resp.getFault();
                log.error("Ouch, the call failed: ");
                log.error("  Fault Code   = " + fault.getFaultCode());
                log.error("  Fault String = " + fault.getFaultString());
                // Faults are handled as in invokeAsynch, without decoding detail entries.
                throw new UnrecoverableException("SOAP FAULT:"+fault.getFaultCode()+","+fault.getFaultString());
            } else {
                Parameter result = resp.getReturnValue();
                if (log.isDebugEnabled())
                    log.debug(result.getValue());
                return (String)result.getValue();
            }
            
        } catch (SOAPException se) {
            log.error("errore nell' invocazione del PSM Adapter soap."+se,se);
            throw new UnrecoverableException("errore nell' invocazione del PSM Adapter soap.",se);
        } catch (MalformedURLException mue) {
            log.error("errore nell'url del PSM Adapter soap["+urlPSM+"]"+mue,mue);
            throw new ConfigException("errore nell'url del QM Adapter soap["+urlPSM+"]",mue);
        }
    }

    /**
     * Context name used as logger category; getAppContextName fills it lazily, or
     * setAppContextName sets it directly.
     */
    private String _cachedACN = null;
    public String getAppContextName() {
        if (_cachedACN !=null) return _cachedACN;
        // Returns null without caching when there is no usable name, so a later call tries again
        // once info is set.
        if (_info == null || _info.getNome() == null || _info.getNome().equals("")) {
            return null;
        }
        _cachedACN = _info.getNome();
        return _cachedACN;
    }

    /**
     * Setta l'app context
     */
    public void setAppContextName(String acn) {
        // Overrides the cached name; passing null makes the next getAppContextName derive it again
        // from the info.
        _cachedACN = acn;
    }
    
    
}

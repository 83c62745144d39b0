package it.csi.csi.porte.soap;

import it.csi.csi.porte.InfoPortaApplicativa;
import it.csi.csi.porte.PortaApplicativa;
import it.csi.csi.porte.ejb.PortaApplicativaEJB;
import it.csi.csi.porte.ejb.PortaApplicativaHome;
import it.csi.csi.util.DatiMessaggio;
import it.csi.csi.util.LogFormatter;
import it.csi.csi.util.Param;
import it.csi.csi.wrapper.AbstractAdapter;
import it.csi.csi.wrapper.CSIException;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Properties;

import javax.ejb.EJBObject;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/** Porta applicativa 'anonima' per la chiamate del bridge di servizi soap.<br>
 * Esegue le chiamate ad una PA EJB locale al server in cui risiede il bridge.<br>
 * Richiede in configurazione i seguenti parametri aggiuntivi:<br>
 * - <i>java.naming...</i>: parametri relativi al contesto JNDI di connessione<br>
 * - <i>remote-class</i>: classe che definisce la remote Interface del bean<br>
 * - <i>home-class</i>: classe che definisce la home Interface del bean<br>
 * - <i>jndi-name</i>: nome JNDI da ricercare<br>
 * */
public class PASoapToEJBAdapter implements PortaApplicativa{


    /**
     * Configuration this adapter was built from; setInfo must run before any invocation, since the
     * debug logging and the lookup data both come from it.
     */
    protected InfoPortaApplicativa _info;
    /**
     * Cached home interface. locateAdaptedPA and lookupHome only look it up while it is null, so
     * after the first successful lookup the same home is reused and never refreshed.
     */
    protected PortaApplicativaHome home = null;

    //dati relativi ai paramentri di lookup del servizio
    protected Properties jndiProps = new Properties();
    protected Class remoteClass = null;
    protected Class homeClass = null;
    protected String jndiName = "";


    /**
     * Until setInfo is called, jndiName is empty and both interface classes are null.
     */
    public PASoapToEJBAdapter(){
    }


    public PASoapToEJBAdapter(InfoPortaApplicativa info){
        setInfo(info);
    }


    public InfoPortaApplicativa getInfo(){
        return _info;
    }


    /**
     * info must be non-null and carry an adapter config. Keys are added to jndiProps without
     * clearing earlier ones, and the cached home is not reset, so calling this again keeps the
     * first home.
     */
    public void setInfo(InfoPortaApplicativa info){
        _info = info;


        //recupero i dati necessari per la ricerca della PA ejb
        Properties props = info.getAdapterConfig().getProperties();

        // Only keys beginning with "java.naming" are passed to the InitialContext environment; all
        // other adapter properties are ignored here.
        Enumeration keysEnum = props.keys();
        while(keysEnum.hasMoreElements()){
            String currKey = (String)keysEnum.nextElement();
            if(currKey.startsWith("java.naming")){
                jndiProps.put(currKey,props.getProperty(currKey));
            }
        }
        // The three values are read in order. If "remote-class" is missing or cannot be loaded,
        // homeClass and jndiName keep their previous values. The error is only printed, so the
        // adapter stays partly configured.
        try{
            //leggo i nomi delle varie interface
            remoteClass = Class.forName(props.getProperty("remote-class"));
            homeClass = Class.forName(props.getProperty("home-class"));
            jndiName = props.getProperty("jndi-name");
        }catch(Exception e){
            System.out.println("Errore nell'inizializzaizone dell'adapter:"+e);
        }
    }



    /**Esecuzione sincrona di un servizio della PA.
    * @param methodName Nome del metodo da invocare.
    * @param param parametri del metodo.
    * @return <i>Param</i> con parametro dato di ritorno e messaggio di cortesia.
    * @throws Exception Errore di processamento della chiamata. */
    public Param invokeSynch(String methodName, Param[] param)
    throws Exception{
        // Debug output is on whenever the "debug" system property exists, whatever its value.
        // param and its elements must be non-null here, or logging fails before the call.
        if(System.getProperty("debug")!=null){
            //log di debug
            System.out.println(  "#####\n" +
                                                "Porta applicativa (soap2ejb adapter) ["+this._info.getNome()+","+getClass()+"]: invokeSynch "+
                                                LogFormatter.formatDate(System.currentTimeMillis())+", details:");
            System.out.println("method: "+methodName);
            for(int i=0;i<param.length;i++)
                System.out.println("param#"+(i+1)+": "+param[i].toString());
        }
        // Every failure, including one raised by the bean itself, reaches the caller as a
        // RemoteException wrapping the original cause.
        try{
            PortaApplicativaEJB paEjb = (PortaApplicativaEJB)locateAdaptedPA();
            try{
                return paEjb.invokeSynch(methodName,param);
            }finally{
                home.remove(paEjb.getHandle()); // rilascio del session bean creato per la chiamata
            }
        }catch(Exception e){
            System.out.println("Errore nell'invocazione della PA RMI adattata:"+e);
            e.printStackTrace();
            throw new RemoteException("Errore nell'invocazione della PA RMI adattata:",e);
        }
    }


    /**Invocazione della parte assicnorna di una richiesta ad un servizio della PA.
    * @param methodName Nome del metodo da invocare.
    * @param param parametri del metodo.
    * @param datiMsg Dati relativi al messaggio di risposta.
    * @return <i>String</i> con l'Id del messaggio.
    * @throws Exception Errore di processamento della chiamata. */
    public String invokeAsynch(String methodName, Param[] param, DatiMessaggio datiMsg)
    throws Exception{
        if(System.getProperty("debug")!=null){
            //log di debug
            System.out.println(  "#####\n" +
                                                "Porta applicativa (soap2ejb adapter) ["+this._info.getNome()+","+getClass()+"]: invokeAsynch "+
                                                LogFormatter.formatDate(System.currentTimeMillis())+", details:");
            System.out.println("method: "+methodName);
            for(int i=0;i<param.length;i++)
                System.out.println("param#"+(i+1)+": "+param[i].toString());
        }
        try{
            // locateAdaptedPA creates a new session bean on every call, so each asynchronous
            // request runs on its own instance, removed when the call ends.
            PortaApplicativaEJB pa = (PortaApplicativaEJB)locateAdaptedPA();
            try{
                return pa.invokeAsynch(methodName,param,datiMsg);
            }finally{
                home.remove(pa.getHandle());
            }
        }catch(Exception e){
            System.out.println("Errore nell'invocazione della PA EJB adattata:"+e);
            e.printStackTrace();
            throw new RemoteException("Errore nell'invocazione della PA EJB adattata:",e);
        }
    }



    public String sendEvent(String methodName, Param[] param, DatiMessaggio datiMsg)
    throws CSIException,Exception{
        //metodo obsoleto
        throw new UnsupportedOperationException();
    }



    /**localizzazione dell'EJB remoto della PA adattata. */
    public EJBObject locateAdaptedPA()
    throws RemoteException{
        try{
            if(System.getProperty("debug")!=null)
                System.out.println("Localizzazione home interface PA EJB:"+jndiName);

            //localizzo, se serve, l'interfaccia home del bean roemoto della PA
            if(home==null){
                this.home = lookupHome();
            }
            if(System.getProperty("debug")!=null)
                System.out.println("Crezione session bean");

            //creo il riferimento al bena ejb della porta applicativa adattata
            PortaApplicativaEJB pa = home.create();
            if(System.getProperty("debug")!=null)
                System.out.println("Creata PA EJB:"+pa);
            return pa;
        }catch(Exception e){
            // Lookup and create errors are wrapped in a RemoteException with the cause, matching
            // the declared throws clause.
            System.out.println("Errore nella localizzaizone della PA ejb:"+e);
            throw new RemoteException("Errore nella localizzazione della PA ejb",e);
        }
    }




    /** Lookup PA home.<br> */
    protected PortaApplicativaHome lookupHome()
    throws Exception{
        InitialContext ctx = null;
        // The null check is repeated here so that a direct call also reuses the cached home
        // instead of opening a new JNDI context.
        if(home==null)
            try{
                //lookup context
                ctx = new InitialContext(jndiProps);

                //esecuzione della ricerca nel navigatore
                // The narrowed home stays valid after the context is closed and is cached for
                // later calls.
                this.home = (PortaApplicativaHome)PortableRemoteObject.narrow(
                    ctx.lookup(jndiName),
                    homeClass
                );
            }catch(Exception e){
                System.out.println("Errore in lookup:"+e);
                throw e;
            }finally{
                //chiusura connessione, anche se la lookup fallisce
                if(ctx!=null) ctx.close();
            }
        return home;
    }


    /**Metodo di utilità che ricerca un metodo caratterizzato da un dato nome e parametri in una lista di interfacce.<br>
    * @see AbstractAdapter#locateMethodInInterfaces(Remote,String,Param[])
    * */
    Method locateMethodInInterfaces(Remote srv, String methodName, Param[] params){
        return AbstractAdapter.locateMethodInInterfaces(srv,methodName,params);
    }



    /** @deprecated Metodo non piu supportato. */
    public Param pollResponse(String requestId)
    throws Exception{
        throw new UnsupportedOperationException("Method pollResponse() obsolete.");
    }



    /**
     * Always reports the port as alive without contacting the bean.
     */
    public boolean isAlive()
    throws Exception{
        return true;
    }
}

package it.csi.csi.porte.soap;

import it.csi.csi.porte.InfoPortaApplicativa;
import it.csi.csi.porte.PortaApplicativa;
import it.csi.csi.util.DatiMessaggio;
import it.csi.csi.util.LogFormatter;
import it.csi.csi.util.Param;
import it.csi.csi.wrapper.AbstractAdapter;
import it.csi.csi.wrapper.CSIException;
import it.csi.csi.wrapper.ConfigException;
import it.csi.csi.wrapper.SystemException;
import it.csi.csi.wrapper.UnrecoverableException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Bridges SOAP calls to a PA exported over RMI and reached through the "url" property of the
 * adapter config.
 */
public class PASoapToRMIAdapter implements PortaApplicativa{


    protected InfoPortaApplicativa _info;
    /**
     * Stub cached after the first successful Naming.lookup. It is never cleared, so a re-bound
     * remote object is not picked up.
     */
    protected Remote adapted = null;

    public PASoapToRMIAdapter(){
    }


    public PASoapToRMIAdapter(InfoPortaApplicativa info){
        setInfo(info);
    }


    /**
     * The cached stub is not reset here, so switching to an info with a different url keeps using
     * the old stub.
     */
    public void setInfo(InfoPortaApplicativa info){
        _info = info;
    }


    public InfoPortaApplicativa getInfo(){
        return _info;
    }


    /**Esecuzione sincrona di un servizio della PA.
    * @param methodName Nome del metodo da invocare.
    * @param param parametri del metodo.
    * @return <i>Param</i> con parametro dato di ritorno e messaggio di cortesia.
    * @throws CSIException Errore di processamento della chiamata. */
    public Param invokeSynch(String methodName, Param[] param)
    throws CSIException{
        // Debug output is on whenever the "debug" system property exists; param and its elements
        // must be non-null for the logging loop.
        if(System.getProperty("debug")!=null){
            //log di debug
            System.out.println(  "#####\n" +
                                                "Porta applicativa (soap2rmi adapter) ["+this._info.getNome()+","+getClass()+"]: invokeSynch "+
                                                LogFormatter.formatDate(System.currentTimeMillis())+", details:");
            System.out.println("method: "+methodName);
            for(int i=0;i<param.length;i++)
                System.out.println("param#"+(i+1)+": "+param[i].toString());
        }
        // Catch order matters. A CSIException carried inside an InvocationTargetException is
        // unwrapped and rethrown, and a direct CSIException passes through unchanged. Only other
        // failures become UnrecoverableException, so the generic clause must stay last.
        try{
            PortaApplicativa paRmi = (PortaApplicativa)locateAdaptedPA();
            return paRmi.invokeSynch(methodName,param);
        }catch(InvocationTargetException ite){
            System.out.println("Errore nell'invocazione della pa rmi adattata:"+ite);
            ite.printStackTrace();
            Throwable detail = ite.getTargetException();
            if(detail instanceof CSIException)
                throw (CSIException)detail;
            else
                throw new UnrecoverableException("Errore nell'invocazione della pa rmi adattata:", detail);
        }catch(CSIException csie){
            throw csie;
        }catch(Exception e){
            System.out.println("Errore nell'invocazione della PA RMI adattata:"+e);
            e.printStackTrace();
            throw new UnrecoverableException("Errore irrecuperabile nell'invocazione della PA RMI adattata:"+e,e);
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
                                                "Porta applicativa (soap2rmi adapter) ["+this._info.getNome()+","+getClass()+"]: invokeAsynch "+
                                                LogFormatter.formatDate(System.currentTimeMillis())+", details:");
            System.out.println("method: "+methodName);
            for(int i=0;i<param.length;i++)
                System.out.println("param#"+(i+1)+": "+param[i].toString());
        }
        // Every failure reaches the caller as a RemoteException. locateAdaptedPA already turns its
        // own MalformedURLException and NotBoundException into CSI exceptions, so the matching
        // clauses below only see those exceptions when they come from the remote call.
        try{
            PortaApplicativa paRmi = (PortaApplicativa)locateAdaptedPA();
            return paRmi.invokeAsynch(methodName,param,datiMsg);
        }catch(InvocationTargetException ite){
            System.out.println("Errore nell'invocazione della pa rmi adattata:"+ite);
            ite.printStackTrace();

            //ogni eccezione viene ricondotta ad un errore di tipo remoto
            throw new RemoteException("Errore nell'invocazione della pa rmi adattata:", ite);
        }catch(RemoteException re){
            System.out.println("Errore occorso durante l'accesso alla pa rmi adattata:");
            System.out.println(re);
            re.printStackTrace();
            throw re;
        }catch(MalformedURLException mue){
            System.out.println("Errore: l'url specificato per la pa-rmi non è ben formato.");
            System.out.println(mue);
            mue.printStackTrace();
            throw new RemoteException("Errore: l'url specificato per la pa-rmi non è ben formato.",mue);
        }catch(NotBoundException nbe){
            System.out.println("Errore: la PA RMI adattata non è registrata.");
            System.out.println(nbe);
            nbe.printStackTrace();
            throw new RemoteException("Errore: la PA RMI adattata non è registrata.",nbe);
        }catch(Exception e){
            System.out.println("Errore nell'invocazione della PA RMI adattata:"+e);
            e.printStackTrace();
            //ogni eccezione viene ricondotta ad un errore di tipo remoto
            throw new RemoteException("Errore nell'invocazione della PA RMI adattata:", e);
        }
    }



    public String sendEvent(String methodName, Param[] param, DatiMessaggio datiMsg)
    throws CSIException,Exception{
        throw new UnsupportedOperationException();
    }



    /**localizzazione della PA RMI adattata. */
    public Remote locateAdaptedPA()
    throws CSIException{

        // Declared outside the try so the catch clauses can put the URL in their messages.
        String urlPa = null;

        try{
            //localizzo la porta applicativa
            urlPa = this.getInfo().getAdapterConfig().getProperties().getProperty("url");

            if(System.getProperty("debug")!=null)
                System.out.println("Localizzazione PA RMI adattata:"+urlPa);
            if(adapted==null){
                adapted = Naming.lookup(urlPa);
            }
            if(System.getProperty("debug")!=null)
                System.out.println("Localizzata PA RMI:"+adapted);
            return adapted;
        }catch(MalformedURLException mue){
            throw new ConfigException("L'URL della Porta applicativa ("+urlPa+") non è ben formato");
        }catch(NotBoundException nbe){
            throw new SystemException("La Porta applicativa "+urlPa+" non è registrata.");
        }catch(RemoteException re){
            throw new SystemException("Errore duirante la connessione alla Porta applicativa ("+urlPa+"):"+
                                        re.detail,re.detail);
        }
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
     * Always reports the port as alive without contacting the RMI object.
     */
    public boolean isAlive()
    throws Exception{
        return true;
    }
}

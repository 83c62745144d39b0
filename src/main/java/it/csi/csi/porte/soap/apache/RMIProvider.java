/*
 * Serves a SOAP RPC request by forwarding it to a PortaApplicativa obtained through RMI. locate
 * stores the call, target URI and parameters in instance fields, reads the RMIURL deployment
 * property and looks up the remote object. invoke depends on those fields, so it must run after
 * locate on the same instance. invoke finds the method by name and parameter types, calls it
 * reflectively and turns any failure into a server SOAPException. It then writes the marshalled
 * response envelope into the response context, and the remote stub stays cached in adapted across
 * requests.
 */
package it.csi.csi.porte.soap.apache;

import it.csi.csi.porte.PortaApplicativa;
import it.csi.csi.wrapper.CSIException;
import it.csi.csi.wrapper.ConfigException;
import it.csi.csi.wrapper.SystemException;
import it.csi.csi.wrapper.UnrecoverableException;

import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.soap.Constants;
import org.apache.soap.Envelope;
import org.apache.soap.SOAPException;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.RPCConstants;
import org.apache.soap.rpc.Response;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.server.DeploymentDescriptor;
import org.apache.soap.util.Bean;
import org.apache.soap.util.MethodUtils;
import org.apache.soap.util.Provider;

/**
 *  RMI implementation of a CSI wrapped object, fused in a SOAP service
 *  This class acts as a Provider of soap-rpc invocation targeted towards an
 *  RMI-based object (wrapped to be a csi Porta applicativa).
 *  This class requires some deploymentDescriptor parameters set in order to work:
 *  - an RMIURL property, with the complete rmi style address specified (for example, //localhost:1098/tcpfortuneremote); 
 */
public class  RMIProvider implements Provider {

    /**
     * Request stored by locate; invoke reads its encoding style, method name and mapping registry.
     */
    private Call call;
    private String methodName;
    private String targetObjectURI;
    /**
     * Cached remote stub; once it is set, later lookups reuse it without another RMI lookup.
     */
    private PortaApplicativa adapted = null;

    /**
     * Parameters of the stored call; each one supplies one argument value and its type.
     */
    private Vector methodParameters = null;
    private String respEncStyle = null;


    /**
     *  Invoca il metodo richiesto sulla PA RMI adattata e costruisce la risposta soap
     */
    public void invoke(SOAPContext reqContext, SOAPContext resContext) throws SOAPException {
        System.err.println("=============================================");
        System.err.println("In it.csi.csi.porte.soap.invoke()");

        Parameter ret = null;
        Object[] args = null;
        Class[] argTypes = null;

        // The encoding style is chosen in order: the call's own style, then the first parameter
        // that declares one, then SOAP encoding.
        respEncStyle = call.getEncodingStyleURI();
        // With no parameters, args and argTypes stay null; Method.invoke accepts null arguments
        // for a method with no parameters.
        if (methodParameters!=null) {
            int parametersCount = methodParameters.size();
            
            args = new Object[parametersCount];
            argTypes = new Class[parametersCount];

            for (int i = 0; i < parametersCount; ++i) {
                Parameter param = (Parameter) methodParameters.elementAt(i);
                args[i] = param.getValue();
                argTypes[i] = param.getType();

                if  (respEncStyle==null) respEncStyle = param.getEncodingStyleURI();
            }

        }

        if (respEncStyle == null) respEncStyle = Constants.NS_URI_SOAP_ENC;

        try {
            Method m = MethodUtils.getMethod(adapted, methodName,argTypes);
            Bean result = new Bean(m.getReturnType(),m.invoke(adapted,args));
            // A void method yields no return Parameter, so the response carries no return value.
            if (result.type != void.class) {
                ret = new Parameter(RPCConstants.ELEM_RETURN, result.type, result.value, null);
            }
        } catch(InvocationTargetException e) {
            // This is the exception thrown by the remote method itself. A CSIException is kept as
            // the fault's target, and anything else is wrapped in an UnrecoverableException that
            // carries its message.
            Throwable t = e.getTargetException();
            System.out.println("Errore di invocazione:"+t);
            t.printStackTrace();
            if (t instanceof CSIException)
            	throw new SOAPException(Constants.FAULT_CODE_SERVER, 
			  					t.getMessage(),t);
            else
            	throw new SOAPException(Constants.FAULT_CODE_SERVER, 
			  					t.getMessage(),
			  					new UnrecoverableException("Errore irrecuperabile occorso durante l'invocazione del servizio"+t.getMessage(),t));
        } catch(Throwable t) {
            // Covers failures around the reflective call, such as finding no matching method; they
            // are mapped the same way as exceptions from the method itself.
            System.out.println("Errore all'invocazione:"+t);
            t.printStackTrace();
            if (t instanceof CSIException)
            	throw new SOAPException(Constants.FAULT_CODE_SERVER, 
			  					t.getMessage(),t);
            else
            	throw new SOAPException(Constants.FAULT_CODE_SERVER, 
			  					t.getMessage(),
			  					new UnrecoverableException("Errore irrecuperabile occorso all'invocazione del servizio"+t.getMessage(),t));
        }
        
        // return response
        try {
            // The response reuses the request's target URI and method name, together with the
            // encoding style chosen above.
            Response resp = new Response(targetObjectURI, call.getMethodName(), ret, null, null, respEncStyle,resContext);
            Envelope env = resp.buildEnvelope();
            StringWriter sw = new StringWriter();
            // Marshalled with the request's mapping registry, so the result is encoded with the
            // same type mappings as the request.
            env.marshall(sw, call.getSOAPMappingRegistry(), resContext);
            resContext.setRootPart(sw.toString(), "text/xml;charset=utf-8");
        } catch (Exception e) {
            // A SOAPException passes through unchanged; any other failure while building the reply
            // is wrapped.
            if (e instanceof SOAPException)
            	throw (SOAPException)e;
      		throw new SOAPException(Constants.FAULT_CODE_SERVER,
			  "errore nella ricostruzione del risultato",
			  new UnrecoverableException("Errore imprevisto alla ricostruzione del risultato",e));
        }
        
    }

    
    public void locate(DeploymentDescriptor dd, Envelope env, Call call, String methodName, String targetObjectURI, SOAPContext reqContext) throws SOAPException {
        System.err.println("=============================================");
        System.err.println("In TemplateProvider.locate()");
        System.err.println("URI: " + targetObjectURI);
        System.err.println("DD.ServiceClass: " + dd.getServiceClass());
        System.err.println("DD.ProviderClass: " + dd.getProviderClass());
        System.err.println("Call.MethodName: " + call.getMethodName());
        
        // Stored here because invoke has no access to the call, method name or target URI except
        // through these fields.
        this.call = call;
        this.methodName = methodName;
        this.targetObjectURI = targetObjectURI;

    //scompatto la lista di proprieta' di cui ho bisogno
    Hashtable prop=dd.getProps();
    // RMIURL is a full RMI name; without it the request fails with a server fault before any
    // lookup.
    RMIURL=(String)prop.get("RMIURL");
 
    if (RMIURL==null) throw new SOAPException(Constants.FAULT_CODE_SERVER,"Errore di configurazione: url di connessione alla PA non specificato");
    try {
	// Any CSIException from the lookup is reported as a server SOAPException.
	locateAdaptedPA(RMIURL);
    } catch (CSIException csie) {
        throw new SOAPException(Constants.FAULT_CODE_SERVER, 
			  "Errore in locate()",csie);
    }

        methodName = call.getMethodName();
        // invoke reads its arguments from this field, not from the call.
        methodParameters = call.getParams();
    }
    
    
    //=======================================================
    // Parametri tecnici della PA
    private String RMIURL=null;
    

    //=======================================================
    // Metodi di inizializzazione della porta Applicativa

    
    /**
     *
     * Connessione ad una Porta Applicativa remota.
     * Si veda reLocateAdaptedPA();
     * @return PortaApplicativa
     *  classe adattata
     * @param urlPa
     *  url della porta applicativa
     */
    protected Remote locateAdaptedPA(String urlPa) throws CSIException {
    	// With no cached stub, control reaches reLocateAdaptedPA through the catch block; once a
    	// stub is cached, it is returned without contacting the remote side.
    	if (adapted==null) {
    		try {
	    		// assumo ci sia sempre un naming service attivo
		    	adapted.isAlive();
		    } catch (Exception ex) {
		    	adapted = (PortaApplicativa)reLocateAdaptedPA(urlPa);
		    }
	    }
	    return adapted;
    }
    
    /**
     * Looks up urlPa in the RMI registry only when no stub is cached. A malformed URL becomes a
     * ConfigException and an unbound name a SystemException. A remote error becomes a
     * SystemException with its detail as cause, as does a bound object that is not a
     * PortaApplicativa.
     */
    protected Remote reLocateAdaptedPA(String urlPa) throws CSIException {
    	try {
      		// Tracing is printed whenever the system property debug has any value.
      		if (System.getProperty("debug")!=null)
      			System.out.println("(Ri)connessione alla PA RMI adattata:"+urlPa);
      		if (adapted==null) {
	      		adapted = (PortaApplicativa)Naming.lookup(urlPa);
      		}
      		if (System.getProperty("debug")!=null)
      			System.out.println("Localizzata PA RMI:"+adapted);
      		return adapted;
      } catch (MalformedURLException mue) {
      		throw new ConfigException("L'URL della Porta applicativa ("+urlPa+") non è ben formato");
      } catch (NotBoundException nbe) {
      		throw new SystemException("La Porta applicativa "+urlPa+" non è registrata.");
      } catch (RemoteException re) {
     	 	re.printStackTrace();
      		throw new SystemException("Errore durante la connessione alla Porta applicativa ("+urlPa+"):"+re.detail,re.detail);    
      } catch (ClassCastException cce) {
      		cce.printStackTrace();
      		throw new SystemException("Errore durante la connessione alla Porta applicativa: all'url indicato ("+urlPa+") non corrisponde una porta applicativa valida:"+cce.getMessage(),cce);
      }
    }


}

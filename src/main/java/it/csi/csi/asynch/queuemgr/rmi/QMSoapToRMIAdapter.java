/*
 * Forwards putCall to an RMI queue manager at the URL given to the constructor, so a caller of
 * this object reaches the remote RMIQMgrService. locateAdaptedQM looks up the remote stub on first
 * use and keeps it in adapted for later calls. When the debug system property is set, putCall logs
 * the call and its arguments, forwards it and returns the message id from the remote manager. Any
 * failure is logged and reaches the caller as a RemoteException. The other interface methods are
 * not forwarded and throw UnsupportedOperationException.
 */
package it.csi.csi.asynch.queuemgr.rmi;

import it.csi.csi.porte.PortaApplicativa;
import it.csi.csi.util.LogFormatter;
import it.csi.csi.util.Param;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Classe usata per adattare un rmi-queue manager.
 * A tale scopo, mantiene al suo interno un riferimento a un qMgr rmi
 * a cui inoltra le chiamate putCall.
 */
public class QMSoapToRMIAdapter implements RMIQMgrService {
  // reference ad adapted...
  RMIQMgrService adapted=null;
  // URL di configurazione (e percio' adapted) della classe qmgr adattata...
  String urlQMgr=null;
  
  // Construct:
  // - url del qmgr adattato
  public QMSoapToRMIAdapter(String url) {
    // Only stores the URL; the RMI lookup runs on the first putCall, so a URL that is wrong or not
    // yet bound fails only then.
    urlQMgr=url;
  }

  public String putCall(String paName, String methodName, Param[] param) throws RemoteException {
    if (System.getProperty("debug") != null) {
      System.out.println("#####\nQueue Manager (soap2rmi adapter) [" 
                         + urlQMgr + "," + getClass() + "]: putCall " 
                         + LogFormatter.formatDate(System.currentTimeMillis()) + ", details:");
      System.out.println("paName: " + paName);
      System.out.println("method: " + methodName);
      for(int i=0;i<param.length;i++)
        System.out.println("param#"+(i+1) + ": " + param[i].toString());
    }
    
    try {
      // The cast to RMIQMgrService is needed because locateAdaptedQM is declared to return Remote.
      RMIQMgrService qmgr=(RMIQMgrService)locateAdaptedQM();
      String idMsg=qmgr.putCall(paName,methodName,param);
      if (System.getProperty("debug") != null) 
        System.out.println("Message ID:" + idMsg);
      return idMsg;
    } catch(RemoteException re) {
      // A RemoteException from the lookup or the remote call is rethrown unchanged; the branches
      // below wrap the other failures, because putCall may only throw RemoteException.
      System.out.println("Errore occorso durante l'accesso al qm rmi adattato:");
      System.out.println(re);
      re.printStackTrace();
      throw re;
    } catch(MalformedURLException mue) {
      System.out.println("Errore: l'url specificato per il qm-rmi non è ben formato.");
      System.out.println(mue);
      mue.printStackTrace();
      throw new RemoteException("Errore: l'url specificato per il qm-rmi non è ben formato.",mue);
    } catch(NotBoundException nbe) {
      System.out.println("Errore: il QM RMI adattato non è registrata.");
      System.out.println(nbe);
      nbe.printStackTrace();
      // NotBoundException means the registry was reached but nothing is bound under the name in
      // urlQMgr.
      throw new RemoteException("Errore: il QM RMI adattato non è registrata.",nbe);
    } catch(Exception e) {
      System.out.println("Errore nell'invocazione del QM RMI adattato:" + e);
      e.printStackTrace();
      throw new RemoteException("Errore nell'invocazione del QM RMI adattato:", e);
    }
  } // putCall

  public CallQueueItem pollCall(String paName, String methodName) throws RemoteException {
    throw new UnsupportedOperationException("Method pollCall() not yet implemented.");
  }

  public CallQueueItem[] pollAllCalls(String paName, String methodName) throws RemoteException {
    throw new UnsupportedOperationException("Method pollAllCalls() not yet implemented.");
  }

  public void markAssigned(String reqId) throws RemoteException {
    throw new UnsupportedOperationException("Method markAssigned() not yet implemented.");
  }

  public void putResponse(String reqId, Param response) throws RemoteException {
    throw new UnsupportedOperationException("Method putResponse() not yet implemented.");
  }

  public void addPortaApplicativaLtr(String paName, PortaApplicativa porta) throws RemoteException {
    throw new UnsupportedOperationException("Method addPortaApplicativaLtr() not yet implemented.");
  }

  public void removePortaApplicativaLtr(PortaApplicativa porta) throws RemoteException {
    throw new UnsupportedOperationException("Method removePortaApplicativaLtr() not yet implemented.");
  }

  public Param pollResponse(String requestId) throws Exception {
    throw new UnsupportedOperationException("Method pollResponse() not yet implemented.");
  }

  // Localizzazione del qm adattato, utilizzando RMI...
  public Remote locateAdaptedQM() throws RemoteException, MalformedURLException, NotBoundException {
    if ( System.getProperty("debug") != null) 
      System.out.println("Localizzazione QMgr adattata:"+urlQMgr);
    
    // Lookup happens only while adapted is null; this class never clears it, so every later call
    // reuses the first stub found.
    if (adapted==null) {
      // lookup the rmi...
      adapted=(RMIQMgrService)Naming.lookup(urlQMgr);
    }

    if (System.getProperty("debug") != null)
      System.out.println("Localizzato QMgr RMI:"+adapted);
    
    return adapted;
  }
}

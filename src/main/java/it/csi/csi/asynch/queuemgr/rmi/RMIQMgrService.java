/*
 * Remote contract of a queue manager reached over RMI: calls are enqueued with putCall, polled or
 * marked assigned, answered with putResponse, and application ports can register or remove
 * themselves as delivery listeners.
 */
package it.csi.csi.asynch.queuemgr.rmi;

import it.csi.csi.porte.PortaApplicativa;
import it.csi.csi.util.Param;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Queue manager raggiungibile via RMI.
 */
public interface RMIQMgrService extends Remote {

  /**
   * In the shown client the last Param carries a DatiMessaggio, and the returned String is printed
   * as the message.
   */
  String putCall(String paName, String methodName, Param[] param) throws RemoteException;

  CallQueueItem pollCall(String paName, String methodName) throws RemoteException;

  CallQueueItem[] pollAllCalls(String paName, String methodName) throws RemoteException;

  void markAssigned(String reqId) throws RemoteException;

  void putResponse(String reqId, Param response) throws RemoteException;

  void addPortaApplicativaLtr(String paName, PortaApplicativa porta) throws RemoteException;

  void removePortaApplicativaLtr(PortaApplicativa porta) throws RemoteException;

  Param pollResponse(String requestId) throws Exception;
}

package it.csi.csi.asynch.ejb;

import it.csi.csi.wrapper.CSIException;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
* Espone i metodi di interazione per la componente <em>EJB</em> 'AsynchMgrEJB'.<br>
*
*
*/
public interface AsynchMgrEJB extends EJBObject {

 /**
 *  Restituisce il numero di tentativi per la consegna di un messaggio.
 *
 *  @param msgId identificativo del messaggio (tipicamente JMS).
 *  @param targetId id di un target (componente generiante l'evento che si
 *         vuole processare)
 *  @return numero di tentativi per la consegna del messaggio.
 *  @throws CSIException in caso di errore
 *  @throws RemoteException in caso di errore locale al container
 */
  public int getPrevAttempts(String msgId, String targetId) throws CSIException, RemoteException;

 /**
 *  Incrementa di 1 il numero di tentativi per la consegna di un messaggio.
 *
 *  @param msgId identificativo del messaggio (tipicamente JMS).
 *  @param targetId id di un target (componente generiante l'evento che si
 *         vuole processare)
 *  @throws CSIException in caso di errore
 *  @throws RemoteException in caso di errore locale al container
 */
  public void incrAttempts(String msgId, String targetId) throws CSIException, RemoteException;

 /**
 *  Cancella un messaggioi dalla tabella di controllo.
 *
 *  @param msgId identificativo del messaggio (tipicamente JMS).
 *  @param targetId id di un target (componente generiante l'evento che si
 *         vuole processare)
 *  @throws CSIException in caso di errore
 *  @throws RemoteException in caso di errore locale al container
 */
  public void forget(String msgId, String targetId) throws CSIException, RemoteException;

} // fine interfaccia

/*
 * Remote interface of the queue manager: putCall enqueues a named method call with its parameters
 * for the given id and returns the queued message's id.
 */
package it.csi.csi.asynch.queuemgr.ejb;

import it.csi.csi.asynch.ejb.AsynchMgrEJB;
import it.csi.csi.util.Param;
import it.csi.csi.wrapper.CSIException;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface QueueMgr extends EJBObject, AsynchMgrEJB
{
    String putCall(String pFruitoreId, String pNomeMetodo, Param[] pParams)
        throws CSIException, RemoteException;
}

/*
 * Home interface of the queue manager; create returns a QueueMgr remote reference.
 */
package it.csi.csi.asynch.queuemgr.ejb;

import it.csi.csi.asynch.ejb.AsynchMgrHome;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

public interface QueueMgrHome extends AsynchMgrHome
{
    public QueueMgr create() throws RemoteException, CreateException;
}

/*
 * Home that creates PubSubMgr objects; the listener narrows its manager reference to this type to
 * detect publish-subscribe.
 */
package it.csi.csi.asynch.pubsubmgr.ejb;

import it.csi.csi.asynch.ejb.AsynchMgrHome;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

public interface PubSubMgrHome extends AsynchMgrHome
{
  PubSubMgr create() throws RemoteException, CreateException;  
}

/*
 * Remote interface that adds topic event publishing to the queue manager operations.
 */
package it.csi.csi.asynch.pubsubmgr.ejb;

import it.csi.csi.asynch.queuemgr.ejb.QueueMgr;
import it.csi.csi.util.Param;
import it.csi.csi.wrapper.CSIException;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Publish&Subscribe manager - EJB
 * 
 */
public interface PubSubMgr extends EJBObject, QueueMgr
{
  /**
   * The bean publishes the event to a topic and returns the JMS message id.
   */
  public String putEvent(String methodName, Param[] param)
    throws CSIException, RemoteException;
}

package it.csi.csi.asynch.ejb;

import javax.ejb.EJBHome;

/**
 * Home comune dei manager asincroni (QueueMgrHome, PubSubMgrHome).
 */
public interface AsynchMgrHome extends EJBHome {
}

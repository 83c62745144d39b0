package it.csi.csi.porte.ejb20;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface della porta applicativa EJB 2.0.
 */
public interface PortaApplicativaHome extends EJBHome {

  /**
   * Each call asks the container for a new bean reference. A failed creation surfaces as
   * CreateException.
   */
  PortaApplicativaEJB create() throws RemoteException, CreateException;
}

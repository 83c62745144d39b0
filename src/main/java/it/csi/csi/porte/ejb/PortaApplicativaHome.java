package it.csi.csi.porte.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface whose create returns a remote reference to the bean.
 */
public interface PortaApplicativaHome
	extends EJBHome
{
    /**
     * Metodo di creazione di istanze di riferimento ad EJB di tipo PortaApplicativaEJB.
     * 
     * @return Riferimento all'EJB
     */
  public PortaApplicativaEJB create() throws RemoteException, CreateException;
}

package it.csi.csi.porte.ejb;

import it.csi.csi.porte.PortaApplicativa;

import javax.ejb.EJBObject;

/**
 * Remote interface della porta applicativa EJB (vista deprecata, non EJB 2.0).
 */
public interface PortaApplicativaEJB extends EJBObject, PortaApplicativa {
}

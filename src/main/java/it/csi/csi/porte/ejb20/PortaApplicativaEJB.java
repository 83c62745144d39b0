package it.csi.csi.porte.ejb20;

import it.csi.csi.porte.PortaApplicativa;

import javax.ejb.EJBObject;

/**
 * Remote interface della porta applicativa EJB 2.0.
 */
public interface PortaApplicativaEJB extends EJBObject, PortaApplicativa {
}

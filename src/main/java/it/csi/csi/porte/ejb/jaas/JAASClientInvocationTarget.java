package it.csi.csi.porte.ejb.jaas;

import it.csi.csi.util.Param;
import it.csi.csi.wrapper.CSIException;

/**
 * Destinatario dell'invocazione sincrona eseguita dal client JAAS per conto del Subject autenticato.
 */
public interface JAASClientInvocationTarget {

  /**
   * JAASClient calls this inside Subject.doAs, so it runs with the authenticated Subject as the
   * current one.
   */
  Param invokeSynch_JAASCallback(String methodName, Param[] params) throws CSIException;
}

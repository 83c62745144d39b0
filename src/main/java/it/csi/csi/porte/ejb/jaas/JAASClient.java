package it.csi.csi.porte.ejb.jaas;

import it.csi.csi.porte.InfoPortaDelegata;
import it.csi.csi.util.Param;
import it.csi.csi.wrapper.CSIException;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

/**
 * Plug-in JAAS della porta delegata (classe indicata da csi.auth.jaas.client.class):
 * la login e' propria del plug-in; l'invocazione viene eseguita come il Subject ottenuto.
 */
public abstract class JAASClient {

  protected JAASClientInvocationTarget target = null;

  public void setInvocationTarget(JAASClientInvocationTarget target) {
    this.target = target;
  }

  /**
   * Each implementation does its own authentication. A LoginException reaches the caller
   * unchanged.
   */
  public abstract Subject login(InfoPortaDelegata info) throws LoginException;

  /**
   * Runs the target callback inside Subject.doAs, so code reached from it sees subject as the
   * current Subject. setInvocationTarget must have been called first; otherwise run() fails with a
   * NullPointerException.
   */
  public Param invokeSynchOnSubject(final String methodName, final Param[] params, Subject subject)
      throws CSIException {
    try {
      return Subject.doAs(subject, new PrivilegedExceptionAction<Param>() {
        public Param run() throws CSIException {
          return target.invokeSynch_JAASCallback(methodName, params);
        }
      });
    } catch (PrivilegedActionException pae) {
      // run() dichiara solo CSIException
      throw (CSIException) pae.getException();
    }
  }
}

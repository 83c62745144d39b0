/*
 * Client-side proxy for the port interface. Each method forwards its arguments to the remote
 * object through the RemoteRef kept by RemoteStub and casts the returned value to the declared
 * type. The Method objects naming each operation are resolved once, by signature, from the
 * PortaApplicativa interface when the class loads.
 */
package it.csi.csi.porte.rmi;

import it.csi.csi.porte.PortaApplicativa;
import it.csi.csi.util.DatiMessaggio;
import it.csi.csi.util.Param;
import it.csi.csi.wrapper.CSIException;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class PortaApplicativaRMI_Stub extends RemoteStub implements PortaApplicativa, java.rmi.Remote {
  private static final long serialVersionUID = 2;

  private static Method $method_invokeAsynch_0;

  private static Method $method_invokeSynch_1;

  private static Method $method_isAlive_2;

  private static Method $method_sendEvent_3;

  public PortaApplicativaRMI_Stub(RemoteRef ref) {
    super(ref);
  }


  public String invokeAsynch(String msg, Param[] p, DatiMessaggio datiMsg) throws CSIException, Exception {
    // Arguments travel in declared order, and the long literal is the operation identifier that
    // RemoteRef.invoke takes alongside the Method.
    return (String) ref.invoke(this, $method_invokeAsynch_0, new Object[] { msg, p, datiMsg }, 1422308991439495432L);
  }

  public Param invokeSynch(String msg, Param[] p) throws CSIException, Exception {
    return (Param) ref.invoke(this, $method_invokeSynch_1, new Object[] { msg, p }, -8295513847586657534L);
  }

  public boolean isAlive() throws Exception {
    // No arguments are sent, and the remote boolean comes back boxed, so it is unboxed here.
    return ((Boolean) ref.invoke(this, $method_isAlive_2, null, -7806089699036536482L)).booleanValue();
  }

  public String sendEvent(String msg, Param[] params, DatiMessaggio datiMsg) throws CSIException, Exception {
    return (String) ref.invoke(this, $method_sendEvent_3, new Object[] { msg, params, datiMsg },
        7537744981663687656L);
  }

  static {
    // If the interface lacks any of these signatures, the NoSuchMethodError fails class
    // initialization, so the stub cannot be used at all.
    try {
      $method_invokeAsynch_0 = PortaApplicativa.class
          .getMethod("invokeAsynch", new Class[] {
              String.class,
              Param[].class,
              DatiMessaggio.class });

      $method_invokeSynch_1 = PortaApplicativa.class
          .getMethod("invokeSynch", new Class[] {
              String.class,
              Param[].class });

      $method_isAlive_2 = PortaApplicativa.class
          .getMethod("isAlive", new Class[] { });

      $method_sendEvent_3 = PortaApplicativa.class
          .getMethod("sendEvent", new Class[] {
              String.class,
              Param[].class,
              DatiMessaggio.class });

    } catch (NoSuchMethodException nsmex) {
      throw new NoSuchMethodError("stub class initialization failed");
    }
  }

}

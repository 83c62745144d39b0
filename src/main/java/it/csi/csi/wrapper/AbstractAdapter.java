package it.csi.csi.wrapper;

import it.csi.csi.util.Param;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.util.Arrays;
import java.util.Properties;

/**
 * Adapter applicativo di una porta applicativa: la classe concreta, indicata nella
 * configurazione della PA, esegue i servizi.
 */
public abstract class AbstractAdapter {

  /** Properties di configurazione dell'adapter (lette dalla configurazione della PA). */
  protected Properties props;

  /**
   * The Properties are kept by reference, not copied.
   */
  public AbstractAdapter(Properties props) {
    this.props = props;
  }

  public abstract Param invokeSynch(String methodName, Param[] params) throws CSIException;

  /**
   * Ricerca, tra le interfacce implementate da srv, il metodo di nome methodName
   * i cui tipi dei parametri coincidono con i tipi dei Param indicati.
   * @return il metodo trovato, null se nessuno corrisponde
   */
  public static Method locateMethodInInterfaces(Remote srv, String methodName, Param[] params) {
    // A null params array matches a method with no parameters.
    Class[] types = new Class[params == null ? 0 : params.length];
    for (int i = 0; i < types.length; i++)
      types[i] = params[i].getType();
    // Only interfaces declared directly by srv's class are searched, not those of its
    // superclasses. getMethods adds the methods of their superinterfaces.
    for (Class interf : srv.getClass().getInterfaces()) {
      for (Method m : interf.getMethods()) {
        // Parameter types must match exactly and in order; the first match wins.
        if (m.getName().equals(methodName) && Arrays.equals(m.getParameterTypes(), types))
          return m;
      }
    }
    return null;
  }
}

package example;

import it.csi.csi.util.Param;
import it.csi.csi.wrapper.CSIException;
import it.csi.csi.wrapper.SystemException;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Adapter di test: registra i parametri di ogni chiamata; "eco" restituisce il primo, "guasto" fallisce
 * con SystemException, il resto somma come l'esempio.
 */
public class RecordingAdapter extends SommaAdapter {

  /**
   * Static so tests can read calls made on the instance the PA builds from its configuration;
   * tests clear it before each call they check.
   */
  public static final BlockingQueue<Param[]> CALLS = new LinkedBlockingQueue<Param[]>();

  public RecordingAdapter(Properties props) {
    super(props);
  }

  public Param invokeSynch(String methodName, Param[] params) throws CSIException {
    // A null list is recorded as an empty array, because the queue rejects null elements and tests
    // check length 0.
    CALLS.add(params == null ? new Param[0] : params);
    if ("eco".equals(methodName))
      return params == null ? null : params[0];
    if ("guasto".equals(methodName))
      throw new SystemException("servizio non disponibile");
    return super.invokeSynch(methodName, params);
  }
}

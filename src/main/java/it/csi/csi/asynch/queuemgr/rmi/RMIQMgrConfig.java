package it.csi.csi.asynch.queuemgr.rmi;

import it.csi.csi.asynch.queuemgr.QMgrConfig;

import java.util.Map;
import java.util.Properties;

/**
 * Configurazione di un queue manager RMI: aggiunge l'URL RMI (rmi://host:porta/nome) a cui si registra.
 */
public class RMIQMgrConfig extends QMgrConfig {

  private final String rmiString;

  public RMIQMgrConfig(String name, Properties jndiProps, String queueConnFactoryName, Map<String, String> queues,
      String counterName, int maxRetry, long retryDelay, String rmiString) {
    super(name, jndiProps, queueConnFactoryName, queues, counterName, maxRetry, retryDelay);
    this.rmiString = rmiString;
  }

  public String getRmiString() { return rmiString; }
}

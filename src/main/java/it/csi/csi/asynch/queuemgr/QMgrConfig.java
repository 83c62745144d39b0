package it.csi.csi.asynch.queuemgr;

import it.csi.csi.asynch.AsynchMgrConfig;

import java.util.Map;
import java.util.Properties;

/**
 * Configurazione di un queue manager (letta da QMgrConfigReader).
 */
public class QMgrConfig extends AsynchMgrConfig {

  /**
   * The name is passed to setAppContextName by QueueMgrBean, so it becomes the log context of that
   * bean.
   */
  private final String name;
  private final Properties jndiProps;
  private final String queueConnFactoryName;
  /**
   * Maps a PA name to the JNDI name of its queue. The map is kept as passed in, so later changes
   * by the caller show through getQueue.
   */
  private final Map<String, String> queues;
  private final String counterName;

  public QMgrConfig(String name, Properties jndiProps, String queueConnFactoryName, Map<String, String> queues,
      String counterName, int maxRetry, long retryDelay) {
    // Retry count and delay are held by the parent configuration.
    super(maxRetry, retryDelay);
    this.name = name;
    this.jndiProps = jndiProps;
    this.queueConnFactoryName = queueConnFactoryName;
    this.queues = queues;
    this.counterName = counterName;
  }

  public String getName() { return name; }
  /** properties JNDI per JMS; null se si usa il contesto di default */
  public Properties getJndiProps() { return jndiProps; }
  public String getQueueConnFactoryName() { return queueConnFactoryName; }
  /** nome JNDI della coda della PA indicata, null se non configurata */
  public String getQueue(String paName) { return queues.get(paName); }
  public String getCounterName() { return counterName; }
}

/*
 * Holds the settings of one pub-sub manager: its name, the JNDI properties and names used to look
 * up the JMS topic connection factory and topic, the counter name, and the retry limits handed to
 * AsynchMgrConfig. All fields are set once in the constructor.
 */
package it.csi.csi.asynch.pubsubmgr;

import it.csi.csi.asynch.AsynchMgrConfig;

import java.util.Properties;

/**
 * Configurazione di un pub-sub manager (letta da PSMgrConfigReader).
 */
public class PSMgrConfig extends AsynchMgrConfig {

  private final String name;
  private final Properties jndiProps;
  private final String topicConnectionFactoryName;
  private final String topicJndiName;
  private final String counterName;

  /**
   * Arguments are stored as given, with no null checks and no copy of jndiProps.
   */
  public PSMgrConfig(String name, Properties jndiProps, String topicConnectionFactoryName, String topicJndiName,
      String counterName, int maxRetry, long retryDelay) {
    super(maxRetry, retryDelay);
    this.name = name;
    this.jndiProps = jndiProps;
    this.topicConnectionFactoryName = topicConnectionFactoryName;
    this.topicJndiName = topicJndiName;
    this.counterName = counterName;
  }

  public String getName() { return name; }
  /** properties JNDI per JMS; null se si usa il contesto di default */
  public Properties getJndiProps() { return jndiProps; }
  public String getTopicConnectionFactoryName() { return topicConnectionFactoryName; }
  public String getTopicJndiName() { return topicJndiName; }
  public String getCounterName() { return counterName; }
}

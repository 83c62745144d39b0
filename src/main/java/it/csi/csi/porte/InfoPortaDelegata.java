/*
 * Serializable settings of a delegated port: its name, the addresses of the application port,
 * queue manager and pub-sub manager, and plug-in properties. The shown clients fill the address
 * fields with RMI URLs, a SOAP router address, or EJB home names, depending on the port type.
 */
package it.csi.csi.porte;

import java.io.Serializable;
import java.util.Properties;

/**
 * Configurazione di una porta delegata, fornita da chi la usa.
 */
public class InfoPortaDelegata implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String nome;
  private final String urlPortaApplicativa;
  private final String urlQueueManager;
  private final String urlPubSubManager;
  private final Properties properties;

  public InfoPortaDelegata(String nome, String urlPortaApplicativa, String urlQueueManager,
      String urlPubSubManager, Properties properties) {
    this.nome = nome;
    this.urlPortaApplicativa = urlPortaApplicativa;
    this.urlQueueManager = urlQueueManager;
    this.urlPubSubManager = urlPubSubManager;
    // A null argument becomes an empty Properties, so callers such as JaasClientEsempio can call
    // getProperty on the result without checking it for null.
    this.properties = properties != null ? properties : new Properties();
  }

  public String getNome() { return nome; }
  public String getUrlPortaApplicativa() { return urlPortaApplicativa; }
  public String getUrlQueueManager() { return urlQueueManager; }
  public String getUrlPubSubManager() { return urlPubSubManager; }
  /** properties del plug-in (mai null) */
  public Properties getProperties() { return properties; }
}

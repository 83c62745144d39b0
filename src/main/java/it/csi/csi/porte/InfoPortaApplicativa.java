/*
 * Serializable configuration of one application port: its name, the adapter class with its
 * properties, the FHInfo lists of the pre-chain and post-chain, and the listener and queue manager
 * URLs. Fields are set once by the constructor, and the arrays and Properties are kept without
 * copying, so a caller changing them later changes what the getters return.
 */
package it.csi.csi.porte;

import it.csi.csi.pfh.FHInfo;

import java.io.Serializable;
import java.util.Properties;

/**
 * Configurazione di una porta applicativa (letta da PAConfigReader).
 */
public class InfoPortaApplicativa implements Serializable {

  private static final long serialVersionUID = 1L;

  /** Configurazione dell'adapter: classe e properties. */
  public static class AdapterConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * A Class object rather than a name, so the adapter class is already loaded when this
     * configuration is built.
     */
    private final Class adapterClass;
    private final Properties properties;

    public AdapterConfig(Class adapterClass, Properties properties) {
      this.adapterClass = adapterClass;
      this.properties = properties;
    }

    public Class getAdapterClass() { return adapterClass; }
    public Properties getProperties() { return properties; }
  }

  private final String nome;
  private final AdapterConfig adapterConfig;
  private final FHInfo[] preFH;
  private final FHInfo[] postFH;
  private final String urlListener;
  private final String urlQueueManager;

  /**
   * No argument is checked, so any getter may return null when null was passed here.
   */
  public InfoPortaApplicativa(String nome, AdapterConfig adapterConfig, FHInfo[] preFH, FHInfo[] postFH,
      String urlListener, String urlQueueManager) {
    this.nome = nome;
    this.adapterConfig = adapterConfig;
    this.preFH = preFH;
    this.postFH = postFH;
    this.urlListener = urlListener;
    this.urlQueueManager = urlQueueManager;
  }

  public String getNome() { return nome; }
  public AdapterConfig getAdapterConfig() { return adapterConfig; }
  /** handler della pre-chain, null se non configurati */
  public FHInfo[] getPreFH() { return preFH; }
  /** handler della post-chain, null se non configurati */
  public FHInfo[] getPostFH() { return postFH; }
  public String getUrlListener() { return urlListener; }
  public String getUrlQueueManager() { return urlQueueManager; }
}

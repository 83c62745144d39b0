package it.csi.csi.util.xml;

import it.csi.csi.asynch.pubsubmgr.PSMgrConfig;
import it.csi.csi.util.log.Categories;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * Lettura della configurazione di un pub-sub manager (formato nel README):
 * <pre>
 * &lt;pubsub-manager name=".." connection-factory=".." topic=".." counter=".." max-retry="3" retry-delay="0"&gt;
 *   &lt;jndi&gt; &lt;property name="java.naming..." value=".."/&gt; &lt;/jndi&gt;
 * &lt;/pubsub-manager&gt;
 * </pre>
 * Restituisce null se la configurazione non e' leggibile o non e' completa.
 */
public class PSMgrConfigReader {

  /**
   * name, connection-factory and topic are required and counter is optional. max-retry and
   * retry-delay default to 0. A missing required attribute or a non-numeric number gives null for
   * the whole configuration.
   */
  public static PSMgrConfig read(InputStream is) {
    try {
      Element root = PAConfigReader.parse(is, "pubsub-manager");
      return new PSMgrConfig(PAConfigReader.required(root, "name"), QMgrConfigReader.jndiProps(root),
          PAConfigReader.required(root, "connection-factory"), PAConfigReader.required(root, "topic"),
          PAConfigReader.optional(root, "counter"), QMgrConfigReader.intAttr(root, "max-retry"),
          QMgrConfigReader.intAttr(root, "retry-delay"));
    } catch (Exception e) {
      Categories.CAT_CSI_CONFIG.error("Configurazione del pub-sub manager non valida: " + e);
      return null;
    }
  }
}

package it.csi.csi.util.xml;

import it.csi.csi.asynch.queuemgr.QMgrConfig;
import it.csi.csi.asynch.queuemgr.rmi.RMIQMgrConfig;
import it.csi.csi.util.log.Categories;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Lettura della configurazione di un queue manager (formato nel README):
 * <pre>
 * &lt;queue-manager name=".." connection-factory=".." counter=".." max-retry="3" retry-delay="0" rmi-url=".."&gt;
 *   &lt;jndi&gt; &lt;property name="java.naming..." value=".."/&gt; &lt;/jndi&gt;
 *   &lt;queue pa="nome PA" jndi-name="nome JNDI della coda"/&gt;
 * &lt;/queue-manager&gt;
 * </pre>
 * Con rmi-url restituisce un RMIQMgrConfig; null se la configurazione non e' leggibile o non e' completa.
 */
public class QMgrConfigReader {

  public static QMgrConfig read(String path) {
    try (InputStream is = new FileInputStream(path)) {
      return read(is);
    } catch (Exception e) {
      Categories.CAT_CSI_CONFIG.error("Impossibile leggere la configurazione del queue manager " + path + ": " + e);
      return null;
    }
  }

  public static QMgrConfig read(InputStream is) {
    try {
      Element root = PAConfigReader.parse(is, "queue-manager");
      Map<String, String> queues = new HashMap<String, String>();
      // queue elements are taken at any depth. Each needs pa and jndi-name, and a repeated pa
      // keeps the last jndi-name.
      NodeList list = root.getElementsByTagName("queue");
      for (int i = 0; i < list.getLength(); i++) {
        Element q = (Element) list.item(i);
        queues.put(PAConfigReader.required(q, "pa"), PAConfigReader.required(q, "jndi-name"));
      }
      String name = PAConfigReader.required(root, "name");
      Properties jndi = jndiProps(root);
      String qcf = PAConfigReader.required(root, "connection-factory");
      String counter = PAConfigReader.optional(root, "counter");
      int maxRetry = intAttr(root, "max-retry");
      long retryDelay = intAttr(root, "retry-delay");
      String rmiUrl = PAConfigReader.optional(root, "rmi-url");
      // The presence of rmi-url alone selects the RMI configuration.
      if (rmiUrl != null)
        return new RMIQMgrConfig(name, jndi, qcf, queues, counter, maxRetry, retryDelay, rmiUrl);
      return new QMgrConfig(name, jndi, qcf, queues, counter, maxRetry, retryDelay);
    } catch (Exception e) {
      Categories.CAT_CSI_CONFIG.error("Configurazione del queue manager non valida: " + e);
      return null;
    }
  }

  /** properties JNDI dell'elemento &lt;jndi&gt;, null se assente */
  static Properties jndiProps(Element root) {
    Element jndi = PAConfigReader.child(root, "jndi");
    // An absent jndi element gives null; an empty one gives empty Properties.
    return jndi == null ? null : PAConfigReader.properties(jndi);
  }

  /** attributo numerico, 0 se assente */
  static int intAttr(Element root, String attr) {
    String val = PAConfigReader.optional(root, attr);
    // Surrounding spaces are allowed, so " 3 " reads as 3. A non-numeric value throws
    // NumberFormatException, which makes read return null.
    return val == null ? 0 : Integer.parseInt(val.trim());
  }
}

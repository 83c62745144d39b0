/*
 * Builds an InfoPortaApplicativa from a configuration file or stream: it checks the root element,
 * loads the adapter class with its properties and the two handler chains, and reads the optional
 * URLs. Any failure, whether a parse error, a missing required attribute or an unknown class, is
 * logged to the CSI-Config category and becomes a null return. The package-private helpers parse,
 * child, properties, required and optional are shared with the queue-manager and pub-sub readers.
 */
package it.csi.csi.util.xml;

import it.csi.csi.pfh.FHInfo;
import it.csi.csi.porte.InfoPortaApplicativa;
import it.csi.csi.util.log.Categories;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Lettura della configurazione di una porta applicativa (formato nel README):
 * <pre>
 * &lt;porta-applicativa nome=".." url-listener="rmi://host:porta/nome" url-qmanager=".."&gt;
 *   &lt;adapter class=".."&gt; &lt;property name=".." value=".."/&gt; &lt;/adapter&gt;
 *   &lt;pre-function-handlers&gt; &lt;function-handler class=".."&gt; property* &lt;/function-handler&gt; &lt;/pre-function-handlers&gt;
 *   &lt;post-function-handlers&gt; ... &lt;/post-function-handlers&gt;
 * &lt;/porta-applicativa&gt;
 * </pre>
 * Restituisce null se la configurazione non e' leggibile o non e' completa.
 */
public class PAConfigReader {

  public static InfoPortaApplicativa read(String path) {
    // try-with-resources closes the file; only failures to open it get here, because read(is)
    // catches and logs its own errors.
    try (InputStream is = new FileInputStream(path)) {
      return read(is);
    } catch (Exception e) {
      Categories.CAT_CSI_CONFIG.error("Impossibile leggere la configurazione della PA " + path + ": " + e);
      return null;
    }
  }

  public static InfoPortaApplicativa read(InputStream is) {
    try {
      Element root = parse(is, "porta-applicativa");
      Element adapter = child(root, "adapter");
      InfoPortaApplicativa.AdapterConfig adapterCfg = new InfoPortaApplicativa.AdapterConfig(
          Class.forName(required(adapter, "class")), properties(adapter));
      return new InfoPortaApplicativa(required(root, "nome"), adapterCfg, handlers(root, "pre-function-handlers"),
          handlers(root, "post-function-handlers"), optional(root, "url-listener"), optional(root, "url-qmanager"));
    } catch (Exception e) {
      Categories.CAT_CSI_CONFIG.error("Configurazione della PA non valida: " + e);
      return null;
    }
  }

  private static FHInfo[] handlers(Element root, String chain) throws Exception {
    Element el = child(root, chain);
    // An absent chain element gives null, while a chain element with no function-handler gives an
    // empty array.
    if (el == null)
      return null;
    NodeList list = el.getElementsByTagName("function-handler");
    FHInfo[] fh = new FHInfo[list.getLength()];
    for (int i = 0; i < fh.length; i++) {
      Element curr = (Element) list.item(i);
      // Every handler must have a class attribute; if one lacks it, the whole configuration fails.
      fh[i] = new FHInfo(Class.forName(required(curr, "class")), properties(curr));
    }
    return fh;
  }

  /** documento XML di cui si verifica l'elemento radice */
  static Element parse(InputStream is, String rootName) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    Element root = dbf.newDocumentBuilder().parse(is).getDocumentElement();
    // The root name is compared exactly; the default factory is not namespace-aware, so a prefixed
    // root does not match.
    if (!root.getTagName().equals(rootName))
      throw new IllegalArgumentException("elemento radice atteso: " + rootName);
    return root;
  }

  /** primo elemento figlio con il nome indicato, null se assente */
  static Element child(Element parent, String name) {
    // getElementsByTagName searches descendants at any depth, so the first element with this name
    // in document order is returned even if it is nested deeper.
    NodeList list = parent.getElementsByTagName(name);
    return list.getLength() == 0 ? null : (Element) list.item(0);
  }

  /** properties date dagli elementi figli &lt;property name=".." value=".."/&gt; */
  static Properties properties(Element parent) {
    Properties props = new Properties();
    // Unlike child, only direct children are read; for a repeated name the later value wins, and a
    // missing value attribute is stored as "".
    NodeList list = parent.getChildNodes();
    for (int i = 0; i < list.getLength(); i++) {
      if (list.item(i) instanceof Element && ((Element) list.item(i)).getTagName().equals("property")) {
        Element p = (Element) list.item(i);
        props.setProperty(p.getAttribute("name"), p.getAttribute("value"));
      }
    }
    return props;
  }

  static String required(Element el, String attr) {
    // DOM getAttribute returns "" for a missing attribute, so absent and empty are treated alike;
    // a null element also counts as missing.
    if (el == null || el.getAttribute(attr).equals(""))
      throw new IllegalArgumentException("attributo mancante: " + attr);
    return el.getAttribute(attr);
  }

  static String optional(Element el, String attr) {
    // The element must not be null here; an empty or absent attribute becomes null.
    return el.getAttribute(attr).equals("") ? null : el.getAttribute(attr);
  }
}

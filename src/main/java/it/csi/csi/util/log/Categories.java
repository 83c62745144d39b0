package it.csi.csi.util.log;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 * Categorie di log del framework: una categoria log4j per ogni coppia
 * (contesto applicativo, categoria), di nome "categoria" oppure "categoria.contesto".
 */
public class Categories {

  public static final Category CAT_QMGR = getLogger(null, "QMGR");
  public static final Category CAT_CSI_CONFIG = getLogger(null, "CSI-Config");

  public static Category getLogger(String appContextName, String category) {
    // Category "QMGR" with context "app1" gives "QMGR.app1", a log4j child of "QMGR" that inherits
    // its settings.
    return Logger.getLogger(appContextName == null ? category : category + "." + appContextName);
  }
}

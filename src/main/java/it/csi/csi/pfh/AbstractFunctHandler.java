package it.csi.csi.pfh;

import java.util.Properties;

/**
 * Base dei function handler: conserva le properties configurate per l'handler (eventualmente null).
 */
public abstract class AbstractFunctHandler implements FunctHandler {

  protected Properties props;

  public AbstractFunctHandler(FHInfo info) {
    // info must not be null, though props itself may end up null.
    props = info.getProperties();
  }
}

package it.csi.csi.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Formattazione dei dati riportati nei log. */
public class LogFormatter {

  /**
   * A new formatter is made per call because SimpleDateFormat is not thread-safe. The default time
   * zone applies.
   */
  public static String formatDate(long millis) {
    return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(new Date(millis));
  }
}

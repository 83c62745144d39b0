package it.csi.csi.wrapper;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

/**
 * Eccezione base del framework CSI. Conserva, in forma testuale, classe e messaggio
 * dell'eccezione nidificata e il suo stack trace, cosi' che viaggino anche verso client
 * che non conoscono la classe originale.
 */
public class CSIException extends Exception implements Serializable {

  private static final long serialVersionUID = 1L;

  private String nestedExcClassName = null;
  private String nestedExcMsg = null;
  private String stackTraceMessage = null;

  public CSIException(String msg) {
    super(msg);
  }

  /**
   * The class name, message and stack trace of nested are captured as text at construction. A null
   * nested leaves all three null.
   */
  public CSIException(String msg, Throwable nested) {
    super(msg, nested);
    if (nested != null) {
      nestedExcClassName = nested.getClass().getName();
      nestedExcMsg = nested.getMessage();
      StringWriter sw = new StringWriter();
      nested.printStackTrace(new PrintWriter(sw));
      stackTraceMessage = sw.toString();
    }
  }

  /**
   * No cause is set and stackTraceMessage stays null; only the two texts are kept.
   */
  public CSIException(String msg, String nestedExcClassName, String nestedExcMsg) {
    super(msg);
    this.nestedExcClassName = nestedExcClassName;
    this.nestedExcMsg = nestedExcMsg;
  }

  public String getNestedExcClassName() { return nestedExcClassName; }
  public void setNestedExcClassName(String nestedExcClassName) { this.nestedExcClassName = nestedExcClassName; }

  public String getNestedExcMsg() { return nestedExcMsg; }
  public void setNestedExcMsg(String nestedExcMsg) { this.nestedExcMsg = nestedExcMsg; }

  public String getStackTraceMessage() { return stackTraceMessage; }
  public void setStackTraceMessage(String stackTraceMessage) { this.stackTraceMessage = stackTraceMessage; }
}

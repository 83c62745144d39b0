package it.csi.csi.asynch;

/** Errore di accesso alla tabella dei contatori di attivazione. */
public class AsynchMgrDAOException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * The SQLException is kept as cause; the message already names the operation and the table.
   */
  public AsynchMgrDAOException(String msg, Throwable cause) {
    super(msg, cause);
  }
}

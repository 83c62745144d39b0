/*
 * Keeps one attempt counter per (message id, target id) pair in an SQL table whose name is given
 * at construction, reached through a DataSource. Each public method opens its own connection,
 * binds the two ids through prepare, and turns any SQLException into an AsynchMgrDAOException
 * through error, which also logs it. incrAttempts creates the row on first use, getPrevAttempts
 * reads it and forget deletes it.
 */
package it.csi.csi.asynch;

import it.csi.csi.util.log.Categories;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * DAO dei contatori di attivazione dei messaggi asincroni: una riga per coppia
 * (messaggio, destinatario) con il numero di tentativi gia' effettuati.
 * Struttura della tabella: AsynchMgrDAO.sql.
 */
public class AsynchMgrDAO {

  private final DataSource ds;
  /**
   * The table name is pasted into every SQL string; only the two ids are bound as parameters.
   */
  private final String tableName;
  /**
   * Stays null until setAppContextName is called; error passes it to Categories.getLogger as it
   * is.
   */
  private String _acn = null;

  public AsynchMgrDAO(DataSource ds, String tableName) {
    this.ds = ds;
    this.tableName = tableName;
  }

  public void setAppContextName(String acn) { _acn = acn; }

  /** numero di tentativi gia' registrati, 0 se il messaggio non e' presente */
  public int getPrevAttempts(String msgId, String targetId) throws AsynchMgrDAOException {
    try (Connection conn = ds.getConnection();
         PreparedStatement ps = prepare(conn, "SELECT ATTEMPTS FROM " + tableName + " WHERE MSG_ID=? AND TARGET_ID=?",
             msgId, targetId);
         ResultSet rs = ps.executeQuery()) {
      // A missing pair reads as 0, the same as a pair that was never counted; only the first row
      // returned is read.
      return rs.next() ? rs.getInt(1) : 0;
    } catch (SQLException e) {
      throw error("lettura", e);
    }
  }

  public void incrAttempts(String msgId, String targetId) throws AsynchMgrDAOException {
    try (Connection conn = ds.getConnection()) {
      int rows;
      try (PreparedStatement ps = prepare(conn,
          "UPDATE " + tableName + " SET ATTEMPTS=ATTEMPTS+1 WHERE MSG_ID=? AND TARGET_ID=?", msgId, targetId)) {
        rows = ps.executeUpdate();
      }
      // When the update matched no row, the pair is new and is inserted with ATTEMPTS=1. Three
      // calls for the same pair yield 1, then 2, then 3. The update and the insert are two
      // separate statements.
      if (rows == 0) {
        try (PreparedStatement ps = prepare(conn,
            "INSERT INTO " + tableName + " (MSG_ID, TARGET_ID, ATTEMPTS) VALUES (?,?,1)", msgId, targetId)) {
          ps.executeUpdate();
        }
      }
    } catch (SQLException e) {
      throw error("incremento", e);
    }
  }

  public void forget(String msgId, String targetId) throws AsynchMgrDAOException {
    try (Connection conn = ds.getConnection();
         PreparedStatement ps = prepare(conn, "DELETE FROM " + tableName + " WHERE MSG_ID=? AND TARGET_ID=?",
             msgId, targetId)) {
      // Deleting a pair that has no row affects zero rows and raises no error.
      ps.executeUpdate();
    } catch (SQLException e) {
      throw error("cancellazione", e);
    }
  }

  /**
   * Binds by position, so every SQL string must put the MSG_ID placeholder first and the TARGET_ID
   * one second.
   */
  private PreparedStatement prepare(Connection conn, String sql, String msgId, String targetId) throws SQLException {
    PreparedStatement ps = conn.prepareStatement(sql);
    ps.setString(1, msgId);
    ps.setString(2, targetId);
    return ps;
  }

  /**
   * Logs, then returns the exception instead of throwing it, so callers write throw error(...); op
   * is the Italian noun placed in the message.
   */
  private AsynchMgrDAOException error(String op, SQLException e) {
    String msg = "Errore nella " + op + " del contatore di attivazioni (tabella " + tableName + "): " + e.getMessage();
    Categories.getLogger(_acn, "QMGR").error(msg, e);
    return new AsynchMgrDAOException(msg, e);
  }
}

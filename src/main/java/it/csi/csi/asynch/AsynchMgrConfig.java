package it.csi.csi.asynch;

/**
 * Configurazione comune dei manager asincroni: numero massimo di tentativi di consegna
 * e attesa tra un tentativo e il successivo.
 */
public class AsynchMgrConfig {

  /**
   * maxRetry is how many times retry() puts a failed message back on the queue before giving up.
   */
  private final int maxRetry;
  private final long retryDelay;

  public AsynchMgrConfig(int maxRetry, long retryDelay) {
    this.maxRetry = maxRetry;
    this.retryDelay = retryDelay;
  }

  public int getMaxRetry() { return maxRetry; }

  /** attesa in millisecondi; 0 lascia la gestione dell'attesa al server JMS */
  public long getRetryDelay() { return retryDelay; }
}

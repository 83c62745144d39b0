/*
 * Serializable holder for one queued asynchronous call (PA name, method, arguments and the JMS
 * message id as requestId), so it can be returned over RMI.
 */
package it.csi.csi.asynch.queuemgr.rmi;

import it.csi.csi.util.Param;

import java.io.Serializable;

public class CallQueueItem implements Serializable {
  private static final long serialVersionUID = 970956264564033856L;
  public String paName;
  public String methodName;
  public Param[] param;
  public String requestId;

  public CallQueueItem(String paName, String methodName, Param[] param, String requestId) {
    this.paName = paName;
    this.methodName = methodName;
    this.param = param;
    this.requestId = requestId;
  }
  
  /**
   * Joins the Param values with no separator: paName "pa", methodName "m" and values "1", "2" give
   * "pa.m:12".
   */
  public String toString() {
    String s=paName+"."+methodName+":";
    for(int i=0;i<param.length;i++) 
      s += param[i].getValue();

    return s;
  }
  
}

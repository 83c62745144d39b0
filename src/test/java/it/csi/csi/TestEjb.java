package it.csi.csi;

import example.EjbHost;
import it.csi.csi.util.Param;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

/** Supporto ai test EJB: container OpenEJB avviato una volta per JVM, accesso diretto al broker. */
public class TestEjb {

  private static boolean started = false;

  /**
   * Guarded by the class lock, so the container starts once per JVM. started is set only after
   * start() returns, so a failed start is tried again by the next caller.
   */
  public static synchronized void container() throws Exception {
    if (!started)
      EjbHost.start();
    started = true;
  }

  static Connection broker() throws Exception {
    // create=false attaches to the broker already running in this JVM rather than creating an
    // empty one.
    Connection conn = new ActiveMQConnectionFactory("vm://localhost?create=false").createConnection();
    // Without start(), consumers on this connection would receive nothing.
    conn.start();
    return conn;
  }

  /** riceve (entro 10 s) un messaggio dalla coda fisica indicata */
  public static ObjectMessage receive(String queue) throws Exception {
    try (Connection conn = broker()) {
      Session s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
      MessageConsumer consumer = s.createConsumer(s.createQueue(queue));
      // Returns null if no message arrives within 10 s; the cast lets null through.
      return (ObjectMessage) consumer.receive(10000);
    }
  }

  /** pubblica sul topic fisico una chiamata come la scrive il pub-sub manager */
  public static void publish(String topic, String methodName, Param[] params) throws Exception {
    try (Connection conn = broker()) {
      Session s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
      Destination dest = s.createTopic(topic);
      ObjectMessage msg = s.createObjectMessage(params);
      // The methodname and asynchtype="event" properties mark the message as a published event
      // call.
      msg.setStringProperty("methodname", methodName);
      msg.setStringProperty("asynchtype", "event");
      s.createProducer(dest).send(msg);
    }
  }
}

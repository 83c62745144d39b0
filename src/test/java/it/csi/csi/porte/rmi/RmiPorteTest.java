/*
 * Starts an RMI queue manager and an RMI PA through their main methods, on loopback and a free
 * port, then looks both up by URL. The queue manager maps PA names to JMS queues on a
 * non-persistent in-VM ActiveMQ broker named "rmitest". Calls put on a queue reach the PA
 * registered for it, whose RecordingAdapter records them in a shared queue that the tests poll.
 * The tests also cover polling of pending calls and the SOAP-side adapters that forward to RMI.
 */
package it.csi.csi.porte.rmi;

import static org.junit.Assert.*;

import example.RecordingAdapter;
import it.csi.csi.TestSupport;
import it.csi.csi.asynch.queuemgr.rmi.CallQueueItem;
import it.csi.csi.asynch.queuemgr.rmi.QMSoapToRMIAdapter;
import it.csi.csi.asynch.queuemgr.rmi.RMIQMgrService;
import it.csi.csi.asynch.queuemgr.rmi.RMIQMgrServiceImpl;
import it.csi.csi.porte.InfoPortaApplicativa;
import it.csi.csi.porte.PortaApplicativa;
import it.csi.csi.porte.soap.PASoapToRMIAdapter;
import it.csi.csi.util.DatiMessaggio;
import it.csi.csi.util.Param;
import it.csi.csi.wrapper.ConfigException;
import it.csi.csi.wrapper.SystemException;
import it.csi.csi.wrapper.UserException;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerRegistry;
import org.junit.BeforeClass;
import org.junit.Test;

/** Queue manager e porta applicativa RMI avviati dai loro main, come da README. */
public class RmiPorteTest {

  static String base;
  static RMIQMgrService qmgr;
  static PortaApplicativa pa;

  static final Param[] DUE_E_TRE = { new Param("a", Integer.class, 2, null), new Param("b", Integer.class, 3, null) };

  @BeforeClass
  public static void start() throws Exception {
    TestSupport.rmiOnLoopback();
    base = "rmi://127.0.0.1:" + TestSupport.freePort() + "/";
    // Each queue element binds a PA name to a JNDI queue; prefetchSize=0 on "poll.calls" makes a
    // consumer pull one message per receive instead of buffering several, so unread calls stay
    // available to later polls.
    RMIQMgrServiceImpl.main(new String[] { TestSupport.file(
        "<queue-manager name='qmgr' rmi-url='" + base + "qmgr' connection-factory='QueueConnectionFactory'><jndi>"
        + "<property name='java.naming.factory.initial' value='org.apache.activemq.jndi.ActiveMQInitialContextFactory'/>"
        + "<property name='java.naming.provider.url' value='vm://rmitest?broker.persistent=false&amp;broker.useJmx=false'/>"
        + "<property name='queue.jms/Somma' value='somma.calls'/><property name='queue.jms/Poll' value='poll.calls?consumer.prefetchSize=0'/>"
        + "</jndi><queue pa='somma' jndi-name='jms/Somma'/><queue pa='poll' jndi-name='jms/Poll'/></queue-manager>") });
    // The PA's configuration includes the queue manager URL; the queued-call test relies on the PA
    // receiving calls for "somma" before any explicit registration.
    PortaApplicativaRMI.main(new String[] { paConfig() });
    qmgr = (RMIQMgrService) Naming.lookup(base + "qmgr");
    pa = (PortaApplicativa) Naming.lookup(base + "somma");
  }

  static String paConfig() throws Exception {
    return TestSupport.file("<porta-applicativa nome='somma' url-listener='" + base + "somma' url-qmanager='" + base
        + "qmgr'><adapter class='example.RecordingAdapter'/></porta-applicativa>");
  }

  /**
   * Copies the params and appends a DatiMessaggio named "datiMsg"; with DUE_E_TRE this gives 3
   * params, and the DatiMessaggio is at index 2.
   */
  static Param[] conDatiMsg(Param... params) {
    Param[] all = java.util.Arrays.copyOf(params, params.length + 1);
    all[params.length] = new Param("datiMsg", DatiMessaggio.class, new DatiMessaggio(), null);
    return all;
  }

  @Test
  public void paAnswersThroughPregeneratedStub() throws Exception {
    // The lookup yields the pregenerated stub class rather than a dynamic proxy.
    assertTrue(pa instanceof PortaApplicativaRMI_Stub);
    assertEquals(5, pa.invokeSynch("somma", DUE_E_TRE).getValue());
    assertTrue(pa.isAlive());
    try {
      pa.invokeSynch("somma", new Param[] { new Param("a", String.class, "x", null) });
      fail();
    } catch (UserException ue) {
      assertEquals("Parametro non intero: a", ue.getMessage());
    }
  }

  @Test(expected = ConfigException.class)
  public void paWithoutConfigurationRefusesCalls() throws Exception {
    // A PA built without configuration rejects any call with ConfigException.
    new PortaApplicativaRMI().invokeSynch("somma", DUE_E_TRE);
  }

  @Test
  public void queuedCallReachesRegisteredPaUntilRemoved() throws Exception {
    RecordingAdapter.CALLS.clear();
    // putCall returns the message id, which must match the id in the DatiMessaggio the PA
    // receives.
    String id = qmgr.putCall("somma", "somma", conDatiMsg(DUE_E_TRE));
    Param[] received = RecordingAdapter.CALLS.poll(20, TimeUnit.SECONDS);
    assertEquals(3, received.length);
    assertEquals(3, received[1].getValue());
    assertEquals(id, ((DatiMessaggio) received[2].getValue()).getIdMessaggio());

    // After unregistering, a new call stays in the queue, and nothing is delivered within 2
    // seconds.
    qmgr.removePortaApplicativaLtr(pa);
    qmgr.putCall("somma", "somma", conDatiMsg(DUE_E_TRE));
    assertNull(RecordingAdapter.CALLS.poll(2, TimeUnit.SECONDS));
    qmgr.addPortaApplicativaLtr("somma", pa); // la chiamata rimasta in coda arriva alla nuova registrazione
    assertNotNull(RecordingAdapter.CALLS.poll(20, TimeUnit.SECONDS));
  }

  @Test
  public void pollTakesPendingCallsOfThatPaAndMethod() throws Exception {
    // Baseline client count, used to check that polling leaves no connection open.
    Broker broker = BrokerRegistry.getInstance().lookup("rmitest").getBroker();
    int connessioni = broker.getClients().length;
    // On an empty queue, pollCall returns null instead of blocking.
    assertNull(qmgr.pollCall("poll", "somma"));
    String first = qmgr.putCall("poll", "somma", DUE_E_TRE);
    qmgr.putCall("poll", "altro", DUE_E_TRE);
    qmgr.putCall("poll", "somma", DUE_E_TRE);
    // pollCall takes the oldest call matching both PA and method, skipping "altro"; its params are
    // the 2 that were put.
    CallQueueItem item = qmgr.pollCall("poll", "somma");
    assertEquals(first, item.requestId);
    assertEquals(2, item.param.length);
    // One "somma" call remains; a second pollAllCalls then returns null rather than an empty
    // array.
    assertEquals(1, qmgr.pollAllCalls("poll", "somma").length);
    assertNull(qmgr.pollAllCalls("poll", "somma"));
    // The "altro" call is still queued after the "somma" calls were taken.
    assertEquals("altro", qmgr.pollAllCalls("poll", "altro")[0].methodName);
    assertEquals(connessioni, broker.getClients().length); // nessuna connessione lasciata aperta
  }

  @Test(expected = RemoteException.class)
  public void putCallForPaWithoutQueueFails() throws Exception {
    // No queue is configured for "nessuna", so putCall fails with RemoteException.
    qmgr.putCall("nessuna", "somma", DUE_E_TRE);
  }

  @Test
  public void soapSideAdaptersForwardToRmi() throws Exception {
    RecordingAdapter.CALLS.clear();
    assertEquals(5, adapter(base + "somma").invokeSynch("somma", DUE_E_TRE).getValue());
    adapter(base + "somma").invokeAsynch("somma", DUE_E_TRE, new DatiMessaggio());
    // The synchronous call was recorded first, so the untimed poll finds its 2 params; the
    // asynchronous delivery arrives later with 3.
    assertEquals(2, RecordingAdapter.CALLS.poll().length);
    assertEquals(3, RecordingAdapter.CALLS.poll(5, TimeUnit.SECONDS).length);
    // The SOAP-to-RMI queue manager adapter returns an id starting with "ID:", and the call can
    // then be polled with its 2 params.
    assertTrue(new QMSoapToRMIAdapter(base + "qmgr").putCall("poll", "soap", DUE_E_TRE).startsWith("ID:"));
    assertEquals(2, qmgr.pollCall("poll", "soap").param.length);
    try {
      // Nothing is bound at that URL, so the adapter raises SystemException.
      adapter(base + "nessuna").invokeSynch("somma", DUE_E_TRE);
      fail();
    } catch (SystemException expected) {
    }
    try {
      // A URL whose scheme is not rmi is rejected as ConfigException.
      adapter("xyz://127.0.0.1/somma").invokeSynch("somma", DUE_E_TRE);
      fail();
    } catch (ConfigException expected) {
    }
  }

  /**
   * Adapter whose only property, "url", is the RMI URL of the PA.
   */
  static PASoapToRMIAdapter adapter(String url) {
    Properties props = new Properties();
    props.setProperty("url", url);
    return new PASoapToRMIAdapter(new InfoPortaApplicativa("somma",
        new InfoPortaApplicativa.AdapterConfig(PASoapToRMIAdapter.class, props), null, null, null, null));
  }
}

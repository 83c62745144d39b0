/*
 * Exercises the core EJB beans in an embedded container that is started once per class, driving
 * delegated ports from EjbHost through synchronous calls, asynchronous calls, events and a
 * SOAP-to-EJB adapter. The PA side records each delivered call in RecordingAdapter.CALLS, a queue
 * shared by all tests, so tests that read it clear it first and then poll with a timeout. Receipts
 * and exceptions sent back to the caller are read from the "somma.risposte" destination through
 * TestEjb.receive. Retry counters live in an in-memory HSQLDB table, which the DAO tests open
 * directly.
 */
package it.csi.csi.porte.ejb;

import static org.junit.Assert.*;

import example.EjbHost;
import example.RecordingAdapter;
import it.csi.csi.TestEjb;
import it.csi.csi.asynch.AsynchMgrDAO;
import it.csi.csi.asynch.queuemgr.ejb.QueueListenerBean;
import it.csi.csi.porte.InfoPortaApplicativa;
import it.csi.csi.porte.InfoPortaDelegata;
import it.csi.csi.porte.soap.PASoapToEJBAdapter;
import it.csi.csi.util.DatiMessaggio;
import it.csi.csi.util.Param;
import it.csi.csi.wrapper.CSIException;
import it.csi.csi.wrapper.UnrecoverableException;
import it.csi.csi.wrapper.UserException;

import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.jms.ObjectMessage;
import javax.security.auth.Subject;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.command.ActiveMQObjectMessage;
import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

/** Bean EJB del nucleo in OpenEJB embedded, con il deployment di example/resources/META-INF/ejb-jar.xml. */
public class EjbSideTest {

  /**
   * Two Integer params, 2 and 3; the "somma" operation returns their sum, 5, which most
   * synchronous assertions check.
   */
  static final Param[] DUE_E_TRE = { new Param("a", Integer.class, 2, null), new Param("b", Integer.class, 3, null) };

  @BeforeClass
  public static void start() throws Exception {
    // Brings up the embedded container before any port is built, once for the whole class.
    TestEjb.container();
  }

  /**
   * Arguments must come in key, value pairs; props() with no arguments yields empty properties.
   */
  static Properties props(String... kv) {
    Properties p = new Properties();
    for (int i = 0; i < kv.length; i += 2)
      p.setProperty(kv[i], kv[i + 1]);
    return p;
  }

  static Param[] nextCall() throws InterruptedException {
    // Waits up to 20 seconds for the next call the PA recorded and returns null on timeout, so
    // callers either assert non-null or dereference the result.
    return RecordingAdapter.CALLS.poll(20, TimeUnit.SECONDS);
  }

  /**
   * A DatiMessaggio carrying only the outcome flag; in these tests 1 yields a receipt notice, 2 an
   * exception notice, 3 both, and 0 is used where no notice is checked.
   */
  static DatiMessaggio flg(int flgEsito) {
    DatiMessaggio dm = new DatiMessaggio();
    dm.setFlgEsito(flgEsito);
    return dm;
  }

  /** porta delegata che annota il Subject con cui viene eseguita la chiamata */
  static class SubjectPD extends PortaDelegataEJB {
    /**
     * Subject found on the access-control context during the JAAS callback; stays null if the call
     * did not run under a Subject.
     */
    Subject seen;
    SubjectPD(InfoPortaDelegata info) { super(info); }
    /**
     * Captures the Subject before delegating, so a test can check whether the call ran under the
     * plugin's login.
     */
    public Param invokeSynch_JAASCallback(String methodName, Param[] param) throws CSIException {
      seen = Subject.getSubject(AccessController.getContext());
      return super.invokeSynch_JAASCallback(methodName, param);
    }
  }

  @Test
  public void invokeSynchReachesPaBeanAndReturnsItsExceptions() throws Exception {
    // The synchronous path reaches the PA bean, and the sum of 2 and 3 comes back as 5.
    assertEquals(5, EjbHost.portaDelegata(props()).invokeSynch("somma", DUE_E_TRE).getValue());
    try {
      // A String param makes the adapter throw a UserException, which reaches the caller with the
      // same class and message.
      EjbHost.portaDelegata(props()).invokeSynch("somma", new Param[] { new Param("a", String.class, "x", null) });
      fail();
    } catch (UserException ue) {
      assertEquals("Parametro non intero: a", ue.getMessage());
    }
  }

  @Test
  public void staleHomeIsLookedUpAgain() throws Exception {
    PortaDelegataEJB pd = EjbHost.portaDelegata(props());
    // Replaces the cached home with a proxy whose every method throws RemoteException; the call
    // must still return 5, so the port has to drop the stale home and look it up again.
    pd.paHome = (PortaApplicativaHome) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] { PortaApplicativaHome.class }, (proxy, method, args) -> { throw new RemoteException("server riavviato"); });
    assertEquals(5, pd.invokeSynch("somma", DUE_E_TRE).getValue());
  }

  @Test
  public void jaasPluginRunsTheCallAsItsSubject() throws Exception {
    // Wraps the info of a port configured with the example JAAS client class and a user, so the
    // override can observe the Subject.
    SubjectPD pd = new SubjectPD(EjbHost.portaDelegata(props("csi.auth.jaas.client.class", "example.JaasClientEsempio",
        "csi.auth.jaas.user", "mario")).getInfo());
    assertEquals(5, pd.invokeSynch("somma", DUE_E_TRE).getValue());
    // The first principal of the Subject must carry the configured user name.
    assertEquals("mario", pd.seen.getPrincipals().iterator().next().getName());
    try {
      // A class that loads but is not a JAAS client plugin is reported as UnrecoverableException.
      EjbHost.portaDelegata(props("csi.auth.jaas.client.class", "java.lang.String")).invokeSynch("somma", DUE_E_TRE);
      fail();
    } catch (UnrecoverableException expected) {
    }
    // A class that cannot be found behaves differently: the call goes ahead without JAAS, so no
    // Subject is seen.
    SubjectPD noJaas = new SubjectPD(EjbHost.portaDelegata(props("csi.auth.jaas.client.class", "no.Such")).getInfo());
    assertEquals(5, noJaas.invokeSynch("somma", DUE_E_TRE).getValue());
    assertNull(noJaas.seen);
  }

  @Test
  public void invokeAsynchDeliversAndSendsRequestedNotices() throws Exception {
    RecordingAdapter.CALLS.clear();
    // The returned id must equal the message id in the third param the PA receives, after the two
    // original params.
    String id = EjbHost.portaDelegata(props()).invokeAsynch("eco", DUE_E_TRE, flg(1));
    Param[] received = nextCall();
    assertEquals(3, received.length);
    assertEquals(id, ((DatiMessaggio) received[2].getValue()).getIdMessaggio());
    // With flag 1 the receipt arrives with methodname "<method>Received" and paname
    // "somma-response", and its first param correlates to the original id.
    ObjectMessage notice = TestEjb.receive("somma.risposte");
    assertEquals("ecoReceived", notice.getStringProperty("methodname"));
    assertEquals("somma-response", notice.getStringProperty("paname"));
    assertEquals(id, ((DatiMessaggio) ((Param[]) notice.getObject())[0].getValue()).getIdCorrelazione());

    // With flag 2 the String param fails in "somma", and the notice carries the UserException
    // object itself.
    EjbHost.portaDelegata(props()).invokeAsynch("somma", new Param[] { new Param("a", String.class, "x", null) }, flg(2));
    notice = TestEjb.receive("somma.risposte");
    assertEquals("sommaException", notice.getStringProperty("methodname"));
    assertEquals(UserException.class, ((Param[]) notice.getObject())[0].getValue().getClass());
  }

  @Test
  public void messageWithoutDatiMessaggioIsOnlyLogged() throws Exception {
    ActiveMQObjectMessage msg = new ActiveMQObjectMessage();
    // A payload with no DatiMessaggio param; the test passes only if onMessage returns without
    // throwing.
    msg.setObject(new Param[0]);
    new QueueListenerBean().onMessage(msg); // nessuna eccezione verso il container
  }

  @Test
  public void managersCloseTheirConnections() throws Exception {
    RecordingAdapter.CALLS.clear();
    // Warm-up send, so that connections opened on first use are already part of the baseline
    // count.
    EjbHost.portaDelegata(props()).sendEvent("eco", DUE_E_TRE, new DatiMessaggio());
    Broker broker = BrokerRegistry.getInstance().lookup("localhost").getBroker();
    int connessioni = broker.getClients().length;
    for (int i = 0; i < 3; i++) {
      EjbHost.portaDelegata(props()).invokeAsynch("eco", DUE_E_TRE, flg(0));
      EjbHost.portaDelegata(props()).sendEvent("eco", DUE_E_TRE, new DatiMessaggio());
    }
    // After three more asynchronous calls and three events, the client count must not have grown,
    // so each send closes the connections it opens.
    assertTrue(broker.getClients().length <= connessioni);
    // Seven deliveries are drained: the warm-up event, 3 asynchronous calls and 3 events.
    for (int i = 0; i < 7; i++) // le chiamate sono consegnate alla PA
      assertNotNull(nextCall());
  }

  @Test
  public void sendEventReachesPaThroughTopicListener() throws Exception {
    RecordingAdapter.CALLS.clear();
    String id = EjbHost.portaDelegata(props()).sendEvent("eco", DUE_E_TRE, new DatiMessaggio());
    // The id returned by sendEvent equals the message id in the third param delivered to the PA.
    assertEquals(id, ((DatiMessaggio) nextCall()[2].getValue()).getIdMessaggio());
  }

  @Test
  public void pubSubListenerAlsoWorksWithQueueManager() throws Exception {
    RecordingAdapter.CALLS.clear();
    // Publishes directly on "eventi-qm" with a DatiMessaggio already in the second position, and
    // the PA receives exactly 2 params, so nothing is appended on this path.
    TestEjb.publish("eventi-qm", "eco", new Param[] { DUE_E_TRE[0], new Param("d", DatiMessaggio.class, new DatiMessaggio(), null) });
    assertEquals(2, nextCall().length);
  }

  @Test
  public void systemExceptionIsRetriedUpToMaxRetryThenForgotten() throws Exception {
    RecordingAdapter.CALLS.clear();
    // "guasto" makes the PA fail, and flag 3 requests both receipt and exception notices.
    String id = EjbHost.portaDelegata(props()).invokeAsynch("guasto", DUE_E_TRE, flg(3));
    for (int i = 0; i <= 2; i++) // max-retry="2": primo tentativo e due riconsegne
      assertNotNull(nextCall());
    // After the third delivery, nothing more arrives within 3 seconds.
    assertNull(RecordingAdapter.CALLS.poll(3, TimeUnit.SECONDS));
    // Once the retries are used up, the counter for this message and PA is removed, so it reads 0.
    assertEquals(0, dao().getPrevAttempts(id, "somma"));
    // ricevuta ed eccezione richieste: all'ultimo tentativo il mittente riceve l'eccezione
    assertEquals("guastoException", TestEjb.receive("somma.risposte").getStringProperty("methodname"));
  }

  /**
   * Opens the in-memory HSQLDB database "counters" as user "sa"; in-memory databases with the same
   * name in one JVM are shared, so this DAO sees the counters the container writes to
   * ASYNCH_COUNTERS.
   */
  static AsynchMgrDAO dao() {
    JDBCDataSource ds = new JDBCDataSource();
    ds.setUrl("jdbc:hsqldb:mem:counters");
    ds.setUser("sa");
    return new AsynchMgrDAO(ds, "ASYNCH_COUNTERS");
  }

  @Test
  public void daoCountsAndForgetsAttempts() throws Exception {
    AsynchMgrDAO dao = dao();
    // Counters are keyed by message id and target; a pair never incremented reads 0.
    assertEquals(0, dao.getPrevAttempts("m", "t"));
    dao.incrAttempts("m", "t");
    dao.incrAttempts("m", "t");
    dao.incrAttempts("m", "altro");
    assertEquals(2, dao.getPrevAttempts("m", "t"));
    // forget removes only the ("m", "t") pair, so ("m", "altro") stays at 1.
    dao.forget("m", "t");
    assertEquals(0, dao.getPrevAttempts("m", "t"));
    assertEquals(1, dao.getPrevAttempts("m", "altro"));
  }

  @Test
  public void paSoapToEjbAdapterReachesPaBean() throws Exception {
    // The local OpenEJB JNDI factory, the remote and home classes and the JNDI name tell the
    // adapter how to reach the PA bean.
    Properties p = props("java.naming.factory.initial", "org.apache.openejb.core.LocalInitialContextFactory",
        "remote-class", "it.csi.csi.porte.ejb.PortaApplicativaEJB", "home-class",
        "it.csi.csi.porte.ejb.PortaApplicativaHome", "jndi-name", "PortaApplicativaRemoteHome");
    PASoapToEJBAdapter adapter = new PASoapToEJBAdapter(new InfoPortaApplicativa("somma",
        new InfoPortaApplicativa.AdapterConfig(PASoapToEJBAdapter.class, p), null, null, null, null));
    assertEquals(5, adapter.invokeSynch("somma", DUE_E_TRE).getValue());
    RecordingAdapter.CALLS.clear();
    // An asynchronous call through the adapter reaches the PA with 3 params: the two originals
    // plus one appended param.
    adapter.invokeAsynch("eco", DUE_E_TRE, new DatiMessaggio());
    assertEquals(3, nextCall().length);
  }
}

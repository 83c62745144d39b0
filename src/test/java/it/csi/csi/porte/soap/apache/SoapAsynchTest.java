/*
 * Runs the embedded EJB container and Jetty serving example/webapp, then builds SOAP delegated
 * ports whose queue manager and pub/sub manager URLs are the router followed by ";urn:qmgr" and
 * ";urn:psmgr". Asynchronous calls and events go through those SOAP services to the container,
 * which delivers them to the PA recorded by RecordingAdapter.CALLS.
 */
package it.csi.csi.porte.soap.apache;

import static org.junit.Assert.*;

import example.RecordingAdapter;
import example.SoapBridge;
import it.csi.csi.TestEjb;
import it.csi.csi.TestSupport;
import it.csi.csi.porte.InfoPortaDelegata;
import it.csi.csi.util.DatiMessaggio;
import it.csi.csi.util.Param;
import it.csi.csi.wrapper.UnrecoverableException;

import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Chiamate asincrone ed eventi di PortaDelegataSoap verso i servizi urn:qmgr e urn:psmgr (OpenEJB e Jetty insieme). */
public class SoapAsynchTest {

  static Server jetty;
  static String router;
  static final Param[] PARAMS = { new Param("a", Integer.class, 2, null) };

  @BeforeClass
  public static void start() throws Exception {
    TestEjb.container();
    int port = TestSupport.freePort();
    jetty = SoapBridge.start(port, "example/webapp");
    router = "http://127.0.0.1:" + port + "/soap/servlet/rpcrouter";
  }

  @AfterClass
  public static void stop() throws Exception {
    jetty.stop();
  }

  static PortaDelegataSoap pd(String nome) {
    // The same router serves synchronous, queue and pub/sub calls, told apart by the URN after the
    // semicolon.
    return new PortaDelegataSoap(new InfoPortaDelegata(nome, router, router + ";urn:qmgr", router + ";urn:psmgr", null));
  }

  /**
   * Waits up to 20 seconds and reads the message id from the last param delivered; a timeout
   * yields null and so fails the test.
   */
  static String idRicevuto() throws InterruptedException {
    Param[] call = RecordingAdapter.CALLS.poll(20, TimeUnit.SECONDS);
    return ((DatiMessaggio) call[call.length - 1].getValue()).getIdMessaggio();
  }

  @Test
  public void invokeAsynchReachesPaThroughQueueManagerService() throws Exception {
    RecordingAdapter.CALLS.clear();
    String id = pd("somma").invokeAsynch("eco", PARAMS, new DatiMessaggio());
    // The queue manager service returns an id starting with "ID:", which must match the id the PA
    // receives.
    assertTrue(id.startsWith("ID:"));
    assertEquals(id, idRicevuto());
  }

  @Test
  public void sendEventReachesPaThroughPubSubManagerService() throws Exception {
    RecordingAdapter.CALLS.clear();
    String id = pd("somma").sendEvent("eco", PARAMS, new DatiMessaggio());
    assertEquals(id, idRicevuto());
  }

  @Test
  public void faultFromServiceIsUnrecoverable() throws Exception {
    try {
      // No queue exists for "nessuna", so the service answers with a SOAP fault, raised as
      // UnrecoverableException with the fault code at the start of its message.
      pd("nessuna").invokeAsynch("eco", PARAMS, new DatiMessaggio());
      fail();
    } catch (UnrecoverableException ue) {
      assertTrue(ue.getMessage(), ue.getMessage().startsWith("SOAP FAULT:SOAP-ENV:Server,"));
    }
  }
}

/*
 * Starts an RMI PA in this process on a free loopback port, copies web.xml and the service
 * descriptor from example/webapp into a temporary directory with the PA URL substituted, and
 * serves them with Jetty. Delegated SOAP ports call the "urn:<name>" service through rpcrouter,
 * which forwards to the RMI PA. A request log collects each request's Authorization header into
 * AUTH for the connection-property test. Fault-detail decoding into CSIException classes is also
 * tested, both through a real fault and through a hand-built detail element.
 */
package it.csi.csi.porte.soap.apache;

import static org.junit.Assert.*;

import example.SoapBridge;
import it.csi.csi.TestSupport;
import it.csi.csi.porte.InfoPortaDelegata;
import it.csi.csi.porte.rmi.PortaApplicativaRMI;
import it.csi.csi.util.DatiMessaggio;
import it.csi.csi.util.Param;
import it.csi.csi.util.xml.PAConfigReader;
import it.csi.csi.wrapper.CSIException;
import it.csi.csi.wrapper.ConfigException;
import it.csi.csi.wrapper.UnrecoverableException;
import it.csi.csi.wrapper.UserException;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.Naming;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Web application di example/webapp in Jetty, con la PA RMI nello stesso processo. */
public class SoapBridgeTest {

  static Server jetty;
  static String router;
  static String paUrl;
  static PortaApplicativaRMI pa;
  /**
   * Copy-on-write list, because Jetty's request log appends from server threads while the test
   * thread reads it.
   */
  static final List<String> AUTH = new CopyOnWriteArrayList<String>();

  @BeforeClass
  public static void start() throws Exception {
    TestSupport.rmiOnLoopback();
    paUrl = "rmi://127.0.0.1:" + TestSupport.freePort() + "/somma";
    pa = new PortaApplicativaRMI(PAConfigReader.read(TestSupport.file("<porta-applicativa nome='somma' url-listener='"
        + paUrl + "'><adapter class='example.RecordingAdapter'/></porta-applicativa>")));
    Path webapp = Files.createTempDirectory("webapp");
    for (String f : new String[] { "WEB-INF/web.xml", "WEB-INF/servicedef-somma.xml" }) {
      Files.createDirectories(webapp.resolve(f).getParent());
      String text = new String(Files.readAllBytes(Paths.get("example/webapp", f)), "UTF-8");
      // The copied descriptors point at this run's PA URL instead of the default registry port.
      text = text.replace("rmi://localhost:1099/somma", paUrl);
      Files.write(webapp.resolve(f), text.getBytes("UTF-8"));
    }
    int port = TestSupport.freePort();
    jetty = SoapBridge.start(port, webapp.toString());
    // Every request adds its Authorization header as a string, or "null" when the header is
    // absent.
    jetty.setRequestLog((req, resp) -> AUTH.add(String.valueOf(req.getHeader("Authorization"))));
    router = "http://127.0.0.1:" + port + "/soap/servlet/rpcrouter";
  }

  @AfterClass
  public static void stop() throws Exception {
    jetty.stop();
  }

  /**
   * Properties are built from key, value pairs; the port has no queue or pub/sub URL.
   */
  static PortaDelegataSoap pd(String nome, String url, String... props) {
    Properties p = new Properties();
    for (int i = 0; i < props.length; i += 2)
      p.setProperty(props[i], props[i + 1]);
    return new PortaDelegataSoap(new InfoPortaDelegata(nome, url, null, null, p));
  }

  @Test
  public void installerDeploysDescriptorsAndListsThemEscaped() throws Exception {
    // The "\\A" delimiter makes the Scanner return the whole page as one token.
    String page = new Scanner(new URL(router.replace("servlet/rpcrouter", "servizi")).openStream(), "UTF-8")
        .useDelimiter("\\A").next();
    assertTrue(page.contains("<h2>urn:somma</h2>"));
    // The descriptor is shown HTML-escaped and contains the substituted PA URL.
    assertTrue(page.contains("&lt;isd:option key=\"RMIURL\" value=\"" + paUrl + "\" /&gt;"));
  }

  @Test
  public void invokeSynchCarriesParamsOfSeveralTypes() throws Exception {
    assertEquals(5, pd("somma", router).invokeSynch("somma",
        new Param[] { new Param("a", Integer.class, 2, null), new Param("b", Integer.class, 3, null) }).getValue());
    DatiMessaggio dm = new DatiMessaggio();
    dm.setIdMessaggio("m1");
    dm.setFlgEsito(3);
    dm.setTsMsg(new Date(1000));
    // "eco" returns its first param, so the DatiMessaggio comes back with the same id, flag and
    // timestamp.
    Param ret = pd("somma", router).invokeSynch("eco", new Param[] { new Param("dm", DatiMessaggio.class, dm, null),
        new Param("cl", Class.class, true, int[].class, null) });
    assertEquals(DatiMessaggio.class, ret.getType());
    DatiMessaggio back = (DatiMessaggio) ret.getValue();
    assertEquals("m1", back.getIdMessaggio());
    assertEquals(3, back.getFlgEsito());
    assertEquals(new Date(1000), back.getTsMsg());
    // Class values round-trip over SOAP, including the array classes String[], int[] and int[][].
    assertEquals(String[].class, pd("somma", router).invokeSynch("eco",
        new Param[] { new Param("cl", String[].class, true, String[].class, null) }).getValue());
    assertEquals(int[].class, pd("somma", router).invokeSynch("eco",
        new Param[] { new Param("cl", Class.class, true, int[].class, null) }).getValue());
    assertEquals(int[][].class, pd("somma", router).invokeSynch("eco",
        new Param[] { new Param("cl", Class.class, true, int[][].class, null) }).getValue());
  }

  @Test
  public void adapterExceptionComesBackAsSameClass() throws Exception {
    try {
      pd("somma", router).invokeSynch("somma", new Param[] { new Param("a", String.class, "x", null) });
      fail();
    } catch (UserException ue) {
      assertEquals("Parametro non intero: a", ue.getMessage());
    }
  }

  /** un client che non conosce i tipi Bean_ riceve il dettaglio come elemento DOM */
  @Test
  public void exceptionDetailAsDomElement() throws Exception {
    // A raw envelope calling the unknown operation "boh" with an empty Param array, sent without
    // the SOAP client so that the fault detail can be parsed as plain DOM.
    String env = "<e:Envelope xmlns:e='http://schemas.xmlsoap.org/soap/envelope/' xmlns:enc='"
        + "http://schemas.xmlsoap.org/soap/encoding/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
        + "xmlns:xsd='http://www.w3.org/2001/XMLSchema'><e:Body><m:invokeSynch xmlns:m='urn:somma' "
        + "e:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'><methodName xsi:type='xsd:string'>boh"
        + "</methodName><param xsi:type='enc:Array' enc:arrayType='enc:Bean_it.csi.csi.util.Param[0]'/></m:invokeSynch></e:Body></e:Envelope>";
    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new URL(router).openConnection();
    conn.setDoOutput(true);
    conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
    conn.setRequestProperty("SOAPAction", "\"\"");
    conn.getOutputStream().write(env.getBytes("UTF-8"));
    // A fault response may carry an HTTP status of 400 or above, and its body is then on the error
    // stream.
    org.w3c.dom.Element entry = (org.w3c.dom.Element) javax.xml.parsers.DocumentBuilderFactory.newInstance()
        .newDocumentBuilder().parse(conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream()).getElementsByTagName("detailEntry").item(0);
    // The detail names the exception class in its type, so decoding rebuilds a UserException
    // carrying the server's message.
    CSIException exc = CSIExceptionListener.exceptionFromFaultDetail(entry);
    assertEquals(UserException.class, exc.getClass());
    assertEquals("Operazione sconosciuta: boh", exc.getMessage());

    // Hand-built detail naming a class that has a String constructor but is not a CSIException.
    org.w3c.dom.Element altra = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new org.xml.sax.InputSource(new java.io.StringReader("<detailEntry xsi:type='ns:Bean_"
            + NonEccezione.class.getName() + "'><message>m</message></detailEntry>"))).getDocumentElement();
    // Such a type is turned into UnrecoverableException, and the named class is never
    // instantiated.
    assertEquals(UnrecoverableException.class, CSIExceptionListener.exceptionFromFaultDetail(altra).getClass());
    assertFalse(NonEccezione.creata);
  }

  /** classe con costruttore (String) che non e' una CSIException: non va istanziata */
  public static class NonEccezione {
    /**
     * Set only by the constructor, so it stays false when the decoder refuses the class.
     */
    static boolean creata = false;
    public NonEccezione(String message) { creata = true; }
  }

  @Test
  public void unknownServiceAndUnreachablePaGiveCSIException() throws Exception {
    try {
      pd("nessuna", router).invokeSynch("somma", new Param[0]);
      fail();
    } catch (UnrecoverableException expected) {
      // An unknown service gives a fault whose text includes "service 'urn:nessuna' unknown".
      assertTrue(expected.getMessage(), expected.getMessage().startsWith("SOAP FAULT:SOAP-ENV:Server,service 'urn:nessuna' unknown"));
    }
    // Unbinding makes the PA unreachable for the router, which must surface as a CSIException; the
    // finally block rebinds it so later tests still reach it.
    Naming.unbind(paUrl);
    try {
      pd("somma", router).invokeSynch("somma", new Param[0]);
      fail();
    } catch (CSIException expected) {
    } finally {
      Naming.rebind(paUrl, pa);
    }
  }

  @Test
  public void connectionProperties() throws Exception {
    try {
      // A timeout that is not numeric is rejected as ConfigException.
      pd("somma", router, "csi.connection.timeout", "dieci").invokeSynch("somma", new Param[0]);
      fail();
    } catch (ConfigException expected) {
    }
    // attraverso il "proxy" (Jetty stesso) un host inesistente viene raggiunto comunque
    String proxy = router.substring("http://".length(), router.indexOf("/soap"));
    // The target host is replaced by the unresolvable "pa.invalid", so the call succeeds only
    // because the proxy property routes it through Jetty; "somma" over no params returns 0.
    assertEquals(0, pd("somma", router.replace(proxy, "pa.invalid"), "csi.proxyhost", proxy,
        "csi.auth.basic", "utente/segreto", "csi.connection.timeout", "5000").invokeSynch("somma", new Param[0]).getValue());
    // Polls up to 50 times at 100 ms intervals for the expected header in the log.
    for (int i = 0; i < 50 && !AUTH.contains("Basic dXRlbnRlOnNlZ3JldG8="); i++)
      Thread.sleep(100); // il request log di Jetty e' scritto a risposta inviata
    assertTrue(AUTH.toString(), AUTH.contains("Basic dXRlbnRlOnNlZ3JldG8="));
  }
}

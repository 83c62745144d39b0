package example;

import it.csi.csi.porte.InfoPortaDelegata;
import it.csi.csi.porte.ejb.PortaDelegataEJB;
import it.csi.csi.util.DatiMessaggio;
import it.csi.csi.util.Param;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Avvio di OpenEJB embedded con il deployment di esempio (META-INF/ejb-jar.xml) e prova della
 * porta delegata EJB: somma sincrona, asincrona (queue manager) ed evento (pub-sub manager).
 */
public class EjbHost {

  /** avvia il container con example/openejb.properties e crea la tabella dei contatori */
  public static Context start() throws Exception {
    Properties props = new Properties();
    // The path is relative, so the program must be started from the folder that contains example.
    try (InputStream is = new FileInputStream("example/openejb.properties")) {
      props.load(is);
    }
    Context ctx = new InitialContext(props);
    // The counter table is created in the in-memory HSQLDB database "counters", which lasts only
    // as long as this JVM.
    try (InputStream is = EjbHost.class.getResourceAsStream("/it/csi/csi/asynch/AsynchMgrDAO.sql");
         Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:counters", "sa", "");
         Statement st = conn.createStatement()) {
      // The whole script goes in one execute call, so "--" line comments are stripped first; the
      // pattern would also cut a "--" inside a string literal.
      st.execute(new String(is.readAllBytes(), StandardCharsets.UTF_8).replaceAll("--[^\n]*", ""));
    }
    return ctx;
  }

  public static PortaDelegataEJB portaDelegata(Properties props) {
    // Overwrites any factory already in the caller's properties, so lookups always reach the
    // embedded OpenEJB container.
    props.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
    return new PortaDelegataEJB(new InfoPortaDelegata("somma", "PortaApplicativaRemoteHome", "QueueMgrRemoteHome",
        "PubSubMgrRemoteHome", props));
  }

  public static void main(String[] args) throws Exception {
    start();
    PortaDelegataEJB pd = portaDelegata(new Properties());
    Param[] params = { new Param("a", Integer.class, 2, null), new Param("b", Integer.class, 3, null) };
    System.out.println("invokeSynch somma(2,3) = " + pd.invokeSynch("somma", params).getValue());
    System.out.println("invokeAsynch somma(2,3): messaggio " + pd.invokeAsynch("somma", params, new DatiMessaggio()));
    System.out.println("sendEvent somma(2,3): messaggio " + pd.sendEvent("somma", params, new DatiMessaggio()));
    // System.exit stops the container, so without the wait the queued call and the event might not
    // be delivered yet.
    Thread.sleep(3000); // consegna asincrona: i listener scrivono "somma asincrona = 5" nel log
    System.exit(0);
  }
}

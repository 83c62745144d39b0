package example;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

import java.net.InetSocketAddress;

/**
 * Avvio della web application del bridge SOAP (example/webapp) in Jetty, su localhost.
 * Uso: SoapBridge [porta] [cartella della web application]
 */
public class SoapBridge {

  public static Server start(int port, String webappDir) throws Exception {
    Server server = new Server(new InetSocketAddress("127.0.0.1", port));
    WebAppContext ctx = new WebAppContext(webappDir, "/soap");
    // Parent-first loading lets the webapp use classes from the launching classpath, such as the
    // beans SoapEjbHost starts in the same process.
    ctx.setParentLoaderPriority(true);
    // Jetty serve una copia temporanea: il router vi salva i servizi installati (DeployedServices.ds)
    ctx.setCopyWebDir(true);
    server.setHandler(ctx);
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
        args.length > 1 ? args[1] : "example/webapp");
    System.out.println("Bridge SOAP pronto: " + server.getURI() + "/servlet/rpcrouter");
    server.join();
  }
}

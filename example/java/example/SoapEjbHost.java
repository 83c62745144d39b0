package example;

import org.eclipse.jetty.server.Server;

/**
 * OpenEJB embedded e il bridge SOAP nello stesso processo: i servizi urn:qmgr e urn:psmgr della
 * web application inoltrano putCall e putEvent ai bean QueueMgr e PubSubMgr.
 * Uso: SoapEjbHost [porta]
 */
public class SoapEjbHost {

  public static void main(String[] args) throws Exception {
    // The container and the counter table must exist before the bridge starts, because urn:qmgr
    // and urn:psmgr forward to those beans.
    EjbHost.start();
    Server server = SoapBridge.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, "example/webapp");
    System.out.println("Bridge SOAP con OpenEJB pronto: " + server.getURI() + "/servlet/rpcrouter");
    server.join();
  }
}

/*
 * Test helpers that keep RMI on the loopback interface, pick a free port and write configuration
 * text to temporary files.
 */
package it.csi.csi;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.rmi.server.RMISocketFactory;

/** Supporto ai test: porte libere, RMI solo su 127.0.0.1, file di configurazione temporanei. */
public class TestSupport {

  private static boolean loopback = false;

  /**
   * The flag and synchronization matter because RMISocketFactory.setSocketFactory can be set only
   * once per JVM, and a second call throws.
   */
  public static synchronized void rmiOnLoopback() throws IOException {
    if (loopback)
      return;
    System.setProperty("java.rmi.server.hostname", "127.0.0.1");
    RMISocketFactory.setSocketFactory(new RMISocketFactory() {
      public ServerSocket createServerSocket(int port) throws IOException {
        // Server sockets are bound to loopback with a backlog of 50, so exported objects do not
        // listen on other interfaces.
        return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
      }
      public Socket createSocket(String host, int port) throws IOException {
        return new Socket(host, port);
      }
    });
    loopback = true;
  }

  public static int freePort() throws IOException {
    // Port 0 lets the system choose; the socket closes before returning, so the port is free but
    // not reserved.
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return s.getLocalPort();
    }
  }

  /** scrive il testo in un file temporaneo e ne restituisce il percorso */
  public static String file(String text) throws IOException {
    File f = File.createTempFile("cfg", ".xml");
    f.deleteOnExit();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
    return f.getPath();
  }
}

package example;

import it.csi.csi.porte.InfoPortaDelegata;
import it.csi.csi.porte.soap.apache.PortaDelegataSoap;
import it.csi.csi.util.Param;

/**
 * Client di esempio della porta delegata SOAP: invoca "somma" sulla PA attraverso il bridge.
 * Uso: ClientSoap [url del router]
 */
public class ClientSoap {

  public static void main(String[] args) throws Exception {
    String router = args.length > 0 ? args[0] : "http://localhost:8080/soap/servlet/rpcrouter";
    // Only the synchronous endpoint is given; the queue and pub-sub entries stay null, and only
    // invokeSynch is called.
    PortaDelegataSoap pd = new PortaDelegataSoap(new InfoPortaDelegata("somma", router, null, null, null));
    Param[] params = { new Param("a", Integer.class, 2, null), new Param("b", Integer.class, 3, null) };
    System.out.println("invokeSynch somma(2,3) via SOAP = " + pd.invokeSynch("somma", params).getValue());
  }
}

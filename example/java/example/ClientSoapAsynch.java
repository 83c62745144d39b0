package example;

import it.csi.csi.porte.InfoPortaDelegata;
import it.csi.csi.porte.soap.apache.PortaDelegataSoap;
import it.csi.csi.util.DatiMessaggio;
import it.csi.csi.util.Param;

/**
 * Client di esempio: chiamata asincrona e evento della porta delegata SOAP verso i servizi
 * urn:qmgr e urn:psmgr di SoapEjbHost. Uso: ClientSoapAsynch [url del router]
 */
public class ClientSoapAsynch {

  public static void main(String[] args) throws Exception {
    String router = args.length > 0 ? args[0] : "http://localhost:8080/soap/servlet/rpcrouter";
    // The queue and pub-sub endpoints are the router URL followed by ";urn:qmgr" and ";urn:psmgr",
    // the two services SoapEjbHost serves on the same router.
    PortaDelegataSoap pd = new PortaDelegataSoap(
        new InfoPortaDelegata("somma", router, router + ";urn:qmgr", router + ";urn:psmgr", null));
    Param[] params = { new Param("a", Integer.class, 2, null), new Param("b", Integer.class, 3, null) };
    System.out.println("invokeAsynch somma(2,3): messaggio " + pd.invokeAsynch("somma", params, new DatiMessaggio()));
    System.out.println("sendEvent somma(2,3): messaggio " + pd.sendEvent("somma", params, new DatiMessaggio()));
  }
}

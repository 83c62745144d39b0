package example;

import it.csi.csi.asynch.queuemgr.rmi.RMIQMgrService;
import it.csi.csi.porte.PortaApplicativa;
import it.csi.csi.util.DatiMessaggio;
import it.csi.csi.util.Param;

import java.rmi.Naming;

/**
 * Client di esempio: invoca "somma" sulla PA RMI (sincrona) e la accoda al queue manager (asincrona).
 * Uso: Client [url PA] [url queue manager]
 */
public class Client {

  public static void main(String[] args) throws Exception {
    // Without arguments both objects are looked up in an RMI registry on localhost, port 1099.
    String urlPa = args.length > 0 ? args[0] : "rmi://localhost:1099/somma";
    String urlQm = args.length > 1 ? args[1] : "rmi://localhost:1099/qmgr";
    Param[] params = { new Param("a", Integer.class, 2, null), new Param("b", Integer.class, 3, null) };
    PortaApplicativa pa = (PortaApplicativa) Naming.lookup(urlPa);
    System.out.println("invokeSynch somma(2,3) = " + pa.invokeSynch("somma", params).getValue());
    // The queued call needs a trailing DatiMessaggio Param: the listener takes the last Param as
    // message data and passes only the others to the PA.
    Param[] asynch = { params[0], params[1], new Param("datiMsg", DatiMessaggio.class, new DatiMessaggio(), null) };
    RMIQMgrService qmgr = (RMIQMgrService) Naming.lookup(urlQm);
    System.out.println("putCall somma(2,3): messaggio " + qmgr.putCall("somma", "somma", asynch));
  }
}

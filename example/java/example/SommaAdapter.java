package example;

import it.csi.csi.util.DatiMessaggio;
import it.csi.csi.util.Param;
import it.csi.csi.util.log.Categories;
import it.csi.csi.wrapper.AbstractAdapter;
import it.csi.csi.wrapper.CSIException;
import it.csi.csi.wrapper.UserException;

import java.util.Properties;

/**
 * Adapter di esempio dell'applicazione: l'operazione "somma" restituisce la somma dei parametri
 * interi. In una chiamata asincrona l'ultimo parametro e' il DatiMessaggio: il risultato viene
 * allora scritto nel log insieme all'id del messaggio.
 */
public class SommaAdapter extends AbstractAdapter {

  public SommaAdapter(Properties props) {
    super(props);
  }

  public Param invokeSynch(String methodName, Param[] params) throws CSIException {
    if (!"somma".equals(methodName))
      throw new UserException("Operazione sconosciuta: " + methodName);
    int somma = 0;
    DatiMessaggio datiMsg = null;
    // Integers are added and a DatiMessaggio marks an asynchronous call; any other value, null
    // included, is rejected. Example: a=2, b=3 gives 5.
    for (Param p : params) {
      if (p.getValue() instanceof Integer)
        somma += (Integer) p.getValue();
      else if (p.getValue() instanceof DatiMessaggio)
        datiMsg = (DatiMessaggio) p.getValue();
      else
        throw new UserException("Parametro non intero: " + p.getName());
    }
    if (datiMsg != null)
      Categories.getLogger(null, "Esempio").info("somma asincrona = " + somma + " (messaggio " + datiMsg.getIdMessaggio() + ")");
    // An empty params array gives 0; the int sum wraps silently on overflow.
    return new Param("somma", Integer.class, true, somma, null);
  }
}

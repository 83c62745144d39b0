package it.csi.csi.porte.soap.apache;

import it.csi.csi.wrapper.CSIException;
import it.csi.csi.wrapper.UnrecoverableException;

import java.lang.reflect.Constructor;
import java.util.Vector;

import org.apache.soap.rpc.Parameter;
import org.apache.soap.server.SOAPFaultEvent;
import org.apache.soap.server.SOAPFaultListener;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* Listener utilizzato per la (de)serializzazione delle eccezioni CSIException di CSI.<br>
* Nel formato della CSIException vengono estratti il nome della classe di eccezione
* definita dall'originale PAAdapter RMI e i dati del messaggio e dell'eccezione nidificata.<br>
* Anche i parametri di chiamanta del costruttore sono un attributo della classe adattata.<br>
* Per questo il messaggio di errore viene esemplificato come la rappresentazione custom
* dell'istanza d'eccezione seesa dalla trasmissione remota.<br>
* Il formato dell'eccezione quando inviata a client soap e':<br>
* <pre>
*   <soapenv:Fault>
*       <faultcode xsi:type="xsd:string">SOAP-ENV:Server.generalException</faultcode>
*       <faultstring xsi:type="xsd:string">
*           java.lang.reflect.InvocationTargetException
*           <y xsi:type="soapenc:struct">
*                <classType xsi:type="xsd:string">java.lang.reflect.InvocationTargetException</classType>
*                <nestedExcMsg xsi:type="xsd:string">{testo eccez. nestata}</nestedExcMsg>
*           </y>
*       </faultstring>
*       <detail SOAP-ENV:encodingStyle="http://schemas.xmlsoap.org/soap/encoding">
*            <detailEntry xsi:type="ns2:struct" xmlns:ns2="http://schemas.xmlsoap.org/soap/encoding">
*                <x xsi:type="xsd:string"> java.lang.reflect.InvocationTargetException</x>
*            </detailEntry>
*        </detail>
*    </soapenv:Fault>
* </pre>
*/
public class CSIExceptionListener implements SOAPFaultListener {


   /**
    * Element names read from the detail entry when an exception is rebuilt from XML.
    */
   protected static final String NESTED_EXC_MESSAGE = "nestedExcMsg";
   protected static final String NESTED_EXC_CLASS = "nestedExcClassName";
   protected static final String MESSAGE = "message";
   protected static final String STACK_TRACE_MSG = "stackTraceMessage";

   /** Classi di argomenti per utilizzo in reflection per il costruttore della classe <i>CSIException</i>.<br> */
   protected static final Class[] excCtrAgTypes = {String.class};

   /**
    * Replaces any existing detail entries with a single "detailEntry" parameter holding the target
    * exception, serialized by its runtime class. The target exception must be non-null.
    */
   public void fault (SOAPFaultEvent _faultEvent){


      Vector tmp = new Vector();
      //inserisco un parametro che contiene il mapping del oggetto
      Parameter param = new Parameter("detailEntry",
         _faultEvent.getSOAPException().getTargetException().getClass(),
         _faultEvent.getSOAPException().getTargetException(),
         "http://schemas.xmlsoap.org/soap/encoding/");
      tmp.addElement(param);

      _faultEvent.getFault().setDetailEntries(tmp);
   }


   /** Ricostriusce il dato incapsulato nel parametro come CSIException. */
   public static CSIException exceptionFromFaultDetail(Parameter exPar){
      // The deserialized value must be a CSIException, or the cast fails. A null parameter yields
      // an UnrecoverableException rather than null.
      if(exPar!=null)
         return (CSIException)exPar.getValue();
      else return new UnrecoverableException("Errore nella ricostruzione dell'errore (dettagli nulli)");
   }

   /** Ricostriusce il dato incapsulato nel parametro come CSIException.
   * Riscostruisce una PA eccezione partendo dalla rappresentazione testuale
   * fornita in un nodo xml (di tipo detail).<br>
   * Essa dovrà avere la forma:
   * <pre>
   *    <detail SOAP-ENV:encodingStyle="http://schemas.xmlsoap.org/soap/encoding">
   *        <detailEntry xsi:type="ns2:struct" xmlns:ns2="http://schemas.xmlsoap.org/soap/encoding">
   *             <x xsi:type="xsd:string"> java.lang.reflect.InvocationTargetException</x>
   *         </detailEntry>
   *     </detail>
   * </pre>
   * */
   public static CSIException exceptionFromFaultDetail(Element el){
      if(el!=null){
        String className = null;
        String nestedClassName = null;
        String message = null;
        String nestedMsg = null;
        String stkTrace = null;
        // The attribute is read by its literal qualified name, so it must use the "xsi" prefix.
        // The class name is taken from the sixth character after the first colon; with no colon,
        // indexOf returns -1 and reading starts at index 5.
        className = el.getAttribute("xsi:type");
        className = className.substring(className.indexOf(':')+6);
        CSIException exc = null;

        NodeList childs = el.getChildNodes();
        // Only element children are read. An element with no child text leaves its field null, and
        // if a name repeats, the last occurrence wins.
        for(int i=0;i<childs.getLength();i++){
          Node curr = childs.item(i);
          if(curr instanceof Element){
            Element curr_el = (Element)curr;
            if(curr_el.getNodeName().equals(NESTED_EXC_MESSAGE)){
              if(curr_el.getFirstChild()!=null)
                nestedMsg=curr_el.getFirstChild().getNodeValue();
            }else if(curr_el.getNodeName().equals(MESSAGE)){
              if(curr_el.getFirstChild()!=null)
                message=curr_el.getFirstChild().getNodeValue();
            }else if(curr_el.getNodeName().equals(NESTED_EXC_CLASS)){
              if(curr_el.getFirstChild()!=null)
                nestedClassName=curr_el.getFirstChild().getNodeValue();
            }else if(curr_el.getNodeName().equals(STACK_TRACE_MSG)){
                if(curr_el.getFirstChild()!=null)
                  stkTrace=curr_el.getFirstChild().getNodeValue();
            }
          }
        }
        // The class must be loadable, assignable to CSIException and expose a public (String)
        // constructor. It is loaded without initialization and checked before construction. Any
        // failure yields an UnrecoverableException that keeps only the class name.
        try{
          Class cl = Class.forName(className, false, CSIExceptionListener.class.getClassLoader())
            .asSubclass(CSIException.class);
          Constructor c = cl.getConstructor(excCtrAgTypes);
          exc = (CSIException)c.newInstance(new Object[]{message});
        }catch(Exception ce){
          return new UnrecoverableException("Eccezione non ricostruibile:"+className);
        }
        // The nested fields are set after construction and may be null when their elements were
        // absent.
        exc.setNestedExcClassName(nestedClassName);
        exc.setNestedExcMsg(nestedMsg);
        exc.setStackTraceMessage(stkTrace);
        return exc;
      }else return new UnrecoverableException("Errore nella ricostruzione dell'errore (dettagli nulli)");
   }
}

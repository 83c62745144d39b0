package it.csi.csi.porte.soap.apache;

import java.io.IOException;
import java.io.Writer;

import org.apache.soap.encoding.soapenc.SoapEncUtils;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.util.Bean;
import org.apache.soap.util.xml.DOMUtils;
import org.apache.soap.util.xml.Deserializer;
import org.apache.soap.util.xml.NSStack;
import org.apache.soap.util.xml.QName;
import org.apache.soap.util.xml.Serializer;
import org.apache.soap.util.xml.XMLJavaMappingRegistry;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Classe per la serializzazione/deserializzazione di istanze di Class Java.<br>
 * Le normali servizi non prevedono il supporto degli array (tipo int[] byte[],String[] ect..)<br>
 * Introducendo un serializer personalizzato per le istanze di Class (che sono sempre
 * dei metadati) si estende il mapping soap-java al caso in cui si deva
 * passare ad un servizio/client una classe di un array di tipi primitivi.<br>
 * Si utilizza poiche e' prevista la definizione di tipi customizzati e dei relativi
 * serializzatori.<br>
 */
public class ClassSerializer implements Serializer, Deserializer {


   /** Delimitatore per rappresentazione array in stringhe. */
   private static final String DOUBLE_BRACKETS = "[]";

   /**
    * pushScope and popScope must stay paired on every path. A non-null src must be a Class.
    */
   public void marshall(String inScopeEncStyle, Class javaType, Object src,
        Object context, Writer sink, NSStack nsStack, XMLJavaMappingRegistry xjmr, SOAPContext ctx)
   throws IllegalArgumentException, IOException{

      //Push a new scope in namespace stack.
      nsStack.pushScope( );

      if (src != null){
        //Emit a struct tag in SOAP-ENC encoding style
        SoapEncUtils.generateStructureHeader( inScopeEncStyle,javaType, context, sink, nsStack, xjmr);

        Class classSrc = (Class)src;
        String fullClassName = "";
        // For arrays the component name is followed by "[]". For example, int[] is written as
        // "int[]", int[][] as "int[][]" and String[] as "java.lang.String[]".
        if(classSrc.isArray()){
          fullClassName = classSrc.getComponentType().getTypeName()+DOUBLE_BRACKETS;
        }else{
          fullClassName = classSrc.getName();
        }
        //Emit the class name
        sink.write(fullClassName);

        //Emit the closing tag
        sink.write("</" + context + '>');
      }else{
        // null@xsi:nil technique
        SoapEncUtils.generateNullStructure(inScopeEncStyle,javaType,context, sink, nsStack, xjmr);
      }
      //Pop the nsStack indicating we are out of struct scope
      nsStack.popScope( );
   }

    public Bean unmarshall(String inScopeEncStyle, QName elementType, Node src, XMLJavaMappingRegistry xjmr, SOAPContext ctx)
    throws IllegalArgumentException{
        Class cl = null;
        Element root = (Element)src;
        String value = DOMUtils.getChildCharacterData(root);
        // Null, empty or whitespace-only text gives a Bean with a null class instead of an error.
        if (value != null && !(value = value.trim( )).equals(""))
            try{
                // Names that Class.forName accepts, such as "java.lang.String" or "[I", load here.
                // Array names like "int[]" fall through to the internal-name conversion.
                cl = Class.forName(value);
            }catch(Exception e){
                try{
                    String internalCN = getInternalClassName(value,false);
                    cl = Class.forName(internalCN);
                }catch(Exception ex){
                    throw new IllegalArgumentException("Class '"+value+"' not found in classpath.");
                }
            }
        return new Bean(Class.class, cl);
    }


    /**
     * Converts "[]" suffixes into JVM array names. For example, "int[]" becomes "[I", "int[][]"
     * becomes "[[I" and "java.lang.String[]" becomes "[Ljava.lang.String;". Without isForArray, a
     * non-primitive name returns "".
     */
    protected String getInternalClassName(String className,boolean isForArray){
        /*
        tipi primitivi:
        byte        B       byte
        char        C       char
        double      D       double
        float       F       float
        int         I       int
        long        J       long
        short       S       short
        boolean     Z       boolean

        tipi per istanze di array:

          for arraysan Objet type the class name of the object must be preceded with the "L" string
        and a trailine ";"

        the matrices (array of array) must be indicated with "[{one for each ranges}]"


        Class        [Class
        int[][]     [[I
        int[][][]  [[[I


        */
        String internalCN = "";


        if(className.endsWith(DOUBLE_BRACKETS)){
            // Each level strips one "[]" and prepends one "[", and the element type is converted
            // with isForArray set.
            internalCN="["+getInternalClassName(className.substring(0,className.length()-2),true);
            return internalCN;
        }else if(className.equals("int"))
            internalCN = "I";
        else if(className.equals("long"))
            internalCN = "J";
        else if(className.equals("float"))
            internalCN = "F";
        else if(className.equals("double"))
            internalCN = "D";
        else if(className.equals("byte"))
            internalCN = "B";
        else if(className.equals("boolean"))
            internalCN = "Z";
        else if(className.equals("char"))
            internalCN = "C";
        else if(className.equals("short"))
            internalCN = "S";
        else if(isForArray)
            internalCN = "L"+className+";";

        return internalCN;
    }
}

/*
 * Writes any JavaBean as a SOAP-encoded structure and reads it back for Apache SOAP, passing each
 * property value to the mapping registry under the value's runtime class. marshall writes the
 * structure header, then one child element for each non-null transported property, named after
 * that property, and then the closing tag. unmarshall deserializes every child element into a map
 * keyed by tag name, builds the instance and applies the setters. Both directions use properties()
 * to pick which properties travel, so sender and receiver agree on the set.
 */
package it.csi.csi.porte.soap.apache;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.soap.encoding.soapenc.SoapEncUtils;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.util.Bean;
import org.apache.soap.util.StringUtils;
import org.apache.soap.util.xml.Deserializer;
import org.apache.soap.util.xml.NSStack;
import org.apache.soap.util.xml.QName;
import org.apache.soap.util.xml.Serializer;
import org.apache.soap.util.xml.XMLJavaMappingRegistry;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * (De)serializzatore SOAP generico per i JavaBean non noti al registry (tipo "Bean_" + nome classe).
 * Ogni proprieta' e' serializzata con il serializer della classe effettiva del suo valore, cosi'
 * viaggiano anche proprieta' di tipo Object (Param.value) e Class (Param.type).
 * Di un'eccezione sono serializzati il messaggio e le proprieta' aggiunte alla Throwable;
 * in ricezione l'eccezione e' ricostruita con il costruttore (String).
 */
public class BeanWithObjectSerializer implements Serializer, Deserializer {

  /**
   * Throwable has no setter for this property, so on receive its value goes to the (String)
   * constructor instead.
   */
  protected static final String MESSAGE = "message";

  public void marshall(String inScopeEncStyle, Class javaType, Object src, Object context, Writer sink,
      NSStack nsStack, XMLJavaMappingRegistry xjmr, SOAPContext ctx) throws IllegalArgumentException, IOException {
    // The scope stays pushed while the nested marshall calls run, so namespace declarations they
    // add stay local to this element; both branches reach the pop below.
    nsStack.pushScope();
    if (src == null) {
      SoapEncUtils.generateNullStructure(inScopeEncStyle, javaType, context, sink, nsStack, xjmr);
    } else {
      SoapEncUtils.generateStructureHeader(inScopeEncStyle, javaType, context, sink, nsStack, xjmr);
      sink.write(StringUtils.lineSeparator);
      try {
        for (PropertyDescriptor pd : properties(src.getClass())) {
          Object value = pd.getReadMethod().invoke(src);
          // le proprieta' nulle non sono scritte: in ricezione restano al valore di default
          if (value != null) {
            // The runtime class is used instead of pd.getPropertyType(): a Param whose value
            // property is declared Object but holds an Integer is written with the Integer
            // serializer and its xsi type.
            xjmr.marshall(inScopeEncStyle, value.getClass(), value, pd.getName(), sink, nsStack, ctx);
            sink.write(StringUtils.lineSeparator);
          }
        }
      } catch (IOException ioe) {
        // IOException from the sink passes through unchanged, while reflection and registry
        // failures become the IllegalArgumentException that the Serializer signature allows.
        throw ioe;
      } catch (Exception e) {
        throw new IllegalArgumentException("Errore nella serializzazione di " + src.getClass().getName() + ": " + e);
      }
      // The closing tag uses context, the element name the header was generated with.
      sink.write("</" + context + '>');
    }
    nsStack.popScope();
  }

  public Bean unmarshall(String inScopeEncStyle, QName elementType, Node src, XMLJavaMappingRegistry xjmr,
      SOAPContext ctx) throws IllegalArgumentException {
    Element root = (Element) src;
    // The class comes from the element's declared type, so the registry needs a mapping for
    // elementType before any child is read.
    Class cls = xjmr.queryJavaType(elementType, inScopeEncStyle);
    if (SoapEncUtils.isNull(root))
      return new Bean(cls, null);
    Map<String, Object> values = new HashMap<String, Object>();
    // Only element children count, so whitespace text between them is skipped; if a tag name
    // repeats, the later child overwrites the earlier one in the map.
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        Element child = (Element) n;
        // Each child is decoded by its own xsi type, so an Object-typed property comes back with
        // the class it was sent as.
        values.put(child.getTagName(),
            xjmr.unmarshall(inScopeEncStyle, SoapEncUtils.getTypeQName(child), child, ctx).value);
      }
    }
    try {
      // A Throwable needs a public (String) constructor and gets null if no message child arrived;
      // any other class needs a public no-arg constructor.
      Object bean = Throwable.class.isAssignableFrom(cls)
          ? cls.getConstructor(String.class).newInstance(values.get(MESSAGE))
          : cls.getConstructor().newInstance();
      // Properties absent from the message, because marshall skipped them as null, keep the values
      // the constructor gave them.
      for (PropertyDescriptor pd : properties(cls)) {
        if (pd.getWriteMethod() != null && values.containsKey(pd.getName()))
          pd.getWriteMethod().invoke(bean, values.get(pd.getName()));
      }
      return new Bean(cls, bean);
    } catch (Exception e) {
      throw new IllegalArgumentException("Errore nella deserializzazione di " + cls.getName() + ": " + e);
    }
  }

  /** proprieta' trasportate: quelle in lettura e scrittura; per un'eccezione il messaggio e quelle aggiunte */
  protected static PropertyDescriptor[] properties(Class cls) throws IllegalArgumentException {
    boolean exception = Throwable.class.isAssignableFrom(cls);
    Vector<PropertyDescriptor> props = new Vector<PropertyDescriptor>();
    try {
      // Introspection stops at Object, so getClass() never shows up as a "class" property.
      for (PropertyDescriptor pd : Introspector.getBeanInfo(cls, Object.class).getPropertyDescriptors()) {
        Method write = pd.getWriteMethod();
        // For CSIException this keeps message plus nestedExcClassName, nestedExcMsg and
        // stackTraceMessage, whose setters are declared in CSIException, and drops stackTrace,
        // whose setter belongs to Throwable, as well as cause, which has no setter.
        if (pd.getReadMethod() != null && (exception
            ? pd.getName().equals(MESSAGE) || (write != null && write.getDeclaringClass() != Throwable.class)
            : write != null))
          props.addElement(pd);
      }
    } catch (IntrospectionException ie) {
      throw new IllegalArgumentException("Classe " + cls.getName() + " non introspezionabile: " + ie);
    }
    return props.toArray(new PropertyDescriptor[props.size()]);
  }
}

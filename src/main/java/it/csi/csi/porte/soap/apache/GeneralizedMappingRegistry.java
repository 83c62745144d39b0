/*
 * Resolves SOAP-encoding mappings with a fallback, so any Java type the inherited registry rejects
 * still travels as a bean. A lookup with a non-null type or QName that the superclass rejects gets
 * the shared beanSer. queryElementType names such types "Bean_" plus the class name, and
 * queryJavaType reverses that by stripping the prefix and loading the class. Both ends using this
 * registry therefore agree on unmapped types.
 */
package it.csi.csi.porte.soap.apache;

import org.apache.soap.Constants;
import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.util.xml.Deserializer;
import org.apache.soap.util.xml.QName;
import org.apache.soap.util.xml.Serializer;

public class GeneralizedMappingRegistry extends SOAPMappingRegistry {
  /**
   * One instance, shared by every registry, serves as the fallback serializer and, through a cast,
   * as the fallback deserializer.
   */
  static Serializer beanSer = new BeanWithObjectSerializer();
  
  public GeneralizedMappingRegistry() {
    Class classClass = java.lang.Class.class;
      
    ClassSerializer clSer = new ClassSerializer();
      
    // these are used for a java.lang.Class through special serializer
    mapTypes(Constants.NS_URI_SOAP_ENC,
	     new QName(Constants.NS_URI_XML_SOAP, "Class"),
	     classClass, clSer, clSer);
  }

  public Serializer querySerializer(Class javaType,
				String encodingStyleURI)
    throws IllegalArgumentException {
    try {
      return super.querySerializer(javaType, encodingStyleURI);
    } catch(IllegalArgumentException iae) {
      if(javaType != null)
	return beanSer;
      throw iae;
    }
  }

  public Deserializer queryDeserializer(QName qname,
				      String  encodingStyleURI)
  throws IllegalArgumentException {
    try {
      return super.queryDeserializer( qname, encodingStyleURI);
    } catch(IllegalArgumentException iae) {
      if(qname != null)
	return (Deserializer) beanSer;
      throw iae;
    }
  }
  
  public QName queryElementType( Class javaType, String encodingStyleURI)
    throws IllegalArgumentException {
    try {
      return super.queryElementType(javaType, encodingStyleURI);
    } catch(IllegalArgumentException iae) {
      if(javaType != null)
	return new QName(Constants.NS_URI_SOAP_ENC,"Bean_"+javaType.getName());
      throw iae;
    }
  }

  public Class queryJavaType(QName qn, String encstyle) throws IllegalArgumentException {
    // For example, "Bean_a.b.C" loses its five-character prefix and a.b.C is loaded without being
    // initialized; any failure becomes an IllegalArgumentException.
    if(qn.getLocalPart().startsWith("Bean_")) {
		try {
			return Class.forName(qn.getLocalPart().substring(5), false, GeneralizedMappingRegistry.class.getClassLoader());
		} catch (Exception e) {
			throw new IllegalArgumentException("No mapping found for '"+qn+"' using encoding style '"+encstyle+": "+e.getMessage());
		}
	} else 
		return super.queryJavaType(qn,encstyle);
  }
}

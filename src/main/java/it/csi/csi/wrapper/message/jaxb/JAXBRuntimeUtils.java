package it.csi.csi.wrapper.message.jaxb;

import com.sun.xml.bind.serializer.XMLSerializable;

import it.csi.csi.wrapper.ConfigException;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Static helpers that copy JavaBean properties between CSI beans and jaxb objects by reflection,
 * mapping class names through JAXBClassNameMapHandler, plus marshal and unmarshal for a jaxb
 * package.
 */
public class JAXBRuntimeUtils {
	/**
	 * Crea un element mediante l'objectFactory specificato
	 * 
	 * @param className
	 * @param objectFactory
	 * @return
	 * @throws Exception
	 */
	public static Object createElement(String className, Object objectFactory) throws Exception {
		// "Foo" calls the no-argument method createFoo(); a missing method surfaces as
		// NoSuchMethodException.
		Method createMethod = objectFactory.getClass().getMethod("create" + className, null);
		return createMethod.invoke(objectFactory, null);
	}

	/**
	 * Crea un bean specificando il nome di classe completo
	 */
	public static Object createBean(String className) throws Exception {
		// The class needs an accessible no-argument constructor.
		Class csiClass = toClass(className);
		return csiClass.newInstance();
	}

	/**
	 * Viene settata una proprietà nell'oggetto specificato. La proprietà è
	 * contraddistinta dal nome specificato e viene settata con il valore passato.
	 * <p>
	 * 
	 * Se l'oggetto non presenta un setter corrispondente e il tipo dichiarato è
	 * un array, si tenta di settare la property "espansa" di tipo ArrayXXX.
	 * 
	 * @param nome String
	 * @param target Object
	 * @param value Object
	 * @param declaredType Class
	 */
	public static void setProperty(String nome, Object target, Object value, Class declaredType) throws Exception {
		// Only the first letter is capitalised: "codice" looks up setCodice(declaredType). The
		// parameter type must equal declaredType, since getMethod does no widening.
		Method setMethod = null;
		try {
			setMethod = target.getClass()
					.getMethod("set" + nome.substring(0, 1).toUpperCase() + nome.substring(1), declaredType);

			// per gli oggetti jaxb un array nullo viene sostituito da un array vuoto
			if (target instanceof XMLSerializable && declaredType.isArray()) {
				if (value == null) {
					value = Array.newInstance(declaredType.getComponentType(), 0);
				}
			}

			setMethod.invoke(target, new Object[] { value });
		} catch (NoSuchMethodException ex) {

			// Only array types get a second try through a wrapper property; any other missing
			// setter is an error.
			if (!declaredType.isArray()) {
				throw new Exception("Property [" + nome + ",type=" + declaredType
						+ "] non trovata nell'oggetto " + target);
			}

			tryToSetExpandedArrayProperty(nome, target, value, declaredType);
		}
	}

	/*
	 * Cerca una property omonima di tipo ArrayXXX e, trovato al suo interno
	 * l'array del tipo dichiarato, crea l'oggetto ArrayXXX, vi setta il valore e
	 * lo assegna al target.
	 */
	protected static void tryToSetExpandedArrayProperty(String nome, Object target, Object value,
			Class declaredType) throws Exception {

		// Looks for a property with the same name whose type's simple name starts with "Array",
		// then for a property inside that type of exactly declaredType. The wrapper is built by
		// its package ObjectFactory, filled and set on the target. If nothing matches, the method
		// returns without setting anything.
		BeanInfo bi = Introspector.getBeanInfo(target.getClass());
		PropertyDescriptor[] pds = bi.getPropertyDescriptors();
		PropertyDescriptor pd = null;

		for (int i = 0; i < pds.length; i++) {
			pd = pds[i];
			if (!pd.getName().equals(nome)) {
				continue;
			}
			if (extractClassName(pd.getPropertyType().getName()).startsWith("Array")) {
				BeanInfo elemBi = Introspector.getBeanInfo(pd.getPropertyType());
				PropertyDescriptor[] elemPds = elemBi.getPropertyDescriptors();
				PropertyDescriptor elemPd = null;

				for (int j = 0; j < elemPds.length; j++) {
					elemPd = elemPds[j];
					if (elemPd.getPropertyType().equals(declaredType)) {

						Object arrayObj = createElement(extractClassName(pd.getPropertyType().getName()),
								getObjectFactory(extractPkgName(pd.getPropertyType().getName())));

						// A null value is set as a zero-length array, so the wrapper never holds a
						// null inner array.
						if (value == null) {
							value = Array.newInstance(declaredType.getComponentType(), 0);
						}

						setProperty(elemPd.getName(), arrayObj, value, declaredType);

						// Every inner property of the declared type produces a new wrapper, so
						// with several matches the last one written stays on the target.
						pd.getWriteMethod().invoke(target, new Object[] { arrayObj });
					}
				}
			}
		}
	}

	/**
	 * Cerca una property omonima di tipo ArrayXXX e ne restituisce l'array
	 * incapsulato del tipo dichiarato ("collassato"); restituisce null se l'array
	 * è nullo o vuoto.
	 * @throws Exception 
*/
	protected static Object tryToGetCollapsedArray(String nome, Object source, Class declaredType) throws Exception {

		// A null wrapper, a null inner array and a zero-length inner array all give null, so
		// callers cannot tell them apart.
		BeanInfo bi = Introspector.getBeanInfo(source.getClass());
		PropertyDescriptor[] pds = bi.getPropertyDescriptors();
		PropertyDescriptor pd = null;

		for (int i = 0; i < pds.length; i++) {
			pd = pds[i];

			if (!pd.getName().equals(nome)) {
				continue;
			}

			if (extractClassName(pd.getPropertyType().getName()).startsWith("Array")) {
				BeanInfo elemBi = Introspector.getBeanInfo(pd.getPropertyType());
				PropertyDescriptor[] elemPds = elemBi.getPropertyDescriptors();
				PropertyDescriptor elemPd = null;

				for (int j = 0; j < elemPds.length; j++) {
					elemPd = elemPds[j];

					if (elemPd.getPropertyType().equals(declaredType)) {
						Object arrayObj = pd.getReadMethod().invoke(source, null);
						if (arrayObj == null)
							return null;
						Object arrayValue = elemPd.getReadMethod().invoke(arrayObj, null);

						if (arrayValue == null || Array.getLength(arrayValue) == 0)
							return null;
						else
							return arrayValue;
					}
				}

				// Only the first wrapper-typed property with the requested name is examined. A
				// wrapper without an inner array of declaredType is an error.
				throw new Exception("è stata trovata la proprietà di tipo " + pd.getPropertyType().getName()
						+ " ma il tipo dell'array in esso incapsulato non è " + declaredType);
			}
		}

		// non è stata trovata nessuna property omonima di tipo ArrayXXX
		throw new Exception("non è stata trovata nessuna proprietà omonima di tipo ArrayXXX");
	}

	/**
	 * Viene ottenuto il valore di una proprietà nell'oggetto specificato. La
	 * proprietà è contraddistinta dal nome specificato.
	 * 
	 * Se il tipo dichiarato è un array e il getter restituisce un tipo ArrayXXX,
	 * viene restituito l'array "collassato".
	 * 
	 * @param nome String
	 * @param source Object
	 * @param declaredType Class
	 */
	public static Object getProperty(String nome, Object source, Class declaredType) throws Exception {
		Method getMethod = null;

		// Without a declared type the lookup falls back to trying "is" and then "get".
		if (declaredType == null) {
			return getProperty(nome, source);
		}

		// per il tipo boolean primitivo si usa l'accessor "is"
		if (declaredType.equals(boolean.class)) {
			// Primitive boolean is read only through the "is" accessor; "get" is never tried.
			try {
				getMethod = source.getClass()
						.getMethod("is" + nome.substring(0, 1).toUpperCase() + nome.substring(1), null);
				return getMethod.invoke(source, null);
			} catch (NoSuchMethodException ex) {
				throw new Exception("Property [" + nome + ", accessor=\"is\"] non trovata nell'oggetto " + source);
			}
		}

		try {
			getMethod = source.getClass()
					.getMethod("get" + nome.substring(0, 1).toUpperCase() + nome.substring(1), null);

			// The collapse applies only when the caller wants a plain array and the getter returns
			// a type whose simple name starts with "Array". Errors from it are rethrown with the
			// property name added.
			if (declaredType.isArray() && extractClassName(getMethod.getReturnType().getName()).startsWith("Array")) {
				try {
					Object collapsedArray = tryToGetCollapsedArray(nome, source, declaredType);

					if (source instanceof XMLSerializable && collapsedArray != null)
						if (Array.getLength(collapsedArray) == 0)
							return null;

					return collapsedArray;
				} catch (Exception e) {
					throw new Exception("Property [" + nome + ", accessor=\"get\"] non trovata nell'oggetto " + source
							+ " nemmeno tentando di 'collassare' l'array:" + e.getMessage());
				}
			}

			return getMethod.invoke(source, null);

		} catch (NoSuchMethodException ex) {
			throw new Exception("Property [" + nome + ", accessor=\"get\"] non trovata nell'oggetto " + source);
		}
	}

	/**
	 * Viene ottenuto il valore di una proprietà nell'oggetto specificato. La
	 * proprietà è contraddistinta dal nome specificato; si tenta prima l'accessor
	 * "is" e poi l'accessor "get".
	 * 
	 * @param nome String
	 * @param source Object
	 */
	public static Object getProperty(String nome, Object source) throws Exception {
		Method getMethod = null;
		// failures counts missing accessors: 1 means "is" was missing and "get" is used, 2 means
		// neither exists. When both exist the "is" accessor wins.
		int failures = 0;
		try {
			getMethod = source.getClass().getMethod("is" + nome.substring(0, 1).toUpperCase() + nome.substring(1),
					null);
		} catch (NoSuchMethodException ex) {
			failures++;
		}
		if (failures > 0) {
			try {
				getMethod = source.getClass()
						.getMethod("get" + nome.substring(0, 1).toUpperCase() + nome.substring(1), null);
			} catch (NoSuchMethodException ex) {
				failures++;
			}
		}
		if (failures == 2)
			throw new Exception("Property [" + nome + ", accessor=\"get/is\"] non trovata nell'oggetto " + source);
		else
			return getMethod.invoke(source, null);
	}

	/**
	 * Dato un qualsiasi oggetto nel modello jaxb restituisce il bean nel modello
	 * csi corrispondente, usando la mappatura dei nomi di classe csi-jaxb.
	 *
	 * @param jaxbObj L'oggetto da convertire
	 * @param csi2jaxbCM La mappatura csi2jaxb
	 * @param declaredType Il tipo jaxb dichiarato
	 */
	public static Object toCSIBean(Object jaxbObj, JAXBClassNameMapHandler csi2jaxbCM, Class declaredType)
			throws Exception {
		// The CSI class comes from mapping declaredType, not the runtime class of jaxbObj.
		if (jaxbObj == null) {
			return null;
		}

		try {

			String jaxbCN = declaredType.getName();
			String csiCN = csi2jaxbCM.toCSI(jaxbCN);

			Object csiBean = createBean(csiCN);

			return translateFieldsAndFillCSIBean(jaxbObj, csiBean, csi2jaxbCM, declaredType);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Dato un qualsiasi oggetto nel modello jaxb, e un bean del modello CSI creato
	 * preventivamente, "riempi" il secondo parametro in funzione delle property
	 * contenute nel primo, usando la mappatura dei nomi di classe csi-jaxb.
	 *
	 * @param jaxbObj L'oggetto da convertire
	 * @param preCreatedCSIBean Il bean in cui salvare la costruzione
	 * @param csi2jaxbCM La mappatura denominazioni fra jaxb e csi
	 * @return Il bean modificato
	 */
	public static Object translateFieldsAndFillCSIBean(Object jaxbObj, Object preCreatedCSIBean,
			JAXBClassNameMapHandler csi2jaxbCM, Class declaredType) throws Exception {
		if (jaxbObj == null) {
			return null;
		}
		try {

			Object csiBean = preCreatedCSIBean;

			// The writable properties of the CSI bean drive the copy. Each one must have a
			// readable counterpart with the same name on the jaxb object, or getProperty throws.
			BeanInfo bi = Introspector.getBeanInfo(csiBean.getClass());
			PropertyDescriptor[] pd = bi.getPropertyDescriptors();

			if (pd == null) {
				// nessuna property
				return csiBean;
			}

			PropertyDescriptor currPD = null;
			String propName = null;
			Class propType = null;
			Class jaxbPropType = null;
			Object propVal = null;

			for (int i = 0; i < pd.length; i++) {

				currPD = pd[i];

				// Introspector also reports read-only properties such as "class"; skipping them
				// avoids looking for a setter that does not exist.
				if (currPD.getWriteMethod() == null) {
					continue; // ignora proprieta' che non siano sovrascrivibili
				}
				propName = currPD.getName();
				propType = currPD.getPropertyType();

				if (propType.isArray()) {
					// (SOLO x array)
					// ricava il tipo array jaxb corrispondente
					if (isBeanType(propType.getComponentType())) {
						// A bean component type is mapped by name and rebuilt as an array name:
						// for a.b.Item[], "a.b.Item" is mapped to its jaxb name and "[]" is
						// appended for toClass.
						jaxbPropType = toClass(csi2jaxbCM.toJAXB(propType.getComponentType().getName()) + "[]");
					} else {
						// non occorre convertire
						jaxbPropType = propType;
					}
					propVal = getProperty(propName, jaxbObj, jaxbPropType);
					Object csiArray = toCSIArray(propVal, csi2jaxbCM);
					setProperty(propName, csiBean, csiArray, propType);
				} else {
					// Vector properties are refused here in both directions; only toJAXBBean
					// converts them.
					if (propType.equals(Vector.class)) {
						throw new IllegalArgumentException(
								"La versione attuale del trasformatore csi-jaxb non supporta il tipo Vector (utilizzare gli array tipati)");
					}

					if (isBeanType(propType)) {
						jaxbPropType = toClass(csi2jaxbCM.toJAXB(propType.getName()));
						propVal = getProperty(propName, jaxbObj, jaxbPropType);

						Object csiValue = toCSIBean(propVal, csi2jaxbCM, jaxbPropType);
						setProperty(propName, csiBean, csiValue, toClass(propType.getName()));
					} else {
						jaxbPropType = propType;
						propVal = getProperty(propName, jaxbObj, jaxbPropType);
						setProperty(propName, csiBean, propVal, propType);
					}
				}

			}
			return csiBean;
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Dato un qualsiasi oggetto CSI, e un bean del modello jaxb creato
	 * preventivamente, "riempi" il secondo parametro in funzione delle property
	 * contenute nel primo, usando la mappatura dei nomi di classe csi-jaxb.
	 *
	 * @param csiObj L'oggetto da convertire
	 * @param preCreatedJAXBBean Il bean in cui salvare il processo
	 * @param csi2jaxbCM La mappatura denominazione fra jaxb e csi
	 * @return Il bean modificato
	 */
	public static Object translateFieldsAndFillJAXBBean(Object csiObj, Object preCreatedJAXBBean,
			JAXBClassNameMapHandler csi2jaxbCM, Class declaredType) throws Exception {

		if (csiObj == null)
			return null;

		try {

			Object jaxbBean = preCreatedJAXBBean;

			// Mirror of the CSI fill: the writable properties of the jaxb bean drive the copy, and
			// each one is read from the CSI object with the mapped CSI type.
			BeanInfo bi = Introspector.getBeanInfo(jaxbBean.getClass());
			PropertyDescriptor[] pd = bi.getPropertyDescriptors();
			if (pd == null) {
				// nessuna property
				return jaxbBean;
			}

			PropertyDescriptor currPD = null;
			String propName = null;
			Class propType = null;
			Class csiPropType = null;
			Object propVal = null;

			for (int i = 0; i < pd.length; i++) {
				currPD = pd[i];

				if (currPD.getWriteMethod() == null) {
					continue; // ignora proprieta' che non siano sovrascrivibili
				}
				propName = currPD.getName();
				propType = currPD.getPropertyType();

				if (propType.isArray()) {
					// (SOLO x array)
					if (isBeanType(propType.getComponentType())) {
						csiPropType = toClass(csi2jaxbCM.toCSI(propType.getComponentType().getName()) + "[]");
					} else {
						// non occorre convertire
						csiPropType = propType;
					}

					propVal = getProperty(propName, csiObj, csiPropType);

					Object jaxbArray = toJAXBArray(propVal, csi2jaxbCM);
					setProperty(propName, jaxbBean, jaxbArray, propType);
				} else {
					if (propType.equals(Vector.class)) {
						throw new IllegalArgumentException(
								"La versione attuale del trasformatore csi-jaxb non supporta il tipo Vector (utilizzare gli array tipati)");
					}

					if (isBeanType(propType)) {

						csiPropType = toClass(csi2jaxbCM.toCSI(propType.getName()));
						propVal = getProperty(propName, csiObj, csiPropType);

						Object jaxbValue = toJAXBBean(propVal, csi2jaxbCM);

						setProperty(propName, jaxbBean, jaxbValue, toClass(propType.getName()));
					} else {

						csiPropType = propType;
						propVal = getProperty(propName, csiObj, csiPropType);
						setProperty(propName, jaxbBean, propVal, propType);
					}
				}
			}
			return jaxbBean;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * versione sovraccaricata: il parametro aggiuntivo props specifica l'elenco
	 * delle proprieta' da convertire (le altre verranno ignorate durante
	 * l'operazione)
	 */
	public static Object translateFieldsAndFillJAXBBean(Object csiObj, Object preCreatedJAXBBean,
			JAXBClassNameMapHandler csi2jaxbCM, Class declaredType, String[] props) throws Exception {
		if (props == null) {
			// in assenza di property-set si converte tutto
			return translateFieldsAndFillJAXBBean(csiObj, preCreatedJAXBBean, csi2jaxbCM, declaredType);
		} else {
			// The names act as a set: duplicates collapse and an empty array copies nothing. A
			// null csiObj returns null only after the set is built.
			Hashtable htp = new Hashtable();
			if (props != null) {
				for (int i = 0; i < props.length; i++) {
					htp.put(props[i], props[i]);
				}
			}
			if (csiObj == null)
				return null;
			try {
				Object jaxbBean = preCreatedJAXBBean;
				BeanInfo bi = Introspector.getBeanInfo(jaxbBean.getClass());
				PropertyDescriptor[] pd = bi.getPropertyDescriptors();

				if (pd == null) {
					return jaxbBean;
				}

				PropertyDescriptor currPD = null;
				String propName = null;
				Class propType = null;
				Class csiPropType = null;
				Object propVal = null;

				for (int i = 0; i < pd.length; i++) {

					currPD = pd[i];
					if (currPD.getWriteMethod() == null) {
						continue; // ignora proprieta' che non siano sovrascrivibili
					}
					propName = currPD.getName();
					propType = currPD.getPropertyType();

					// The filter runs after the setter check, so a listed name without a setter is
					// still skipped.
					if (htp.get(propName) == null) {
						continue; // ignora proprieta' che non rientrino nel property-set
					}

					if (propType.isArray()) {
						// (SOLO x array)
						if (isBeanType(propType.getComponentType())) {
							csiPropType = toClass(csi2jaxbCM.toCSI(propType.getComponentType().getName()) + "[]");
						} else {
							// non occorre convertire
							csiPropType = propType;
						}
						propVal = getProperty(propName, csiObj, csiPropType);

						Object jaxbArray = toJAXBArray(propVal, csi2jaxbCM);
						setProperty(propName, jaxbBean, jaxbArray, propType);
					} else {
						if (propType.equals(Vector.class)) {
							throw new IllegalArgumentException(
									"La versione attuale del trasformatore csi-jaxb non supporta il tipo Vector (utilizzare gli array tipati)");
						}

						if (isBeanType(propType)) {

							csiPropType = toClass(csi2jaxbCM.toCSI(propType.getName()));
							propVal = getProperty(propName, csiObj, csiPropType);

							Object jaxbValue = toJAXBBean(propVal, csi2jaxbCM);

							setProperty(propName, jaxbBean, jaxbValue, toClass(propType.getName()));
						} else {
							csiPropType = propType;
							propVal = getProperty(propName, csiObj, csiPropType);

							setProperty(propName, jaxbBean, propVal, propType);
						}
					}
				}
				return jaxbBean;
			} catch (Exception e) {
				throw e;
			}

		}
	}

	/**
	 * Dato un qualsiasi oggetto nel modello CSI restituisce il bean jaxb
	 * corrispondente, creato tramite l'ObjectFactory del package jaxb mappato.
	 * Le property di tipo Vector vengono convertite in array tipati.
	 *
	 * @param csiBean L'oggetto da convertire
	 * @param csi2jaxbCM La mappatura denominazione jaxb csi
	 * @return Il bean jaxb
	 */
	public static Object toJAXBBean(Object csiBean, JAXBClassNameMapHandler csi2jaxbCM) throws Exception {
		// Only CSI properties with a setter are copied, even though only their getter is used
		// here.
		if (csiBean == null)
			return null;
		Object jaxbBean = null;
		// A CSI class with no mapping ends in ConfigException rather than a null result.
		String jaxbCName = csi2jaxbCM.toJAXB(csiBean.getClass().getName());
		if (jaxbCName != null) {
			String jaxbPkg = extractPkgName(jaxbCName);
			Object of = getObjectFactory(jaxbPkg);
			// The simple name picks the factory method, e.g. "x.y.Foo" calls createFoo() on
			// x.y.ObjectFactory.
			jaxbBean = createElement(jaxbCName.substring(jaxbCName.lastIndexOf('.') + 1), of);
			BeanInfo bi = Introspector.getBeanInfo(csiBean.getClass());
			PropertyDescriptor[] props = bi.getPropertyDescriptors();

			PropertyDescriptor currPD = null;
			for (int i_p = 0; i_p < props.length; i_p++) {
				currPD = props[i_p];
				Class propType = currPD.getPropertyType();
				String propName = currPD.getName();

				if (currPD.getWriteMethod() == null) {
					continue; // ignora proprieta' che non siano sovrascrivibili
				}

				Object value = currPD.getReadMethod().invoke(csiBean, null);
				if (propType.isArray()) {
					// ricava il tipo array jaxb corrispondente
					Class declType = null;
					if (isBeanType(propType.getComponentType())) {
						// Here the jaxb item type is not looked up in the map. It is the simple
						// name of the CSI component inside the jaxb package of the parent, e.g.
						// CSI a.b.Item[] under package x.y gives x.y.Item[].
						declType = toClass(jaxbPkg + "." + extractClassName(propType.getComponentType().getName()) + "[]");
					} else {
						// non occorre convertire
						declType = propType;
					}
					Object jaxbArray = toJAXBArray(value, csi2jaxbCM);
					setProperty(propName, jaxbBean, jaxbArray, declType);
				} else {
					if (propType.equals(Vector.class)) {
						Class declType = null;
						// The jaxb property with this name must be an array. Its component type,
						// mapped back to CSI when it is a bean, fixes the element type of the
						// temporary array.
						Class jaxbCompType = findPropTypeInBean(propName, jaxbBean.getClass()).getComponentType();
						Class csiCompType = null;
						if (isBeanType(jaxbCompType))
							csiCompType = toClass(csi2jaxbCM.toCSI(jaxbCompType.getName()));
						else
							csiCompType = jaxbCompType;
						Vector oldValue = (Vector) value;
						declType = Array.newInstance(csiCompType, 0).getClass();
						if (oldValue == null) {
							value = null;
						} else {
							// The Vector is copied into a CSI-typed array so toJAXBArray can
							// convert it. An element not assignable to that type makes Array.set
							// throw IllegalArgumentException. A null Vector stays null.
							value = Array.newInstance(csiCompType, oldValue.size());
							for (int iv = 0; iv < oldValue.size(); iv++) {
								Array.set(value, iv, oldValue.elementAt(iv));
							}
						}
						Object jaxbArray = toJAXBArray(value, csi2jaxbCM);
						// The declared setter type is the jaxb mapping of the CSI component type
						// plus "[]".
						setProperty(propName, jaxbBean, jaxbArray,
								toClass(csi2jaxbCM.toJAXB(declType.getComponentType().getName()) + "[]"));
					} else if (isBeanType(propType)) {
						Object jaxbValue = toJAXBBean(value, csi2jaxbCM);
						// nome della classe jaxb mappata
						String jaxbPropTypeName = csi2jaxbCM.toJAXB(propType.getName());

						setProperty(propName, jaxbBean, jaxbValue, toClass(jaxbPropTypeName));
					} else {
						setProperty(propName, jaxbBean, value, propType);

					}
				}

			}
		} else {
			throw new ConfigException("Non è stato possibile trovare la classe jaxb corrispondente alla classe "
					+ csiBean.getClass().getName());
		}
		return jaxbBean;

	}

	/**
	 * Copia un array Java (contenente beans CSI) in uno nuovo in cui gli elementi
	 * sono convertiti nei corrispondenti bean jaxb
	 */
	public static Object toJAXBArray(Object arrayVal, JAXBClassNameMapHandler csi2jaxbCM) throws Exception {
		// A bean array becomes a new array of the mapped jaxb type with the same length. Null
		// elements stay null, and a zero-length input gives a zero-length result.
		if (arrayVal == null) {
			return null;
		}

		Class itemsType = arrayVal.getClass().getComponentType();
		int length = Array.getLength(arrayVal);

		if (isBeanType(itemsType)) {
			String jaxbItemCN = csi2jaxbCM.toJAXB(itemsType.getName());
			Class jaxbItemType = toClass(jaxbItemCN);
			Object jaxbArray = Array.newInstance(jaxbItemType, length);

			for (int i = 0; i < length; i++) {
				Object currCSIVal = Array.get(arrayVal, i);
				Object currJAXBVal = toJAXBBean(currCSIVal, csi2jaxbCM);
				Array.set(jaxbArray, i, currJAXBVal);
			}
			return jaxbArray;
		} else {
			// se non e' un array di bean ritornalo cosi' com'e'
			return arrayVal;
		}
	}

	public static Class findPropTypeInBean(String propName, Class beanClass) throws Exception {
		BeanInfo bi = Introspector.getBeanInfo(beanClass);
		PropertyDescriptor[] pds = bi.getPropertyDescriptors();
		PropertyDescriptor pd = null;
		for (int i = 0; i < pds.length; i++) {
			pd = pds[i];
			if (!pd.getName().equals(propName))
				continue;
			return pd.getReadMethod().getReturnType();
		}
		throw new Exception("Errore: non è stata trovata una property di nome[" + propName + "] in " + beanClass.getName());
	}

	/**
	 * Copia un array Java (contenente beans jaxb) in uno nuovo in cui gli
	 * elementi sono convertiti nei corrispondenti bean CSI
	 * @throws Exception 
*/
	public static Object toCSIArray(Object arrayVal, JAXBClassNameMapHandler csi2jaxbCM) throws Exception {
		try {
			if (arrayVal == null) {
				return null;
			}

			Class itemsType = arrayVal.getClass().getComponentType();
			int length = Array.getLength(arrayVal);

			if (isBeanType(itemsType)) {
				String csiItemCN = csi2jaxbCM.toCSI(itemsType.getName());
				Class csiItemType = toClass(csiItemCN);

				Object csiArray = Array.newInstance(csiItemType, length);

				for (int i = 0; i < length; i++) {
					Object currJAXBVal = Array.get(arrayVal, i);
					// Each element is converted with the array's component type as declared type,
					// not with the element's own class.
					Object currCSIVal = toCSIBean(currJAXBVal, csi2jaxbCM, itemsType);
					Array.set(csiArray, i, currCSIVal);
				}
				return csiArray;
			} else {
				return arrayVal;
			}
		} catch (Exception e) {
			throw e;
		}
	}

	public static String extractPkgName(String fullCN) {
		// The name must contain a dot: "a.b.Foo" gives "a.b", while without a dot substring(0, -1)
		// throws.
		int i = fullCN.lastIndexOf('.');
		return fullCN.substring(0, i);
	}

	public static Object getObjectFactory(String pkg) throws Exception {
		// A new ObjectFactory instance is created on every call, from the package name plus
		// ".ObjectFactory".
		Class ofClass = toClass(pkg + ".ObjectFactory");
		return ofClass.newInstance();
	}

	/**
	 * ritorna false se il tipo e' primitivo, String, Date, Integer, Long, Float,
	 * Double, Boolean o Byte; true altrimenti (JavaBean)
	 */
	public static boolean isBeanType(Class type) {
		// Any type not listed here counts as a bean and is sent through the class name map,
		// including Short, Character, BigDecimal and arrays.
		if (type.isPrimitive()
				|| type.equals(String.class)
				|| type.equals(java.util.Date.class)
				|| type.equals(Integer.class)
				|| type.equals(Long.class)
				|| type.equals(Float.class)
				|| type.equals(Double.class)
				|| type.equals(Boolean.class)
				|| type.equals(Byte.class)) {
			return false;
		} else {
			return true;
		}
	}

	public static Object unmarshal(InputStream is, String jaxbPkg) throws Exception {
		// A new JAXBContext is built from the package name on every call.
		JAXBContext jc = JAXBContext.newInstance(jaxbPkg);
		Unmarshaller u = jc.createUnmarshaller();
		// parser senza risoluzione delle entita' esterne
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		XMLReader xr = spf.newSAXParser().getXMLReader();
		return u.unmarshal(new SAXSource(xr, new InputSource(is)));

	}

	public static byte[] marshal(Object obj, String jaxbPkg, String schemaLocation, String noNamespaceSchemaLocation,
			String encoding) throws Exception {

		JAXBContext jc = JAXBContext.newInstance(jaxbPkg);
		Marshaller m = jc.createMarshaller();
		m.setProperty("jaxb.encoding", encoding);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		m.marshal(obj, baos);
		// The same encoding decodes the bytes here and re-encodes them at the end, so it must be
		// one the JVM supports or both steps throw.
		String s = baos.toString(encoding);

		// elimina quanto compreso fra la dichiarazione xml e il primo tag
		int i_primo_end = s.indexOf("?>");
		// The marshaller output must start with an XML declaration. Everything between its closing
		// "?>" and the next '<' is dropped, so "<?xml ...?>\n<root>" becomes "<?xml ...?><root>".
		int i_secondo_start = s.indexOf('<', i_primo_end);
		s = s.substring(0, i_primo_end + 2).concat(s.substring(i_secondo_start));

		// Positions are recomputed because the splice above shifted the text after the
		// declaration.
		i_primo_end = s.indexOf("?>");
		i_secondo_start = s.indexOf('<', i_primo_end);

		// aggiunge al tag radice gli attributi relativi alla location dello schema
		if ((schemaLocation != null && !schemaLocation.equals(""))
				|| (noNamespaceSchemaLocation != null && !noNamespaceSchemaLocation.equals(""))) {

			// The attributes go just before the first '>' after the root start tag, so they land
			// inside the root element.
			int iMessage = s.indexOf(">", i_secondo_start);
			if (iMessage > 0) {
				String ns = " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
				String loc = "";

				if (schemaLocation != null && !schemaLocation.equals(""))
					loc = " xsi:schemaLocation=\"" + schemaLocation + "\" ";

				// When both locations are given this overwrites loc, so only
				// xsi:noNamespaceSchemaLocation is written.
				if (noNamespaceSchemaLocation != null && !noNamespaceSchemaLocation.equals("")) {
					loc = " xsi:noNamespaceSchemaLocation=\"" + noNamespaceSchemaLocation + "\" ";
				}

				// With schemaLocation "X", "<root>" becomes "<root xmlns:xsi="..."
				// xsi:schemaLocation="X" >". The double space comes from the separator plus the
				// leading space of loc.
				s = s.substring(0, iMessage) + ns + " " + loc + s.substring(iMessage);
			}
		}

		return s.getBytes(encoding);
	}

	public static String extractClassName(String fqCN) {
		// "a.b.Foo" gives "Foo". A name without a dot is returned whole, and a nested class keeps
		// its "$" part.
		int i = fqCN.lastIndexOf('.');
		return fqCN.substring(i + 1);
	}

	public static Class toClass(String fqn) throws Exception {
		// Names ending in "[]" become array classes recursively, e.g. "a.b.Foo[][]" resolves
		// "a.b.Foo[]" and then its array. Other names go to Class.forName, which does not resolve
		// primitive names such as "int".
		if (fqn.endsWith("[]")) {
			return toArrayClass(fqn.substring(0, fqn.lastIndexOf('[')));
		} else {
			return Class.forName(fqn);
		}
	}

	public static Class getPropertyType(String name, Object obj) throws Exception {
		Class cl = obj.getClass();
		Method m = null;
		try {
			// Unlike getProperty(String, Object), this tries "get" before "is". When neither
			// exists, the exception from the "is" lookup is thrown.
			m = cl.getMethod("get" + name.substring(0, 1).toUpperCase() + name.substring(1), null);
			return m.getReturnType();
		} catch (Exception ex) {

			try {
				m = cl.getMethod("is" + name.substring(0, 1).toUpperCase() + name.substring(1), null);
				return m.getReturnType();
			} catch (Exception ex2) {
				throw ex2;
			}
		}
	}

	/**
	 * Restituisce la classe array il cui tipo componente e' la classe indicata.
	 */
	public static Class toArrayClass(String cmpFqn) throws Exception {

		Class cmpCl = toClass(cmpFqn);
		return Array.newInstance(cmpCl, 0).getClass();
	}
}

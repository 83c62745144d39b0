package it.csi.csi.pfh;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

/**
 * Copies a bean into a bean of the mapped class, matching readable properties and public fields by
 * name only. The classMaps keys and values are fully qualified class names.
 */
public class Bean2BeanUtil {
	// =================================================================

	/**
	 * Clona profondamente source. Copia le proprieta' (e i campi pubblici) di
	 * source nell'oggetto di destinazione se nei 2 beans sono definite proprieta'
	 * o campi con lo stesso nome. <br>
	 * La classe di destinazione viene cercata in classMaps: classMaps e' una mappa
	 * di coppie (class1Name,class2Name): la presenza della classe class1Name come
	 * chiave indica che vi e' corrispondenza (di tipo) tra le classi con nome
	 * class1Name e class2Name. Se la classe di source non e' presente come chiave,
	 * la destinazione e' della stessa classe di source.
	 */
	// =================================================================
	public static Object deepCopy(Object source, Hashtable classMaps) throws Exception {
		// i valori semplici (wrapper e String) sono immutabili: restano gli stessi
		if (source == null || isWrappedOfSimple(source.getClass())) {
			return source;
		}
		// For arrays only the component type is looked up in classMaps, never the array class
		// name.
		if (source.getClass().isArray()) {
			String mappedCompType = (String) classMaps.get(source.getClass().getComponentType().getName());
			Class dstCompType = source.getClass().getComponentType();
			// Primitive arrays get a new array with the same values, e.g. int[]{1,2} becomes a
			// distinct int[]{1,2}.
			if (isSimple(dstCompType)) {
				int arrSize = Array.getLength(source);
				Object risSimpleArray = Array.newInstance(dstCompType, arrSize);
				for (int i = 0; i < arrSize; i++) {
					Array.set(risSimpleArray, i, Array.get(source, i));
				}
				return risSimpleArray;
			} else if (isWrappedOfSimple(dstCompType)) {
				// Wrapper and String arrays keep their component type, and their elements are
				// assigned by reference.
				int arrSize = Array.getLength(source);
				Object risSimpleArray = Array.newInstance(dstCompType, arrSize);
				for (int i = 0; i < arrSize; i++) {
					Array.set(risSimpleArray, i, Array.get(source, i));
				}
				return risSimpleArray;
			} else { // elementi non semplici
				Object[] risArray = null;
				// Only non-simple component types are remapped. Class.forName throws if the mapped
				// name cannot be loaded.
				if (mappedCompType != null) {
					dstCompType = Class.forName(mappedCompType);
				}
				// il vettore di destinazione e' di oggetti del tipo mappato (o dello stesso tipo)
				risArray = (Object[]) Array.newInstance(dstCompType, ((Object[]) source).length);
				// Each element recurses, so null elements stay null and nested mapped beans are
				// converted as well.
				for (int ai = 0; ai < risArray.length; ai++) {
					Object currArrayElement = ((Object[]) source)[ai];
					risArray[ai] = deepCopy(currArrayElement, classMaps);
				}
				return risArray;
			}
		}

		BeanInfo beanInfoSrc = Introspector.getBeanInfo(source.getClass());
		String s_cl2 = (String) classMaps.get(source.getClass().getName());
		// The destination is the mapped class when the source class is a key, otherwise the source
		// class itself.
		Class cl2 = (s_cl2 != null) ? Class.forName(s_cl2) : source.getClass();
		BeanInfo beanInfoDst = Introspector.getBeanInfo(cl2);
		PropertyDescriptor[] pdescrSrc = beanInfoSrc.getPropertyDescriptors();
		PropertyDescriptor[] pdescrDst = beanInfoDst.getPropertyDescriptors();

		PropertyDescriptor currPDSrc = null;
		Field[] srcFlds = source.getClass().getFields();
		Field[] dstFlds = cl2.getFields();

		// The destination class needs an accessible no-argument constructor, or newInstance
		// throws.
		Object dstObj = beanInfoDst.getBeanDescriptor().getBeanClass().newInstance();

		for (int i = 0; i < pdescrSrc.length; i++) {
			currPDSrc = pdescrSrc[i];
			Class currSrcPropType = currPDSrc.getPropertyType();
			// For an Object-typed property the runtime class of the current value decides the
			// branch. A null value keeps Object and is copied as a plain null.
			if (currSrcPropType.equals(Object.class)) {
				// e' il caso in cui la property e' di tipo object, con la speranza che
				// contenga dentro un oggetto...
				// non prendo cioe' il tipo dal PropertyDescriptor ma dall'istanza con
				// cui e' valorizzata la property
				Object o = currPDSrc.getReadMethod().invoke(source, null);
				if (o != null) {
					currSrcPropType = o.getClass();
				}
			}
			// Array properties always go through deepCopy, even when their component type is not a
			// key in classMaps.
			if (currSrcPropType.isArray()) {
				Object sourceArray = currPDSrc.getReadMethod().invoke(source, null);
				Object targetArray = deepCopy(sourceArray, classMaps);
				System.out.println("");
				Object[] propOmonima = findPropOmonima(currPDSrc, pdescrDst, dstFlds);
				PropertyDescriptor pdDstOmonima = (PropertyDescriptor) propOmonima[0];
				Field fieldDstOmonimo = (Field) propOmonima[1];
				// A writable same-named property takes precedence over a public field. If neither
				// exists, the value is silently dropped.
				if (pdDstOmonima != null && pdDstOmonima.getWriteMethod() != null) {
					pdDstOmonima.getWriteMethod().invoke(dstObj, targetArray);
				} else if (fieldDstOmonimo != null) {
					fieldDstOmonimo.set(dstObj, targetArray);
				}
			} else {
				String s_currSrcPropTypeMapped = (String) classMaps.get(currSrcPropType.getName());
				Object[] propOmonima = findPropOmonima(currPDSrc, pdescrDst, dstFlds);
				PropertyDescriptor pdDstOmonima = (PropertyDescriptor) propOmonima[0];
				Field fieldDstOmonimo = (Field) propOmonima[1];
				// With an unmapped type the value is assigned by reference, so the destination
				// shares mutable objects with the source. The destination member must accept the
				// source type or the setter or field set throws.
				if (s_currSrcPropTypeMapped == null) { // non hanno identita' di tipo,
					// ma hanno la stessa propertyname
					if (pdDstOmonima != null && pdDstOmonima.getWriteMethod() != null) {
						Object srcPropVal = currPDSrc.getReadMethod().invoke(source, null);
						pdDstOmonima.getWriteMethod().invoke(dstObj, srcPropVal);
					} else if (fieldDstOmonimo != null) {
						Object srcPropVal = currPDSrc.getReadMethod().invoke(source, null);
						fieldDstOmonimo.set(dstObj, srcPropVal);
					}
				} else { // la prop in src e' di tipo c1 tale che c1 e' chiave in
					// classMaps
					// prop ha un'identita' di tipo in destinazione
					if (pdDstOmonima != null && pdDstOmonima.getWriteMethod() != null) {
						// A mapped type is converted recursively before being set, so the
						// destination receives an instance of the mapped class.
						Object srcPropVal = currPDSrc.getReadMethod().invoke(source, null);
						Object remappedObj = deepCopy(srcPropVal, classMaps);
						pdDstOmonima.getWriteMethod().invoke(dstObj, remappedObj);
					} else if (fieldDstOmonimo != null) {
						Object srcPropVal = currPDSrc.getReadMethod().invoke(source, null);
						Object remappedObj = deepCopy(srcPropVal, classMaps);
						fieldDstOmonimo.set(dstObj, remappedObj);
					}
				}
			}
		}

		// Public fields are handled after all properties, so a source field named like a property
		// overwrites the value the property loop already wrote.
		Field currFldSrc = null;
		for (int i = 0; i < srcFlds.length; i++) {
			currFldSrc = srcFlds[i];
			Class currSrcFldType = currFldSrc.getType();
			String s_currSrcFldTypeMapped = (String) classMaps.get(currSrcFldType.getName());
			PropertyDescriptor pdDstOmonima = null;
			for (int pdi = 0; pdi < pdescrDst.length; pdi++) {
				if (pdescrDst[pdi].getName().equals(currFldSrc.getName())) {
					pdDstOmonima = pdescrDst[pdi];
					break;
				}
			}
			Field fieldDstOmonimo = null;
			for (int fldi = 0; fldi < dstFlds.length; fldi++) {
				if (dstFlds[fldi].getName().equals(currFldSrc.getName())) {
					// A final destination field is never written.
					if (!Modifier.isFinal(dstFlds[fldi].getModifiers())) {
						fieldDstOmonimo = dstFlds[fldi];
					}
					break;
				}
			}
			if (s_currSrcFldTypeMapped == null) { // non hanno identita' di tipo,
				// ma hanno la stessa propertyname
				if (pdDstOmonima != null && pdDstOmonima.getWriteMethod() != null) {
					Object srcFldVal = currFldSrc.get(source);
					pdDstOmonima.getWriteMethod().invoke(dstObj, srcFldVal);
				} else if (fieldDstOmonimo != null) {
					Object srcFldVal = currFldSrc.get(source);
					fieldDstOmonimo.set(dstObj, srcFldVal);
				}
			} else {
				// ha un'identita' di tipo in destinazione (il tipo cioe' e' chiave di
				// classMaps)
				if (pdDstOmonima != null && pdDstOmonima.getWriteMethod() != null) {
					Object srcFldVal = currFldSrc.get(source);
					Object remappedObj = deepCopy(srcFldVal, classMaps);
					pdDstOmonima.getWriteMethod().invoke(dstObj, remappedObj);
				} else if (fieldDstOmonimo != null) {
					Object srcFldVal = currFldSrc.get(source);
					Object remappedObj = deepCopy(srcFldVal, classMaps);
					fieldDstOmonimo.set(dstObj, remappedObj);
				}
			}
		} // fine ciclo sui field src

		return dstObj;
	}

	// =================================================================
	// =================================================================
	// le classi "primitive" sono quelle per cui e' possibile fare
	// una copia dei vettori con Array.newInstance(componentType,vettoresrc.length)
	// in seguito assegnando ai vari indici del vettore di destinazione i corrispondenti
	// di quello sorgente
	// =================================================================
	public static boolean isSimple(Class compType) {
		// Only the eight primitive types count as simple.
		if (compType != Boolean.TYPE && compType != Integer.TYPE && compType != Long.TYPE && compType != Byte.TYPE && compType != Float.TYPE
				&& compType != Double.TYPE && compType != Short.TYPE && compType != Character.TYPE) {
			return false;
		}
		return true;
	}

	// =================================================================
	public static boolean isWrappedOfSimple(Class compType) {
		// String counts here so that String arrays keep String as their component type.
		if (compType != Boolean.class && compType != Integer.class && compType != Long.class && compType != Byte.class && compType != Float.class
				&& compType != Double.class && compType != String.class && compType != Short.class && compType != Character.class) {
			return false;
		}
		return true;
	}

	// =================================================================

	/**
	 * Cerca un {@link PropertyDescriptor} con lo stesso nome di currPDSrc tra
	 * quelli di pdescrDst e <br>
	 * un campo non final con lo stesso nome di currPDSrc tra i campi di dstFlds.
	 * <br>
	 * Restituisce un vettore di 2 elementi: il primo riservato al
	 * PropertyDescriptor <br>
	 * (eventualmente {@code null}), il secondo riservato al campo (eventualmente
	 * {@code null}).
	 */
	// =================================================================
	public static Object[] findPropOmonima(PropertyDescriptor currPDSrc, PropertyDescriptor[] pdescrDst, Field[] dstFlds) {
		Object[] ris = new Object[2];
		PropertyDescriptor pdDstOmonima = null;
		for (int pdi = 0; pdi < pdescrDst.length; pdi++) {
			if (pdescrDst[pdi].getName().equals(currPDSrc.getName())) {
				pdDstOmonima = pdescrDst[pdi];
				ris[0] = pdDstOmonima;
				break;
			}
		}
		Field fieldDstOmonimo = null;
		for (int fldi = 0; fldi < dstFlds.length; fldi++) {
			// A final field with the matching name is skipped and the search goes on, whereas the
			// field loop in deepCopy stops at the first same-named field even if final.
			if (dstFlds[fldi].getName().equals(currPDSrc.getName()) && !Modifier.isFinal(dstFlds[fldi].getModifiers())) {
				fieldDstOmonimo = dstFlds[fldi];
				ris[1] = fieldDstOmonimo;
				break;
			}
		}
		return ris;

	}

	// ***********************************************
	/**
	 * Tipo opaco che contiene una coppia (property descriptor, field) i quali si
	 * riferiscono allo stesso <br>
	 * membro (stesso nome oltre ad essere di una delle 2 classi appartenenti
	 * alla coppia di classi, di cui classmap <br>
	 * dichiara la corrispondenza).
	 */
	// ***********************************************
	public class PropOmonima {
		public PropertyDescriptor prop = null; // eventualmente null
		public Field field = null; // eventualmente null
	}
	// ***********************************************
}// fine classe

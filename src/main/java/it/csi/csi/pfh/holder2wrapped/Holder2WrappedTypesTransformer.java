package it.csi.csi.pfh.holder2wrapped;

import it.csi.csi.pfh.AbstractFunctHandler;
import it.csi.csi.pfh.FHInfo;
import it.csi.csi.pfh.FHResult;
import it.csi.csi.util.Param;
import it.csi.csi.wrapper.CSIException;
import it.csi.csi.wrapper.UnrecoverableException;

import java.lang.reflect.Array;
import java.util.Hashtable;

/**
 * Trasforma dai tipi Holder (java) ai tipi Wrapped (classi)
 * 
 * 
 */
public class Holder2WrappedTypesTransformer extends AbstractFunctHandler
{
	// possibili values di type
	public static final String EXCLUDE_TYPE = "exclude";

	public static final String SIMPLE_TYPE = "simpleType";

	public Holder2WrappedTypesTransformer(FHInfo info)
	{
		super(info);
	}

	/**
	 * Trasforma sia la chiamata (in pre chain) sia la risposta (in post
	 * chain)
	 * 
	 * @param methodName
	 *            the method name
	 * @param paramList
	 *            the param list
	 * @param prevResult
	 *            the prev result
	 * @param bag
	 *            the bag
	 * @param inPreChain
	 *            the in pre chain
	 * 
	 * @return the FH result
	 * 
	 * @throws CSIException
	 *             the CSI exception
	 */
	public FHResult doOnInvokeSynch(String methodName, Param[] paramList,
	    FHResult prevResult, Hashtable bag, boolean inPreChain)
	    throws CSIException
	{
		// The same handler works in both directions: before the call it turns holder params into
		// wrapped ones, and after the call it turns the wrapped result back into a holder.
		if (inPreChain) // direct transform
		{
			return directTransform(methodName, paramList, prevResult);
		}
		else
		// inverse transform
		{
			return inverseTransform(prevResult);
		}

	}

	/**
	 * direct transform
	 * 
	 * @param methodName
	 *            the method name
	 * @param paramList
	 *            the param list
	 * @param prevResult
	 *            the prev result
	 * 
	 * @return the FH result
	 * 
	 * @throws CSIException
	 *             the CSI exception
	 */
	protected FHResult directTransform(String methodName, Param[] paramList,
	    FHResult prevResult) throws CSIException
	{
		try
		{
			// Params rewritten by an earlier handler in the chain take precedence over the
			// caller's original list; the original is used only when there is no previous result
			// or it carries no new params.
			Param[] actParams = (prevResult == null || prevResult.getNewParams() == null)
			    ? paramList
			    : prevResult.getNewParams();

			Param currSourcePar = null;
			Param tempTargetPar = null;
			FHResult newRes = null;

			// A null parameter array (no params) reaches the no-params branch below.
			Param[] transformedParams = (actParams != null) ? new Param[actParams.length] : null;

			if (actParams != null && actParams.length > 0)
			{
				for (int ipar = 0; ipar < actParams.length; ipar++)
				{
					currSourcePar = actParams[ipar];

					// se il type e' escluso lo salvo com'e'
					if (
					// c'e' una mappatura per il nome completo
					(props == null || !props.containsKey(currSourcePar.getType()
					    .getName())) ||
					    // la mappa esclude il type
					    !props.get(currSourcePar.getType().getName()).equals(
					        EXCLUDE_TYPE)
					)
					{
						// A param is left as it is when props maps its full class name to
						// "exclude", or when props maps simpleType to "exclude" and the param is
						// simple; in every other case, including a null props, it is converted.
						if (
						// c'e' una mappatura per il tipo semplice
						(props == null || !props.containsKey(SIMPLE_TYPE)) ||
						    // mappatura 'generale' == esclude
						    !props.get(SIMPLE_TYPE).equals(EXCLUDE_TYPE) ||
						    // il current e' semplice
						    !currSourcePar.isSimple()
						)
						{

							// Value and type are converted separately but with the same mapping
							// table, so they stay consistent; for example, an IntegerHolder
							// holding 5 becomes Integer 5 with type Integer.class.
							Object wrappedVal = getWrappedValFromHolderVal(
							    currSourcePar.getValue(), currSourcePar
							        .getType());
							Class wrappedType = getWrappedTypeFromHolderType(currSourcePar
							    .getType());

							// The isSimple flag is copied unchanged from the source, so an
							// excluded-simple check in a later handler still sees the original
							// classification.
							tempTargetPar = new Param(currSourcePar.getName(),
							    wrappedType, currSourcePar.isSimple(), wrappedVal,
							    currSourcePar.getEncodingStyleURI());

							// inserisco il current target Param nei parametri di
							// return
							transformedParams[ipar] = tempTargetPar;
						}
						else
						{
							// non cambio il current
							transformedParams[ipar] = currSourcePar;
						}
					}

					else
					// non cambio il current
					{
						transformedParams[ipar] = currSourcePar;
					}

				}

				// The result carries no return value and no exception: in the pre chain only the
				// parameters are passed on.
				newRes = new FHResult(methodName, null, transformedParams, null);
			}
			else
			// non ho params
			{
				// When there are no params, the empty array is passed through unchanged rather
				// than a newly built copy.
				newRes = new FHResult(methodName, null, actParams, null);
			}

			return newRes;
		}
		catch (Exception ex)
		{

			// Any failure, including a ClassCastException from a value that does not match its
			// declared type, is wrapped so the chain receives a CSIException.
			throw new UnrecoverableException("Errore nella trasformazione della "
			    + "chiamata:" + ex.getMessage(), ex);
		}
	}

	/**
	 * inverse transform
	 * 
	 * @param prevResult
	 *            the prev result
	 * 
	 * @return the FH result
	 * 
	 * @throws CSIException
	 *             the CSI exception
	 */
	protected FHResult inverseTransform(FHResult prevResult)
	    throws CSIException
	{
		try
		{
			Param tempTargetPar = null;

			// il current risultato
			if (prevResult.getResult() != null)
			{
				Param actRes = prevResult.getResult();
				Object wrappedVal = actRes.getValue();
				Class wrappedType = actRes.getType();

				// Simple results are never converted; only non-simple results go through the
				// exclusion check and the mapping.
				if (!prevResult.getResult().isSimple())
				{
					// se il type è escluso lo salvo com'e'
					if (
					// c'e' una mappatura per il nome completo
					(props == null || !props.containsKey(prevResult.getResult()
					    .getType().getName())) ||
					    // la mappa esclude il type
					    !props.get(prevResult.getResult().getType().getName()).equals(
					        EXCLUDE_TYPE))
					{
						// cerco il tipo restituito dal codice wrappato (classe normale)
						Object holderVal = getHolderValFromWrappedVal(wrappedVal,
						    wrappedType);
						Class holderType = getHolderTypeFromWrappedType(wrappedType);

						// This Param is built without the isSimple argument, unlike the one in
						// directTransform.
						tempTargetPar = new Param(actRes.getName(), holderType, holderVal,
						    actRes.getEncodingStyleURI());

					}
					else
					{
						// non modifico
						// new Param
						tempTargetPar = new Param(actRes.getName(), wrappedType,
						    wrappedVal, actRes.getEncodingStyleURI());

					}
				}
				else
				{
					// non cambio di una virgola
					// new Param
					tempTargetPar = new Param(actRes.getName(), wrappedType,
					    wrappedVal, actRes.getEncodingStyleURI());
				}
			}

			// new FHResult
			return new FHResult(prevResult.getMethodName(),
			    tempTargetPar, prevResult.getNewParams(), prevResult.getException());
		}
		catch (Exception ex)
		{
			throw new UnrecoverableException("Errore nella trasformazione della "
			    + "risposta:" + ex.getMessage(), ex);
		}
	}

	/**
	 * Cerca il valore Holder corrispondente al valore Wrapped passato. I tipi
	 * array sono modificati ma non clonati; i tipi non riconosciuti sono
	 * considerati uguali a se stessi.
	 * 
	 * @param wrappedVal
	 *            the wrapped val
	 * @param wrappedType
	 *            the wrapped type
	 * 
	 * @return the holder val from wrapped val
	 */
	protected Object getHolderValFromWrappedVal(Object wrappedVal,
	    Class wrappedType)
	{
		Class holderType = null;
		Object holderValue = null;

		// Array values are rebuilt element by element only when the component type maps to
		// something else; otherwise the same array instance is returned.
		if (wrappedType.isArray())
		{
			holderType = getHolderTypeFromWrappedType(wrappedType);

			// solo se il comp type ha un corrispondente holder cambio il tipo
			// di array
			if (holderType != wrappedType)
			{
				if (wrappedVal == null)
				{
					holderValue = wrappedVal;
				}
				else
				{

					java.util.Vector<Object> holderVec = new java.util.Vector<Object>();

					Object currHolderVal = null;

					// The conversion recurses on the component type, so multi-dimensional arrays
					// such as Integer[][] become IntegerHolder[][] one level at a time.
					for (int i = 0; i < Array.getLength(wrappedVal); i++)
					{
						// cerco il nuovo holder value
						Object currWrappedVal = Array.get(wrappedVal, i);
						currHolderVal = getHolderValFromWrappedVal(currWrappedVal, wrappedType
						    .getComponentType());

						holderVec.addElement(currHolderVal);
					}

					// array risultato
					holderValue = Array.newInstance(holderType
					    .getComponentType(), holderVec.size());

					// copyInto needs an Object[] target; this holds because only reference
					// component types, namely holders, wrappers or their arrays, ever map to a
					// different type.
					holderVec.copyInto((Object[]) holderValue);
				}
			}
			else
			// il tipo non e' cambiato
			{
				holderValue = wrappedVal;
			}
		}
		else
		{
			// Types not listed below pass through unchanged, in both type and value.
			holderType = wrappedType;
			holderValue = wrappedVal;

			if (wrappedType == Integer.class)
			{
				holderType = IntegerHolder.class;
				holderValue = (wrappedVal == null) ? wrappedVal : new IntegerHolder(
				    ((Integer) wrappedVal).intValue());
			} // integer
			else if (wrappedType == Long.class)
			{
				holderType = LongHolder.class;
				holderValue = (wrappedVal == null) ? wrappedVal : new LongHolder(
				    ((Long) wrappedVal).longValue());
			} // long
			else if (wrappedType == Float.class)
			{
				holderType = FloatHolder.class;
				holderValue = (wrappedVal == null) ? wrappedVal : new FloatHolder(
				    ((Float) wrappedVal).floatValue());
			} // Float
			else if (wrappedType == Double.class)
			{
				holderType = DoubleHolder.class;
				holderValue = (wrappedVal == null) ? wrappedVal : new DoubleHolder(
				    ((Double) wrappedVal).doubleValue());
			} // Double
			else if (wrappedType == Boolean.class)
			{
				holderType = BooleanHolder.class;
				holderValue = (wrappedVal == null) ? wrappedVal : new BooleanHolder(
				    ((Boolean) wrappedVal).booleanValue());
			} // Boolean
			else if (wrappedType == Byte.class)
			{
				holderType = ByteHolder.class;
				holderValue = (wrappedVal == null) ? wrappedVal : new ByteHolder(
				    ((Byte) wrappedVal).byteValue());
			} // Byte
			else if (wrappedType == String.class)
			{
				holderType = StringHolder.class;
				// Unlike the numeric cases, a null String still produces a StringHolder, here one
				// wrapping null, so a null value is never returned for this type.
				holderValue = new StringHolder((String) wrappedVal);
			}
			else if (wrappedType == java.util.Date.class)
			{
				holderType = DateHolder.class;
				// A null Date likewise produces a DateHolder wrapping null.
				holderValue = new DateHolder((java.util.Date) wrappedVal);
			}

		} // else non e' un array

		return holderValue;

	}

	/**
	 * Cerca il valore Wrapped corrispondente al valore Holder passato. I tipi
	 * array sono modificati ma non clonati; i tipi non riconosciuti sono
	 * considerati uguali a se stessi.
	 * 
	 * @param holderVal
	 *            the holder val
	 * @param holderType
	 *            the holder type
	 * 
	 * @return the wrapped val from holder val
	 */
	protected Object getWrappedValFromHolderVal(Object holderVal,
	    Class holderType)
	{
		Object wrappedVal = null;
		Class wrappedType = null;

		if (holderType.isArray())
		{
			wrappedType = getWrappedTypeFromHolderType(holderType);

			// solo se il comp type ha un corrispondente holder cambio il tipo
			// di array
			// (non tratto il caso
			// di un elemento di wrapped array che è un holder o viceversa -
			// sarebbe un formato ibrido)
			if (holderType != wrappedType)
			{
				if (holderVal == null)
				{
					wrappedVal = holderVal;
				} // fine caso di array a null
				else
				{

					java.util.Vector<Object> wrappedVec = new java.util.Vector<Object>();

					Object currWrappedVal = null;

					for (int i = 0; i < Array.getLength(holderVal); i++)
					{
						// cerco il nuovo wrapped value
						Object currHolderVal = Array.get(holderVal, i);
						currWrappedVal = getWrappedValFromHolderVal(currHolderVal,
						    holderType.getComponentType());

						wrappedVec.addElement(currWrappedVal);
					}

					// array risultato
					wrappedVal = Array.newInstance(wrappedType
					    .getComponentType(), wrappedVec.size());

					wrappedVec.copyInto((Object[]) wrappedVal);
				}
			}
			else
			// il tipo non e' cambiato
			{
				wrappedVal = holderVal;
			}
		}
		else
		{
			wrappedVal = holderVal;
			wrappedType = holderType;

			if (holderType == IntegerHolder.class)
			{
				wrappedVal = (holderVal == null) ? null : new Integer(
				    ((IntegerHolder) holderVal).getValue());
				wrappedType = Integer.class;
			} // integer
			else if (holderType == LongHolder.class)
			{
				wrappedVal = (holderVal == null) ? null : new Long(
				    ((LongHolder) holderVal).getValue());
				wrappedType = Long.class;
			} // long
			else if (holderType == FloatHolder.class)
			{
				wrappedVal = (holderVal == null) ? null : new Float(
				    ((FloatHolder) holderVal).getValue());
				wrappedType = Float.class;
			} // Float
			else if (holderType == DoubleHolder.class)
			{
				wrappedVal = (holderVal == null) ? null : new Double(
				    ((DoubleHolder) holderVal).getValue());
				wrappedType = Double.class;
			} // Double
			else if (holderType == BooleanHolder.class)
			{
				wrappedVal = (holderVal == null) ? null : new Boolean(
				    ((BooleanHolder) holderVal).getValue());
				wrappedType = Boolean.class;
			} // Boolean
			else if (holderType == ByteHolder.class)
			{
				wrappedVal = (holderVal == null) ? null : new Byte(
				    ((ByteHolder) holderVal).getValue());
				wrappedType = Byte.class;
			} // Byte
			else if (holderType == StringHolder.class)
			{
				// A null holder, or a holder with a null value, both give null; otherwise a new
				// String copy is made.
				wrappedVal = (holderVal == null) ? null
				    : ((StringHolder) holderVal).getValue() == null
				        ? null
				        : new String(((StringHolder) holderVal).getValue());
				wrappedType = String.class;
			}
			else if (holderType == DateHolder.class)
			{
				// The Date is copied through getTime, so later changes to the holder's Date do not
				// affect the wrapped value.
				wrappedVal = (holderVal == null) ? null
				    : ((DateHolder) holderVal).getValue() == null
				        ? null
				        : new java.util.Date(((DateHolder) holderVal).getValue()
				            .getTime());
				wrappedType = java.util.Date.class;
			}

		} // else non e' un array

		return wrappedVal;

	}

	/**
	 * Cerca il tipo Holder corrispondente al tipo Wrapped passato. I tipi
	 * array sono modificati ma non clonati; i tipi non riconosciuti sono
	 * considerati uguali a se stessi.
	 * 
	 * @param wrappedType
	 *            the wrapped type
	 * 
	 * @return the holder type from wrapped type
	 */
	protected Class getHolderTypeFromWrappedType(Class wrappedType)
	{
		Class holderType = null;

		if (wrappedType.isArray())
		{
			// gestisco il comp type
			Class wrappedCompType = wrappedType.getComponentType();

			// cerco il nuovo holder type
			Class holderCompType = getHolderTypeFromWrappedType(wrappedCompType);

			// solo se il comp type ha un corrispondente holder cambio il tipo
			// di array
			if (holderCompType != wrappedCompType)
			{
				// costruisco un array di tipo 'holderCompType'

				// dummy di hold (*NB* non posso fare new Object[1] causa
				// problemi con i tipi)
				Object dummy = Array.newInstance(holderCompType,
				    1);

				holderType = dummy.getClass();
			}
			else
			// il tipo non e' cambiato
			{
				holderType = wrappedType;
			}
		}
		else
		{
			holderType = wrappedType;

			if (wrappedType == Integer.class)
			{
				holderType = IntegerHolder.class;
			} // integer
			else if (wrappedType == Long.class)
			{
				holderType = LongHolder.class;
			} // long
			else if (wrappedType == Float.class)
			{
				holderType = FloatHolder.class;
			} // Float
			else if (wrappedType == Double.class)
			{
				holderType = DoubleHolder.class;
			} // Double
			else if (wrappedType == Boolean.class)
			{
				holderType = BooleanHolder.class;
			} // Boolean
			else if (wrappedType == Byte.class)
			{
				holderType = ByteHolder.class;
			} // Byte
			else if (wrappedType == String.class)
			{
				holderType = StringHolder.class;
			}
			else if (wrappedType == java.util.Date.class)
			{
				holderType = DateHolder.class;
			}

		} // else non e' un array

		return holderType;

	}

	/**
	 * Cerca il tipo Wrapped corrispondente al tipo Holder passato. I tipi
	 * array sono modificati ma non clonati; i tipi non riconosciuti sono
	 * considerati uguali a se stessi.
	 * 
	 * @param holderType
	 *            the holder type
	 * 
	 * @return the wrapped type from holder type
	 */
	protected Class getWrappedTypeFromHolderType(Class holderType)
	{
		Class wrappedType = null;

		// Primitive arrays such as int[] are left unchanged because primitive component types have
		// no mapping.
		if (holderType.isArray())
		{
			// gestisco il comp type
			Class holdCompType = holderType.getComponentType();

			// cerco il nuovo wrapped type
			Class wrappedCompType = getWrappedTypeFromHolderType(holdCompType);

			// solo se il comp type ha un corrispondente wrapped cambio il tipo
			// di array (non tratto il caso in wrapped che l'array e' di Class
			// ma l'elem e' un holder o viceversa)
			if (wrappedCompType != holdCompType)
			{
				// costruisco un array di tipo 'wrappedCompType'

				// dummy di hold (*NB* non posso fare new Object[1] causa
				// problemi con i tipi)
				Object dummy = Array.newInstance(wrappedCompType,
				    1);

				wrappedType = dummy.getClass();
			}
			else
			// il tipo non e' cambiato
			{
				wrappedType = holderType;
			}
		}
		else
		{
			wrappedType = holderType;

			if (holderType == IntegerHolder.class)
			{
				wrappedType = Integer.class;
			} // integer
			else if (holderType == LongHolder.class)
			{
				wrappedType = Long.class;
			} // long
			else if (holderType == FloatHolder.class)
			{
				wrappedType = Float.class;
			} // Float
			else if (holderType == DoubleHolder.class)
			{
				wrappedType = Double.class;
			} // Double
			else if (holderType == BooleanHolder.class)
			{
				wrappedType = Boolean.class;
			} // Boolean
			else if (holderType == ByteHolder.class)
			{
				wrappedType = Byte.class;
			} // Byte
			else if (holderType == StringHolder.class)
			{
				wrappedType = String.class;
			}

			else if (holderType == DateHolder.class)
			{
				wrappedType = java.util.Date.class;
			}

		} // else non e' un array

		return wrappedType;

	}
}

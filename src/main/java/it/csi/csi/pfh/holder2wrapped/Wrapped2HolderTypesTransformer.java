package it.csi.csi.pfh.holder2wrapped;

import it.csi.csi.pfh.FHInfo;
import it.csi.csi.pfh.FHResult;
import it.csi.csi.util.Param;
import it.csi.csi.wrapper.CSIException;
import it.csi.csi.wrapper.UnrecoverableException;

import java.util.Hashtable;

/**
 * Trasforma dai tipi Wrapped (classi) ai tipi Holder (java)<br/>
 * NB e' una specializzazione di Holder2WrappedTypesTransformer, percio' per
 * riutilizzare i metodi build dinamicamente rovescio i nomi delle var e l'ordine dei parametri
 * 
 * 
 */
public class Wrapped2HolderTypesTransformer extends
    Holder2WrappedTypesTransformer 
{

	/**
	 * The conversion runs opposite to the parent class: params go from wrapped to holder before
	 * the call, and the result goes from holder to wrapped after it.
	 */
	public Wrapped2HolderTypesTransformer(FHInfo info)
	{
		super(info);
	}

	/* (non-Javadoc)
	 * @see it.csi.csi.pfh.holder2wrapped.Holder2WrappedTypesTransformer#doOnInvokeSynch(java.lang.String, it.csi.csi.util.Param[], it.csi.csi.pfh.FHResult, java.util.Hashtable, boolean)
	 */
	@Override
	public FHResult doOnInvokeSynch(String methodName, Param[] paramList,
	    FHResult prevResult, Hashtable bag, boolean inPreChain)
	    throws CSIException
	{
		// Only delegates; the direction comes from the overridden directTransform and
		// inverseTransform.
		return super.doOnInvokeSynch(methodName, paramList, prevResult, bag, inPreChain);
	}


	/* (non-Javadoc)
	 * @see it.csi.csi.pfh.holder2wrapped.Holder2WrappedTypesTransformer#directTransform(java.lang.String, it.csi.csi.util.Param[], it.csi.csi.pfh.FHResult)
	 */
	@Override
	protected FHResult directTransform(String methodName, Param[] paramList,
	    FHResult prevResult) throws CSIException
	{
//		leggermente specializzato su quello del holder2wrapped : scambio le variabili
		try
		{
			Param[] actParams = (prevResult == null || prevResult.getNewParams() == null)
			    ? paramList
			    : prevResult.getNewParams();

			Param currSourcePar = null;
			Param tempTargetPar = null;
			FHResult newRes = null;

			// As in the parent, a null parameter array reaches the no-params branch below.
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
						// Same exclusion rules as the parent: a class name mapped to "exclude", or
						// simpleType set to "exclude" for simple params, leaves the param
						// untouched.
						if (
						// c'e' una mappatura per il tipo semplice
						(props == null || !props.containsKey(SIMPLE_TYPE)) ||
						    // mappatura 'generale' == esclude
						    !props.get(SIMPLE_TYPE).equals(EXCLUDE_TYPE) ||
						    // il current e' semplice
						    !currSourcePar.isSimple()
						)
						{

							// Mirrors the parent but calls the wrapped-to-holder helpers; for
							// example, a Long 7 param becomes a LongHolder holding 7 with type
							// LongHolder.class.
							Object holderVal = getHolderValFromWrappedVal(
							    currSourcePar.getValue(), currSourcePar
							        .getType());
							Class holderType = getHolderTypeFromWrappedType(currSourcePar
							    .getType());

							tempTargetPar = new Param(currSourcePar.getName(),
							    holderType,  currSourcePar.isSimple(),
							     holderVal, currSourcePar.getEncodingStyleURI());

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

				newRes = new FHResult(methodName, null, transformedParams, null);
			}
			else
			// non ho params
			{
				newRes = new FHResult(methodName, null, actParams, null);
			}

			return newRes;
		}
		catch (Exception ex)
		{

			throw new UnrecoverableException("Errore nella trasformazione della "
			    + "chiamata:" + ex.getMessage(), ex);
		}

	} //fine directtransform

	/* (non-Javadoc)
	 * @see it.csi.csi.pfh.holder2wrapped.Holder2WrappedTypesTransformer#inverseTransform(it.csi.csi.pfh.FHResult)
	 */
	@Override
	protected FHResult inverseTransform(FHResult prevResult)
	    throws CSIException
	{
//		leggermente specializzato su quello del holder2wrapped : scambio le variabili
		try
		{
			Param tempTargetPar = null;

			// il current risultato
			if (prevResult.getResult() != null)
			{
				Param actRes = prevResult.getResult();
				Object holderVal = actRes.getValue();
				Class holderType = actRes.getType();

				// Simple results are returned unchanged; only non-simple ones that are not
				// excluded are converted back from holder to wrapped.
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
						// cerco il tipo wrapped corrispondente all'holder restituito
						Object wrappedVal = getWrappedValFromHolderVal(holderVal,
						    holderType);
						Class wrappedType = getWrappedTypeFromHolderType(holderType);

						//new Param
						tempTargetPar = new Param(actRes.getName(), wrappedType, wrappedVal,
						    actRes.getEncodingStyleURI());

					}
					else
					{
						// non modifico
						
						//new Param
						tempTargetPar = new Param(actRes.getName(), holderType, holderVal,actRes
						    .getEncodingStyleURI());

					}
				}
				else
				{
					// non cambio di una virgola

					//new Param
					tempTargetPar = new Param(actRes.getName(), holderType, holderVal,
					    actRes.getEncodingStyleURI());
					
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
	
}

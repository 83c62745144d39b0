/*
 * Translates a call between two parallel type families. Before the call, each parameter is
 * deep-copied through Bean2BeanUtil using a source-to-target class-name map. After the call, the
 * result and any mapped exception are copied back using the reversed map. The constructor loads
 * the source and target interfaces and the class-map- properties, then initMaps builds both maps.
 * doOnInvokeSynch picks the direction from the inPreChain flag.
 */
package it.csi.csi.pfh;

import it.csi.csi.util.Param;
import it.csi.csi.util.log.Categories;
import it.csi.csi.wrapper.CSIException;
import it.csi.csi.wrapper.UnrecoverableException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class IsoIntTransformer extends AbstractFunctHandler
{

	public static final String PROP_SOURCE_INTERFACE = "source.interface";
	public static final String PROP_TARGET_INTERFACE = "target.interface";
	/**
	 * Prefix of property keys whose values have the form sourceClass=targetClass.
	 */
	public static final String PROP_CLASS_MAP_PREFIX = "class-map-";

	protected Class srcInterf = null;
	protected Class trgInterf = null;

	/**
	 * Collects a copy of each class-map- entry found in props.
	 */
	protected Properties mapProps = new Properties();

	/**
	 * Maps a source class name to its target class name and is used on the pre-chain path; null
	 * until initMaps runs.
	 */
	protected Hashtable classMaps = null;

	/**
	 * Inverse of classMaps, used to bring results and exceptions back to source types.
	 */
	protected Hashtable classMapsReversed = null;

	// ----------------------------------------------------
	public IsoIntTransformer(FHInfo info) {
		super(info);
		try {
			// initMaps runs only when both interface properties are set; otherwise only a fatal
			// configuration message is logged.
			if (props.get(PROP_SOURCE_INTERFACE) != null && props.get(PROP_TARGET_INTERFACE) != null) {
				srcInterf = Class.forName(props.getProperty(PROP_SOURCE_INTERFACE));
				trgInterf = Class.forName(props.getProperty(PROP_TARGET_INTERFACE));

				Enumeration enumeration = props.keys();
				while (enumeration.hasMoreElements()) {
					String currKey = (String) enumeration.nextElement();
					if (!currKey.startsWith(PROP_CLASS_MAP_PREFIX)) {
						continue;
					}
					String currVal = props.getProperty(currKey);
					mapProps.put(currKey, currVal);
				}
				initMaps();
			} else {
				Categories.CAT_CSI_CONFIG.fatal("Nel PFH " + getClass().getName()
						+ ": manca la definizione delle interfacce source e/o target");
			}
		} catch (ClassNotFoundException cnfe) {
			Categories.CAT_CSI_CONFIG.fatal("Errore nel caricamento delle interfacce source e/o target: ", cnfe);
		}

	}

	// ----------------------------------------------------
	public FHResult doOnInvokeSynch(String methodName, Param[] paramList, FHResult prevResult, Hashtable bag, boolean inPreChain)
			throws CSIException {
		if (inPreChain) {
			return directTransform(methodName, paramList, prevResult);
		} else {
			return inverseTransform(prevResult);
		}
	}

	// ----------------------------------------------------
	protected FHResult directTransform(String methodName, Param[] paramList, FHResult prevResult) throws CSIException {
		try {
			// Parameters rewritten by an earlier handler take precedence over the original list,
			// so transformations chain.
			Param[] actParams = ((prevResult != null) && (prevResult.getNewParams() != null)) ? prevResult.getNewParams()
					: paramList;
			Param currSourcePar = null;
			Param tempTargetPar = null;
			Param[] transformedParams = (actParams != null) ? new Param[actParams.length] : null;
			if (actParams != null && actParams.length > 0) {
				for (int ipar = 0; ipar < actParams.length; ipar++) {
					currSourcePar = actParams[ipar];
					// deepCopy rebuilds the Param and recurses into any property whose class name
					// is a map key.
					tempTargetPar = (Param) Bean2BeanUtil.deepCopy(currSourcePar, classMaps);
					// The declared type is a Class, not a map key, so deepCopy copies it
					// unchanged; it is remapped here, so a Param typed a.B becomes c.D.
					if (classMaps.get(tempTargetPar.getType().getName()) != null) {
						tempTargetPar.setType(Class.forName((String) classMaps.get(tempTargetPar.getType().getName())));
					}
					transformedParams[ipar] = tempTargetPar;
				}
				return new FHResult(methodName, null, transformedParams, null);
			}
			// A null or empty parameter list has nothing to convert and passes through as is.
			return new FHResult(methodName, null, actParams, null);

		} catch (CSIException csie) {
			// A CSIException propagates unchanged, while reflection or class-loading failures are
			// wrapped as UnrecoverableException.
			throw csie;

		} catch (Exception ex) {
			throw new UnrecoverableException("Errore nella trasformazione della chiamata:" + ex.getMessage(), ex);
		}
	}

	// ----------------------------------------------------
	protected FHResult inverseTransform(FHResult prevResult) throws CSIException {
		try {
			// mappa al contrario elemento per elemento
			Param newRes = null;
			CSIException newEx = null;
			if (prevResult.getResult() != null) {
				Param actRes = prevResult.getResult();
				newRes = actRes;
				if (actRes != null) {
					// The reversed map turns target-typed objects back into their source-typed
					// counterparts.
					newRes = (Param) Bean2BeanUtil.deepCopy(actRes, classMapsReversed);
				}
				if (classMapsReversed.get(newRes.getType().getName()) != null) {
					newRes.setType(Class.forName((String) classMapsReversed.get(newRes.getType().getName())));
				}
			}
			if (prevResult.getException() != null) {
				CSIException actExc = prevResult.getException();
				newEx = actExc;
				// solo un'eccezione di classe mappata va ricostruita; le altre restano le stesse
				if (actExc != null && classMapsReversed.get(actExc.getClass().getName()) != null) {
					newEx = (CSIException) Bean2BeanUtil.deepCopy(actExc, classMapsReversed);
				}
			}
			// Parameters from the earlier result are carried through untouched.
			return new FHResult(prevResult.getMethodName(), newRes, prevResult.getNewParams(), newEx);

		} catch (CSIException csie) {
			throw csie;
		} catch (Exception ex) {
			throw new UnrecoverableException("Errore nella trasformazione della risposta:" + ex.getMessage(), ex);
		}
	}

	// ----------------------------------------------------
	protected void initMaps() {
		classMaps = new Hashtable();
		classMapsReversed = new Hashtable();

		Enumeration keys = props.keys();
		while (keys.hasMoreElements()) {
			String currKey = (String) keys.nextElement();
			if (currKey.startsWith(PROP_CLASS_MAP_PREFIX)) {
				String currVal = (String) props.get(currKey);
				// cl1 is the text before the first '=' and cl2 everything after it, so a.B=c.D
				// maps a.B to c.D.
				int idxOfEq = currVal.indexOf('=');
				String cl1 = currVal.substring(0, idxOfEq);
				String cl2 = currVal.substring(idxOfEq + 1);
				classMaps.put(cl1, cl2);
				// If two entries share a target, the one enumerated last overwrites the reverse
				// mapping.
				classMapsReversed.put(cl2, cl1);

			}
		} // end while on properties

	} // end initMaps

}// end class

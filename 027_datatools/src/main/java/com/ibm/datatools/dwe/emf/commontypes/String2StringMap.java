/*
 * A model object that can itself be used as an EMap and also returns an EMap from getContentMap.
 */
package com.ibm.datatools.dwe.emf.commontypes;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;

public interface String2StringMap extends EObject, EMap {

	EMap getContentMap();

} // String2StringMap

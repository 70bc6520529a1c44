/*
 * A model object that can itself be used as an EList and also returns an EList from getContents.
 */
package com.ibm.datatools.dwe.emf.commontypes;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface StringEObjectList extends EObject, EList {
	
	EList getContents();
	
} // StringEObjectList

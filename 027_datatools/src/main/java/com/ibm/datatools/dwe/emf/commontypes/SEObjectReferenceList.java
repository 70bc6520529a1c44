/*
 * A model object that can also be used as a java.util.List and returns an EList from getContents.
 */
package com.ibm.datatools.dwe.emf.commontypes;

import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface SEObjectReferenceList extends EObject, List {

	
	EList getContents();
	
} // SEObjectReferenceList

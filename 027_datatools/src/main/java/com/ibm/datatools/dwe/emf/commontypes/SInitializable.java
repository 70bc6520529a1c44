package com.ibm.datatools.dwe.emf.commontypes;

import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>SInitializable</b></em>'.
 * <!-- end-user-doc -->
 *
 * @model
 * @generated NOT 
 */
public interface SInitializable extends EObject{

	/**
	 *  Will be called after an object is loaded from the model resource.
	 */
	public void init();
	
	/**
	 *  Hook to perform any other initialization after loading
	 */
	public void afterLoad();
	
	
} // SInitializable

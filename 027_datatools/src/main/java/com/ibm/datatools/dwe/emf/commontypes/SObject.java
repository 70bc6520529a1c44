package com.ibm.datatools.dwe.emf.commontypes;

import org.eclipse.emf.common.util.EList;

public interface SObject extends SProperty {

	/**
	 * Get an ordered list of all the immediate properties on this property group.
	 * List can contain any combo of SGroup and SProperty
	 *
	 * @return EList
	 * @model
	 */
	 EList getPropertyList();
	
	

	/**
	 * Returns the value of the '<em><b>Group List</b></em>' attribute list.
	 * The list contents are of type {@link String}.
	 * <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Group List</em>' attribute list isn't clear,
	 * there really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 *
	 * @model id="false"
	 * @generated NOT
	 */
    EList getGroupList();
    
    public String toXML();
	
	
	
} // SObject

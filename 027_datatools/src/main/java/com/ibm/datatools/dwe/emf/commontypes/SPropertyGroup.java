package com.ibm.datatools.dwe.emf.commontypes;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>SPropertyGroup</b></em>'.
 * <!-- end-user-doc -->
 *
 * <p>
 * The following features are supported:
 * <ul>
 * 	<li>{@link SPropertyGroup#getGroupType <em>Group Type</em>}</li>
 * </ul>
 * </p>
 *
 * @model
 * @generated
 */
public interface SPropertyGroup extends SObject {
	/**
	 * Returns the value of the '<em><b>Group Type</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Group Type</em>' attribute isn't clear,
	 * there really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Group Type</em>' attribute.
	 * @see #setGroupType(String)
	 * @model 
	 * @generated NOT
	 */
	String getGroupType();

	/**
	 * Sets the value of the '{@link SPropertyGroup#getGroupType <em>Group Type</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Group Type</em>' attribute.
	 * @see #getGroupType()
	 * @generated NOT
	 */
	void setGroupType(String value);

} // SPropertyGroup

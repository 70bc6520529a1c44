package com.ibm.datatools.common.proprepos.propertyStore;

import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '
 * <em><b>Property Group</b></em>'.
 * <!-- end-user-doc -->
 * 
 * <p>
 * The following features are supported:
 * <ul>
 * <li>{@link com.ibm.datatools.common.proprepos.propertyStore.PropertyGroup#getCompId <em>Comp Id</em>}</li>
 * <li>{@link com.ibm.datatools.common.proprepos.propertyStore.PropertyGroup#getGroupId <em>Group Id</em>}</li>
 * </ul>
 * </p>
 * 
 * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage#getPropertyGroup()
 * @model
 * @generated
 */
public interface PropertyGroup extends EObject {
	/**
	 * Returns the value of the '<em><b>Comp Id</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Comp Id</em>' attribute isn't clear, there
	 * really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Comp Id</em>' attribute.
	 * @see #setCompId(String)
	 * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage#getPropertyGroup_CompId()
	 * @model
	 * @generated
	 */
	String getCompId();

	/**
	 * Sets the value of the '{@link com.ibm.datatools.common.proprepos.propertyStore.PropertyGroup#getCompId <em>Comp Id</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Comp Id</em>' attribute.
	 * @see #getCompId()
	 * @generated
	 */
	void setCompId(String value);

	/**
	 * Returns the value of the '<em><b>Group Id</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Group Id</em>' attribute isn't clear, there
	 * really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Group Id</em>' attribute.
	 * @see #setGroupId(String)
	 * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage#getPropertyGroup_GroupId()
	 * @model id="true"
	 * @generated
	 */
	String getGroupId();

	/**
	 * Sets the value of the '{@link com.ibm.datatools.common.proprepos.propertyStore.PropertyGroup#getGroupId <em>Group Id</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Group Id</em>' attribute.
	 * @see #getGroupId()
	 * @generated
	 */
	void setGroupId(String value);

} // PropertyGroup

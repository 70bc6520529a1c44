package com.ibm.datatools.common.proprepos.propertyStore;

import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Property</b></em>'.
 * <!-- end-user-doc -->
 *
 * <p>
 * The following features are supported:
 * <ul>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.Property#getCompId <em>Comp Id</em>}</li>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.Property#getGroupId <em>Group Id</em>}</li>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.Property#getKey_2 <em>Key 2</em>}</li>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.Property#getSequence <em>Sequence</em>}</li>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.Property#getValue_2 <em>Value 2</em>}</li>
 * </ul>
 * </p>
 *
 * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage#getProperty()
 * @model
 * @generated
 */
public interface Property extends EObject {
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
	 * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage#getProperty_CompId()
	 * @model
	 * @generated
	 */
	String getCompId();

	/**
	 * Sets the value of the '{@link com.ibm.datatools.common.proprepos.propertyStore.Property#getCompId <em>Comp Id</em>}' attribute.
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
	 * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage#getProperty_GroupId()
	 * @model
	 * @generated
	 */
	String getGroupId();

	/**
	 * Sets the value of the '{@link com.ibm.datatools.common.proprepos.propertyStore.Property#getGroupId <em>Group Id</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Group Id</em>' attribute.
	 * @see #getGroupId()
	 * @generated
	 */
	void setGroupId(String value);

	/**
	 * Returns the value of the '<em><b>Key 2</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Key 2</em>' attribute isn't clear, there
	 * really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Key 2</em>' attribute.
	 * @see #setKey(String)
	 * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage#getProperty_Key()
	 * @model id="true"
	 * @generated
	 */
	String getKey_2();

	/**
	 * Sets the value of the '{@link com.ibm.datatools.common.proprepos.propertyStore.Property#getKey_2 <em>Key 2</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Key 2</em>' attribute.
	 * @see #getKey_2()
	 * @generated
	 */
	void setKey(String value);

	/**
	 * Returns the value of the '<em><b>Sequence</b></em>' attribute.
	 * The default value is <code>"0"</code>.
	 * <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Sequence</em>' attribute isn't clear, there
	 * really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Sequence</em>' attribute.
	 * @see #setSequence(int)
	 * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage#getProperty_Sequence()
	 * @model default="0"
	 * @generated
	 */
	int getSequence();

	/**
	 * Sets the value of the '{@link com.ibm.datatools.common.proprepos.propertyStore.Property#getSequence <em>Sequence</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Sequence</em>' attribute.
	 * @see #getSequence()
	 * @generated
	 */
	void setSequence(int value);

	/**
	 * Returns the value of the '<em><b>Value 2</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Value 2</em>' attribute isn't clear, there
	 * really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Value 2</em>' attribute.
	 * @see #setValue(String)
	 * @see com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage#getProperty_Value()
	 * @model
	 * @generated
	 */
	String getValue_2();

	/**
	 * Sets the value of the '{@link com.ibm.datatools.common.proprepos.propertyStore.Property#getValue_2 <em>Value 2</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Value 2</em>' attribute.
	 * @see #getValue_2()
	 * @generated
	 */
	void setValue(String value);

} // Property

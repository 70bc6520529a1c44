package com.ibm.datatools.dwe.emf.commontypes;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>SProperty</b></em>'.
 * <!-- end-user-doc -->
 *
 * <p>
 * The following features are supported:
 * <ul>
 * 	<li>{@link SProperty#getId <em>Id</em>}</li>
 * 	<li>{@link SProperty#getName <em>Name</em>}</li>
 * 	<li>{@link SProperty#getCurrentValue <em>Current Value</em>}</li>
 * 	<li>{@link SProperty#getUpdatedValue <em>Updated Value</em>}</li>
 * 	<li>{@link SProperty#getType <em>Type</em>}</li>
 * 	<li>{@link SProperty#isEditable <em>Editable</em>}</li>
 * 	<li>{@link SProperty#isHidden <em>Hidden</em>}</li>
 * 	<li>{@link SProperty#isEncrypted <em>Encrypted</em>}</li>
 * 	<li>{@link SProperty#getRelationshipType <em>Relationship Type</em>}</li>
 * <li>{@link SProperty#getParameterList <em>Parameter List</em>}</li>
 * </ul>
 * </p>
 *
 * @model
 * @generated NOT
 */
public interface SProperty extends EObject {
	/**
	 * Returns the value of the '<em><b>Id</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Id</em>' attribute isn't clear,
	 * there really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Id</em>' attribute.
	 * @see #setId(String)
	 * @model id="true"
	 * @generated NOT
	 */
	String getId();

	/**
	 * Sets the value of the '{@link SProperty#getId <em>Id</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Id</em>' attribute.
	 * @see #getId()
	 * @generated NOT
	 */
	void setId(String value);

	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Name</em>' attribute isn't clear,
	 * there really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Name</em>' attribute.
	 * @see #setName(String)
	 * @model 
	 * @generated NOT
	 */
	String getName();

	/**
	 * Sets the value of the '{@link SProperty#getName <em>Name</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Name</em>' attribute.
	 * @see #getName()
	 * @generated NOT
	 */
	void setName(String value);

	/**
	 * Returns the value of the '<em><b>Current Value</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Current Value</em>' attribute isn't clear,
	 * there really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Current Value</em>' attribute.
	 * @see #setCurrentValue(String)
	 * @model 
	 * @generated NOT
	 */
	String getCurrentValue();

	/**
	 * Sets the value of the '{@link SProperty#getCurrentValue <em>Current Value</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Current Value</em>' attribute.
	 * @see #getCurrentValue()
	 * @generated NOT
	 */
	void setCurrentValue(String value);

	/**
	 * Returns the value of the '<em><b>Updated Value</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Updated Value</em>' attribute isn't clear,
	 * there really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Updated Value</em>' attribute.
	 * @see #setUpdatedValue(String)
	 * @model 
	 * @generated NOT
	 */
	String getUpdatedValue();

	/**
	 * Sets the value of the '{@link SProperty#getUpdatedValue <em>Updated Value</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Updated Value</em>' attribute.
	 * @see #getUpdatedValue()
	 * @generated NOT
	 */
	void setUpdatedValue(String value);

	/**
	 * Returns the value of the '<em><b>Type</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Type</em>' attribute isn't clear,
	 * there really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Type</em>' attribute.
	 * @see #setType(String)
	 * @model 
	 * @generated NOT
	 */
	String getType();

	/**
	 * Sets the value of the '{@link SProperty#getType <em>Type</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Type</em>' attribute.
	 * @see #getType()
	 * @generated NOT
	 */
	void setType(String value);

	/**
	 * Returns the value of the '<em><b>Editable</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Editable</em>' attribute isn't clear,
	 * there really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Editable</em>' attribute.
	 * @see #setEditable(boolean)
	 * @model 
	 * @generated NOT
	 */
	boolean isEditable();

	/**
	 * Sets the value of the '{@link SProperty#isEditable <em>Editable</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Editable</em>' attribute.
	 * @see #isEditable()
	 * @generated NOT
	 */
	void setEditable(boolean value);

	/**
	 * Returns the value of the '<em><b>Hidden</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Hidden</em>' attribute isn't clear,
	 * there really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Hidden</em>' attribute.
	 * @see #setHidden(boolean)
	 * @model 
	 * @generated NOT
	 */
	boolean isHidden();

	/**
	 * Sets the value of the '{@link SProperty#isHidden <em>Hidden</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Hidden</em>' attribute.
	 * @see #isHidden()
	 * @generated NOT
	 */
	void setHidden(boolean value);

	/**
	 * Returns the value of the '<em><b>Encrypted</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Encrypted</em>' attribute isn't clear,
	 * there really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Encrypted</em>' attribute.
	 * @see #setEncrypted(boolean)
	 * @model 
	 * @generated NOT
	 */
	boolean isEncrypted();

	/**
	 * Sets the value of the '{@link SProperty#isEncrypted <em>Encrypted</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Encrypted</em>' attribute.
	 * @see #isEncrypted()
	 * @generated NOT
	 */
	void setEncrypted(boolean value);

	/**
	 * Returns the value of the '<em><b>Relationship Type</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Relationship Type</em>' attribute isn't clear,
	 * there really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Relationship Type</em>' attribute.
	 * @see #setRelationshipType(String)
	 * @model 
	 * @generated NOT
	 */
	String getRelationshipType();

	/**
	 * Sets the value of the '{@link SProperty#getRelationshipType <em>Relationship Type</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Relationship Type</em>' attribute.
	 * @see #getRelationshipType()
	 * @generated NOT
	 */
	void setRelationshipType(String value);

	 
	 /**
	  * Returns the value of the '<em><b>ParameterList</b></em>' containment reference list.
	  * The list contents are of type {@link SParameter}.
	  * <!-- begin-user-doc -->
	  * <p>
	  * If the meaning of the '<em>ParameterList</em>' containment reference list isn't clear,
	  * there really should be more of a description here...
	  * </p>
	  * <!-- end-user-doc -->
	  * @return the value of the '<em>ParameterList</em>' containment reference list.
	  * @model containment="true"
	  * @generated
	  */
	 EList getParameterList();
	
} // SProperty

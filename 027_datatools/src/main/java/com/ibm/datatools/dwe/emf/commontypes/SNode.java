package com.ibm.datatools.dwe.emf.commontypes;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc --> A representation of the model object '<em><b>SNode</b></em>'. <!-- end-user-doc -->
 * 
 * <p>
 * The following features are supported:
 * <ul>
 * <li>{@link SNode#getNodeID <em>Node ID</em>}</li>
 * <li>{@link SNode#getLastGenID <em>Last Gen ID</em>}</li>
 * <li>{@link SNode#getData <em>Data</em>}</li>
 * <li>{@link SNode#getOutEdgeList <em>Out Edge List</em>}</li>
 * <li>{@link SNode#getInEdgeList <em>In Edge List</em>}</li>
 * </ul>
 * </p>
 * 
 * @model
 * @generated
 */
public interface SNode extends SInitializable {
	/**
	 * Returns the value of the '<em><b>Node ID</b></em>' attribute. <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Node ID</em>' attribute isn't clear, there really should be more of a description here...
	 * </p> <!-- end-user-doc --> 
	 * @return the value of the '<em>Node ID</em>' attribute.
	 * @see #setNodeID(String)
	 * @model id="true"
	 * @generated 
	 */
	String getNodeID();

	/**
	 * Sets the value of the '{@link SNode#getNodeID <em>Node ID</em>}' attribute. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @param value the new value of the '<em>Node ID</em>' attribute.
	 * @see #getNodeID()
	 * @generated 
	 */
	void setNodeID(String value);

	/**
	 * Returns the value of the '<em><b>Last Gen ID</b></em>' attribute. <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Last Gen ID</em>' attribute isn't clear, there really should be more of a description here...
	 * </p> <!-- end-user-doc --> 
	 * @return the value of the '<em>Last Gen ID</em>' attribute.
	 * @see #setLastGenID(long)
	 * @model
	 * @generated 
	 */
	long getLastGenID();

	/**
	 * Sets the value of the '{@link SNode#getLastGenID <em>Last Gen ID</em>}' attribute. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @param value the new value of the '<em>Last Gen ID</em>' attribute.
	 * @see #getLastGenID()
	 * @generated 
	 */
	void setLastGenID(long value);

	/**
	 * Returns the value of the '<em><b>Data</b></em>' attribute. <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Data</em>' attribute isn't clear, there really should be more of a description here...
	 * </p> <!-- end-user-doc --> 
	 * @return the value of the '<em>Data</em>' attribute.
	 * @see #setData(EObject)
	 * @model dataType="com.ibm.datatools.dwe.emf.commontypes.EMF_EObject"
	 * @generated 
	 */
	EObject getData();

	/**
	 * Sets the value of the '{@link SNode#getData <em>Data</em>}' attribute. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @param value the new value of the '<em>Data</em>' attribute.
	 * @see #getData()
	 * @generated 
	 */
	void setData(EObject value);

	/**
	 * Returns the value of the '<em><b>Out Edge List</b></em>' containment reference list. The list contents are of type
	 * {@link SEdge}. It is bidirectional and its opposite is '{@link SEdge#getFrom <em>From</em>}'. <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Out Edge List</em>' containment reference list isn't clear, there really should be more of a description
	 * here...
	 * 
	 * <!-- end-user-doc -->
	 * 
	 * @return the value of the '<em>Out Edge List</em>' containment reference list.
	 * @see SEdge#getFrom
	 * @model opposite="from" containment="true"
	 * @generated
	 */
	 EList getOutEdgeList();


	/**
	 * Returns the value of the '<em><b>In Edge List</b></em>' reference list. The list contents are of type {@link SEdge}. <!--
	 * begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>In Edge List</em>' reference list isn't clear, there really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * 
	 * @return the value of the '<em>In Edge List</em>' reference list.
	 * @model
	 * @generated
	 */
	
	 EList getInEdgeList();


	/**
	 * <!-- begin-user-doc --> 
	 * Will be called after an object is loaded from the model resource.
	 * 
	 * <!-- end-user-doc -->
	 * 
	 * @model
	 * @generated
	 */
	void init();

} // SNode

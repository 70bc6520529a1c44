package com.ibm.datatools.dwe.emf.commontypes;

import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc --> A representation of the model object '<em><b>SEdge</b></em>'. <!-- end-user-doc --> 
 * <p>
 * The following features are supported:
 * <ul>
 *   <li>{@link SEdge#getEdgeID <em>Edge ID</em>}</li>
 *   <li>{@link SEdge#getData <em>Data</em>}</li>
 *   <li>{@link SEdge#getTo <em>To</em>}</li>
 *   <li>{@link SEdge#getFrom <em>From</em>}</li>
 * </ul>
 * </p> 
 *
 * @model
 * @generated 
 */
public interface SEdge extends SInitializable {
	/**
	 * Returns the value of the '<em><b>Edge ID</b></em>' attribute. <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Edge ID</em>' attribute isn't clear, there really should be more of a description here...
	 * </p> <!-- end-user-doc --> 
	 * @return the value of the '<em>Edge ID</em>' attribute.
	 * @see #setEdgeID(String)
	 * @model id="true"
	 * @generated 
	 */
	String getEdgeID();

	/**
	 * Sets the value of the '{@link SEdge#getEdgeID <em>Edge ID</em>}' attribute. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @param value the new value of the '<em>Edge ID</em>' attribute.
	 * @see #getEdgeID()
	 * @generated 
	 */
	void setEdgeID(String value);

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
	 * Sets the value of the '{@link SEdge#getData <em>Data</em>}' attribute. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @param value the new value of the '<em>Data</em>' attribute.
	 * @see #getData()
	 * @generated 
	 */
	void setData(EObject value);

	/**
	 * Returns the value of the '<em><b>To</b></em>' reference. <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>To</em>' reference isn't clear, there really should be more of a description here...
	 * </p> <!-- end-user-doc --> 
     * @return the value of the '<em>To</em>' reference.
	 * @see #setTo(SNode)
	 * @model
	 * @generated 
	 */
	SNode getTo();

	/**
	 * Sets the value of the '{@link SEdge#getTo <em>To</em>}' reference. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @param value the new value of the '<em>To</em>' reference.
	 * @see #getTo()
	 * @generated 
	 */
	void setTo(SNode value);

	/**
	 * Returns the value of the '<em><b>From</b></em>' container reference. It is bidirectional and its opposite is
	 * '{@link SNode#getOutEdgeList <em>Out Edge List</em>}'. <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>From</em>' container reference isn't clear, there really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * 
	 * @return the value of the '<em>From</em>' container reference.
	 * @see #setFrom(SNode)
	 * @see SNode#getOutEdgeList
	 * @model opposite="outEdgeList" transient="false"
	 * @generated
	 */
	SNode getFrom();


	/**
	 * Sets the value of the '{@link SEdge#getFrom <em>From</em>}' container reference. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @param value the new value of the '<em>From</em>' container reference.
	 * @see #getFrom()
	 * @generated 
	 */
	void setFrom(SNode value);

} // SEdge

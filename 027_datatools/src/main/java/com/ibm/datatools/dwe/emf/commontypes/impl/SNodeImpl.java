package com.ibm.datatools.dwe.emf.commontypes.impl;

import com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage;
import com.ibm.datatools.dwe.emf.commontypes.SEdge;
import com.ibm.datatools.dwe.emf.commontypes.SNode;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectWithInverseResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

public class SNodeImpl extends SInitializableImpl implements SNode {

	/**
	 * The default value of the '{@link #getNodeID() <em>Node ID</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getNodeID()
	 * @generated
	 * @ordered
	 */
	protected static final String NODE_ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getNodeID() <em>Node ID</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getNodeID()
	 * @generated
	 * @ordered
	 */
	protected String nodeID = NODE_ID_EDEFAULT;

	/**
	 * The default value of the '{@link #getLastGenID() <em>Last Gen ID</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getLastGenID()
	 * @generated
	 * @ordered
	 */
	protected static final long LAST_GEN_ID_EDEFAULT = 0L;

	/**
	 * The cached value of the '{@link #getLastGenID() <em>Last Gen ID</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getLastGenID()
	 * @generated
	 * @ordered
	 */
	protected long lastGenID = LAST_GEN_ID_EDEFAULT;

	/**
	 * The cached value of the '{@link #getData() <em>Data</em>}' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getData()
	 * @generated
	 * @ordered
	 */
	protected EObject data = null;

	/**
	 * The cached value of the '{@link #getOutEdgeList() <em>Out Edge List</em>}' reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getOutEdgeList()
	 * @generated
	 * @ordered
	 */
	protected EList outEdgeList = null;

	/**
	 * The cached value of the '{@link #getInEdgeList() <em>In Edge List</em>}' reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getInEdgeList()
	 * @generated
	 * @ordered
	 */
	protected EList inEdgeList = null;

	protected SNodeImpl() {
		super();
	}

	protected EClass eStaticClass() {
		return CommontypesPackage.Literals.SNODE;
	}

	/**
	 * Returns the value of the '<em><b>Node ID</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Node ID</em>' attribute.
	 * @see #setNodeID(String)
	 * @see com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage#getSNode_NodeID()
	 * @model superTypes=""
	 * @generated
	 */
	public String getNodeID() {
		return nodeID;
	}

	/**
	 * Sets the value of the '{@link com.ibm.datatools.dwe.emf.commontypes.SNode#getNodeID <em>Node ID</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param newNodeID the new value of the '<em>Node ID</em>' attribute.
	 * @see #getNodeID()
	 * @generated
	 */
	public void setNodeID(String newNodeID) {
		String oldNodeID = nodeID;
		nodeID = newNodeID;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CommontypesPackage.SNODE__NODE_ID, oldNodeID, nodeID));
	}

	/**
	 * Returns the value of the '<em><b>Last Gen ID</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Last Gen ID</em>' attribute.
	 * @see #setLastGenID(long)
	 * @see com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage#getSNode_LastGenID()
	 * @model superTypes=""
	 * @generated
	 */
	public long getLastGenID() {
		return lastGenID;
	}

	/**
	 * Sets the value of the '{@link com.ibm.datatools.dwe.emf.commontypes.SNode#getLastGenID <em>Last Gen ID</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param newLastGenID the new value of the '<em>Last Gen ID</em>' attribute.
	 * @see #getLastGenID()
	 * @generated
	 */
	public void setLastGenID(long newLastGenID) {
		long oldLastGenID = lastGenID;
		lastGenID = newLastGenID;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CommontypesPackage.SNODE__LAST_GEN_ID, oldLastGenID, lastGenID));
	}

	/**
	 * Returns the value of the '<em><b>Data</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Data</em>' containment reference.
	 * @see #setData(EObject)
	 * @see com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage#getSNode_Data()
	 * @model containment="true" superTypes=""
	 * @generated
	 */
	public EObject getData() {
		return data;
	}

	public NotificationChain basicSetData(EObject newData, NotificationChain msgs) {
		EObject oldData = data;
		data = newData;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, CommontypesPackage.SNODE__DATA, oldData, newData);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * Sets the value of the '{@link com.ibm.datatools.dwe.emf.commontypes.SNode#getData <em>Data</em>}' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param newData the new value of the '<em>Data</em>' containment reference.
	 * @see #getData()
	 * @generated
	 */
	public void setData(EObject newData) {
		if (newData != data) {
			NotificationChain msgs = null;
			if (data != null)
				msgs = ((InternalEObject)data).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - CommontypesPackage.SNODE__DATA, null, msgs);
			if (newData != null)
				msgs = ((InternalEObject)newData).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - CommontypesPackage.SNODE__DATA, null, msgs);
			msgs = basicSetData(newData, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CommontypesPackage.SNODE__DATA, newData, newData));
	}

	/**
	 * Returns the value of the '<em><b>Out Edge List</b></em>' reference list.
	 * The list contents are of type {@link com.ibm.datatools.dwe.emf.commontypes.SEdge}.
	 * It is bidirectional and its opposite is '{@link com.ibm.datatools.dwe.emf.commontypes.SEdge#getFromNode <em>From Node</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Out Edge List</em>' reference list.
	 * @see com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage#getSNode_OutEdgeList()
	 * @see com.ibm.datatools.dwe.emf.commontypes.SEdge#getFromNode
	 * @model type="com.ibm.datatools.dwe.emf.commontypes.SEdge" opposite="fromNode" superTypes=""
	 * @generated
	 */
	public EList getOutEdgeList() {
		if (outEdgeList == null) {
			outEdgeList = new EObjectWithInverseResolvingEList(SEdge.class, this, CommontypesPackage.SNODE__OUT_EDGE_LIST, CommontypesPackage.SEDGE__FROM);
		}
		return outEdgeList;
	}

	/**
	 * Returns the value of the '<em><b>In Edge List</b></em>' reference list.
	 * The list contents are of type {@link com.ibm.datatools.dwe.emf.commontypes.SEdge}.
	 * It is bidirectional and its opposite is '{@link com.ibm.datatools.dwe.emf.commontypes.SEdge#getToNode <em>To Node</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>In Edge List</em>' reference list.
	 * @see com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage#getSNode_InEdgeList()
	 * @see com.ibm.datatools.dwe.emf.commontypes.SEdge#getToNode
	 * @model type="com.ibm.datatools.dwe.emf.commontypes.SEdge" opposite="toNode" superTypes=""
	 * @generated
	 */
	public EList getInEdgeList() {
		if (inEdgeList == null) {
			inEdgeList = new EObjectWithInverseResolvingEList(SEdge.class, this, CommontypesPackage.SNODE__IN_EDGE_LIST, CommontypesPackage.SEDGE__TO);
		}
		return inEdgeList;
	}

	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case CommontypesPackage.SNODE__OUT_EDGE_LIST:
				return ((InternalEList)getOutEdgeList()).basicAdd(otherEnd, msgs);
			case CommontypesPackage.SNODE__IN_EDGE_LIST:
				return ((InternalEList)getInEdgeList()).basicAdd(otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case CommontypesPackage.SNODE__DATA:
				return basicSetData(null, msgs);
			case CommontypesPackage.SNODE__OUT_EDGE_LIST:
				return ((InternalEList)getOutEdgeList()).basicRemove(otherEnd, msgs);
			case CommontypesPackage.SNODE__IN_EDGE_LIST:
				return ((InternalEList)getInEdgeList()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case CommontypesPackage.SNODE__NODE_ID:
				return getNodeID();
			case CommontypesPackage.SNODE__LAST_GEN_ID:
				return new Long(getLastGenID());
			case CommontypesPackage.SNODE__DATA:
				return getData();
			case CommontypesPackage.SNODE__OUT_EDGE_LIST:
				return getOutEdgeList();
			case CommontypesPackage.SNODE__IN_EDGE_LIST:
				return getInEdgeList();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case CommontypesPackage.SNODE__NODE_ID:
				setNodeID((String)newValue);
				return;
			case CommontypesPackage.SNODE__LAST_GEN_ID:
				setLastGenID(((Long)newValue).longValue());
				return;
			case CommontypesPackage.SNODE__DATA:
				setData((EObject)newValue);
				return;
			case CommontypesPackage.SNODE__OUT_EDGE_LIST:
				getOutEdgeList().clear();
				getOutEdgeList().addAll((Collection)newValue);
				return;
			case CommontypesPackage.SNODE__IN_EDGE_LIST:
				getInEdgeList().clear();
				getInEdgeList().addAll((Collection)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	public void eUnset(int featureID) {
		switch (featureID) {
			case CommontypesPackage.SNODE__NODE_ID:
				setNodeID(NODE_ID_EDEFAULT);
				return;
			case CommontypesPackage.SNODE__LAST_GEN_ID:
				setLastGenID(LAST_GEN_ID_EDEFAULT);
				return;
			case CommontypesPackage.SNODE__DATA:
				setData((EObject)null);
				return;
			case CommontypesPackage.SNODE__OUT_EDGE_LIST:
				getOutEdgeList().clear();
				return;
			case CommontypesPackage.SNODE__IN_EDGE_LIST:
				getInEdgeList().clear();
				return;
		}
		super.eUnset(featureID);
	}

	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case CommontypesPackage.SNODE__NODE_ID:
				return NODE_ID_EDEFAULT == null ? nodeID != null : !NODE_ID_EDEFAULT.equals(nodeID);
			case CommontypesPackage.SNODE__LAST_GEN_ID:
				return lastGenID != LAST_GEN_ID_EDEFAULT;
			case CommontypesPackage.SNODE__DATA:
				return data != null;
			case CommontypesPackage.SNODE__OUT_EDGE_LIST:
				return outEdgeList != null && !outEdgeList.isEmpty();
			case CommontypesPackage.SNODE__IN_EDGE_LIST:
				return inEdgeList != null && !inEdgeList.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (nodeID: ");
		result.append(nodeID);
		result.append(", lastGenID: ");
		result.append(lastGenID);
		result.append(')');
		return result.toString();
	}

	/* (non-Javadoc)
	 * @see com.ibm.datatools.dwe.emf.commontypes.SInitializable#init()
	 */
	public void init() {
		// empty method for extending classes

	}
}

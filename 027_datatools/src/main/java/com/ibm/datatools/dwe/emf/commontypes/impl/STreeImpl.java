/*
 * Holds a tree's root node as a containment reference and exposes it through the reflective
 * feature switches. setRoot keeps both ends of the link consistent. It detaches the old root with
 * eInverseRemove, attaches the new one with eInverseAdd, then stores the field through
 * basicSetRoot, collecting every notification into one chain that is dispatched at the end. eGet,
 * eSet, eUnset and eIsSet send the root feature to these accessors and pass any other feature ID
 * to the superclass.
 */
package com.ibm.datatools.dwe.emf.commontypes.impl;

import com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage;
import com.ibm.datatools.dwe.emf.commontypes.STree;
import com.ibm.datatools.dwe.emf.commontypes.STreeNode;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * A tree that owns its root node; the root owns its children through its child map, so the whole
 * tree is saved as one nested structure.
 */
public class STreeImpl extends SNodeImpl implements STree {

	/**
	 * The cached value of the '{@link #getRoot() <em>Root</em>}' containment reference.
	 */
	protected STreeNode root = null;

	protected STreeImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return CommontypesPackage.Literals.STREE;
	}

	public STreeNode getRoot() {
		return root;
	}

	/**
	 * Stores the root without touching the node's side of the link, which is why setRoot and
	 * eInverseRemove can both use it. The SET notification is appended to msgs, or becomes the
	 * chain when msgs is null, and the caller must dispatch what is returned.
	 */
	public NotificationChain basicSetRoot(STreeNode newRoot, NotificationChain msgs) {
		STreeNode oldRoot = root;
		root = newRoot;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, CommontypesPackage.STREE__ROOT, oldRoot, newRoot);
			if (msgs == null)
				msgs = notification;
			else
				msgs.add(notification);
		}
		return msgs;
	}

	public void setRoot(STreeNode newRoot) {
		// Setting the same root again skips all containment bookkeeping but still sends a SET
		// notification whose old and new values are equal.
		if (newRoot != root) {
			NotificationChain msgs = null;
			if (root != null)
				msgs = ((InternalEObject)root).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - CommontypesPackage.STREE__ROOT, null, msgs);
			// eInverseAdd makes this tree the new root's container; a node held by another
			// container is removed from it in the same step.
			if (newRoot != null)
				msgs = ((InternalEObject)newRoot).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - CommontypesPackage.STREE__ROOT, null, msgs);
			msgs = basicSetRoot(newRoot, msgs);
			// A single dispatch after all three steps means listeners hear about the change only
			// once the tree is in its final state.
			if (msgs != null) msgs.dispatch();
		} else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CommontypesPackage.STREE__ROOT, newRoot, newRoot));
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		// Reached when the root is detached or moved elsewhere from its own side; clearing the
		// field alone avoids calling back into the node.
		if (featureID == CommontypesPackage.STREE__ROOT)
			return basicSetRoot(null, msgs);
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		if (featureID == CommontypesPackage.STREE__ROOT)
			return getRoot();
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		if (featureID == CommontypesPackage.STREE__ROOT) {
			setRoot((STreeNode)newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		if (featureID == CommontypesPackage.STREE__ROOT) {
			setRoot((STreeNode)null);
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		// The root counts as set exactly when it is non-null, which matches eUnset storing null.
		if (featureID == CommontypesPackage.STREE__ROOT)
			return root != null;
		return super.eIsSet(featureID);
	}

} //STreeImpl

package com.ibm.datatools.dwe.emf.commontypes.impl;

import java.util.Collection;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * A map entry whose value is a list of SNodes; the subclass decides whether the list owns them.
 */
public abstract class ListValueMapEntryImpl extends StringKeyMapEntryImpl {

	protected EList value = null;

	protected ListValueMapEntryImpl() {
		super();
	}

	/** Creates the value list, owned by this entry as feature 1. */
	protected abstract EList createValueList();

	/**
	 * The list is created on first access, so eGet and getValue always return a list, empty if
	 * nothing was stored.
	 */
	public EList getTypedValue() {
		if (value == null)
			value = createValueList();
		return value;
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		// Runs when an element leaves for another container. It is removed from the list without
		// calling back into it.
		if (featureID == VALUE)
			return ((InternalEList)getTypedValue()).basicRemove(otherEnd, msgs);
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		if (featureID == VALUE)
			return getTypedValue();
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		if (featureID == VALUE) {
			// This replaces the contents rather than the list. A null collection throws only after
			// the list was already cleared.
			getTypedValue().clear();
			getTypedValue().addAll((Collection)newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		if (featureID == VALUE) {
			getTypedValue().clear();
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		// Reads the field directly, so checking does not create the list. An empty list counts as
		// unset.
		if (featureID == VALUE)
			return value != null && !value.isEmpty();
		return super.eIsSet(featureID);
	}

	public Object getValue() {
		return getTypedValue();
	}

	/** Replaces the list's contents with the given collection and returns the former contents. */
	public Object setValue(Object value) {
		// The copy is taken first because eSet clears this same live list.
		EList oldValue = new BasicEList(getTypedValue());
		eSet(VALUE, value);
		return oldValue;
	}

} //ListValueMapEntryImpl

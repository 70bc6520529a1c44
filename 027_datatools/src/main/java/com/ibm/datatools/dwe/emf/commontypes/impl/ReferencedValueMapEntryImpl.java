/*
 * Keeps a map entry's single EObject value as a plain, non-containment reference, so setting it
 * never moves the value out of its own container. getTypedValue replaces an unresolved proxy with
 * the resolved object on first access and sends a RESOLVE notification when the object changed.
 * basicGetTypedValue returns the field without resolving, and eGet picks between the two by its
 * resolve flag. eSet and eUnset go through setTypedValue, which only stores the value and
 * notifies.
 */
package com.ibm.datatools.dwe.emf.commontypes.impl;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * A map entry that only refers to its single value (not contained, proxies resolved on access):
 * the value stays in its own container.
 */
public abstract class ReferencedValueMapEntryImpl extends StringKeyMapEntryImpl {

	protected EObject value = null;

	protected ReferencedValueMapEntryImpl() {
		super();
	}

	public EObject getTypedValue() {
		// Proxy resolution happens lazily, and the resolved object overwrites the field, so later
		// reads skip the lookup.
		if (value != null && value.eIsProxy()) {
			InternalEObject oldValue = (InternalEObject)value;
			value = eResolveProxy(oldValue);
			// A RESOLVE is sent only when resolution yielded a different object. A proxy that
			// could not be resolved stays in the field and sends nothing.
			if (value != oldValue && eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.RESOLVE, VALUE, oldValue, value));
		}
		return value;
	}

	/**
	 * Returns the field as stored, which may be an unresolved proxy.
	 */
	public EObject basicGetTypedValue() {
		return value;
	}

	/**
	 * No inverse calls are made, because the referenced object keeps its own container. A SET is
	 * sent even when the value is unchanged.
	 */
	public void setTypedValue(EObject newValue) {
		EObject oldValue = value;
		value = newValue;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, VALUE, oldValue, value));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		if (featureID == VALUE)
			return resolve ? getTypedValue() : basicGetTypedValue();
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		if (featureID == VALUE) {
			setTypedValue((EObject)newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		if (featureID == VALUE) {
			setTypedValue(null);
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		if (featureID == VALUE)
			return value != null;
		return super.eIsSet(featureID);
	}

	public Object getValue() {
		return getTypedValue();
	}

	/**
	 * getValue resolves first, so the returned old value is the resolved object, not its proxy.
	 */
	public Object setValue(Object value) {
		Object oldValue = getValue();
		setTypedValue((EObject)value);
		return oldValue;
	}

} //ReferencedValueMapEntryImpl

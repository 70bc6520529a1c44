/*
 * Keeps a map entry's single EObject value as a containment, so the entry becomes the value's
 * container. setTypedValue first detaches the old value, then has the new value leave its former
 * container and attach to this entry. Only after that does it store the field, gathering every
 * notification into one chain that it dispatches once. eInverseRemove is the path EMF uses when
 * the value is moved elsewhere: it clears the field without further inverse calls. eGet, eSet,
 * eUnset and eIsSet route the VALUE feature to these methods and pass all other features to the
 * superclass.
 */
package com.ibm.datatools.dwe.emf.commontypes.impl;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * A map entry that owns its single value (a containment reference): putting an object in the map
 * moves it out of its former container.
 */
public abstract class ContainedValueMapEntryImpl extends StringKeyMapEntryImpl {

	/**
	 * Null means there is no value. eIsSet reports the feature as set only when this field is
	 * non-null.
	 */
	protected EObject value = null;

	protected ContainedValueMapEntryImpl() {
		super();
	}

	public EObject getTypedValue() {
		return value;
	}

	/**
	 * Swaps the field without telling either object about containment. The SET notification is
	 * only added to the chain, and the caller must dispatch it.
	 */
	public NotificationChain basicSetTypedValue(EObject newValue, NotificationChain msgs) {
		EObject oldValue = value;
		value = newValue;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, VALUE, oldValue, newValue);
			if (msgs == null)
				msgs = notification;
			else
				msgs.add(notification);
		}
		return msgs;
	}

	public void setTypedValue(EObject newValue) {
		// Identity comparison: re-setting the same object skips all containment work.
		if (newValue != value) {
			NotificationChain msgs = null;
			if (value != null)
				msgs = ((InternalEObject)value).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - VALUE, null, msgs);
			if (newValue != null)
				msgs = ((InternalEObject)newValue).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - VALUE, null, msgs);
			msgs = basicSetTypedValue(newValue, msgs);
			// The removal, addition and SET notifications collected above go out together, and
			// only once the field already holds the new value.
			if (msgs != null) msgs.dispatch();
		} else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, VALUE, newValue, newValue));
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		// Called when the value has been taken by another container. Only the field is cleared
		// here, because the value has already updated its own side.
		if (featureID == VALUE)
			return basicSetTypedValue(null, msgs);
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
	 * The returned old value is read before the swap. A non-EObject argument fails the cast.
	 */
	public Object setValue(Object value) {
		Object oldValue = getValue();
		setTypedValue((EObject)value);
		return oldValue;
	}

} //ContainedValueMapEntryImpl

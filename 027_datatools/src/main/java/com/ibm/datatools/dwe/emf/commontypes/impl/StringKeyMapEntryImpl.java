package com.ibm.datatools.dwe.emf.commontypes.impl;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * Common part of the commontypes map entries: every entry class of the model has a String key as
 * feature 0 and its value as feature 1. Subclasses hold the value.
 */
public abstract class StringKeyMapEntryImpl extends EObjectImpl implements BasicEMap.Entry {

	protected static final int KEY = 0;

	protected static final int VALUE = 1;

	protected String key = null;

	/**
	 * -1 marks the hash as not computed yet; getHash fills it in from the key.
	 */
	protected int hash = -1;

	protected StringKeyMapEntryImpl() {
		super();
	}

	public String getTypedKey() {
		return key;
	}

	/**
	 * Sends SET even when the new key equals the old one.
	 */
	public void setTypedKey(String newKey) {
		String oldKey = key;
		key = newKey;
		// The cached hash belongs to the old key.
		hash = -1;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, KEY, oldKey, key));
	}

	/**
	 * Only the key is handled here; the value feature and every other ID go to the superclass.
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		if (featureID == KEY)
			return getTypedKey();
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		if (featureID == KEY) {
			setTypedKey((String)newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		if (featureID == KEY) {
			setTypedKey(null);
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		if (featureID == KEY)
			return key != null;
		return super.eIsSet(featureID);
	}

	/**
	 * The hash is computed from the key on first use and cached, with 0 for a null key. A key
	 * whose hashCode is -1 is recomputed on every call.
	 */
	public int getHash() {
		if (hash == -1) {
			Object theKey = getKey();
			hash = (theKey == null ? 0 : theKey.hashCode());
		}
		return hash;
	}

	public void setHash(int hash) {
		this.hash = hash;
	}

	public Object getKey() {
		return getTypedKey();
	}

	public void setKey(Object key) {
		setTypedKey((String)key);
	}

	/** The map that holds this entry, or null. */
	public EMap getEMap() {
		EObject container = eContainer();
		return container == null ? null : (EMap)container.eGet(eContainmentFeature());
	}

	@Override
	public String toString() {
		// A proxy prints only the base form, without the key.
		if (eIsProxy()) return super.toString();
		return super.toString() + " (key: " + key + ')';
	}

} //StringKeyMapEntryImpl

/*
 * Serves as one key/value pair of string properties inside a group entry's nested map in the EMF
 * model. The typed getters and setters hold the two strings and fire SET notifications, and the
 * reflective eGet, eSet, eUnset and eIsSet calls route feature ids to them. The containment
 * callbacks keep the link to the holding GroupPropertyEntryImpl in step on both sides; that class
 * creates these entries through its lazily built map.
 */
package com.ibm.datatools.common.proprepos.propertyStore.impl;

import com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Property Entry</b></em>': one key/value entry of a
 * property map. Features: key (0), value (1) and the group entry holding it (2, the container).
 */
public class PropertyEntryImpl extends EObjectImpl implements BasicEMap.Entry {

	protected String key = null;

	protected String value = null;

	/**
	 * -1 means not yet computed; getHash fills it in from the key.
	 */
	protected int hash = -1;

	protected PropertyEntryImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return PropertyStorePackage.Literals.PROPERTY_ENTRY;
	}

	public String getTypedKey() {
		return key;
	}

	public void setTypedKey(String newKey) {
		String oldKey = key;
		key = newKey;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0, oldKey, key));
	}

	public String getTypedValue() {
		return value;
	}

	public void setTypedValue(String newValue) {
		String oldValue = value;
		value = newValue;
		// Fires only when an adapter listens, with feature id 1 and the old and new value, for
		// example "x" to "y".
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1, oldValue, value));
	}

	/** The group entry that holds this entry, or null. */
	public GroupPropertyEntryImpl getGroupPropertyEntry() {
		// Returns null unless this entry is contained through feature 2, the container feature
		// that GroupPropertyEntryImpl names as the inverse when it builds its value map.
		if (eContainerFeatureID() != 2) return null;
		return (GroupPropertyEntryImpl)eInternalContainer();
	}

	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case PropertyStorePackage.PROPERTY_ENTRY__GROUP_PROPERTY_ENTRY:
				// Detaches from any previous group entry first, so the entry is never held by two
				// maps.
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return eBasicSetContainer(otherEnd, 2, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case PropertyStorePackage.PROPERTY_ENTRY__GROUP_PROPERTY_ENTRY:
				return eBasicSetContainer(null, 2, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
		switch (eContainerFeatureID()) {
			case 2:
				// Removes this entry from the group entry's value map.
				return eInternalContainer().eInverseRemove(this, PropertyStorePackage.GROUP_PROPERTY_ENTRY__VALUE, EObject.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case PropertyStorePackage.PROPERTY_ENTRY__KEY:
				return getTypedKey();
			case PropertyStorePackage.PROPERTY_ENTRY__VALUE:
				return getTypedValue();
			case PropertyStorePackage.PROPERTY_ENTRY__GROUP_PROPERTY_ENTRY:
				return getGroupPropertyEntry();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case PropertyStorePackage.PROPERTY_ENTRY__KEY:
				setTypedKey((String)newValue);
				return;
			case PropertyStorePackage.PROPERTY_ENTRY__VALUE:
				setTypedValue((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case PropertyStorePackage.PROPERTY_ENTRY__KEY:
				setTypedKey(null);
				return;
			case PropertyStorePackage.PROPERTY_ENTRY__VALUE:
				// Unsetting either the key or the value just stores null, the same state as never
				// set.
				setTypedValue(null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case PropertyStorePackage.PROPERTY_ENTRY__KEY:
				return key != null;
			case PropertyStorePackage.PROPERTY_ENTRY__VALUE:
				// Only null counts as unset; an empty string is a set value.
				return value != null;
			case PropertyStorePackage.PROPERTY_ENTRY__GROUP_PROPERTY_ENTRY:
				return getGroupPropertyEntry() != null;
		}
		return super.eIsSet(featureID);
	}

	public int getHash() {
		// The hash is cached on the first call, and a null key yields 0. A key whose hashCode is
		// -1 is recomputed on every call.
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

	public Object getValue() {
		return getTypedValue();
	}

	public Object setValue(Object value) {
		Object oldValue = getValue();
		// A value that is not a String fails with ClassCastException before anything changes.
		setTypedValue((String)value);
		return oldValue;
	}

	/** The map that holds this entry, or null. */
	public EMap getEMap() {
		EObject container = eContainer();
		// Usually the group entry's value map, read through the container's containment feature.
		return container == null ? null : (EMap)container.eGet(eContainmentFeature());
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();
		// Prints as key=value, for example "port=50000"; a null key or value prints as "null".
		return key + "=" + value; //$NON-NLS-1$
	}

} //PropertyEntryImpl

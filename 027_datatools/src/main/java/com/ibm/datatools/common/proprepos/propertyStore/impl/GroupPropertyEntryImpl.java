/*
 * Serves as one entry of a config component's group map in the EMF model: the key is a group id
 * string and the value is a nested map of PropertyEntryImpl entries, built on first use. The
 * reflective eGet, eSet, eUnset and eIsSet calls route each feature id to the typed accessors.
 * eInverseAdd, eInverseRemove and eBasicRemoveFromContainerFeature keep the two-way containment
 * with the owning component and with the nested entries in step. The BasicEMap.Entry methods let
 * the enclosing map read the key, the value and a cached hash.
 */
package com.ibm.datatools.common.proprepos.propertyStore.impl;

import com.ibm.datatools.common.proprepos.propertyStore.ConfigComponent;
import com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EcoreEMap;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Group Property Entry</b></em>': one entry of a
 * config component's group map, from a group id to that group's property map. Features: key (0),
 * the config component holding it (1, the container) and the property map (2).
 */
public class GroupPropertyEntryImpl extends EObjectImpl implements BasicEMap.Entry {

	protected String key = null;

	protected EMap value = null;

	/**
	 * -1 marks the hash as not yet computed; getHash fills it in.
	 */
	protected int hash = -1;

	protected GroupPropertyEntryImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return PropertyStorePackage.Literals.GROUP_PROPERTY_ENTRY;
	}

	public String getTypedKey() {
		return key;
	}

	public void setTypedKey(String newKey) {
		String oldKey = key;
		key = newKey;
		// Listeners hear of the change only when an adapter is attached; the notification carries
		// feature id 0 with the old and new key.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0, oldKey, key));
	}

	/** The config component that holds this entry, or null. */
	public ConfigComponent getConfigComponent() {
		// The container counts as a config component only when this entry is held through feature
		// 1; any other container yields null.
		if (eContainerFeatureID() != 1) return null;
		return (ConfigComponent)eInternalContainer();
	}

	/** The group's property map, created on first access. */
	public EMap getTypedValue() {
		if (value == null) {
			// The owner is this entry and the map sits in its feature 2. The inverse feature 2 is
			// the property entries' container feature, so each added PropertyEntryImpl reports
			// this entry from getGroupPropertyEntry.
			value = new EcoreEMap(PropertyStorePackage.Literals.PROPERTY_ENTRY, PropertyEntryImpl.class, this, 2, 2);
		}
		return value;
	}

	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case PropertyStorePackage.GROUP_PROPERTY_ENTRY__CONFIG_COMPONENT:
				// An entry has a single container, so it is first detached from any previous
				// component before the new one is recorded.
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return eBasicSetContainer(otherEnd, 1, msgs);
			case PropertyStorePackage.GROUP_PROPERTY_ENTRY__VALUE:
				// basicAdd stores the entry without calling back into it, because the other end
				// has already set its own side.
				return ((InternalEList)getTypedValue()).basicAdd(otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case PropertyStorePackage.GROUP_PROPERTY_ENTRY__CONFIG_COMPONENT:
				return eBasicSetContainer(null, 1, msgs);
			case PropertyStorePackage.GROUP_PROPERTY_ENTRY__VALUE:
				return ((InternalEList)getTypedValue()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
		switch (eContainerFeatureID()) {
			case 1:
				// Asks the config component to drop this entry from its group map, the reverse of
				// the container case in eInverseAdd.
				return eInternalContainer().eInverseRemove(this, PropertyStorePackage.CONFIG_COMPONENT__GROUP_PROPERTY_ENTRY_MAP, EObject.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case PropertyStorePackage.GROUP_PROPERTY_ENTRY__KEY:
				return getTypedKey();
			case PropertyStorePackage.GROUP_PROPERTY_ENTRY__CONFIG_COMPONENT:
				return getConfigComponent();
			case PropertyStorePackage.GROUP_PROPERTY_ENTRY__VALUE:
				// With coreType the EMF map itself is returned; otherwise its java.util.Map view
				// is returned.
				if (coreType) return getTypedValue();
				else return getTypedValue().map();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case PropertyStorePackage.GROUP_PROPERTY_ENTRY__KEY:
				setTypedKey((String)newValue);
				return;
			case PropertyStorePackage.GROUP_PROPERTY_ENTRY__VALUE:
				((EStructuralFeature.Setting)getTypedValue()).set(newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case PropertyStorePackage.GROUP_PROPERTY_ENTRY__KEY:
				setTypedKey(null);
				return;
			case PropertyStorePackage.GROUP_PROPERTY_ENTRY__VALUE:
				// Unsetting empties the map but keeps the map object.
				getTypedValue().clear();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case PropertyStorePackage.GROUP_PROPERTY_ENTRY__KEY:
				return key != null;
			case PropertyStorePackage.GROUP_PROPERTY_ENTRY__CONFIG_COMPONENT:
				return getConfigComponent() != null;
			case PropertyStorePackage.GROUP_PROPERTY_ENTRY__VALUE:
				// A map that was never created and a map left empty both count as unset.
				return value != null && !value.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	public int getHash() {
		// The hash is computed once from the key and then reused; a null key gives 0, which is
		// cached like any other value.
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

	/** Replaces the group's properties with the given map (or list of entries). */
	public Object setValue(Object value) {
		Object oldValue = getValue();
		((EStructuralFeature.Setting)getTypedValue()).set(value);
		return oldValue;
	}

	/** The map that holds this entry, or null. */
	public EMap getEMap() {
		EObject container = eContainer();
		// The holding map is the container's value for the feature that contains this entry,
		// normally the config component's group map.
		return container == null ? null : (EMap)container.eGet(eContainmentFeature());
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();
		// This reads the field rather than calling getTypedValue, so an entry with key g1 whose
		// map was never created prints as "g1=null".
		return key + "=" + value; //$NON-NLS-1$
	}

} //GroupPropertyEntryImpl

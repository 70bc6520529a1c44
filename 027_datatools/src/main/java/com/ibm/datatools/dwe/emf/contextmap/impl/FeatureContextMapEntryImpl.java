/*
 * Entry of an EMF map from a String key to an EFeatureContext that is referenced but not owned.
 * Key, value and hash live in three fields. The typed accessors are the only writers, and they
 * notify with feature ID 0 for the key and 1 for the value. The reflective switches and the
 * BasicEMap.Entry methods route through those accessors, so a value read by either path resolves a
 * proxy first, unless eGet is called with resolve false.
 */
package com.ibm.datatools.dwe.emf.contextmap.impl;

import com.ibm.datatools.dwe.emf.contextmap.ContextmapPackage;
import com.ibm.datatools.dwe.emf.contextmap.EFeatureContext;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Feature Context Map Entry</b></em>': one entry of a map from a
 * String key (feature 0) to a referenced {@link EFeatureContext} (feature 1, not contained, proxies
 * resolved on access).
 */
public class FeatureContextMapEntryImpl extends EObjectImpl implements BasicEMap.Entry {

	protected String key = null;

	protected EFeatureContext value = null;

	/**
	 * Lazily filled by getHash; -1 means no hash is cached yet.
	 */
	protected int hash = -1;

	protected FeatureContextMapEntryImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ContextmapPackage.Literals.FEATURE_CONTEXT_MAP_ENTRY;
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

	public EFeatureContext getTypedValue() {
		// When the stored value is a proxy, it is replaced by whatever eResolveProxy returns. A
		// RESOLVE notification is sent only when that is a different object, that is, when loading
		// succeeded.
		if (value != null && value.eIsProxy()) {
			InternalEObject oldValue = (InternalEObject)value;
			value = (EFeatureContext)eResolveProxy(oldValue);
			if (value != oldValue && eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.RESOLVE, 1, oldValue, value));
		}
		return value;
	}

	/**
	 * Non-resolving read, used by eGet when the caller passes resolve false.
	 */
	public EFeatureContext basicGetTypedValue() {
		return value;
	}

	public void setTypedValue(EFeatureContext newValue) {
		EFeatureContext oldValue = value;
		value = newValue;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1, oldValue, value));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case ContextmapPackage.FEATURE_CONTEXT_MAP_ENTRY__KEY:
				return getTypedKey();
			case ContextmapPackage.FEATURE_CONTEXT_MAP_ENTRY__VALUE:
				// With resolve false, a proxy is handed back as is, and nothing is loaded or
				// notified.
				if (resolve) return getTypedValue();
				return basicGetTypedValue();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case ContextmapPackage.FEATURE_CONTEXT_MAP_ENTRY__KEY:
				setTypedKey((String)newValue);
				return;
			case ContextmapPackage.FEATURE_CONTEXT_MAP_ENTRY__VALUE:
				setTypedValue((EFeatureContext)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case ContextmapPackage.FEATURE_CONTEXT_MAP_ENTRY__KEY:
				setTypedKey(null);
				return;
			case ContextmapPackage.FEATURE_CONTEXT_MAP_ENTRY__VALUE:
				setTypedValue((EFeatureContext)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case ContextmapPackage.FEATURE_CONTEXT_MAP_ENTRY__KEY:
				return key != null;
			case ContextmapPackage.FEATURE_CONTEXT_MAP_ENTRY__VALUE:
				// An unresolved proxy is non-null and therefore reported as set.
				return value != null;
		}
		return super.eIsSet(featureID);
	}

	public int getHash() {
		// For key "a", the first call stores "a".hashCode() and later calls return it directly;
		// for a null key the cache holds 0.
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
		// The old value is fetched through getValue, so a proxied old value is resolved, possibly
		// with a RESOLVE notification, before the SET notification for the new value.
		Object oldValue = getValue();
		setTypedValue((EFeatureContext)value);
		return oldValue;
	}

	/** The map that holds this entry, or null. */
	public EMap getEMap() {
		// Yields null for an entry with no container; otherwise it is the value of the container's
		// feature that holds this entry.
		EObject container = eContainer();
		return container == null ? null : (EMap)container.eGet(eContainmentFeature());
	}

} //FeatureContextMapEntryImpl

/*
 * Holds a single map of serialization definitions, stored as an EMF map whose entries are
 * SerializationDefinitionMapEntryImpl objects contained by this registry. The map is created on
 * first access. The reflective eGet, eSet, eUnset and eIsSet methods route the map's feature ID
 * onto that same lazily built map and pass every other ID to the superclass.
 */
package com.ibm.datatools.dwe.emf.contextmap.impl;

import com.ibm.datatools.dwe.emf.contextmap.ContextRegistry;
import com.ibm.datatools.dwe.emf.contextmap.ContextmapPackage;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EcoreEMap;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '
 * <em><b>Context Registry</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 * <li>
 * {@link com.ibm.datatools.dwe.emf.contextmap.impl.ContextRegistryImpl#getDefinitionMap
 * <em>Definition Map</em>}</li>
 * </ul>
 * 
 */
public class ContextRegistryImpl extends EObjectImpl implements ContextRegistry {

	protected ContextRegistryImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ContextmapPackage.Literals.CONTEXT_REGISTRY;
	}

	/**
	 * The cached value of the '{@link #getDefinitionMap() <em>Definition Map</em> }
	 * 
	 * @see #getDefinitionMap()
	 */
	protected EMap definitionMap = null;

	public EMap getDefinitionMap() {
		if (definitionMap == null) {
			// The map is built lazily. The entry metaclass and entry class set what objects it
			// stores, and 0 is the feature ID it reports for itself.
			definitionMap = new EcoreEMap(ContextmapPackage.Literals.SERIALIZATION_DEFINITION_MAP_ENTRY, SerializationDefinitionMapEntryImpl.class, this,

			0);
		}
		return definitionMap;
	}

	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case ContextmapPackage.CONTEXT_REGISTRY__DEFINITION_MAP:
				return ((InternalEList) getDefinitionMap()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case ContextmapPackage.CONTEXT_REGISTRY__DEFINITION_MAP:
				// With coreType true, callers get the EMap itself, which is a list of entry
				// objects. Otherwise they get its java.util.Map view of the same content.
				if (coreType) return getDefinitionMap();
				else return getDefinitionMap().map();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case ContextmapPackage.CONTEXT_REGISTRY__DEFINITION_MAP:
				((EStructuralFeature.Setting) getDefinitionMap()).set(newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	public void eUnset(int featureID) {
		switch (featureID) {
			case ContextmapPackage.CONTEXT_REGISTRY__DEFINITION_MAP:
				getDefinitionMap().clear();
				return;
		}
		super.eUnset(featureID);
	}

	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case ContextmapPackage.CONTEXT_REGISTRY__DEFINITION_MAP:
				// Testing the field instead of calling getDefinitionMap avoids creating the map
				// just to answer. A null map and an empty map both mean unset.
				return definitionMap != null && !definitionMap.isEmpty();
		}
		return super.eIsSet(featureID);
	}

} //ContextRegistryImpl

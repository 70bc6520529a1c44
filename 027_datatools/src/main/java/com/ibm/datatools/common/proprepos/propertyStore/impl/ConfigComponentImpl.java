/*
 * Adds two lazily created EMF maps to the component record: a flat property map under feature ID 8
 * and a map from group id to a nested property map under feature ID 9. The reflective eGet, eSet,
 * eUnset and eIsSet methods send these two IDs to the maps and pass any other ID to ComponentImpl.
 * The Java-map helpers either copy the group maps into HashMaps or expose the flat map directly.
 * Each map getter builds its map on first call.
 */
package com.ibm.datatools.common.proprepos.propertyStore.impl;

import com.ibm.datatools.common.proprepos.propertyStore.ConfigComponent;
import com.ibm.datatools.common.proprepos.propertyStore.PropertyStorePackage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EcoreEMap;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Config Component</b></em>'.
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.impl.ConfigComponentImpl#getPropertyEntryMap <em>Property Entry Map</em>}</li>
 *   <li>{@link com.ibm.datatools.common.proprepos.propertyStore.impl.ConfigComponentImpl#getGroupPropertyEntryMap <em>Group Property Entry Map</em>}</li>
 * </ul>
 * </p>
 */
public class ConfigComponentImpl extends ComponentImpl implements ConfigComponent {
	/**
	 * The cached value of the '{@link #getPropertyEntryMap() <em>Property Entry Map</em>}' map.
	 * @see #getPropertyEntryMap()
	 */
	protected EMap propertyEntryMap = null;

	/**
	 * The cached value of the '{@link #getGroupPropertyEntryMap() <em>Group Property Entry Map</em>}' map.
	 * @see #getGroupPropertyEntryMap()
	 */
	protected EMap groupPropertyEntryMap = null;

	protected ConfigComponentImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return PropertyStorePackage.Literals.CONFIG_COMPONENT;
	}

	public EMap getPropertyEntryMap() {
		if (propertyEntryMap == null) {
			// Entries are PropertyEntryImpl objects, and the map is owned by this object under
			// feature ID 8.
			propertyEntryMap = new EcoreEMap(PropertyStorePackage.Literals.PROPERTY_ENTRY, PropertyEntryImpl.class, this, 8);
		}
		return propertyEntryMap;
	}

	public EMap getGroupPropertyEntryMap() {
		if (groupPropertyEntryMap == null) {
			// Entries are GroupPropertyEntryImpl objects, and the map is owned by this object
			// under feature ID 9.
			groupPropertyEntryMap = new EcoreEMap(PropertyStorePackage.Literals.GROUP_PROPERTY_ENTRY, GroupPropertyEntryImpl.class, this, 9);
		}
		return groupPropertyEntryMap;
	}
	
	public EList getGroupIdList() {
		// BasicEList copies the key set, so each call returns a new list, and changing that list
		// does not change the group map.
		EList lis = new BasicEList(getGroupPropertyEntryMap().keySet());
		return lis;
	}

	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			// Only the group map takes part in inverse adds here; every other ID goes to the
			// parent.
			case 9:
				return ((InternalEList)getGroupPropertyEntryMap()).basicAdd(otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 8:
				return ((InternalEList)getPropertyEntryMap()).basicRemove(otherEnd, msgs);
			case 9:
				return ((InternalEList)getGroupPropertyEntryMap()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 8:
				// With coreType true the EMap itself is returned; otherwise its java.util.Map view
				// is returned.
				if (coreType) return getPropertyEntryMap();
				else return getPropertyEntryMap().map();
			case 9:
				if (coreType) return getGroupPropertyEntryMap();
				else return getGroupPropertyEntryMap().map();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			// The cast relies on EcoreEMap implementing EStructuralFeature.Setting, which applies
			// newValue to the map.
			case 8:
				((EStructuralFeature.Setting)getPropertyEntryMap()).set(newValue);
				return;
			case 9:
				((EStructuralFeature.Setting)getGroupPropertyEntryMap()).set(newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 8:
				getPropertyEntryMap().clear();
				return;
			case 9:
				getGroupPropertyEntryMap().clear();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 8:
				// Reads the field rather than the getter, so asking does not create an empty map;
				// a null map and an empty map both count as unset.
				return propertyEntryMap != null && !propertyEntryMap.isEmpty();
			case 9:
				return groupPropertyEntryMap != null && !groupPropertyEntryMap.isEmpty();
		}
		return super.eIsSet(featureID);
	}
	
	/**
	 * Retrieve properties for a group as a java map
	 */
	public Map<String,String> getGroupPropertyMap(String groupId) {
		// If groupId has no entry, m is null and the following m.map() call throws
		// NullPointerException.
		EMap m = (EMap) getGroupPropertyEntryMap().map().get(groupId);
		// Create a hashmap and return the contents
		Map<String,String> retMap = new HashMap<String,String>();
		// Copying into a HashMap means that changes the caller makes to the returned map never
		// reach the stored group.
		retMap.putAll(m.map());
		return retMap;
	} 
	
	public Map<String,String> getPropertyMap() {
		// Unlike the group helpers, this returns the live view, so writes to the result go into
		// the EMap.
		Map m = getPropertyEntryMap().map();
		return m;
	}
	
	public Map<String,Map<String,String>> getAllGroupPropertyMaps() {
	   Map<String,Map<String,String>> allGroupsMap = new HashMap<String,Map<String,String>>();	
	   // Each group id produces one copied map, keyed by that id; when there are no groups, the
	   // result is an empty map.
	   Iterator idItr = getGroupIdList().iterator(); 
	   String groupId;
	   Map<String,String> grpMap;
	   while (idItr.hasNext()) {
		   groupId = (String)idItr.next();
		   // Get the Map for this group
		   grpMap = getGroupPropertyMap(groupId);
		   // Add this to the main map
		   allGroupsMap.put(groupId,grpMap);
	   }
	   return allGroupsMap;
	}
	
	public void addGroupPropertyMap(String groupId, Map<String,String> groupPropertyMap) {
		getGroupPropertyEntryMap().put(groupId, groupPropertyMap);
		getGroupIdList().add(groupId);
	}
	
	public void deleteGroupPropertyMap(String groupId) {
		getGroupPropertyEntryMap().remove(groupId);
		getGroupIdList().remove(groupId);
	}
	
	public void addAllGroupPropertyMaps(Map<String,Map<String,String>> groupPropertyMaps) {
		// Groups whose ids are already present get their map replaced; the others are added.
		getGroupPropertyEntryMap().putAll(groupPropertyMaps);
	}
	
	public void deleteAllGroupPropertyMaps() {
		// Removes only the group entries; the flat propertyEntryMap is left as it is.
		getGroupPropertyEntryMap().clear();
	}

} //ConfigComponentImpl

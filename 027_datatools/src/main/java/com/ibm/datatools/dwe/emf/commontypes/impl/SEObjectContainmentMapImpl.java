/*
 * Exposes one feature, contentMap, as an ordered key-to-value map whose entries are EMF objects of
 * the String2EObjectContainmentMapEntry class. getContentMap lazily builds an EcoreEMap that keeps
 * the entries in a list held by this object. Every other method forwards to that map, so the keyed
 * methods (get(Object), put, removeKey) and the indexed list methods (get(int), move, subList) act
 * on the same entries in the same order. The reflective methods handle this feature ID and pass
 * any other to the superclass. eGet hands back either the entry list or a java.util.Map view,
 * depending on coreType.
 */
package com.ibm.datatools.dwe.emf.commontypes.impl;

import com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage;
import com.ibm.datatools.dwe.emf.commontypes.SEObjectContainmentMap;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EcoreEMap;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>SE Object Containment Map</b></em>'.
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.datatools.dwe.emf.commontypes.impl.SEObjectContainmentMapImpl#getContentMap <em>Content Map</em>}</li>
 * </ul>
 * </p>
 */
public class SEObjectContainmentMapImpl extends EObjectImpl implements SEObjectContainmentMap {
	/**
	 * The cached value of the '{@link #getContentMap() <em>Content Map</em>}' map.
	 * @see #getContentMap()
	 */
	protected EMap contentMap = null;

	protected SEObjectContainmentMapImpl() {
		super();
	}

	protected EClass eStaticClass() {
		return CommontypesPackage.Literals.SE_OBJECT_CONTAINMENT_MAP;
	}

	/**
	 * Built once, on first access. The entry EClass and implementation class tell the map what
	 * kind of object to create for each new key, and 0 is the feature ID it reports to this owner.
	 */
	public EMap getContentMap() {
		if (contentMap == null) {
			contentMap = new EcoreEMap(CommontypesPackage.Literals.STRING2_EOBJECT_CONTAINMENT_MAP_ENTRY, String2EObjectContainmentMapEntryImpl.class, this, 0);
		}
		return contentMap;
	}

	/**
	 * The map keeps its entries as contained objects, so when one is detached from the other side
	 * it is dropped from the entry list here without a further inverse call.
	 */
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case CommontypesPackage.SE_OBJECT_CONTAINMENT_MAP__CONTENT_MAP:
				return ((InternalEList)getContentMap()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * With coreType true the caller gets the EMap itself, a list of entry objects; otherwise it
	 * gets the java.util.Map view of the same data. Both are live.
	 */
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case CommontypesPackage.SE_OBJECT_CONTAINMENT_MAP__CONTENT_MAP:
				if (coreType) return getContentMap();
				else return getContentMap().map();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * Replacement is delegated to the EMap's own Setting.set, which discards the current entries
	 * and takes those given by newValue in their place.
	 */
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case CommontypesPackage.SE_OBJECT_CONTAINMENT_MAP__CONTENT_MAP:
				((EStructuralFeature.Setting)getContentMap()).set(newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	public void eUnset(int featureID) {
		switch (featureID) {
			case CommontypesPackage.SE_OBJECT_CONTAINMENT_MAP__CONTENT_MAP:
				getContentMap().clear();
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * Checks the field, so the query never creates the map; an absent or empty map reads as unset.
	 */
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case CommontypesPackage.SE_OBJECT_CONTAINMENT_MAP__CONTENT_MAP:
				return contentMap != null && !contentMap.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	public boolean containsKey(Object key) {
		return getContentMap().containsKey(key);
	}

	public boolean containsValue(Object value) {
		return getContentMap().containsValue(value);
	}

	public Set entrySet() {
		return getContentMap().entrySet();
	}

	/**
	 * Keyed lookup: after put("a", x) and put("b", y), get("b") returns y, while get(1) below
	 * returns the entry for "b". An Integer argument lands here, not on get(int).
	 */
	public Object get(Object key) {
		return getContentMap().get(key);
	}

	/**
	 * Returns the entry's position in the list, or -1 when the key is absent; with the entries
	 * above, indexOfKey("b") is 1.
	 */
	public int indexOfKey(Object key) {
		return getContentMap().indexOfKey(key);
	}

	public Set keySet() {
		return getContentMap().keySet();
	}

	public Map map() {
		return getContentMap().map();
	}

	/**
	 * When the key exists, replaces its value and returns the old one; otherwise appends a new
	 * entry at the end and returns null.
	 */
	public Object put(Object key, Object value) {
		return getContentMap().put(key, value);
	}

	public void putAll(EMap map) {
		getContentMap().putAll(map);
	}

	public void putAll(Map map) {
		getContentMap().putAll(map);
	}

	/**
	 * Returns the value that was stored under key, or null when no entry matched.
	 */
	public Object removeKey(Object key) {
		return getContentMap().removeKey(key);
	}

	public Collection values() {
		return getContentMap().values();
	}

	/**
	 * The list methods take and return entry objects, not bare values, so element here must be a
	 * map entry.
	 */
	public void add(int index, Object element) {
		getContentMap().add(index, element);
	}

	public boolean add(Object o) {
		return getContentMap().add(o);
	}

	public boolean addAll(Collection c) {
		return getContentMap().addAll(c);
	}

	public boolean addAll(int index, Collection c) {
		return getContentMap().addAll(index, c);
	}

	public void clear() {
		getContentMap().clear();
	}

	public boolean contains(Object o) {
		return getContentMap().contains(o);
	}

	public boolean containsAll(Collection c) {
		return getContentMap().containsAll(c);
	}

	/**
	 * Index-based lookup that returns the entry at that position; its getKey and getValue give the
	 * pair.
	 */
	public Object get(int index) {
		return getContentMap().get(index);
	}

	public int indexOf(Object o) {
		return getContentMap().indexOf(o);
	}

	public boolean isEmpty() {
		return getContentMap().isEmpty();
	}

	public Iterator iterator() {
		return getContentMap().iterator();
	}

	public int lastIndexOf(Object o) {
		return getContentMap().lastIndexOf(o);
	}

	public ListIterator listIterator() {
		return getContentMap().listIterator();
	}

	public ListIterator listIterator(int index) {
		return getContentMap().listIterator(index);
	}

	public Object remove(int index) {
		return getContentMap().remove(index);
	}

	public boolean remove(Object o) {
		return getContentMap().remove(o);
	}

	public boolean removeAll(Collection c) {
		return getContentMap().removeAll(c);
	}

	public boolean retainAll(Collection c) {
		return getContentMap().retainAll(c);
	}

	public Object set(int index, Object element) {
		return getContentMap().set(index, element);
	}

	public int size() {
		return getContentMap().size();
	}

	public List subList(int fromIndex, int toIndex) {
		return getContentMap().subList(fromIndex, toIndex);
	}

	public Object[] toArray() {
		return getContentMap().toArray();
	}

	public Object[] toArray(Object[] array) {
		return getContentMap().toArray(array);
	}

	/**
	 * Moves the entry at oldPosition to newPosition and returns it. Only the order changes and the
	 * key-to-value pairs stay the same: for entries a, b, c, move(0, 2) gives c, a, b.
	 */
	public Object move(int newPosition, int oldPosition) {
		return getContentMap().move(newPosition, oldPosition);
	}

	/**
	 * Same reorder, but it locates the entry object in the list instead of taking its index.
	 */
	public void move(int newPosition, Object object) {
		getContentMap().move(newPosition, object);
	}

} //SEObjectContainmentMapImpl

/*
 * Exposes one feature, contentMap, as an ordered map from keys to values whose entries are
 * String2EObjectReferenceMapEntry objects. getContentMap builds an EcoreEMap on first use. The
 * keyed methods, the indexed list methods and the reflective eGet, eSet, eUnset and eIsSet all
 * forward to that one instance, so they share its entries and their order. The map keeps its entry
 * objects inside this object, which is why eInverseRemove handles this feature. eGet returns
 * either the entry list or a java.util.Map view, depending on coreType.
 */
package com.ibm.datatools.dwe.emf.commontypes.impl;

import com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage;
import com.ibm.datatools.dwe.emf.commontypes.SEObjectReferenceMap;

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
 * An implementation of the model object '<em><b>SE Object Reference Map</b></em>'.
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.datatools.dwe.emf.commontypes.impl.SEObjectReferenceMapImpl#getContentMap <em>Content Map</em>}</li>
 * </ul>
 * </p>
 */
public class SEObjectReferenceMapImpl extends EObjectImpl implements SEObjectReferenceMap {
	/**
	 * The cached value of the '{@link #getContentMap() <em>Content Map</em>}' map.
	 * @see #getContentMap()
	 */
	protected EMap contentMap = null;

	protected SEObjectReferenceMapImpl() {
		super();
	}

	protected EClass eStaticClass() {
		return CommontypesPackage.Literals.SE_OBJECT_REFERENCE_MAP;
	}

	/**
	 * Created once and cached. The entry EClass and class decide what object is made for each new
	 * key, and 0 is the feature ID reported to this owner.
	 */
	public EMap getContentMap() {
		if (contentMap == null) {
			contentMap = new EcoreEMap(CommontypesPackage.Literals.STRING2_EOBJECT_REFERENCE_MAP_ENTRY, String2EObjectReferenceMapEntryImpl.class, this, 0);
		}
		return contentMap;
	}

	/**
	 * Detaching an entry from its other side ends here: basicRemove drops it from the entry list
	 * without calling back again. Other IDs go to the superclass.
	 */
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case CommontypesPackage.SE_OBJECT_REFERENCE_MAP__CONTENT_MAP:
				return ((InternalEList)getContentMap()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * coreType true gives the EMap, a list of entry objects; false gives a java.util.Map view of
	 * the same entries. Both reflect later changes.
	 */
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case CommontypesPackage.SE_OBJECT_REFERENCE_MAP__CONTENT_MAP:
				if (coreType) return getContentMap();
				else return getContentMap().map();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * The EMap's Setting.set performs the replacement, discarding the current entries in favour of
	 * those given by newValue.
	 */
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case CommontypesPackage.SE_OBJECT_REFERENCE_MAP__CONTENT_MAP:
				((EStructuralFeature.Setting)getContentMap()).set(newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	public void eUnset(int featureID) {
		switch (featureID) {
			case CommontypesPackage.SE_OBJECT_REFERENCE_MAP__CONTENT_MAP:
				getContentMap().clear();
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * Uses the field, so the query never creates the map; absent and empty both count as unset.
	 */
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case CommontypesPackage.SE_OBJECT_REFERENCE_MAP__CONTENT_MAP:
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
	 * Keyed lookup, returning the value, or null if the key is absent. The overload chosen
	 * matters: an int argument calls get(int) and returns an entry, while an Integer calls this
	 * method.
	 */
	public Object get(Object key) {
		return getContentMap().get(key);
	}

	/**
	 * Position of the key's entry, or -1 if absent; after put("a", x) and put("b", y) it is 1 for
	 * "b".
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
	 * For an existing key, the value is replaced, the old value returned and the position kept.
	 * For a new key, an entry is appended and null returned.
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
	 * Returns the value that was stored, or null when nothing matched.
	 */
	public Object removeKey(Object key) {
		return getContentMap().removeKey(key);
	}

	public Collection values() {
		return getContentMap().values();
	}

	/**
	 * The list side works on entry objects, so element must be an entry, not a bare value.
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

	/**
	 * Removes by position and returns the removed entry; the key goes with it.
	 */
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
	 * Reorders only: for entries a, b, c, move(0, 2) takes c from index 2 to index 0, giving c, a,
	 * b, and returns c.
	 */
	public Object move(int newPosition, int oldPosition) {
		return getContentMap().move(newPosition, oldPosition);
	}

	/**
	 * Same reorder, but it finds the entry object in the list rather than taking its index.
	 */
	public void move(int newPosition, Object object) {
		getContentMap().move(newPosition, object);
	}

} //SEObjectReferenceMapImpl

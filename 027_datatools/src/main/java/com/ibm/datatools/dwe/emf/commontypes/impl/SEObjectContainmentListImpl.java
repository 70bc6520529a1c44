/*
 * Wraps a single multi-valued feature, contents, as an EMF object that can also be used as a plain
 * java.util.List. getContents builds the backing EObjectContainmentEList lazily, and every other
 * method reads or writes through it, so reflective access (eGet, eSet, eUnset, eIsSet) and the
 * direct list methods see the same entries. Objects added here become contained by this object.
 * EMF calls eInverseRemove when one of them is detached from the other side. No call order is
 * required, because the first access of any kind creates the list.
 */
package com.ibm.datatools.dwe.emf.commontypes.impl;

import com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage;
import com.ibm.datatools.dwe.emf.commontypes.SEObjectContainmentList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>SE Object Containment List</b></em>'.
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.datatools.dwe.emf.commontypes.impl.SEObjectContainmentListImpl#getContents <em>Contents</em>}</li>
 * </ul>
 * </p>
 */
public class SEObjectContainmentListImpl extends EObjectImpl implements
		SEObjectContainmentList {
	/**
	 * The cached value of the '{@link #getContents() <em>Contents</em>}' containment reference list.
	 * @see #getContents()
	 */
	protected EList contents = null;

	protected SEObjectContainmentListImpl() {
		super();
	}

	/**
	 * Ties this object to its EClass in the package metadata; the feature IDs switched on below
	 * belong to that class.
	 */
	protected EClass eStaticClass() {
		return CommontypesPackage.Literals.SE_OBJECT_CONTAINMENT_LIST;
	}

	/**
	 * Creates the list on first call and returns the same instance afterwards. The 0 passed in is
	 * the feature ID the list reports to this owner in notifications and inverse calls.
	 */
	public EList getContents() {
		if (contents == null) {
			contents = new EObjectContainmentEList(EObject.class, this, 0);
		}
		return contents;
	}

	/**
	 * Removes otherEnd from contents without sending another inverse call back, which is the path
	 * EMF takes when a contained object is moved to another container or cut loose from its side;
	 * other feature IDs go to the superclass.
	 */
	public NotificationChain eInverseRemove(InternalEObject otherEnd,
			int featureID, NotificationChain msgs) {
		switch (featureID) {
			case CommontypesPackage.SE_OBJECT_CONTAINMENT_LIST__CONTENTS :
				return ((InternalEList) getContents()).basicRemove(otherEnd,
						msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * Returns the live list, so changes made through the returned value act on this object;
	 * unknown IDs fall through to the superclass.
	 */
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case CommontypesPackage.SE_OBJECT_CONTAINMENT_LIST__CONTENTS :
				return getContents();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * Replaces rather than appends: contents [a, b] with newValue [b, c] ends as [b, c]. newValue
	 * must be a non-null Collection, otherwise the cast or addAll throws after the list has
	 * already been cleared.
	 */
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case CommontypesPackage.SE_OBJECT_CONTAINMENT_LIST__CONTENTS :
				getContents().clear();
				getContents().addAll((Collection) newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	public void eUnset(int featureID) {
		switch (featureID) {
			case CommontypesPackage.SE_OBJECT_CONTAINMENT_LIST__CONTENTS :
				getContents().clear();
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * Reads the field directly instead of calling getContents, so asking whether the feature is
	 * set never creates the list; a never-created list and an empty one both count as unset.
	 */
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case CommontypesPackage.SE_OBJECT_CONTAINMENT_LIST__CONTENTS :
				return contents != null && !contents.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * EMF object lists are unique, so inserting an object that is already present throws instead
	 * of adding it twice; index must lie in 0..size.
	 */
	public void add(int index, Object element) {
		getContents().add(index, element);
	}

	/**
	 * Returns false and changes nothing when o is already in the list.
	 */
	public boolean add(Object o) {
		return getContents().add(o);
	}

	public boolean addAll(Collection c) {
		return getContents().addAll(c);
	}

	public boolean addAll(int index, Collection c) {
		return getContents().addAll(index, c);
	}

	public void clear() {
		getContents().clear();
	}

	public boolean contains(Object o) {
		return getContents().contains(o);
	}

	public boolean containsAll(Collection c) {
		return getContents().containsAll(c);
	}

	public Object get(int index) {
		return getContents().get(index);
	}

	public int indexOf(Object o) {
		return getContents().indexOf(o);
	}

	/**
	 * Like every delegate here, this goes through getContents, so even a read-only call creates
	 * the empty list if it does not exist yet.
	 */
	public boolean isEmpty() {
		return getContents().isEmpty();
	}

	public Iterator iterator() {
		return getContents().iterator();
	}

	public int lastIndexOf(Object o) {
		return getContents().lastIndexOf(o);
	}

	public ListIterator listIterator() {
		return getContents().listIterator();
	}

	public ListIterator listIterator(int index) {
		return getContents().listIterator(index);
	}

	public Object remove(int index) {
		return getContents().remove(index);
	}

	public boolean remove(Object o) {
		return getContents().remove(o);
	}

	public boolean removeAll(Collection c) {
		return getContents().removeAll(c);
	}

	public boolean retainAll(Collection c) {
		return getContents().retainAll(c);
	}

	public Object set(int index, Object element) {
		return getContents().set(index, element);
	}

	public int size() {
		return getContents().size();
	}

	/**
	 * Returns a view backed by the list, so writes through it change contents.
	 */
	public List subList(int fromIndex, int toIndex) {
		return getContents().subList(fromIndex, toIndex);
	}

	public Object[] toArray() {
		return getContents().toArray();
	}

	public Object[] toArray(Object[] array) {
		return getContents().toArray(array);
	}

} //SEObjectContainmentListImpl

/*
 * Holds one feature, contents, as a list of references to EMF objects and also acts as a plain
 * java.util.List over it. getContents builds an EObjectResolvingEList on first access. Every list
 * method and the reflective eGet, eSet, eUnset and eIsSet go through it, so they all see the same
 * entries. Unlike a containment list, adding an object here leaves its container unchanged, and no
 * eInverseRemove override is needed because these references have no opposite end to update. The
 * list resolves proxies when elements are read.
 */
package com.ibm.datatools.dwe.emf.commontypes.impl;

import com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage;
import com.ibm.datatools.dwe.emf.commontypes.SEObjectReferenceList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;

/**
 * An implementation of the model object '<em><b>SE Object Reference List</b></em>'.
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.datatools.dwe.emf.commontypes.impl.SEObjectReferenceListImpl#getContents <em>Contents</em>}</li>
 * </ul>
 * </p>
 */
public class SEObjectReferenceListImpl extends EObjectImpl implements SEObjectReferenceList {
	/**
	 * The cached value of the '{@link #getContents() <em>Contents</em>}' reference list.
	 * @see #getContents()
	 */
	protected EList contents = null;

	protected SEObjectReferenceListImpl() {
		super();
	}

	protected EClass eStaticClass() {
		return CommontypesPackage.Literals.SE_OBJECT_REFERENCE_LIST;
	}

	/**
	 * Created once and reused; 0 is the feature ID the list uses when notifying this owner.
	 */
	public EList getContents() {
		if (contents == null) {
			contents = new EObjectResolvingEList(EObject.class, this, 0);
		}
		return contents;
	}

	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case CommontypesPackage.SE_OBJECT_REFERENCE_LIST__CONTENTS:
				return getContents();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * Clears, then adds, so the result is exactly newValue's elements in its order: [a, b] with
	 * newValue [c] becomes [c]. newValue must be a non-null Collection.
	 */
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case CommontypesPackage.SE_OBJECT_REFERENCE_LIST__CONTENTS:
				getContents().clear();
				getContents().addAll((Collection)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	public void eUnset(int featureID) {
		switch (featureID) {
			case CommontypesPackage.SE_OBJECT_REFERENCE_LIST__CONTENTS:
				getContents().clear();
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * Reads the field, so the check never allocates the list; null and empty both count as unset.
	 */
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case CommontypesPackage.SE_OBJECT_REFERENCE_LIST__CONTENTS:
				return contents != null && !contents.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * The list admits each object once: inserting one that is already present throws, and index
	 * must be within 0..size.
	 */
	public void add(int index, Object element) {
		getContents().add(index, element);
	}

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

	/**
	 * Element reads go through the resolving list, so a proxy at this index is resolved before it
	 * is returned.
	 */
	public Object get(int index) {
		return getContents().get(index);
	}

	public int indexOf(Object o) {
		return getContents().indexOf(o);
	}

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

	/**
	 * Removing drops only the reference; the object itself and its container are untouched.
	 */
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

	public List subList(int fromIndex, int toIndex) {
		return getContents().subList(fromIndex, toIndex);
	}

	public Object[] toArray() {
		return getContents().toArray();
	}

	public Object[] toArray(Object[] array) {
		return getContents().toArray(array);
	}

} //SEObjectReferenceListImpl

package com.ibm.datatools.dwe.emf.commontypes.impl;

import com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage;
import com.ibm.datatools.dwe.emf.commontypes.StringEObjectList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EDataTypeUniqueEList;

/**
 * An implementation of the model object '<em><b>String EObject List</b></em>'.
 * This is an implementation of
 * <b>String EObject List</b>, using a list to store a collection of string
 * values.
 * <p> The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.datatools.dwe.emf.commontypes.impl.StringEObjectListImpl#getContents <em>Contents</em>}</li>
 * </ul>
 * </p>
 */
public class StringEObjectListImpl extends EObjectImpl implements StringEObjectList 
{
	/**
	 * The cached value of the '{@link #getContents() <em>Contents</em>}'
	 * attribute list.
	 * 
	 * @see #getContents()
	 */
	protected EList contents = null;

	/**
	 * Creates an instance
	 */
	protected StringEObjectListImpl()
	{
		super();
	}

	/**
	 * Retrieves the static class that defines this kind of objects.
	 * 
	 * @return the EClass reference to the Ecore model element.
	 */
	protected EClass eStaticClass()
	{
		return CommontypesPackage.Literals.STRING_EOBJECT_LIST;
	}

	/**
	 * Retrieves a list of attributes of the type EString.
	 * 
	 * @return a list of string values
	 */
	public EList getContents()
	{
		if (contents == null) {
			// The unique list refuses duplicates, so adding a string already present leaves the
			// list unchanged; the trailing 0 is the feature ID used below.
			contents = new EDataTypeUniqueEList(String.class, this, 0);
		}
		return contents;
	}

	/**
	 * Retrieves the value of the given feature of this object.
	 * 
	 * @param featureID
	 *            unique ID for the feature
	 * @param resolve
	 *            whether the results need to be resolved before being returned
	 * @param coreType
	 *            whether the content are in EObject or core type form
	 * @return the value of the feature
	 */
	public Object eGet(int featureID, boolean resolve, boolean coreType)
	{
		switch (featureID) {
		case CommontypesPackage.STRING_EOBJECT_LIST__CONTENTS:
			// The list is returned whatever the coreType flag, since plain strings need no other
			// view.
			return getContents();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * Sets the value of the given feature of this object.
	 * 
	 * @param featureID
	 *            unique ID for the feature
	 * @param newValue
	 *            the new value of the feature
	 */
	public void eSet(int featureID, Object newValue)
	{
		switch (featureID) {
		case CommontypesPackage.STRING_EOBJECT_LIST__CONTENTS:
			// Clearing before addAll makes set a full replacement; newValue must be a Collection
			// or the cast throws.
			getContents().clear();
			getContents().addAll((Collection) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * Unsets the value of the given feature of this object. As a mechanic, sets
	 * the feature to the default value, or empties it if many-valued.
	 * 
	 * @param featureID
	 *            unique ID for the feature
	 */
	public void eUnset(int featureID)
	{
		switch (featureID) {
		case CommontypesPackage.STRING_EOBJECT_LIST__CONTENTS:
			getContents().clear();
			return;
		}
		super.eUnset(featureID);
	}

	/**
	 * Determines whether the given feature of this object is set to a value
	 * that is different from the default value.
	 * 
	 * @param featureID
	 *            unique ID for the feature
	 * @return true/false
	 */
	public boolean eIsSet(int featureID)
	{
		switch (featureID) {
		case CommontypesPackage.STRING_EOBJECT_LIST__CONTENTS:
			// Reads the field directly so checking never creates the list.
			return contents != null && !contents.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * Returns a string representation of this object. This representation
	 * includes the content of the contents.
	 * 
	 * @return string representation of this object
	 */
	public String toString()
	{
		// Proxies print only the base form, since their contents are not loaded.
		if (eIsProxy())
			return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (contents: ");
		// Prints the field rather than the getter, so a list never touched shows as null.
		result.append(contents);
		result.append(')');
		return result.toString();
	}

	public void add(int index, Object element)
	{
		getContents().add(index, element);
	}

	public boolean add(Object o)
	{
		// Returns false when the string is already present.
		return getContents().add(o);
	}

	public boolean addAll(Collection c)
	{
		return getContents().addAll(c);
	}

	public boolean addAll(int index, Collection c)
	{
		return getContents().addAll(index, c);
	}

	public void clear()
	{
		getContents().clear();
	}

	public boolean contains(Object o)
	{
		return getContents().contains(o);
	}

	public boolean containsAll(Collection c)
	{
		return getContents().containsAll(c);
	}

	public Object get(int index)
	{
		return getContents().get(index);
	}

	public int indexOf(Object o)
	{
		return getContents().indexOf(o);
	}

	public boolean isEmpty()
	{
		return getContents().isEmpty();
	}

	public Iterator iterator()
	{
		return getContents().iterator();
	}

	public int lastIndexOf(Object o)
	{
		return getContents().lastIndexOf(o);
	}

	public ListIterator listIterator()
	{
		return getContents().listIterator();
	}

	public ListIterator listIterator(int index)
	{
		return getContents().listIterator(index);
	}

	public Object remove(int index)
	{
		return getContents().remove(index);
	}

	public boolean remove(Object o)
	{
		return getContents().remove(o);
	}

	public boolean removeAll(Collection c)
	{
		return getContents().removeAll(c);
	}

	public boolean retainAll(Collection c)
	{
		return getContents().retainAll(c);
	}

	public Object set(int index, Object element)
	{
		// Replacing an entry with a string already elsewhere in the list is refused by the unique
		// list.
		return getContents().set(index, element);
	}

	public int size()
	{
		return getContents().size();
	}

	public List subList(int fromIndex, int toIndex)
	{
		return getContents().subList(fromIndex, toIndex);
	}

	public Object[] toArray()
	{
		return getContents().toArray();
	}

	public Object[] toArray(Object[] a)
	{
		return getContents().toArray(a);
	}

	public Object move(int newPosition, int oldPosition)
	{
		// Reorders in place; returns the element that was moved.
		return getContents().move(newPosition, oldPosition);
	}

	public void move(int newPosition, Object object)
	{
		getContents().move(newPosition, object);
	}
}

package com.ibm.datatools.dwe.emf.commontypes.impl;

import com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage;
import com.ibm.datatools.dwe.emf.commontypes.String2StringMap;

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
 * Model object that wraps one ordered EMap and forwards every map and list operation to it.
 */
public class String2StringMapImpl extends EObjectImpl implements String2StringMap
{

	/**
	 * The cached value of the '{@link #getContentMap() <em>Content Map</em>}' map.
	 * @see #getContentMap()
	 */
	protected EMap	contentMap	= null;

	/**
	 * Creates an instance
	 */
	protected String2StringMapImpl()
	{
		super();
	}

	/**
	 * Retrieves the static class that defines this kind of objects.
	 * 
	 * Implementation: this method must be implemented by all non-abstract
	 * objects in a metamodel so that we get access to the object type, 
	 * which is necessary to perform any metamodel-related operation. If the object's
	 * declaration is abstract, though, no implementation should be provide. 
	 */

	protected EClass eStaticClass()
	{
		return CommontypesPackage.Literals.STRING2_STRING_MAP;
	}

	/**
	 * Retrieves the map of entries of the type String2StringMapEntry. 
	 * 
	 * Implementation: if this map is accessed for the first time, it is
	 * created. 
	 */
	public EMap getContentMap()
	{
		if (contentMap == null) {
			// Map of String2StringMapEntry items owned by this object; the trailing 0 is the
			// feature ID matched in the reflective switches below.
			contentMap = new EcoreEMap(CommontypesPackage.Literals.STRING2_STRING_MAP_ENTRY, String2StringMapEntryImpl.class, this, 0);
		}
		return contentMap;
	}

	/**
	 * Removes the reflective feature. Must be provided for classes
	 * with incoming references from non-contained features. Not mandatory though.
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs)
	{
		switch (featureID) {
		case CommontypesPackage.STRING2_STRING_MAP__CONTENT_MAP:
			// Entries are contained objects, so removing an inverse end must go through the list's
			// basic remove.
			return ((InternalEList) getContentMap()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * Retrieves the value of the given feature of this object.
	 * 
	 * Implementation: this is a reflective mechanism that allows accessing to the
	 * value of any attribute (or reference) in the object, including non-explicitly 
	 * declared one (through inheritance). 
	 */

	public Object eGet(int featureID, boolean resolve, boolean coreType)
	{
		switch (featureID) {
		case CommontypesPackage.STRING2_STRING_MAP__CONTENT_MAP:
			// coreType callers get the EMap of entry objects; others get the plain Map view.
			if (coreType)
				return getContentMap();
			else
				return getContentMap().map();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * Sets the value of the given feature of this object.
	 * 
	 * Implementation: this is a reflective mechanism that allows setting the
	 * value of any attribute (or reference) in the object, including non-explicitly 
	 * declared one (through inheritance). 
	 */

	public void eSet(int featureID, Object newValue)
	{
		switch (featureID) {
		case CommontypesPackage.STRING2_STRING_MAP__CONTENT_MAP:
			((EStructuralFeature.Setting) getContentMap()).set(newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * Unsets the value of the given feature of this object.
	 * As a mechanic, sets the feature to the default value, or empties it if many-valued.
	 * 
	 * Implementation: this is a reflective mechanism that allows unsetting the
	 * value of any attribute (or reference) in the object, including non-explicitly 
	 * declared one (through inheritance). 
	 */

	public void eUnset(int featureID)
	{
		switch (featureID) {
		case CommontypesPackage.STRING2_STRING_MAP__CONTENT_MAP:
			// Clears the contents but keeps the map instance.
			getContentMap().clear();
			return;
		}
		super.eUnset(featureID);
	}

	/**
	 * Determines whether the given feature of this object is set to
	 * a value that is different from the default value.
	 * 
	 * Implementation: this is a reflective mechanism that allows knowing
	 * whether the value of any attribute (or reference) in the object,
	 * including non-explicitly declared one (through inheritance), is set or not. 
	 */

	public boolean eIsSet(int featureID)
	{
		switch (featureID) {
		case CommontypesPackage.STRING2_STRING_MAP__CONTENT_MAP:
			// Reads the field directly so the check never forces the map to be created.
			return contentMap != null && !contentMap.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * Every delegating method below calls getContentMap, so any first access creates the map.
	 */
	public boolean containsKey(Object key)
	{
		return getContentMap().containsKey(key);
	}

	public boolean containsValue(Object value)
	{
		return getContentMap().containsValue(value);
	}

	public Set entrySet()
	{
		return getContentMap().entrySet();
	}

	public Object get(Object key)
	{
		return getContentMap().get(key);
	}

	/**
	 * Returns -1 when the key is absent, following list-index convention.
	 */
	public int indexOfKey(Object key)
	{
		return getContentMap().indexOfKey(key);
	}

	public Set keySet()
	{
		return getContentMap().keySet();
	}

	public Map map()
	{
		return getContentMap().map();
	}

	/**
	 * Returns the previous value for the key, or null if there was none.
	 */
	public Object put(Object key, Object value)
	{
		return getContentMap().put(key, value);
	}

	public void putAll(EMap map)
	{
		getContentMap().putAll(map);
	}

	public void putAll(Map map)
	{
		getContentMap().putAll(map);
	}

	public Object removeKey(Object key)
	{
		return getContentMap().removeKey(key);
	}

	public Collection values()
	{
		return getContentMap().values();
	}

	/**
	 * List-style methods operate on the entry objects, not on keys or values.
	 */
	public void add(int index, Object element)
	{
		getContentMap().add(index, element);
	}

	public boolean add(Object o)
	{
		return getContentMap().add(o);
	}

	public boolean addAll(Collection c)
	{
		return getContentMap().addAll(c);
	}

	public boolean addAll(int index, Collection c)
	{
		return getContentMap().addAll(index, c);
	}

	public void clear()
	{
		getContentMap().clear();
	}

	public boolean contains(Object o)
	{
		return getContentMap().contains(o);
	}

	public boolean containsAll(Collection c)
	{
		return getContentMap().containsAll(c);
	}

	public Object get(int index)
	{
		return getContentMap().get(index);
	}

	public int indexOf(Object o)
	{
		return getContentMap().indexOf(o);
	}

	public boolean isEmpty()
	{
		return getContentMap().isEmpty();
	}

	public Iterator iterator()
	{
		return getContentMap().iterator();
	}

	public int lastIndexOf(Object o)
	{
		return getContentMap().lastIndexOf(o);
	}

	public ListIterator listIterator()
	{
		return getContentMap().listIterator();
	}

	public ListIterator listIterator(int index)
	{
		return getContentMap().listIterator(index);
	}

	public Object remove(int index)
	{
		return getContentMap().remove(index);
	}

	public boolean remove(Object o)
	{
		return getContentMap().remove(o);
	}

	public boolean removeAll(Collection c)
	{
		return getContentMap().removeAll(c);
	}

	public boolean retainAll(Collection c)
	{
		return getContentMap().retainAll(c);
	}

	public Object set(int index, Object element)
	{
		return getContentMap().set(index, element);
	}

	public int size()
	{
		return getContentMap().size();
	}

	public List subList(int fromIndex, int toIndex)
	{
		return getContentMap().subList(fromIndex, toIndex);
	}

	public Object[] toArray()
	{
		return getContentMap().toArray();
	}

	public Object[] toArray(Object[] a)
	{
		return getContentMap().toArray(a);
	}

	/**
	 * Moves an entry within the list order; map lookups by key are unaffected.
	 */
	public Object move(int newPosition, int oldPosition)
	{
		return getContentMap().move(newPosition, oldPosition);
	}

	public void move(int newPosition, Object object)
	{
		getContentMap().move(newPosition, object);
	}

}

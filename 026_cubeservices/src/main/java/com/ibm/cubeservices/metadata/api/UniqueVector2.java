package com.ibm.cubeservices.metadata.api;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
  * An instance of UniqueVector2 will not contain duplicate elements.
  */
public class UniqueVector2 extends Vector<Object>
{
	/**
	 * Every insert and replace path funnels through contains(), so duplicates are refused rather
	 * than reported as errors.
	 */
	static final long serialVersionUID = 0L;

	/**
	 * Result flag of the last add/set call: true if the element went in, false if it was a
	 * duplicate; callers read it because void overrides cannot return it.
	 */
	boolean mElementIsAdded;

	/**
	 * Creates an empty UniqueVector2 with the specified initial capacity and capacity increment.
	 */
	public UniqueVector2(int initialCapacity, int capacityIncrement){

    	super(initialCapacity, capacityIncrement);
	}
  
 	/**
	 * Creates an empty UniqueVector2 with the specified initial capacity and with its capacity
	 * increment equal to zero.
	 */
	public UniqueVector2(int initialCapacity){
	
    	super(initialCapacity); 
	}
  
	/**
	 * Creates an empty UniqueVector2.
	 */
	public UniqueVector2(){
	}

	/**
	 * Creates a UniqueVector2 containing the elements of the specified collection, in the order they are
	 * returned by the collection's iterator.
	 */
	public UniqueVector2(Collection c){
	
		addAll(c);
	}

	/**
	 * Returns true if this vector contains the specified element.
	 */
	public boolean contains(Object element){

		// First check if the object is contained in the vector
		if (super.contains(element)) {
			return true;
		}
		// If the object is a MetaObjectBase object then check
		// for equality with elements contained in the vector
		else if (element instanceof MetaObjectBase) {
			MetaObjectBase myElement = (MetaObjectBase) element;
			int size = size();
			for (int i = 0; i < size; i++) {
				if (get(i) instanceof MetaObjectBase) {
					MetaObjectBase myArrayElement = (MetaObjectBase) get(i);
					if (myArrayElement.equals(myElement))
						return true;
				}
			}
			return false;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Inserts the specified element as the component at the specified index of this vector.
	 */
	public void add(int index, Object element){

		mElementIsAdded = true;
		if (contains(element)) {
			mElementIsAdded = false;
			return;
		}
		super.add(index, element);
	}

	/**
	 * Appends the specified element to the end of this vector.
	 */
	public boolean add(Object element){

		mElementIsAdded = true;
		if (contains(element)) {
			mElementIsAdded = false;
			return false;
		}
		return super.add(element);
	}
  
	/**
	 * Adds the component to the end of this vector, incrementing its size by one.
	 */
	public void addElement(Object element){

		mElementIsAdded = true;
		if (contains(element)) {
			mElementIsAdded = false;
			return;
		}
		super.addElement(element);
	}

	/**
	 * Appends all of the elements in the specified collection to the end of this vector, in the order
	 * that they are returned by the specified collection's Iterator.
	 */
	public boolean addAll(Collection c){

		// Return true if some elements are added, else return false
		boolean value = false;

		Iterator iter = c.iterator();
		while (iter.hasNext()) {
			Object element = iter.next();
			if (add(element)) {
				value = true;
			}
		}
		return value;
	}
  
	/**
	 * Inserts all of the elements in the specified collection at a given position in this vector, in the
	 * order that they are returned by the specified collection's iterator.
	 */
	public boolean addAll(int index, Collection c){

		// Return true if some elements are added, else return false
		boolean value = false;

		Iterator iter = c.iterator();
		while (iter.hasNext()) {
			Object element = iter.next();
			// The index only advances when the element was actually added
			add(index, element);
			// For index 2 and [x, x, y], x goes in at 2, the second x is skipped, and y goes in at
			// 3.
			if (mElementIsAdded) {
				index = index + 1;
				value = true;
			}
		}
		return value;
	}

	/**
	 * Removes all elements of this vector and appends all elements of the argument vector.
	 */
	public void insertAll(UniqueVector2 c){

		removeAllElements();
		super.addAll(c);
	}

	/**
	 * Replaces the element at the specified position in this vector with the specified element. 
	 */
	public Object set(int index, Object element){

		mElementIsAdded = true;
		if (contains(element)) {
			mElementIsAdded = false;
			return null;
		}
		return super.set(index, element);
	}

	/**
	 * Sets the component to be an element of this vector at the specified index. 
	 */
	public void setElementAt(Object element, int index){

		mElementIsAdded = true;
		if (contains(element)) {
			mElementIsAdded = false;
			return;
		}
		super.setElementAt(element, index);
	}

	/**
	 * Inserts the component as an element of this vector at the specified index. 
	 */
	public void insertElementAt(Object element, int index){

		mElementIsAdded = true;
		if (contains(element)) {
			mElementIsAdded = false;
			return;
		}
		super.insertElementAt(element, index);
	}

}

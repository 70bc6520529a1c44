package com.norbevia.mfw4j.framework.implHeap;

import com.norbevia.mfw4j.framework.MFWIndexManager;
import com.norbevia.mfw4j.framework.MFWInfoProperty;
import com.norbevia.mfw4j.framework.MFWNodeObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * Title: MFWIndexManagerHeap
 * </p>
 * <p>
 * Description: Provide a simple index lookup mechanism for MFWNode objects in a
 * MFWCluster given a property value. This heap implementation uses a HashMap to
 * store the lookup keys and their associated MFWNodeObject objects.
 * </p>
 * 
 * @see MFWIndexManager
 */
public final class MFWIndexManagerHeap implements MFWIndexManager {
	// provide critical section access to make sufficiently multithreaded
	Object mLock = null;
	// property to index map
	HashMap<MFWInfoProperty, HashMap<String, MFWNodeObject>> mProp2IndexMap = null;
	// type to instances map
	HashMap<Short, ArrayList<MFWNodeObject>> mType2InstancesMap = null;

	/**
	 * Creates the lock and both maps up front; every method but destroy assumes all three are
	 * non-null.
	 */
	public MFWIndexManagerHeap() {
		mLock = new Object();
		// create storage for index maps
		mProp2IndexMap = new HashMap<MFWInfoProperty, HashMap<String, MFWNodeObject>>(
				2);
		// create storage for objects of certain types
		mType2InstancesMap = new HashMap<Short, ArrayList<MFWNodeObject>>(10);
	}

	/**
	 * Add an entry to the index map given the property to index by
	 * (<code>indexPropInfo</code> value to associate with) and the object
	 * (<code>indexObjNode</code> that is being indexed. The new entry's key and
	 * value for later lookup will be <code>indexValue</code> and
	 * <code>indexObjNode</code> respectively.
	 * 
	 * NOTE: specified information property objects must live for the lifespan of
	 * this index manager object.
	 * 
	 * @param indexPropInfo
	 *            the information property to index by
	 * @param indexObjNode
	 *            the object that has the <code>indexProp</code> property value
	 * @param indexValue
	 *            the value used to search on later i.e. the key used to lookup
	 */
	public void addToIndex(MFWInfoProperty indexPropInfo,
			MFWNodeObject indexObjNode, String indexValue) {
		synchronized (mLock) {
			// ensure only one resident entry per key value per index
			// (overwrite)
			// get correct index to modify
			HashMap<String, MFWNodeObject> anIndex = mProp2IndexMap
					.get(indexPropInfo);
			// The first key added for a property creates that property's index, so an index is
			// never created by lookup or removal alone.
			if (anIndex == null) {
				// create new index dedicated to using the specified property
				anIndex = new HashMap<String, MFWNodeObject>(200);
				// The map is keyed by the property object itself, so callers must pass the same
				// instance that was used when adding.
				mProp2IndexMap.put(indexPropInfo, anIndex);
			}
			// add or replace entry
			anIndex.put(indexValue, indexObjNode);
		}
	}

	/**
	 * @see com.norbevia.mfw4j.framework.MFWIndexManager#lookup(com.norbevia.mfw4j.framework.MFWInfoProperty,
	 *      java.lang.String)
	 */
	@Override
	public MFWNodeObject lookup(MFWInfoProperty indexPropInfo, String value) {
		MFWNodeObject objNode = null;
		// Reading under the same lock as addToIndex keeps lookups from seeing an index map while
		// another thread resizes it.
		synchronized (mLock) {
			// return the entry for the specified key value in the index of the
			// specified property, or null
			// get correct index to search
			HashMap<String, MFWNodeObject> anIndex = mProp2IndexMap
					.get(indexPropInfo);
			if (anIndex != null) {
				objNode = anIndex.get(value);
			}
		}
		// Null means either no index exists for the property or the index has no entry for the
		// value.
		return objNode;
	}

	/**
	 * Remove an entry in the index map associated with the property to index
	 * (<code>indexPropInfo</code>) and the key value (<code>indexValue</code>).
	 * Nothing happens if no entry is found.
	 * 
	 * @param indexPropInfo
	 *            the information property value to remove the association for
	 * @param indexValue
	 *            the value used to key the entry in the indexed map
	 */
	void removeFromIndex(MFWInfoProperty indexPropInfo, String indexValue) {
		synchronized (mLock) {
			// get correct index to modify
			HashMap<String, MFWNodeObject> anIndex = mProp2IndexMap
					.get(indexPropInfo);
			if (anIndex != null) {
				// Removing the last key leaves an empty index in place rather than dropping it
				// from the property map.
				anIndex.remove(indexValue);
			}
		}
	}

	/**
	 * Destroy this MFWIndexManager and all its associated indexes and keys from
	 * cache.
	 */
	@Override
	public void destroy() {
		// release class resources
		// remove all entries in each index
		Iterator<HashMap<String, MFWNodeObject>> itr1 = mProp2IndexMap.values()
				.iterator();
		// Clears and then drops the maps and the lock without synchronizing, so no other thread
		// may use this manager while it is destroyed or afterwards.
		while (itr1.hasNext()) {
			HashMap<String, MFWNodeObject> anIndex = itr1.next();
			anIndex.clear();
		}
		mProp2IndexMap.clear();
		mProp2IndexMap = null;
		// remove all entries in each object list
		Iterator<ArrayList<MFWNodeObject>> itr2 = mType2InstancesMap.values()
				.iterator();
		while (itr2.hasNext()) {
			ArrayList<MFWNodeObject> aList = itr2.next();
			aList.clear();
		}
		mType2InstancesMap.clear();
		mType2InstancesMap = null;
		// After this, any synchronized method throws a NullPointerException because it locks on
		// mLock.
		mLock = null;
	}

	/**
	 * Index the specified <code>MFWNodeObject</code> based on its object type
	 * so objects can be found without having to search for them individually.
	 * 
	 * @param anObj
	 *            object to index according to its class type
	 */
	@Override
	public void indexObject(MFWNodeObject anObj) {
		synchronized (mLock) {
			// The list is keyed by the GUID of the object's info, not by its Java class.
			Short typekey = anObj.getInfo().getGUID();
			ArrayList<MFWNodeObject> objList = mType2InstancesMap.get(typekey);
			if (objList == null) {
				objList = new ArrayList<MFWNodeObject>(100);
				mType2InstancesMap.put(typekey, objList);
			}
			// Nothing prevents duplicates, so indexing the same object twice lists it twice.
			objList.add(anObj);
		}
	}

	/**
	 * Lookup all associated MFWNodeObject objects for the given object type.
	 * 
	 * @param guid
	 *            type to lookup
	 * @param outObjs
	 *            list to add objects to
	 */
	@Override
	public void lookupObjectsByType(short guid, List<MFWNodeObject> outObjs) {
		synchronized (mLock) {
			Short typekey = guid;
			ArrayList<MFWNodeObject> objList = mType2InstancesMap.get(typekey);
			if (objList != null) {
				// Appends to the caller's list without clearing it; an unknown type adds nothing.
				outObjs.addAll(objList);
			}
		}
	}
}

/*
 * Keeps its own ArrayList and delegates every List method to it, so the wrapper never writes back
 * to the list it was built from. The constructor wraps each source element as a JsonObject, while
 * add and set store elements as given. sort casts each element to IJsonObject, so it only works
 * while every element is one.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class JsonArray<T extends List<Object>> implements IJsonArray {
	private final List<Object> mJsonArray = new ArrayList<Object>();

	public JsonArray(T jsonArray) {
		for (Object obj : jsonArray) {
			// Every source element must be a Map, or this cast fails; the JsonObject views that
			// same map, so edits through it reach the source element.
			mJsonArray.add(new JsonObject((Map<String, Object>) obj));
		}
	}

	public String toString() {
		return mJsonArray.toString();
	}

	@Override
	public int size() {
		return mJsonArray.size();
	}

	@Override
	public boolean isEmpty() {
		return mJsonArray.isEmpty();
	}

	@Override
	public boolean contains(Object obj) {
		return mJsonArray.contains(obj);
	}

	@Override
	public Iterator<Object> iterator() {
		return mJsonArray.iterator();
	}

	@Override
	public Object[] toArray() {
		return mJsonArray.toArray();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return mJsonArray.toArray(array);
	}

	@Override
	public boolean add(Object obj) {
		return mJsonArray.add(obj);
	}

	@Override
	public boolean remove(Object obj) {
		return mJsonArray.remove(obj);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return mJsonArray.containsAll(collection);
	}

	@Override
	public boolean addAll(Collection<? extends Object> collection) {
		return mJsonArray.addAll(collection);
	}

	@Override
	public boolean addAll(int index, Collection<? extends Object> collection) {
		return mJsonArray.addAll(index, collection);
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		return mJsonArray.removeAll(collection);
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		return mJsonArray.retainAll(collection);
	}

	@Override
	public void clear() {
		mJsonArray.clear();
	}

	@Override
	public Object get(int index) {
		return mJsonArray.get(index);
	}

	@Override
	public Object set(int index, Object obj) {
		return mJsonArray.set(index, obj);
	}

	@Override
	public void add(int index, Object obj) {
		mJsonArray.add(index, obj);
	}

	@Override
	public Object remove(int index) {
		return mJsonArray.remove(index);
	}

	@Override
	public int indexOf(Object obj) {
		return mJsonArray.indexOf(obj);
	}

	@Override
	public int lastIndexOf(Object obj) {
		return mJsonArray.lastIndexOf(obj);
	}

	@Override
	public ListIterator<Object> listIterator() {
		return mJsonArray.listIterator();
	}

	@Override
	public ListIterator<Object> listIterator(int index) {
		return mJsonArray.listIterator(index);
	}

	@Override
	public List<Object> subList(int fromIndex, int toIndex) {
		// The sublist is a view of the internal list, so changes through it change this array.
		return mJsonArray.subList(fromIndex, toIndex);
	}

	@Override
	public <S extends Comparable<? super S>> void sort(final String key) {
		Collections.sort(mJsonArray, new Comparator<Object>() {
			@Override
			public int compare(Object obja, Object objb) {
				IJsonObject aJson = (IJsonObject) obja;
				IJsonObject bJson = (IJsonObject) objb;

				// Both elements need the key with a non-null value of the same comparable type;
				// for values 3 and 7, compareTo is negative, so the order is ascending.
				S aValue = (S) aJson.get(key);
				S bValue = (S) bJson.get(key);

				return aValue.compareTo(bValue);
			}

		});
	}

	@Override
	public IJsonArray copy() {
		// Only the element references are copied; the constructor then wraps each JsonObject in
		// another JsonObject over it, so the copy shares element data with this array but has its
		// own order and size.
		List<Object> copyJsonArray = new ArrayList(mJsonArray.size());
		copyJsonArray.addAll(mJsonArray);
		return new JsonArray<List<Object>>(copyJsonArray);

	}

}

/*
 * A TreeMap that keeps a collection of values per key, so callers can add single values or whole
 * collections and iterate one key's values or every value in key order. putValue and putAll build
 * a key's collection on first use through createNewCollection, which subclasses may override.
 * getAllValues returns one cached live view that walks each key's collection in turn.
 */
package com.norbevia.xqe.util.fds;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.collections.iterators.EmptyIterator;

public class MultiTreeMap<K, V> extends TreeMap<K, Collection<V>> {
	
	
	private static final long serialVersionUID = -1970243827504183174L;



	public MultiTreeMap() {
		super();
	}
	
	public Iterator<V> iterator(K key) {
		Collection<V> theValues = super.get(key);
		if (theValues == null) {
			// Absent keys yield a shared empty iterator rather than null, so callers can loop
			// without a null check.
			return EmptyIterator.INSTANCE;
		}
		return theValues.iterator();
	}
	
	public Collection<V> put(K key, Collection<V> value) {
		return super.put(key, value);
	}
	
	public Collection<V> putValue(K key, V value) {
		Collection<V> theValues = super.get(key);
		if (theValues == null) {
			theValues = createNewCollection(null);
			super.put(key, theValues);
		}
		// With the default ArrayList, add always returns true, so null comes back only from a
		// subclass collection that rejects the value.
		boolean results = theValues.add(value);
		if (results) {
			return theValues;
		} else {
			return null;
		}

	}

	/**
	 * Creates a new collection. 
	 * 
	 * New collection is not in this Map collection pairing.
	 * 
	 * Use putAll to add it to the map collection pairings.
	 * 
	 * @param newCollection Values to copy into the new collection, or null.
	 * @return The new Collection.
	 */
	protected Collection<V> createNewCollection(Collection<V> newCollection) {
		if (newCollection == null) {
			return (new ArrayList<V>());
		} 
		return (new ArrayList<V>(newCollection));
	}
	
	public boolean putAll(K key, Collection<V> valueSet) {
		if (valueSet == null || valueSet.size() == 0) { return false; }
		
		Collection<V> theValues = super.get(key);
		// lazy instantiation of values
		if (theValues == null) {
			// The default implementation copies valueSet, so later changes to the caller's
			// collection do not reach the map.
			theValues = createNewCollection(valueSet); 
			if (theValues.size() == 0) { return false; }
			super.put(key, theValues);
			return true;
		} else {
			return theValues.addAll(valueSet);
		}

	}
	
	public void clear() {
		Set<Map.Entry<K, Collection<V>>> pairs = super.entrySet();
		Iterator<Map.Entry<K, Collection<V>>> it = pairs.iterator();
		while (it.hasNext()) {
			Map.Entry<K, Collection<V>> thePair = it.next();
			Collection<V> theValues = thePair.getValue();
			// Each value collection is emptied before the entries are dropped, so collections
			// already handed out by putValue are cleared too.
			theValues.clear();
		}
		super.clear();
	}
	
	/* The values of all keys, combined in a single Collection. 
	 */
	public Collection<V> getAllValues() {
		// The field is transient, so after deserialization it is null and the view is rebuilt
		// here.
		Collection<V> theValues = valuesCollection;
		if (theValues != null) return theValues;
		return valuesCollection = new MapValues<V>();
	}

	private class MapValues<E> extends AbstractCollection<V> {
        public Iterator<V> iterator() {
            return new ValueIterator<E>();
        }

        public int size() {
            // Counts by walking every value, e.g. keys holding 2 and 3 values give 5.
            int numberValues = 0;
        	Iterator<V> it = this.iterator();
        	while (it.hasNext()) {
        		it.next();
        		++numberValues;
        	}
            return numberValues;
        }

        public void clear() {
        	MultiTreeMap.this.clear();
        }

    }
    private final class ValueIterator<E> implements Iterator<V> {
        private Iterator<Collection<V>> valueColIterator;
        private Iterator<V> tempValColIterator;

        private ValueIterator() {
            valueColIterator = MultiTreeMap.super.values().iterator();
        }

        private boolean getNextIterator() {
            // Skips empty collections until one has elements or all keys are exhausted; repeated
            // calls from hasNext stop at the same collection.
            while (tempValColIterator == null || !tempValColIterator.hasNext()) {
                if (!valueColIterator.hasNext())
                    return false;
                tempValColIterator = valueColIterator.next().iterator();
            }
            return true;
        }

        public boolean hasNext() {
            return getNextIterator();
        }

        public V next() {
            if (!getNextIterator())
                throw new NoSuchElementException();
            return tempValColIterator.next();
        }

        public void remove() {
            if (tempValColIterator == null)
                throw new IllegalStateException();
            // The key stays in the map even if this leaves its collection empty.
            tempValColIterator.remove();
        }

    }

    private transient Collection<V> valuesCollection = null;

}

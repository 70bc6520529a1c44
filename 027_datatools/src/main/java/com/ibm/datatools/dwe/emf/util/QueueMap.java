/*
 * EMF map that also records the order in which keys were added, so entries can be taken out first
 * in, first out. The queue methods throw ArrayIndexOutOfBoundsException when the queue is empty.
 * Keys added with plain put are not queued.
 */
package com.ibm.datatools.dwe.emf.util;

import java.util.List;
import java.util.Vector;

import org.eclipse.emf.common.util.BasicEMap;

public class QueueMap<KeyType, ValueType> extends BasicEMap {
	
	protected Vector<KeyType> internalQueue = new Vector();
	
	public void addToQueue(KeyType key, ValueType value) {
		put(key, value);
		internalQueue.add(key);
	}
	
	public NameValuePair removeFromQueue() {
		KeyType key = internalQueue.remove(0);
		ValueType value = (ValueType)removeKey(key);
		return new NameValuePair(key, value);
	}
	
	public NameValuePair peek() {
		KeyType key = internalQueue.get(0);
		ValueType value = (ValueType) get(key);
		return new NameValuePair(key, value);
	}

	public ValueType peekValue() {
		KeyType key = internalQueue.get(0);
		ValueType value = (ValueType) get(key);
		return value;
	}
	
	public List<KeyType> getKeysInOrder() {
		Vector<KeyType> keys = new Vector();
		keys.addAll(internalQueue);
		return keys;
	}
}

package com.ibm.datatools.dwe.emf.util;

import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import org.eclipse.emf.common.util.BasicEMap;

/**
 * EMF map that also keeps a stack of its keys, so entries can be taken out last in, first out. pop
 * and peek throw EmptyStackException when the stack is empty. getKeysInOrder follows the map's own
 * entry order, not the stack order.
 */
public class StackMap<KeyType, ValueType> extends BasicEMap {
	
	protected Stack<KeyType> internalStack = new Stack();
	
	public void push(KeyType key, ValueType value) {
		put(key, value);
		internalStack.push(key);
	}
	
	public NameValuePair pop() {
		KeyType key = internalStack.pop();
		ValueType value = (ValueType)removeKey(key);
		return new NameValuePair(key, value);
	}
	
	public NameValuePair peek() {
		KeyType key = internalStack.peek();
		ValueType value = (ValueType) get(key);
		return new NameValuePair(key, value);
	}

	public List<KeyType> getKeysInOrder() {
		List<KeyType> keys = new Vector();
		Iterator entriesIter = listIterator();
		while (entriesIter.hasNext()) {
			BasicEMap.Entry currEntry = (BasicEMap.Entry)entriesIter.next();
			KeyType currKey = (KeyType)currEntry.getKey();
			keys.add(currKey);
		}
		return keys;
	}
}

/*
 * Gives each distinct field name a dense index in order of first creation: 0, 1, 2 and so on.
 * Unknown names look up as -1, and an assigned index is never changed or removed.
 */
package com.ibm.cognos.aurora.qls.query.provider;

import java.util.HashMap;
import java.util.Map;

public class FieldIndex {

	private final Map<String, Integer> mFieldNameToIndex = new HashMap<String, Integer>();

	public int getFieldCount() {
		return mFieldNameToIndex.size();
	}

	public boolean containsField(final String name) {
		return mFieldNameToIndex.containsKey(name);
	}

	public String[] getFieldNames() {
		// Names come out in HashMap order, not in index order.
		return mFieldNameToIndex.keySet().toArray(new String[0]);
	}

	public int indexOf(final String name) {
		final Integer index = mFieldNameToIndex.get(name);
		// Note: needed to return -1 in case not found. Auto-unboxing the null
		// returned by mFieldNameToIndex.get(name) would throw a NullPointerException!
		return (null == index) ? -1 : index.intValue();
	}

	public int getOrCreateIndex(final String name) {
		Integer index = mFieldNameToIndex.get(name);
		if (null == index) {
			// The next index equals the current size because entries are only ever added; with a→0
			// and b→1, a new c gets 2.
			index = Integer.valueOf(mFieldNameToIndex.size());
			mFieldNameToIndex.put(name, index);
		}
		return index.intValue();
	}

}

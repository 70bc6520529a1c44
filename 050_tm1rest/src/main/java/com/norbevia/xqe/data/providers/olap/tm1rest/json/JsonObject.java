/*
 * Adapts a string-keyed map to IJsonObject by holding the given map itself, not a copy, so puts
 * and removes change that map. Typed getters return null when the key is absent and otherwise cast
 * the stored value, so a value of another type throws ClassCastException. getArray and
 * getJsonObject build a new wrapper on every call.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.json;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JsonObject<T extends Map<String, Object>> implements
		IJsonObject {

	private T mJsonObject;

	public JsonObject(T jsonObject) {
		mJsonObject = jsonObject;
	}

	public String toString() {
		return mJsonObject.toString();
	}

	@Override
	public int size() {
		return mJsonObject.size();
	}

	@Override
	public boolean isEmpty() {
		return mJsonObject.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return mJsonObject.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return mJsonObject.containsValue(value);
	}

	@Override
	public Object get(Object key) {
		return mJsonObject.get(key);
	}

	@Override
	public Object put(String key, Object value) {
		return mJsonObject.put(key, value);
	}

	@Override
	public Object remove(Object key) {
		return mJsonObject.remove(key);
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> m) {
		mJsonObject.putAll(m);
	}

	@Override
	public void clear() {
		mJsonObject.clear();
	}

	@Override
	public Set<String> keySet() {
		return mJsonObject.keySet();
	}

	@Override
	public Collection<Object> values() {
		return mJsonObject.values();
	}

	@Override
	public Set<java.util.Map.Entry<String, Object>> entrySet() {
		return mJsonObject.entrySet();
	}

	@Override
	public IJsonArray getArray(String key) {
		// Both an absent key and a key mapped to null give null.
		if (!mJsonObject.containsKey(key)) {
			return null;
		}
		Object obj = mJsonObject.get(key);
		if (null == obj) {
			return null;
		}
		List<Object> jsonArray = (List<Object>) obj;
		// The JsonArray copies the list into its own, so adding to or removing from the result
		// leaves this object's list unchanged, while edits to element maps go through.
		return new JsonArray<List<Object>>(jsonArray);
	}

	@Override
	public Long getLongValue(String key) {
		if (!mJsonObject.containsKey(key)) {
			return null;
		}
		// A key present with a null value also yields null; the cast needs exactly a Long, so
		// another number type throws.
		return (Long) mJsonObject.get(key);
	}

	@Override
	public Double getDoubleValue(String key) {
		if (!mJsonObject.containsKey(key)) {
			return null;
		}
		return (Double) mJsonObject.get(key);
	}

	@Override
	public IJsonObject getJsonObject(String key) {
		if (!mJsonObject.containsKey(key)) {
			return null;
		}

		Object obj = mJsonObject.get(key);
		if (null == obj) {
			return null;
		}
		return new JsonObject<Map<String, Object>>((Map<String, Object>) obj);
	}

	@Override
	public Object getObject(String key) {
		if (!mJsonObject.containsKey(key)) {
			return null;
		}

		return mJsonObject.get(key);
	}

	@Override
	public String getStringValue(String key) {
		if (!mJsonObject.containsKey(key)) {
			return null;
		}

		return (String) mJsonObject.get(key);
	}

	@Override
	public Boolean getBooleanValue(String key) {
		if (!mJsonObject.containsKey(key)) {
			return null;
		}
		return (Boolean) mJsonObject.get(key);

	}
}

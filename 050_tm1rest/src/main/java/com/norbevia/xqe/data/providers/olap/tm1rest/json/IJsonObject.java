/*
 * String-keyed JSON map with getters that return a value already typed as an array, object,
 * string, number or boolean.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.json;

import java.util.Map;

public interface IJsonObject extends Map<String, Object> {

	public String toString();

	public IJsonArray getArray(String key);

	public IJsonObject getJsonObject(String key);

	public Object getObject(String key);

	public String getStringValue(String key);

	public Long getLongValue(String key);

	public Double getDoubleValue(String key);

	public Boolean getBooleanValue(String key);
}

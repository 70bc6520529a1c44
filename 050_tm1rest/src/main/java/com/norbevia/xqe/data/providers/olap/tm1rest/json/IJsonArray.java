/*
 * A list of JSON values that can also be sorted by a key and copied.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.json;

import java.util.List;

public interface IJsonArray extends List<Object>{

	public <S extends Comparable<? super S>> void sort(final String key);
	public IJsonArray copy();
	public String toString();
}

/*
 * Creates JSON objects and arrays, either parsed from an input stream or empty.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.json;

import java.io.InputStream;

public interface IJsonFactory {
	public IJsonObject createObject(InputStream stream);

	public IJsonObject createObject();

	public IJsonArray createArray(InputStream stream);
}

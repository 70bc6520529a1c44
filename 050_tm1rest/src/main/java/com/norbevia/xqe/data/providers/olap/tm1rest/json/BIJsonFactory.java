/*
 * Parses UTF-8 JSON from a stream with the BI JSON parser and wraps the result in the JsonObject
 * and JsonArray adapters, through one shared instance that holds no state. Read failures return
 * null, while a parse that yields nothing returns an empty wrapper instead.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.json;

import com.ibm.bi.json.DefaultJsonFactory;
import com.ibm.bi.json.JsonFactory;
import com.ibm.bi.json.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

public class BIJsonFactory implements IJsonFactory {
	private static final BIJsonFactory INSTANCE = new BIJsonFactory();
	private static final JsonFactory BI_JSON_FACTORY = DefaultJsonFactory.instance;
	private static final String UTF_8 = "utf-8";

	public static IJsonFactory getInstance() {
		return INSTANCE;
	}

	@Override
	public IJsonObject createObject(InputStream stream) {
		JsonParser parser;
		parser = new JsonParser(BI_JSON_FACTORY);
		com.ibm.bi.json.JsonObject jsonObj = null;
		try {
			// The cast requires the stream's top-level value to be an object; an array here throws
			// ClassCastException, which is not caught.
			jsonObj = (com.ibm.bi.json.JsonObject) parser.parse(new InputStreamReader(stream,
					UTF_8));
		} catch (UnsupportedEncodingException e) {
			return null;
		} catch (IOException e) {
			return null;
		}

		// Null from the parser becomes an empty object, so callers only see null when reading
		// failed.
		if (null == jsonObj) {
			return createObject();
		}
		return new JsonObject<Map<String, Object>>(jsonObj);
	}

	@Override
	public IJsonObject createObject() {
		return new JsonObject<Map<String, Object>>(new com.ibm.bi.json.JsonObject());
	}

	@Override
	public IJsonArray createArray(InputStream stream) {
		JsonParser parser = new JsonParser(BI_JSON_FACTORY);
		com.ibm.bi.json.JsonArray jsonArray = null;
		try {
			jsonArray = (com.ibm.bi.json.JsonArray) parser.parse(new InputStreamReader(stream,
					UTF_8));
		} catch (UnsupportedEncodingException e) {
			return null;
		} catch (IOException e) {
			return null;
		}

		if (null == jsonArray) {
			return new JsonArray<List<Object>>(new com.ibm.bi.json.JsonArray());
		}
		return new JsonArray<List<Object>>(jsonArray);
	}
}

/*
 * Reads JSON as a stream instead of building the whole document. initialize walks the parser down
 * a simple dotted path one key at a time, skipping the content of sibling fields. If the value it
 * reaches is an array, each hasNext/next pair yields one element; otherwise the single value is
 * yielded once. An optional per-item JSONPath is applied in next.
 */
package com.norbevia.xqe.data.json;

import com.norbevia.xqe.authentication.AuthenticationHelper;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.json.JsonPathUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.jayway.jsonpath.InvalidPathException;
import com.jayway.jsonpath.JsonPath;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Map;

public class StreamingJSONReader extends AbstractJSONReader {
	private JsonParser parser;
	private JsonPath jsonPath;
	private Object jsonObj;

	/**
	 * Set when the addressed value is an array; hasNext then iterates until END_ARRAY instead of
	 * yielding one value.
	 */
	private boolean isArray;

	StreamingJSONReader(AbstractConnection connection, IValue content, String pathExpr) throws IOException {
		super(connection, content, pathExpr);
	}

	/**
	 * subPathExpr is applied to each item; "$" addresses the whole item and so leaves jsonPath
	 * null.
	 */
	StreamingJSONReader(URLConnection connection, String pathExpr, String subPathExpr) throws IOException {
		super(connection, pathExpr);
		if (subPathExpr != null && !subPathExpr.equals(JSONUtil.ROOT))
			jsonPath = JsonPath.compile(subPathExpr);
	}

	StreamingJSONReader(URLConnection connection, String pathExpr) throws IOException {
		super(connection, pathExpr);
	}

	/**
	 * Builds an authenticated URL connection from the connection properties before reading.
	 */
	StreamingJSONReader(AbstractConnection connection, Map<String, Object> properties, String pathExpr) throws IOException {
		super(AuthenticationHelper.createURLConnection(connection, properties), pathExpr);
	}

	@Override
	protected void initialize(InputStream iStream, String pathExpr) {
		try {
			String[] keys = pathExpr.split("\\.");

			JsonFactory factory = new JsonFactory();
			parser = factory.createParser(iStream);
			parser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);

			JsonToken token = parser.nextToken();
			if (token == JsonToken.START_ARRAY && keys.length > 1)
				throw new InvalidPathException();

			int i = 1;
			// Trace for "$.a" over {"x":{...},"a":[1,2]}: field x does not match, so its object is
			// skipped; field a matches and leaves the parser on START_ARRAY with i at 2. Running
			// out of tokens before a key is found throws InvalidJSONPathExpression.
			if (keys.length > 1) {
				token = parser.nextToken();
				while (i < keys.length) {
					String key = keys[i];
					while (token != null) {
						if (token == JsonToken.FIELD_NAME) {
							String name = parser.getCurrentName();
							token = parser.nextToken();
							if (name.equals(key)) {
								i++;
								break;
							}
							parser.skipChildren();
						}
						token = parser.nextToken();
					}
					if (token == null)
						throw new InvalidJSONPathExpression(null);
				}
			}

			// The parser is moved onto the first element so that hasNext can parse it directly.
			if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
				isArray = true;
				parser.nextToken();
			}
		} catch (IOException e) {
			throw new XQERuntimeException(e);
		}
	}

	@Override
	public boolean hasNext() {
		try {
			if (isArray) {
				if (parser.getCurrentToken() == JsonToken.END_ARRAY)
					return false;
			} else if (jsonObj != null)
				return false;
			jsonObj = JSONUtil.parse(parser);
			parser.nextToken();
		} catch (IOException e) {
			throw new XQERuntimeException(e);
		}
		return jsonObj != null;
	}

	@Override
	public Object next() {
		Object jObj = jsonObj;
		if (jsonPath != null)
			jObj = JsonPathUtils.read(jObj, jsonPath);
		return jObj;
	}

	@Override
	public void release() {
		try {
			parser.close();
		} catch (IOException e) {
		}
	}
}

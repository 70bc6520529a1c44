/*
 * Picks the JSONReader that will read a JSON source for a given path expression. When the content
 * wraps a JSONObject of connection properties, its SUBTYPE value selects a service-specific paging
 * reader. Every other case falls back to the default choice: StreamingJSONReader when the path is
 * a plain dotted path from the root, otherwise BasicJSONReader. Checked I/O failures while the
 * reader opens its source come back wrapped in XQERuntimeException, so callers see only unchecked
 * errors.
 */
package com.norbevia.xqe.data.json;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.Map;

import net.minidev.json.JSONObject;

public class JSONReaderFactory {
	/**
	 * Matches "$" followed by zero or more ".name" steps of letters and digits. For example
	 * "$.items.name" matches, while "$.items[0]" and "$..name" do not. Only matching paths can be
	 * walked key by key by StreamingJSONReader.
	 */
	static final String SIMPLE_PATH_EXPR = "\\$(\\.[A-Za-z0-9]+)*";

	public static JSONReader create(AbstractConnection connection, IValue content, String pathExpr) {
		JSONReader reader = null;
		try {
			// Introspect the source content to determine appropriate reader
			if (content.getDataType().getCCLTypeCode() == DataTypeCode.CCLDTYPEJAVAOBJECT && ((Value) content).getObject() instanceof JSONObject) {
				@SuppressWarnings("unchecked")
				Map<String, Object> properties = (JSONObject) ((Value) content).getObject();
				// The properties map carries the service subtype; the same map is handed to the
				// chosen reader, which takes its URL from it.
				String subType = (String) properties.get("SUBTYPE");

				// A subtype with no matching branch leaves reader null, so it is handled by the
				// default case below.
				if (subType.equals("Cloudant") || subType.equals("CouchDB"))
					reader = new CloudantReader(connection, properties, pathExpr);
				else if (subType.equals("Facebook"))
					reader = new FacebookReader(connection, properties, pathExpr);
				else if (subType.equals("Twitter"))
					reader = new TwitterReader(connection, properties, pathExpr);
				else if (subType.equals("GoogleAnalytics") || subType.equals("GooglePlaces") || subType.equals("Google+")) {
					reader = new GoogleReader(connection, properties, pathExpr);
				}
			}
			
			// Default case
			if (reader == null) {
				// Only simple dotted paths can be followed token by token; anything with filters,
				// indexes or wildcards needs the tree-based reader.
				if (pathExpr.matches(SIMPLE_PATH_EXPR))
					reader = new StreamingJSONReader(connection, content, pathExpr);
				else
					reader = new BasicJSONReader(connection, content, pathExpr);
			}
				

		} catch (MalformedURLException e) {
			// Both catch branches wrap the exception the same way, so callers deal only with
			// XQERuntimeException.
			throw new XQERuntimeException(e);
		} catch (IOException e) {
			throw new XQERuntimeException(e);
		}
		return reader;
	}

	/**
	 * Variant for an already opened URL connection: here only the Cloudant/CouchDB subtypes get
	 * their own reader, and every other subtype takes the default path choice.
	 */
	public static JSONReader create(URLConnection connection, Map<String, Object> properties, String pathExpr) {
		JSONReader reader = null;
		try {
			connection.getURL().getHost();
			String subType = (String) properties.get("SUBTYPE");

			if (subType.equals("Cloudant") || subType.equals("CouchDB"))
				reader = new CloudantReader(connection, pathExpr);
			
			// Default case
			else {
				if (pathExpr.matches(SIMPLE_PATH_EXPR))
					reader = new StreamingJSONReader(connection, pathExpr);
				else
					reader = new BasicJSONReader(connection, pathExpr);
			}
				
		} catch (MalformedURLException e) {
			throw new XQERuntimeException(e);
		} catch (IOException e) {
			throw new XQERuntimeException(e);
		}
		return reader;
	}

}

/*
 * Iterates over JSON objects that an HTTP API returns across several pages. getContent opens an
 * authenticated connection for one page URL and creates a streaming parser; getContentImpl then
 * moves that parser onto the first element of the page's data array and records the token for the
 * next page. hasNext parses one object at a time, and when it reaches END_ARRAY it asks
 * getNextPageURL and eod for another page and reloads through getContent. Subclasses override
 * getContentImpl, getNextPageURL and eod for other paging schemes. next returns the object that
 * the preceding hasNext parsed, so the two calls must alternate.
 */
package com.norbevia.xqe.data.json;

import com.norbevia.xqe.authentication.AuthenticationHelper;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.json.JsonPathUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.jayway.jsonpath.JsonPath;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.minidev.json.JSONObject;

public class PagingReader implements JSONReader {
	/**
	 * Object parsed by the latest hasNext; it is null after a call that returned false.
	 */
	protected JSONObject jsonObj;
	private JsonPath jsonPath;
	/**
	 * Base for every next-page URL, so page parameters are appended once and never accumulate.
	 */
	protected String originalURL;
	private boolean hasQueryPart;
	protected AbstractConnection connection;
	protected Map<String, Object> properties;
	/**
	 * Field whose array holds the items on each page.
	 */
	protected String dataKey;
	/**
	 * Value of nextPageKey on the current page; null means there is no further page.
	 */
	protected Object pageToken;
	protected String nextPageToken;
	protected String nextPageKey;
	protected JsonParser parser;
	
	/**
	 * Takes a private copy of the properties because getContent rewrites its "URL" entry for every
	 * page. This constructor sets no data or paging keys, so subclasses that use it supply their
	 * own getContentImpl.
	 */
	PagingReader(AbstractConnection theConnection, Map<String, Object> theProperties, String pathExpr) {
		properties = new HashMap<String, Object>(theProperties);
		originalURL = (String) theProperties.get("URL");
		connection = theConnection;

		if (pathExpr != null) {
			jsonPath = JsonPath.compile(pathExpr);
		}

		getContent(originalURL);
	}
	
	/**
	 * Reads pages whose items sit in dataField and whose next-page token, found in nextPageField,
	 * is sent back as the query parameter nextPageProp.
	 */
	PagingReader(AbstractConnection theConnection, Map<String, Object> theProperties, String path, String dataField, String nextPageProp, String nextPageField) throws IOException {
		properties = new HashMap<String, Object>(theProperties);
		originalURL = (String) theProperties.get("URL");
		connection = theConnection;

		if (path != null) {
			jsonPath = JsonPath.compile(path);
		}

		dataKey = dataField;
		nextPageToken = nextPageProp;
		nextPageKey = nextPageField;
		// Decided once from the original URL; it selects '&' or '?' when getNextPageURL appends
		// the token.
		hasQueryPart = new URL(originalURL).getQuery() != null;
		
		// Reduces path so that it is relative to the data field, such as "$.items.name" with
		// dataKey "items" giving "name". jsonPath is then compiled from the reduced path.
		if (JSONUtil.ROOT.equals(path))
			path = null;
		else {
			StringBuilder builder = new StringBuilder();
			builder.append(JSONUtil.ROOT);
			builder.append(".");
			builder.append(dataKey);
			
			// A path of exactly "$.items" when dataKey is "items" addresses the whole item, so no
			// per-item path is needed.
			if (builder.toString().equals(path))
				path = null;
			else {
				builder.append(".");
				String prefix = builder.toString();
				if (path != null && path.startsWith(prefix))
					path = path.substring(prefix.length());
			}
		}
		// This replaces any path compiled earlier; null makes next return each item unchanged.
		jsonPath = path != null ? JsonPath.compile(path) : null;
		
		getContent(originalURL);
	}

	@Override
	public boolean hasNext() {
		// Cleared first so a false result never leaves a stale object for next.
		jsonObj = null;
		try {
			// END_ARRAY means the current page is used up, so the next page is loaded before
			// parsing continues; an empty page ends the iteration.
			if (parser.getCurrentToken() == JsonToken.END_ARRAY) {
				if(!getNextPage() || parser.getCurrentToken() == JsonToken.END_ARRAY)
					return false;
			}
			// The parser sits on the item's START_OBJECT; the nextToken call afterwards moves it
			// to the next item or to END_ARRAY, which the next call checks.
			jsonObj = JSONUtil.parseObject(parser);
			if (jsonObj != null)
				parser.nextToken();
		} catch (IOException e) {
			throw new XQERuntimeException(e);
		}
		return jsonObj != null;
	}

	/**
	 * Returns false without touching the parser when eod reports the end; otherwise the parser is
	 * replaced by one positioned on the new page.
	 */
	protected boolean getNextPage() throws IOException {
		String nextPageURL = getNextPageURL();
		if (eod(nextPageURL)) {
			return false;
		}

		getContent(nextPageURL);
		return true;
	}

	/**
	 * For a URL ending in "?q=a", with nextPageToken "page" and pageToken "abc", the result is the
	 * same URL followed by "&page=abc". A numeric token is written through toString.
	 */
	protected String getNextPageURL() {
		String nextPageURL = null;

		if (pageToken != null) {
			String formatStr;
			if (hasQueryPart) {
				formatStr = "%s&%s=%s";
			} else {
				formatStr = "%s?%s=%s";
			}
			nextPageURL = String.format(formatStr, originalURL, nextPageToken, pageToken.toString());
		}
		
		return nextPageURL;
	}
	
	/**
	 * By default paging ends only when no URL could be built; subclasses add their own end
	 * markers.
	 */
	protected boolean eod(String nextPageURL) {
		return nextPageURL == null;
	}

	@Override
	public JSONObject next() {
		JSONObject jObj = jsonObj;
		if (jsonPath != null)
			jObj = (JSONObject) JsonPathUtils.read(jObj, jsonPath);
		return jObj;
	}

	@Override
	public void remove() {
	}

	@Override
	public void release() {
		try {
			parser.close();
		} catch (IOException e) {
		}		
	}
	
	/**
	 * Rewrites the "URL" property so that AuthenticationHelper builds the connection for this
	 * page. The previous parser is closed before it is replaced.
	 */
	protected void getContent(String url) {
		HttpURLConnection urlConnection = null;
		try {
			properties.put("URL", url);
			urlConnection = (HttpURLConnection) AuthenticationHelper.createURLConnection(connection, properties);
			InputStream iStream = urlConnection.getInputStream();
			JsonFactory factory = new JsonFactory();
			if (parser != null)
				parser.close();
			parser = factory.createParser(iStream);
			parser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
			getContentImpl();
		} catch (IOException e) {
        	try {
				if (urlConnection != null) {
				    // An HTTP 401 response raises LogonFailureException instead of a plain I/O
				    // error. Otherwise the error body, if the server sent one, is attached as the
				    // cause before the exception is wrapped in XQERuntimeException.
				    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				    	throw new LogonFailureException(LogonFailureException.SubCodeEnum.UNAUTHORIZED, (String) null);
            		}
					InputStream eStream = urlConnection.getErrorStream();
					if (eStream != null) {
						String error = JSONUtil.readResponse(eStream);
						e.initCause(new IOException(error));
					}
				}
				throw e;
			} catch (IOException e1) {
				throw new XQERuntimeException(e1);
			}
		}
	}
	
	/**
	 * The first nextToken consumes the root START_OBJECT. For {"next":"p2","items":[{...}]} with
	 * nextPageKey "next" and dataKey "items", the loop stores "p2" and stops on START_ARRAY, and
	 * the call ends on the first item's START_OBJECT. Field names are matched at any depth, and
	 * only those that come before the data field are seen.
	 */
	protected void getContentImpl() throws IOException {
		JsonToken token = parser.nextToken();
		// Reset per page, so a page without the token key ends the paging.
		pageToken = null;
		while (token != null) {
			token = parser.nextToken();
			if (token == JsonToken.FIELD_NAME) {
				String name = parser.getCurrentName();
				if (name.equals(nextPageKey)) {
					parser.nextToken();
					// The token may be a string or a number.
					pageToken = JSONUtil.parseValue(parser);
				} else if (name.equals(dataKey)) {
					parser.nextToken();
					break;
				}
			}
		}
		if (token != null) {
			parser.nextToken();
			// An empty page leaves the parser on END_ARRAY, which hasNext treats as the end of the
			// page; any token other than an object or END_ARRAY is rejected.
			if (parser.getCurrentToken() != JsonToken.START_OBJECT && parser.getCurrentToken() != JsonToken.END_ARRAY)
				throw new InvalidObjectException(parser.getCurrentToken().asString());
		}
	}
}

package com.norbevia.xqemoser;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.io.IOUtils;

/**
 * The response for the HTTP call to the Metadata
 * 
 *
 */
public class HTTPClientResponse {
	
	public static final int HTTP_ERR = 400;
	
	/**
	 * Logs only at WARN level; it is used for responses with an error status.
	 */
	private static final XQELogger HTTP_CLIENT_WARN_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "HTTPClient",
			LogLevel.WARN);
	
	/**
	 * Stores data from the HttpResponse for the metadata service 
	 */
	private byte[] rawResponse;
	private int responseCode;
	private Map<String, String> responseHeaders;
	
	/* 
	 * Used to store the cookies that we get back from Metadata Service 
	 */
	private List<HttpCookie> cookies;
	
	/**
	 * We can get a null HttpResponse back from the prepare and execute method in {@link BaseHTTPClient}.  
	 * 
	 * @param code is the HTTPStatusCode
	 * @param response	the HttpRespones from the call
	 */
	public HTTPClientResponse(int code, HttpMethodBase response) {
		this.responseCode = code;
		
		if (null != response) {
			Header[] headers = response.getResponseHeaders();

			if (null != headers) {
				responseHeaders = new HashMap<String, String>();

				for (Header header : headers) {
					/*
					 * Cookies are collected separately, only the other
					 * headers go into the responseHeaders map.
					 */
					if ("set-cookie".equalsIgnoreCase(header.getName())) {
						if (cookies == null) {
							cookies = new ArrayList<HttpCookie>();
						}
						cookies.addAll(HttpCookie.parse(header.getValue()));
					} else {
						responseHeaders.put(header.getName().toLowerCase(), header.getValue());
					}
				}
			}

			InputStream is = null;
			try {
				is = BaseHTTPClient.getResponseBodyAsStream(response);
				// If reading the body fails, rawResponse stays null, and the JSON getters then
				// return null.
				rawResponse = IOUtils.toByteArray(is);
			} catch (IOException e) {
				// Nothing we can do, just don't read the response
			} finally {
				if (null != is) { // must be closed for HttpClient
					try {
						is.close();
					} catch (IOException e) {
						/* ignore */
					}
				}
			}

			// Any status of 400 or above logs the whole response, body included, at WARN.
			if (code >= HTTP_ERR) {
				HTTP_CLIENT_WARN_LOGGER.log(
						String.format("Received invalid response from CM.%nHTTP Status Code: %1d%nCM Response: %2s", code, this.toString())); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * 
	 * @return the Response Code for the call
	 */
	public int getRespondeCode() {
		return responseCode;
	}

	/**
	 * Parses the response json body into a {@link JSONObject}
	 * 
	 * @return {@link JSONObject} object representing the returned data.
	 */
	public JSONObject getJSONObjectResponse() {
		// Returns null both when there is no body and when the body cannot be read.
		if (rawResponse == null) {
			return null;
		}
		
		ByteArrayInputStream is = null;
		try {
			is = new ByteArrayInputStream(rawResponse);
			return JSONObject.parse(is);
		} catch (IOException e) {
			return null;
		} finally {
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					/* ignore */
				}
			}
		}
	}

	/**
	 * Parses the response json body into a {@link JSONArray}
	 * 
	 * @return {@link JSONArray} object representing the returned data.
	 */
	public JSONArray getJSONArrayResponse() {
		if (rawResponse == null) {
			return null;
		}
		
		ByteArrayInputStream is = null;
		try {
			is = new ByteArrayInputStream(rawResponse);
			return JSONArray.parse(is);
		} catch (IOException e) {
			return null;
		} finally {
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					/* ignore */
				}
			}
		}
	}
	
	/**
	 * 
	 * @return the HTTP Response Body as raw bytes
	 */
	public byte[] getRawResponse() {
		return rawResponse;
	}
	
	/**
	 * 
	 * @return The cookies (if applicable) being returned from the Metadata Service.
	 */
	public final List<HttpCookie> getCookies() {
		// Returns an immutable empty list rather than null when there are no cookies; otherwise
		// the internal list itself is returned.
		if (cookies == null) {
			return Collections.emptyList();
		}
		
		return cookies;
	}
	
	/**
	 * Return the specific Response Header.  NOTE: Don't use for cookie headers, we deal with cookies differently in the class.
	 * 
	 * @param name  The name of the response header that you are looking for.  This is not case-sensitive.
	 * @return return the value of the response header.  If it doesn't exist, return null.
	 */
	public String getResponseHeader(String name) {
		if (responseHeaders == null) {
			return null;
		}
		
		// The lookup is lower-cased to match how keys are stored, so names match regardless of
		// case; a null name throws.
		return responseHeaders.get(name.toLowerCase());
	}
	
	/**
	 * Used to set a specific HTTP Response Header. 
	 * @param name is the name of the header.  This is not case-sensitive.
	 * @param value is the value of the header.
	 */
	public void setResponseHeader(String name, String value) {
		if (responseHeaders == null) {
			responseHeaders = new HashMap<String, String>();
		}
		
		responseHeaders.put(name.toLowerCase(), value);
	}
	
	/**
	 * toString that includes the raw response and headers
	 */
	@Override
	public String toString() {
		JSONObject output = new JSONObject();
		
		if (rawResponse != null) {
			try {
				// The body is decoded as UTF-8 just for this output; if that fails, it is left
				// out.
				output.put("rawResponse", new String(rawResponse, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				//do nothing
			}
		}
		
		output.put("responseCode", responseCode);
		
		if (responseHeaders != null) {
			JSONObject headers = new JSONObject();
			
			for (Map.Entry<String, String> entry: responseHeaders.entrySet()) {
				headers.put(entry.getKey(), entry.getValue());
			}
			
			output.put("responseHeaders", headers);
		}
		
		return output.toString();
	}
}

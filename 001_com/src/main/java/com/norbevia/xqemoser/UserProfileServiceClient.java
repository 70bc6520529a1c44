/*
 * Calls two user-service endpoints through the inherited HTTP client: a listing of the user's
 * stored data source credentials, and an anonymous login whose response cookies are returned.
 * getPersonalDataSourceCredential fetches the listing, rejects error statuses, and scans the JSON
 * array for the requested data source. It returns a credential id and encrypted value pair. Each
 * request sends the CAM passport and current cookies, and releases its connection in a finally
 * block. Any exception is turned into a null result rather than thrown.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.net.HttpCookie;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.methods.GetMethod;

public class UserProfileServiceClient extends BaseHTTPClient {
	
	private static final String UPS_URL = "/bi/v1/users/~/";
	private static final String LOGIN_URL  = "/bi/v1/login";
	
	/**
	 * Used only to report error statuses as warnings.
	 */
	private static final XQELogger WARN_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE,"XQE","Exception", LogLevel.WARN);
	
	public UserProfileServiceClient (String passport, Map<String, String> cookieMap) {
		super(passport, cookieMap);
	}
	
	private HTTPClientResponse getCredentialsFromCM() {
		String url = UPS_URL + "credentials/datasources";
		GetMethod httpGet = null;
		try {
			if (loggingEnabled()) {
				log(LogLevel.INFO, OperationEnum.START,  "start reading cmcredentials " + url);
			}

			httpGet = new GetMethod();
			httpGet.setPath(url);
			httpGet.setRequestHeader(ACCEPT, APPLICATION_JSON);
			setAcceptEncoding(httpGet, useHttpCompression);
			setCookies(httpGet, camPassport, cookies);

			int code = client.executeMethod(httpGet);
			// The wrapper is built inside the try, before the finally block releases the
			// connection, so it reads the method while the response is still available.
			HTTPClientResponse resp = new HTTPClientResponse(code,httpGet);

			if (loggingEnabled()) {
				log(LogLevel.INFO, OperationEnum.END, "end reading cmcredentials " + url );
			}

			return resp;
		} catch (Exception e) {
			return null;
		} finally {
			if (httpGet != null) {
				httpGet.releaseConnection(); //make sure connection is dropped
			}
		}		
	}

	/**
	 * Returns {id, encryptedValue} for the first matching entry that has both, or null. Null also
	 * covers a failed request, an error status, an empty list and no match. dataSourceName must be
	 * non-null, and dataSourceConnectionName too once any entry's name matches.
	 */
	public String[] getPersonalDataSourceCredential(
			String dataSourceName, String dataSourceConnectionName) {
		HTTPClientResponse resp = getCredentialsFromCM();
		if (resp == null) {
			return null;
		}
		int respCode = resp.getRespondeCode();
		// Only 4xx and 5xx are treated as failures; lower codes fall through to parsing.
		if (respCode >= 400) {
			//warn only
			XQERuntimeException e = new XQERuntimeException(XQEMessageKeys.GEN_InvalidResponse, respCode, resp.toString());
			WARN_LOGGER.log(e);
			return null;
		}
		JSONArray data = resp.getJSONArrayResponse();
		if (data == null || data.isEmpty()){
			return null;
		}
		String[] signon = new String[2];
		for (int i=0;i < data.size();  ++i) {
			JSONObject obj = (JSONObject) data.get(i);
			String dsName = (String) obj.get("dataSourceName");
			String dsConnectionName = (String) obj.get("dataSourceConnectionName");
			
			String dsCredentialId = null;
			// A connection-name mismatch is tolerated only when the list has exactly one entry.
			// Asking for ("sales","c1") against a single entry ("sales","c2") matches; with two
			// entries the connection name must also be equal.
			if (dataSourceName.equals(dsName) && (dataSourceConnectionName.equals(dsConnectionName) || data.size()==1)) {
				dsCredentialId = (String) obj.get("id");
			}
			
			// An entry with an id but no credentials or encryptedValue does not end the scan;
			// later entries are still tried.
			if (dsCredentialId != null) {
				signon[0] = dsCredentialId;
				JSONObject cre = (JSONObject) obj.get("credentials");
				if (cre != null) {
					String encryptedValue = (String) cre.get("encryptedValue");
					if (encryptedValue != null) {
						signon[1] = encryptedValue;
						return signon;
					}

				}
			}

		}
		return null;
	}
	
	/**
	 * Cookies are collected whatever the status code. A cookie name that appears twice keeps its
	 * last value. Null means the request threw.
	 */
	public Map<String, String> loginAndGetCookies() {
		String url = LOGIN_URL;
		GetMethod httpGet = null;
		try {
			if (loggingEnabled()) {
				log(LogLevel.INFO, OperationEnum.START, "start anonymous login " + url);
			}

			httpGet = new GetMethod();
			httpGet.setPath(url);
			httpGet.setRequestHeader(ACCEPT, APPLICATION_JSON);
			setAcceptEncoding(httpGet, useHttpCompression);
			// this.cookies is named explicitly because the local map declared below shadows the
			// field.
			setCookies(httpGet, camPassport, this.cookies);
	    	
			int code = client.executeMethod(httpGet);
			HTTPClientResponse resp = new HTTPClientResponse(code, httpGet);
			if (loggingEnabled()) {
				log(LogLevel.INFO, OperationEnum.END, "end anonymous login " + url);
			}

			Map<String, String> cookies = new HashMap<String, String>();
		    for (HttpCookie cookie : resp.getCookies()) {
		    	cookies.put(cookie.getName(), cookie.getValue());
		    }
		    
			return cookies;

		} catch (Exception e) {
			return null;
		} finally {
			if (httpGet != null) {
				httpGet.releaseConnection(); //make sure connection is dropped
			}
		}
	}	
	
}

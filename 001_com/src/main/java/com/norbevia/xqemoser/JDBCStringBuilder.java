package com.norbevia.xqemoser;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

public class JDBCStringBuilder {

	private static final String DATASOURCES_JSON = "datasources.json";
	
	private static final String STRING_SEMICOLON = ";";
	
	/**
	 * Maps a JDBC subprotocol to its driver class; it is filled once, when the class loads.
	 */
	private static final HashMap<String, String> SUBPROTOCOL_TO_DRIVER_MAP = new HashMap<String, String>();
	static {
		loadDatasources();
	}

	private static void loadDatasources() {

		JSONObject obj = null;
		
		try {
			InputStream in = JDBCStringBuilder.class.getResourceAsStream(DATASOURCES_JSON);
			
			// If the file does not exist there is nothing we can do
			if (in == null) {
				// With no datasources.json on the classpath the map stays empty, so driver lookup
				// always returns null.
				return;
			}
			
			obj = JSONObject.parse(in);
			buildMap(obj);
		} catch (IOException e) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL);
		}
	}
	
	private static void buildMap(JSONObject obj) {
		JSONArray datasources = (JSONArray) obj.get("data");
		
		Iterator<?> i = datasources.iterator();
		
		while (i.hasNext()) {
			JSONObject entry = (JSONObject) i.next();
			// A repeated subProtocol keeps the last driverName listed for it.
			SUBPROTOCOL_TO_DRIVER_MAP.put((String)entry.get("subProtocol"), (String)entry.get("driverName"));
		}
	}

	/**
	 * 
	 * @param url
	 * @param driver
	 * @param options
	 * @return the JDBC Connection String
	 */
	public static String buildConnectionString(String url, String driver, String options) {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("URL=").append(url).append(STRING_SEMICOLON);
		
		String driverName = null;
		if (driver != null && !driver.isEmpty()) {
			driverName = driver;
		} else {
			driverName = findJDBCDriverClassFromSubprotocol(url);
		}
		
		if (driverName != null) {
			sb.append("DRIVER_NAME=").append(driverName).append(STRING_SEMICOLON);
		}
		
		if (options != null) {
			sb.append(options).append(STRING_SEMICOLON);
		}
		
		return sb.toString();
	}
	
	/**
	 * Return the Driver class string that corresponds to the subprotocol in the JDBC string.
	 * 
	 * @return returns null if it can't find the driver corresponding to the subprotocol.
	 */
	private static String findJDBCDriverClassFromSubprotocol(String url) {
		String[] parts = url.split(":");
		// At least three colon-separated parts are needed; "jdbc:x" alone finds no driver.
		if (parts.length > 2)
			return SUBPROTOCOL_TO_DRIVER_MAP.get(parts[1]);
		return null;
	}
}

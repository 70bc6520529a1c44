/*
 * Holds the "_env" parameters fetched from the content manager for one request environment, as a
 * map from each key to a list of values. Call loadParameterMapFromCM, or setParameterMap, before
 * reading; until then the map is empty. Single-value reads return the first element of a key's
 * list, and array reads return the list itself. Reads only match the map name "_env", except
 * getArray and getArrayAllEntries, which ignore the name.
 */
package com.norbevia.xqe.util;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ParameterMapCM implements IParameterMaps {

	/**
	 * Each constant carries a property name string returned by getKey; for example TIMEZONE_ID
	 * gives "timeZoneID".
	 */
	public static enum EPROPERTY {
		DEFAULT_NAME("defaultName"), BUSINESS_PHONE("businessPhone"), EMAIL("email"), FAX_PHONE("faxPhone"), GIVEN_NAME("givenName"), HOME_PHONE(
				"homePhone"), MOBILE_PHONE("mobilePhone"), PAGER_PHONE("pagerPhone"), PARAMETERS("parameters"), POSTAL_ADDRESS("postalAddress"), STORE_ID(
				"storeID"), SURNAME("surname"), TIMEZONE_ID("timeZoneID"), USERNAME("userName");

		private String key;

		private EPROPERTY(String c) {
			this.key = c;
		}

		public String getKey() {
			return this.key;
		}
	}

	protected static final String VALUE_PROPERTY = "value";

	/**
	 * Lists under each key keep every value; get and getAllEntries expose only element 0, so later
	 * values reach callers only through the array methods.
	 */
	Map<String, ArrayList<String>> parameterMapCM = new HashMap<String, ArrayList<String>>();
	String mapName = "_env"; // XQE prescribed name is currently root map
	private String defaultValue;
	int priority = EPRIORITY.CONTENT_MANAGER.getKey();
	private RequestEnvironment environment;
	String passportId = null;

	String accountPrefix = "account.";
	String personalInfoPrefix = "account.personalInfo.";

	public ParameterMapCM(RequestEnvironment env) {
		environment = env;
	}

	public void loadParameterMapFromCM() {
		// The passport is stored before the null check, so after a load without one, getPassport
		// returns null and the previous map is kept.
		passportId = environment.getCAMPassport();
		// Without a passport, or without a content manager (which gives no map), the map stays as
		// it was, empty unless setParameterMap was called.
		if (passportId != null) {
			Map<String, ArrayList<String>> map = ContentManager.getParameterMap(this.environment);
			if (map != null) {
				this.parameterMapCM = map;
			}
		}
	}

	public String getPassport() {
		return passportId;
	}

	/**
	 * The map name is not compared here, unlike get, so any name returns the same list, or null
	 * when the key is absent.
	 */
	public ArrayList<String> getArray(String map, String key) throws XQERuntimeException {
		return parameterMapCM.get(key);
	}

	public ArrayList<String> getArray(String key) throws XQERuntimeException {
		return this.getArray("_env", key);
	}

	public Map<String, ArrayList<String>> getArrayAllEntries(String nameOfMap) {
		return parameterMapCM;
	}

	public String getDefault(String nameOfMap) {
		return defaultValue;
	}

	public String[] getMapNames() {
		String[] names = new String[1];
		names[0] = this.mapName;
		return names;
	}

	public int getPriority() {
		return priority;
	}

	public void setDefault(String nameOfMap, String value) {
		this.defaultValue = value;
	}

	/**
	 * The priority of this map is always the content manager priority.
	 */
	public void setPriority(int newPriority) {
		this.priority = IParameterMaps.EPRIORITY.CONTENT_MANAGER.getKey();
	}

	public String get(String nameOfMap, String key) {
		// A mismatched name gives null rather than an error, so a caller can search several maps
		// without knowing which names each one holds.
		if (nameOfMap.equals(this.mapName)) {
			return get(key);
		}
		return null;
	}

	public String get(String key) {
		if (parameterMapCM.containsKey(key)) {
			return parameterMapCM.get(key).get(0);
		}
		return null;
	}

	public Map<String, String> getAllEntries(String nameOfMap) {
		Map<String, String> allEntries = new HashMap<String, String>();
		if (!nameOfMap.equals(this.mapName)) {
			return allEntries;
		}
		Iterator<String> itr = parameterMapCM.keySet().iterator();
		while (itr.hasNext()) {
			String key = itr.next();
			ArrayList<String> values = parameterMapCM.get(key);
			// Entries whose list is null or empty, or whose first value is null, are left out; a
			// key mapped to an empty list yields no entry.
			if (values != null && values.size() > 0 && values.get(0) != null) {
				allEntries.put(key, values.get(0));
			}
		}
		return allEntries;
	}

	/**
	 * The given map is kept as is, and later reads and loads use or replace this same instance.
	 */
	public void setParameterMap(Map<String, ArrayList<String>> map) {
		this.parameterMapCM = map;
	}

	public boolean isModelMap() {
		return false;
	}

	public boolean isQueryItemMap() {
		return false;
	}

	public boolean getHiddenProperty(String name) {
		return false;
	}

}

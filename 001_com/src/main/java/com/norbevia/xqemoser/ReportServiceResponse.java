/*
 * Wraps a report service reply as a JSON map with the keys defined below, and keeps a "data" array
 * that is put into the map at construction and then changed in place. Most setters put one key and
 * return the previous value. setLastModified parses an HTTP-style date string into epoch
 * milliseconds. The specification lives in the first object of the data array, not at the top
 * level. setStoreId also derives the search path, so a later setSearchPath call overrides it.
 */
package com.norbevia.xqemoser;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ReportServiceResponse extends JSONObject
{
	private static final long serialVersionUID = -6307346785109347230L;
	
	private static final String STR_DATA = "data";
	private static final String STR_ETAG = "eTag";
	private static final String STR_LAST_MODIFIED = "lastModified";
	private static final String STR_RESPONSE_CODE = "responseCode";
	private static final String STR_SEARCH_PATH = "searchPath";
	private static final String STR_SPECIFICATION = "specification";	
	private static final String STR_STORE_ID = "storeId";
 
	// Pattern of the kind i[A-F0-9]{32}
	private static  final Pattern STOREID_PATTERN = Pattern.compile("i[A-F0-9]{32}");
	 
	/**
	 * Owned by this map under "data": the same array instance stays registered, so clearing or
	 * adding here changes the JSON output directly.
	 */
	private final JSONArray data = new JSONArray();
	
	/**
	 * Locale.US makes day and month names parse as English whatever the default locale is; the
	 * pattern expects the RFC 1123 form used by HTTP Last-Modified headers.
	 */
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
	
	public ReportServiceResponse(){
		super();
		put(STR_DATA, data);
	}

	public String getEtag()
	{
		return (String) this.get(STR_ETAG);
	}

	public String setEtag(String eTag)
	{
		return (String) this.put(STR_ETAG, eTag);
	}
	
	public Long getLastModified()
	{
		return (Long) this.get(STR_LAST_MODIFIED);
	}
	
	/**
	 * Stores the parsed value as a Long and returns the previous Long, or null if none was set.
	 */
	public Long setLastModified(String lastModified)
	{
		return (Long)this.put(STR_LAST_MODIFIED, extractMillis(lastModified));
	}

	/**
	 * A string that does not parse gives 0 rather than an exception, so callers cannot tell a bad
	 * header from the epoch.
	 */
	private long extractMillis(String lastModified) {
		try{
			return dateFormatter.parse(lastModified).getTime();
		}catch(ParseException e){
			return 0;
		}
	}	
	
	public Integer getResponseCode()
	{
		return (Integer) this.get(STR_RESPONSE_CODE);
	}

	public Integer setResponseCode(Integer responseCode)
	{
		return (Integer) this.put(STR_RESPONSE_CODE, responseCode);
	}	
	
	public String getSearchPath()
	{
		return (String) this.get(STR_SEARCH_PATH);
	}
	
	public String setSearchPath(String searchPath)
	{
		return (String) this.put(STR_SEARCH_PATH, searchPath);
	}

	public String getSpecification()
	{
		// Returns null both when the array is empty and when its first object has no
		// specification.
		return data.isEmpty() ? null : (String) ((JSONObject) data.get(0)).get(STR_SPECIFICATION);
	}
	
	public String setSpecification(String specification)
	{
		// Null removes every data entry, not just the key, and returns the old specification.
		if(specification == null){
			String result = getSpecification();
			data.clear();
			return result;	
		}
		if(data.isEmpty())
			data.add(new JSONObject());
		return (String) ((JSONObject) data.get(0)).put(STR_SPECIFICATION, specification);
	}
	
	public String getStoreId()
	{
		return (String) this.get(STR_STORE_ID);
	}
	
	/**
	 * Only a full match of the pattern is wrapped: "i" followed by 32 uppercase hex digits becomes
	 * storeID("i…"). Lowercase hex, or any other string (including null), is copied unchanged as
	 * the search path.
	 */
	public String setStoreId(String storeId)
	{
		setSearchPath(isStoreId(storeId) ? storeIdAsSearchPath(storeId) : storeId);
		return (String) this.put(STR_STORE_ID, storeId);
	}

	public static boolean isStoreId(String storeId)
	{
		// Null and "" are rejected before matching.
		if (StringUtils.isEmpty(storeId))
			return false;
		
		return STOREID_PATTERN.matcher(storeId).matches();
	}	
	
	private String storeIdAsSearchPath(String storeId) {
		return "storeID(\"" + storeId + "\")";
	}

	@Override
	public boolean equals(Object obj) {
	    return super.equals(obj);
	}

	@Override
	public int hashCode() {
	    return super.hashCode();
	}	

}

/*
 * Loads an assembly document through a URL connection and answers questions about its named
 * datasets. The static factory builds the connection from a data source's connection string and
 * signon. The constructor reads the first JSON value at the root and indexes its datasets array by
 * name. Per-dataset accessors derive request settings and fill in defaults where a key is absent,
 * and getProperties copies them all into a caller's map under fixed upper-case keys.
 */
package com.norbevia.xqe.data.json;

import com.norbevia.xqe.authentication.AuthenticationHelper;
import com.norbevia.xqe.authentication.AuthenticationType;
import com.norbevia.xqe.bibushandler.datasource.DataSourceConnection;
import com.norbevia.xqe.data.model.IUsernamePasswordSignon;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.ConnectionUtil;

import java.io.IOException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class JSONAssemblyHelper 
{        
    private static final String SCHEMA_KEY = "$schema";
    private static final String SCHEMA_URL = "http://schemas.example/schemas/assembly.json";
    private static final String NAMESPACE = "namespace";
    private static final String BASE = "base";
    private static final String DATASETS = "datasets";
    private static final String NAME = "name";
    private static final String RESOURCE = "resource";
    private static final String PARAMETERS = "parameters";
    private static final String PATH = "path";
    private static final String SCHEMA = "schema";
    private static final String METHOD = "method";
    private static final String DATA = "data";    
    private static final String GET = "GET";
    private static final String MIME_TYPE = "mime_type";
    private static final String MAX_PARSED_OBJECTS = "max_parsed_objects";
    private static final String NUMS_AS_STRINGS = "nums_as_strings";
    private static final String NUMS_AS_DOUBLES = "nums_as_doubles";
    
    private static final String QUESTION_MARK = "?";
    private static final String AMPERSAND = "&";

    /**
     * Fallback value and inclusive upper bound for the parsed-object count in
     * getMaxObjectsToParse.
     */
    private static final Integer DEFAULT_OBJECTS_TO_PROCESS = 10;
    private static final Integer MAX_OBJECTS_TO_PROCESS = 100;
    
    private static final String FALSE_STR = "false";
    private static final String TRUE_STR = "true";
    
    /**
     * Root object of the document; the namespace, base and datasets getters read from it.
     */
    private JSONObject jArtifact;
	/**
	 * Dataset objects keyed by their name field; when two datasets share a name, the later one
	 * replaces the earlier.
	 */
	private Map<String, JSONObject> datasetMap = new HashMap<String, JSONObject>();
    
    public static JSONAssemblyHelper getJSONAssemblyHelper(DataSourceConnection conn)
    {    	
    	IUsernamePasswordSignon signon = (IUsernamePasswordSignon)conn.getSignon();
    	// The connection string is split into key-value pairs, which supply the authentication
    	// type and the other connection settings.
    	Map<String, Object> properties = ConnectionUtil.extractKeyValuePairs(conn.getConnectionString(signon));
    	String authType = (String)properties.get("AUTHENTICATION_TYPE");
    	AuthenticationType authenticationType = AuthenticationType.getType(authType);
    	
    	String userName = null;
    	String password = null;
    	// Without a signon, the user name and password stay null and are passed on as null.
    	if(signon != null)
    	{
    		userName = signon.getUserName();
    	    password = signon.getPassword().decrypt();
    	}    	
    	URLConnection connection;
		try {
			connection = AuthenticationHelper.createURLConnection(conn.getDataSource().getCMDataSourceName(), userName, password, authenticationType, properties);
		} catch (IOException e) {			
			// Connection failures become unchecked, so the factory declares no checked exception.
			throw new XQERuntimeException(e);
		}
		return new JSONAssemblyHelper(connection, properties);
    }
    
    public JSONAssemblyHelper(URLConnection connection, Map<String, Object> properties) 
    {
        // Reading with the root path returns the whole document as the first item.
        JSONReader reader = JSONReaderFactory.create(connection, properties, "$");
        if (reader.hasNext())
        {
        	jArtifact = (JSONObject)reader.next();
        }
        JSONArray datasets = getDatasets();
        for (int i = 0; i < datasets.size(); i++)
        {
        	JSONObject dataset = (JSONObject)datasets.get(i);
        	datasetMap.put(getDatasetName(dataset), dataset);
        }
        // The reader is released only after all datasets have been indexed.
        reader.release();
    }       
    
    public String getNamespace()
    {
    	return (String)jArtifact.get(NAMESPACE);
    }
    
    public String getBaseURL()
    {
    	return (String)jArtifact.get(BASE);
    }
    
    public JSONObject getDataset(String name)
    {
    	return datasetMap.get(name);
    }
    
    public JSONArray getDatasets()
    {
    	return (JSONArray)jArtifact.get(DATASETS);
    }
    
    public String getDatasetName(JSONObject dataset)
    {
    	return (String)dataset.get(NAME);
    }
    
    public Object getDatasetSchema(JSONObject dataset)
    {
    	return dataset.get(SCHEMA);
    }
    
    public String getDatasetURL(JSONObject dataset)
    {
    	// The URL is base + resource, then "?" and the first parameter, with "&" before each later
    	// one. Base B, resource /r and parameters [a=1, b=2] give B/r?a=1&b=2. Parameters are
    	// appended as given, with no encoding.
    	StringBuilder sBuilder = new StringBuilder();
    	
    	// When the base is missing, the resource alone forms the URL.
    	String baseURL = getBaseURL();
    	String resource = getDatasetResource(dataset);
    	String[] parameters = getDatasetParameters(dataset);
    	
    	//URL = base + resource {?parameters}
    	if (baseURL != null)
    		sBuilder.append(baseURL);
    	sBuilder.append(resource);
    	if (parameters != null && parameters.length > 0)
    	{
    		sBuilder.append(QUESTION_MARK).append(parameters[0]);
    		for (int j = 1; j < parameters.length; j++)
    		{
    			sBuilder.append(AMPERSAND).append(parameters[j]);
    	    }
    	}
    	
    	return sBuilder.toString();
    }
    
    public String getDatasetResource(JSONObject dataset)
    {
    	return (String)dataset.get(RESOURCE);
    }
    
    public String[] getDatasetParameters(JSONObject dataset)
    {    	
    	JSONArray parameters = (JSONArray)dataset.get(PARAMETERS);
    	// Returns null rather than an empty array when the key is absent; getDatasetURL then adds
    	// no query.
    	if (parameters == null)
    		return null;
    	
    	return parameters.toArray(new String[parameters.size()]);
    }
    
    public String getDatasetPathExpression(JSONObject dataset, String defaultValue)
    {
    	String pathExpr = (String)dataset.get(PATH);
    	// A missing path falls back to the caller's default; getProperties passes "$".
    	if (pathExpr == null)
    		pathExpr = defaultValue;
    	
    	return pathExpr;
    }

    public String getDatasetMimeType(JSONObject dataset)
    {
    	String type = (String)dataset.get(MIME_TYPE);
    	if (type == null)
    		type = "application/json";
    	
    	return type;
    }
    
    public String getRequestMethod(JSONObject dataset)
    {
    	String type = (String)dataset.get(METHOD);
    	if (type == null)
    		type = GET;
    	
    	return type;
    }
    
    public String getData(JSONObject dataset)
    {
    	Object data = dataset.get(DATA);
    	// A string is returned as is and a JSON object is serialized; any other value, including
    	// an array or a missing key, gives null.
    	if (data instanceof String)
    	{
    		return (String)data;
    	}
    	else if (data instanceof JSONObject)
    	{
    		return ((JSONObject)data).toJSONString();
    	}
    	
    	return null;
    }
    
    /**
     * @param dataset Dataset which contains the max_parsed_objects user's preference.
     * @return Number of the objects to parse and sample from the JSON data source. 
     */
    public int getMaxObjectsToParse(JSONObject dataset)
    {
    	// Only Integer values or strings that parse as int are read. 50 or "50" gives 50, while 0,
    	// 101, "abc" or a missing key give the default of 10.
    	Object objsToParse = dataset.get(MAX_PARSED_OBJECTS);
    	if (objsToParse instanceof Integer)
    	{
    		int objs = (Integer) objsToParse;
    		if (objs > 0 && objs <= MAX_OBJECTS_TO_PROCESS)
    		{
    			return objs;
    		}
    	}
    	else if (objsToParse instanceof String)
    	{
    		try
    		{
    			int objs = Integer.parseInt((String) objsToParse);
    			if (objs > 0 && objs <= MAX_OBJECTS_TO_PROCESS)
    			{
    				return objs;
    			}
    		}
    		catch (NumberFormatException e){}
    	}
    	
    	return DEFAULT_OBJECTS_TO_PROCESS;
    }
    
    /**
     * Returns a boolean value indicating whether the data source uses numbers as strings or not.
     * The default value is <code>false</code>.
     * 
     * @param dataset Dataset which contains the nums_as_strings user's preference.
     */
    public boolean getNumbersAsStrings(JSONObject dataset)
    {
    	// Accepts a Boolean or the strings true and false in any case: "TRUE" gives true, while
    	// "yes" or a missing key gives false.
    	Object numbersAsStringsOption = dataset.get(NUMS_AS_STRINGS);
    	if (numbersAsStringsOption instanceof Boolean)
    	{
    		return (Boolean) numbersAsStringsOption;
    	}
    	else if (numbersAsStringsOption instanceof String)
    	{
    		if (FALSE_STR.equalsIgnoreCase(numbersAsStringsOption.toString()))
    		{
    			return false;
    		}
    		
    		if (TRUE_STR.equalsIgnoreCase(numbersAsStringsOption.toString()))
    		{
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Returns a boolean value indicating whether to explicitly declare the output double format
     * or not. The default value is <code>false</code>.
     * 
     * @param dataset Dataset which contains the nums_as_doubles user's preference.
     */
    public boolean getNumbersAsDoubles(JSONObject dataset)
    {
    	// Same rules as getNumbersAsStrings: a Boolean or case-insensitive true/false text is
    	// read, and anything else gives false.
    	Object numbersAsDoublesOption = dataset.get(NUMS_AS_DOUBLES);
    	if (numbersAsDoublesOption instanceof Boolean)
    	{
    		return (Boolean) numbersAsDoublesOption;
    	}
    	else if (numbersAsDoublesOption instanceof String)
    	{
    		if (FALSE_STR.equalsIgnoreCase(numbersAsDoublesOption.toString()))
    		{
    			return false;
    		}
    		
    		if (TRUE_STR.equalsIgnoreCase(numbersAsDoublesOption.toString()))
    		{
    			return true;
    		}
    	}
    	
    	return false;
    }

    public void getProperties(String name, Map<String,Object> properties)
    {
    	// The named dataset must exist. Each derived value, defaults included, is stored under its
    	// upper-case key and overwrites any value the map already held.
    	JSONObject dataset = getDataset(name);
    	
    	properties.put("URL", getDatasetURL(dataset));
    	properties.put("PATH", getDatasetPathExpression(dataset, "$"));
    	properties.put("METHOD", getRequestMethod(dataset));
    	properties.put("MIME_TYPE", getDatasetMimeType(dataset));
    	properties.put("DATA", getData(dataset));
    	properties.put("MAX_PARSED_OBJECTS", getMaxObjectsToParse(dataset));
    	properties.put("NUMS_AS_STRINGS", getNumbersAsStrings(dataset));
    	properties.put("NUMS_AS_DOUBLES", getNumbersAsDoubles(dataset));
    }
}

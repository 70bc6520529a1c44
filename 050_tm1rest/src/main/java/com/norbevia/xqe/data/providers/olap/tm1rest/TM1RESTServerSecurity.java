/*
 * Finds and caches the sign-on mode of each TM1 server, caches each user's group list, and keeps a
 * shared map of cube snapshots. All three caches are static concurrent maps shared by every
 * thread. Each fill uses the same pattern: a closed Gate placed in a companion map marks one
 * thread as the loader, while other threads for that key wait a bounded time and then reread the
 * cache. The mode comes from an unauthenticated probe request whose WWW-Authenticate headers are
 * parsed. Groups come from the ActiveUser/Groups resource, and both the group lookup and the CAM
 * check resolve the security mode first.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest;

import com.norbevia.xqe.data.providers.connection.parameters.CAMCryptoHandleParameter;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.CMUserIdentity;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.TM1RESTAdminHostParameter;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.TM1RESTServerPortParameter;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonArray;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1CubeSnapshot;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.ODataUriBuilder;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.RESTClient;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.RESTClientConfig;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.RESTClientFactory;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.RESTClientResponse;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.concurrent.Gate;
import com.norbevia.xqe.util.eviction.ConcurrentSimpleDLinkLRUMap;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.client.methods.HttpRequestBase;

public final class TM1RESTServerSecurity {

    /**
     * The header parser produces BASIC, WIA, MIXED_BASIC, MIXED_WIA, CAM or OIDC. OAUTH2 comes
     * from the client configuration, and OIDC also comes from a 200 or 403 probe status.
     */
    public static enum SecurityMode {BASIC, MIXED_BASIC, MIXED_WIA, WIA, CAM, DISTRIBUTED, OIDC, OAUTH2};

    private static final String CACHED_USER_GROUPS_FOR_THE_KEYED_CONNECTION = "Cached user groups for the keyed connection [%s] are [%s].";

    private static final String CACHED_SECURITY_MODE_FOR_THE_KEYED_CONNECTION = "Cached security mode for the keyed connection [%s] is [%s].";
    
    private static final String FAILED_TO_GET_THE_RESOURCE_REASON = "Failed to get the resource [%s]. Reason=[%s].";
    
    /**
     * Maximum number of seconds a thread waits for another thread that is loading the same
     * server's security mode.
     */
    private static final long SEC_MODE_GATE_WAIT_TIME = 10;  
    private static final ConcurrentHashMap<String, Gate> SEC_MODE_GATE = new ConcurrentHashMap<String, Gate>();
    
    /**
     * Key shared by the mode cache and its gates, for example "tm1host:8001".
     */
    private static final String SERVER_ID_KEY = "%s:%s";
    
	private static final int USER_GROUP_CACHE_SIZE = 4096;
	

    private static final String USER_GROUP_SEPARATOR = ";";
    /**
     * Key of the user-group cache and its gates, made of admin host, port and CAM passport, so the
     * same passport on different servers gets separate entries.
     */
    public static  final String USER_GROUP_KEY = "%s:%s:%s";  
    
    private static final long 							USER_GROUP_GATE_WAIT_TIME = 10;  
    private static final ConcurrentHashMap<String, Gate> USER_GROUP_GATE = new ConcurrentHashMap<String, Gate>();
    
    /**
     * One entry per host:port. The lookup path only adds entries with putIfAbsent, while
     * resetStaticTM1ServerSecurityMode may replace an entry.
     */
    protected static ConcurrentMap<String,SecurityModeData> serverToSecurityModeDataMap = 
    		new ConcurrentHashMap<String,SecurityModeData>();

    /**
     * Bounded to USER_GROUP_CACHE_SIZE entries, so group lists for older keys can be evicted and
     * then fetched again from the server.
     */
    protected static ConcurrentSimpleDLinkLRUMap<String, UserGroupsData> serverCAMToUserGroupsDataMap =
            new ConcurrentSimpleDLinkLRUMap<String, UserGroupsData>(USER_GROUP_CACHE_SIZE, true); 
    
    List<String> userGroupsToRemove = new ArrayList<String>();  
    
    private static final ConcurrentHashMap<String, Gate> CUBE_TIMESTAMPS_GATE = new ConcurrentHashMap<String, Gate>();

    /**
     * Seconds to wait for another thread handling the same cube key, shorter than the security
     * waits.
     */
    private static final long CUBE_TIMESTAMPS_WAIT_TIME = 5;
    
    /**
     * Keyed by whatever key the caller builds; the methods shown never remove entries.
     */
    protected static ConcurrentMap<String,TM1CubeSnapshot> serverHostCubeSnapshotMap =
            new ConcurrentHashMap<String, TM1CubeSnapshot>();
  
    
	/**
	 * Returns the cached mode for the server's admin host and port, or probes the server once and
	 * caches the result. If the probe fails with an IOException, getSecurityModes returns BASIC
	 * and that value is cached like any other.
	 */
	public static SecurityMode getStaticTM1ServerSecurityMode(ConnectionParameters connectionParameters) 
	{
		
		SecurityMode securityMode = SecurityMode.BASIC;

		String serverAdminHost = connectionParameters.valueOf(TM1RESTAdminHostParameter.class, String.class);
		// The port defaults to 8001 when no port parameter is set, so the key becomes
		// "<host>:8001".
		int serverPort = connectionParameters.intValueOf(TM1RESTServerPortParameter.class, 8001);
		
		String adminServerKey = getServerIdKey(serverAdminHost, Integer.toString(serverPort));
		SecurityModeData securityModeData = serverToSecurityModeDataMap.get(adminServerKey);

		if ( null == securityModeData )
    	{
        	// The gate is closed before it is published, so any thread that finds it in
        	// SEC_MODE_GATE blocks until this thread opens it.
        	Gate newGate = new Gate();
        	newGate.close(); 
        	Gate gate = SEC_MODE_GATE.putIfAbsent(adminServerKey, newGate);
        	if ( null != gate)	// Another reader is loading the security modes for this keyed connection
        	{
        		try
        		{
	    			// Returns when the owner opens the gate or after the timeout; in both cases
	    			// the cache is read again below.
	    			gate.await(SEC_MODE_GATE_WAIT_TIME, TimeUnit.SECONDS);
	    		}
        		catch (InterruptedException ex)
        		{}
        		securityModeData = serverToSecurityModeDataMap.get(adminServerKey);
        	}
        	
        	try
        	{
            	// Still null when this thread owns the gate, or when it waited but the owner left
            	// nothing cached, for example after a timeout; in that case this thread probes the
            	// server itself.
            	if ( null == securityModeData )	// This might be the new gate or another waiting gate inside open()
            	{
            		securityMode = TM1RESTServerSecurity.getSecurityModes(connectionParameters);
            		// If another thread stored a mode first, the stored value is kept, but this
            		// call still returns its own probe result.
            		serverToSecurityModeDataMap.putIfAbsent(adminServerKey, new SecurityModeData(securityMode));
					TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_SECURITY_MODE, LogLevel.TRACE, "New security mode for the keyed connection [%s] is [%s].", adminServerKey, securityMode.toString()); 

            	}
        	}
        	finally
        	{
	    	  	// Removing the key before opening lets the next caller that misses the cache
	    	  	// install a fresh gate, and opening releases every thread waiting on the removed
	    	  	// gate.
	    	  	gate = SEC_MODE_GATE.remove(adminServerKey);
	    	  	if (null != gate)
	    	  	{
	    	  		gate.open();
	    	  	}
        	}
    	}

		// Only non-null when the mode was read from the cache, either before or after waiting.
		if (null != securityModeData)
		{
	    	securityMode = securityModeData.getMode();
			TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_SECURITY_MODE, LogLevel.TRACE, CACHED_SECURITY_MODE_FOR_THE_KEYED_CONNECTION, adminServerKey, securityMode.toString()); 

		}
		
		return securityMode;
	}
	
	/**
	 * Replaces the cached mode for host and port with the given mode and returns it. If another
	 * thread held the gate and a mode is cached once the wait ends, the cached mode is returned
	 * instead and nothing is written.
	 */
	public static SecurityMode resetStaticTM1ServerSecurityMode(String serverHost, int serverPort, SecurityMode securityMode) {
		SecurityMode newSecurityMode = null;
		
		String adminServerKey = getServerIdKey(serverHost, Integer.toString(serverPort));
		SecurityModeData securityModeData = null;
		
    	Gate newGate = new Gate();
    	newGate.close(); 
    	Gate gate = SEC_MODE_GATE.putIfAbsent(adminServerKey, newGate);
    	if ( null != gate)	// Another reader is loading the security modes for this keyed connection
    	{
    		try
    		{
    			gate.await(SEC_MODE_GATE_WAIT_TIME, TimeUnit.SECONDS);
    		}
    		catch (InterruptedException ex)
    		{}
    		securityModeData = serverToSecurityModeDataMap.get(adminServerKey);
    	}
    	
    	try
    	{
        	if ( null == securityModeData )	// This might be the new gate or another waiting gate inside open()
        	{
        		// Unlike the lookup path, put overwrites any existing entry.
        		serverToSecurityModeDataMap.put(adminServerKey, new SecurityModeData(securityMode));
				TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_SECURITY_MODE, LogLevel.TRACE, "Reset security mode for the keyed connection [%s] is [%s].", adminServerKey, securityMode.toString()); 

        	}
    	}
    	finally
    	{
    	  	gate = SEC_MODE_GATE.remove(adminServerKey);
    	  	if (null != gate)
    	  	{
    	  		gate.open();
    	  	}
    	}

		if (null != securityModeData)
		{
	    	newSecurityMode = securityModeData.getMode();
			TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_SECURITY_MODE, LogLevel.TRACE, 
					CACHED_SECURITY_MODE_FOR_THE_KEYED_CONNECTION, adminServerKey, securityMode.toString()); 
		}
		else
			newSecurityMode = securityMode;		
		
		return newSecurityMode;
	}

	/**
	 * Plain cache read with no gate and no waiting; returns null when no snapshot is stored for
	 * the key.
	 */
	public static TM1CubeSnapshot getCubeSnapshot(String serverCubeKey)
	{
		return serverHostCubeSnapshotMap.get(serverCubeKey);
	}
	/**
	 * Returns the cached snapshot if there is one, otherwise stores the given one. A thread that
	 * finds another thread's gate waits up to 5 seconds and rereads the cache before storing its
	 * own snapshot.
	 */
	public static TM1CubeSnapshot getOrSetCubeSnapshot(String serverCubeKey, TM1CubeSnapshot cubeSnapshot)
	{
		TM1CubeSnapshot cachedCubeSnapshot = serverHostCubeSnapshotMap.get(serverCubeKey);
		if (cachedCubeSnapshot != null)
		{
			return cachedCubeSnapshot;
		}

		Gate newGate = new Gate();
		newGate.close(); 
		Gate gate = CUBE_TIMESTAMPS_GATE.putIfAbsent(serverCubeKey, newGate);
		
		if ( null != gate)	// Another thread is working with this cube.
		{
			try
			{
				gate.await(CUBE_TIMESTAMPS_WAIT_TIME, TimeUnit.SECONDS);
			}
			catch (InterruptedException ex)
			{}
			cachedCubeSnapshot = serverHostCubeSnapshotMap.get(serverCubeKey);
		}

		try
		{
			if (null == cachedCubeSnapshot)
			{
				// putIfAbsent returns the existing snapshot when another thread stored one first,
				// so every caller returns the snapshot that won.
				cachedCubeSnapshot = serverHostCubeSnapshotMap.putIfAbsent(serverCubeKey, cubeSnapshot);
				if (cachedCubeSnapshot == null)
				{
					cachedCubeSnapshot = cubeSnapshot;
				}
			}
		}
		finally
		{
			gate = CUBE_TIMESTAMPS_GATE.remove(serverCubeKey);
			if (gate != null)
			{
				gate.open();
			}
		}

		return cachedCubeSnapshot;
	}
	
	/**
	 * Stores the given snapshot, replacing any cached one, and returns it. When another thread
	 * held the gate and a snapshot is cached once the wait ends, that snapshot is kept and
	 * returned instead.
	 */
	public static TM1CubeSnapshot setCubeSnapshot(String serverCubeKey, TM1CubeSnapshot cubeSnapshot)
	{
		TM1CubeSnapshot cachedCubeSnapshot = null;

		Gate newGate = new Gate();
		newGate.close(); 
		Gate gate = CUBE_TIMESTAMPS_GATE.putIfAbsent(serverCubeKey, newGate);
		
		if ( null != gate)	// Another thread is working with this cube.
		{
			try
			{
				gate.await(CUBE_TIMESTAMPS_WAIT_TIME, TimeUnit.SECONDS);
			}
			catch (InterruptedException ex)
			{}
			cachedCubeSnapshot = serverHostCubeSnapshotMap.get(serverCubeKey);
		}

		try
		{
			if (null == cachedCubeSnapshot)
			{
				serverHostCubeSnapshotMap.put(serverCubeKey, cubeSnapshot);
				cachedCubeSnapshot = cubeSnapshot;
			}
		}
		finally
		{
			gate = CUBE_TIMESTAMPS_GATE.remove(serverCubeKey);
			if (gate != null)
			{
				gate.open();
			}
		}

		return cachedCubeSnapshot;
	}
	
	private static String getServerIdKey(String adminHost, String port) {
		return String.format(SERVER_ID_KEY, adminHost, port);
	}
	
	/**
	 * Works out the sign-on mode by sending GET Cubes/$count with no credentials and reading the
	 * response. IOException is logged and the BASIC default is returned; a TM1RESTODPException
	 * from header parsing is unchecked and passes to the caller after the finally block closes the
	 * client.
	 */
	private static SecurityMode getSecurityModes(ConnectionParameters connectionParameters) {
		SecurityMode securityMode = SecurityMode.BASIC;		// Initialize with the default mode

		RESTClientConfig restClientConfig = new RESTClientConfig(connectionParameters);
		// If OAuth2 authentication then no need to go further  
		if(restClientConfig.needsOAuth2Authentication())
		{
			// OAuth2 is decided from the configuration alone, so no request is sent.
			return SecurityMode.OAUTH2;
		}
		RESTClient restClient = RESTClientFactory.getInstance().getClient(restClientConfig);
		// Blank credentials in BASIC mode with an empty Basic header make the server answer with
		// its challenge headers instead of a session.
		restClient.setAuthorizationParameters("", "", "", "", "", null, null, "");
		restClient.getConfig().setIntegratedSecurityMode(SecurityMode.BASIC);
		// Use empty user name and password to get returned HEADER to indicate the available sign-on types for the TM1 server.
		restClient.setRequestHeader("Authorization", "Basic ");

		ODataUriBuilder uriBuilder = restClient.getUriBuilder();
		uriBuilder.entity("Cubes").entity("$count");
		HttpRequestBase method = restClient.createGetRequest(uriBuilder.toString());
		RESTClientResponse clientResponse = null;
		try
		{
			clientResponse = restClient.executeMethod(method, false, false);
			long statusCode = clientResponse.getStatusCode();
			// Any status of 401 or above sends the challenge headers to the parser.
			if (statusCode >= HttpURLConnection.HTTP_UNAUTHORIZED)
			{
				securityMode = getSecurityModeFromHeader(restClient, clientResponse);
			}
			
			// Checked after the header parse, so a 403 is reported as OIDC even when its headers
			// yielded another mode; for example a 403 carrying Basic realm="TM1" gives BASIC and
			// then OIDC.
			if( statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_FORBIDDEN)
			{
				securityMode = SecurityMode.OIDC;
			}
		}
		catch (IOException ex)
		{
			TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_SECURITY_MODE, LogLevel.ERROR, 
					FAILED_TO_GET_THE_RESOURCE_REASON, uriBuilder.toString(), ex.getLocalizedMessage()); 
		}
		finally
		{
			if (null != clientResponse)
				clientResponse.close();
			restClient.close();
		}

		return securityMode;

	}
	
	/**
	 * Walks the WWW-Authenticate headers in order. A header starting with CAMPassport or Bearer
	 * returns CAM or OIDC at once. Other values are combined by position: [Negotiate, Basic
	 * realm="TM1"] gives WIA and then MIXED_WIA, while [Basic realm="TM1", Basic realm="TM1"]
	 * throws. No headers gives BASIC.
	 */
	public static SecurityMode getSecurityModeFromHeader(RESTClient restClient, RESTClientResponse response) 
	{
		SecurityMode securityMode = SecurityMode.BASIC;

		Header[] headers = response.getResponseHeaders("WWW-Authenticate");
		int headerCount = 0;
		while (headerCount < headers.length) 
		{
			String value = headers[headerCount].getValue();
			TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_PARAMETERS, LogLevel.TRACE, "WWW-Authenticate= '[%s]'", value);
			if (value.startsWith("CAMPassport")) 
			{
				return SecurityMode.CAM;
			} 
			if (value.startsWith("Bearer")) 
			{
					return SecurityMode.OIDC;
			}
			else if ("Basic realm=\"TM1\"".equals(value)) 
			{
				// Other header values are skipped but still advance headerCount, so [X, Negotiate]
				// finds the default BASIC at index 1 and yields MIXED_BASIC.
				if ( 0 == headerCount )	// BASIC for the first header
					securityMode = SecurityMode.BASIC;
				else if ( securityMode == SecurityMode.WIA)	// BASIC added to WIA
					securityMode = SecurityMode.MIXED_WIA;
				else	// BASIC is not the first one or added after WIA
					throw new TM1RESTODPException(TM1RESTMessageKeys.CON_UNSUPPORTED_SIGNON_TYPE, restClient.getConfig().getServer());
			}
			else if ("Negotiate".equals(value)) 
			{
				if ( 0 == headerCount )	// WIA for the first header
					securityMode = SecurityMode.WIA;
				else if ( securityMode == SecurityMode.BASIC)	// WIA added to BASIC
					securityMode = SecurityMode.MIXED_BASIC;
				else	// WIA is not the first one or added after BASIC
					throw new TM1RESTODPException(TM1RESTMessageKeys.CON_UNSUPPORTED_SIGNON_TYPE, restClient.getConfig().getServer());
			}
			headerCount++;
		}
		return securityMode;
	}
	
	/**
	 * Resolves the server's mode through the cached lookup, which may send the probe request, and
	 * then applies the mode rules below.
	 */
	public static boolean securityModeRequiresCAM(ConnectionParameters parameters)
	{
		String adminHost = parameters.valueOf(TM1RESTAdminHostParameter.class, String.class);
		int serverPort = parameters.intValueOf(TM1RESTServerPortParameter.class, 8001);
		// A port of -2 returns true without resolving the mode.
		if (-2 == serverPort) 
			return true;	// Invalid port is treated as requiring CAM
		
        SecurityMode mode = 
                TM1RESTServerSecurity.getStaticTM1ServerSecurityMode(parameters);                               
		return securityModeRequiresCAM(mode, adminHost, Integer.toString(serverPort), parameters);
	}

	/**
	 * OIDC, CAM, DISTRIBUTED and OAUTH2 give true because they match no case that clears the flag.
	 * BASIC and MIXED_BASIC give false. WIA and MIXED_WIA give true only when a CAM crypto handle
	 * parameter is present. The port string arrives as serverName.
	 */
	private static boolean securityModeRequiresCAM(SecurityMode mode, 
			                                       String adminHost, 
			                                       String serverName, 
			                                       ConnectionParameters parameters)
    {
        boolean security = true;
        switch (mode)
        {
        case OIDC:
            break;
        case BASIC:
        case MIXED_BASIC:
            TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_USER_GROUPS, LogLevel.TRACE, 
                                             "CAM authenticaion for the host [%s] and server [%s] mode [%s] is not supported.", 
                                             adminHost, serverName, mode.toString());
            security = false;
            break;
        case WIA:
        case MIXED_WIA:
            String ssoDelegationHandle = parameters.valueOf(CAMCryptoHandleParameter.class, String.class);
            if (ssoDelegationHandle == null)
            {
                TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_USER_GROUPS, LogLevel.TRACE, 
                                                 "CAM authenticaion for the host [%s] and server [%s] mode [%s] is unsupported.", 
                                                 adminHost, serverName, mode.toString());
                security = false;
            }
            break;
        }
        if (security)
            TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_USER_GROUPS, LogLevel.TRACE, 
                                             "CAM authenticaion for the host [%s] and server [%s] mode [%s] is supported.", 
                                             adminHost, serverName, mode.toString());
        
        return security;
    }

	/**
	 * Reads the group cache only, with no gate and no server call; returns null when the key is
	 * absent or has been evicted.
	 */
	static String getCachedTM1ServerUserGroups(String serverAdminHost, String serverPort, String camPassport)
	{
		String userGroupsKey = String.format(USER_GROUP_KEY, serverAdminHost, serverPort,camPassport);
		UserGroupsData userGroupsData = serverCAMToUserGroupsDataMap.get(userGroupsKey);
		String userGroups = null;
		if ( null != userGroupsData )
		{
			userGroups = userGroupsData.getUserGroups();
		}
		TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_USER_GROUPS, LogLevel.TRACE, CACHED_USER_GROUPS_FOR_THE_KEYED_CONNECTION, userGroupsKey, userGroups); 

		return userGroups;
	}
	
	/**
	 * Returns the user's groups as one ";"-joined string, fetching and caching them when absent.
	 * Returns null when the fetch gives no groups.
	 */
	static String getCachedTM1ServerUserGroups(ConnectionParameters connectionParameters, IExecutionEnvironment executionEnvironment)
	{
		String serverAdminHost = connectionParameters.valueOf(TM1RESTAdminHostParameter.class, String.class);
		int serverPort = connectionParameters.intValueOf(TM1RESTServerPortParameter.class, 8001);
		
        String camPassport = executionEnvironment.getRequestEnvironment().getCAMPassport();
        
        // Resolved before the cache lookup, so even a cache hit may trigger the security-mode
        // probe on a first call for this server.
        SecurityMode securityMode = 
                TM1RESTServerSecurity.getStaticTM1ServerSecurityMode(connectionParameters);
        
		String userGroupsKey = String.format(USER_GROUP_KEY, serverAdminHost, Integer.toString(serverPort),camPassport);
		UserGroupsData userGroupsData = serverCAMToUserGroupsDataMap.get(userGroupsKey);

		String userGroups = null;
		
    	if ( null == userGroupsData )
    	{
 			
        	Gate newGate = new Gate();
        	newGate.close(); 
        	Gate gate = USER_GROUP_GATE.putIfAbsent(userGroupsKey, newGate);
        	if ( null != gate)	// Another reader get the user groups for this CAM passport in the same server
        	{
        		try
        		{
	    			gate.await(USER_GROUP_GATE_WAIT_TIME, TimeUnit.SECONDS);
	    		}
        		catch (InterruptedException ex)
        		{}
				// After waiting, the other overload rereads the cache for the same host, port and
				// passport.
				userGroups = getCachedTM1ServerUserGroups(serverAdminHost, Integer.toString(serverPort), camPassport);
        	}
        	
        	try
        	{
	    		if ( null == userGroups )	// This might be the new gate or another waiting gate inside open()
	    		{
					// The mode decides how the client authenticates the user for this request.
					String[] userGroupArray = getSecurityGroups(connectionParameters, securityMode, executionEnvironment);		// Handle the CAM password and WIA here
					
					// A null result, from a failed request or a status other than 200 or 201, is
					// not cached, so the next call tries again.
					if ( null != userGroupArray)
					{
						// For example, ["Admin", "Sales"] becomes "Admin;Sales".
						String newUserGroupsList = StringUtils.join(userGroupArray, USER_GROUP_SEPARATOR);
						userGroupsData = new UserGroupsData(newUserGroupsList);
    					TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_USER_GROUPS, LogLevel.TRACE, "New user groups for the keyed connection [%s] are [%s].", userGroupsKey, newUserGroupsList); 

						// If another thread cached a list first, that entry is kept, and this call
						// returns its own fetched list.
						serverCAMToUserGroupsDataMap.putIfAbsent(userGroupsKey, userGroupsData);				

					}
	    		}
        	}
        	finally
        	{
          		gate = USER_GROUP_GATE.remove(userGroupsKey);
	    	  	if (null != gate)
	    	  	{
	    	  		gate.open();
	    	  	}
        	}
    	}

		if (null != userGroupsData)
		{
			userGroups = userGroupsData.getUserGroups();
		}
		TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_USER_GROUPS, LogLevel.TRACE, CACHED_USER_GROUPS_FOR_THE_KEYED_CONNECTION, userGroupsKey, userGroups); 

		return userGroups;		
	}

	/**
	 * Signs in with the request's credentials and reads ActiveUser/Groups. Returns one name per
	 * element of the JSON "value" array, or null on IOException or any status other than 200 or
	 * 201.
	 */
	private static String[] getSecurityGroups(ConnectionParameters connectionParameters, 
			                              SecurityMode securityMode,
			                              IExecutionEnvironment execEnv) {

		RESTClientConfig restClientConfig = new RESTClientConfig(connectionParameters);
		// The mode from the cache steers how setAuthorization builds the credentials.
		restClientConfig.setIntegratedSecurityMode(securityMode);

		RESTClient restClient = RESTClientFactory.getInstance().getClient(restClientConfig);

        restClient.setAuthorizationParameters(connectionParameters, execEnv);
        restClient.setAuthorization();

		String userIdentity = connectionParameters.valueOf(CMUserIdentity.class,
                                                                                   String.class);

		if(SecurityMode.OIDC == securityMode)
		{
			CMUserIdentity cmUserIdentity = connectionParameters.get(CMUserIdentity.class);
	        if ( cmUserIdentity!= null){
	        	userIdentity = cmUserIdentity.getDefaultName();
	        	
	        }
		}					 
		
		ODataUriBuilder uriBuilder = restClient.getUriBuilder();
		uriBuilder.entity("ActiveUser").entity("Groups");
		HttpRequestBase method = restClient.createGetRequest(uriBuilder.toString());			
		RESTClientResponse clientResponse = null;

		String[] userGroupsArray = null;
		try
		{
            clientResponse = restClient.executeMethod(method, false);
			long statusCode = clientResponse.getStatusCode();

			if ((HttpURLConnection.HTTP_OK == statusCode) || (HttpURLConnection.HTTP_CREATED == statusCode)) 
			{
				IJsonObject jsonResponse = clientResponse.getJSONResponse();
				IJsonArray jsonGroupArray = jsonResponse.getArray("value");
				userGroupsArray = new String[jsonGroupArray.size()];
				int i = 0;
                for (Object obj : jsonGroupArray)
				{
					// Each element is cast to IJsonObject and its "Name" string is taken, keeping
					// the server's order.
					userGroupsArray[i++] = ((IJsonObject) obj).getStringValue("Name");
				}
			}
		}
		catch (IOException ex)
		{
			TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_SECURITY_MODE, LogLevel.ERROR, 
					FAILED_TO_GET_THE_RESOURCE_REASON, uriBuilder.toString(), ex.getLocalizedMessage()); 
		}
		finally
		{
			if (null != clientResponse)
				clientResponse.close();	
			// The TM1 session opened by this sign-in is closed before the client itself is closed.
			restClient.closeTM1Session();
			restClient.close();
		}

		return userGroupsArray;
	}

}

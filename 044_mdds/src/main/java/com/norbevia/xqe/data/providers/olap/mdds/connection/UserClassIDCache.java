package com.norbevia.xqe.data.providers.olap.mdds.connection;

import com.norbevia.xqe.data.olap.common.CAMPassportParameter;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.util.eviction.ConcurrentSimpleDLinkLRUMap;

/**
 * Usernames or CAM Passports can be assigned a set of UserClassIDs. The clients UserClassIDs are cached
 * so that the cached object can be used across all communication paths to the same server.
 * <p>
 * The UserClassIDCache objects provides the ability to set and retrieve a cache entry.
 */
public class UserClassIDCache {

    /**
     * The delimiter separates the passport from the server part of the key, so a passport of "p1"
     * and host "h1" with server "s1" gives the key "p1|h1|s1".
     */
    private static final String KEY_PART_DELIMITER = "|";

    private ConcurrentSimpleDLinkLRUMap<String, String> passportToUCIDMap;

    /**
     * Default constructor.
     * 
     * @param cacheSize cache size
     */
    public UserClassIDCache(int cacheSize) {
        // The cache size bounds the number of entries; past that limit the map evicts entries, so
        // a cached value can vanish and callers must handle a null lookup.
        passportToUCIDMap = new ConcurrentSimpleDLinkLRUMap<>(cacheSize, true);
    }

    /**
     * Add a cache entry
     * 
     * @param connectionParams connection parameters
     * @param userClassIDs the UserClassIDs to cache.
     */
    public void addEntry(ConnectionParameters connectionParams, String userClassIDs) {
        // A null key means the parameters cannot identify a user and server, so nothing is stored
        // rather than storing under a shared key.
        String key = generateKey(connectionParams);
        if (key != null) {
            passportToUCIDMap.put(key, userClassIDs);
        }
    }

    /**
     * Retrieve a cache entry.
     * 
     * @param connectionParams connection parameters
     * @return null if nothing was found.
     */
    public String getEntry(ConnectionParameters connectionParams) {
        String key = generateKey(connectionParams);
        if (key != null) {
            // This also returns null when the key is valid but the entry was never added or has
            // been evicted.
            return passportToUCIDMap.get(key);
        } else {
        	return null;
        }
    }

    /**
     * Generate a key to retrieve the UserClassIDs within the map.
     * 
     * If the CAM Passport is not present, or none of the TM1 Admin Host, Windows path or UNIX path is present,
     * we can not identify the UserClassIDs and return null.
     * 
     * @param connectionParams connection parameters
     * @return Will return XQ generated key or null if at least one of the required connection parameters is missing.
     */
    private static String generateKey(ConnectionParameters connectionParams) {
    	// Without a CAM passport no key is built, so users identified only by a user name are
    	// never cached here.
    	if (connectionParams.contains(CAMPassportParameter.class)) {
        	//	Add CAMPassport|TM1 Admin Host|TM1Servername 
            String camPassport = connectionParams.valueOf(CAMPassportParameter.class).toString();
            StringBuilder key = new StringBuilder(camPassport);
            
            key.append(KEY_PART_DELIMITER);
            // The admin host branch takes priority, so when an admin host is present any Windows
            // or UNIX path is ignored for the key.
            if (connectionParams.contains(TM1AdminHostParameter.class)) {
            	String adminHost = connectionParams.valueOf(TM1AdminHostParameter.class).toString();
            	key.append(adminHost);
            	key.append(KEY_PART_DELIMITER);
            	
            	String serverName = connectionParams.contains(TM1ServerNameParameter.class)
            	        ? connectionParams.valueOf(TM1ServerNameParameter.class).toString() : null;
                if (serverName == null) {
                    return null;
                }
                key.append(serverName);
            	
            	// for Client/Server
            } else if (connectionParams.contains(WinPathParameter.class)) {

                key.append(connectionParams.valueOf(WinPathParameter.class).toString());
            } else if (connectionParams.contains(UnixPathParameter.class)) {
                key.append(connectionParams.valueOf(UnixPathParameter.class).toString());
            } else {
                //  Missing path to the data base.
                return null;
            }
            
            return key.toString();
        }
    	
    	return null;
    }
}

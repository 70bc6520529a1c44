/*
 * Static helpers for the security code. One builds the per-cube resource map from the cube names
 * the provider reports and stores it on a profile. One checks the cached users of foreign
 * authenticators and logs the totals. Three route text through SecUser's mangle and demangle.
 */
package com.ibm.cubeservices.mdx.security;

import com.norbevia.cubics.providers.cubingservices.CSProvider;
import com.ibm.cubeservices.mdx.logger.LogCommon;

import java.util.concurrent.ConcurrentHashMap;

public class SecHelpers {
	/**
	 * Returns false and leaves the profile untouched when listing the deployed cubes throws.
	 * Otherwise it stores a map keyed by cube name, where a repeated name keeps only its last
	 * resource and no cubes gives an empty map.
	 */
	protected static boolean getCubeResources (SecCommon secCommon, SecProfile ssProfile) {
		boolean rc = false;
		ConcurrentHashMap<String,SecResource> resources = new ConcurrentHashMap<String,SecResource>();

		SecCommon.getCubics();
		String cubeNames[] = null;
		try {
			cubeNames = CSProvider.getDeployedCubeNames();
		}
		catch (Exception e) {
			SecCommon.getLog().print(90028);
			SecCommon.getLog().logStackTrace(e, "90028");
			return rc;
		}

		// create one resource for each cube deployed on the server
		for (int i=0; i<cubeNames.length; ++i) {
			SecResource resource = new SecResource(secCommon, SecInfo.CUBE_RES_TYPE, cubeNames[i]);
			resources.put(cubeNames[i], resource);
		}
		rc = true;

		ssProfile.setCubeResources(resources);
			
		return rc;
	}

	public static void validateCachedUsers(SecCommon secCommon) {
		if (!SecCommon.useServerCache()) {
			return;
		}
		
		SecProfile profile = SecCommon.getProfile();
		ConcurrentHashMap<String,SecAuthenticator> auths = profile.getAuthenticators();

		int numAuths = 0;
		int numValidUsers = 0;
		int numInvalidUsers = 0;

		for (SecAuthenticator auth : auths.values()) {
			int authType = auth.getType();
			
			// validate only FOREIGN authenticators user cache
			if (authType == SecInfo.FOREIGN_AUTHENTICATOR) {
				numAuths++;
				int numUsersInCache = 0;
				// Validation runs only when the authenticator has users; for example, 5 users with
				// 3 validated add 3 valid and 2 invalid.
				int numUsers = auth.numAuthenticatedUsers();
				if (numUsers > numUsersInCache) {
					numUsersInCache = auth.validateAuthenticatedUsers();
				}
				int numNotInCache = numUsers - numUsersInCache;

				numValidUsers += numUsersInCache;
				numInvalidUsers += numNotInCache;
			}
		}
		
		SecCommon.getLog().print(1108, numValidUsers, numInvalidUsers, numAuths); 
		
		return;
	}
				
	public static String save (String text) {
		return SecUser.mangle(text);
	}
	
	protected static String restore (String text) {
		return SecUser.demangle(text);
	}
	
	public static String xxx(String text) {
		
		return restore(text);
	}
}

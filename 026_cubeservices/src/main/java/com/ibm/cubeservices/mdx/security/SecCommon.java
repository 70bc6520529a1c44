/*
 * Keeps the process-wide security state in static fields: the security level, wakeup interval,
 * last status code, the current SecProfile and the SecMetaData used to load it. initialized()
 * reads the level and interval from the data source, builds a profile, loads cube resources, and
 * opens metadata to fill roles, users and authenticators. It then closes the metadata and keeps it
 * in oldMetaData. reinitialized() reopens that kept metadata against a fresh profile,
 * reinitializes sessions and per-cube security in start order, and only then swaps the profile in.
 * The authentication methods and cubeAccess read the current profile, and a SecCommon must be
 * constructed first because most static accessors dereference the shared Common it sets.
 */
package com.ibm.cubeservices.mdx.security;

import com.zalnenex.mdx.CubeException;
import com.norbevia.cubics.providers.cubingservices.CSBaseCube;
import com.norbevia.cubics.providers.cubingservices.CSCube;
import com.norbevia.cubics.providers.cubingservices.CSProvider;
import com.norbevia.xqe.runtree.olap.mdx.virtual.CSVirtualCube;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.DataSource;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.sapi.ICSCube;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SecCommon {
	/**
	 * Shared by every instance and overwritten by each constructor call; getCubics and getLog
	 * dereference it, so they fail until a SecCommon has been built.
	 */
	private static Common common = null;
	protected static Common getCommon() {
		return common;
	}
	protected static CSProvider getCubics() {
		return common.getCubics();
	}
	protected static LogCommon getLog() {
        return common.getLog();
    }
	/**
	 * Level meaning as used below: 0 inactive, 1 always, 2 per request, 3 per session.
	 * initialized() clamps any higher configured value to 3 and turns on serverCache.
	 */
	private static int secLevel = 0;
	private static boolean serverCache = false;
	public static final int SEC_INTERVAL_NOT_SET = 0;
	public static final int DEFAULT_SEC_INTERVAL = 3600;
	/**
	 * 0 means no wakeup; initialized() copies it from the data source and clears it again unless
	 * the server cache is on and at least one authenticator was loaded.
	 */
	private static long wakeupInterval = 0;
	private static int statusCode = 0;
	
	public static boolean isActive() { return secLevel > 0; }
    private static void setInactive() { secLevel = 0; }
	public static boolean secNever() { return secLevel == 0; }
	public static boolean secRequest() { return secLevel == 2; }
	public static boolean secSession() { return secLevel == 3; }
	public static boolean secAlways() { return secLevel == 1; }
	/**
	 * Only the request and session levels let cubeAccess remember read grants in the session.
	 */
	private static boolean useCache() { return secSession() || secRequest(); }
	protected static boolean useServerCache() { return serverCache; }
	public static boolean wakeupIsSet() { return wakeupInterval > 0; }
	public static long getWakeupInterval() { return wakeupInterval; }
	private static void setWakeupInterval(int timePeriod) { wakeupInterval = timePeriod; }
    public static int getErrCode() { return statusCode; }
    protected static void setErrCode(int p_statusCode) { statusCode = p_statusCode; }
    /**
     * Records the code, logs message 90126 with it and returns the current activity state, so
     * initialized() can return its result directly.
     */
    private boolean errExit(int code) {
    	setErrCode(code);
    	getLog();
		LogCommon.print(90126, code);
		return isActive();
    }

        
	
	private static boolean traceIt = false;
	public boolean traceEnabled() { return traceIt; }
	public void enableTrace() { traceIt = true; }
	public void disableTrace() { traceIt = false; }
    /**
     * Trace is reset to off first, so a missing data source leaves tracing disabled rather than
     * keeping an earlier setting.
     */
    private static void initTrace() {
    	DataSource ds = common.getDataSource();
    	traceIt = false;
    	if (ds != null) {
    		traceIt = ds.getSecSysTrace();
    	}
    }

    
	/**
	 * Non-null only while a load or reload is in progress; reinitialized() treats a non-null value
	 * as a reload already running and refuses to start.
	 */
	private static volatile SecMetaData metaData; // Current management copy of the security metadata
	/**
	 * The closed metadata from the last successful load, which reinitialized() reopens instead of
	 * building a new SecMetaData.
	 */
	private static SecMetaData oldMetaData; // Old management copy of security metadata 
	private static volatile SecProfile profile; // Current user access interface for security metadata

    protected static SecMetaData getMetaData() { return metaData; }
    protected static void setMetaData(SecMetaData p_metaData) { metaData = p_metaData; }
	
	protected static SecProfile getProfile() { return profile; }
	protected static void setProfile(SecProfile p_profile) { profile = p_profile; }
	/**
	 * Returns null when no profile is installed yet or the cube has no resource entry.
	 */
	public SecResource getCubeResource(String cubeName) {
		ConcurrentHashMap<String, SecResource> cubeResources = getCubeResources(null);
		if (cubeResources != null) {
			return cubeResources.get(cubeName);
		}
		return null;
	}
	/**
	 * A null prof selects the current profile, and null is returned if there is none. The setters
	 * and getters below dereference the current profile without that check, so they need one
	 * installed when passed null.
	 */
	protected static ConcurrentHashMap<String, SecResource> getCubeResources(SecProfile prof) {
		if (prof == null){
			if (profile == null) return null;
			return profile.getCubeResources();
		} else return prof.getCubeResources(); 
	}
	
	protected static void setCubeResources(ConcurrentHashMap<String, SecResource> p_resources, SecProfile prof) {
		if (prof == null) profile.setCubeResources(p_resources);
		else prof.setCubeResources(p_resources); 
	}
	protected static ConcurrentHashMap<String, SecRole> getRoles(SecProfile prof) {
		if (prof == null) return profile.getRoles();
		else return prof.getRoles();
	}
	protected static void setRoles(ConcurrentHashMap<String, SecRole> p_roles, SecProfile prof) {
		if (prof == null) profile.setRoles(p_roles);
		else prof.setRoles(p_roles);
	}
	protected static ConcurrentHashMap<String, SecUser> getUsers(SecProfile prof) {
		if (prof == null) return profile.getUsers();
		else return prof.getUsers();
	}
	protected static void setUsers(ConcurrentHashMap<String, SecUser> p_users, SecProfile prof) {
		if (prof == null) profile.setUsers(p_users);
		else prof.setUsers(p_users);
	}
	protected static ConcurrentHashMap<String, SecAuthenticator> getAuthenticators(SecProfile prof) {
		if (prof == null) return profile.getAuthenticators();
		else return prof.getAuthenticators();
	}
	protected static void setAuthenticators(ConcurrentHashMap<String, SecAuthenticator> p_auth, SecProfile prof) {
		if (prof == null) profile.setAuthenticators(p_auth);
		else prof.setAuthenticators(p_auth);
	}


	
	private SecCommon() {}
	/**
	 * Resets the shared error code, wakeup interval and kept metadata; secLevel and serverCache
	 * keep their previous values until initialized() runs.
	 */
	public SecCommon(Common gc) {
		common = gc;
		oldMetaData = null;
		setWakeupInterval(0);
		statusCode = 0;
	}	


	/**
	 * Returns true only when security is active and every loading step succeeded. Each failure
	 * path marks security inactive, sets a SecInfo status code and usually logs a server-specific
	 * message before returning false.
	 */
	public boolean initialized() {
        initTrace();
		DataSource ds = common.getDataSource();
		if (ds == null) return errExit(SecInfo.SECSYS_NO_DATASOURCE);
		try {
			secLevel = ds.getSecSysLevel();
		} catch (Exception e) {
			setInactive();
			return errExit(SecInfo.SECSYS_ACTIVE_PARAM_ERROR);
		}
		// For example, a configured level of 4 becomes session level 3 with the server cache
		// enabled.
		if (secLevel > 3) {
			secLevel = 3;
			serverCache = true;
		}
		// A level of 0 or below stops here with SECSYS_NOT_ACTIVATED, before any profile is built.
		if (!isActive()) {
			getLog();
			LogCommon.print(1000, common.getServerName());
			setErrCode(SecInfo.SECSYS_NOT_ACTIVATED);
			return isActive();
		}
		long timeInterval;
		try {
			// An unreadable interval falls back to DEFAULT_SEC_INTERVAL (3600) instead of failing
			// initialization.
			timeInterval = ds.getSecInterval();
		} catch (Exception e) {
			timeInterval = DEFAULT_SEC_INTERVAL;
		}
		wakeupInterval = timeInterval;
				
		// The profile is installed before loading, so the calls below that pass null read and
		// write this new profile.
		setProfile(new SecProfile(this));
		// if SecProfile ctor had a problem, then fail
		if (getProfile().getStatusCode() != 0) {
			setInactive();
			setErrCode(SecInfo.SECSYS_REPOSITORY_ERROR);
			return isActive();
		}
		if (!SecHelpers.getCubeResources(this, getProfile())) {
			setInactive();
			getLog();
			LogCommon.print(1001, common.getServerName());
			setErrCode(SecInfo.SECSYS_REPOSITORY_ERROR);
			return isActive();
		}
		
		
		setMetaData(new SecMetaData(this, getProfile()));
		if (getMetaData().getErrCode() != 0) {
			setInactive();
			getLog();
			LogCommon.print(1003, new Object[] {
				common.getServerName(), // { 0 }
				getMetaData().getErrCode(), // { 1 }
				getMetaData().getMDFactoryStatus()}); // { 2 }
			setErrCode(SecInfo.SECSYS_SEC_REPOSITORY_ERR);
			return isActive();
		}
		if (!getMetaData().open()) {
			setInactive();
			getLog();
			LogCommon.print(1004, new Object[] {
				common.getServerName(), // { 0 }
				getMetaData().getErrCode()}); // { 1 }
			setErrCode(SecInfo.SECSYS_SEC_REPOSITORY_OPEN_ERR);
			return isActive();
		}
		
		// Roles, users and authenticators start from empty maps on every load, and getResources
		// runs against these maps.
		setRoles(new ConcurrentHashMap<String, SecRole>(), null);
		setUsers(new ConcurrentHashMap<String, SecUser>(), null);
		setAuthenticators(new ConcurrentHashMap<String, SecAuthenticator>(), null);
		if (!getMetaData().getResources()) {
			setInactive();
			getLog();
			LogCommon.print(1007, new Object[] {
						common.getServerName(), // { 0 }
						getMetaData().getErrCode()}); // { 1 }	
			setErrCode(SecInfo.SECSYS_SEC_REPOSITORY_METADATA_ERR);
			return isActive();

		}
		
		// For example, an interval of 3600 survives only at configured level 4 or above with one
		// or more authenticators; at level 3 it drops to 0.
		if (wakeupIsSet()) {
			// wake up not possible in this configuration
			if (!useServerCache()) setWakeupInterval(0);
	
			// wake up not possible if we don't have any authenticators	
			if (getAuthenticators(null).size() == 0) setWakeupInterval(0);
		}
		getLog();
		LogCommon.print(1105, new Object[] {
				common.getServerName(), // { 0 }
				getWakeupInterval() }); // { 1 }
		// The count of secured cube resources is only used in the summary message 1067.
		int secured = 0;
		for (SecResource sr : getCubeResources(null).values()) {
			if (sr.isSecured()) ++secured;
		}
	
    	getLog();
    	LogCommon.print(1067, new Object[] {
    			common.getServerName(), // { 0 }
    			secured,
    			getCubeResources(null).size(),
    			getRoles(null).size(),
    			getUsers(null).size(),
    			getAuthenticators(null).size() });
		// Closing the metadata, keeping it for reinitialized() and nulling metaData marks the load
		// as finished; reinitialized() depends on metaData being null.
		getMetaData().close();
		oldMetaData = getMetaData();
		setMetaData(null);
		return isActive();


	}


	/**
	 * Builds everything on newProfile and installs it only after sessions are reinitialized, so
	 * each earlier failure returns false with the old profile still active. Returns true without
	 * changes when security is inactive or the new profile has no cube resources.
	 */
	public boolean reinitialized() {
		if (!isActive())
            return true;  // security not needed, so we're ready
		SecProfile newProfile = new SecProfile(this);

		if (!SecHelpers.getCubeResources(this, newProfile)) {
			getLog();
			LogCommon.print(1090, common.getServerName());
			return false;
		}
		if (getCubeResources(newProfile).size() == 0) {
			getLog();
			LogCommon.print(1091, common.getServerName());
			return true;
		}		
		SecMetaData newMetaData = oldMetaData;
		if (newMetaData == null) {
			getLog();
			LogCommon.print(1092, common.getServerName());
			return false;
		}
		// Code 24 in message 1093 marks a reload refused because metadata is still in use; code 25
		// below marks a failed lock.
		if (metaData != null) {
			getLog();
			LogCommon.print(1093, new Object[] {
					common.getServerName(), // { 0 }
					24 });	// { 1 }
			return false;
		}
		// metaData is published while the kept metadata is locked, and every later failure path
		// sets it back to null so the next reload is not blocked.
		if (!newMetaData.lock()) {
			getLog();
			LogCommon.print(1093, new Object[] {
					common.getServerName(), // { 0 }
					25 });	// { 1 }		
			return false;
		}
		metaData = newMetaData;
		newMetaData.unlock();
		if (!newMetaData.reopen(newProfile)) {
			metaData = null;
			getLog();
			LogCommon.print(1094, new Object[] {
					common.getServerName(), // { 0 }
					newMetaData.getErrCode()});
			return false;
		}
		setRoles(new ConcurrentHashMap<String, SecRole>(), newProfile);
		setUsers(new ConcurrentHashMap<String, SecUser>(), newProfile);
		setAuthenticators(new ConcurrentHashMap<String, SecAuthenticator>(), newProfile);
		if (!newMetaData.getResources()) {
			newMetaData.close();
			metaData = null;
			getLog();
			LogCommon.print(1095, new Object[] {
					common.getServerName(), // { 0 }
					newMetaData.getErrCode()}); // { 1 }
			return false;
		}

		CSProvider provider = common.getCubics();
		// Keys of a ConcurrentHashMap come in no fixed order, so the provider is asked for the
		// start order separately; the unordered list is still used for session initialization.
		Enumeration<String> cubeNameEnumeration = newProfile.getCubeResources().keys();
 
        ArrayList<String> cubeNameList = new ArrayList<String>();
        while (cubeNameEnumeration.hasMoreElements()) {
             cubeNameList.add(cubeNameEnumeration.nextElement());
        }
        String[] orderedCubes = null;
        try {
        	// If ordering fails, the metadata is closed and the reload stops before sessions or
        	// the profile change.
        	orderedCubes = CSProvider.getOrderedCubeListForStart(cubeNameList.toArray(new String[cubeNameList.size()]));
        }
        catch(Exception e) {
        	getLog();
        	LogCommon.print(90028);
			getLog();
			LogCommon.logStackTrace(e, "90028");
			newMetaData.close();
			metaData = null;
			return false;
        }
 
        List<CSCube> cubes = getCubes(provider, cubeNameList);
        
        Session session = common.getLocal();
        try{
			// Only InterruptedException is handled here; it closes the metadata and aborts the
			// reload.
			provider.initializeSession(session, cubes);
        }
        catch(InterruptedException e) {
        	getLog();
        	LogCommon.print(60000, e.toString());
			getLog();
			LogCommon.logStackTrace(e, "60000");
			newMetaData.close();
			metaData = null;
			return false;
        }

		// The new profile must be current before the per-cube security below is created, so those
		// objects are built from it.
		setProfile(newProfile);
		
		// Cubes are visited in start order; non-virtual cubes are cast to CSBaseCube and get a new
		// security manager and refresh date, virtual cubes initialize their virtual security.
		for (String cubeName : orderedCubes) {
			ICSCube cube = provider.getCSCube(cubeName);
			if (!cube.isVirtual()) {
				CSBaseCube csBaseCube = (CSBaseCube)cube;
				csBaseCube.createSecurityManager();
				csBaseCube.setRefreshDate(new Date());
			} else {
			    // After loading the new profile, create the virtual security manager
			    CSVirtualCube csVirtualCube = (CSVirtualCube)cube;
			    csVirtualCube.initializeVirtualSecurity();
			}		
		}		
		
		int secured = 0;
		for (SecResource sr : getCubeResources(newProfile).values()) {
			if (sr.isSecured()) {
				++secured;
			}
		}

		getLog();
		LogCommon.print(1096, new Object[] {
				common.getServerName(), // { 0 }
				secured,
				getCubeResources(newProfile).size(),
				getRoles(newProfile).size(),
				getUsers(newProfile).size(),
				getAuthenticators(newProfile).size() });
		
		// Same hand-off as in initialized(): the closed metadata is kept for the next reload and
		// metaData is cleared.
		newMetaData.close();
		oldMetaData = newMetaData;
		metaData = null;
		return true;
	}
	
	/**
	 * Casts each provider cube to CSCube, keeping the order of the given names.
	 */
	private static List<CSCube> getCubes(CSProvider provider, ArrayList<String> cubeNames){
		List<CSCube> cubes = new ArrayList<CSCube>();
        for(String cubeName:cubeNames){
        	CSCube cube = (CSCube) provider.getCube(cubeName);
        	cubes.add(cube);
        }
		return cubes;
	}

	/**
	 * Does nothing when security is already inactive; the metadata kept in oldMetaData is left as
	 * it is.
	 */
	public static void shutdown() {
		if (isActive()) {
			if (getMetaData() != null) {
				getMetaData().close();
				setMetaData(null);
			}
			setInactive();
			getLog();
			LogCommon.print(1040);
		}
	}
	/**
	 * Makes two passes over foreign authenticators only. The first accepts a cached password equal
	 * to the session password; the second asks each authenticator to authenticate the user,
	 * returning its type on the first success.
	 */
	private int authenticateTransientUser(String user) {
		ConcurrentHashMap<String, SecAuthenticator> auths = profile.getAuthenticators();
		Set<Map.Entry<String, SecAuthenticator>> authSet = auths.entrySet();

		for (Map.Entry<String, SecAuthenticator> ent : authSet) {
			String myAuthName = ent.getKey();	
			SecAuthenticator myAuth = ent.getValue();
			int myAuthType = myAuth.getType();
			if (myAuthType != SecInfo.FOREIGN_AUTHENTICATOR) continue;
			String pwd = myAuth.getCachedPWD(user);
			if (pwd != null && pwd.equals(getCommon().getLocal().getPassword())) {
				getLog();
				LogCommon.print(1080, new Object[] {
						user,
						myAuth.getFullName()});
				return myAuthType;
			}
		}
		// -6 is the result when no foreign authenticator is tried; it becomes 0 when no cubes are
		// deployed or the deployed-cube query throws.
		int state = -6;
		// If there was no cubes deployed, state is changed to 0
		try {
			getCubics();
			if (CSProvider.getDeployedCubeNames().length == 0) {
				state = 0;
			}
		} catch (Exception e) {
			state = 0;
		}
		// Because only foreign authenticators reach the failure branch, any failure sets state to
		// the negated FOREIGN_AUTHENTICATOR type, replacing -6 or 0.
		for (Map.Entry<String, SecAuthenticator> ent : authSet) {
			String myAuthName = ent.getKey();	
			SecAuthenticator myAuth = ent.getValue();
			int myAuthType = myAuth.getType();
			
			if (myAuthType != SecInfo.FOREIGN_AUTHENTICATOR) continue;
			if (myAuth.authenticated(user)) {
				getLog();
				LogCommon.print(1080, new Object[] {
						user,
						myAuth.getFullName()});
				return myAuthType;
			} else
				state = 0 - myAuthType; 

		}
		getLog();
		
		LogCommon.print(1079, user);
		return state;	
	}
	

    /**
     * A user known to the profile is checked through its own authenticator, unless that is the
     * anonymous authenticator. Such users and unknown users go to authenticateTransientUser; a
     * null user name gives -5.
     */
    public int authenticateUserConnection() {
        // returns 0 if security is inactive, the authenticator type on success, its negative on failure

        if (!isActive())
            return 0;  // if local security disabled, grant everything
		Session mySession = getCommon().getLocal();
		String myUser = mySession.getUserName();
		if (myUser == null) {
			// User must always be known on the local connection
			return -5;
		}
		ConcurrentHashMap<String, SecUser> myUsers = profile.getUsers();
		if (myUsers.containsKey(myUser)) {
			SecUser user = myUsers.get(myUser);
			SecAuthenticator myAuth = user.getAuthenticator();
			if (myAuth == profile.getAnonymousAuthenticator()) {
				return authenticateTransientUser(myUser);
			}
            if (user.authenticated()) {
			
				getLog();
				LogCommon.print(1080, new Object[] {
						myUser,
						myAuth.getFullName()});
			
				return myAuth.getType();
			} else {
			
				getLog();
				LogCommon.print(1079, myUser);
                return (-1 * myAuth.getType());
			}
		}
		return authenticateTransientUser(myUser);
	}

    /**
     * Only the profile's administrator can pass: -5 for a missing user name, -7 for any other
     * name, otherwise the administrator authenticator's type, negated if the local check fails.
     */
    public int authenticateAdminConnection() {
        // returns 0 if security is inactive, the authenticator type on success, a negative value on failure

        if (!isActive())
            return 0;  // if local security disabled, grant everything
        Session mySession = getCommon().getLocal();
        String myUser = mySession.getUserName();
        if (myUser == null) {
            return -5; 
        }
        SecUser user = profile.getAdministrator();
        String userName = user.getName();
        if (!userName.equals(myUser))
            return -7;    
        else {
            SecAuthenticator myAuth = profile.getAdministratorAuthenticator();
            if (user.authenticatedLocally()) {
                getLog();
                LogCommon.print(1080, new Object[] {
                        myUser,
                        myAuth.getFullName()});               
                return myAuth.getType();
            } else {              
                getLog();
                LogCommon.print(1079, myUser);
                return (-1 * myAuth.getType());
            }
        }
        
    }


    /**
     * Returns silently to grant access; any CubeException comes from the resource's own check.
     * Inactive security, unknown or unsecured cubes, admin, load-finishing or internal sessions,
     * and sessions without a user name are all granted.
     */
    public void cubeAccess(int accMode, String name) throws CubeException {
    	if (!isActive()) return;  // if local security is disabled, grant everything
		Session sess = null;
		SecResource cube = getCubeResources(null).get(name);
		if (cube == null) return;  // if local security on cube is disabled, grant everything
		if (!cube.isSecured()) return;
		sess = getCommon().getLocal();
		if (sess == null || sess.isAdmin() || sess.canFinishLoad() 
                || Common.isInternalUser(sess.getUserID())) return;  // if we have an admin or internal user session, grant everything
		String user = sess.getUserName();
		if (user == null) return;
		
		// Only access mode 0 is cached: at level 2 or 3, once a session passes the check for a
		// cube, later mode-0 requests for that cube skip the resource check.
		if (accMode == 0 && useCache() && sess.accessGranted(name)) return;  // cache
		
		cube.cubeAccess(accMode, user);
		if (accMode == 0 && useCache()) {
			sess.grantAccess(name);
		}
	}


}

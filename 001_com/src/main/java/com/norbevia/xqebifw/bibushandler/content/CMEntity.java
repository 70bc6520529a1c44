package com.norbevia.xqebifw.bibushandler.content;

import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.util.xml.XMLUtils;
import com.norbevia.xqebifw.bibushandler.content.Dispatcher.CMSessionViaDispatcher;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Per-user cache of content manager data. CMEntityPool drops it once it is invalid or has not been
 * accessed within the retain period, so each getter refreshes lastAccessedAt.
 */
public class CMEntity {
	private static final String SEARCHPATH_PREFIX = "/content/package[@name=";

	// volatile since it is read from other threads
	private volatile boolean valid;
	private final long creationTime;
	private volatile long lastAccessedAt;

	// maps ds name to ds
	// use concurrent hashmap, so it can be read
	// without locking on dsLock
	// It is used for concurrent access among multi thread of the same
	// user.
	private final ConcurrentHashMap<String, CMDataSource> dsCache = new ConcurrentHashMap<String, CMDataSource>();

	// maps package name to package
	private final Map<String, CMPackage> cmPackages = new HashMap<String, CMPackage>();

	private CMSession session;
	private final SessionCommand sessionCmd = new SessionCommand();
	private CMUser user;
	private Map<String, Set<String>> packageViews= new HashMap<String, Set<String>>();
	
	private final Lock dsLock = new ReentrantLock();
	
	public CMEntity() {
		valid = true;
		creationTime = System.currentTimeMillis();
		lastAccessedAt = creationTime;
	}

	/*
	 * Get DS will lock when try to create the DS.
	 * 
	 */
	public CMDataSource getDataSource(String name,IRequestEnvironment env) {
		lastAccessedAt = System.currentTimeMillis();
		CMDataSource ds = null;

		// First, see if the item is in the cache and return it if it is valid
		// (i.e. connected data sources, not failed ones)
		ds = dsCache.get(makeKey(env,name));
		// Double-checked lookup: the lock-free read serves the common hit, and the re-check under
		// dsLock stops two threads of one user creating the same data source twice.
		if (ds == null || ds.isConnectionFailed()) {

			// If datasource is valid in cache then return it.
			dsLock.lock();
			try {
				ds = dsCache.get(makeKey(env,name));
				if (ds != null && ds.isConnectionFailed() == false) {
					return ds;
				}
				
				// Not found in the cache or has a failed connection so create a new datasource and cache it
				ds = CMDataSource.create(name, this, env);
				dsCache.put(makeKey(env,name), ds);
			} finally {
				dsLock.unlock();
			}
			return ds;
		} else {
			return ds;
		}
	}

	public boolean isDataSourceCached(IRequestEnvironment env,String name) {
		dsLock.lock();
		try {
			return this.dsCache.containsKey(makeKey(env,name));
		} finally {
			dsLock.unlock();
		}
	}
	
	/**
	 * The session is created once and then reused; getSessionViaDispatcher replaces it
	 * unconditionally.
	 */
	public CMSession getSession(IRequestEnvironment env) {
		lastAccessedAt = System.currentTimeMillis();
		synchronized (this) {
			if (session == null) {
				session = CMSession.create(env);
			}
		}
		return session;
	}

	public CMSession getSessionViaDispatcher(IRequestEnvironment env, boolean needToGetGlobalParamsFromCM) {
		lastAccessedAt = System.currentTimeMillis();
		synchronized (this) {
			session = CMSessionViaDispatcher.create(env, needToGetGlobalParamsFromCM);
		}
		return session;
	}

	public SessionCommand getSessionCommand() {
		lastAccessedAt = System.currentTimeMillis();
		return sessionCmd;
	}

	public CMUser getUser(IRequestEnvironment env) {
		lastAccessedAt = System.currentTimeMillis();
		synchronized (this) {
			if (user == null) {
				user = CMUser.create(env);
			}
		}
		return user;
	}

	public CMPackage getPackage(String searchPath, IRequestEnvironment env) {
		String packageName = getPackageName(searchPath);
		synchronized (cmPackages) {
			CMPackage pkg = cmPackages.get(packageName);
			if (pkg == null) {
				pkg = CMPackage.create(packageName, env);
				cmPackages.put(packageName, pkg);
			}
			return pkg;
		}
	}

	
	//get package name for diff type of searchpath
	private static String getPackageName(String searchPath) {
		String modelXml = "model.xml";
		int noOfChars = modelXml.length();
		int i = searchPath.indexOf(modelXml);
		String packageName = null;
		if ((i != -1) && (i + noOfChars == searchPath.length())) {
			packageName = searchPath;
		} else {
			i = searchPath.lastIndexOf("/model");
			if (i == -1) {
				if (searchPath.startsWith(SEARCHPATH_PREFIX)) {
					packageName = searchPath;
				} else {
					packageName = SEARCHPATH_PREFIX + XMLUtils.xPathLiteral(searchPath) + "]";
				}
			} else {
				packageName = searchPath.substring(0, i);
			}
		}
		return packageName;
	}

	public long creationTime() {
		return creationTime;
	}

	public long lastAccessedAt() {
		return lastAccessedAt;
	}

	public void invalidate() {
		valid = false;
	}

	public void validate() {
		valid = true;
	}

	public boolean isValid() {
		return valid;
	}

	//Exposed for unit testing. They help avoid calls into the mock
	//content manager.
	public void setSession( CMSession mockSession ) {
		this.session = mockSession;
	}
	
	public void addPackage(String searchPath, CMPackage mockPackage) {
		String packageName = getPackageName(searchPath);
		synchronized (cmPackages) {
			cmPackages.put(packageName, mockPackage);
		}
	}

	/**
	 * Views are fetched once per package name and cached for the entity's lifetime; a null result
	 * is not cached, so it is fetched again next time.
	 */
	public Set<String> getPackageViews(IRequestEnvironment rEnv, String searchPath){
		Set<String> views = null;		
		
		synchronized(packageViews){
			
			String packageName = getPackageName(searchPath);
			views = packageViews.get(packageName);
			
			if (views == null){
				CMModel model = new CMModel(packageName);
				views = model.getViews(rEnv);
				packageViews.put(packageName, views); 
			}	
		}
		return views;
	}
	
	/**
	 * Adding the CAM passport separates cache entries for different passports under the same data
	 * source name; without a passport, only the name is used.
	 */
	private String makeKey(IRequestEnvironment env,String dsName) {
		if (null == env || null == env.getCAMPassport()) {
			return dsName;
		}
		return dsName.concat(env.getCAMPassport());
	}
}

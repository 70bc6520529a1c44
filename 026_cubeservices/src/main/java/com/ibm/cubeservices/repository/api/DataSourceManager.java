/*
 * Keeps relational data source settings (JDBC URL, user name, password) in two naming stores: the
 * local Context mContext, under "data" and "DWEDBResource", and a common repository whose
 * "DWEDBResource" property groups are rebuilt from database resources read through the shared
 * static DSFacade. New entries are bound only into mContext as PropertyMap objects named
 * "<name>.properties". Single reads try the common repository first and fall back to the local
 * store, while list methods merge both, so a local entry replaces a common one under the same key.
 * Every read of the common repository first refreshes it from a resource manager that is created
 * lazily, once, from the meta-DB properties. mContext and the repositories must be set through the
 * setters before use, since most methods dereference them directly.
 */
package com.ibm.cubeservices.repository.api;

import com.zalnenex.util.PropertyMap;
import com.ibm.cubeservices.mdx.common.AdminMessage;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.ILogAdapter;
import com.ibm.cubeservices.mdx.common.RelationalDataSource;
import com.ibm.datatools.dwe.dsfacade.DSFacade;
import com.ibm.datatools.dwe.jndiprovider.api.ContextContainer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class DataSourceManager { 

	/**
	 * Only tested for null, as a switch for local reads and listings; those reads themselves go
	 * through mContext.
	 */
	JNDIProvider mCSLocalRepository = null;
	com.ibm.datatools.dwe.jndiprovider.api.JNDIProvider mDWECommonRepository = null;
	// this dsfacade instance is used for the database repository
	private static final DSFacade dsFacade;
	/**
	 * Created by initDBResourceManager; while it is null the refresh methods do nothing.
	 */
	private Object dbResourceManager = null;
	/**
	 * Set before the manager is built, so creation is tried at most once even when it throws or
	 * leaves the manager null.
	 */
	private boolean bInitDBResourceManager = false;
	/**
	 * Null or empty properties mean no resource manager is ever created.
	 */
	private Properties mMetaDBProperties = null;

	/**
	 * Root context for local and "DWEDBResource" bindings; it must be set before any bind, local
	 * get, list or remove call.
	 */
	Context mContext = null;
	public static final String CSLOCALDATA_CONTEXT = "data";
	public static final String DWECOMMONDATA_CONTEXT = "DWEDBResource";
	
	
	private static final String PROP_DATASOURCE_TYPE   = "datasourcetype"; // Property for data source type   
	private static final String CSLOCALDATA = "csdata"; // Value for data source type
	private static final String DWECOMMONDATA = "dwecommondata"; // Value for data source type


	/**
	 * Nothing shown changes this, so save and remove messages are always logged.
	 */
	private boolean traceIt = true;
	private ILogAdapter logger;

	static {
		// Runs once per class load; the facade it reads is shared by every instance.
		Common.getInstance();
		dsFacade = Common.getDSFacade();
	}

	public boolean traceEnabled(){
		return traceIt;
	}

	public void setLogAdapter(ILogAdapter adapter){
		logger = adapter;
	}

	public void setCSLocalRepository(JNDIProvider csLocalRepos){
		mCSLocalRepository = csLocalRepos;
	}
	
	public void setCSLocalContext(Context context){
		mContext = context;
	}
	
	public void setDWECommonRepository(com.ibm.datatools.dwe.jndiprovider.api.JNDIProvider dweCommonRepos){
		mDWECommonRepository = dweCommonRepos;
	}

	protected com.ibm.datatools.dwe.jndiprovider.api.JNDIProvider getDWECommonRepository(){
		return mDWECommonRepository;
	}

	/**
	 * Only starts a repository whose context is not yet enabled, then fills it from the database
	 * resources; a refresh failure is caught so the start itself still succeeds.
	 */
	public void startDWECommonRepository() throws Exception{
		if (mDWECommonRepository != null) {
			if(!mDWECommonRepository.isContextEnabled())
			{
				mDWECommonRepository.start();
				try{
					refreshDWEDBResources();	
				}
				catch(Exception ex){
					
				}								
			}			
		}
	}

	public void bindRelDataSources(String dataname, Map params) throws NamingException{
		// new data goes into the CSLocal repository only
		bindCSLocalRelDataSources(dataname, params);
	}
	
	/**
	 * Writes into the local mContext under "DWEDBResource", not into the common repository object.
	 */
	public void bindACDataSources(String dataname, Map params) throws NamingException{
		bindACRelDataSources(dataname, params);
	}	

	/**
	 * Replaces the property group at "DWEDBResource/<name>" with params; the group name comes from
	 * the repository's trailing-context rule applied to the name.
	 */
	private void rebindDWECommonRelDataSources(String dataname, Map params) throws NamingException{
		String contextKey = DWECOMMONDATA_CONTEXT + "/" + dataname;	
		String propGroupName = mDWECommonRepository.getTrailingContextName(dataname);	
		mDWECommonRepository.rebindPropertyGroup(contextKey, propGroupName, params);
	}

	/**
	 * Creates "data" and "data/<name>" on first use, then rebinds so a second call overwrites the
	 * first; for name "sales" the entry is "data/sales/sales.properties".
	 */
	public void bindCSLocalRelDataSources(String dataname, Map params) throws NamingException{
		Context reldata = null; 
		Context mydata = null;
		try {
			reldata = (Context) mContext.lookup(CSLOCALDATA_CONTEXT);
		}
		catch (NameNotFoundException ne) {
			reldata = mContext.createSubcontext(CSLOCALDATA_CONTEXT);
		}

		try {
			mydata = (Context) reldata.lookup(dataname);
		}
		catch (NameNotFoundException ne) {
			mydata = reldata.createSubcontext(dataname);
		}

		PropertyMap paramsmap = new PropertyMap(params);
		mydata.rebind(dataname + ".properties", paramsmap);
        if(traceEnabled()) logOut(logger, AdminMessage.getMessage("SAVED_REL_DATASRC", dataname));
	}

	/**
	 * Same layout as the local bind, but rooted at "DWEDBResource" in mContext.
	 */
	public void bindACRelDataSources(String dataname, Map params) throws NamingException{
		Context reldata = null;
		Context mydata = null;
		try {
			reldata = (Context) mContext.lookup(DWECOMMONDATA_CONTEXT);
		}
		catch (NameNotFoundException ne) {
			reldata = mContext.createSubcontext(DWECOMMONDATA_CONTEXT);
		}
		
		try {
			mydata = (Context) reldata.lookup(dataname);
		}
		catch (NameNotFoundException ne) {
			mydata = reldata.createSubcontext(dataname);
		}

        PropertyMap paramsmap = new PropertyMap(params);
        mydata.rebind(dataname + ".properties", paramsmap);
        if(traceEnabled()) logOut(logger, AdminMessage.getMessage("SAVED_REL_DATASRC", dataname));
	    
	}

	/**
	 * Uses the common result unless it is null or empty; returns null when neither repository is
	 * set. A NamingException from the common read propagates and skips the local fallback.
	 */
	public Map getRelDataSource(String dataname) throws NamingException{
	Map relDataMap = null;

	if (mDWECommonRepository != null){
		relDataMap = getDWECommonRelDataSource(dataname);
	}
	if (relDataMap == null || relDataMap.size() == 0){
		if (mCSLocalRepository != null){
			relDataMap = getCSLocalRelDataSource(dataname);
		}
	}
	
	return relDataMap;
	}

	/**
	 * A missing source yields an empty map rather than null; otherwise the result holds only
	 * JDBC_URL, USERNAME and PASSWORD.
	 */
	public Map getDWECommonRelDataSource(String dataname) throws NamingException {
		Map reposMap = getDWEDataSourceMap(dataname);
		//if data source doesn't exist, never mind
		if (reposMap.size() == 0){
			return reposMap;
		}
		PropertyMap datamap = composeCSFromDWEMap(reposMap);
		return datamap;
	}
	
	/**
	 * A plain lookup of the path the bind methods use, so a missing name surfaces as a
	 * NamingException.
	 */
	public Map getCSLocalRelDataSource(String dataname) throws NamingException{
		Map datamap = null;
		String datakey = CSLOCALDATA_CONTEXT + "/" + dataname + "/" + dataname + ".properties";
		datamap = (Map)mContext.lookup(datakey);
		
		return datamap;
	}
	
	/**
	 * Removes only from the local store; common entries are removed with
	 * removeDWECommonRelDataSource.
	 */
	public void removeRelDataSource(String dataname) throws NamingException{		
		removeCSLocalRelDataSource(dataname);
	}

	/**
	 * Removes the whole "DWEDBResource/<name>" context, not just its property group.
	 */
	public void removeDWECommonRelDataSource(String dataname) throws NamingException{
		String contextKey = DWECOMMONDATA_CONTEXT + "/" + dataname;	
		String propGroupName = mDWECommonRepository.getTrailingContextName(dataname);	
		mDWECommonRepository.removeContext(contextKey);
	}

	/**
	 * The properties entry is unbound first because a JNDI Context must be empty before
	 * destroySubcontext can remove it.
	 */
	public void removeCSLocalRelDataSource(String dataname) throws NamingException{
		Context dataContext = null;
		String mydataName = CSLOCALDATA_CONTEXT + "/" + dataname;
		dataContext = (Context) mContext.lookup(mydataName);
		String datakey = dataname + ".properties";
		dataContext.unbind(datakey);
		mContext.destroySubcontext(mydataName);
        if(traceEnabled()) logOut(logger, AdminMessage.getMessage("REMOVED_REL_DATASRC", dataname));		
	}
	
	/**
	 * Common entries go in first, so a local entry with the same key overwrites it.
	 */
	public HashMap getAllRelDataSources() throws NamingException{
		HashMap relDataMap = new HashMap();
		if (mDWECommonRepository != null){
			HashMap commonRelDataMap = getDWECommonAllRelDataSources();
			if (commonRelDataMap != null && commonRelDataMap.size()>0){
				relDataMap.putAll(commonRelDataMap);
			}
		}
		if (mCSLocalRepository != null){
			HashMap csLocalRelDataMap = getCSLocalAllRelDataSources();
			if (csLocalRelDataMap != null && csLocalRelDataMap.size()>0){
				relDataMap.putAll(csLocalRelDataMap);
			}
		}
		return relDataMap;
	}

	/**
	 * Refreshes all resources first, then returns converted maps keyed by each subcontext's
	 * context key; a missing root gives an empty map, other naming errors are rethrown, and
	 * subcontexts with no property group under their trailing name are skipped.
	 */
	public HashMap getDWECommonAllRelDataSources() throws NamingException{
	//by default we want db resources be kept reasonably up to date
	   
	    try {
			refreshDWEDBResources();	
		}
		catch(Exception ex){
			
		}		
		HashMap relDataSourceMap = null;
		String contextKey = DWECOMMONDATA_CONTEXT;
		Context commonContext = null;
		try{
			commonContext = mDWECommonRepository.getContext(contextKey);
		}catch(NamingException ne){
			// if the DWE context does not exist, return an empty map
			if (ne instanceof NameNotFoundException)
				return new HashMap();
			else
				throw ne;
		}
		
		if (commonContext == null) return new HashMap();
		
		relDataSourceMap = new HashMap();
		ArrayList contextList = mDWECommonRepository.getContextContainerList(contextKey);
		Iterator ctxiter = contextList.iterator();
		while (ctxiter.hasNext()){
			ContextContainer currentContext = (ContextContainer) ctxiter.next();
			String subcontextKey = currentContext.getContextKey();
			String propGroupName = mDWECommonRepository.getTrailingContextName(subcontextKey);	     
			Map<String, String> propGroupMap = currentContext.getPropertyGroupMapByName(propGroupName);
			if (propGroupMap == null) continue;
			PropertyMap datamap = composeCSFromDWEMap(propGroupMap);
			relDataSourceMap.put(subcontextKey, datamap);			
		}
		return relDataSourceMap;
	}
	
	/**
	 * Only children whose class name is exactly "javax.naming.Context" or "java.util.Map" are
	 * read; each maps its bare name to the bound properties map.
	 */
	public HashMap getCSLocalAllRelDataSources() throws NamingException{
		NamingEnumeration items = null;
		HashMap relDataSourceMap = null;

		try {
			items = mContext.list(CSLOCALDATA_CONTEXT);
		}
		catch (NamingException ne){
			if (ne instanceof NameNotFoundException) return new HashMap();
			else throw ne;
		}
		assert(items != null);

		relDataSourceMap = new HashMap();

		while(items.hasMore()){
			NameClassPair pair = (NameClassPair)items.next();
			if(pair.getClassName().equals("javax.naming.Context")|| 
					pair.getClassName().equals("java.util.Map")){
				String contextName = CSLOCALDATA_CONTEXT + "/" + pair.getName() + "/" +
				pair.getName()+".properties";
				Map map = (Map)mContext.lookup(contextName);
				relDataSourceMap.put(pair.getName(), map);
			}
		}
		return relDataSourceMap;
	}
	
	/**
	 * Same walk as the local listing but over "DWEDBResource" in mContext, keeping each bound
	 * value as a raw Object.
	 */
	public HashMap getOldACRelDataSources() throws NamingException{
		NamingEnumeration items = null;
	    HashMap relDataSourceMap = null;
		
	    try {
			items = mContext.list(DWECOMMONDATA_CONTEXT);
		}
		catch (NamingException ne){
			if (ne instanceof NameNotFoundException) return new HashMap();
		    else throw ne;
		}
		assert(items != null);
		
		relDataSourceMap = new HashMap();
		
		while(items.hasMore()){
			NameClassPair pair = (NameClassPair)items.next();
		    if(pair.getClassName().equals("javax.naming.Context") || pair.getClassName().equals("java.util.Map")){
	            String contextName = DWECOMMONDATA_CONTEXT + "/" + pair.getName() + "/" + pair.getName()+".properties";
		        Object obj = mContext.lookup(contextName);
	            relDataSourceMap.put(pair.getName(), obj);
		    }
		}
			return relDataSourceMap;
	}

	/**
	 * Values are lists of [name, properties] pairs grouped by URL; putAll replaces whole lists, so
	 * when a URL exists in both stores only the local list remains.
	 */
	public HashMap getAllRelDataSourcesHashedByURL() throws NamingException{
		HashMap relDataMap = new HashMap();
		if (mDWECommonRepository != null){
			HashMap commonRelDataMap = getDWEDataSourcesByURL();
			if (commonRelDataMap != null && commonRelDataMap.size()>0){
				relDataMap.putAll(commonRelDataMap);
			}
		}
		if (mCSLocalRepository != null){
			HashMap csLocalRelDataMap = getCSDataSourcesByURL();
			if (csLocalRelDataMap != null && csLocalRelDataMap.size()>0){
				relDataMap.putAll(csLocalRelDataMap);
			}
		}
		return relDataMap;
	}

	private HashMap getDWEDataSourcesByURL() throws NamingException{
		HashMap relDataSourceMap = new HashMap();
		// This call also refreshes every resource from the resource manager before reading.
		Iterator iter = getDWECommonAllRelDataSources().entrySet().iterator();
		while (iter.hasNext()){
			Map.Entry entry = (Map.Entry) iter.next();
			Map map = (Map) entry.getValue();
			ArrayList datasources = new ArrayList();
			datasources.add(entry.getKey());
			datasources.add(map);
			// The URL here was built by composeCSFromDWEMap; a null URL groups entries under the
			// HashMap's null key.
			String jdbcurl = (String) map.get("JDBC_URL");
			ArrayList list;
			// Get-or-create: an existing list is extended, and putting it back again is harmless.
			if((list = (ArrayList)relDataSourceMap.get(jdbcurl)) == null) {
				list = new ArrayList();
			}
			list.add(datasources);
			relDataSourceMap.put(jdbcurl, list);
		}
		return relDataSourceMap;
	}

	public HashMap getCSDataSourcesByURL() throws NamingException{

		NamingEnumeration items = null;
		HashMap relDataSourceMap = null;

		try {
			items = mContext.list(CSLOCALDATA_CONTEXT);
		}
		catch (NamingException ne){
			if (ne instanceof NameNotFoundException) return new HashMap();
			else throw ne;
		}
		assert(items != null);

		relDataSourceMap = new HashMap();

		while(items.hasMore()){
			NameClassPair pair = (NameClassPair)items.next();
			// entries are grouped into lists keyed by their JDBC URL
			if(pair.getClassName().equals("javax.naming.Context")|| 
					pair.getClassName().equals("java.util.Map")){
				// This lookup uses "data/<name>/<name>.properties", the name used when binding.
				String contextName = CSLOCALDATA_CONTEXT + "/" + pair.getName() + "/" +
				pair.getName() + ".properties";
				Map map = (Map)mContext.lookup(contextName);
				ArrayList datasources = new ArrayList();
				datasources.add(pair.getName());
		    	datasources.add(map);
				
				// The URL is taken through RelationalDataSource from the bound map, not read from
				// a fixed key as the common listing does.
				RelationalDataSource relsource = new RelationalDataSource(map);
				String jdbcurl = relsource.getJDBCUrl();
				
				ArrayList list;
				if((list = (ArrayList)relDataSourceMap.get(jdbcurl)) == null) {
					list = new ArrayList();
				}
				list.add(datasources);
				relDataSourceMap.put(jdbcurl, list);
			}
		}
		return relDataSourceMap;
	}

	/**
	 * Renames userid and password to USERNAME and PASSWORD and always builds the full URL without
	 * localhost substitution.
	 */
	private PropertyMap composeCSFromDWEMap(Map<String, String> reposMap){
		PropertyMap datamap = new PropertyMap();
		String username = reposMap.get("userid");
		String password = reposMap.get("password");
		String dbURL = getDataSourceURL(reposMap, true, false);
		datamap.put("JDBC_URL", dbURL);
		datamap.put("USERNAME", username);
		datamap.put("PASSWORD", password);
		return datamap;
	}
	
	private String getDataSourceURL(Map<String, String> reposMap, boolean fullURL, boolean convertLocalhost){
		String dbName = reposMap.get("dbname");
		String hostName = reposMap.get("hostname");
		String port = reposMap.get("port");
		String driverType = reposMap.get("drivertype");

    	if(convertLocalhost && "localhost".equalsIgnoreCase(hostName)) {
    		try {
    			InetAddress machineAddr = InetAddress.getLocalHost();
    			hostName = machineAddr.getCanonicalHostName();
    		} catch (UnknownHostException uhe){
    			return null;
    		}
    	}
		String dbURL = "";
		if (!fullURL){
			if ("2".equals(driverType)){
				dbURL = dbName;
			}
			else {
				dbURL = hostName + "." + port + "." + dbName;
			}
		}
		else {
			if ("2".equals(driverType)){
				dbURL = "jdbc:db2:" + dbName;
			}
			else {
				dbURL = "jdbc:db2://" + hostName + ":" + port + "/" + dbName;
			}
		}
		return dbURL;
	}
	
	/**
	 * Refreshes just this resource first, ignoring failures; any NamingException from getContext,
	 * a null context, or a missing group gives an empty PropertyMap, so callers test size instead
	 * of null. mDWECommonRepository must be non-null.
	 */
	public Map getDWEDataSourceMap(String dataname) throws NamingException{
	try {
			refreshDWEDBResource(dataname);	
		}
		catch(Exception ex){
			
		}
		Map reposMap = null;
		String contextKey = DWECOMMONDATA_CONTEXT + "/" + dataname;
		String propGroupName = mDWECommonRepository.getTrailingContextName(dataname);
		String datakey = contextKey + "/" + propGroupName;
		Context commonContext = null;
		try{
			commonContext = mDWECommonRepository.getContext(contextKey);
		}catch(NamingException ne){
			return new PropertyMap();
		}
		
		if (commonContext == null) return new PropertyMap();
		reposMap = mDWECommonRepository.getPropertyGroup(contextKey, propGroupName);

		if (reposMap == null) return new PropertyMap();
		return reposMap;		
	}


	//get simple url from DWE DB 
	public String getDWEDataSourceSimpleURL(String dataname) throws NamingException {
		// An empty map gives ""; otherwise the short form with localhost replaced by the canonical
		// host name, which can be null.
		Map reposMap = getDWEDataSourceMap(dataname);
		String simpleURL = "";
		if (reposMap.size() == 0) return simpleURL;
		simpleURL = getDataSourceURL(reposMap, false, true);
		return simpleURL;
	}
	
	public String getDWEDataSourceFullURL(String dataname) throws NamingException {
		// Like the simple form but yields the full JDBC URL.
		Map reposMap = getDWEDataSourceMap(dataname);
		String simpleURL = "";
		if (reposMap.size() == 0) return simpleURL;
		simpleURL = getDataSourceURL(reposMap, true, true);
		return simpleURL;
	}

	/**
	 * A NamingException from either store counts as absent; only a non-null, non-empty map counts
	 * as present.
	 */
	public boolean isRelDataSourcePresent(String dataname){
		Map datamap = null;
		boolean found = false;

		try{
			datamap = getRelDataSource(dataname);
		}
		catch(NamingException ne){
			found = false;
		}

		if(datamap != null && datamap.size() > 0){
			found = true;
		}
		return found;
	}

	/**
	 * Falls back to standard output when no adapter has been set.
	 */
	private static void logOut(ILogAdapter logger, String s){
		if (logger != null){
			logger.printOut(s);
		}
		else{
			System.out.println(s); 
		}
	}
	/**
	 * For each resource, rebuilds its property map and rebinds it under the facade's resource id,
	 * replacing earlier values.
	 */
	public void refreshDWEDBResources() throws Exception {
		if ( !bInitDBResourceManager && dbResourceManager == null)
			initDBResourceManager();
		if (dbResourceManager != null){
			Collection dbResources = dsFacade.getAllResources(dbResourceManager);
			Iterator itr = dbResources.iterator();
			while (itr.hasNext()){
				Object dbres = itr.next();
				String resourceId = dsFacade.getResourceId(dbres);	
				Map<String, String> propGroupMap = composeDWEMapFromDBResource(dbres);
				this.rebindDWECommonRelDataSources(resourceId,propGroupMap);
			}
		}
	}
	
	/**
	 * Rebinds under the id the facade reports for the fetched resource, not the id passed in.
	 */
	private void refreshDWEDBResource(String resourceId) throws Exception{
		if ( !bInitDBResourceManager && dbResourceManager == null)
			initDBResourceManager();
		if  (dbResourceManager != null){
				Object dbres = dsFacade.getResource(dbResourceManager, resourceId);
				String dbResourceId = dsFacade.getResourceId(dbres);	
				Map<String, String> propGroupMap = composeDWEMapFromDBResource(dbres);
				this.rebindDWECommonRelDataSources(dbResourceId,propGroupMap);
		}	
	}

	public void setMetaDBProperties(Properties props){
		mMetaDBProperties = props;
	}
	
	/**
	 * The flag is set first so that a failing or skipped creation is not retried.
	 */
	private void initDBResourceManager() throws Exception{
		bInitDBResourceManager = true;
		if (mMetaDBProperties != null && !mMetaDBProperties.isEmpty())
			dbResourceManager = dsFacade.getStandAloneDBResourceManager(mMetaDBProperties);
	}

	/**
	 * Builds the repository map (dbname, userid, password, drivertype, hostname, port) that
	 * getDataSourceURL reads back; host and port are cut from the URL between the prefix, the
	 * first ':' and the first '/'.
	 */
	private Map<String, String> composeDWEMapFromDBResource(Object dbres){
		Map<String,String> dwemap = new HashMap<String,String>();
		dwemap.put("dbname",dsFacade.getDbName(dbres));
		// user ID
		dwemap.put("userid", dsFacade.getUser(dbres));
		// password
		dwemap.put("password",dsFacade.getPassword(dbres));
		// URL is of the form jdbc:db2://host:port/dbname or jdbc:db2:dbalias
		String url = dsFacade.getDbURL(dbres);
		String dbInURL = "";
		// Checked before the shorter "jdbc:db2:" prefix, which also matches these URLs; reversing
		// the order would mark them driver type "2" with no host or port.
		if (url.startsWith("jdbc:db2://")){
			// remove the useless part
			dwemap.put("drivertype", "4");
			url = url.replace("jdbc:db2://", "");
			int colon = url.indexOf(":");
			int slash = url.indexOf("/");
			if (colon != -1){
				// hostname follows here
				dwemap.put("hostname", url.substring(0, colon));
				if (slash != -1){
					// port follows here
					dwemap.put("port", url.substring(colon+1, slash));
	
					// A name is read only when characters follow the slash.
					if (slash+1 < url.length()){
						// Searching from the slash stops the name at any trailing ":"-separated
						// options; "host1:50000/SAMPLE:opts" gives host "host1", port "50000",
						// name "SAMPLE".
						int colon2 = url.indexOf(":", slash);
						if (colon2 != -1){
							dbInURL = url.substring(slash+1, colon2);
						}
						else{
							dbInURL = url.substring(slash+1);
						}
					}
				}
			}

		}
		// informix
		else if (url.startsWith("jdbc:informix-sqli://")){
			// remove the useless part
			dwemap.put("drivertype", "4");
			url = url.replace("jdbc:informix-sqli://", "");
			int colon = url.indexOf(":");
			int slash = url.indexOf("/");
			if (colon != -1){
				// hostname follows here
				dwemap.put("hostname", url.substring(0, colon));
				if (slash != -1){
					// port follows here
					dwemap.put("port", url.substring(colon+1, slash));
				}
			}

		}
		else if (url.startsWith("jdbc:db2:")){
			// nothing to do if driver type is 2
			dwemap.put("drivertype", "2");
		}

		String dbVendor = dsFacade.getDbVendor(dbres);
		// The parsed URL name wins only for vendors starting with "DB2Z" that gave a non-empty
		// name; every other case uses the facade's database name.
		if (dbVendor.startsWith("DB2Z") && dbInURL.length()>0){
			dwemap.put("dbname",dbInURL);
		}
		else{
			dwemap.put("dbname",dsFacade.getDbName(dbres));
		}
			
		return dwemap;
	}

}

/*
 * Builds repository managers for four repositories that share one connection provider type. Each
 * factory method creates a new RepositoryManagerImpl on every call, passing a fixed type id that
 * picks that repository's serialization definition.
 */
package com.ibm.datatools.common.proprepos.config;

import com.ibm.datatools.common.proprepos.config.impl.RepositoryManagerImpl;
import com.ibm.datatools.common.providers.ISQLConnectionProvider;

public class RepositoryUtils {
	
	/**
	 * These ids must match the switch cases in
	 * RepositoryManagerImpl.setupCurrentSerilizationDefinition, because any other value leaves the
	 * manager with a null serialization definition.
	 */
	public static final int CONFIG_REPOS_MGR_ID = 0;
	public static final int DBRES_REPOS_MGR_ID = 1;
	public static final int DBDRIVER_REPOS_MGR_ID = 2;
	public static final int SYSRES_REPOS_MGR_ID = 3;
	
	
	
	/**
	 * The provider is stored without being checked, so a null provider is only reported on
	 * standard output when the manager is built.
	 */
	public static RepositoryManager getConfigRepositoryManager(ISQLConnectionProvider connProvider){
		RepositoryManagerImpl resMgr = new RepositoryManagerImpl(CONFIG_REPOS_MGR_ID, connProvider);
		
		return resMgr;
	}
	
	public static RepositoryManager getDBResRepositoryManager(ISQLConnectionProvider connProvider){
		RepositoryManagerImpl resMgr = new RepositoryManagerImpl(DBRES_REPOS_MGR_ID, connProvider);
		
		return resMgr;
	}
	
public static RepositoryManager getSysResRepositoryManager(ISQLConnectionProvider connProvider){
		
		RepositoryManagerImpl resMgr = new RepositoryManagerImpl(SYSRES_REPOS_MGR_ID, connProvider);
		
		return resMgr;
	}

	public static RepositoryManager getDBDriverRepositoryManager(ISQLConnectionProvider connProvider){
		RepositoryManagerImpl resMgr = new RepositoryManagerImpl(DBDRIVER_REPOS_MGR_ID, connProvider);
		
		return resMgr;
	}
}

/*
 * Names the classpath location of the repository schema SQL script, and gives one probe query for
 * each of the four repository schemas.
 */
package com.ibm.datatools.common.proprepos.config;

public class RepositoryConstants {

	public static String REPOSITORY_SCHEMA_BUNDLE_NAME = "com.ibm.datatools.common.proprepos";
	
	public static String REPOSITORY_SCHEMA_PREFIX = "/com/ibm/datatools/common/proprepos/schema/";

	public static String REPOSITORY_SCHEMA_FILENAME = "config_repos.sql";

	/**
	 * Each query has the condition 1 > 2, which is always false, so it returns no rows; running
	 * one only shows that the named table can be queried.
	 */
	public static String[] REPOSITORY_SCHEMA_QUERIES = {"SELECT 1 FROM COM_CONFIG.COMCOMPONENT WHERE 1 > 2", 
														"SELECT 1 FROM DB_RES.DBRSCOMPONENT WHERE 1 > 2",
														"SELECT 1 FROM DBDRV_RES.DBDVCOMPONENT WHERE 1 > 2", 
														"SELECT 1 FROM SYS_RES.SYSCOMPONENT WHERE 1 > 2"
			};

}

/*
 * String labels shared by the Siebel connection code, mostly used to build underscore-separated
 * debug messages such as the class name followed by _connect and then label:value pairs.
 */
package com.norbevia.xqe.data.providers.relational.erp.siebel;

public class SiebelConstants {
	public final static String UNDERSCORE = "_";
	public static final String COLON = ":";
	public final static String RUNLOCALE = "runLocale";
	public final static String CONNECT_METHOD = "connect";
	public final static String SIEBELURL = "siebelURL";
	public final static String USERID = "userId";
	/**
	 * Label under which the connect debug log prints the password's hashCode in place of the
	 * password itself.
	 */
	public final static String PWDHASHCODE = "password-hash-code";
	public final static String CONNSTR = "connectionString";
	public final static String COLLATIONNAME = "collationName";
	public final static String COLLATIONLEVEL = "collationLevel";
	public final static String CHARSETNAME = "charsetName";
	public final static String RETRYCOUNT = "retryCount";
	public final static String RETRYDELAY = "retryDelay";
	public final static String ADVPARAMETERS = "advancedParameters";
	public static final String TESTCONNECTION = "testConnection";
	public static final String CMDATASOURCE = "CMDatasourceName";
	public static final String PARSESQL_METHOD = "parseSQL";
	public static final String SQL = "SQL";
	public static final String NODEDUMP = "nodeDump";
	

}

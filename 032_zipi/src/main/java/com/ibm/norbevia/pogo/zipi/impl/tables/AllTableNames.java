/*
 * Holds the mutable base names of the database tables, and setIPA switches every one to an
 * IPA_-prefixed name. Table classes copy these names into their own TABLE_NAME fields when they
 * initialize, so the switch only reaches classes loaded after it.
 */
package com.ibm.norbevia.pogo.zipi.impl.tables;

public class AllTableNames {
	public static final String	IPA_SUFFIX 		= "IPA_";
	
	public static String COGDATES           = "COGDATES";
	public static String COGTIMES           = "COGTIMES";
	public static String CUBE_REQ           = "CUBE_REQ";
	public static String LOGRECORDS         = "LOGRECORDS";
	public static String RECORDETAILS       = "RECORDETAILS";
	public static String REPORT_REQ         = "REPORT_REQ";
	public static String SERVERS            = "SERVERS";
	public static String USERS              = "USERS";
	public static String BUCKETS            = "BUCKETS";
	public static String ACTIVITY_ACTIONS   = "ACTIVITY_ACTIONS";
	 
	/**
	 * Prepends rather than appends, so USERS becomes IPA_USERS; each further call prepends again.
	 */
	public static void setIPA( ){
		COGDATES          	= IPA_SUFFIX+	COGDATES;
		COGTIMES           	= IPA_SUFFIX+	COGTIMES;
		CUBE_REQ           	= IPA_SUFFIX+	CUBE_REQ;
		LOGRECORDS        	= IPA_SUFFIX+	LOGRECORDS;
		RECORDETAILS       	= IPA_SUFFIX+	RECORDETAILS;
		REPORT_REQ      	= IPA_SUFFIX+	REPORT_REQ;
		SERVERS            	= IPA_SUFFIX+	SERVERS;
		USERS             	= IPA_SUFFIX+	USERS;
		BUCKETS            	= IPA_SUFFIX+	BUCKETS;
		ACTIVITY_ACTIONS  	= IPA_SUFFIX+	ACTIVITY_ACTIONS ;
	}

}

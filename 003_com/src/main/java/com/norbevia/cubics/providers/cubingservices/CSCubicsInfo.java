package com.norbevia.cubics.providers.cubingservices;

/**
 * this class contains common constants
 * for Cubing Services CubeSystem 
 */
public class CSCubicsInfo 
{
	public static final String CUBICS_PROVIDER_NAME = "com.norbevia.cubics.providers.cubingservices.CSProvider";
	public static final String CUB_CATALOG_KEY = "Profile";
	public static final String CS_CATALOG_NAME = "Cubing Services";
	/**
	 * Fixed schema id string used for the Cubing Services provider.
	 */
	public static final String HARDWIRED_SCHEMA_ID="MDX.CUBEHOST.EXAMPLE.60000.MYTEST";
	/*
	 * Error Ids used to make sure CUBSYS is ready
	 * before any session use is made
	 */
	public static final int CUBSYS_OK = 0;
	public static final int CUBSYS_NO_LDAP = 1;
	public static final int CUBSYS_INIT_XQESERVICE_ERROR = 2;
}

package com.ibm.bi.qs.common.util;

public class QueryServiceGlobalConstants {

	/**
	 * System property "SERVICE_PREFIX"; its presence marks a data as a service environment.
	 */
	public static final String SERVICE_PREFIX_ENV = "SERVICE_PREFIX";

}

/*
 * Reports whether the SERVICE_PREFIX system property exists, regardless of its value.
 */
package com.ibm.bi.qs.common.util;

public abstract class DAASUtils {

	public static boolean isDAAS() {
		// Checks presence only, so even an empty value returns true.
		return System.getProperties().containsKey(QueryServiceGlobalConstants.SERVICE_PREFIX_ENV);
	}
}

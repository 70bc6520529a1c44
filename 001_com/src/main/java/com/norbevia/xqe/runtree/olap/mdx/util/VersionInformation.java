/*
 * Reports a version as four fixed strings from static methods that keep no state, so callers may
 * call them in any order.
 */
package com.norbevia.xqe.runtree.olap.mdx.util;

/*********************************************
 * VersionInformation
 *
 * Class containing the current QueryService version information
 *
 ********************************************/

public class VersionInformation {
	/**
	 * Shared by minorVersion and revision, so changing it changes both values.
	 */
	private static final String NUMBER_0 = "0";

	public static String majorVersion() {
		return "2";
	}

	public static String minorVersion() {
		return NUMBER_0;
	}

	public static String revision() {
		return NUMBER_0;
	}
	
	public static String buildId() {
		return "482";
	}
}

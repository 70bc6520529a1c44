package com.ibm.cubeservices.mdx.common;

/**
 * Values stamped into the cube server at build time: the build number is the implementation
 * version in the manifest of the archive the server classes come from ("0" when they do not come
 * from a built archive).
 */
public class ExternConst {

	public static String getBuildNumber() {
		Package p = ExternConst.class.getPackage();
		// A null package, or a missing or empty version, gives "0".
		String version = p == null ? null : p.getImplementationVersion();
		return version == null || version.length() == 0 ? "0" : version;
	}
}

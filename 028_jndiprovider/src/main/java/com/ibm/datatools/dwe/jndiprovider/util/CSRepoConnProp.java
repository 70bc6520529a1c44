package com.ibm.datatools.dwe.jndiprovider.util;

import java.io.File;

/**
 * The cube servers' repository connection settings: the repository entry of cubeserver.xml in
 * the directory the system property cubingservices_home names.
 */
public class CSRepoConnProp {
	public static final String PROP_CUBESERVER_HOME = "cubingservices_home";
	public static final String CONFIG_FILENAME = "cubeserver.xml";

	/** The repository settings, or null when the home or its configuration file is missing or unreadable. */
	public static RepositoryProperties getRepositoryProperties() {
		String home = System.getProperty(PROP_CUBESERVER_HOME);
		// An unset or empty home gives null before any file is looked at.
		if (home == null || home.length() == 0) {
			return null;
		}
		File config = new File(home, CONFIG_FILENAME);
		if (!config.isFile()) {
			return null;
		}
		try {
			return RepositoryProperties.getRepositoryProperties(config);
		} catch (Exception e) {
			return null;
		}
	}
}

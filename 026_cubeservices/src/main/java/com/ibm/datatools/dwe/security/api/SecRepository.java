package com.ibm.datatools.dwe.security.api;

import com.ibm.datatools.dwe.jndiprovider.api.JNDIProvider;
import com.ibm.datatools.dwe.jndiprovider.util.CSRepoConnProp;
import com.ibm.datatools.dwe.jndiprovider.util.RepositoryProperties;

/**
 * Entry point to the security repository: the default one configured in the cube server's
 * configuration file, or the one a JNDI provider points at.
 */
public class SecRepository {

	private SecRepository() {
	}

	/** The repository named by cubeserver.xml under the cube server home, or null if none is configured. */
	public static CSSecRepoFactory getSecRepository() {
		// Null when no repository is configured, and the caller gets null as well.
		RepositoryProperties props = CSRepoConnProp.getRepositoryProperties();
		if (props == null)
			return null;
		// The audit user is the JVM's user.name, meaning the account the process runs as.
		return new CSSecRepoFactory(props.getDBJDBCDriver(), props.getDBUrl(), props.getDBUsername(),
				props.getDBPassword(), props.getDBSchema(), System.getProperty("user.name"));
	}

	/** The repository the given provider is configured for. */
	public static CSSecRepoFactory getSecRepository(JNDIProvider cfg) {
		if (cfg == null)
			return null;
		// The audit user is the process account, as above.
		return new CSSecRepoFactory(cfg, System.getProperty("user.name"));
	}
}

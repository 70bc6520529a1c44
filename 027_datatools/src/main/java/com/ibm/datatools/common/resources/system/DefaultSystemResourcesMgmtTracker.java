/*
 * A no-op tracker: each event handler does nothing, and it reports no references for any resource,
 * so it never blocks a delete.
 */
package com.ibm.datatools.common.resources.system;

import java.util.List;

/**
 * Default blank implementation of system resources management tracker
 */		
public class DefaultSystemResourcesMgmtTracker implements
		ISystemResourcesMgmtTracker {

	public void handleAddSystemResource(SystemResource sysResource) {

	}

	public void handleDeleteSystemResource(SystemResource sysResource) {

	}

	public void handleUpdateSystemResource(SystemResource sysResource) {

	}

	public List<String> getSystemResourceReferences(SystemResource sysResource) {

		// Null means no references here; deleteResource skips null or empty lists when it gathers
		// references.
		return null;
	}

	public void init() {
	}

}

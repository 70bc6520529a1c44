/*
 * Holds a MetadataConnection for a PlanningEnvironment as an AutoCloseable. When it is built with
 * the flag set, close() calls the owner's popMetadataConnectionContext, so a try-with-resources
 * block pops it on exit.
 */
package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.metadata.provider.MetadataConnection;

public final class MetadataConnectionContext implements AutoCloseable {

	private PlanningEnvironment owner;
	private MetadataConnection metadataConnection;
	private boolean bPop;

	public MetadataConnectionContext(PlanningEnvironment env,
									 MetadataConnection mc,
									 boolean b) {
		owner = env;
		metadataConnection = mc;
		bPop = b;
	}

	public MetadataConnection getMetadataConnection() {
		return metadataConnection;
	}

	public void setMetadataConnection(MetadataConnection mc) {
		// Only fills an empty slot; once a connection is held, later calls are ignored.
		if (this.metadataConnection == null) {
			this.metadataConnection = mc;
		}
	}

	@Override
	public void close() {
		if (bPop) {
			owner.popMetadataConnectionContext();
		}
	}


}

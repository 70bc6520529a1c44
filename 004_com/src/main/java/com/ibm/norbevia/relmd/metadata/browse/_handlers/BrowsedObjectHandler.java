package com.ibm.norbevia.relmd.metadata.browse._handlers;

import com.ibm.cognos.relmd.metadata.browse.rules.query.BrowsedObject;

/*
 * Receives each browsed object produced by a browse function.
 */
public interface BrowsedObjectHandler {
	void handleBrowsedObject(BrowsedObject browsedObject);
	/**
	 * Must be called once browsing ends so the handler can finish its work.
	 */
	void done (); // have to signal that the handler is complete !!
}

package com.norbevia.xqe.data.providers.olap.xmla.query;

/**
 * Lifecycle states of a QueryBase; CANCELED and COMPLETED are end states.
 */
public enum QueryState {
	NOT_STARTED,
	RUNNING,
	CANCELED,
	COMPLETED
}

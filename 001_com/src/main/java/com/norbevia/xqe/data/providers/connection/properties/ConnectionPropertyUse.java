/*
 * Values a descriptor uses to say whether a property is needed.
 */
package com.norbevia.xqe.data.providers.connection.properties;

/**
 * Connection property use
 */
public enum ConnectionPropertyUse {
	OPTIONAL,
	REQUIRED,
	/**
	 * Resolved to required or optional by the descriptor's use condition.
	 */
	CONDITIONAL
}

package com.norbevia.xqe.query.engine;

/**
 * A {@link Nag} class indicating that a query item couldn't be transshaped.
 */
public class NagMigrate extends Nag {
	/**
	 * Create a NagMigrate which contains the untransshapable objects
	 * in a message.
	 */
	public NagMigrate(String message) {
		// Text nag; identical messages are collected only once.
		super(NagType.MIGRATE, message);
	}
}

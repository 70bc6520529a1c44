package com.norbevia.xqe.query.engine;

public class NagReuse extends Nag {

	/**
	 * Creates a NagReuse which contains the message text;
	 * 
	 * @param message
	 */
	public NagReuse(String message) {
		// Text nag; identical messages are collected only once.
		super(NagType.REUSE, message);
	}
}

package com.norbevia.xqe.query.engine;

public class NagSimple extends Nag {

	/**
	 * Creates a NagSimple which contains the message text;
	 * 
	 * @param message
	 */
	public NagSimple(String message) {
		// Text nag; identical messages are collected only once.
		super(NagType.SIMPLE, message);
	}
}

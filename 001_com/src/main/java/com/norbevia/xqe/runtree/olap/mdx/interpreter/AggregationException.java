/*
 * An exception that carries a message code, with an optional array of string parameters and an
 * optional cause; each of its four constructors passes its arguments unchanged to
 * ChainedException.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.runtree.olap.mdx.util.ChainedException;

public class AggregationException extends ChainedException {

	/**
	 * A fixed value keeps serialized instances readable as long as it stays the same; changing it
	 * makes older serialized forms fail to deserialize.
	 */
	private static final long serialVersionUID = 4593791788360370118L;

	public AggregationException(String messageCode) {
		super(messageCode);
	}

	public AggregationException(String messageCode, String[] parameters) {
		super(messageCode, parameters);
	}

	public AggregationException(String messageCode, String[] parameters, Throwable t) {
		super(messageCode, parameters, t);
	}
	
	public AggregationException(String messageCode, Throwable t) {
		super(messageCode, t);
	}

}

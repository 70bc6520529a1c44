package com.norbevia.xqe.runtree.olap.mdx.storage;

import com.norbevia.xqe.runtree.olap.mdx.util.ChainedException;

/**
 * An exception to indicate that an aggregation failed.
 *  
 */
public class AggregationException extends ChainedException {
	/**
	 * Fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 5072239949428009895L;

	public AggregationException(String message) {
		super(message);
	}

	/**
	 * @param message
	 * @param theArgs
	 */
	public AggregationException(String message, String[] theArgs) {
		super(message, theArgs);
	}

	/**
	 * @param message
	 * @param theArgs
	 * @param theCause
	 */
	public AggregationException(String message, String[] theArgs,
			Throwable theCause) {
		super(message, theArgs, theCause);
	}

	/**
	 * @param message
	 * @param theCause
	 */
	public AggregationException(String message, Throwable theCause) {
		super(message, theCause);
	}
}

package com.norbevia.jdbc.driver;

/**
 * This row is added to the end of a data set list if the end of the request
 * is reached. This marker row is used by the async resultset
 * to determine that it has reached the end of all rows it can provide
 *
 *
 */
public class EOFRow extends Row {

	/**
	 * Carries no data; only its type marks the end of the queue.
	 */
	public EOFRow() {
		super(null);
	}

}

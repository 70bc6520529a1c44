package com.ibm.norbevia.pogo.zipi.impl.wrappers;

import java.sql.SQLException;

/**
 * The listener for a {@link StatementWrapper} which listens
 * for any exceptions that the {@link StatementWrapper} throws.
 */
public interface StatementListener {
	/**
	 * The handler for any {@link SQLException} exceptions that occur.
	 * @param exception The exception that was thrown.
	 */
	void handleException(SQLException exception);
}

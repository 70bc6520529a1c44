/*
 * Exposes a prepared statement together with two string accessors, getValue and getString.
 */
package com.ibm.norbevia.pogo.zipi.impl.collector;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface SQLSelectBuilder
{
	PreparedStatement getPreparedStatement() throws SQLException;
	
	String getValue();

	String getString();
}

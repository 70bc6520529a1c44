/*
 * Prepares a parameterless query for the largest value of one column in a table. Callers execute
 * the statement themselves and close it with closeStatement.
 */
package com.ibm.norbevia.pogo.zipi.impl.collector.impl;

import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;
import com.ibm.norbevia.pogo.zipi.impl.collector.SQLSelectBuilder;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SQLSelectMaxBuilderImpl implements SQLSelectBuilder{
	
	private static final String LOOK_UP = "SELECT MAX(%s) FROM %s";
	
	private final String sql;
	private PreparedStatement ps; 
	
	public SQLSelectMaxBuilderImpl(String table, String column, ZipiDatabase database) throws SQLException {
		// Column then table. For example, column id and table T give "SELECT MAX(id) FROM T".
		sql = String.format(LOOK_UP, column, table);
		ps = database.prepareStatement(sql);
	}

	@Override
	public String getString() {
		return sql;
	}

	@Override
	public PreparedStatement getPreparedStatement() throws SQLException {
		return ps;
	}

	@Override
	public String getValue() {
		// There is no bound value, so an empty string is returned.
		return "";
	}

	public void closeStatement() throws SQLException {
		if (ps != null){
			// Unlike the other builders, a close failure propagates to the caller.
			ps.close();
		}
	}

}

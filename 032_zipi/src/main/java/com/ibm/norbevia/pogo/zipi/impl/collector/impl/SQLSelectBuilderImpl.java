/*
 * Builds a one-parameter lookup query from a format template, prepares it at construction, and
 * remembers the last value bound to it. Call setValue before executing, then closeStatement.
 */
package com.ibm.norbevia.pogo.zipi.impl.collector.impl;

import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;
import com.ibm.norbevia.pogo.zipi.impl.collector.SQLSelectBuilder;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SQLSelectBuilderImpl implements SQLSelectBuilder{

	private static final PogoLogger log = PogoLogger.getLogger();
	
	private String value;
	private PreparedStatement ps;
	private String sql;
	
	public SQLSelectBuilderImpl(String table, String idColumn, String nameColumn, ZipiDatabase database, String lookupSql) throws SQLException {
		// Arguments fill the template in order: id column, table, name column. For example,
		// "SELECT %s FROM %s WHERE %s = ?" with id, T and name gives "SELECT id FROM T WHERE name
		// = ?".
		this.sql = String.format(lookupSql, idColumn, table, nameColumn);
		ps =  database.prepareStatement(sql);
	}
	
	@Override
	public String getString() {
		return sql;
	}

	@Override
	public PreparedStatement getPreparedStatement() throws SQLException {
		return ps;
	}

	public void setValue(String value) throws SQLException {
		this.value = value;
		// Binds parameter 1, so the template must contain at least one placeholder.
		ps.setString(1, value);
	}
	
	@Override
	public String getValue() {
		// Null until setValue has been called.
		return value;
	}
	
	public void closeStatement() {
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
				log.warn("Following exception occurred while closing Select prepared statement: ", e);
			}
		}
	}
}

/*
 * Wraps the select SQL of a multi-column key table in one prepared statement, built once in the
 * constructor and kept for the object's life. Callers bind key values with setValue, which hands
 * the statement to the table to fill, then run the statement from getPreparedStatement and finally
 * call closeStatement. When the table has no select SQL, the statement stays null.
 */
package com.ibm.norbevia.pogo.zipi.impl.collector.impl;

import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;
import com.ibm.norbevia.pogo.zipi.impl.collector.SQLSelectBuilder;
import com.ibm.norbevia.pogo.zipi.impl.collector.SecondaryKeyCache;
import com.ibm.norbevia.pogo.zipi.impl.collector.SecondaryKeys;
import com.ibm.norbevia.pogo.zipi.impl.tables.MultiColumnKeyTable;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MultiColumnSQLSelectBuilderImpl implements SQLSelectBuilder{
	
	private static final PogoLogger log = PogoLogger.getLogger();
	
	private final MultiColumnKeyTable zipiTable;
	private final PreparedStatement ps;
	
	public MultiColumnSQLSelectBuilderImpl(ZipiDatabase zipiDB, MultiColumnKeyTable zipiTable, 
			List<SecondaryKeyCache> secondaryKeys) throws SQLException {
		this.zipiTable = zipiTable;
		this.ps = getPreparedStatement(zipiDB, zipiTable);
	}
	
	protected PreparedStatement getPreparedStatement(ZipiDatabase zipiDB,
			MultiColumnKeyTable zipiTable) throws SQLException {
		String selectSql = zipiTable.getSelectSql();
		// StringUtils.isEmpty is true for both null and "", so either case gives a null statement
		// rather than preparing an empty query.
		return (StringUtils.isEmpty(selectSql)) ? null : zipiDB.prepareStatement(selectSql);
	}

	@Override
	public PreparedStatement getPreparedStatement() throws SQLException {
		return ps;
	}

	@Override
	public String getValue() {
		// A fixed label is returned, since the bound values are several keys rather than one
		// string.
		return "secondary keys";
	}

	@Override
	public String getString() {
		return zipiTable.getSelectSql();
	}

	public void setValue(SecondaryKeys secondaryKeys) throws SQLException {
		// The table decides which placeholders get which key values.
		zipiTable.setSelectValues(ps, secondaryKeys);
	}
	
	public void closeStatement() {
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
				// A close failure is only logged, so cleanup never throws.
				log.warn("Following exception occurred while closing Multi-column Select prepared statement: ", e);
			}
		}
	}
}

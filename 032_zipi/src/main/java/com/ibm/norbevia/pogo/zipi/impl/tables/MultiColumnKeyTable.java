/*
 * Keeps an in-memory id counter for each registered id column, alongside the base IdTable id, and
 * provides hooks that subclasses override to bind select and insert parameters. Subclasses
 * register their columns with addIdColumn in the constructor. readNextID then seeds every
 * registered counter from the database, and after that getNextID hands out ids by atomically
 * pre-incrementing the counter. The protected setters log each parameter at debug level before
 * binding it.
 */
package com.ibm.norbevia.pogo.zipi.impl.tables;

import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;
import com.ibm.norbevia.pogo.zipi.impl.collector.BatchPreparedStatement;
import com.ibm.norbevia.pogo.zipi.impl.collector.LookupBatchPreparedStatement;
import com.ibm.norbevia.pogo.zipi.impl.collector.SecondaryKeys;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public abstract class MultiColumnKeyTable extends IdTable {

	private static final PogoLogger log = PogoLogger.getLogger();

	/**
	 * Only addIdColumn writes to this private map; the AtomicLong values let getNextID increment
	 * without extra locking.
	 */
	private final Map<String, AtomicLong> nextIDs;  // column name -> id

	private String selectSql;
	private String insertSql;

	public MultiColumnKeyTable(String tableName, String nameColumn, String selectSql, String insertSql) {
		this(tableName, ZipiTable.COL_ID, nameColumn, DEFAULT_COLUMN_SIZE, selectSql, insertSql);
	}

	public MultiColumnKeyTable(String tableName, String idColumn, String nameColumn, int nameColumnSize, String selectSql, String insertSql) {
		super(tableName, idColumn, nameColumn, nameColumnSize);
		nextIDs = new HashMap<String, AtomicLong>();
		this.selectSql = selectSql;
		this.insertSql = insertSql;
	}

	public String getSelectSql() {
		return selectSql;
	}

	public String getInsertSql() {
		return insertSql;
	}

	/**
	 * The base versions only log the SQL text; subclasses override them to bind parameters, and
	 * ReqTable calls super first to get this log line.
	 */
	public void setSelectValues(PreparedStatement ps, SecondaryKeys secondaryKeys) throws SQLException {
		log.debug("Setting parameters for: ", getSelectSql());
	}

	public void setInsertValues(LookupBatchPreparedStatement preparedStatement, long primaryKey, SecondaryKeys secondaryKeys, String... nameValues) throws SQLException {
		log.debug("Setting parameters for: ", getInsertSql());
	}

	protected void setPreparedStatementParameter(PreparedStatement ps, int parameterIndex, Long value) throws SQLException {
		log.debug("SELECT parameter: index=", parameterIndex, ", value=", value);
		ps.setLong(parameterIndex, value);
	}

	protected void setLong(BatchPreparedStatement ps, int parameterIndex, Long value) throws SQLException {
		log.debug("INSERT parameter: index=", parameterIndex, ", value=", value);
		ps.setLong(parameterIndex, value);
	}

	protected void setString(BatchPreparedStatement ps, int parameterIndex, String value) throws SQLException {
		log.debug("INSERT parameter: index=", parameterIndex, ", value=", value);
		ps.setString(parameterIndex, value);
	}

	/**
	 * The counter starts at NO_ID (0), so getNextID before readNextID returns 1. Registering the
	 * same column twice replaces the counter and sets it back to 0.
	 */
	protected void addIdColumn(String idColumn) {
		nextIDs.put(idColumn, new AtomicLong(NO_ID));
	}

	@Override
	public long getNextID(String idColumn) {
		// Pre-increments, so a counter seeded to 41 returns 42 here.
		return getAtomicNextID(idColumn).incrementAndGet();
	}

	protected AtomicLong getAtomicNextID(String idColumn) {
		AtomicLong nextID = nextIDs.get(idColumn);
		if (nextID == null) {
			// An unregistered column throws an unchecked exception, which includes the no-argument
			// getNextID() asking for "ID" when a subclass registered a different name.
			throw new RuntimeException("Invalid ID column: " + idColumn);
		}
		return nextID;
	}

	@Override
	public void readNextID(ZipiDatabase zipiDatabase) throws SQLException {
		// The base id is read first and then each registered column; the column order follows
		// HashMap iteration and is not defined.
		super.readNextID(zipiDatabase);
		for (String idColumn : nextIDs.keySet()) {
			readNextSecondaryKey(zipiDatabase, idColumn);
		}
	}

	protected void readNextSecondaryKey(ZipiDatabase zipiDatabase, String idColumn) throws SQLException {
		long nextID = readNextID(zipiDatabase, idColumn);
		log.debug("Next ", idColumn, " is ", nextID);
		// This overwrites the NO_ID start value, so columns must be registered before readNextID
		// runs or they are never seeded.
		getAtomicNextID(idColumn).set(nextID);
	}
}

/*
 * Replaces the single-column lookup of LookupSQLBuilder with a select keyed by SecondaryKeys and
 * an insert whose SQL and parameter binding come from a MultiColumnKeyTable. It calls the
 * no-argument super constructor, so the parent's select and insert are never created, and every
 * inherited method that would touch them is overridden. Callers must use the two-argument
 * setValue, because the single-string form throws.
 */
package com.ibm.norbevia.pogo.zipi.impl.collector;

import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;
import com.ibm.norbevia.pogo.zipi.impl.collector.impl.MultiColumnSQLSelectBuilderImpl;
import com.ibm.norbevia.pogo.zipi.impl.tables.MultiColumnKeyTable;

import java.sql.SQLException;
import java.util.List;

/**
 * Use this sql builder when the lookup pk table requires multiple columns.
 */
public class MultiColumnLookupSQLBuilder extends LookupSQLBuilder {
    private MultiColumnSQLSelectBuilderImpl select;
    private LookupBatchPreparedStatement preparedStatement;

    private SecondaryKeys secondaryKeys;
    private String[] nameValues;

    private final MultiColumnKeyTable zipiTable;

    public MultiColumnLookupSQLBuilder(ZipiDatabase zipiDB, MultiColumnKeyTable zipiTable, List<SecondaryKeyCache> secondaryKeys) throws SQLException {
        super();
        this.zipiTable = zipiTable;
        this.select = new MultiColumnSQLSelectBuilderImpl(zipiDB, zipiTable, secondaryKeys);
        this.preparedStatement = new LookupBatchPreparedStatement(zipiDB, zipiTable.getInsertSql());
    }

    public void setValue(SecondaryKeys secondaryKeys, String... nameValues) throws SQLException {
        this.secondaryKeys = secondaryKeys;
        this.nameValues = nameValues;
        select.setValue(secondaryKeys);
    }

    @Override
    public void setValue(String value) throws SQLException {
        // Always fails, so a lone string can't be bound to a multi-column key.
        throw new SQLException("Not supported");
    }

    @Override
    public String getValue() {
        // Joins the values with a trailing comma: a and b give "a,b,". Before setValue, nameValues
        // is null and the loop throws.
        StringBuilder sb = new StringBuilder();
        for (String nameValue : nameValues) {
            sb.append(nameValue).append(',');
        }
        return sb.toString();
    }

    @Override
    public boolean isValid() {
        return (secondaryKeys != null && nameValues != null);
    }

    @Override
    public SQLSelectBuilder getSQLSelectBuilder() {
        return select;
    }

    @Override
    public void addBatch(long lastID) throws SQLException {
        // The table binds the id, key values and names, because it knows its own insert column
        // order.
        zipiTable.setInsertValues(preparedStatement, lastID, secondaryKeys, nameValues);
    }

    @Override
    public void flushBatch() throws SQLException {
        preparedStatement.flushBatch();
    }

    @Override
    public String getTable() {
        return zipiTable.getTableName();
    }

    @Override
    public void closeStatement() {
        // Only the select is closed here; the insert is handled by flushBatch, which the inherited
        // close calls first.
        select.closeStatement();
    }

    @Override
    public LookupBatchPreparedStatement getLookupBatchPreparedStatement() {
    	return preparedStatement;
    }
}

package com.ibm.norbevia.pogo.zipi.impl;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * This dummy implementation of ZipiDatabaseTables does nothing and is used when
 * database logging is disabled.
 * 
 */
public class NullZipiDatabaseTables extends ZipiDatabaseTables {

    public NullZipiDatabaseTables() {
        super(new NullZipiDatabaseConfiguration());
    }

    @Override
    public void initializeNextIDs(ZipiDatabase zipiDatabase) throws SQLException {
        // nothing to do
    }

    @Override
    public long getNextID(String tableID) {
        return 0L;
    }

    @Override
    public List<String> getAllTableNames() {
        return Collections.emptyList();
    }

    /**
     * The import arguments are ignored.
     */
    @Override
    public void populateDatabaseTables(ZipiDatabase zipiDatabase, int dataImportDurationHours, int numberOfYears) throws SQLException {
        // nothing to do
    }

    @Override
    public List<String[]> getSqlForCreatingAllTables() {
        return Collections.emptyList();
    }

    @Override
    public List<String[]> getSqlForDroppingAllTables() {
        return Collections.emptyList();
    }
}

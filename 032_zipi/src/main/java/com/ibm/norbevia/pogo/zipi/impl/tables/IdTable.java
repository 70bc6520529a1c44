/*
 * Base for lookup tables keyed by an id column with one name column. getCreateTableSql emits the
 * id primary key, then the name column, then whatever subclasses add in addMoreTableColumns. The
 * class also hands out ids from an in-memory counter: readNextID seeds it from the table's current
 * maximum, getNextID pre-increments it, and reset sets it back to 0. readNextID must therefore run
 * before ids are issued for a table that already holds rows.
 */
package com.ibm.norbevia.pogo.zipi.impl.tables;

import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;

import java.sql.SQLException;

public abstract class IdTable extends ZipiTable {

    private final static PogoLogger log = PogoLogger.getLogger();

    /**
     * Added to the stored maximum when seeding; at 0, the first id issued is exactly the maximum
     * plus 1.
     */
    public static final int STARTUP_INCREMENT_TO_AVOID_COLLISIONS = 0;
    
    private final String idColumn;
    private final String nameColumn;
    private final int nameColumnSize;
    private long   nextID;

    public IdTable(String tableName, String nameColumn) {
        this(tableName, nameColumn, 100);
    }

    public IdTable(String tableName, String nameColumn, int nameColumnSize) {
        // Defaults the id column to ID; the two-argument constructor also defaults the name width
        // to 100.
        this(tableName, "ID", nameColumn, nameColumnSize);
    }
    public IdTable(String tableName, String idColumn, String nameColumn, int nameColumnSize) {
        super(tableName);
        this.idColumn = idColumn;
        this.nameColumn = nameColumn;
        this.nameColumnSize = nameColumnSize;
    }

    public String getIdColumn() {
        return idColumn;
    }

    public String getNameColumn() {
        return nameColumn;
    }

    public int getNameColumnSize() {
        return nameColumnSize;
    }

    @Override
    public String[] getCreateTableSql() {
        dbServer.startCreateTableCommand(getTableName());
        addTableIdColumn(idColumn);
        dbServer.addStringColumn(nameColumn, nameColumnSize);
        addMoreTableColumns();
        return dbServer.getSqlForCreatingTable();
    }

    protected void addTableIdColumn(String idColumn) {
        dbServer.addPrimaryKey(idColumn);
    }

    protected void addMoreTableColumns() {
    }

    @Override
    public String[] getDropTableSql() {
        return dbServer.getSqlForDroppingLookupTable(getTableName());
    }

    /**
     * Pre-increments, so after seeding from a maximum of 41 the first call returns 42.
     */
    @Override
    public long getNextID() {
        return ++nextID;
    }

    @Override
    public void readNextID(ZipiDatabase zipiDatabase) throws SQLException {
        nextID = readNextID(zipiDatabase, idColumn);
    }

    protected long readNextID(ZipiDatabase zipiDatabase, String column) throws SQLException {
        long maxValue = zipiDatabase.getMaxValue(getTableName(), column);
        long nextIdValue =  maxValue + STARTUP_INCREMENT_TO_AVOID_COLLISIONS;
        log.debug("Next ", column, " for ", getTableName(), " table is: ", nextIdValue);
        return nextIdValue;
    }

    @Override
    public void reset() {
        super.reset();
        nextID = 0;
    }
}

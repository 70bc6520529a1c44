/*
 * Maps the activity table, where each row joins an action, an object and a service, each stored as
 * both a name and an id, plus a process name. SELECT_SQL finds a row's ID from the three ids, and
 * INSERT_SQL writes all eight columns. Both strings are built from TABLE_NAME once, when the class
 * loads. createPrimaryKeyCache registers the secondary keys in action, object, service order.
 * setSelectValues and setInsertValues read SecondaryKeys by that same index, so all three must
 * keep one order.
 */
package com.ibm.norbevia.pogo.zipi.impl.tables;

import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;
import com.ibm.norbevia.pogo.zipi.impl.collector.LookupBatchPreparedStatement;
import com.ibm.norbevia.pogo.zipi.impl.collector.MultiColumnPrimaryKeyCache;
import com.ibm.norbevia.pogo.zipi.impl.collector.SecondaryKeys;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/*
 * Table of names: action, object, service and processes.
 * This is all the stuff in the activity tree.
 */
public class ActivityTable extends MultiColumnKeyTable {

    /**
     * Copied from AllTableNames when this class initializes, and SELECT_SQL and INSERT_SQL are
     * built from it at that moment. AllTableNames.setIPA therefore has to run before ActivityTable
     * is first used, or the prefix never reaches the SQL.
     */
    public static String TABLE_NAME = AllTableNames.ACTIVITY_ACTIONS; // may be changed for iPA
    public static final String COL_ACTION_NAME = "ACTIONNAME";
    public static final String COL_ACTION_ID   = "ACTIONID";

    public static final String COL_OBJECT_NAME = "OBJECTNAME";      
    public static final int COL_OBJECT_NAME_SIZE = 500;
    public static final String COL_OBJECT_ID   = "OBJECTID";

    public static final String COL_SERVICE_NAME = "SERVICENAME";
    public static final String COL_SERVICE_ID   = "SERVICEID";    

    public static final String COL_PROCESS_NAME = "PROCESSNAME";

    public static final String SELECT_SQL = new StringBuilder()
       .append("SELECT (ID) FROM ")
       .append(TABLE_NAME)
       .append(" WHERE ")
       .append(COL_ACTION_ID)
       .append("=? AND ")
       .append(COL_OBJECT_ID)
       .append("=? AND ")
       .append(COL_SERVICE_ID)
       .append("=?").toString();

    /**
     * setInsertValues binds parameters 1 to 8 assuming this column order, so reordering the
     * columns here means reordering the bindings there.
     */
    public static final String INSERT_SQL = buildInsertSql(TABLE_NAME, 
        "ID", COL_ACTION_NAME, COL_ACTION_ID,  COL_OBJECT_NAME, COL_OBJECT_ID,   COL_SERVICE_NAME, COL_SERVICE_ID, COL_PROCESS_NAME);

   public ActivityTable() {
        super(TABLE_NAME, COL_ACTION_NAME, SELECT_SQL, INSERT_SQL);
        addIdColumn(COL_ACTION_ID);
        addIdColumn(COL_OBJECT_ID);
        addIdColumn(COL_SERVICE_ID);
    }

   /**
    * The three addSecondaryKey calls fix each key's index in SecondaryKeys: 0 for action, 1 for
    * object, 2 for service, which matches the placeholder order of SELECT_SQL. The object and
    * service widths, 500 and 100, equal the column sizes set in addMoreTableColumns.
    */
   public static MultiColumnPrimaryKeyCache createPrimaryKeyCache(ZipiDatabase zipiDB){
       MultiColumnPrimaryKeyCache keys = new MultiColumnPrimaryKeyCache(zipiDB, ActivityTable.TABLE_NAME);
       keys.addSecondaryKey(ActivityTable.COL_ACTION_ID, ActivityTable.COL_ACTION_NAME, 100);
       keys.addSecondaryKey(ActivityTable.COL_OBJECT_ID, ActivityTable.COL_OBJECT_NAME, 500);
       keys.addSecondaryKey(ActivityTable.COL_SERVICE_ID, ActivityTable.COL_SERVICE_NAME, 100);
       keys.addColumn(ActivityTable.COL_PROCESS_NAME);
       return keys;
    }

    @Override
    protected void addMoreTableColumns() {
        super.addMoreTableColumns();
        dbServer.addIntColumn(COL_ACTION_ID, " NOT NULL");
        dbServer.addStringColumn(COL_OBJECT_NAME, COL_OBJECT_NAME_SIZE);
        dbServer.addIntColumn(COL_OBJECT_ID, " NOT NULL");
        dbServer.addStringColumn(COL_SERVICE_NAME, 100);
        dbServer.addIntColumn(COL_SERVICE_ID, " NOT NULL");
        dbServer.addStringColumn(COL_PROCESS_NAME, 100);
    }

    @Override
    public void setSelectValues(PreparedStatement ps, SecondaryKeys secondaryKeys) throws SQLException {
        super.setSelectValues(ps, secondaryKeys);
        // Binds the ids by position, so action, object and service ids 7, 12 and 3 give ACTIONID=7
        // AND OBJECTID=12 AND SERVICEID=3.
        for (int i = 0; i < secondaryKeys.size(); i++) {
            setPreparedStatementParameter(ps, i + 1, secondaryKeys.get(i).getID());
        }
    }

    @Override
    public void setInsertValues(LookupBatchPreparedStatement ps, long primaryKey, SecondaryKeys secondaryKeys, String ... nameValues) throws SQLException {
        super.setInsertValues(ps, primaryKey, secondaryKeys, nameValues);
        setLong(ps, 1, primaryKey);
        setString(ps, 2, secondaryKeys.get(0).getName());
        setLong(ps, 3, secondaryKeys.get(0).getID());
        setString(ps, 4, secondaryKeys.get(1).getName());// OBJECT NAME
        setLong(ps, 5, secondaryKeys.get(1).getID());    // OBJECT ID      
        setString(ps, 6, secondaryKeys.get(2).getName());// SERVICE name
        setLong(ps, 7, secondaryKeys.get(2).getID());    // SERVICE id
        // Only index 3 of nameValues is read in this method, so callers must pass at least four
        // name values.
        setString(ps, 8, nameValues[3]);	// process name
        ps.addBatch();
    }

}

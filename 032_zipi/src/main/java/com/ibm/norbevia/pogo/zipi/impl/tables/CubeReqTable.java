/*
 * Configures a ReqTable for cube requests, with CUBE_ID as the id column and an INSERT over
 * CUBE_ID, CUBE_NAME, CUBE_FULL_NAME and ZIPIID built from TABLE_NAME at class load.
 */
package com.ibm.norbevia.pogo.zipi.impl.tables;

public class CubeReqTable extends ReqTable {

    public static String  TABLE_NAME  = AllTableNames.CUBE_REQ;
    public static final String COL_ID = "CUBE_ID";
    public static final String COL_NAME = "CUBE_NAME";
    public static final String COL_FULL_NAME = "CUBE_FULL_NAME";

    public static final String INSERT_SQL = buildInsertSql(TABLE_NAME,
        COL_ID, COL_NAME, COL_FULL_NAME, "ZIPIID");

    public CubeReqTable() {
        super(TABLE_NAME, COL_ID, COL_NAME, 100, COL_FULL_NAME, 500, "", INSERT_SQL);
        addIdColumn(COL_ID);
    }
}

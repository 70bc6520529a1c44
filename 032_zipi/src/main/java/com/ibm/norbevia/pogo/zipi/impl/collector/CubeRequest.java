/*
 * Passes the cube request table and four column names (cube id, cube name, cube full name, ZIPIID)
 * to the shared Request logic.
 */
package com.ibm.norbevia.pogo.zipi.impl.collector;

import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;
import com.ibm.norbevia.pogo.zipi.impl.tables.CubeReqTable;
import com.ibm.norbevia.pogo.zipi.impl.tables.ReqTable;

/**
 * Request object for cube request markers.
 */
public class CubeRequest extends Request {

    public CubeRequest(ZipiDatabase zipiDB) {
        // The table fetched by name must be a ReqTable, or the cast throws ClassCastException.
        super(zipiDB, (ReqTable) zipiDB.getZipiTable(CubeReqTable.TABLE_NAME) ,
        		"CUBE_ID",
                "CUBE_NAME",
                "CUBE_FULL_NAME",
                "ZIPIID");
    }
}

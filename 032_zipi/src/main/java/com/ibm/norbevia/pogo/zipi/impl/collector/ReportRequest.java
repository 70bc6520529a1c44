/*
 * Stores report markers through the report request table's cache, saving the marker's gesture and
 * type after the name, full name and ZipiID.
 */
package com.ibm.norbevia.pogo.zipi.impl.collector;

import com.ibm.norbevia.pogo.zipi.ZipiID;
import com.ibm.norbevia.pogo.zipi.impl.Marker;
import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;
import com.ibm.norbevia.pogo.zipi.impl.tables.ReportReqTable;

import java.sql.SQLException;

public class ReportRequest extends Request
{
	public ReportRequest(ZipiDatabase zipiDB)
	{
		super(zipiDB, (ReportReqTable)zipiDB.getZipiTable(ReportReqTable.TABLE_NAME), "REPORT_ID", "REPORT_NAME", "REPORT_FULL_NAME", "ZIPIID",  "REPORT_GESTURE", "REPORT_TYPE");
	}

	@Override
	public void saveMarker(ZipiID zipiID, Marker marker) throws SQLException
	{
		// The values must stay in this order: name, full name, ZipiID, gesture, type.
		saveRecord(marker.getName(), marker.getFullName(), zipiID.toString(), marker.getGesture(), marker.getType().toString());
	}
}

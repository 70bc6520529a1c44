/*
 * Saves marker records through a ZipiID primary-key cache created by the given request table.
 * Every other method forwards to that cache, and subclasses override saveMarker to save extra
 * values.
 */
package com.ibm.norbevia.pogo.zipi.impl.collector;

import com.ibm.norbevia.pogo.zipi.ZipiID;
import com.ibm.norbevia.pogo.zipi.impl.Marker;
import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;
import com.ibm.norbevia.pogo.zipi.impl.tables.ReqTable;

import java.sql.SQLException;

public abstract class Request
{
	private final ZipiIdPrimaryKeyCache zipiIdCache;

	public Request(ZipiDatabase zipiDB, ReqTable reqTable, String ... cols)
	{
		zipiIdCache = reqTable.createPrimaryKeyCache(zipiDB);
	}

	public void saveMarker(ZipiID zipiID, Marker marker) throws SQLException
	{
		// The default record holds three values: the marker name, its full name and the ZipiID as
		// a string.
		saveRecord(marker.getName(), marker.getFullName(), zipiID.toString());
	}

	protected void saveRecord(String ... nameValues) throws SQLException
	{
		zipiIdCache.saveRecord(nameValues);
	}

	public void prepareBatch() throws SQLException
	{
		zipiIdCache.prepareBatch();
	}

	public void close()
	{
		zipiIdCache.close();
	}

	public LookupBatchPreparedStatement getLookupBatchPreparedStatement()
	{
		return zipiIdCache.getLookupBatchPreparedStatement();
	};

	public void createLookupSQLBuilder() throws SQLException
	{
		zipiIdCache.createLookupSQLBuilder();
	}
}

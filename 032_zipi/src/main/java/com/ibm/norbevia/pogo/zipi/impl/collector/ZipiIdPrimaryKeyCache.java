/*
 * Builds secondary keys from the name/value arguments and inserts a row through the
 * PrimaryKeyCache helpers, without a lookup first.
 */
package com.ibm.norbevia.pogo.zipi.impl.collector;

import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;

import java.sql.SQLException;

public class ZipiIdPrimaryKeyCache extends PrimaryKeyCache {

	public ZipiIdPrimaryKeyCache(ZipiDatabase zipiDB, String tableName) {
		super(zipiDB, tableName);
	}

	public void saveRecord(String... nameValues) throws SQLException {
		SecondaryKeys secondaryKeys = buildSecondaryKeys(nameValues);
		insertIntoTable(secondaryKeys, nameValues);		
	}

}

package com.ibm.norbevia.pogo.zipi.impl.dbservers;

/**
 * Database server that cannot be used to store data.
 * This may be needed when a new database server is not 
 * supported for instance.
 *  
 */
public class NullDbServer extends DbServer {
	@Override
	public boolean isActive() {
		// Marks the server unusable; callers check isActive before building tables.
		return false;
	}
	@Override
	public void addIdentityKey(String colName) {
		// add nothing, we don't do it here.
	}
	@Override
	public String getSqlForListingTables() {
		// Returns null, so callers must not run this SQL.
		return null;
	}
	@Override
	public boolean isCompatibleWithURL(String url) {
		return false;
	}
}

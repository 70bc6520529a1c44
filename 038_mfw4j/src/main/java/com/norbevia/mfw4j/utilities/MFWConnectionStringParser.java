package com.norbevia.mfw4j.utilities;

import com.norbevia.xqe.data.providers.connection.ConnectionStringParser;

import java.util.Map;

/**
 * MFWConnectionStringParser : gives access, by name, to the items of a data source connection
 * string (";LOCAL;PC;UNIX_PATH=...;WIN_PATH=..."). The tokenizing is the query engine's own.
 */
public class MFWConnectionStringParser {

	private Map<String, String> mItems;

	/**
	 * @param sConnectionString the connection string; null is taken as an empty one
	 */
	public MFWConnectionStringParser(String sConnectionString) {
		// A null string is parsed as "" so the map always comes from the engine's parser, never
		// from a null input.
		mItems = ConnectionStringParser.parse(sConnectionString == null ? "" : sConnectionString);
	}

	/**
	 * @return the value of the named item, or null when the connection string does not hold it
	 */
	public String getValue(String sItemName) {
		// Returns null for any name the parsed string lacks, so callers must handle a missing
		// UNIX_PATH or WIN_PATH.
		return mItems.get(sItemName);
	}
}

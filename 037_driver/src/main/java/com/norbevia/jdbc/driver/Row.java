package com.norbevia.jdbc.driver;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a placeholder for a row of data,
 * held as a map of column name to value.
 *
 */
public class Row {
	public Row(Map<String,String> data) {
		this.data = data;
	}

	/**
	 * Returns the stored map itself; changes made through it alter the row.
	 */
	Map<String,String> getRowData() {return data;}

	/**
	 * Assigned before the constructor body runs, so the constructor's argument replaces it, and
	 * EOFRow leaves it null.
	 */
	private Map<String,String> data = new HashMap<String,String>();
}

package com.norbevia.jdbc.driver.rdf;

import org.h2.tools.SimpleResultSet;

/**
 * The empty result the metadata of this driver gives for every catalog query: no columns and no
 * rows. The row handling is the library's in-memory result set.
 */
public class RDFResultSet extends SimpleResultSet {

	/**
	 * No columns are added, so callers always see zero columns and zero rows.
	 */
	public RDFResultSet() {
		super();
	}
}

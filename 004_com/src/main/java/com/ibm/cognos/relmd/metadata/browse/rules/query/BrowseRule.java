package com.ibm.cognos.relmd.metadata.browse.rules.query;

import com.ibm.norbevia.relmd.vendor.access.VendorAccess;

/**
 * This interface defines the base rules associated with all kinds
 * of browse queries.
 */
public interface BrowseRule {

	//Result set record indexes
	int nameRecordIndex();
	/**
	 * Position of the description column in the same result set as the name index above.
	 */
	int descriptionRecordIndex();

	/**
	 * @return The query required to return all user objects
	 * represented in metadata browse, including
	 * functions, tables, views, stored procedures,
	 * synonyms, and so on.
	 */
	VendorAccess userObjectsQuery();

	/**
	 * Similar to the userObjectsQuery, only the list of objects
	 * obtained here will be expected to contain only system objects.
	 *
	 * @return  The query required to return all system objects
	 * represented in metadata browse, including
	 * functions, tables, views, stored procedures,
	 * synonyms, and so on.
	 */
	VendorAccess systemObjectsQuery();

	/**
	 * Similar to the userObjectsQuery, only the list of objects
	 * obtained here will be expected to contain both system
	 * and user objects.
	 *
	 * @return  The query required to return all objects
	 * represented in metadata browse, including
	 * functions, tables, views, stored procedures,
	 * synonyms, and so on.
	 */
	VendorAccess allObjectsQuery();
}

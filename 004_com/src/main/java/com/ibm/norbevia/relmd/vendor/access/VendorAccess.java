package com.ibm.norbevia.relmd.vendor.access;

import com.ibm.norbevia.relmd.metadata.import_.functions.MetadataImportSelectionsChoice;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.cognos.relmd.session.access.SessionAccess;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSet;
import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsInclusion;

import java.sql.Connection;
import java.util.Collection;

/**
 * This class is responsible for making the actual database calls and returning
 * the results.
 * 
 */

public interface VendorAccess extends VendorAccessResults {
	/**
	 * Run the query against the database.
	 * 
	 * Selection Model (SM) will provide expanded and legacy selection, need to add
	 * the desired selections to the parameters
	 * 
	 * @param connection
	 * @param sessionAccess
	 * @param legacySelection
	 *            SM generated 'legacy' selection - source will be set to
	 *            'database'
	 * @param expandedSelection
	 *            SM generated expanded selection
	 *            equivalent of 'legacy' selection above
	 * @return VendorAccessResultSet
	 */
	public VendorAccessResultSet run(Connection connection,
			SessionAccess sessionAccess, MetadataImportSelectionsChoice legacySelection,
			Collection<? extends ObjectSelectionsInclusion> expandedSelection);

	/**
	 * Older entry points that work from VendorAccessConnection instead of a raw connection.
	 */
	@Deprecated
	public VendorAccessResultSet run(VendorAccessConnection vendorConnection,
			MetadataObjectSelections choice, Collection<? extends ObjectSelectionsInclusion> inclusions);

	/**
	 * Generic form of run that takes the same choice and inclusions.
	 */
	@Deprecated
	public VendorAccessResultSet runGeneric(VendorAccessConnection vendorConnection,
			MetadataObjectSelections choice, Collection<? extends ObjectSelectionsInclusion> inclusions);

	/**
	 * Database-level query with no catalog or schema filter.
	 */
	@Deprecated
	public VendorAccessResultSet runDatabaseLevel(VendorAccessConnection vendorConnection);

	/**
	 * Query narrowed to one catalog.
	 */
	@Deprecated
	public VendorAccessResultSet runCatalogLevel(VendorAccessConnection vendorConnection, String catalogName);

	/**
	 * Query narrowed to one schema within one catalog.
	 */
	@Deprecated
	public VendorAccessResultSet runSchemaLevel(VendorAccessConnection vendorConnection, String catalogName,
			String schemaName);

	/**
	 * Run the database call as 'object level' grained queries.
	 * 
	 * @return VendorAccessResultSet
	 * 
	 * @deprecated Unsupported method for use with SM
	 */
	@Deprecated
	public VendorAccessResultSet runObjectLevel(VendorAccessConnection vendorConnection,
			String sourceDatabase, String catalog, String key);

	/**
	 * Returns the granularity of the VendorAccess implementation
	 * 
	 * @return granularity
	 * @deprecated Unsupported method, not required by SessionAccess should be
	 *             handled by VendorRules
	 * @see VendorRules
	 */
	@Deprecated
	public VendorAccessRule.EGranularity getGranularity();

}

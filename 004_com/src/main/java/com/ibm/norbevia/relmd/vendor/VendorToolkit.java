package com.ibm.norbevia.relmd.vendor;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.cognos.relmd.session.query.SessionQueryRules;
import com.ibm.norbevia.relmd.session.query.rules.CaseSensitivityRules;
import com.ibm.norbevia.relmd.session.query.rules.CatalogGranularityRules;
import com.ibm.norbevia.relmd.vendor.access.DatabaseAccessHandler;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessHandler;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessToolkit;
import com.ibm.cognos.relmd.vendor.access.rules.CaseSensitivity;
import com.ibm.cognos.relmd.vendor.access.rules.CatalogSetupRules;
import com.ibm.cognos.relmd.vendor.connection.ConnectionParameters;
import com.ibm.cognos.relmd.vendor.connection.VendorConnectionToolkit;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Entry point for building vendor rules, connections and access handlers.
 */
public interface VendorToolkit {
	public VendorAccessToolkit vendorAccessToolkit();

	public VendorConnectionToolkit vendorConnectionToolkit();

	/**
	 * Loads the rules for one vendor type; an XML parse or read failure comes out as the declared
	 * exceptions.
	 */
	public VendorRules vendorRules(Database.EVendorType vendorType) throws SAXException, IOException, ParserConfigurationException;

	/**
	 * Like the one-argument form, but chooses rules by catalog support as well, and may hit the
	 * database, so it can throw SQLException.
	 */
	public VendorRules vendorRules(Database.EVendorType vendorType, Database.ECatalogSupport catalogSupport) throws SAXException, IOException, ParserConfigurationException, SQLException;

	/**
	 * Maps each vendor type to its rules, using the given configuration.
	 */
	public Map<Database.EVendorType, VendorRules> configuredRules(ICCLConfiguration cclConfig) throws FileNotFoundException;

	/**
	 * Older form that takes no configuration object.
	 */
	@Deprecated
	public Map<Database.EVendorType, VendorRules> configuredRules() throws FileNotFoundException;

	/**
	 * Older way to wrap a JDBC connection together with a handler and session rules.
	 */
	@Deprecated
	public VendorAccessConnection vendorAccessConnection(Connection connection, VendorAccessHandler vendorAccessHandler, SessionQueryRules sessionQueryRules);

	/**
	 * Connection specific case sensitivity rule
	 * 
	 * @deprecated Due to API changes, will introduce dependencies between
	 *             packages
	 * @see DatabaseAccessRules
	 */
	@Deprecated
	public SessionQueryRules caseSensitivitySessionQueryRules(CaseSensitivityRules.EStorage caseStorageType);

	/**
	 * Connection specific case sensitivity rule
	 * 
	 * @deprecated Due to API changes, will introduce dependencies between packages
	 * @see DatabaseAccessRules
	 */
	@Deprecated
	public DatabaseAccessRules caseSensitivityDatabaseAccessRules(CaseSensitivity.EStorage storage);

	/**
	 * @deprecated Due to API changes, will introduce dependencies between packages
	 * @see VendorAccessConnection
	 * @see DatabaseAccessHandler
	 */
	@Deprecated
	public VendorAccessConnection vendorConnectionAccess(Connection jdbcConnection, DatabaseAccessHandler databaseAccessHandler);

	/**
	 * @deprecated Due to API changes, will introduce dependencies between packages
	 * @see VendorAccessConnection
	 * @see DatabaseAccessHandler
	 */
	@Deprecated
	public VendorAccessConnection vendorConnectionAccess(Connection jdbcConnection, DatabaseAccessHandler databaseAccessHandler,
			DatabaseAccessRules dbAccessRules);

	/**
	 * Generate db rules from (case sensitivity) databaseAccessRules
	 * 
	 * @deprecated Due to API changes, will introduce dependencies between
	 *             packages
	 */
	@Deprecated
	public SessionQueryRules sessionQueryRules(DatabaseAccessRules dbAccessRules);

	/**
	 * @deprecated due to API changes, will introduce dependencies between
	 *             packages
	 * 
	 * @see DatabaseAccessHandler
	 */
	@Deprecated
	public DatabaseAccessHandler databaseAccessEventHandler(VendorAccessHandler vendorAccessHandler);

	/**
	 * Adapts an older DatabaseAccessHandler to the event handler interface.
	 */
	@Deprecated
	public VendorAccessHandler vendorAccessHandler(DatabaseAccessHandler databaseAccessHandler);
	
	
	/**
	 * @deprecated due to API changes, will introduce dependencies between packages
	 * @see VendorRules
	 * @see MetadataBrowseRules
	 * @see ObjectListingsRules
	 */
	@Deprecated
	public CatalogGranularityRules catalogGranularityRules(CatalogSetupRules catalogSetupRules);

	/**
	 * Generate new connection Parameters
	 * 
	 * @see ConnectionParameters
	 * @see VendorConnectionToolkit
	 */
	@Deprecated
	public ConnectionParameters connectionParameters(Database.EVendorType connectionVendorType, Database.EVendorType vendorType, String connectionClassName, String sourceUrl, String username,
			String password, Properties properties);
    

	/**
	 * @see VendorConnectionToolkit
	 */
	@Deprecated
	public Connection connectToDatabase(ConnectionParameters parameters) throws ClassNotFoundException, SQLException, SAXException, IOException, ParserConfigurationException;

}

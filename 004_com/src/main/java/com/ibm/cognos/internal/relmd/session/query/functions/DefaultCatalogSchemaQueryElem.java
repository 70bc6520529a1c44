/*
 * Looks up the default catalog and schema for a database user and passes the result to a handler.
 * When no query rules are given, the user name alone becomes the default schema, with no catalog.
 * Otherwise the rules' extraction query runs over a vendor access connection built from the JDBC
 * connection and the caller's VendorAccessHandler, and the first row supplies both names. The
 * handler is called only when a result was produced.
 */
package com.ibm.cognos.internal.relmd.session.query.functions;

import com.ibm.cognos.internal.relmd.metadata.import_.functions.ExtractionElement;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.ExtractionSummary;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportMetadataFunction;
import com.ibm.cognos.relmd.session.SessionToolkit;
import com.ibm.cognos.relmd.session._schema.DefaultCatalogSchema;
import com.ibm.cognos.relmd.session.query.functions.DefaultCatalogSchemaQuery;
import com.ibm.norbevia.relmd.session.query.rules.DefaultCatalogSchemaQueryRules;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;
import com.ibm.norbevia.relmd.vendor.VendorToolkit;
import com.ibm.norbevia.relmd.vendor.access.DatabaseAccessHandler;
import com.ibm.norbevia.relmd.vendor.access.VendorAccess;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessHandler;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSet;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetIterator;
import com.ibm.cognos.relmd.xmlapi.Handler;

import java.sql.Connection;

public class DefaultCatalogSchemaQueryElem extends ExtractionElement implements DefaultCatalogSchemaQuery {

	public static final String TAGNAME = "defaultSchema";
	public static final String ATTRIBUTE_CATALOG = "defaultCatalog";
	public static final String TAGNAME_defaultSchema = "defaultSchema";
	private final DefaultCatalogSchemaQueryRules m_defaultCatalogSchemaQueryRules;
	private final Handler<DefaultCatalogSchema> m_defaultCatalogSchemaHandler;
	private final String m_dbUserName;
	private final VendorAccessHandler m_vendorAccessHandler;

	/**
	 * Leaves every field null. run on such an instance produces nothing and never touches the null
	 * handler, because both the rules and the user name are null.
	 */
	public DefaultCatalogSchemaQueryElem() {
		super(ImportMetadataFunction.EImportFunctionType.defaultSchema);
		m_dbUserName = null;
		m_vendorAccessHandler = null;
		m_defaultCatalogSchemaQueryRules = null;
		m_defaultCatalogSchemaHandler = null;
	}

	public DefaultCatalogSchemaQueryElem(final String dbUserName, final Handler<DefaultCatalogSchema> defaultCatalogSchemaHandler, final DefaultCatalogSchemaQueryRules defaultSchemaQueryRules, final VendorAccessHandler vendorAccessHandler) {
		super(ImportMetadataFunction.EImportFunctionType.defaultSchema);
		m_dbUserName = dbUserName;
		m_defaultCatalogSchemaQueryRules = defaultSchemaQueryRules;
		m_defaultCatalogSchemaHandler = defaultCatalogSchemaHandler;
		m_vendorAccessHandler = vendorAccessHandler;
	}

	@Override
	public void stop() {
		// nothing really	
	}
	
	@Override
	public String dbUserName() {
		return m_dbUserName;
	}

	@Override
	public Handler<DefaultCatalogSchema> defaultCatalogSchemaHandler() {
		return m_defaultCatalogSchemaHandler;
	}

	@Override
	public DefaultCatalogSchemaQueryRules defaultCatalogSchemaQueryRules() {
		return m_defaultCatalogSchemaQueryRules;
	}

	@Override
	public void run(final Connection connection) {
		SessionToolkit metadataToolkit = RelmdGateway.relmd().sessionToolkit();
		DefaultCatalogSchema defaultSchema = null;	
		ExtractionSummary summary = new ExtractionSummary(this.getClass().getName());
		// Without rules no database access happens, and the summary is never started.
		if (null == m_defaultCatalogSchemaQueryRules) {
			if (null != m_dbUserName) {
				defaultSchema = metadataToolkit.defaultCatalogSchema(null, m_dbUserName);
			}
		} else {	
			final VendorAccess m_extractionQuery = m_defaultCatalogSchemaQueryRules.extractionQuery();
			summary.start();
			final VendorToolkit vendorToolkit = RelmdGateway.relmd().vendorToolkit();
			// The caller's handler is wrapped into a database access event handler, and the
			// connection is built around that wrapped handler rather than the raw one.
			final VendorAccessHandler vendorAccessHandler = m_vendorAccessHandler;
			final DatabaseAccessHandler databaseAccessEventHandler = vendorToolkit.databaseAccessEventHandler(vendorAccessHandler);
			final VendorAccessConnection vendorAccessConnection = vendorToolkit.vendorConnectionAccess(connection, databaseAccessEventHandler);
			final VendorAccessResultSet resultSet = m_extractionQuery.run(vendorAccessConnection, null, m_defaultCatalogSchemaQueryRules.objectSelectionsInclusionCollection());
			final VendorAccessResultSetIterator resultSetIterator = resultSet.iterator();
			// Only the first row is read, so at most one result is produced and the row count
			// rises by at most one even if the query returns more rows.
			if (resultSetIterator.next()) {
				final com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues resultSetValueRetrieval = resultSet.values();
				// Column positions come from the rules rather than being fixed here.
				final String defaultCatalogName = resultSetValueRetrieval.stringValue(m_defaultCatalogSchemaQueryRules.defaultCatalogRecordIndex());
				final String defaultSchemaName = resultSetValueRetrieval.stringValue(m_defaultCatalogSchemaQueryRules.defaultSchemaRecordIndex());
				// An empty schema name falls back to the user name. For user u1 and a row with
				// catalog c1 and an empty schema, the result is catalog c1 with schema u1. The
				// catalog name is kept exactly as read.
				defaultSchema = metadataToolkit.defaultCatalogSchema(defaultCatalogName, (0 == defaultSchemaName.length()) ? m_dbUserName : defaultSchemaName);
				summary.incrementRowCount();
			}
			resultSet.close();
			summary.stop();
		}
		// This is null when neither branch produced a result, for example with no rules and no
		// user name, or with a query that returned no rows.
		if (null != defaultSchema) {
			m_defaultCatalogSchemaHandler.handle(defaultSchema);
		}
	}

	@Override
	public VendorAccessHandler vendorAccessHandler() {
		return m_vendorAccessHandler;
	}
}

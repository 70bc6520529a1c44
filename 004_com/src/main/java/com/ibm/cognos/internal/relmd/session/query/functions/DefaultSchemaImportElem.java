/*
 * Builds a default schema for a user, hands it to a DefaultSchemaHandler, and returns an
 * extraction summary. Without import rules the user name becomes the schema. With rules, the
 * rules' extraction query runs on the given connection and the first row's schema column is used,
 * falling back to the user name when that value is null or empty. The catalog name is null in both
 * branches. The other interface methods do nothing or return null, except the two vendor type
 * setters, which store their arguments.
 */
package com.ibm.cognos.internal.relmd.session.query.functions;

import com.ibm.cognos.internal.relmd.metadata.import_.functions.ExtractionElement;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.ExtractionSummary;
import com.ibm.cognos.internal.relmd.utilities.QualifierList;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.DefaultSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.MetadataElementHandler;
import com.ibm.norbevia.relmd.metadata._schema.elements.DefaultSchema;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportRules;
import com.ibm.norbevia.relmd.metadata.import_.functions.DefaultSchemaImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportMetadataFunction;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.norbevia.relmd.metadata.import_.rules.DefaultSchemaImportRules;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;
import com.ibm.norbevia.relmd.vendor.access.VendorAccess;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSet;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetIterator;

import java.util.ArrayList;

@Deprecated
public class DefaultSchemaImportElem extends ExtractionElement implements DefaultSchemaImport {

	public static final String TAGNAME = "defaultSchema";
	public static final String ATTRIBUTE_CATALOG = "defaultCatalog";
	public static final String TAGNAME_defaultSchema = "defaultSchema";
    private Database.EVendorType m_rawVendorType;
    private Database.EVendorType m_vendorType;

	public DefaultSchemaImportElem() {
		super(ImportMetadataFunction.EImportFunctionType.defaultSchema);
	}

	/**
	 * The connection is used as given. Unlike the session query class, no handler wrapping happens
	 * here.
	 */
	@Override
	public ImportSummary run(final VendorAccessConnection relmdConnection,
			final DefaultSchemaImportRules defaultSchemaImportRules,
			final String dbUserName,
			final DefaultSchemaHandler refCatalogSchemaHandler)
			throws Exception {

		final MetadataToolkit metadataToolkit = RelmdGateway.relmd().metadataToolkit();
		DefaultSchema defaultSchema = null;
		final ExtractionSummary summary = new ExtractionSummary(this.getClass().getName());
		// In this branch the returned summary is never started and counts no rows.
		if (null == defaultSchemaImportRules) {
			if (null != dbUserName) {
				defaultSchema = metadataToolkit.defaultSchema(null, dbUserName);
			}
		} else {
			final VendorAccess m_extractionQuery = defaultSchemaImportRules.extractionQuery();
			summary.start();
			final VendorAccessResultSet resultSet = m_extractionQuery.run(relmdConnection, null, defaultSchemaImportRules.objectSelectionsInclusionCollection());
			final VendorAccessResultSetIterator resultSetIterator = resultSet.iterator();
			// Only the first row is read, and any further rows are ignored.
			if (resultSetIterator.next()) {
				final com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues resultSetValueRetrieval = resultSet.values();
				// The catalog is always null here, whatever the query returns.
				final String defaultCatalogName = null;
				String defaultSchemaName = resultSetValueRetrieval.stringValue(defaultSchemaImportRules.defaultSchemaRecordIndex());
				// For example, a row whose schema is null or empty, with user u1, gives schema u1,
				// while a row with schema s1 gives s1.
				defaultSchemaName = ((null != defaultSchemaName) && (0 != defaultSchemaName.length())) ? defaultSchemaName : dbUserName;
				defaultSchema = metadataToolkit.defaultSchema(defaultCatalogName, defaultSchemaName);
				summary.incrementRowCount();
			}
			resultSet.close();
			summary.stop();
		}
		// The handler is skipped only when nothing was built, for instance with no rules and no
		// user name.
		if (null != defaultSchema) {
			refCatalogSchemaHandler.handleDefaultSchema(defaultSchema);
		}
		return summary;
	}

	@Override
	public ImportSummary run(VendorAccessConnection connection, MetadataImportRules importRules, MetadataObjectSelections objectSelections, MetadataElementHandler modelElementHandler) {
		// This overload does no work and returns null, so callers get no summary from it.
		return null;
	}

	@Override
	public void cancel() {
	}

	@Override
	public void setVendorType(Database.EVendorType vendorType) {
		this.m_vendorType = vendorType;
	}	

	@Override
	public void setRawVendorType(Database.EVendorType rawVendorType) {
		this.m_rawVendorType = rawVendorType;
	}

	@Override
	public ArrayList<QualifierList.CatalogSchemaPath> getQualifierList() {
		return null;
	}

	@Override
	public void setQualifierList(ArrayList<QualifierList.CatalogSchemaPath> qualifierList) {
	}

	@Override
	public QualifierList.CatalogSchemaPath getQualifiedCatalogSchema() {
		return null;
	}

	@Override
	public void setQualifiedCatalogSchema(
			QualifierList.CatalogSchemaPath qualifiedCatalogSchema) {
	}
}

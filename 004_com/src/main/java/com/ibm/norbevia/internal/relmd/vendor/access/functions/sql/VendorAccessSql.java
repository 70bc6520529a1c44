/*
 * Runs a configured vendor SQL statement for metadata access at database, catalog, schema or
 * object level, or for a metadata import choice. The statement text lives in m_sqlValue, which is
 * shared state across calls. The level methods overwrite placeholders such as catalogSubstitution
 * in it, call run, and put the original back in a finally block. insertSql changes it for good.
 * When object selections or an object query path are present, WhereClauseEvaluation splices
 * inclusion conditions into the text before RelmdSqlExecution executes it. An empty statement or
 * TBD is treated as having no SQL to run.
 */
package com.ibm.norbevia.internal.relmd.vendor.access.functions.sql;

import com.ibm.cognos.internal.relmd.vendor.access.functions.sql.CatalogGrainCaseSensitivity;
import com.ibm.cognos.internal.relmd.vendor.access.functions.sql.RelmdSqlExecution;
import com.ibm.cognos.internal.relmd.vendor.access.functions.sql.VendorAccessRuleElem;

import com.ibm.cognos.internal.relmd.session.query.functions.CurrentCatalogSetupElem;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.norbevia.relmd.metadata.import_.functions.MetadataImportSelectionsChoice;
import com.ibm.cognos.relmd.metadata.objectPaths.MetadataObjectPathsToolkit;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;
import com.ibm.cognos.relmd.metadata.objectPaths.SqlObjectQueryPath;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.cognos.relmd.session.Session;
import com.ibm.cognos.relmd.session._schema.AccessibleCatalogRef;
import com.ibm.cognos.relmd.session.access.SessionAccess;
import com.ibm.cognos.relmd.session.query.SessionQueryRules;
import com.ibm.norbevia.relmd.session.query.rules.CaseSensitivityRules;
import com.ibm.norbevia.relmd.session.query.rules.CatalogGranularityRules;
import com.ibm.norbevia.relmd.session.query.rules.CodePageRules;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;
import com.ibm.norbevia.relmd.vendor.VendorToolkit;
import com.ibm.norbevia.relmd.vendor.access.VendorAccess;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessHandler;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessResults;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessRule;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessToolkit;
import com.ibm.cognos.relmd.vendor.access.functions.sql.SqlExecution;
import com.ibm.cognos.relmd.vendor.access.functions.sql.VendorAccessSqlToolkit;
import com.ibm.cognos.relmd.vendor.access.functions.sql.WhereClauseInclusionConditionEvaluationAgent;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSet;
import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsInclusion;
import com.ibm.cognos.relmd.vendor.access.rules.sql.Sql;
import com.ibm.cognos.relmd.vendor.access.rules.sql.WhereClauseInsertionRule;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Matcher;

// class to represent the command 

public class VendorAccessSql implements VendorAccess {

	// sql string to run
	private String m_sqlValue;

	// vendor access sql toolkit
	private final VendorAccessSqlToolkit m_vendorAccessSqlToolkit;

	// vendor toolkit
	private final VendorToolkit m_vendorToolkit;

	// metadata access toolkit
	private final MetadataToolkit m_metadataToolkit;

	// granularity
	private final VendorAccessRule.EGranularity m_granularity;
	
	/**
	 * @param sqlRuleElem - value for execution
	 */
	public VendorAccessSql(final VendorAccessRuleElem sqlRuleElem) {
		
		// Raw SQL text from the rule element. insertSql rewrites it permanently, while the level
		// methods and the import run restore it after executing.
		m_sqlValue = sqlRuleElem.value();
		
		m_granularity = sqlRuleElem.getGranularity();
		
		// Every toolkit is fetched once from the process-wide Relmd gateway here and reused by all
		// later calls on this instance.
		final Relmd relmd = RelmdGateway.relmd();
		m_metadataToolkit = relmd.metadataToolkit();
		m_vendorToolkit = relmd.vendorToolkit();
		final VendorAccessToolkit vendorAccessToolkit = m_vendorToolkit.vendorAccessToolkit();
		m_vendorAccessSqlToolkit = vendorAccessToolkit.vendorAccessSqlToolkit();
	}

	/**
	 * @param stringValue
	 * @return - the value enclosed in single quotes, or null if the value is null
	 */
	public static String surroundSingleQuotes(final String stringValue) {
		// Null input gives null. Otherwise abc becomes 'abc'; any quote characters inside the
		// value are appended as they are.
		String resultString = null;
		if (null != stringValue) {
			// The buffer capacity is the value length plus the two quote characters.
			final int length = stringValue.length() + 2;
			final StringBuffer resultStringBuffer = new StringBuffer(length);
			resultStringBuffer.append("'");
			resultStringBuffer.append(stringValue);
			resultStringBuffer.append("'");

			resultString = resultStringBuffer.toString();
		}
		return resultString;
	}

	/**
	 * @param relmdConnection 
	 * @param objectSelections - input
	 * @param objectSelectionInclusionRules
	 * @return - run SQL
	 */
	@Override
	public VendorAccessResultSet run(final VendorAccessConnection relmdConnection, final MetadataObjectSelections objectSelections, final Collection<? extends ObjectSelectionsInclusion> objectSelectionInclusionRules) {
		String sqlText = m_sqlValue;

		// An empty statement, or the placeholder TBD in any letter case, means there is no SQL, so
		// null is handed to RelmdSqlExecution below.
		if ((sqlText.length() <= 0) || sqlText.equalsIgnoreCase("TBD")) {
			sqlText = null;
		} else if (null != objectSelections) {
			CaseSensitivityRules caseSensitivityRules = null;
	
			SessionQueryRules sessionQueryRules = relmdConnection.sessionQueryRules();
			// Code page rules come from the connection's own session rules.
			final CodePageRules codePageRules = sessionQueryRules.codePageRules();
			
			// Case sensitivity instead comes from toolkit rules built with storage none, not from
			// the connection's rules.
			sessionQueryRules = m_vendorAccessSqlToolkit.sessionQueryRules(CaseSensitivityRules.EStorage.none);
			caseSensitivityRules = sessionQueryRules.caseSensitivityRules();
			
			Locale locale = null;
			
			// The agent renders each selection condition as SQL text using these rules.
			final WhereClauseEvaluationMetadataObjectSelections agent = new WhereClauseEvaluationMetadataObjectSelections(objectSelections,caseSensitivityRules,locale,codePageRules);
	
			final Sql sql = m_vendorAccessSqlToolkit.sql(sqlText);
			final WhereClauseEvaluation whereClauseInclusionEvaluation = new WhereClauseEvaluation(sql, objectSelectionInclusionRules,agent);
			// value() builds the spliced text from a fresh Sql wrapper, leaving m_sqlValue
			// untouched.
			sqlText = whereClauseInclusionEvaluation.value();
		}
		
		final SqlExecution sqlExecution = new RelmdSqlExecution(relmdConnection);
		final VendorAccessResultSet resultSet = sqlExecution.run(sqlText);
		return resultSet;
	}

	/**
	 * @param insertText - text to insert 
	 * @param searchFragment - text to find in SQL for reference
	 * @param insertLocation - before or after
	 */
	public void insertSql(final String insertText, final String searchFragment, final WhereClauseInsertionRule.EInsertLocation insertLocation) {
		// Places insertText, padded by one space on each side, before or after the first
		// occurrence of searchFragment, and keeps the result in m_sqlValue.
		final String sqlText = m_sqlValue;

		int insertPosition = sqlText.indexOf(searchFragment);

		// A fragment that does not occur in the SQL is signalled with NullPointerException.
		if (insertPosition < 0) {
			throw new NullPointerException();
		}

		// For after, the split moves past the fragment. For example, FROM found at 9 in SELECT a
		// FROM t moves the split to 13.
		if (WhereClauseInsertionRule.EInsertLocation.after.equals(insertLocation)) {
			insertPosition += searchFragment.length();
		}

		// The split must fall strictly inside the text. A fragment at index 0 with before, or one
		// ending the text with after, gives IllegalArgumentException. Example: SELECT a FROM t,
		// fragment FROM, before, text X gives SELECT a  X FROM t.
		if ((insertPosition > 0) && (insertPosition < sqlText.length())) {
			final StringBuffer updatedSqlBuf = new StringBuffer(sqlText.length() + insertText.length() + 2);

			final String beginPart = sqlText.substring(0, insertPosition);
			updatedSqlBuf.append(beginPart);
			updatedSqlBuf.append(" ");

			updatedSqlBuf.append(insertText);
			updatedSqlBuf.append(" ");

			if (insertPosition < sqlText.length()) {
				final String endPart = sqlText.substring(insertPosition);
				updatedSqlBuf.append(endPart);
			}

			m_sqlValue = updatedSqlBuf.toString();
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * @param relmdConnection - closure for running SQL
	 * @return Data set if appropriate, or null if not
	 */
	@Override
	public VendorAccessResultSet runDatabaseLevel(final VendorAccessConnection relmdConnection) {
		// No placeholders are substituted and no selections are given, so the stored text runs
		// unchanged.
		final VendorAccessResultSet resultSet = run(relmdConnection, null, null);

		return resultSet;
	}

	/**
	 * @param relmdConnection - execution context
	 * @param parentCatalogName - catalog name argument for SQL
	 * @return Data set if appropriate, or null if not
	 */
	@Override
	public VendorAccessResultSet runCatalogLevel(final VendorAccessConnection relmdConnection, final String parentCatalogName) {
		// The original is kept so the placeholder survives for the next call; finally restores it
		// even if run throws.
		final String origSqlText = m_sqlValue;
		// Substitution must happen before run, because run reads m_sqlValue.
		replaceFragment("catalogSubstitution", parentCatalogName);

		try {
			return run(relmdConnection, null, null);
		} finally {
			m_sqlValue = origSqlText;
		}
	}

	/**
	 * @param relmdConnection - where to run SQL
	 * @param parentCatalogName - parent catalog name argument for SQL
	 * @param parentSchemaName - parent schema name argument for SQL
	 * @return Data set if appropriate, or null if not
	 */
	@Override
	public VendorAccessResultSet runSchemaLevel(final VendorAccessConnection relmdConnection, final String parentCatalogName, final String parentSchemaName) {
		final String origSqlText = m_sqlValue;
		// The catalog placeholder is replaced first, then the schema placeholder. Each replacement
		// covers every occurrence, and a null name leaves its placeholder in place.
		replaceFragment("catalogSubstitution", parentCatalogName);
		replaceFragment("schemaSubstitution", parentSchemaName);

		try {
			return run(relmdConnection, null, null);
		} finally {
			m_sqlValue = origSqlText;
		}
	}

	/**
	 * @param relmdConnection - where to run SQL
	 * @param parentCatalogName - catalog name
	 * @param parentSchemaName - parent schema name
	 * @param parentObjectName - parent object name
	 * @return Data set if appropriate, or null if not
	 */
	@Override
	public VendorAccessResultSet runObjectLevel(final VendorAccessConnection relmdConnection, final String parentCatalogName, final String parentSchemaName, final String parentObjectName) {
		final String origSqlText = m_sqlValue;
		replaceFragment("catalogSubstitution", parentCatalogName);
		replaceFragment("schemaSubstitution", parentSchemaName);
		// The object placeholder is replaced after the catalog and schema placeholders, with the
		// same rules as those.
		replaceFragment("objectSubstitution", parentObjectName);

		try {
			final VendorAccessResultSet resultSet = run(relmdConnection, null, null);

			return resultSet;
		} finally {
			m_sqlValue = origSqlText;
		}
	}


	/**
	 * @param oldFragment - what needs to be replaced in the SQL string
	 * @param newFragment - what replaces the oldFragment in the SQL
	 */
	private void replaceFragment(final String oldFragment, String newFragment) {
		// oldFragment is treated as a regular expression and every match is replaced. The
		// placeholder names passed in this class contain no special characters.
		final String currentSqlValue = m_sqlValue;

		// comparison can only be done against a non-null value
		if (null != newFragment) {
			// dollar signs and backslashes may be used in object names,
			// but regular expression replacements treat them as special
			// characters unless they are escaped
			m_sqlValue = currentSqlValue.replaceAll(oldFragment, Matcher.quoteReplacement(newFragment));
		}
	}

	/**
	 * @param connection - where to run SQL
	 * @param sessionAccess - session being used
	 * @param metadataImportSelectionsChoice - wiring information
	 * @param objectSelectionsInclusionCollection - objects choices applied by user, or null if all are to be applied
	 * @return Data set if appropriate, or null if not
	 */
	@Override
	public VendorAccessResultSet run(final Connection connection, final SessionAccess sessionAccess, final MetadataImportSelectionsChoice metadataImportSelectionsChoice, final Collection<? extends ObjectSelectionsInclusion> objectSelectionsInclusionCollection) {
		// Wraps the JDBC connection with the session's handler and query rules, then branches on
		// the import choice.
		final MetadataImportSelectionsChoice.EChoice choice = metadataImportSelectionsChoice.choice();

		VendorAccessResultSet resultSet = null;

		final SessionQueryRules sessionQueryRules = sessionAccess.sessionQueryRules();
		final VendorAccessResults vendorAccessResults = sessionAccess.vendorAccessResults();
		final VendorAccessHandler vendorAccessHandler = vendorAccessResults.vendorAccessHandler();

		final MetadataObjectSelections metadataObjectSelections = metadataImportSelectionsChoice.metadataObjectSelections();

		final VendorAccessConnection vendorAccessConnection = m_vendorToolkit.vendorAccessConnection(connection, vendorAccessHandler, sessionQueryRules);

		switch (choice) {
		case metadataObjectSelections:
			// The selections choice delegates to the VendorAccessConnection overload of run, which
			// splices conditions into the stored text.
			resultSet = run(vendorAccessConnection, metadataObjectSelections, objectSelectionsInclusionCollection);
			break;

		case sqlObjectQueryPath:
			final String origSqlText = m_sqlValue;

			// With no SQL there is nothing to run, and resultSet stays null.
			if ((origSqlText.length() <= 0) || origSqlText.equalsIgnoreCase("TBD")) {
				break;
			} else {

				final SqlObjectQueryPath sqlObjectQueryPath = metadataImportSelectionsChoice.sqlObjectQueryPath();
				final CaseSensitivityRules caseSensitivityRules = sessionQueryRules.caseSensitivityRules();

				// determine catalogs
				final ArrayList<SchemaPath> schemaPathList = new ArrayList<SchemaPath>();
				// Granularity rules decide between one evaluation against the given path and a
				// loop over catalogs.
				final CatalogGranularityRules catalogGranularityRules = sessionQueryRules.catalogGranularityRules();

				final SchemaPath schemaPathOrig = sqlObjectQueryPath.schemaPath();
				final String catalogNameOrig = schemaPathOrig.parentCatalogName();
				
				final Sql sql = m_vendorAccessSqlToolkit.sql(origSqlText);

				Locale locale = null;
				
				final CodePageRules codePageRules = vendorAccessConnection.sessionQueryRules().codePageRules(); 
				
				// Single pass: uses the session's case sensitivity and the path as given.
				// m_sqlValue holds the evaluated text until the restore below.
				if (null == catalogGranularityRules) {

					final WhereClauseInclusionConditionEvaluationAgent agent = new WhereClauseEvaluationSqlObjectQueryPath(sqlObjectQueryPath, caseSensitivityRules,locale,codePageRules);

					final WhereClauseEvaluation whereClauseEvaluation = new WhereClauseEvaluation(sql, objectSelectionsInclusionCollection,agent);

					m_sqlValue = whereClauseEvaluation.value();
					final SqlExecution sqlExecution = new RelmdSqlExecution(vendorAccessConnection);
					resultSet = sqlExecution.run(m_sqlValue);
				} else {

					final String parentSchemaName = schemaPathOrig.parentSchemaName();

					final MetadataObjectPathsToolkit objectPathsToolkit = m_metadataToolkit.metadataObjectPathsToolkit();

					// A named catalog gives exactly one schema path, with the given catalog and
					// schema names. An empty or null name gives one path per accessible catalog in
					// the session.
					if (null != catalogNameOrig && 0 < catalogNameOrig.length()) {
						// Fixed path that reports the captured parent schema and catalog, and
						// always claims to have a parent catalog.
						final SchemaPath schemaPath = new SchemaPath() {

							@Override
							public String parentSchemaName() {
								return parentSchemaName; // use parent schema
								// name passed in
							}

							@Override
							public boolean hasParentCatalog() {
								return true;
							}

							@Override
							public String parentCatalogName() {
								return catalogNameOrig; // use parent
								// catalog passed in
							}
						};

						schemaPathList.add(schemaPath);
					} else {

						// grab all catalogs for enumeration
						final Session session = sessionAccess.session();
						final ReferenceableSet<AccessibleCatalogRef> accessibleCatalogsSet = session.accessibleCatalogsSet();

						for (final AccessibleCatalogRef accessibleCatalogRef : accessibleCatalogsSet) {
							final SchemaPath schemaPath = objectPathsToolkit.schemaPath(accessibleCatalogRef);
							schemaPathList.add(schemaPath);
						}
					}

					// Each pass assigns resultSet, so the value returned comes from the last
					// schema path in the list. For example, with three accessible catalogs, only
					// the third catalog's result is returned.
					for (final SchemaPath schemaPath : schemaPathList) {

						final String objectName = sqlObjectQueryPath.objectName();
						final String parentCatalogName = schemaPath.parentCatalogName();
						
						final CurrentCatalogSetupElem currentCatalogSetupElem = new CurrentCatalogSetupElem(catalogGranularityRules,parentCatalogName, vendorAccessHandler);
						
						// The current catalog is set on the raw JDBC connection before the query
						// runs, and released by stop() at the end of the pass.
						currentCatalogSetupElem.run(connection);

						// Re-targets the object name at this catalog's schema path, so the
						// conditions are rendered for that catalog.
						final SqlObjectQueryPath catalogGrainSqlObjectQueryPath = objectPathsToolkit.sqlObjectQueryPath(schemaPath, objectName);

						if ((origSqlText.length() <= 0) || origSqlText.equalsIgnoreCase("TBD")) {
							// nothing to run for this catalog
						} else {
							final Database.EVendorType vendorType = sessionAccess.vendorType();

							final RelmdSqlExecution catalogGrainCaseSensitivitySqlExecution = new RelmdSqlExecution(vendorAccessConnection);
							
							// Case sensitivity is worked out per catalog, from the vendor type and
							// an SQL execution on the same connection.
							final CatalogGrainCaseSensitivity catalogGrainCaseSensitivity = new CatalogGrainCaseSensitivity(parentCatalogName, vendorType, catalogGrainCaseSensitivitySqlExecution);

							final WhereClauseInclusionConditionEvaluationAgent agent = new WhereClauseEvaluationSqlObjectQueryPath(catalogGrainSqlObjectQueryPath, catalogGrainCaseSensitivity,locale,codePageRules);

							final WhereClauseEvaluation whereClauseEvaluation = new WhereClauseEvaluation(sql, objectSelectionsInclusionCollection,agent);

							// Evaluation always starts from sql, which was built from the original
							// text, so one catalog's insertions and substitution never carry into
							// the next.
							m_sqlValue = whereClauseEvaluation.value();

							// The catalog name is substituted into the evaluated text after the
							// WHERE insertion, just before execution.
							replaceFragment("catalogSubstitution", parentCatalogName);

							final SqlExecution sqlExecution = new RelmdSqlExecution(vendorAccessConnection);
							resultSet = sqlExecution.run(m_sqlValue);
						}
						currentCatalogSetupElem.stop();
					}
				}
				// Restores the original text for later calls after either branch has overwritten
				// it.
				m_sqlValue = origSqlText;
			}
			break;
		}
		return resultSet;
	}

	@Override
	@Deprecated
	public VendorAccessHandler vendorAccessHandler() {
		return null;
	}
	
	@Override
	public VendorAccessRule.EGranularity getGranularity() {
		// The granularity is read from the rule element at construction and never changes
		// afterwards.
		return m_granularity;
	}

	@Override
	public VendorAccessResultSet runGeneric(VendorAccessConnection relmdConnection,
			MetadataObjectSelections objectSelections,
			Collection<? extends ObjectSelectionsInclusion> objectSelectionsInclusionCollection) {
		return null;
	}

}

/*
 * Switches a JDBC connection to a requested catalog for a piece of work, switches it back
 * afterwards, and records whether any vendor access call failed. The constructor wraps the
 * caller's VendorAccessHandler so that execution and result-set errors clear an ok flag before
 * being passed on. run opens a vendor access connection through that wrapper, reads the current
 * catalog with the retrieval SQL from the granularity rules, and issues the set SQL for the new
 * catalog. stop reissues the set SQL with the catalog that run saved, so run must come before stop
 * on the same instance.
 */
package com.ibm.cognos.internal.relmd.session.query.functions;

import com.ibm.cognos.internal.relmd.vendor.access.functions.sql.RelmdSqlExecution;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdElement;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.norbevia.relmd.metadata._schema.Catalog;
import com.ibm.cognos.relmd.session.query.functions.CurrentCatalogSetup;
import com.ibm.norbevia.relmd.session.query.rules.CatalogGranularityRules;
import com.ibm.norbevia.relmd.session.query.rules.CurrentCatalogRetrievalRules;
import com.ibm.norbevia.relmd.session.query.rules.CurrentCatalogSetRules;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;
import com.ibm.norbevia.relmd.vendor.VendorToolkit;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessHandler;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessToolkit;
import com.ibm.cognos.relmd.vendor.access._schema.BeginJava;
import com.ibm.cognos.relmd.vendor.access._schema.BeginSql;
import com.ibm.cognos.relmd.vendor.access._schema.ExecutionError;
import com.ibm.cognos.relmd.vendor.access._schema.ExecutionInformation;
import com.ibm.cognos.relmd.vendor.access._schema.ResultSetProcessingError;
import com.ibm.cognos.relmd.vendor.access._schema.ResultSetProcessingInformation;
import com.ibm.cognos.relmd.vendor.access.functions.sql.SqlExecution;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSet;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetIterator;
import com.ibm.cognos.relmd.vendor.access.rules.sql.Sql;
import com.ibm.cognos.relmd.xmlapi.Handler;

import java.sql.Connection;

public class CurrentCatalogSetupElem implements CurrentCatalogSetup {
	
	private final CatalogGranularityRules m_catalogGranularityRules;
	private final VendorAccessHandler m_vendorAccessHandler;
	private final String m_catalogName;
	/**
	 * Catalog the connection was in when run was called. It stays null if the retrieval query
	 * returned no row, and then stop restores nothing.
	 */
	private String m_originalCatalog;
	private VendorAccessConnection m_vendorAccessConnection;
	/**
	 * Cleared by either wrapped error handler and reset to true at the start of each run, so ok
	 * reflects only failures since the last run.
	 */
	private boolean m_ok = true;
	private VendorToolkit m_vendorToolkit;
	private VendorAccessToolkit m_vendorAccessToolkit;

	public CurrentCatalogSetupElem(final CatalogGranularityRules catalogGranularityRules, final String catalogName,
			final VendorAccessHandler vendorAccessHandler) {
		m_catalogGranularityRules = catalogGranularityRules;
		m_catalogName = catalogName;
		m_originalCatalog = null;
		m_vendorAccessConnection = null;
		
		// The original execution error handler is fetched once here, so a handler replaced on the
		// caller's object later is not seen. The result-set error handler below is fetched again
		// on every error instead.
		final Handler<ExecutionError> orig = vendorAccessHandler.executionErrorHandler();
		final Handler<ExecutionError> executionErrorHandler = new Handler<ExecutionError>() {
			@Override
			public void handle(ExecutionError obj) {
				m_ok = false;
				orig.handle(obj);
			}	
		};
		final Handler<ResultSetProcessingError> resultSetProcessingErrorHandler = new Handler<ResultSetProcessingError>() {
			@Override
			public void handle(ResultSetProcessingError obj) {
				m_ok = false;
				Handler<ResultSetProcessingError> orig = vendorAccessHandler.resultSetProcessingErrorHandler();
				orig.handle(obj);
			}	
		};

		// The non-error handlers are captured when the wrapper is built and passed through
		// unchanged. Only the two error handlers differ from the caller's.
		m_vendorAccessHandler = new VendorAccessHandler() {
			private Handler<BeginJava> m_beginJavaHandler = vendorAccessHandler.beginJavaHandler();
			private Handler<BeginSql> m_beginSqlHandler = vendorAccessHandler.beginSqlHandler();
			private Handler<ExecutionInformation> m_executionInformationHandler = vendorAccessHandler.executionInformationHandler();
			private Handler<ResultSetProcessingInformation> m_resultSetProcessingInformationHandler = vendorAccessHandler.resultSetProcessingInformationHandler();
			
			@Override
			public Handler<BeginJava> beginJavaHandler() {		
				return m_beginJavaHandler;
			}

			@Override
			public Handler<BeginSql> beginSqlHandler() {		
				return m_beginSqlHandler;
			}

			@Override
			public Handler<ExecutionError> executionErrorHandler() {
				return executionErrorHandler;
			}

			@Override
			public Handler<ExecutionInformation> executionInformationHandler() {		
				return m_executionInformationHandler;
			}

			@Override
			public Handler<ResultSetProcessingError> resultSetProcessingErrorHandler() {
				return resultSetProcessingErrorHandler;
			}

			@Override
			public Handler<ResultSetProcessingInformation> resultSetProcessingInformationHandler() {	
				return m_resultSetProcessingInformationHandler;
			}
		};
		final Relmd relmd = RelmdGateway.relmd();
		m_vendorToolkit = relmd.vendorToolkit();
		m_vendorAccessToolkit = m_vendorToolkit.vendorAccessToolkit();
	}	
	
	@Override
	public void run(final Connection connection) {
		// Resetting here lets one instance be run several times, with each run reporting its own
		// errors through ok.
		m_ok = true;
		m_vendorAccessConnection = m_vendorToolkit.vendorAccessConnection(connection, m_vendorAccessHandler, null);
		// With no granularity rules nothing is read or changed, and stop is also a no-op.
		if (null != m_catalogGranularityRules) {		
			// The original catalog must be read before the switch, or stop would restore the new
			// catalog instead.
			m_originalCatalog = currentCatalog();
			final Handler<ExecutionInformation> executionInformationHandler = m_vendorAccessHandler.executionInformationHandler();
			final ExecutionInformation executionInformationRunBegin = m_vendorAccessToolkit.executionInformation("CurrentCatalogSetupElem.run() " + "m_catalogName: " + m_catalogName + "; m_originalCatalog: " + m_originalCatalog);
			executionInformationHandler.handle(executionInformationRunBegin);
			// A null target leaves the catalog unchanged, but the original is still recorded, so
			// stop reissues the set SQL for the catalog that is already current.
			if (null != m_catalogName) {
				final CurrentCatalogSetRules catalogSetRules = m_catalogGranularityRules.catalogSetRules();	
				setCurrentCatalog(m_vendorAccessConnection, m_catalogName, catalogSetRules);
			}
		}
	}

	public boolean ok() {
		return m_ok;
	}

	@Override
	public void stop() {
		// If run was never called, or the retrieval returned no row, m_originalCatalog is null and
		// setCurrentCatalog issues no SQL. The informational message is still sent.
		if (null != m_catalogGranularityRules) {
			final Handler<ExecutionInformation> executionInformationHandler = m_vendorAccessHandler.executionInformationHandler();
			final ExecutionInformation executionInformationRunBegin = m_vendorAccessToolkit.executionInformation("CurrentCatalogSetupElem.stop() " + "m_catalogName: " + m_catalogName + "; m_originalCatalog: " + m_originalCatalog);
			executionInformationHandler.handle(executionInformationRunBegin);
			final CurrentCatalogSetRules catalogSet = m_catalogGranularityRules.catalogSetRules();	
			setCurrentCatalog(m_vendorAccessConnection, m_originalCatalog, catalogSet);
		}
	}

	/**
	 * Does nothing for a null name, which covers both an unset target and an unknown original
	 * catalog.
	 */
	private void setCurrentCatalog(final VendorAccessConnection relmdConnection, final String parentCatalogName, final CurrentCatalogSetRules catalogSetRules) {
		if (null != parentCatalogName) {
			final com.ibm.cognos.relmd.vendor.access.rules.sql.CatalogGrainSql catalogGrainSql = catalogSetRules.catalogGrainSql();
			final SqlExecution sqlExecution = new RelmdSqlExecution(relmdConnection);
			String sqlText = catalogGrainSql.value();
			// String.replace substitutes every literal occurrence of the placeholder. For example,
			// a template such as USE catalogSubstitution with the name sales becomes USE sales.
			// The name is inserted as is.
			sqlText = sqlText.replace("catalogSubstitution", parentCatalogName);
			sqlExecution.run(sqlText);
		}
	}

	/**
	 * Runs the retrieval SQL and returns column 1 of the first row, or null when the result is
	 * empty. It dereferences the granularity rules, so it is only called when they are present.
	 */
	private String currentCatalog() {
		final SqlExecution sqlExecution = new RelmdSqlExecution(m_vendorAccessConnection);
		final CurrentCatalogRetrievalRules catalogRetrieval = m_catalogGranularityRules.catalogRetrievalRules();
		final Sql sql = catalogRetrieval.sql();
		final String sqlText = sql.value();
		final VendorAccessResultSet resultSet = sqlExecution.run(sqlText);
		final VendorAccessResultSetIterator resultSetIterator = resultSet.iterator();
		String catalog = null;
		if (resultSetIterator.next()) {
			final com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues resultSetValueRetrieval = resultSet.values();
			catalog = resultSetValueRetrieval.stringValue(1);
		}
		resultSet.close();
		return catalog;
	}

	@Override
	public CatalogGranularityRules catalogGranularityRules() {
		return m_catalogGranularityRules;
	}

	public void handle(Catalog obj) {
	}

	@Override
	public VendorAccessHandler vendorAccessHandler() {
		return m_vendorAccessHandler;
	}

	@Override
	public XmlElement asXml() {
		// The element carries only its tag name, with no attributes for the catalog names or the
		// ok state.
		RelmdElement relmdElement = new RelmdElement("currentCatalogSetup");
		return relmdElement;
	}
	
}

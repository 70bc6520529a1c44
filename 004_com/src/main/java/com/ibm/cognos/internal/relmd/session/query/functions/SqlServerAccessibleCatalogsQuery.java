/*
 * Lists the databases of a SQL Server connection and reports each one, paired with a schema name,
 * to a handler as an AccessibleCatalogRef. run first runs the current-catalog setup and builds
 * fixed session query rules around its granularity rules. It then reads all database names from
 * master.dbo.sysdatabases, which are fetched once and cached in m_allCatalogs. For each name it
 * runs a separate query for the schema name and hands each row to the handler. Begin and end
 * informational events go to the caller's VendorAccessHandler. The per-catalog executions use a
 * handler that discards every event.
 */
package com.ibm.cognos.internal.relmd.session.query.functions;

import com.ibm.cognos.internal.relmd.vendor.access.functions.sql.RelmdSqlExecution;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdElement;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.cognos.relmd.session._schema.AccessibleCatalogRef;
import com.ibm.cognos.relmd.session.query.SessionQueryRules;
import com.ibm.cognos.relmd.session.query.functions.AccessibleCatalogsQuery;
import com.ibm.cognos.relmd.session.query.functions.CurrentCatalogSetup;
import com.ibm.norbevia.relmd.session.query.rules.AccessibleCatalogsQueryRules;
import com.ibm.norbevia.relmd.session.query.rules.CaseSensitivityRules;
import com.ibm.norbevia.relmd.session.query.rules.CatalogGranularityRules;
import com.ibm.norbevia.relmd.session.query.rules.CodePageRules;
import com.ibm.norbevia.relmd.session.query.rules.DefaultCatalogSchemaQueryRules;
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
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;
import com.ibm.cognos.relmd.xmlapi.Handler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashSet;

public class SqlServerAccessibleCatalogsQuery implements AccessibleCatalogsQuery
{
    
    /**
     * Returned unchanged by accessibleCatalogsQueryRules(); run does not consult it.
     */
    private final AccessibleCatalogsQueryRules m_accessibleCatalogsQueryRules;
    /**
     * Setup step that run calls first; its granularity rules feed the session rules, and its
     * stop() ends both run and stop.
     */
    private final CurrentCatalogSetup m_currentCatalogSetup;
    
    public static final String SQLTEXT_allCatalogsRetrieval =
    		"SELECT A.CATALOG_NAME objectName, '' description FROM INFORMATION_SCHEMA.SCHEMATA A GROUP BY A.CATALOG_NAME ORDER BY objectName ";
    
    /**
     * Receives one AccessibleCatalogRef for every row returned by a per-catalog schema query.
     */
    private final Handler<AccessibleCatalogRef> m_accessibleCatalogsRefHandler;
    /**
     * The caller's handler; it is given to the main connection built in run, so the begin and end
     * events reach it.
     */
    private final VendorAccessHandler m_vendorAccessHandler;
    
    private VendorToolkit m_vendorToolkit;
    // contain the list of all catalogs.
    private LinkedHashSet<String> m_allCatalogs;
    private VendorAccessToolkit m_vendorAccessToolkit;
    
    /**
     * Only stores the collaborators; the vendor toolkits come from the global RelmdGateway, so
     * construction needs that gateway to be available.
     */
    public SqlServerAccessibleCatalogsQuery(final AccessibleCatalogsQueryRules accessiblCatalogsQueryRules,
    	final Handler<AccessibleCatalogRef> accessibleCatalogsRefHandler,
    	final VendorAccessHandler vendorAccessHandler,
    	final CurrentCatalogSetup currentCatalogSetup
    )
    {
    	m_currentCatalogSetup = currentCatalogSetup;
    	m_accessibleCatalogsQueryRules = accessiblCatalogsQueryRules;
    	m_accessibleCatalogsRefHandler = accessibleCatalogsRefHandler;
    	m_vendorAccessHandler = vendorAccessHandler;
    	m_vendorToolkit = RelmdGateway.relmd().vendorToolkit();
    	m_vendorAccessToolkit = m_vendorToolkit.vendorAccessToolkit();
    	}
    
    @Override
    public AccessibleCatalogsQueryRules accessibleCatalogsQueryRules()
    {
        return m_accessibleCatalogsQueryRules;
    }
    
    @Override
    public Handler<AccessibleCatalogRef> accessibleCatalogRefHandler()
    {
        return m_accessibleCatalogsRefHandler;
    }
    
    /**
     * The order of steps matters: setup runs, rules are built, catalogs are listed, refs are
     * produced, and then setup is stopped; stop() is not in a finally block, so an exception skips
     * it.
     */
    public void run(final Connection connection)
    {    	
    	// Must run before catalogGranularityRules() is read below, since that value comes from the
    	// setup.
    	m_currentCatalogSetup.run(connection);
    	
    	final CatalogGranularityRules catalogGranularityRules = m_currentCatalogSetup.catalogGranularityRules();
    	// Case handling is fixed for this query: no storage conversion and SQL-side conversion,
    	// whatever the configured rules say.
    	final CaseSensitivityRules caseSensitivityRules = new CaseSensitivityRules()
		{
			@Override
            public EStorage storage()
            {
    			return EStorage.none;
            }
			@Override
            public EConversionType conversionType() {
	            return EConversionType.sql;
            }
		};
    	// The code page is always treated as Unicode for these queries.
    	final CodePageRules codePageRules = new CodePageRules()
		{
			@Override
            public ECodePage codePage()
            {
    			return ECodePage.unicode;
            }};
    	
        // Query rules of the session
        // The catalogGranularityRules are taken from the currentCatalogSetup instruction
        // The defaultCatalogSchemaQueryRules is always null.
    	final SessionQueryRules sessionQueryRules = new SessionQueryRules()
		{
			// The anonymous rules capture the local variables above, so every connection built
			// from them shares the same three rule objects.
			@Override
            public CaseSensitivityRules caseSensitivityRules() {
	            return caseSensitivityRules;
            }
			@Override
            public CatalogGranularityRules catalogGranularityRules() {
	            return catalogGranularityRules;
            }
			@Override
            public DefaultCatalogSchemaQueryRules defaultCatalogSchemaQueryRules() {
	            return null;
            }
			@Override
            public Boolean hasCatalogGranularityRules() {
	            // Reports true only when the setup produced granularity rules; a null from setup
	            // gives false rather than failing here.
	            return null != catalogGranularityRules;
            }

			@Override
            public Boolean hasDefaultSchemaQueryRules()
            {
	            // Matches the null returned by defaultCatalogSchemaQueryRules().
	            return false;
            }
			@Override
            public Database.ECatalogSupport catalogSupport() {
	            return Database.ECatalogSupport.catalogsSupported;
            }
			@Override
            public CodePageRules codePageRules()
            {
	            return codePageRules;
            }};
        
		// this relmd connection lists all catalogs and supplies the jdbc connection
		// for the separate executions that retrieve the default schema of each catalog
    	final VendorAccessConnection relmdConnection = 
        	    m_vendorToolkit.vendorAccessConnection(connection,
        	    	m_vendorAccessHandler,
        	    	sessionQueryRules
        	    );
	    // Insertion order of the set is the name order from the sysdatabases query, so refs are
	    // produced alphabetically.
	    LinkedHashSet<String> catalogNames;
	    // On a second run this returns the cached set without querying, even if the connection
	    // differs.
	    catalogNames = allCatalogs(relmdConnection);
	    // Produces one ref per schema row for each catalog and then logs the end event.
	    accessibleCatalogs(catalogNames,relmdConnection);
        m_currentCatalogSetup.stop();

    }

	/**
	 * Works on the caller's ordered set. An empty set sends no refs, but the end event is still
	 * sent with "[]".
	 */
	private void accessibleCatalogs(LinkedHashSet<String> catalogNames,
		VendorAccessConnection relmdConnection) {
	    // the list of accessible catalogs is used for logging runtime information
	    final ArrayList<String> accessibleCatalogs = new ArrayList<String>();
		// for each catalog, get the default schema of the catalog then
	    // produce accessible catalog reference
	    for (final String catalogName : catalogNames) {	  
	    	
	    	// Each catalog gets its own vendor connection over the same JDBC connection and
	    	// session rules. Only the event handler differs, so per-catalog begin, error and info
	    	// events are dropped.
	    	final Connection jdbcConnection = relmdConnection.jdbcConnection();
			final SessionQueryRules sessionQueryRules = relmdConnection.sessionQueryRules();
			final VendorAccessHandler vendorAccessHandler = vendorAccessHandlerStub();
			final VendorAccessConnection relmdConnection2 = m_vendorToolkit.vendorAccessConnection(jdbcConnection,
	    	    vendorAccessHandler,
	    	    sessionQueryRules
	    	   );
	    	final SqlExecution execution = new RelmdSqlExecution(relmdConnection2);
	    	// The catalog name is quoted after doubling any embedded quotes. For example, catalog
	    	// a"b gives USE "a""b" followed by the select. The select names master.dbo.sysusers
	    	// explicitly and keeps the row whose uid is 1.
	    	final String sql = "USE \"" + escapeIdentifier(catalogName) + "\" "+"SELECT A.name defaultSchema FROM master.dbo.sysusers A WHERE A.uid = 1";
	    	// retrieve the default schema for the catalog
	    	final VendorAccessResultSet resultSet = execution.run(sql);
	    	final VendorAccessResultSetIterator iterator = resultSet.iterator();
	    	// Each returned row yields one ref. A catalog whose query returns no rows produces no
	    	// ref and is missing from the end event's list.
	    	while (iterator.next())
	    	{
	    	    final VendorAccessResultSetValues values = resultSet.values();
	    	    // Column 1 is the first selected column, defaultSchema.
	    	    final String defaultSchemaName = values.stringValue(1);
	    	    final AccessibleCatalogRef accessibleCatalogRef = new AccessibleCatalogRef() {
					@Override
                    public String objectName() {
	                    return catalogName;
                    }
					@Override
                    public String defaultSchemaRef() {
	                    return defaultSchemaName;
                    }};
                    // The handler sees the ref before it is recorded for the end event.
                    m_accessibleCatalogsRefHandler.handle(accessibleCatalogRef);
                    final String objectName = accessibleCatalogRef.objectName();
                    accessibleCatalogs.add(objectName);
	    	}
	    	// Closed after each catalog, before the next USE batch runs on the same JDBC
	    	// connection.
	    	resultSet.close();	    	    
	    }
	    // The message lists every catalog name handed to the handler, once per row, for example
	    // "... end: [master, tempdb]".
	    final ExecutionInformation endEvent = m_vendorAccessToolkit.executionInformation(
	    "SqlServerAccessibleCatalogsQuery.run(Connection) end: " + accessibleCatalogs.toString());
	    final VendorAccessHandler vendorAccessHandler = relmdConnection.vendorAccessHandler();
	    final Handler<ExecutionInformation> executionInformationHandler = vendorAccessHandler.executionInformationHandler();
	    executionInformationHandler.handle(endEvent);
    
	}

	// doubles embedded double quotes so the name stays inside the quoted identifier
	private static String escapeIdentifier(final String name) {
		// Doubling " keeps a name such as x"y inside the quoted identifier as "x""y". A null name
		// returns null, which the string concatenation in accessibleCatalogs turns into the text
		// null.
		return null == name ? null : name.replace("\"", "\"\"");
	}

	/**
	 * Each of the six handler getters returns a new handler whose handle method does nothing.
	 */
	private VendorAccessHandler vendorAccessHandlerStub() {
	    final VendorAccessHandler vendorAccessHandler = 
	    		new VendorAccessHandler() {

					@Override
                    public Handler<BeginJava> beginJavaHandler() {
						return new Handler<BeginJava>() {
							@Override
                            public void handle(BeginJava obj) {
	                            
                            }};
	                }

					@Override
                    public Handler<BeginSql> beginSqlHandler() {
	                    return new Handler<BeginSql>() {
	    					@Override
                            public void handle(BeginSql obj) {
		                            
	                            }};
	                }

					@Override
                    public Handler<ExecutionInformation> executionInformationHandler() {
	                    return new Handler<ExecutionInformation>() {
	    					@Override
                            public void handle(ExecutionInformation obj) {
	    						
	                            }};
	                }

					@Override
                    public Handler<ExecutionError> executionErrorHandler() {
	                    return new Handler<ExecutionError>() {
	    					@Override
                            public void handle(ExecutionError obj) {
	    						
	                            }};
	                }

					@Override
                    public Handler<ResultSetProcessingInformation> resultSetProcessingInformationHandler() {
	                    return new Handler<ResultSetProcessingInformation>() {
	    					@Override
                            public void handle(ResultSetProcessingInformation obj) {
	    						
	                            }};
	                }

					@Override
                    public Handler<ResultSetProcessingError> resultSetProcessingErrorHandler() {
	                    return new Handler<ResultSetProcessingError>() {
	    					@Override
                            public void handle(ResultSetProcessingError obj) {
		    						
	                            }};
	                }};
		return vendorAccessHandler;	
	}

	/**
	 * Fills m_allCatalogs only on the first call; the LinkedHashSet keeps the ORDER BY name order
	 * and drops duplicate names. The begin event is sent only on that first call.
	 */
	private LinkedHashSet<String> allCatalogs(final VendorAccessConnection relmdConnection) {
		if (null == m_allCatalogs) {
    		m_allCatalogs = new LinkedHashSet<String>();
			final RelmdSqlExecution relmdSqlExecution = new RelmdSqlExecution(relmdConnection); 
			// Reads database names through the connection that carries the caller's handler, so
			// this execution's events are reported to it.
			final VendorAccessResultSet resultSet = relmdSqlExecution.run("select d.name from master.dbo.sysdatabases d order by d.name");
            // A null result set leaves the cached set empty, and the begin event then reports
            // "[]".
            if (null != resultSet)
            {
           		final VendorAccessResultSetIterator iterator2 = resultSet.iterator();
           		while (iterator2.next())
           		{
           		    final VendorAccessResultSetValues values = resultSet.values();
           		    final String catalogName = values.stringValue(1);
           		    m_allCatalogs.add(catalogName);
           		}
           		resultSet.close();
            }
		    VendorAccessHandler vendorAccessHandler
		    ;
		    vendorAccessHandler = relmdConnection.vendorAccessHandler
		    ();
		    Handler<ExecutionInformation> executionInformationHandler;
		    executionInformationHandler = vendorAccessHandler.executionInformationHandler();
		    ExecutionInformation beginInformation
		    ;
		    beginInformation = m_vendorAccessToolkit.executionInformation(
		    "SqlServerAccessibleCatalogsQuery.run(Connection) begin: " + m_allCatalogs.toString());
		    executionInformationHandler.handle(beginInformation);
		}
		return m_allCatalogs;
	}

	/**
	 * Stops the current-catalog setup, the same call run makes at its end.
	 */
	public void stop()
    {
       m_currentCatalogSetup.stop(); 
    }
    
    /**
     * Returns a bare element named accessibleCatalogsQueryRules with no attributes or children;
     * none of this object's state is written out.
     */
    public XmlElement asXml()
    {
        RelmdElement relmdElement;
        relmdElement = new RelmdElement("accessibleCatalogsQueryRules");
        return relmdElement;
    }
    
    /**
     * The text is the XML form from asXml, so every instance prints the same element.
     */
    public String toString()
    {
        String returnValue;
        final XmlElement asXml;
        asXml = this.asXml();
        returnValue = asXml.toString();
        return returnValue;
    }

    @Override
    public VendorAccessHandler vendorAccessHandler()
    {
        VendorAccessHandler returnValue;
        returnValue = m_vendorAccessHandler;
        return returnValue;
    }

}

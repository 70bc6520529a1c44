/*
 * Lists the catalogs, schemas, tables, views, columns, synonyms, procedures or functions under a
 * parent location, and reports each one as a BrowseObject to a BrowsedObjectHandler. The outer
 * class is an XML element that stores the parent names and query type as attributes, and it
 * forwards every call to one delegate chosen at construction. BrowseFunctionLogger wraps
 * BrowseFunctionImpl and records calls, results and JDBC traffic, while BrowseFunctionImpl does
 * the work. run either uses vendor browse rules or, for the generic vendor type, goes straight to
 * JDBC DatabaseMetaData. setVendorType must be called before run for the local or generic paths to
 * apply.
 */
package com.ibm.cognos.internal.relmd.metadata.browse;

import com.ibm.norbevia.internal.relmd.bibus.logging.RelmdLoggerFactory;
import com.ibm.cognos.internal.relmd.utilities.EscapeObjectName;
import com.ibm.cognos.internal.relmd.utilities.RelmdConfiguration;
import com.ibm.cognos.internal.relmd.utilities.TableTypeMapper;
import com.ibm.cognos.internal.relmd.vendor.access.resultset.RelmdResultSet;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdElement;
import com.ibm.cognos.jdbc.adaptor.IAdaptorDBMetadata;
import com.ibm.cognos.jdbc.adaptor.util.LoggingProxyBuilder;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata.browse.MetadataBrowseRules;
import com.ibm.norbevia.relmd.metadata.browse._handlers.BrowsedObjectHandler;
import com.ibm.norbevia.relmd.metadata.browse.functions.BrowseMetadataFunction;
import com.ibm.norbevia.relmd.metadata.browse.functions.BrowseQueryType;
import com.ibm.norbevia.relmd.metadata.browse.functions.CatalogsBrowse;
import com.ibm.norbevia.relmd.metadata.browse.functions.ColumnsBrowse;
import com.ibm.norbevia.relmd.metadata.browse.functions.FunctionsBrowse;
import com.ibm.norbevia.relmd.metadata.browse.functions.ProceduresBrowse;
import com.ibm.norbevia.relmd.metadata.browse.functions.SchemasBrowse;
import com.ibm.norbevia.relmd.metadata.browse.functions.SynonymsBrowse;
import com.ibm.norbevia.relmd.metadata.browse.functions.TablesBrowse;
import com.ibm.norbevia.relmd.metadata.browse.functions.ViewsBrowse;
import com.ibm.cognos.relmd.metadata.browse.rules.query.BrowseRule;
import com.ibm.cognos.relmd.metadata.browse.rules.query.BrowsedObject;
import com.ibm.cognos.relmd.metadata.browse.rules.systemObjects.SystemObjectsLookup;
import com.ibm.cognos.relmd.session.Session;
import com.ibm.cognos.relmd.session.query.SessionQueryRules;
import com.ibm.norbevia.relmd.vendor.DatabaseAccessRules;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;
import com.ibm.norbevia.relmd.vendor.access.DatabaseAccessHandler;
import com.ibm.norbevia.relmd.vendor.access.VendorAccess;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessHandler;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessRule;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSet;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetIterator;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.dom4j.Element;

/**
 * {@link BrowseFunction} is a facade for each type of {@link BrowseMetadataFunction}; it delegates
 * to a logging implementation when logging is enabled and to the plain implementation otherwise.
 * 
 */
public class BrowseFunction extends RelmdElement implements CatalogsBrowse, SchemasBrowse, TablesBrowse, ViewsBrowse,
		ColumnsBrowse, SynonymsBrowse, ProceduresBrowse, FunctionsBrowse
{
    /**
     * Fixed once in the constructor: the logging wrapper when logging is enabled for
     * loggingClassName, otherwise the plain implementation. Switching logging on later has no
     * effect on an existing instance.
     */
    private final IBrowseFunctionDelegate delegate;
   
    /**
     * Simple class name, used both as the key for the logging check and logger lookup and as the
     * source class name in every log record.
     */
    private static final String loggingClassName = BrowseFunction.class.getSimpleName();    

	public BrowseFunction(final Element elem)
	{
		// The element must be wrapped first, because BrowseFunctionImpl reads the function type
		// from this element's tag name.
		super(elem);
        // The logging wrapper builds its own BrowseFunctionImpl, so exactly one implementation
        // exists per instance either way.
        if (RelmdLoggerFactory.isLoggingEnabled(loggingClassName))
        	delegate = new BrowseFunctionLogger(elem);
        else
        	delegate = new BrowseFunctionImpl(elem);
	}

	public BrowseFunction(final BrowseMetadataFunction.EBrowseFunctionType browseFunctionType, final String parentCatalogName, final String parentSchemaName,
			final String parentObjectName, final BrowseQueryType.EQueryType eQueryType)
	{
		// Creates a new element named from the function type's string form; the delegate then adds
		// the parent names and query type to it as attributes.
		super(browseFunctionType.toString());
        if (RelmdLoggerFactory.isLoggingEnabled(loggingClassName))
        	delegate = new BrowseFunctionLogger(browseFunctionType, parentCatalogName, parentSchemaName, parentObjectName, eQueryType);
        else
        	delegate = new BrowseFunctionImpl(browseFunctionType, parentCatalogName, parentSchemaName, parentObjectName, eQueryType);
	}
    
	/**
	 * Results reach browseResultHandler one object at a time through handleBrowsedObject rather
	 * than as a return value.
	 */
	public void run(final VendorAccessConnection connection, final MetadataBrowseRules browseRules,
		final BrowsedObjectHandler browseResultHandler)
	{
		delegate.run(connection, browseRules, browseResultHandler);
	}

	/**
	 * set the vendor type. If null passed, then vendor type is unknown. 
	 * @param vendorType EVendorType
	 */
	public void setVendorType(Database.EVendorType vendorType) {
		// The stored type decides the path in run: local returns at once, generic uses JDBC
		// metadata, and any other value, including null, uses the browse rules.
		delegate.setVendorType(vendorType);
	}
    
	/**
	 * Derived from the browseQueryType attribute, so it reads regular when that attribute was
	 * never written.
	 */
	public BrowseQueryType.EQueryType queryType() { return delegate.queryType(); }
	
	public boolean hasParentCatalog(){
		return delegate.hasParentCatalog();
	}
	
	public String parentCatalogName(){
		return delegate.parentCatalogName();
	}
	
	public String parentSchemaName() {
		return delegate.parentSchemaName();
	}
	
	public String parentObjectName() {
		return delegate.parentObjectName();
	}
    
    /**
     * Wraps BrowseFunctionImpl so that every call is logged on entry, on exit with its result, and
     * when it throws a RuntimeException, which is then rethrown unchanged.
     */
    @SuppressWarnings("unused")
	private class BrowseFunctionLogger implements IBrowseFunctionDelegate
    {
        /**
         * Taken from the logger factory under the same name that was checked when this wrapper was
         * chosen.
         */
        private Logger logger = RelmdLoggerFactory.get(loggingClassName);
    	/**
    	 * Holds all the state and logic; this class only adds logging around it.
    	 */
    	BrowseFunctionImpl impl;
    
    	/**
    	 * Connection wrapper handed to the implementation during run; only jdbcConnection differs
    	 * from the wrapped connection, and every other method forwards directly.
    	 */
    	@SuppressWarnings("unused")
    	private class VendorAccessConnectionDelegate implements VendorAccessConnection
        {
        	VendorAccessConnection connectionDelegate;
        	/**
        	 * Built on the first jdbcConnection call and reused afterwards, so every JDBC call in
        	 * one run goes through the same proxy.
        	 */
        	Connection JDBCproxy;
        	
        	public VendorAccessConnectionDelegate(VendorAccessConnection connection) {
        		connectionDelegate = connection;
        	}

			@Override
			public Connection jdbcConnection() {
				// A null check makes the proxy lazy; once set, even to the unwrapped connection
				// after a failure, the build is not tried again.
				if (JDBCproxy==null)
				{
					try {
						// Limits proxying to interfaces of the java.sql and javax.sql packages, so
						// objects returned by JDBC calls are traced as well.
						String packageNamePattern = "^(java\\.sql\\..+)|(javax\\.sql\\..+)";
						// The second pattern comes from the JDBCTraceFilter configuration property
						// and narrows which calls are traced.
						JDBCproxy = (Connection)LoggingProxyBuilder.getProxy(logger, Pattern.compile(packageNamePattern), Pattern.compile(RelmdConfiguration.getStringProperty("JDBCTraceFilter")),connectionDelegate.jdbcConnection());
					} catch (Exception e) {
						// Any failure while reading the filter, compiling a pattern or building
						// the proxy falls back to the raw connection, so the browse still runs,
						// only without JDBC tracing.
						JDBCproxy = connectionDelegate.jdbcConnection();
					}
				}
				return JDBCproxy;
			}

			@Override
			public VendorAccessHandler vendorAccessHandler() {
				return connectionDelegate.vendorAccessHandler();
			}

			@Override
			public SessionQueryRules sessionQueryRules() {
				return connectionDelegate.sessionQueryRules();
			}

			@Override
			public DatabaseAccessRules databaseAccessRules() {
				return connectionDelegate.databaseAccessRules();
			}

			@Override
			public DatabaseAccessHandler databaseAccessEventHandler() {
				return connectionDelegate.databaseAccessEventHandler();
			}

			@Override
			public Session session() {
				return connectionDelegate.session();
			}
        	
        }
    	/**
    	 * Passes every browsed object and the done signal through to the caller's handler, and
    	 * copies each object's XML into logData so run can log the whole result at exit.
    	 */
    	@SuppressWarnings("unused")
		private class BrowsedObjectHandlerLogger implements BrowsedObjectHandler
    	{
    		BrowsedObjectHandler impl;
    		/**
    		 * Grows for the whole run, one asXml entry per object, and is read once by run after
    		 * the wrapped call returns.
    		 */
    		public StringBuffer logData;
    		
    		BrowsedObjectHandlerLogger(BrowsedObjectHandler handler)
    		{
    			logData = new StringBuffer();
    			impl=handler;
    			// The opening tag is written here; the closing tag appears only if the wrapped run
    			// calls done.
    			logData.append("<BrowseResult>\n");
    		}

    		@Override
    		public void handleBrowsedObject(BrowsedObject browsedObject)
    		{
    			// Logged before forwarding, so an object that makes the caller's handler throw
    			// still appears in logData.
    			logData.append("  "+browsedObject.asXml());
    			impl.handleBrowsedObject(browsedObject);
    		}
    	
    	@Override
    	public void done(){
    		// Written before the caller's done runs, so logData is complete by the time control
    		// returns to run.
    		logData.append("</BrowseResult>\n");
    		impl.done();
    	}
    
    	}
    	
    	/**
    	 * Logs the construction with the class name as the method name, then builds the
    	 * implementation from the same element.
    	 */
    	public BrowseFunctionLogger(final Element elem)
    	{
    		final Object[] parms = {elem};
    		logger.entering(loggingClassName, loggingClassName, parms);
    		try
    		{
    			impl = new BrowseFunctionImpl(elem);
    		}
    		catch (RuntimeException e)
    		{
    			// A failure in BrowseFunctionImpl, such as an unknown tag name, is logged and
    			// rethrown, so the outer constructor fails too.
    			logger.throwing(loggingClassName, loggingClassName, e);
    			throw e;
    		}
    		logger.exiting(loggingClassName, loggingClassName);
    	}
    
    	/**
    	 * Logs the same five arguments that are then passed on to BrowseFunctionImpl unchanged.
    	 */
    	public BrowseFunctionLogger(final BrowseMetadataFunction.EBrowseFunctionType browseFunctionType, final String parentCatalogName, final String parentSchemaName,
    			final String parentObjectName, final BrowseQueryType.EQueryType eQueryType)
    	{
    		final Object[] parms = {browseFunctionType, parentCatalogName, parentSchemaName, parentObjectName, eQueryType};
    		logger.entering(loggingClassName, loggingClassName, parms);
    		try
    		{
    			impl = new BrowseFunctionImpl(browseFunctionType, parentCatalogName, parentSchemaName, parentObjectName, eQueryType);
    		}
    		catch (RuntimeException e)
    		{
    			logger.throwing(loggingClassName, loggingClassName, e);
    			throw e;
    		}
    		logger.exiting(loggingClassName, loggingClassName);
    	}
    
    	/**
    	 * Each accessor from here on repeats one pattern: log entry, call impl, log the result on
    	 * exit or the exception before rethrowing it.
    	 */
    	@Override
    	public boolean hasParentCatalog(){
    		final String methodName = "hasParentCatalog";
    		logger.entering(loggingClassName, methodName);
    		boolean result;
    		try
    		{
    			result = impl.hasParentCatalog();
    		}
    		catch (RuntimeException e)
    		{
    			logger.throwing(loggingClassName, methodName, e);
    			throw e;
    		}
    		logger.exiting(loggingClassName, methodName, result);
    		return result;		
    	}
    	
    	@Override
    	public String parentCatalogName(){
    		final String methodName = "parentCatalogName";
    		logger.entering(loggingClassName, methodName);
    		String result;
    		try
    		{
    			result = impl.parentCatalogName();
    		}
    		catch (RuntimeException e)
    		{
    			logger.throwing(loggingClassName, methodName, e);
    			throw e;
    		}
    		logger.exiting(loggingClassName, methodName, result);
    		return result;
    	}
    	
    	@Override
    	public String parentSchemaName() {
    		final String methodName = "parentSchemaName";
    		logger.entering(loggingClassName, methodName);
    		String result;
    		try
    		{
    			result = impl.parentSchemaName();
    		}
    		catch (RuntimeException e)
    		{
    			logger.throwing(loggingClassName, methodName, e);
    			throw e;
    		}
    		logger.exiting(loggingClassName, methodName, result);
    		return result;
    	}  	
    	
    	@Override
    	public String parentObjectName() {
    		final String methodName = "parentObjectName";
    		logger.entering(loggingClassName, methodName);
    		String result;
    		try
    		{
    			result = impl.parentObjectName();
    		}
    		catch (RuntimeException e)
    		{
    			logger.throwing(loggingClassName, methodName, e);
    			throw e;
    		}
    		logger.exiting(loggingClassName, methodName, result);
    		return result;
    	}  	
       
    	@Override
    	public BrowseQueryType.EQueryType queryType()
    	{
    		final String methodName = "queryType";
    		logger.entering(loggingClassName, methodName);
    		BrowseQueryType.EQueryType result;
    		try
    		{
    			result = impl.queryType();
    		}
    		catch (RuntimeException e)
    		{
    			logger.throwing(loggingClassName, methodName, e);
    			throw e;
    		}
    		logger.exiting(loggingClassName, methodName, result);
    		return result;
    	}
    	
    	@Override
    	public void run(final VendorAccessConnection connection, final MetadataBrowseRules browseRules,
    		final BrowsedObjectHandler browseResultHandler)
    	{
    		// Logs a text form of the unwrapped JDBC connection, taken before any proxy is
    		// created.
    		final Object[] parms = {RelmdLoggerFactory.connectionLogText(connection.jdbcConnection()), browseRules, browseResultHandler};
    		final String methodName = "run";
    		logger.entering(loggingClassName, methodName, parms);
            // Created before the try so that its collected XML is available for the exit record.
            final BrowsedObjectHandlerLogger loggingResultHandler = new BrowsedObjectHandlerLogger(browseResultHandler);
    		try
    		{
    			// The implementation receives both wrappers, so its JDBC calls and browsed objects
    			// are logged without it knowing.
    			impl.run(new VendorAccessConnectionDelegate(connection), browseRules, loggingResultHandler);
    		}
    		catch (RuntimeException e)
    		{
    			logger.throwing(loggingClassName, methodName, e);
    			throw e;
    		}
    		
    		// The exit record carries the whole result text in place of a return value.
    		logger.exiting(loggingClassName, methodName, loggingResultHandler.logData.toString());
            // The flush runs only on normal completion; when impl.run throws, the method leaves
            // after the throwing record.
            RelmdLoggerFactory.flush(logger);
    	}
    
		/**
		 * Logs the vendor type given and stores it in the wrapped implementation.
		 */
		@Override
		public void setVendorType(Database.EVendorType vendorType)
		{
    		final Object[] parms = {vendorType};
    		final String methodName = "setVendorType";
    		logger.entering(loggingClassName, methodName, parms);
    		
    		try
    		{
    			impl.setVendorType(vendorType);
    		}
    		catch (RuntimeException e)
    		{
    			logger.throwing(loggingClassName, methodName, e);
    			throw e;
    		}
    		
    		logger.exiting(loggingClassName, methodName);
    	}    


		/**
		 * Same entry, result and exception logging as the other accessors, here for the stored
		 * vendor type.
		 */
		@Override
		public Database.EVendorType vendorType() {
    		final String methodName = "vendorType";
    		logger.entering(loggingClassName, methodName);
    		Database.EVendorType result;
    		try
    		{
    			result = impl.vendorType();
    		}
    		catch (RuntimeException e)
    		{
    			logger.throwing(loggingClassName, methodName, e);
    			throw e;
    		}
    		logger.exiting(loggingClassName, methodName, result);
    		return result;
    	}   
   }

    
    /**
     * Does the real work: holds the function type and vendor type, reads parent names and query
     * type from the outer element's attributes, and runs either a rule-based query or a JDBC
     * metadata call.
     */
    private class BrowseFunctionImpl implements IBrowseFunctionDelegate
    {
    	/**
    	 * Picks both the browse rule in getBrowseRule and the JDBC metadata call in genericBrowse.
    	 */
    	private final BrowseMetadataFunction.EBrowseFunctionType m_browseFunctionType;
		/**
		 * Stays null until setVendorType is called; null selects the rule-based path in run.
		 */
		private Database.EVendorType m_vendorType;

        public BrowseFunctionImpl(final Element elem)
        {
        	// The tag name belongs to the outer element, which the outer constructor has already
        	// wrapped.
        	final String tagName = getTagName();
            // The tag must match an EBrowseFunctionType constant name exactly; valueOf throws
            // IllegalArgumentException otherwise, for example for tablesbrowse instead of
            // tablesBrowse.
            m_browseFunctionType = BrowseMetadataFunction.EBrowseFunctionType.valueOf(tagName);
        }
        
        /**
         * Stores the parent names and query type on the outer element, so the accessors below read
         * them back from there.
         */
        public BrowseFunctionImpl(final BrowseMetadataFunction.EBrowseFunctionType browseFunctionType, final String parentCatalogName, final String parentSchemaName,
        		final String parentObjectName, final BrowseQueryType.EQueryType eQueryType)
        {
        	m_browseFunctionType = browseFunctionType;
        	// Optional attributes hold the parent names; hasParentCatalog and the JDBC calls later
        	// read them through attributeValue.
        	BrowseFunction.this.addOptionalAttribute("parentCatalogName", parentCatalogName);
        	BrowseFunction.this.addOptionalAttribute("parentSchemaName", parentSchemaName);
        	BrowseFunction.this.addOptionalAttribute("parentObjectName", parentObjectName);
        	// A regular query type is not stored, and queryType() reads a missing attribute back
        	// as regular, so both sides agree on that default.
        	if (!BrowseQueryType.EQueryType.regular.equals(eQueryType))
        	{
        		BrowseFunction.this.addAttribute("browseQueryType", eQueryType.toString());
        	}
       }
     
        /**
         * True whenever the parentCatalogName attribute exists; an empty catalog name still counts
         * as a parent catalog.
         */
        @Override
    	public boolean hasParentCatalog(){
    		final String parentCatalogName = parentCatalogName();
    		return !(parentCatalogName == null);
    		
    	}
		
		@Override
		public String parentCatalogName() {
			return BrowseFunction.this.attributeValue("parentCatalogName");
		}
		
		@Override
		public String parentSchemaName() {
			return BrowseFunction.this.attributeValue("parentSchemaName");
		}		
		
		@Override
		public String parentObjectName() {
			return BrowseFunction.this.attributeValue("parentObjectName");
		}		
		
        /**
         * Reads the stored type back; for example an attribute value systemObjects gives
         * EQueryType.systemObjects, and a missing attribute gives regular.
         */
        @Override
        public BrowseQueryType.EQueryType queryType()
        {
        	final String queryTypeValue = BrowseFunction.this.attributeValue("browseQueryType");
        	// A stored value must be a constant name of EQueryType, since valueOf rejects anything
        	// else.
        	final BrowseQueryType.EQueryType queryType = (queryTypeValue == null) ? BrowseQueryType.EQueryType.regular : BrowseQueryType.EQueryType.valueOf(queryTypeValue);
        	return queryType;
        }

        /**
         * Chooses the browse path from the vendor type and, on the rule path, turns each result
         * row into a BrowseObject for the handler.
         */
        @Override
        public void run(final VendorAccessConnection connection, final MetadataBrowseRules browseRules,
        		final BrowsedObjectHandler browseResultHandler)
        {
        	// The local vendor type returns before anything is sent to the handler, and done is
        	// not called.
        	if ((null != m_vendorType)&&(m_vendorType == Database.EVendorType.local))
        	{
        		// do nothing
        		return;
        	}
        	// The generic vendor type skips the browse rules and asks JDBC DatabaseMetaData
        	// directly.
        	if ((null != m_vendorType)&&(m_vendorType == Database.EVendorType.generic))
        	{
        		genericBrowse(connection, browseRules, browseResultHandler);
        	} else {
            	// No rule for this function type means no query is run, but done is still called
            	// below.
            	final BrowseRule browseRule = getBrowseRule(browseRules);
            	if (browseRule != null)
            	{
            		final SystemObjectsLookup systemObjectsLookup = browseRules.systemObjectsLookup();
            		// The query chosen depends on the query type and on whether the parent catalog
            		// or schema is a system one.
            		final VendorAccess dbAccess = getDatabaseAccessFunction(browseRule, systemObjectsLookup);

            		if (dbAccess != null)
            		{
            			// runQuery passes only as many parent names as the query's granularity
            			// needs.
            			final VendorAccessResultSet resultSet = runQuery(connection, dbAccess);
            			final VendorAccessResultSetIterator resultsetIterator = resultSet.iterator();
            			while (resultsetIterator.next())
            			{
            				// Rule queries put the object name in column 1 and its description in
            				// column 2.
            				final VendorAccessResultSetValues resultsetValueRetrieval = resultSet.values();
            				final String name = resultsetValueRetrieval.stringValue(1);
            				final String description = resultsetValueRetrieval.stringValue(2);
            				final BrowseObject browseObject = new BrowseObject(name, description);
            				browseResultHandler.handleBrowsedObject(browseObject);
            			}
            		}
            	}
            	// Called once on the rule path, whether zero or many objects were sent and even
            	// when no rule or query was found.
            	browseResultHandler.done();
        	}
        }

		/**
		 * Chooses which of the rule's three queries to run; for example, a tables browse of type
		 * systemObjects under a schema that systemObjectsLookup reports as a system schema gets
		 * allObjectsQuery, while under an ordinary schema it gets systemObjectsQuery.
		 */
		private VendorAccess getDatabaseAccessFunction(final BrowseRule browseRule, final SystemObjectsLookup systemObjectsLookup) {
			VendorAccess dbAccess = null;
			final BrowseQueryType.EQueryType queryType = queryType();
			switch (queryType)
			{
			// Column browses and browses under a system catalog or schema take the all-objects
			// query; other system-object browses take the system-objects query.
			case systemObjects :
				final String parentCatalogName = parentCatalogName();
				final String parentSchemaName = parentSchemaName();
				// Only the systemObjects query type reaches this test; the lookup gets the raw
				// parent names, which may be null.
				if (BrowseMetadataFunction.EBrowseFunctionType.columnsBrowse.equals(m_browseFunctionType) || systemObjectsLookup.isSystemCatalog(parentCatalogName) || systemObjectsLookup.isSystemSchema(parentSchemaName))
				{
					dbAccess = browseRule.allObjectsQuery();
				}
				else
				{
					dbAccess = browseRule.systemObjectsQuery();
				}
				break;
			// Every other query type, including regular, runs the user-objects query.
			default :
				dbAccess = browseRule.userObjectsQuery();
			}
			return dbAccess;
		}

		/**
		 * Runs the query at the level its granularity states, handing over only the parent names
		 * that level uses: none for sql, the catalog for catalogGrainSql, catalog and schema for
		 * schemaGrainSql, and all three for objectGrainSql.
		 */
		private VendorAccessResultSet runQuery(final VendorAccessConnection relmdConnection, final VendorAccess dbAccess) {
			VendorAccessResultSet resultSet = null;
			final VendorAccessRule.EGranularity granularity = dbAccess.getGranularity();
			// A granularity with no case here leaves resultSet null.
			switch (granularity)
			{
			case sql:
				resultSet = dbAccess.runDatabaseLevel(relmdConnection);	
				break;
			case catalogGrainSql:
				resultSet = dbAccess.runCatalogLevel(relmdConnection, parentCatalogName());
				break;
			case schemaGrainSql:
				resultSet = dbAccess.runSchemaLevel(relmdConnection, parentCatalogName(), parentSchemaName());
				break;
			case objectGrainSql:
				resultSet = dbAccess.runObjectLevel(relmdConnection, parentCatalogName(), parentSchemaName(), parentObjectName());
			default:
			}
			return resultSet;
		}

		/**
		 * Maps each function type to its rule set from MetadataBrowseRules; synonymColumnsBrowse
		 * has its own rules here, while genericBrowse has no case for it.
		 */
		private BrowseRule getBrowseRule(final MetadataBrowseRules browseRules) {
			
			BrowseRule browseRule = null;
			switch (m_browseFunctionType)
			{
				case catalogsBrowse: 
		        	browseRule = browseRules.catalogsBrowseRules();
		        	break;
		
				case schemasBrowse  :
		        	browseRule = browseRules.schemasBrowseRules();
		        	break;
		
				case tablesBrowse:
		        	browseRule = browseRules.tablesBrowseRules();
		        	break;
		
				case viewsBrowse:
		        	browseRule = browseRules.viewsBrowseRules();
		        	break;
		
				case columnsBrowse:
		        	browseRule = browseRules.columnsBrowseRules();
		        	break;
		
				case synonymsBrowse:
		        	browseRule = browseRules.synonymsBrowseRules();
		        	break;
		
				case synonymColumnsBrowse:
		        	browseRule = browseRules.synonymColumnsBrowseRules();
		        	break;
		        	
				case proceduresBrowse:
		        	browseRule = browseRules.proceduresBrowseRules();
		        	break;
		
				case functionsBrowse:

		        	browseRule = browseRules.functionsBrowseRules();
		        	break;

				// A type with no case returns null, and run then sends nothing but still calls
				// done.
				default  :
					break;
				}
			return browseRule;
		}

		/**
		 * Read by run on every call, so a later change affects the next browse.
		 */
		public void setVendorType(Database.EVendorType vendorType) {
			 m_vendorType = vendorType;
		}
		
		public Database.EVendorType vendorType() {
			 return m_vendorType;
		}

		/**
		 * Lists objects through standard JDBC DatabaseMetaData calls, choosing the call and its
		 * arguments from the function type, then reads the rows with the shared handlers below.
		 */
		private void genericBrowse(final VendorAccessConnection vendorAccessConnection, final MetadataBrowseRules browseRules,
				final BrowsedObjectHandler browseResultHandler) {
			
			final VendorAccessHandler vendorAccessHandler = vendorAccessConnection.vendorAccessHandler();
			Connection connection = vendorAccessConnection.jdbcConnection();
			// Declared outside the try so the finally block can close them whatever happens.
			Statement statement = null;
			ResultSet sqlResultSet = null;
			try {
				
				VendorAccessResultSet resultSet = null;
				// The statement runs no SQL here; it is handed to each RelmdResultSet together
				// with the metadata result.
				statement = connection.createStatement();
				final DatabaseMetaData md  = connection.getMetaData();
						
				// tableTypeMapper is not needed for some queries.
				final TableTypeMapper tableTypeMapper = new TableTypeMapper(md);
				
				String catalogName = parentCatalogName();
				final String schemaName = parentSchemaName();
				final String objectName = parentObjectName();
				// The escaped forms are passed as the schema and object pattern arguments of the
				// JDBC calls; the adaptor getSynonyms call takes the raw schema name instead.
				final EscapeObjectName escapeObject = new EscapeObjectName(md);
				final String escapedSchemaName = escapeObject.escape(schemaName);
				final String escapedObjectName = escapeObject.escape(objectName);
				
				// Read once and used to choose table types for views and synonyms.
				final BrowseQueryType.EQueryType queryType = queryType();
			    
				switch (m_browseFunctionType)
				{
				case catalogsBrowse:
					// One row per catalog; handleCatalogResultSet reads column 1 as its name.
					sqlResultSet = md.getCatalogs();
					resultSet = new RelmdResultSet(statement, sqlResultSet, vendorAccessHandler);
					handleCatalogResultSet(resultSet, browseResultHandler);
					break;
				case schemasBrowse:
					
					// A non-empty catalog narrows getSchemas to that catalog with no schema
					// filter; null or empty lists every schema.
					if ((catalogName != null)&& !catalogName.isEmpty()) {
					    	sqlResultSet = md.getSchemas(catalogName, null);				    
					} else {
				    	sqlResultSet = md.getSchemas();
					}
					resultSet = new RelmdResultSet(statement, sqlResultSet, vendorAccessHandler);
					// The parent catalog is also passed to the handler, which filters rows again
					// by their catalog column.
					handleSchemaResultSet(resultSet, browseResultHandler, parentCatalogName());
					break;
				case tablesBrowse:
					// Table types depend on the query type and on whether the metadata comes
					// through the adaptor layer; see getTableTableTypes.
					sqlResultSet = md.getTables(catalogName, escapedSchemaName, null, getTableTableTypes(md));
					resultSet = new RelmdResultSet(statement, sqlResultSet, vendorAccessHandler);
					handleGetTablesResultSet(resultSet, browseResultHandler);
					break;
    
				case viewsBrowse:					
					// Starts from the default view types; only regular and systemObjects change it
					// below.
					String[] viewTableTypes = tableTypeMapper.defaultView_tableTypes;
					// Regular browses keep the default view types unless the adaptor's
					// configurable list applies.
					if (queryType.equals(BrowseQueryType.EQueryType.regular)){						
						if (md instanceof IAdaptorDBMetadata){
							// if this connection is going through the jdbc adaptor layer we will
							// use a configurable list of table types that it should pass in here
							viewTableTypes = tableTypeMapper.getListOfView_TableTypes();
						}
					} else if (queryType.equals(BrowseQueryType.EQueryType.systemObjects)){
						// System-object browses switch to the default system view types, or to the
						// adaptor's configurable system list.
						viewTableTypes = tableTypeMapper.defaultSystemView_tableTypes;
						if (md instanceof IAdaptorDBMetadata){
							// if this connection is going through the jdbc adaptor layer we will
							// use a configurable list of table types that it should pass in here
							viewTableTypes = tableTypeMapper.getListOfSystemView_TableTypes();
						}					
					}    
					// View rows have the same shape as table rows, so the tables handler reads
					// them.
					sqlResultSet = md.getTables(catalogName, escapedSchemaName, null, viewTableTypes);
					resultSet = new RelmdResultSet(statement, sqlResultSet, vendorAccessHandler);
					handleGetTablesResultSet(resultSet, browseResultHandler);
					break;
				case columnsBrowse:
					// Each row is one column of the parent object; no column name filter is
					// applied.
					sqlResultSet = md.getColumns(catalogName, escapedSchemaName, escapedObjectName, null);
					resultSet = new RelmdResultSet(statement, sqlResultSet, vendorAccessHandler);						
					handleColumnsResultSet(resultSet, browseResultHandler);
					break;
				case synonymsBrowse:				
					// Synonym browses pick table types by query type; any other query type leaves
					// sqlResultSet null before the shared handling below.
					if (queryType.equals(BrowseQueryType.EQueryType.regular))
					{
						String[] synonymTableTypes = tableTypeMapper.defaultSynonym_tableTypes;
						// Through the adaptor layer, the JDBC URL decides between its own synonym
						// call and a configurable list of table types.
						if (md instanceof IAdaptorDBMetadata){
							// if we are dealing with Microsoft Sql Server or Oracle we
							// can use special methods for querying synonyms, otherwise
							// we use predefined list of table types that include
							// synonyms
							String jdbcUrlPrefixMicrosoftSqlServer = "jdbc:sqlserver";
							String jdbcUrlPrefixOracle = "jdbc:oracle";
							String jdbcURL = null;

							try {
								// If the URL cannot be read it stays null and the configurable
								// list is used.
								jdbcURL = md.getURL();
							} catch (SQLException e1) {
								// skip it
							}
							// A URL containing either of the two prefixes anywhere uses the
							// adaptor's getSynonyms, which returns rows in the getTables shape.
							if (jdbcURL != null && (jdbcURL.indexOf(jdbcUrlPrefixMicrosoftSqlServer)!=-1 || jdbcURL.indexOf(jdbcUrlPrefixOracle)!=-1)) 
							{								
								sqlResultSet = ((IAdaptorDBMetadata)md).getSynonyms(catalogName, schemaName, null, synonymTableTypes);
								resultSet = new RelmdResultSet(statement, sqlResultSet, vendorAccessHandler);
								handleGetTablesResultSet(resultSet, browseResultHandler);
								// This break leaves the whole switch, so the getTables path below
								// is not also run.
								break;
							} 
							// Other adaptor URLs replace the default synonym types with the
							// configurable list.
							synonymTableTypes = tableTypeMapper.getListOfSynonym_TableTypes();
						}
						// A null or empty type list skips getTables, leaving sqlResultSet unset.
						if ((null!=synonymTableTypes)&&(synonymTableTypes.length>0)){
							sqlResultSet = md.getTables(catalogName, escapedSchemaName, null, synonymTableTypes);	
						}
					}else if (queryType.equals(BrowseQueryType.EQueryType.systemObjects))
					{
						// System synonyms follow the same choice: the default system types,
						// replaced through the adaptor by its configurable system list.
						String[] systemSynonymTableTypes = tableTypeMapper.defaultSystemSynonym_tableTypes;
						if (md instanceof IAdaptorDBMetadata){
							systemSynonymTableTypes = tableTypeMapper.getListOfSystemSynonym_TableTypes();
						}
						if ((null!=systemSynonymTableTypes)&&(systemSynonymTableTypes.length>0)){
							sqlResultSet = md.getTables(catalogName, escapedSchemaName, null, systemSynonymTableTypes);	
						}											
					}
					// Built for every synonym path that reaches here, including those where no
					// getTables call was made.
					resultSet = new RelmdResultSet(statement, sqlResultSet, vendorAccessHandler);
					handleGetTablesResultSet(resultSet, browseResultHandler);				
					
					break;
				case proceduresBrowse:
					// An empty catalog becomes null, so getProcedures does not narrow by catalog;
					// in JDBC an empty string would select only procedures without a catalog.
					if ((catalogName != null)&& catalogName.isEmpty()) {
					    	catalogName = null;
				    }					
					sqlResultSet = md.getProcedures(catalogName, escapedSchemaName, null);
					resultSet = new RelmdResultSet(statement, sqlResultSet, vendorAccessHandler);
					handleProceduresResultSet(resultSet, browseResultHandler);
					break;
				case functionsBrowse:
					// Functions are listed only through the adaptor's getFunctions; other metadata
					// leaves sqlResultSet unset.
					if (md instanceof IAdaptorDBMetadata){
						if ((catalogName != null)&& catalogName.isEmpty()) {
								// if no catalog is needed in the getFunctions() call 
								// pass in null;
							catalogName = null;
						}
						sqlResultSet = ((IAdaptorDBMetadata)md).getFunctions(catalogName, escapedSchemaName, null);
					}
					resultSet = new RelmdResultSet(statement, sqlResultSet, vendorAccessHandler);							
					handleProceduresResultSet(resultSet, browseResultHandler);
					break;
				default : 
					
					break;
				}
			} catch (SQLException e) 
			{
				// metadata errors end the browse without results
			} finally {
				// The statement is closed before the result set; errors from either close are
				// ignored so neither hides the other.
				if (statement != null)
				{
					try {
						statement.close();
					} catch (SQLException e) {
						// do nothing
					}
				}
				if (sqlResultSet != null)
				{
					try {
						sqlResultSet.close();
					} catch (SQLException e) {
						// do nothing
					}
				}
			}
		}

		/**
		 * Reads getTables rows, taking TABLE_NAME from column 3 and REMARKS from column 5 as the
		 * object's name and description.
		 */
		private void handleGetTablesResultSet(final VendorAccessResultSet resultSet, final BrowsedObjectHandler browseResultHandler) 
		{
			if (resultSet != null)
			{
				final VendorAccessResultSetIterator resultsetIterator = resultSet.iterator();
				while (resultsetIterator.next())
				{
					final VendorAccessResultSetValues resultsetValueRetrieval = resultSet.values();
					final String name = resultsetValueRetrieval.stringValue(3);
					final String description = resultsetValueRetrieval.stringValue(5);
					final BrowseObject browseObject = new BrowseObject(name, description);
					browseResultHandler.handleBrowsedObject(browseObject);
				}
			}
		}

		/**
		 * Reads getProcedures rows, taking PROCEDURE_NAME from column 3 and REMARKS from column 7;
		 * function rows from the adaptor are read with the same columns.
		 */
		private void handleProceduresResultSet(final VendorAccessResultSet resultSet, final BrowsedObjectHandler browseResultHandler) 
		{
			if (resultSet != null)
			{
				final VendorAccessResultSetIterator resultsetIterator = resultSet.iterator();
				while (resultsetIterator.next())
				{
					final VendorAccessResultSetValues resultsetValueRetrieval = resultSet.values();
					final String name = resultsetValueRetrieval.stringValue(3);
					final String description = resultsetValueRetrieval.stringValue(7);
					final BrowseObject browseObject = new BrowseObject(name, description);
					browseResultHandler.handleBrowsedObject(browseObject);
				}
			}
		}

		/**
		 * Reads getColumns rows, taking COLUMN_NAME from column 4 and REMARKS from column 12.
		 */
		private void handleColumnsResultSet(final VendorAccessResultSet resultSet, final BrowsedObjectHandler browseResultHandler) 
		{
			if (resultSet != null)
			{
				final VendorAccessResultSetIterator resultsetIterator = resultSet.iterator();
				while (resultsetIterator.next())
				{
					final VendorAccessResultSetValues resultsetValueRetrieval = resultSet.values();
					final String name = resultsetValueRetrieval.stringValue(4);
					final String description = resultsetValueRetrieval.stringValue(12);
					final BrowseObject browseObject = new BrowseObject(name, description);
					browseResultHandler.handleBrowsedObject(browseObject);
				}
			}
		}
		
		/**
		 * Holds the last types chosen by getTableTableTypes as well as returning them.
		 */
		String[] m_table_tableTypes;
		
		// picks the table types passed to getTables() from the query type
		String[] getTableTableTypes(DatabaseMetaData md)throws SQLException	{
			// A separate mapper from the one in genericBrowse, built from the same metadata.
			TableTypeMapper tableTypeMapper = new TableTypeMapper(md);
			BrowseQueryType.EQueryType queryType = queryType();	
			// The default table types cover every query type other than regular and systemObjects.
			m_table_tableTypes = tableTypeMapper.defaultTable_tableTypes;
			if (queryType().equals(BrowseQueryType.EQueryType.regular)){							
				m_table_tableTypes = tableTypeMapper.defaultTable_tableTypes;
				if (md instanceof IAdaptorDBMetadata){
					m_table_tableTypes = tableTypeMapper.getListOfTable_TableTypes();
				}
			} else if (queryType.equals(BrowseQueryType.EQueryType.systemObjects)){					
				m_table_tableTypes = tableTypeMapper.defaultSystemTable_tableTypes;					
				if (md instanceof IAdaptorDBMetadata){
					m_table_tableTypes = tableTypeMapper.getListOfSystemTable_TableTypes();
				}				
			} 
			return  m_table_tableTypes;
		}

		/**
		 * Reads getCatalogs rows, using TABLE_CAT in column 1 as the name with an empty
		 * description.
		 */
		private void handleCatalogResultSet(final VendorAccessResultSet resultSet, final BrowsedObjectHandler browseResultHandler) 
    	{
    		if (resultSet != null)
    		{
    			final VendorAccessResultSetIterator resultSetIterator = resultSet.iterator();
    			while (resultSetIterator.next())
    			{
    				final VendorAccessResultSetValues resultSetValueRetrieval = resultSet.values();
    				final String name = resultSetValueRetrieval.stringValue(1);
    				final BrowseObject browseObject = new BrowseObject(name, "");
    				browseResultHandler.handleBrowsedObject(browseObject);
    			}
    		}
    	}
		
		/**
		 * Reads schema rows, with TABLE_SCHEM in column 1 and TABLE_CATALOG in column 2, and
		 * applies the parent catalog filter described below.
		 */
		private void handleSchemaResultSet(final VendorAccessResultSet resultSet, final BrowsedObjectHandler browseResultHandler, final String parentCatalogName) 
    	{
    		if (resultSet != null)
    		{
    			final VendorAccessResultSetIterator resultSetIterator = resultSet.iterator();
    			while (resultSetIterator.next())
    			{
    				final VendorAccessResultSetValues resultSetValueRetrieval = resultSet.values();
    				// For example, with parent catalog SALES a row in catalog HR is dropped, while
    				// a row in SALES, or with a null or empty catalog, is kept.
    				final String schemaName = resultSetValueRetrieval.stringValue(1);
    				final String catalogName = resultSetValueRetrieval.stringValue(2);
    				// A schema is kept when no parent catalog was given, when its catalog matches
    				// the parent, or when the row's catalog is null or empty.
    				if (((parentCatalogName!=null)&&parentCatalogName.equals(catalogName))||(parentCatalogName==null)||(catalogName==null)||(catalogName.isEmpty())){
    					final BrowseObject browseObject = new BrowseObject(schemaName, "");
    					browseResultHandler.handleBrowsedObject(browseObject);
    				}
    			}
    		}
    	}    



	}

	/**
	 * The shared contract for the logging and plain implementations, so the outer class can
	 * forward to either one without knowing which it holds.
	 */
	private interface IBrowseFunctionDelegate
	{

		boolean hasParentCatalog();

		String parentCatalogName();

		String parentSchemaName();

		String parentObjectName();

		BrowseQueryType.EQueryType queryType();

        void run(VendorAccessConnection connection, MetadataBrowseRules browseRules, BrowsedObjectHandler browseResultHandler);

        void setVendorType(Database.EVendorType vendorType);

		Database.EVendorType vendorType();
	}
}

/*
 * Runs a metadata import for a data source and describes the request as XML, with optional
 * tracing. The constructor picks one of two delegates once, based on whether logging is enabled
 * for this class's name, and each public method forwards to it. The plain delegate does the work.
 * The logging delegate wraps each call to a plain instance in entering, exiting and throwing
 * records, and puts a tracing proxy around the JDBC connection. run checks the caller's import
 * capability, opens a connection from the service callback's parameters and runs the import chain
 * into a metadata builder. It closes the connection whether the chain succeeds or throws.
 * childElements lists the source, the chain's functions and the selections as child XML elements.
 */
package com.ibm.cognos.internal.relmd.metadata.import_;

import com.ibm.norbevia.internal.relmd.bibus.I_ServiceCallback;
import com.ibm.norbevia.internal.relmd.bibus.RelmdException;
import com.ibm.norbevia.internal.relmd.bibus.logging.RelmdLoggerFactory;
import com.ibm.norbevia.internal.relmd.metadata.import_.functions._chains.MetadataImportFunctionChain;
import com.ibm.cognos.internal.relmd.utilities.RelmdConfiguration;
import com.ibm.cognos.internal.relmd.vendor.connection.DatabaseAccessRequestElem;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.cognos.jdbc.adaptor.util.LoggingProxyBuilder;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.cognos.relmd.metadata.Metadata;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._tools.xml.ImportResultsMetadataBuilder;
import com.ibm.cognos.relmd.metadata.import_.ImportMetadataRequest;
import com.ibm.cognos.relmd.metadata.import_.ImportMetadataResult;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportRules;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportMetadataFunction;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.cognos.relmd.metadata.source.MetadataSource;
import com.ibm.cognos.relmd.session.query.SessionQueryRules;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;
import com.ibm.norbevia.relmd.vendor.VendorRules;
import com.ibm.norbevia.relmd.vendor.VendorToolkit;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessHandler;
import com.ibm.cognos.relmd.vendor.access._schema.BeginJava;
import com.ibm.cognos.relmd.vendor.access._schema.BeginSql;
import com.ibm.cognos.relmd.vendor.access._schema.ExecutionError;
import com.ibm.cognos.relmd.vendor.access._schema.ExecutionInformation;
import com.ibm.cognos.relmd.vendor.access._schema.ResultSetProcessingError;
import com.ibm.cognos.relmd.vendor.access._schema.ResultSetProcessingInformation;
import com.ibm.cognos.relmd.vendor.connection.ConnectionParameters;
import com.ibm.cognos.relmd.vendor.connection.VendorConnectionToolkit;
import com.ibm.cognos.relmd.xmlapi.Handler;
import com.ibm.cognos.relmd.xmlapi.XmlApiToolkit;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class ImportRequest extends DatabaseAccessRequestElem implements ImportMetadataRequest
{

	/**
	 * Chosen once in the constructor and never reassigned, so a later change to logging settings
	 * does not affect an existing request.
	 */
	private final IImportRequestDelegate delegate; 
	/**
	 * Serves as the logger key, as the source class in every record, and as the method name in the
	 * constructor's records.
	 */
	private static final String loggingClassName = ImportRequest.class.getSimpleName();

	
	// ---------------
	// Construction
	// ---------------
	public ImportRequest (final MetadataImportFunctionChain    extractionFunction,
    		  final MetadataSource                     dataSource,
    		  final MetadataObjectSelections           objectSelections)
	{
		super("importMetadataRequest", dataSource);
		//determine if logging is enabled for this class - use that to decide which impl to use
		if (RelmdLoggerFactory.isLoggingEnabled(loggingClassName)) {
			delegate = new ImportRequestLogger(extractionFunction,dataSource,objectSelections);
		} else {
			delegate = new ImportRequestImpl(extractionFunction,dataSource,objectSelections);
		}
	}

	/**
	 * Composition pattern to allow turning logging on and off for this class
	 */
	private interface IImportRequestDelegate {
		ImportMetadataResult run (final I_ServiceCallback  serviceCallback,
				final MetadataImportRules        rules) throws Exception;
		MetadataObjectSelections metadataSelections();
		Collection<? extends XmlElement> childElements();
		MetadataImportFunctionChain metadataImportFunctionChain(); 
		/**
		 * The plain delegate returns the connection unchanged and the logging one may wrap it in a
		 * tracing proxy; the plain run calls this through the enclosing request's delegate, not on
		 * itself.
		 */
		Connection decorateConnection(final Connection connection);
	}
	
	// ------------------------
	// public methods
	// ------------------------
	public ImportMetadataResult run (final I_ServiceCallback             serviceCallback,
			final MetadataImportRules           rules) throws Exception {
		// Forwards to the delegate chosen at construction; when that is the logging delegate, the
		// work is still done by the plain delegate it holds.
		return delegate.run(serviceCallback, rules);
	}

	//------------------
	//accessors
	//------------------
	public MetadataObjectSelections metadataSelections() {
		return delegate.metadataSelections();
	}
	@Override
	public Collection<? extends XmlElement> childElements() {
		return delegate.childElements();
	}
	public MetadataImportFunctionChain metadataImportFunctionChain() {
		return delegate.metadataImportFunctionChain();
	}

	/**
	 * Composition pattern to allow turning logging on and off for this class
	 */
	private class ImportRequestLogger implements IImportRequestDelegate {
		/**
		 * Each logging delegate looks up its own logger by the shared class name when it is
		 * created.
		 */
		private Logger logger = RelmdLoggerFactory.get(ImportRequest.loggingClassName);
		/**
		 * The plain delegate that every call is forwarded to; set once in the constructor.
		 */
		ImportRequestImpl impl;
		
		public ImportRequestLogger(final MetadataImportFunctionChain    extractionFunction,
	  		  final MetadataSource                     dataSource,
	  		  final MetadataObjectSelections           objectSelections) {
			final Object[] parms = new Object[] {extractionFunction,dataSource,objectSelections};
			logger.entering(ImportRequest.loggingClassName, ImportRequest.loggingClassName,parms);
			// Only a RuntimeException is logged as thrown; it is then rethrown, so construction
			// still fails.
			try {
				impl = new ImportRequestImpl(extractionFunction,dataSource,objectSelections);
			} catch (RuntimeException e) {
				logger.throwing(ImportRequest.loggingClassName,ImportRequest.loggingClassName,e);
				throw e;
			}
			logger.exiting(ImportRequest.loggingClassName, ImportRequest.loggingClassName);
		}

		@Override
		public ImportMetadataResult run (final I_ServiceCallback             serviceCallback,
				final MetadataImportRules           rules) throws Exception {
			final Object[] args = new Object[] {serviceCallback,rules};
			final String methodName = "run";
			logger.entering(ImportRequest.loggingClassName,methodName,args);
			ImportMetadataResult result;
			// A checked exception from run passes through with no throwing or exiting record,
			// since only RuntimeException is caught here.
			try {
				result = impl.run(serviceCallback, rules);
			} catch (RuntimeException e) {
				logger.throwing(ImportRequest.loggingClassName, methodName, e);
				throw e;
			}
			logger.exiting(ImportRequest.loggingClassName,methodName,result);
			// Only run flushes the logger, after its exiting record; the accessors do not call
			// flush.
			RelmdLoggerFactory.flush(logger);
			return result;
		}

		@Override
		public MetadataObjectSelections metadataSelections() {
			final String methodName = "metadataSelections";
			logger.entering(ImportRequest.loggingClassName,methodName);
			MetadataObjectSelections result;
			try {
				result = impl.metadataSelections();
			} catch (RuntimeException e) {
				logger.throwing(ImportRequest.loggingClassName, methodName, e);
				throw e;
			}
			logger.exiting(ImportRequest.loggingClassName,methodName,result);
			return result;
		}

		@Override
		public Collection<? extends XmlElement> childElements() {
			final String methodName = "childElements";
			logger.entering(ImportRequest.loggingClassName,methodName);
			Collection<? extends XmlElement> result;
			try {
				result = impl.childElements();
			} catch (RuntimeException e) {
				logger.throwing(ImportRequest.loggingClassName, methodName, e);
				throw e;
			}
			logger.exiting(ImportRequest.loggingClassName,methodName,result);
			return result;
		}

		public MetadataImportFunctionChain metadataImportFunctionChain() {
			final String methodName = "metadataImportFunctionChain";
			logger.entering(ImportRequest.loggingClassName,methodName);
			MetadataImportFunctionChain result;
			try {
				result = impl.metadataImportFunctionChain();
			} catch (RuntimeException e) {
				logger.throwing(ImportRequest.loggingClassName, methodName, e);
				throw e;
			}
			logger.exiting(ImportRequest.loggingClassName,methodName,result);
			return result;
		}
		
		public Connection decorateConnection(final Connection connection) {
			// The connection's description is logged at FINER before wrapping, so it is recorded
			// even when the proxy cannot be built.
			logger.finer(RelmdLoggerFactory.connectionLogText(connection));
			Connection proxy; 
			try {
				// The first pattern matches names in the java.sql and javax.sql packages and the
				// second comes from the JDBCTraceFilter configuration property; both go to the
				// proxy builder with this logger.
				proxy = (Connection)LoggingProxyBuilder.getProxy(
						logger,
						Pattern.compile("^(java\\.sql\\..+)|(javax\\.sql\\..+)"),
						Pattern.compile(RelmdConfiguration.getStringProperty("JDBCTraceFilter")),
						connection);

			} catch (Exception e) {
				// Any failure while building the proxy, such as a malformed filter expression that
				// makes Pattern.compile throw, falls back to the undecorated connection, so a
				// tracing problem does not stop the import here.
				proxy = connection;
			}
			return proxy;
		}
	}
	
	
	/**
	 * Standard impl
	 */
	private class ImportRequestImpl implements IImportRequestDelegate {
		
		private final MetadataObjectSelections    m_objectSelections;
		private final MetadataImportFunctionChain m_importChain;
	
		/**
		 * dataSource is not stored; run and childElements read the source through
		 * metadataSource(), which the enclosing request received in its super constructor.
		 */
		public ImportRequestImpl (final MetadataImportFunctionChain    extractionFunction,
	                    final MetadataSource                                dataSource,
	                    final MetadataObjectSelections           objectSelections)
		{
			m_objectSelections = objectSelections;
			m_importChain      = extractionFunction;
		}
		
		public ImportMetadataResult run (final I_ServiceCallback             serviceCallback,
	                                   final MetadataImportRules           rules) throws Exception
		{
	        // Stays null when the user lacks import capability, so in that case callers get null
	        // rather than an exception.
	        ImportMetadataResult  importResult = null;
	
	        // Capability is checked before this method opens any connection, so a user without it
	        // causes no connection here.
	        if (serviceCallback.currentUserHasImportCapability())
	        {
	          final MetadataSource             dataSource           = metadataSource();
	          final ConnectionParameters    connectionParameters = serviceCallback.connectionParameters(dataSource);
	          final Relmd                   relmdGateway         = RelmdGateway.relmd();
	          final VendorToolkit           vendorToolkit        = relmdGateway.vendorToolkit();
	          final VendorConnectionToolkit vendorConnectionToolkit = vendorToolkit.vendorConnectionToolkit();
	          //installations with logging turned on (such as the ones used for debugging) get a logging proxy
	          final Connection              connection           = ImportRequest.this.delegate.decorateConnection(vendorConnectionToolkit.connection (connectionParameters));
	          try {
	          // vendorType drives the result builder and the vendor rules, while the chain
	          // receives both it and rawVendorType.
	          final Database.EVendorType    vendorType           = connectionParameters.vendorType();
	          final Database.EVendorType    rawVendorType        = connectionParameters.rawVendorType();
	          
	          final XmlApiToolkit           serviceToolkit       = relmdGateway.xmlApiToolkit();
	          final ImportResultsMetadataBuilder modelBuilder = 
	              serviceToolkit.importMetadataResultBuilder (dataSource, vendorType);
	        
	          // Each vendor access event handler below has an empty body, so begin, execution and
	          // result set events reported through the connection are ignored.
	          final Handler<BeginSql>           beginSqlResultsHandler  = new Handler <BeginSql>()
	            { public void handle(final BeginSql obj) {} };
	          
	          final Handler<BeginJava>          resultsHandler                       = new Handler <BeginJava>()
	            { public void handle(final BeginJava obj) {} }; 
	          
	          final Handler<ExecutionError>               executionErrorHandler               = new Handler <ExecutionError>()
	          { public void handle (final ExecutionError obj) {} };
	          
	          final Handler<ExecutionInformation>         executionInformationHandler = new Handler<ExecutionInformation>()
	          { public void handle (final ExecutionInformation obj) {} };
	              
	          final Handler<ResultSetProcessingError>     resultSetProcessingErrorHandler = new Handler<ResultSetProcessingError>()
	          { public void handle (final ResultSetProcessingError obj) {} };
	              
	          final Handler<ResultSetProcessingInformation> resultSetProcessingInformationHandler = 
	              new Handler<ResultSetProcessingInformation>()
	          { public void handle (final ResultSetProcessingInformation obj) {} };
	              
	          final VendorAccessHandler handler = new VendorAccessHandler ()
	          {
	            public Handler<BeginJava> beginJavaHandler ()
	              { return resultsHandler; }
	            
	            public Handler<BeginSql> beginSqlHandler ()
	              { return beginSqlResultsHandler; }
	            
	            public Handler<ExecutionError>
	            executionErrorHandler ()
	            { 
	              return executionErrorHandler; 
	            }
	            
	            public Handler<ExecutionInformation> executionInformationHandler ()
	            { 
	              return executionInformationHandler; 
	            }
	              
	            public Handler<ResultSetProcessingError>
	            resultSetProcessingErrorHandler ()
	            { 
	              return resultSetProcessingErrorHandler; 
	            }
	            
	            public Handler<ResultSetProcessingInformation>
	            resultSetProcessingInformationHandler ()
	            {
	              return resultSetProcessingInformationHandler;
	            }
	          };
	          
	          final VendorRules vendorRules = vendorToolkit.vendorRules (vendorType);
	          final SessionQueryRules sessionQueryRules = vendorRules.sessionQueryRules();
	          // Binds the JDBC connection, the no-op event handler and the vendor's session query
	          // rules into the connection the chain runs on.
	          final VendorAccessConnection relmdConnection = 
	              vendorToolkit.vendorAccessConnection (connection, 
	                                                    handler,
	                                                    sessionQueryRules);
	        
	          // The same chain object is returned by metadataImportFunctionChain(), and these
	          // setters change it before each run.
	          m_importChain.setVendorType (vendorType);
	          m_importChain.setRawVendorType (rawVendorType);
	          // The chain writes what it imports into modelBuilder; the builder's metadata and the
	          // summary are combined into the result only after the chain returns.
	          final ImportSummary       summary  = m_importChain.run (relmdConnection, 
	                                                                m_objectSelections, 
	                                                                rules, 
	                                                                modelBuilder);
	          final Metadata            metadata = modelBuilder.metadata();
	          
	          importResult = serviceToolkit.importMetadataResult (metadata, summary);
	        
	          } catch (final Exception e) {
	            // Closing here covers failures from builder setup, vendor rules and the chain
	            // alike, since all of them are inside the try.
	            if (connection != null) {
	              try {
	                connection.close();
	              } catch (final SQLException closeError) {
	                // The original exception is the one passed on.
	              }
	            }
	            throw e;
	          }
	          // The connection is closed here when the chain returns normally. An exception thrown
	          // by the chain or the builder closes it above before being passed on.
	          if (connection != null) {
				try {
					connection.close();
	            } catch (final SQLException e) {
	              // On the normal path a close failure is not ignored: it becomes a client
	              // RelmdException, and the result already built is not returned.
	              throw new RelmdException (RelmdException.EErrorType.client,
	                  RelmdException.EErrorCode.jdbcSQLException,
	                  e);
	            }
	          }
	        }
	    
	        return importResult;
	    }
	
		public MetadataObjectSelections metadataSelections() {
			return m_objectSelections;
		}
		
		public Collection<? extends XmlElement> childElements() {
			final ArrayList<XmlElement> childElems = new ArrayList<XmlElement>();
			
			final MetadataSource metadataSrc = metadataSource();
			childElems.add(metadataSrc.asXml());
			
			final MetadataImportFunctionChain.EChainType chainType = m_importChain.getChainType();
			// A full chain adds no function elements, and any other chain type adds one per import
			// function in the collection's order. For example, a non-full chain with two functions
			// yields four elements (source, both functions, selections), while a full chain yields
			// two.
			if (!MetadataImportFunctionChain.EChainType.full.equals(chainType)) {
				final ArrayList<ImportMetadataFunction> importFunctionCollection = 
						m_importChain.getImportFunctionCollection();
				for (final ImportMetadataFunction importFunction : importFunctionCollection) {
					childElems.add(importFunction.asXml());
				}
			}			
			childElems.add(m_objectSelections.asXml());
		  
		    return childElems;
		}
		public MetadataImportFunctionChain metadataImportFunctionChain() {
			return m_importChain;
		}
		/**
		 * No decoration; run uses the connection exactly as the vendor connection toolkit returned
		 * it.
		 */
		public Connection decorateConnection(final Connection connection) {
			return connection;
		}
	}
}

/*
 * Imports the column metadata of one SQL object named by a query path, in two phases: a SQL object
 * import first resolves the path to a table, view or synonym, then a columns import runs against
 * the resolved path and passes each column to the caller's handler. The public class forwards its
 * interface calls to a delegate chosen once at construction, either the plain implementation or a
 * wrapper that logs the entry, exit and exceptions of each call and records the XML of every
 * column. The implementation's constructor fills the outer class's fields, which the outer getters
 * then read. Its wrapping result handlers record the parent catalog, the parent schema and the
 * resolved query path while the first phase runs. Until run has reported a table, view or synonym,
 * getUpdatedSqlObjectQueryPath returns null.
 */
package com.ibm.cognos.internal.relmd.metadata.import_.functions;

import com.ibm.norbevia.internal.relmd.bibus.logging.RelmdLoggerFactory;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttribute;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.cognos.internal.relmd.xmlapi.XmlWriter;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdAttributeGroup;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.norbevia.relmd.metadata._schema.Catalog;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema.Schema;
import com.ibm.norbevia.relmd.metadata._schema.Synonym;
import com.ibm.norbevia.relmd.metadata._schema.Table;
import com.ibm.norbevia.relmd.metadata._schema.View;
import com.ibm.norbevia.relmd.metadata._schema.elements.Column;
import com.ibm.norbevia.relmd.metadata._schema.properties.ColumnContainerObjectRef;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportToolkit;
import com.ibm.norbevia.relmd.metadata.import_.functions.ColumnsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.MetadataImportSelectionsChoice;
import com.ibm.norbevia.relmd.metadata.import_.functions.SqlObjectColumnsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.SqlObjectImport;
import com.ibm.norbevia.relmd.metadata.import_.results.SqlObjectResults;
import com.ibm.norbevia.relmd.metadata.import_.rules.ColumnsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.SqlObjectColumnsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.SqlObjectImportRules;
import com.ibm.cognos.relmd.metadata.objectPaths.MetadataObjectPathsToolkit;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;
import com.ibm.cognos.relmd.metadata.objectPaths.SqlObjectQueryPath;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelectionsToolkit;
import com.ibm.cognos.relmd.session._schema.SqlObjectConflict;
import com.ibm.cognos.relmd.session.access.SessionAccess;
import com.ibm.cognos.relmd.session.query.SessionQueryRules;
import com.ibm.norbevia.relmd.vendor.VendorToolkit;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessHandler;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessResults;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessToolkit;
import com.ibm.cognos.relmd.vendor.access._schema.ExecutionInformation;
import com.ibm.cognos.relmd.xmlapi.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Logger;

public class SqlObjectColumnsImportElem implements SqlObjectColumnsImport
{
    /**
     * Serves both as the tag name of the element built by asXml and as the name under which run's
     * timing summary is kept.
     */
    public final static String TAGNAME = "sqlObjectColumnsImport";
    /**
     * Set by the implementation's constructor to the import it creates, not to the one passed in,
     * so every outer getter that reads it sees the wrapping import's rules, path and handlers.
     */
    private SqlObjectImport m_sqlObjectImport;
    private SessionAccess m_sessionAccess;
    private Handler<Column> m_columnHandler;
    private ColumnsImportRules m_columnsImportRules;
    /**
     * Holds the SqlObjectImport given to the constructor, which receives the results the wrapping
     * handlers forward; the outer handler getters return its handlers directly, bypassing the
     * recording wrappers.
     */
    private SqlObjectResults m_sqlObjectResults;

    /**
     * Fixed at construction: whether logging is enabled is checked only once, so enabling it later
     * does not switch an existing instance to the logging delegate.
     */
    private final ISqlObjectColumnsImportElemDelegate delegate;
    /**
     * Used both as the key for the logging check and logger lookup and as the source class name in
     * every log entry.
     */
    private static final String loggingClassName = SqlObjectColumnsImportElem.class.getSimpleName();
    
    public SqlObjectColumnsImportElem(
        SqlObjectImport sqlObjectImport,
        ColumnsImportRules columnsImportRules,
        Handler<Column> columnHandler)
    {
        // Both branches build the implementation; the logging branch builds it inside the wrapper,
        // which passes a recording column handler in place of columnHandler.
        if(RelmdLoggerFactory.isLoggingEnabled(loggingClassName))
        	delegate = new SqlObjectColumnsImportElemLogger(sqlObjectImport, columnsImportRules, columnHandler);
        else
        	delegate = new SqlObjectColumnsImportElemImpl(sqlObjectImport, columnsImportRules, columnHandler);
    }
    
    public void run(Connection jdbcConnection) {
    	delegate.run(jdbcConnection);
    }

    public void stop() {
    	delegate.stop();
    }
    
    public XmlElement asXml() {
    	return delegate.asXml();
    }

    public void setVendorType(Database.EVendorType vendorType) {
    	delegate.setVendorType(vendorType);
    }

    public SqlObjectQueryPath getUpdatedSqlObjectQueryPath() {
    	return delegate.getUpdatedSqlObjectQueryPath();
    }

    
    /**
     * Decorates the implementation: each call is logged on entry and exit, and a RuntimeException
     * is logged as thrown and rethrown unchanged, while all import state lives in the wrapped
     * implementation.
     */
    private class SqlObjectColumnsImportElemLogger
        implements ISqlObjectColumnsImportElemDelegate, ISqlObjectColumnsImportElemDelegate_public
    {
    	
        /**
         * Tees each column: its XML is appended to a buffer that run logs on exit, then the column
         * goes on to the caller's handler, so the caller still sees every column in the same
         * order.
         */
        private class ColumnHandlerDelegate implements Handler<Column> {
            Handler<Column> handlerDelegate;
            /**
             * Starts with an opening Column tag written by the constructor and is never reset, so
             * a second run on the same instance logs the columns of both runs.
             */
            public StringBuffer xmlText = new StringBuffer(); 

        	public ColumnHandlerDelegate(Handler<Column> columnHandler) {
        		this.handlerDelegate = columnHandler;
        		xmlText.append("<Column>");
        	}
			
			@Override
			public void handle(Column obj) {
				// Appended before forwarding, so a column whose downstream handler throws is still
				// in the buffer.
				xmlText.append(obj.asXml());
				handlerDelegate.handle(obj);
			}
        }

        /**
         * An instance field initializer runs before the constructor body, so the logger is ready
         * for the entering call there.
         */
        private Logger logger = RelmdLoggerFactory.get(loggingClassName);
        ColumnHandlerDelegate handler;
        SqlObjectColumnsImportElemImpl impl;
        
        public SqlObjectColumnsImportElemLogger(
            SqlObjectImport sqlObjectImport,
            ColumnsImportRules columnsImportRules,
            Handler<Column> columnHandler)
        {
        	final Object[] parms = { sqlObjectImport, columnsImportRules, columnHandler };
        	logger.entering(loggingClassName, loggingClassName, parms);
        	// Created before the implementation so that the implementation stores this wrapper as
        	// the outer column handler and the columns import reports through it.
        	handler = new ColumnHandlerDelegate(columnHandler);        	
        	try {
        		impl = new SqlObjectColumnsImportElemImpl(sqlObjectImport, columnsImportRules, handler);
        	}
        	catch(RuntimeException e) {
        		logger.throwing(loggingClassName, loggingClassName, e);
        		throw e;
        	}
        	logger.exiting(loggingClassName, loggingClassName);
        }
        
    	@Override
    	public void run(Connection jdbcConnection) {
    		final Object[] parms = { RelmdLoggerFactory.connectionLogText(jdbcConnection) };
        	final String methodName = "run";
        	logger.entering(loggingClassName, methodName, parms);
        	try {
        		impl.run(jdbcConnection);
        	}
        	catch(RuntimeException e) {
        		logger.throwing(loggingClassName, methodName, e);
        		throw e;
        	}
        	// On normal exit the log carries the accumulated column XML; on an exception only the
        	// throwing entry is written and no flush happens here.
        	logger.exiting(loggingClassName, methodName, handler.xmlText);
        	RelmdLoggerFactory.flush(logger);
    	} 

    	@Override
        public void stop() {
        	final String methodName = "stop";
        	logger.entering(loggingClassName, methodName);
        	try {
        		impl.stop();
        	}
        	catch(RuntimeException e) {
        		logger.throwing(loggingClassName, methodName, e);
        		throw e;
        	}
        	logger.exiting(loggingClassName, methodName);
		}

		@Override
        public XmlElement asXml()  {
			final String methodName = "asXml";
        	logger.entering(loggingClassName, methodName);
        	XmlElement result;
        	try {
        		result = impl.asXml();
        	}
        	catch(RuntimeException e) {
        		logger.throwing(loggingClassName, methodName, e);
        		throw e;
        	}
        	logger.exiting(loggingClassName, methodName, result);
        	RelmdLoggerFactory.flush(logger);
        	return result;
        }

		@Override
		public void setVendorType(Database.EVendorType vendorType) {
			final Object[] parms = { vendorType };
			// Entries for this method are logged under the name vendorType.
			final String methodName = "vendorType";
        	logger.entering(loggingClassName, methodName, parms);
        	try {
        		impl.setVendorType(vendorType);
        	}
        	catch(RuntimeException e) {
        		logger.throwing(loggingClassName, methodName, e);
        		throw e;
        	}
        	logger.exiting(loggingClassName, methodName);			
		}
		
		@Override
		public SqlObjectQueryPath getUpdatedSqlObjectQueryPath() {
			final String methodName = "getUpdatedSqlObjectQueryPath";
        	logger.entering(loggingClassName, methodName);
        	SqlObjectQueryPath sqlObjectQueryPath = null;
        	try {
        		sqlObjectQueryPath = impl.getUpdatedSqlObjectQueryPath();
        	}
        	catch(RuntimeException e) {
        		logger.throwing(loggingClassName, methodName, e);
        		throw e;
        	}
        	logger.exiting(loggingClassName, methodName);
        	RelmdLoggerFactory.flush(logger);
        	return sqlObjectQueryPath;
		}
    }
    
    /**
     * Does the actual work; its constructor writes the outer class's fields as well as its own,
     * and the outer getters rely on those fields.
     */
    private class SqlObjectColumnsImportElemImpl
    	implements ISqlObjectColumnsImportElemDelegate, ISqlObjectColumnsImportElemDelegate_public
    {
    	private final Relmd m_relmd;
        private final MetadataToolkit m_metadataToolkit;
        /* Indicates whether or not the import has been cancelled
         */
        private boolean m_bCancelled;
        /**
         * Last catalog reported by the first phase, or the catalog looked up for a synonym's
         * external reference; combined with m_parentSchema when building the resolved path.
         */
        private Catalog m_parentCatalog;
        private Schema m_parentSchema;
        /**
         * Null until a table, view or synonym is reported during run; each such report overwrites
         * it, so the last one reported is the one whose columns are imported.
         */
        private SqlObjectQueryPath m_sqlObjectQueryPath;   	
		private MetadataImportToolkit m_metadataImportToolkit;
		private VendorAccessToolkit m_vendorAccessToolkit;

    	public SqlObjectColumnsImportElemImpl(
                SqlObjectImport sqlObjectImport,
                ColumnsImportRules columnsImportRules,
                Handler<Column> columnHandler)
    	{
        	// This assignment compiles because SqlObjectImport is a SqlObjectResults; the caller's
        	// import thus also acts as the downstream receiver of the results the wrappers
        	// forward.
        	m_sqlObjectResults = sqlObjectImport;
            m_columnsImportRules = columnsImportRules;
            m_columnHandler = columnHandler;
            m_sessionAccess = sqlObjectImport.sessionAccess();
    		m_relmd = RelmdGateway.relmd();
            m_metadataToolkit = m_relmd.metadataToolkit();
            m_bCancelled = false;
            m_sqlObjectQueryPath = null;
            m_metadataImportToolkit = m_metadataToolkit.metadataImportToolkit(); 
    		final SessionQueryRules sessionQueryRules = m_sessionAccess.sessionQueryRules();
            // Read once here and captured by the path-building handlers below, along with the
            // paths toolkit.
            final Database.ECatalogSupport catalogSupport = sessionQueryRules.catalogSupport();
            final SqlObjectImportRules sqlObjectImportRules = sqlObjectImport.sqlObjectImportRules();
            final MetadataObjectPathsToolkit m_objectPathsToolkit = m_metadataToolkit.metadataObjectPathsToolkit();

            // Each handler first forwards the object downstream and only then updates the recorded
            // state, so a downstream exception leaves the parent catalog, schema and path as they
            // were.
            final SqlObjectResults sqlObjectResults = new SqlObjectResults() {

                @Override
                public Handler<Catalog> catalogHandler() {
                    Handler<Catalog> handler = new Handler<Catalog>() {
                    	@Override
                        public void handle(Catalog obj) {
                            // Looked up on each call rather than once, so it uses whatever handler
                            // the caller's import returns at that moment.
                            Handler<Catalog> catalogHandler = sqlObjectImport.catalogHandler();
                            catalogHandler.handle(obj);
                            m_parentCatalog = obj;
                        }
                    };
                    return handler;
                }

                @Override
                public Handler<Schema> schemaHandler() {
                    Handler<Schema> handler = new Handler<Schema>() {
                    	@Override
                        public void handle(Schema obj) {
                            Handler<Schema> schemaHandler = m_sqlObjectResults.schemaHandler();
                            schemaHandler.handle(obj);
                            m_parentSchema = obj;
                        }
                    };
                    return handler;
                }

                @Override
                public Handler<SqlObjectConflict> sqlObjectConflictHandler() {
                    // Conflicts are passed straight through and do not affect the recorded parents
                    // or the resolved path.
                    Handler<SqlObjectConflict> sqlObjectConflictHandler = m_sqlObjectResults.sqlObjectConflictHandler();
                    return sqlObjectConflictHandler;
                }

                @Override
                public Handler<Synonym> synonymHandler() {
                    Handler<Synonym> handler = new Handler<Synonym>() {
                        
                		@Override
						public void handle(Synonym obj) {
                            final Handler<Synonym> synonymHandler = m_sqlObjectResults.synonymHandler();
                            synonymHandler.handle(obj);
                            final String externalParentCatalogName = obj.externalCatalogRef();
                            final String externalParentSchemaName = obj.externalSchemaRef();
							final String objectName = obj.targetRef();
							/* Properly handle the catalog reference. 
                             */
							if (externalParentCatalogName != null && ! externalParentCatalogName.isEmpty()
								&& ! externalParentCatalogName.equals(m_parentCatalog.objectName()) )
							{
								// A null or empty external catalog keeps the current parent; a
								// different name replaces the parent with the catalog the metadata
								// toolkit returns for that name.
								m_parentCatalog = m_metadataToolkit.catalog(externalParentCatalogName);
							}
							/* Properly handle the schema reference.
							 */
							if (externalParentSchemaName != null && ! externalParentSchemaName.isEmpty()
								&& ! externalParentSchemaName.equals(m_parentSchema.objectName())) 
							{
								// For example, with parent schema HR, a reference SALES replaces
								// the parent with the toolkit's schema for SALES, while a
								// reference HR or an empty one leaves HR in place.
								m_parentSchema = m_metadataToolkit.schema(externalParentSchemaName);
							}
							/* Create a new SqlObjectQueryPath for the columns import, pointing at the
							 * synonym's target object.
							 */
							final SchemaPath schemaPath = m_objectPathsToolkit.schemaPath(catalogSupport, m_parentCatalog, m_parentSchema);
							// Uses the synonym's target name, not the synonym's own name, so the
							// columns come from the object the synonym points to.
							m_sqlObjectQueryPath = m_objectPathsToolkit.sqlObjectQueryPath(schemaPath, objectName);
                        }
                        
                    };
                    return handler;
                }

                @Override
                public Handler<Table> tableHandler() {
                    Handler<Table> handler = new Handler<Table>() {
                        
                        public void handle(Table obj) {
                            final Handler<Table> tableHandler = m_sqlObjectResults.tableHandler();
                            tableHandler.handle(obj);
                            // Uses whichever parent catalog and schema were recorded last,
                            // including ones replaced while handling an earlier synonym.
                            final SchemaPath schemaPath = m_objectPathsToolkit.schemaPath(catalogSupport, m_parentCatalog, m_parentSchema);
                            final String objectName = obj.objectName();
                            m_sqlObjectQueryPath = m_objectPathsToolkit.sqlObjectQueryPath(schemaPath, objectName);
                        }
                    };
                    return handler;
                }

                @Override
                public Handler<View> viewHandler() {
                    Handler<View> handler = new Handler<View>() {
                        
                        public void handle(View obj) {
                            final Handler<View> viewHandler = m_sqlObjectResults.viewHandler();
                            viewHandler.handle(obj);
                            // Built the same way as for tables, from the view's own name.
                            final SchemaPath schemaPath = m_objectPathsToolkit.schemaPath(catalogSupport, m_parentCatalog, m_parentSchema);
                            final String objectName = obj.objectName();
                            m_sqlObjectQueryPath = m_objectPathsToolkit.sqlObjectQueryPath(schemaPath, objectName);
                        }
                    };
                    return handler;
                }
            };
        	final SqlObjectQueryPath sqlObjectQueryPath = sqlObjectImport.sqlObjectQueryPath();

            // Replaces the outer field with a new import that reports into the wrapping handlers
            // above; the import passed in is kept only as the results receiver and as the source
            // of the path and rules.
            m_sqlObjectImport = m_metadataImportToolkit.sqlObjectImport(m_sessionAccess, sqlObjectQueryPath, sqlObjectImportRules, sqlObjectResults);

            final VendorToolkit vendorToolkit = m_relmd.vendorToolkit();
            m_vendorAccessToolkit = vendorToolkit.vendorAccessToolkit();

    	}
    	
        public void run(Connection jdbcConnection) {
        	/* Gather timing information & do logging.
        	 */
            final ExtractionSummary summary = new ExtractionSummary(TAGNAME);
            summary.start();
            final VendorAccessResults vendorAccessResults = m_sessionAccess.vendorAccessResults();
            final VendorAccessHandler vendorAccessHandler =vendorAccessResults.vendorAccessHandler();
            final Handler<ExecutionInformation> executionInformationHandler =
            	vendorAccessHandler.executionInformationHandler();
        	// The outer toString serializes asXml, so this text is the element's XML; the same
        	// text also starts the end message.
        	final String xmlValue = SqlObjectColumnsImportElem.this.toString();
        	final ExecutionInformation runBegin =
            	m_vendorAccessToolkit.executionInformation(xmlValue);
            // Begin and end notifications both go to the execution information handler of the
            // session's vendor access.
            executionInformationHandler.handle(runBegin);

            /* Run the SqlObjectImportElem to resolve names and paths of sql objects.
             */
        	m_sqlObjectImport.run(jdbcConnection);
            /* Gather metadata of columns of the identified object, if not cancelled and an object
             * has been identified.
             */
        	if (!m_bCancelled && null != m_sqlObjectQueryPath) {
        		// The selection holds only the resolved path, so the columns import covers exactly
        		// that one object.
        		final MetadataObjectSelectionsToolkit m_objectSelectionsToolkit = m_metadataToolkit.metadataObjectSelectionsToolkit();
        		final MetadataImportSelectionsChoice metadataImportSelectionsChoice = m_objectSelectionsToolkit.metadataImportSelectionsChoice(m_sqlObjectQueryPath);
        		final Handler<ColumnContainerObjectRef> columnContainerObjectRefHandler =
            		new Handler<ColumnContainerObjectRef>() {
					// The columns import's container, catalog and schema reports are discarded;
					// only columns reach the caller, through m_columnHandler.
					@Override
					public void handle(ColumnContainerObjectRef obj) {
						// Intentionally left blank
					}
        		};
				final Handler<Catalog> catalogHandler = new Handler<Catalog>() {
					@Override
					public void handle(Catalog obj) {
						// Intentionally left blank
					}
				};
				final Handler<Schema> schemaHandler = new Handler<Schema>() {

					@Override
					public void handle(Schema obj) {
						// Intentionally left blank
					}
				};
            	final MetadataImportToolkit metadataImportToolkit = m_metadataToolkit.metadataImportToolkit();
            	// The vendor type comes from the session, not from setVendorType, which this
            	// implementation ignores.
            	final Database.EVendorType vendorType = m_sessionAccess.vendorType();
            	final ColumnsImport columnsImport = metadataImportToolkit.columnsImport(
					m_sessionAccess,
					metadataImportSelectionsChoice,
					m_columnsImportRules,
					catalogHandler,
					schemaHandler,
					columnContainerObjectRefHandler,
					m_columnHandler);
            	columnsImport.setVendorType(vendorType);
        		// Runs on the same connection as the first phase.
        		columnsImport.run(jdbcConnection);
        	}
            summary.stop();
        	final ExecutionInformation runEnd =
            	m_vendorAccessToolkit.executionInformation(xmlValue + "done, time: " + summary.elapsedTime());
            executionInformationHandler.handle(runEnd);
        }
        
        /**
         * Stops the first-phase import directly; the flag then makes run skip the columns phase if
         * run has not yet reached its check.
         */
        public void stop() {
            m_sqlObjectImport.stop();
            m_bCancelled = true;        	
        }

        /**
         * Builds a new element on each call. Its children are the session access and the path held
         * by the first-phase import, not the resolved one. Its attribute group starts empty, and
         * add fills it.
         */
        public XmlElement asXml() {
            final RelmdAttributeGroup attributeGroup = new RelmdAttributeGroup();
            final ArrayList<XmlElement> childElements = new ArrayList<XmlElement>();
            childElements.add(m_sessionAccess);
            final SqlObjectQueryPath sqlObjectQueryPath = sqlObjectQueryPath();
            childElements.add(sqlObjectQueryPath);
            
            final XmlElement xmlElement = new XmlElement() {

                public String getTagName() {
                    return TAGNAME;
                }

                public void add(XmlAttribute attribute) {
                    attributeGroup.add(attribute);
                }

                public Collection<? extends XmlAttribute> attributes() {
                    return attributeGroup.attributes();
                }

                public XmlAttribute getAttribute(String name) {
                    return attributeGroup.getAttribute(name);
                }

                public Collection<? extends XmlElement> childElements() {
                    return childElements;
                }
            };
            return xmlElement;
        }

        /**
         * Does nothing; run takes the vendor type from the session instead.
         */
        public void setVendorType(Database.EVendorType vendorType) {
            // intentionally left blank.
        }

        /**
         * Null before run, or when run reported no table, view or synonym; otherwise the path
         * whose columns were imported or would have been had stop not intervened.
         */
        public SqlObjectQueryPath getUpdatedSqlObjectQueryPath() {
            return m_sqlObjectQueryPath;
        }

    }

	/**
	 * Delegates to the first-phase import built by the implementation's constructor.
	 */
	public SchemaPath getMatchingSchemaPathFromQualifierList() {
		SchemaPath schemaPath = m_sqlObjectImport.getMatchingSchemaPathFromQualifierList();
		return schemaPath;
	}	

    /**
     * Asks the first-phase import for its path, which was created from the caller's requested
     * path; the resolved path comes from getUpdatedSqlObjectQueryPath instead.
     */
    public SqlObjectQueryPath sqlObjectQueryPath() {
        SqlObjectQueryPath sqlObjectQueryPath = m_sqlObjectImport.sqlObjectQueryPath();
        return sqlObjectQueryPath;
    }

    /**
     * Pairs the first-phase rules, read once here, with the columns rules given at construction;
     * each call returns a new object.
     */
    public SqlObjectColumnsImportRules sqlObjectColumnsImportRules() {
        final SqlObjectImportRules sqlObjectImportRules = m_sqlObjectImport.sqlObjectImportRules();
        final SqlObjectColumnsImportRules sqlObjectColumnsImportRules = new SqlObjectColumnsImportRules() {

            @Override
            public SqlObjectImportRules sqlObjectImportRules() {
                return sqlObjectImportRules;
            }

            @Override
            public ColumnsImportRules columnsImportRules() {
                return m_columnsImportRules;
            }
        };
        return sqlObjectColumnsImportRules;
    }

    public SessionAccess sessionAccess() {
        return m_sessionAccess;
    }

    public Handler<Column> columnHandler() {
        return m_columnHandler;
    }

    /**
     * Unlike the handler getters below, this one asks the first-phase import built internally
     * rather than the caller's import.
     */
    public Handler<Synonym> synonymHandler() {
        Handler<Synonym> synonymHandler = m_sqlObjectImport.synonymHandler();
        return synonymHandler;
    }

    /**
     * These getters return the handlers of the caller's import directly, so objects passed to them
     * do not update the recorded parents or the resolved path.
     */
    public Handler<SqlObjectConflict> sqlObjectConflictHandler() {
        return m_sqlObjectResults.sqlObjectConflictHandler();
    }

    public Handler<Catalog> catalogHandler() {
        return m_sqlObjectResults.catalogHandler();
    }

    public Handler<Schema> schemaHandler() {
        return m_sqlObjectResults.schemaHandler();
    }

    public Handler<Table> tableHandler() {
        return m_sqlObjectResults.tableHandler();
    }

    public Handler<View> viewHandler() {
        return m_sqlObjectResults.viewHandler();
    }

    /**
     * Serializes asXml as UTF-8 XML under a relmd root and returns the empty string on an
     * IOException. In logging mode the asXml call is itself logged.
     */
    @Override
    public String toString() {
        String string = "";
        final ByteArrayOutputStream requestOut = new ByteArrayOutputStream();
        try {
                XmlElement asXml = asXml();
                XmlWriter writer = new XmlWriter("relmd", "relmdApi.xsd", "../webcontent/remd");
                writer.writeElem(asXml, requestOut, "relmd");
                requestOut.flush();
                requestOut.close();
                string = requestOut.toString("UTF-8");
        } catch (IOException e) {
        }
        return string;
    }

	/**
	 * Exposes only the resolved-path accessor; both delegate classes implement it alongside the
	 * private interface.
	 */
	public interface ISqlObjectColumnsImportElemDelegate_public {
		SqlObjectQueryPath getUpdatedSqlObjectQueryPath();
	}
	
	
	/**
	 * The calls the outer class forwards; the logging wrapper and the plain implementation each
	 * implement all five.
	 */
	private interface ISqlObjectColumnsImportElemDelegate {
		void run(Connection jdbcConnection);
		void stop();
		XmlElement asXml();
		void setVendorType(Database.EVendorType vendorType);
		SqlObjectQueryPath getUpdatedSqlObjectQueryPath();
	}
	   
}

package com.ibm.cognos.internal.relmd;

import com.ibm.cognos.internal.relmd.metadata.import_.functions.SqlObjectColumnsImportElem;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.SqlObjectImportElem;
import com.ibm.cognos.internal.relmd.session.query.functions.SqlServerAccessibleCatalogsQuery;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttribute;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdElement;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.cognos.relmd.metadata._schema.Database;
import com.ibm.cognos.relmd.metadata._schema.elements.Column;
import com.ibm.cognos.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.cognos.relmd.metadata._tools.sqlColumnConversions.MetadataSqlColumnConversionToolkit;
import com.ibm.cognos.relmd.metadata._tools.xml.MetadataXmlToolkit;
import com.ibm.cognos.relmd.metadata.browse.MetadataBrowseToolkit;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportToolkit;
import com.ibm.cognos.relmd.metadata.import_.functions.SqlObjectColumnsImport;
import com.ibm.cognos.relmd.metadata.import_.functions.SqlObjectImport;
import com.ibm.cognos.relmd.metadata.import_.results.SqlObjectColumnsResults;
import com.ibm.cognos.relmd.metadata.import_.results.SqlObjectResults;
import com.ibm.cognos.relmd.metadata.import_.rules.ColumnsImportRules;
import com.ibm.cognos.relmd.metadata.import_.rules.SqlObjectColumnsImportRules;
import com.ibm.cognos.relmd.metadata.import_.rules.SqlObjectImportRules;
import com.ibm.cognos.relmd.metadata.objectPaths.MetadataObjectPathsToolkit;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;
import com.ibm.cognos.relmd.metadata.objectPaths.SqlObjectQueryPath;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelectionsToolkit;
import com.ibm.cognos.relmd.metadata.source.MetadataSourceToolkit;
import com.ibm.cognos.relmd.session.Session;
import com.ibm.cognos.relmd.session.SessionToolkit;
import com.ibm.cognos.relmd.session._schema.AccessibleCatalogRef;
import com.ibm.cognos.relmd.session._schema.DefaultCatalogSchema;
import com.ibm.cognos.relmd.session.access.SessionAccess;
import com.ibm.cognos.relmd.session.access.SessionAccessToolkit;
import com.ibm.cognos.relmd.session.query.SessionQueryRules;
import com.ibm.cognos.relmd.session.query.SessionQueryToolkit;
import com.ibm.cognos.relmd.session.query.functions.AccessibleCatalogsQuery;
import com.ibm.cognos.relmd.session.query.functions.CurrentCatalogSetup;
import com.ibm.cognos.relmd.session.query.rules.AccessibleCatalogsQueryRules;
import com.ibm.cognos.relmd.session.query.rules.CatalogGranularityRules;
import com.ibm.cognos.relmd.session.query.rules.CurrentCatalogRetrievalRules;
import com.ibm.cognos.relmd.session.query.rules.CurrentCatalogSetRules;
import com.ibm.cognos.relmd.vendor.DatabaseAccessRules;
import com.ibm.cognos.relmd.vendor.VendorAccessConnection;
import com.ibm.cognos.relmd.vendor.VendorToolkit;
import com.ibm.cognos.relmd.vendor.access.DatabaseAccessHandler;
import com.ibm.cognos.relmd.vendor.access.VendorAccessHandler;
import com.ibm.cognos.relmd.vendor.access.VendorAccessResults;
import com.ibm.cognos.relmd.vendor.access.VendorAccessToolkit;
import com.ibm.cognos.relmd.vendor.access._schema.BeginJava;
import com.ibm.cognos.relmd.vendor.access._schema.BeginSql;
import com.ibm.cognos.relmd.vendor.access._schema.ExecutionError;
import com.ibm.cognos.relmd.vendor.access._schema.ExecutionInformation;
import com.ibm.cognos.relmd.vendor.access._schema.ResultSetProcessingError;
import com.ibm.cognos.relmd.vendor.access._schema.ResultSetProcessingInformation;
import com.ibm.cognos.relmd.vendor.access.functions.sql.VendorAccessSqlToolkit;
import com.ibm.cognos.relmd.vendor.access.rules.CatalogRetrieval;
import com.ibm.cognos.relmd.vendor.access.rules.CatalogSet;
import com.ibm.cognos.relmd.vendor.access.rules.CatalogSetupRules;
import com.ibm.cognos.relmd.vendor.access.rules.sql.CatalogGrainSql;
import com.ibm.cognos.relmd.vendor.access.rules.sql.Sql;
import com.ibm.cognos.relmd.vendor.connection.VendorConnectionToolkit;
import com.ibm.cognos.relmd.xmlapi.Handler;
import com.ibm.cognos.relmd.xmlapi.XmlApiToolkit;
import java.sql.Connection;
import java.util.Collection;

/**
 * Factory methods that build session, catalog, object-path, import and
 * vendor-access objects, and adapters between handler types.
 */
@SuppressWarnings("deprecation")
public class RelmdToolkits implements 
	Relmd,
	MetadataToolkit, MetadataImportToolkit, MetadataXmlToolkit, MetadataBrowseToolkit,
	MetadataSqlColumnConversionToolkit, MetadataObjectSelectionsToolkit, MetadataObjectPathsToolkit,
	XmlApiToolkit, 
	MetadataSourceToolkit,
	VendorToolkit,
	VendorAccessToolkit,
	VendorConnectionToolkit,
	SessionToolkit,
	SessionQueryToolkit,
	SessionAccessToolkit,
	VendorAccessSqlToolkit 
		{

	
	/**
	 * Creates a {@link DefaultCatalogSchema} object with the specified parent
	 * catalog and parent schema object references.
	 * 
	 * @param defaultCatalogRef the parent catalog object ref
	 * @param defaultSchemaRef the parent schema object ref
	 */
	@Override
	public DefaultCatalogSchema defaultCatalogSchema(
			final String defaultCatalogRef, 
			final String defaultSchemaRef) {
		
		// The catalog reference may be null, because the default catalog is optional; the schema
		// reference is returned as given.
		DefaultCatalogSchema defaultCatalogSchema = 
			new DefaultCatalogSchema() {
				@Override
				public String parentSchemaName() { return defaultSchemaRef; }

				@Override
				/**
				 * This method returns true if the defaultCatalogRef is not null
				 * (the default catalog object reference property is optional).
				 */
				public boolean hasParentCatalog() { return (null != defaultCatalogRef); }

				@Override
				/**
				 * May be null; callers check hasParentCatalog() first.
				 */
				public String parentCatalogName() { return defaultCatalogRef; }
				
			};
		return defaultCatalogSchema;	
	}

	
	/**
	 * Placeholder session: it has no accessible catalogs and no default catalog schema, and both
	 * come back as null. Only the bare "session" element is produced as XML.
	 */
	public Session session() {
		Session session = new Session() {
			@Override
			public ReferenceableSet<AccessibleCatalogRef> accessibleCatalogsSet() {
				return null;
			}
			
			@Override
			public DefaultCatalogSchema defaultCatalogSchema() {
				return null;
			}
			
			@Override 
			public XmlElement asXml() {
				return new RelmdElement("session");
			}
		};
		return session;
	}


	/**
	 * Creates a {@link VendorAccessConnection} object with the specified
	 * JDBC {@link Connection} and {@link VendorAccessHandler}
	 * @param connection the Java {@link Connection} object
	 * @param vendorAccessHandler the established {@link VendorAccessHandler} object
	 */
	@Override
	public VendorAccessConnection vendorAccessConnection(
			final Connection connection,
			final VendorAccessHandler vendorAccessHandler,
			final SessionQueryRules sessionQueryRules) {

		VendorAccessConnection vendorAccessConnection = 
			new VendorAccessConnection() {
				
				@Override
				public VendorAccessHandler vendorAccessHandler() { return vendorAccessHandler; }

				// A new event handler is built on every call through the global vendor toolkit, so
				// callers should not expect to get the same instance twice.
				@Override
				public DatabaseAccessHandler databaseAccessEventHandler() {
					VendorToolkit vendorToolkit = RelmdGateway.relmd().vendorToolkit();
					final DatabaseAccessHandler databaseAccessEventHandler = 
						vendorToolkit.databaseAccessEventHandler(vendorAccessHandler);
					return databaseAccessEventHandler;
				}
				
				@Override
				public Connection jdbcConnection() { return connection; }
				
				@Override
				public SessionQueryRules sessionQueryRules() { return sessionQueryRules; }

				@Override
				public DatabaseAccessRules databaseAccessRules() {
					// This connection gives no database access rules and no session, so both come
					// back as null.
					return null;
				}

				@Override
				public Session session() {
					return null;
				}
				
		};
		return vendorAccessConnection;	
	}

	/**
	 * Each call returns a new toolkit instance rather than this one.
	 */
	@Override
	public SessionQueryToolkit sessionQueryToolkit() { return new RelmdToolkits(); }
	
	
	@Override
	public AccessibleCatalogsQuery accessibleCatalogsQuery(
			final CurrentCatalogSetup currentCatalogSetup, 
			final VendorAccessResults vendorAccess, 
			final Handler<AccessibleCatalogRef> accessibleCatalogRefHandler) {
		
		AccessibleCatalogsQuery accessibleCatalogsQuery = null;
		
		// no query is built unless both the granularity rules and their accessible-catalogs rules exist
		CatalogGranularityRules catalogGranularityRules = currentCatalogSetup.catalogGranularityRules();
		// Without granularity rules, or when those rules give no accessible-catalogs rules, the
		// method returns null rather than a query, so callers must handle null. The rules built by
		// catalogGranularityRules in this class always give null accessible-catalogs rules, so a
		// query is built only from granularity rules made elsewhere.
		if (null != catalogGranularityRules) {
			AccessibleCatalogsQueryRules accessibleCatalogsQueryRules = catalogGranularityRules.accessibleCatalogsQueryRules();
			if (null != accessibleCatalogsQueryRules) {
				VendorAccessHandler vendorAccessHandler = vendorAccess.vendorAccessHandler();
				accessibleCatalogsQuery = 
					new SqlServerAccessibleCatalogsQuery(accessibleCatalogsQueryRules, accessibleCatalogRefHandler, vendorAccessHandler, currentCatalogSetup);
			}
		}

		return accessibleCatalogsQuery;
	}


    public SqlObjectQueryPath objectSearchPath(DatabaseAccessRules databaseAccessRules, final String catalog, final String schema, final String objectName) {
        
        SqlObjectQueryPath sqlObjectQueryPath = new SqlObjectQueryPath() {
            
            // Unlike the path built from a SchemaPath, this one treats only null as missing; an
            // empty catalog or schema string counts as present. Its schema path carries no names,
            // and its XML view has no tag name, attributes or children.
            @Override
            public boolean catalogMissing() { return (null == catalog); }
            
            @Override
            public boolean schemaMissing() { return (null == schema); }
            
            @Override
            public String objectName() { return objectName; }
            
            @Override
            public SchemaPath schemaPath() {
                return new SchemaPath() {

                    @Override
                    public String parentSchemaName() { return null; }

                    @Override
                    public boolean hasParentCatalog() { return false; }

                    @Override
                    public String parentCatalogName() { return null; }
                };
            }

            @Override
            public String getTagName() { return null; }

            @Override
            public void add(XmlAttribute attribute) {
            }

            @Override
            public Collection<? extends XmlAttribute> attributes() { return null; }

            @Override
            public XmlAttribute getAttribute(String name) { return null; }

            @Override
            public Collection<? extends XmlElement> childElements() {
                return null;
            }
        };
        return sqlObjectQueryPath;
    }


	/**
	 * The schema path is broken into its names and rebuilt, so its own hasParentCatalog answer is
	 * replaced by one worked out from the session's catalog support.
	 */
	@Override
	public SqlObjectQueryPath sqlObjectQueryPath(
			final SessionQueryRules sessionQueryRules, 
			final SchemaPath schemaPath, 
			final String objectName) {
		final String parentSchemaName = schemaPath.parentSchemaName();
		final String parentCatalogName = schemaPath.parentCatalogName();
		SqlObjectQueryPath sqlObjectQueryPath = 
			sqlObjectQueryPath(sessionQueryRules, parentCatalogName, parentSchemaName, objectName);
		return sqlObjectQueryPath;
	}

	
	/**
	 * Catalog support comes from the session rules and decides, together with the catalog name,
	 * whether the path gets a parent catalog.
	 */
	@Override
	public SqlObjectQueryPath sqlObjectQueryPath(
			final SessionQueryRules sessionQueryRules, 
			final String catalogName, 
			final String schemaName, 
			final String objectName) {
		final Database.ECatalogSupport catalogSupport = sessionQueryRules.catalogSupport();
		SqlObjectQueryPath sqlObjectQueryPath = 
			sqlObjectQueryPath(catalogSupport, catalogName, schemaName, objectName);
		return sqlObjectQueryPath;
	}
	
	@Override
	public SqlObjectQueryPath sqlObjectQueryPath(
			final Database.ECatalogSupport catalogSupport, 
			final String parentCatalogName, 
			final String parentSchemaName, 
			final String objectName) { 
		SchemaPath schemaPathNew = new SchemaPath() {
			

			/**
			 * Return true if catalog support is turned on or if a non-empty
			 * catalog name was specified.
			 */
			@Override
			public boolean hasParentCatalog() {
				// Either condition is enough: with catalogsSupported this is true even for a null
				// or empty name, and with other support modes a non-empty name still counts as a
				// parent catalog. For example, a name of "" with catalogsSupported gives true
				// here, yet catalogMissing() on the resulting path gives true as well.
				boolean hasParentCatalog = 
					Database.ECatalogSupport.catalogsSupported.equals(catalogSupport) ||
					(parentCatalogName != null && !parentCatalogName.isEmpty());
				return hasParentCatalog;
			}

			@Override
			public String parentCatalogName() { return parentCatalogName; }

			@Override
			public String parentSchemaName() { return parentSchemaName; }
		};
		
		SqlObjectQueryPath sqlObjectQueryPath = sqlObjectQueryPath(schemaPathNew, objectName);
		return sqlObjectQueryPath;
	}


	@Override
	public SqlObjectQueryPath sqlObjectQueryPath(
			final SchemaPath schemaPath,
			final String objectName) { 
		
		RelmdAttributeGroup attributes = new RelmdAttributeGroup();
		
		// The catalog attribute is written only when the path reports a parent catalog; the schema
		// and object-name attributes are always added, even when their values are null.
		final boolean hasParentCatalog = schemaPath.hasParentCatalog();
				
		XmlAttribute parentCatalogNameAttribute;

		Relmd relmd = RelmdGateway.relmd();
		XmlApiToolkit xmlApiToolkit = relmd.xmlApiToolkit();

		final String parentCatalogName = schemaPath.parentCatalogName();
		if (hasParentCatalog) {
			parentCatalogNameAttribute = 
					xmlApiToolkit.attribute(
							"parentCatalogName", 
							parentCatalogName);
			attributes.add(parentCatalogNameAttribute);
		}

		
		final String parentSchemaName = schemaPath.parentSchemaName();
		XmlAttribute parentSchemaNameAttribute = xmlApiToolkit.attribute("parentSchemaName", parentSchemaName);
		attributes.add(parentSchemaNameAttribute);
		
		XmlAttribute sqlObjectNameAttribute = xmlApiToolkit.attribute("sqlObjectName", objectName);
		attributes.add(sqlObjectNameAttribute);
		

		SqlObjectQueryPath sqlObjectQueryPath = new SqlObjectQueryPath() {
			
			@Override
			/**
			 * Return true if the path has no parent catalog or the parentCatalogName
			 * is null or empty.
			 */
			public boolean catalogMissing() { 
				// A path can report a parent catalog and still count the catalog as missing,
				// because hasParentCatalog may be true only from catalog support while the name is
				// null or empty.
				return (
						!hasParentCatalog 
						|| (null == parentCatalogName || (0 == parentCatalogName.length())));
			}
			
			@Override
			/**
			 * Return true if the parentSchemaName is null or empty.
			 */
			public boolean schemaMissing() { return (null == parentSchemaName || (0 == parentSchemaName.length())); }

			@Override
			public String objectName() { return objectName; }

			@Override
			public SchemaPath schemaPath() { return schemaPath; }

			@Override
			public String getTagName() { return "sqlObjectQueryPath"; }

			// Attributes are fixed when the path is built, so adding one afterwards has no effect
			// on attributes() or getAttribute().
			@Override
			public void add(XmlAttribute attribute) {
			}

			@Override
			public Collection<? extends XmlAttribute> attributes() { return attributes.attributes(); }

			@Override
			public XmlAttribute getAttribute(String name) {
				return attributes.getAttribute(name);
			}

			@Override
			public Collection<? extends XmlElement> childElements() {
				// This path element has no children; callers get null rather than an empty
				// collection.
				return null;
			}


		};
		
		return sqlObjectQueryPath;
	}	

	
	@Override
	public SqlObjectColumnsImport sqlObjectColumnsImport(
			SessionAccess sessionAccess, 
			SqlObjectQueryPath objectSearchPath,
			SqlObjectColumnsImportRules sqlObjectColumnsImportRules,
			SqlObjectColumnsResults sqlObjectResults) {
		SqlObjectImportRules sqlObjectImportRules = sqlObjectColumnsImportRules.sqlObjectImportRules();
		// The object import is built first because the column import wraps it; the same results
		// object serves both, supplying the column handler here.
		SqlObjectImport sqlObjectImport = sqlObjectImport(sessionAccess, objectSearchPath, sqlObjectImportRules, sqlObjectResults);

		ColumnsImportRules columnsImportRules = sqlObjectColumnsImportRules.columnsImportRules();
		Handler<Column> columnHandler = sqlObjectResults.columnHandler();
		SqlObjectColumnsImportElem sqlObjectColumnsImportElem = new SqlObjectColumnsImportElem(sqlObjectImport, columnsImportRules, columnHandler);
		return sqlObjectColumnsImportElem;		
	}

	@Override 	
	public SqlObjectImport sqlObjectImport(
			SessionAccess sessionAccess, 
			SqlObjectQueryPath objectSearchPath,
			SqlObjectImportRules sqlObjectImportRules,
			SqlObjectResults sqlObjectResults) {
		SqlObjectImportElem sqlObjectImportElem = new SqlObjectImportElem(sessionAccess, sqlObjectImportRules, objectSearchPath, sqlObjectResults);
		return sqlObjectImportElem;
	}


	
	/**
	 * This adapter sends database-access events on to the matching handlers of the vendor handler.
	 * The handlers are looked up on each event rather than once when the adapter is built.
	 */
	@Override
	@Deprecated
	public DatabaseAccessHandler databaseAccessEventHandler(final VendorAccessHandler vendorAccessHandler) {
		VendorToolkit vendorToolkit = RelmdGateway.relmd().vendorToolkit();
		final VendorAccessToolkit vendorAccessToolkit = vendorToolkit.vendorAccessToolkit();
		DatabaseAccessHandler databaseAccessHandler = 
			new DatabaseAccessHandler() {
				@Override
				public void executionError(String errorMsg) {
					Handler<ExecutionError> executionErrorHandler = vendorAccessHandler.executionErrorHandler();
					ExecutionError executionError = vendorAccessToolkit.executionError(errorMsg);
					executionErrorHandler.handle(executionError);
				}
				
				@Override
				public void jdbcApiPrepare(String jdbcMethodName, String[] params) {
					final Handler<BeginJava> beginJavaHandler = vendorAccessHandler.beginJavaHandler();
					BeginJava beginJava = vendorAccessToolkit.beginJava(jdbcMethodName, params);
					beginJavaHandler.handle(beginJava);
				}
				
				@Override
				public void resultSetProcessingError(int recordIndex, String errorMsg) {
					Handler<ResultSetProcessingError> resultSetProcessingErrorHandler = 
						vendorAccessHandler.resultSetProcessingErrorHandler();
					ResultSetProcessingError resultSetProcessingError = 
						vendorAccessToolkit.resultSetProcessingError(recordIndex, errorMsg);
					resultSetProcessingErrorHandler.handle(resultSetProcessingError);
				}
				
				@Override
				public void sqlPrepare(String sqlText) {
					Handler<BeginSql> beginSqlHandler = vendorAccessHandler.beginSqlHandler();
					BeginSql beginSql = vendorAccessToolkit.beginSql(sqlText);
					beginSqlHandler.handle(beginSql);
				}
				
			};
		return databaseAccessHandler;
	}
	
	@Override
	@Deprecated
	public VendorAccessHandler vendorAccessHandler(final DatabaseAccessHandler databaseAccessHandler) {
		
		VendorToolkit vendorToolkit = RelmdGateway.relmd().vendorToolkit();
		
		Handler<BeginSql> beginSqlHandler = 
			new Handler<BeginSql>() {
				@Override
				public void handle(BeginSql obj) {
					String sqlText = obj.sqlText();
					databaseAccessHandler.sqlPrepare(sqlText);
				}
			};
			
		Handler<BeginJava> beginJavaHandler = 
			new Handler<BeginJava>() {
				@Override
				public void handle(BeginJava obj) {
					String[] parameters = obj.parameters();
					String methodName = obj.methodName();
					databaseAccessHandler.jdbcApiPrepare(methodName, parameters);					
				}
			};
			
		// Information messages have no method of their own on the database-access handler, so they
		// are passed to sqlPrepare as if they were SQL text.
		Handler<ExecutionInformation> executionInformationHandler = 
			new Handler<ExecutionInformation>() {
				@Override
				public void handle(ExecutionInformation obj) {
					String message = obj.message();
					databaseAccessHandler.sqlPrepare(message);					
				}
			};
			
		Handler<ExecutionError> executionErrorHandler = 
			new Handler<ExecutionError>() {
				@Override
				public void handle(ExecutionError obj) {
					String errorMsg = obj.message();
					databaseAccessHandler.executionError(errorMsg);
				}
			};
			
		// As with execution information, result-set information messages reach the target through
		// sqlPrepare.
		Handler<ResultSetProcessingInformation> resultSetProcessingInformationHandler = 
			new Handler<ResultSetProcessingInformation>() {
				@Override
				public void handle(ResultSetProcessingInformation obj) {
					String message = obj.message();
					databaseAccessHandler.sqlPrepare(message);
				}
			};
			
		Handler<ResultSetProcessingError> resultSetProcessingErrorHandler = 
			new Handler<ResultSetProcessingError>() {
				@Override
				public void handle(ResultSetProcessingError obj) {
					// The row number is passed on unchanged as the record index.
					int recordIndex = obj.rowNumber();
					String errorMsg = obj.message();
					databaseAccessHandler.resultSetProcessingError(recordIndex, errorMsg);
				}
			};
			
		VendorAccessToolkit vendorAccessToolkit = vendorToolkit.vendorAccessToolkit();	
		// The order of the arguments matters: it must follow the toolkit's parameter order of
		// begin-SQL, begin-Java, execution information and error, then result-set information and
		// error.
		VendorAccessHandler vendorAccessHandler = 
			vendorAccessToolkit.vendorAccessHandler(
					beginSqlHandler, 
					beginJavaHandler, 
					executionInformationHandler, executionErrorHandler, 
					resultSetProcessingInformationHandler, resultSetProcessingErrorHandler);
		
		return vendorAccessHandler;
	}
	
	@Override
	public CatalogGranularityRules catalogGranularityRules(CatalogSetupRules catalogSetupRules) {

		CatalogGranularityRules catalogGranularityRules = null;

		// A null setup gives null rules. Otherwise both the retrieval SQL and the set SQL are read
		// once now, and every rules object returned later hands back those same values.
		if (null != catalogSetupRules) {
			CatalogRetrieval catalogRetrieval = catalogSetupRules.catalogRetrieval();
			final Sql catalogRetrievalSql = catalogRetrieval.sql();
			
			CatalogSet catalogSet = catalogSetupRules.catalogSet();
			final CatalogGrainSql catalogSetSql = catalogSet.catalogGrainSql();

			catalogGranularityRules = new CatalogGranularityRules() {
				
				@Override
				public CurrentCatalogRetrievalRules catalogRetrievalRules() {
					CurrentCatalogRetrievalRules currentCatalogRetrievalRules = new CurrentCatalogRetrievalRules() {
						@Override public Sql sql() { return catalogRetrievalSql; }
					};
					return currentCatalogRetrievalRules;
				}
				
				@Override
				public CurrentCatalogSetRules catalogSetRules() {
					CurrentCatalogSetRules currentCatalogSetRules = new CurrentCatalogSetRules() {
						@Override public CatalogGrainSql catalogGrainSql() { return catalogSetSql; }
					};
					return currentCatalogSetRules;
				}
				
				@Override
				public AccessibleCatalogsQueryRules accessibleCatalogsQueryRules() {
					// Always null, so accessibleCatalogsQuery returns null when it is given these
					// rules.
					return null;
				}
			};
		}
		return catalogGranularityRules;
	}


	@Override
	public Session session(
			final DefaultCatalogSchema defaultCatalogSchema,
			final ReferenceableSet<AccessibleCatalogRef> accessibleCatalogsSet) {

		// The session returns the given default schema and catalog set exactly as passed in,
		// including null.
		Session queriedSession = new Session() {
			
			@Override
			public ReferenceableSet<AccessibleCatalogRef> accessibleCatalogsSet() {
				return accessibleCatalogsSet;
			}
			
			@Override
			public DefaultCatalogSchema defaultCatalogSchema() {
				return defaultCatalogSchema;
			}
			
			@Override 
			public XmlElement asXml() {
				return new RelmdElement("session");
			}
		};
		return queriedSession;
	}

}

package com.ibm.cognos.internal.relmd;
import com.ibm.cognos.internal.relmd.dataSource.ApiTokenSignon;
import com.ibm.cognos.internal.relmd.dataSource.Commands;
import com.ibm.cognos.internal.relmd.dataSource.IDataSourceConnectionCommandBlock;
import com.ibm.cognos.internal.relmd.dataSource.JCAMImpersonator;
import com.ibm.cognos.internal.relmd.dataSource.OIDCCredentialsSignon;
import com.ibm.cognos.internal.relmd.metadata.RelationalMetadataElem;
import com.ibm.cognos.internal.relmd.metadata._tools.xml.CompositeModelObjectHandler;
import com.ibm.cognos.internal.relmd.metadata._tools.xml.ModelBuilder;
import com.ibm.cognos.internal.relmd.metadata._tools.xml.ModelWriter;
import com.ibm.cognos.internal.relmd.metadata.browse.BrowseObjectPath;
import com.ibm.cognos.internal.relmd.metadata.import_.ImportSourceFilter;
import com.ibm.cognos.internal.relmd.metadata.selections.AllSelectionsElem;
import com.ibm.cognos.internal.relmd.metadata.selections.SelectedObjectElem;
import com.ibm.cognos.internal.relmd.metadata.selections.SelectionsElem;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttribute;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdAttributeGroup;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.metadata.Metadata;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.cognos.relmd.metadata._schema.Database;
import com.ibm.cognos.relmd.metadata._schema._handlers.MetadataObjectHandler;
import com.ibm.cognos.relmd.metadata._schema.elements.DefaultSchema;
import com.ibm.cognos.relmd.metadata._tools.sqlColumnConversions.MetadataSqlColumnConversionToolkit;
import com.ibm.cognos.relmd.metadata._tools.xml.MergeSource;
import com.ibm.cognos.relmd.metadata._tools.xml.MetadataLoader;
import com.ibm.cognos.relmd.metadata._tools.xml.MetadataSourceSelectionsFilter;
import com.ibm.cognos.relmd.metadata._tools.xml.MetadataWriter;
import com.ibm.cognos.relmd.metadata._tools.xml.MetadataXmlToolkit;
import com.ibm.cognos.relmd.metadata.browse.MetadataBrowseToolkit;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportToolkit;
import com.ibm.cognos.relmd.metadata.objectPaths.MetadataObjectPathsToolkit;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaObjectPath;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelectionsToolkit;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.MetadataSourceSelections;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.all.AllCatalogsSelection;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.all.AllFunctionsSelection;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.all.AllProceduresSelection;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.all.AllSchemasSelection;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.all.AllSynonymsSelection;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.all.AllTablesSelection;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.all.AllViewsSelection;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.selected.CatalogSelection;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.selected.SchemaSelection;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.selected.SystemObjectSelections;
import com.ibm.cognos.relmd.metadata.source.MetadataSourceToolkit;
import com.ibm.cognos.relmd.session.Session;
import com.ibm.cognos.relmd.session.SessionToolkit;
import com.ibm.cognos.relmd.session.access.SessionAccessToolkit;
import com.ibm.cognos.relmd.session.query.SessionQueryRules;
import com.ibm.cognos.relmd.session.query.SessionQueryToolkit;
import com.ibm.cognos.relmd.session.query.rules.CaseSensitivityRules;
import com.ibm.cognos.relmd.session.query.rules.CatalogGranularityRules;
import com.ibm.cognos.relmd.session.query.rules.CodePageRules;
import com.ibm.cognos.relmd.session.query.rules.DefaultCatalogSchemaQueryRules;
import com.ibm.cognos.relmd.vendor.DatabaseAccessRules;
import com.ibm.cognos.relmd.vendor.VendorAccessConnection;
import com.ibm.cognos.relmd.vendor.VendorToolkit;
import com.ibm.cognos.relmd.vendor.access.DatabaseAccessHandler;
import com.ibm.cognos.relmd.vendor.access.VendorAccessHandler;
import com.ibm.cognos.relmd.vendor.access.VendorAccessToolkit;
import com.ibm.cognos.relmd.vendor.access.functions.sql.VendorAccessSqlToolkit;
import com.ibm.cognos.relmd.vendor.access.rules.CaseSensitivity;
import com.ibm.cognos.relmd.vendor.access.rules.CatalogSetupRules;
import com.ibm.cognos.relmd.vendor.connection.ConnectionParameters;
import com.ibm.cognos.relmd.vendor.connection.ExtendedParameterLookup;
import com.ibm.cognos.relmd.vendor.connection.VendorConnectionToolkit;
import com.ibm.cognos.relmd.xmlapi.XmlApiToolkit;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.EnumMap;
import java.util.List;
import java.util.Properties;
import javax.xml.parsers.ParserConfigurationException;
import org.xml.sax.SAXException;

public class RelmdToolkits implements Relmd,
									  MetadataToolkit,
									  MetadataImportToolkit,
									  MetadataXmlToolkit,
									  MetadataBrowseToolkit,
									  MetadataSqlColumnConversionToolkit,
									  MetadataObjectSelectionsToolkit,
									  MetadataObjectPathsToolkit,
									  XmlApiToolkit,
									  MetadataSourceToolkit,
									  VendorToolkit,
									  VendorAccessToolkit,
									  VendorConnectionToolkit,
									  SessionToolkit,
									  SessionQueryToolkit,
									  SessionAccessToolkit,
									  VendorAccessSqlToolkit {
	
	/**
	 * Builds immutable connection parameters from the given values. The setters are no-ops,
	 * catalog support is always catalogsNotSupported, there are no proxy credentials, and
	 * commands() returns null.
	 */
	@Override
	public ConnectionParameters connectionParameters(
			final Database.EVendorType vendorType, 
			final Database.EVendorType rawVendorType, 
			final String jdbcConnectionString, 
			final String driverClass, 
			final String userName, 
			final String password, 
			final ExtendedParameterLookup extendedParameterLookup, 
			final String language,
			final JCAMImpersonator.DelegatedCredential credential, 
			final boolean isKerberos,
			final boolean isIntegratedSecurity, 
			final String cryptoHandle,
			final String contentLocale,
			final OIDCCredentialsSignon oidcSignon,
			final ApiTokenSignon apiTokenSignon,
			final Properties properties) { 
		return new ConnectionParameters() {
			@Override
			public Database.EVendorType vendorType() { return vendorType;}

			@Override
			public Database.EVendorType rawVendorType() {return rawVendorType; }

			@Override
			public String jdbcConnectionString() {
				return jdbcConnectionString;
			}

			@Override
			public String driverClass() {
				return driverClass;
			}

			@Override
			public String userName() {
				return userName;
			}

			@Override
			public String password() {
				return password;
			}

			@Override
			public String language() {
				return language;
			}

			@Override
			public ExtendedParameterLookup extendedParameterLookup() {
				return extendedParameterLookup;
			}

			// Setters are ignored; the vendor types stay fixed at the values passed in.
			@Override
			public void setVendorType(Database.EVendorType vendorType) {
			}

			@Override
			public void setRawVendorType(Database.EVendorType rawVendorType) {
			}

			@Override
			public Database.ECatalogSupport catalogSupport() {
				return Database.ECatalogSupport.catalogsNotSupported;
				
			}

			@Override
			public String proxyUserName() {
				return null;
			}

			@Override
			public String proxyPassword() {
				return null;
			}
			
			@Override
			public JCAMImpersonator.DelegatedCredential getDelegatedCredential() {
				return credential;
			}
			
			@Override
			public boolean isKerberos() {
				return isKerberos;
			}

			@Override
			public boolean isIntegratedSecurity() {
				return isIntegratedSecurity;
			}
			
			@Override
			public String getCryptoHandle() {
				return cryptoHandle;
			}
			
			@Override
			public String getContentLocale() {
				return contentLocale;
			}
			
			@Override
			public Properties getProperties() {
				return properties;
			}
			
			@Override
			public EnumMap<Commands, List<IDataSourceConnectionCommandBlock>> commands(){
				return null;
			}
			
			@Override
			public OIDCCredentialsSignon getOIDCCredentialsSignon() {
				return oidcSignon;
			}

			@Override
			public ApiTokenSignon getApiTokenSignon() {
				return apiTokenSignon;
			}
		};
	}
	
	/**
	 * Variant with an explicit catalog support value. The security-related fields (delegated
	 * credential, Kerberos, integrated security, crypto handle, content locale, OIDC and API token
	 * sign-on) are always null or false.
	 */
	@Override
	public ConnectionParameters connectionParameters(
			final Database.EVendorType vendorType, 
			final Database.EVendorType rawVendorType, 
			final Database.ECatalogSupport catalogSupport,
			final String jdbcConnectionString, 
			final String driverClass, 
			final String userName, 
			final String password, 
			final ExtendedParameterLookup extendedParameterLookup, 
			final String language, 
			final Properties properties) {
		return new ConnectionParameters() {
			@Override
			public Database.EVendorType vendorType() { return vendorType;}
			
			@Override
			public Database.EVendorType rawVendorType() { return rawVendorType; }

			@Override
			public String jdbcConnectionString() {
				return jdbcConnectionString;
			}

			@Override
			public String driverClass() {
				return driverClass;
			}

			@Override
			public String userName() {
				return userName;
			}

			@Override
			public String password() {
				return password;
			}

			@Override
			public String language() {
				return language;
			}

			@Override
			public ExtendedParameterLookup extendedParameterLookup() {
				return extendedParameterLookup;
			}

			@Override
			public void setVendorType(Database.EVendorType vendorType) {
			}

			@Override
			public void setRawVendorType(Database.EVendorType rawVendorType) {
			}

			@Override
			public Database.ECatalogSupport catalogSupport() {
				return catalogSupport;
				
			}

			@Override
			public String proxyUserName() {
				return null;
			}

			@Override
			public String proxyPassword() {
				return null;
			}
				
			@Override
			public JCAMImpersonator.DelegatedCredential getDelegatedCredential() {
				return null;
			}
			
			@Override
			public boolean isKerberos() {
				return false;
			}

			@Override
			public boolean isIntegratedSecurity() {
				return false;
			}
			
			@Override
			public String getCryptoHandle() {
				return null;
			}
			
			@Override
			public String getContentLocale() {
				return null;
			}
			
			@Override
			public Properties getProperties() {
				return properties;
			}
			
			@Override
			public EnumMap<Commands, List<IDataSourceConnectionCommandBlock>> commands() {
				return null;
			}
			
			@Override
			public OIDCCredentialsSignon getOIDCCredentialsSignon() {
				return null;
			}

			@Override
			public ApiTokenSignon getApiTokenSignon() {
				return null;
			}

		};
	}

	/**
	 * Convenience overload that delegates with language "en", no delegated credential, Kerberos
	 * and integrated security off, and no crypto handle, content locale or sign-on objects.
	 */
	@Override
	public ConnectionParameters connectionParameters(
			Database.EVendorType vendorType, 
			Database.EVendorType rawVendorType,
			String jdbcConnectionString, 
			String driverClass, 
			String userName, 
			String password, 
			Properties properties) {
		// A minimal ExtendedParameterLookup that resolves no parameters.
		ExtendedParameterLookup extendedParameterLookup = new ExtendedParameterLookup() {
			@Override
			public Object parameter(String parameterName) {
				return null;
			}
		};
		ConnectionParameters connectionParameters = 
				connectionParameters(vendorType,
									 rawVendorType,
									 jdbcConnectionString,
			                         driverClass,
									 userName,
									 password,
					                 extendedParameterLookup,
					                 "en",
					                 null,
					                 false,
					                 false,
					                 null,
					                 null,
					                 null,
					                 null,
					                 properties);
		return connectionParameters;
	}

	/**
	 * Wraps a JDBC connection with only a vendor access handler; the access rules, session query
	 * rules, event handler and session are all null.
	 */
	@Override
	@Deprecated
	public VendorAccessConnection vendorConnectionAccess(
			final Connection connection,
			final DatabaseAccessHandler databaseRequestInfoHandler) {
		final VendorAccessHandler vendorAccessHandler = vendorAccessHandler(databaseRequestInfoHandler);
		final VendorAccessConnection vendorAccessConnection = new VendorAccessConnection() {

			@Override
			public Connection jdbcConnection() { return connection; }

			// A connection built from a DatabaseAccessHandler alone has no database access rules,
			// so these methods return null.
			@Override
			public DatabaseAccessRules databaseAccessRules() { return null; }

			@Override
			public VendorAccessHandler vendorAccessHandler() { return vendorAccessHandler; }

			@Override
			public SessionQueryRules sessionQueryRules() { return null; }

			@Override
			public DatabaseAccessHandler databaseAccessEventHandler() { return null; }

			@Override
			public Session session() { return null; }
			
		};
		return vendorAccessConnection;
	}

	
	/**
	 * Session query rules are derived once here from the access rules. If databaseAccessRules is
	 * null, they fall back to the default rules while databaseAccessRules() still returns null.
	 */
	@Override
	public VendorAccessConnection vendorConnectionAccess(
			final Connection connection, 
			final DatabaseAccessHandler databaseAccessHandler,
			final DatabaseAccessRules databaseAccessRules) {
		
		final SessionQueryRules sessionQueryRules = sessionQueryRules(databaseAccessRules);
		final VendorAccessHandler vendorAccessHandler = vendorAccessHandler(databaseAccessHandler);
		final VendorAccessConnection vendorAccessConnection = 
			new VendorAccessConnection() {

				// The event handler is only used to build the vendor access handler and is not
				// returned from here.
				@Override
				public DatabaseAccessHandler databaseAccessEventHandler() {return null;}

				@Override
				public Connection jdbcConnection() {return connection;}

				@Override
				public DatabaseAccessRules databaseAccessRules() {return databaseAccessRules;}

				@Override
				public SessionQueryRules sessionQueryRules() {return sessionQueryRules;}

				@Override
				public VendorAccessHandler vendorAccessHandler() {return vendorAccessHandler;}

				@Override
				public Session session() {return null;	}

			};
			
		return vendorAccessConnection;
	}

	/**
	 * Builds session query rules from vendor access rules, or falls back to default rules when
	 * none are given; the default schema and code page rules are never set on this path.
	 */
	@Override
	public SessionQueryRules sessionQueryRules(DatabaseAccessRules databaseAccessRules) {
		SessionQueryRules sessionQueryRules = null;

		if(null != databaseAccessRules) {
			// Both caseSensitivity() and its storage() are dereferenced without null checks, so
			// non-null DatabaseAccessRules must supply a case sensitivity with a storage value.
			final CaseSensitivity caseSensitivity = databaseAccessRules.caseSensitivity();
			final CatalogSetupRules catalogSetupRules = databaseAccessRules.catalogSetupRules();
			final CatalogGranularityRules catalogGranularityRules = catalogGranularityRules(catalogSetupRules);

			final String stringValue = caseSensitivity.storage().toString();
			// The enum name from the vendor CaseSensitivity storage is looked up in
			// CaseSensitivityRules.EStorage, so the two enums must keep matching constant names;
			// valueOf throws IllegalArgumentException for a name with no match.
			final CaseSensitivityRules.EStorage storageValue = CaseSensitivityRules.EStorage.valueOf(stringValue);
			final CaseSensitivityRules caseSensitivityRules = new CaseSensitivityRules() {
													
					@Override
					public CaseSensitivityRules.EStorage storage() { return storageValue; }

					@Override
					public CaseSensitivityRules.EConversionType conversionType() { return CaseSensitivityRules.EConversionType.sql; }
					
				};
			
			sessionQueryRules = new SessionQueryRules() {
				
				// Catalog support is always reported as not supported here, whatever the catalog
				// setup rules say; only the granularity rules derived from them are carried
				// through.
				@Override
				public Database.ECatalogSupport catalogSupport() {return Database.ECatalogSupport.catalogsNotSupported;}
				
				@Override
				public CaseSensitivityRules caseSensitivityRules() {return caseSensitivityRules;}

				@Override
				public CatalogGranularityRules catalogGranularityRules() {return catalogGranularityRules;}

				@Override
				public DefaultCatalogSchemaQueryRules defaultCatalogSchemaQueryRules() {	return null; }

				// Derived from the stored granularity rules, so it is true exactly when
				// catalogGranularityRules returned non-null.
				@Override
				public Boolean hasCatalogGranularityRules() {return(null != catalogGranularityRules());}

				@Override
				public Boolean hasDefaultSchemaQueryRules() {return null;}

				@Override
				public CodePageRules codePageRules() {return null;}
			};
		} else {
			
			// With no access rules, the session rules come from the storage-only overload with
			// storage "none".
			sessionQueryRules = sessionQueryRules(CaseSensitivityRules.EStorage.none);
		}

		return sessionQueryRules;
	}

	@Override
	public SchemaObjectPath schemaObjectPath(
			final SchemaPath schemaPath,
			final String objectName){
		SchemaObjectPath schemaObjectPath = new SchemaObjectPath() {
			
			@Override
			public String objectName(){ return objectName; }
			
			@Override
			public SchemaPath schemaPath(){ return schemaPath; }
			
		};
		return schemaObjectPath;		
	}
	
	@Override
	public SchemaPath schemaPath(
			Database.ECatalogSupport catalogSupport, 
			String parentCatalogName, 
			String parentSchemaName) {
			// The trailing null passed to BrowseObjectPath leaves the object name unset, so this
			// is a path to a schema rather than to an object in it.
			return new BrowseObjectPath(catalogSupport, parentCatalogName, parentSchemaName, null);
	}

	@Override
	public SchemaPath schemaPath(String parentSchemaName) {
		// Schema-only path with no catalog support or catalog name given.
		return new BrowseObjectPath(null, null, parentSchemaName, null);
	}
	
	/**
	 * This class implements these toolkits itself, so both accessors return this same instance.
	 */
	@Override
	public MetadataSqlColumnConversionToolkit sqlColumnConversionToolkit() { return this; }
	
	@Override
	public MetadataXmlToolkit xmlToolkit() { return this;	}

	@Override
	@Deprecated
	public DefaultSchema defaultSchema(final String catalogName, final String schemaName) {
		DefaultSchema defaultSchema = new DefaultSchema() {

			// Empty strings are treated as absent, so hasCatalog and hasSchema are false for both
			// null and "".
			@Override
			public String getCatalog() { return (null != catalogName && 0 < catalogName.length()) ? catalogName : null; }
			
			@Override
			public String getSchema() { return (null != schemaName && 0 < schemaName.length()) ? schemaName : null;	}
			
			@Override
			public boolean hasCatalog() { return (null != getCatalog()); }
			
			@Override
			public boolean hasSchema() { return (null != getSchema()); }
			
		};
		return defaultSchema;
	}
			
	@Override
	public Metadata metadata() {return new RelationalMetadataElem();}

	@Override
	public CatalogSelection catalogSelection(String catalogName) {
		return new SelectedObjectElem("catalogSelection", catalogName);
	}
	
	@Override
	@Deprecated
	public CatalogSelection catalogSelection(String catalogName, DefaultSchema defaultSchema) {
		 SelectedObjectElem catalogSelection = new SelectedObjectElem("catalogSelection", catalogName);
		 String objectName = catalogSelection.objectName();
		 // Only an empty name falls back to the default catalog; unlike schemaSelection, this has
		 // no null check, so objectName() must not return null here.
		 if(0 == objectName.length()){
			 String defaultCatalog = defaultSchema.getCatalog();
			 if(null != defaultCatalog){	
				// The fallback is written into the "name" attribute, so objectName() then returns
				// the default catalog.
				XmlAttribute objectNameAttribute = catalogSelection.getAttribute("name");
				objectNameAttribute.setValue(defaultCatalog);
			 }
		 }
		 return catalogSelection;
	}

	@Override
	@Deprecated
	public SchemaSelection schemaSelection(String schemaName, DefaultSchema defaultSchema) {
		 SelectedObjectElem schemaSelection = new SelectedObjectElem("schemaSelection", schemaName);
		 String objectName = schemaSelection.objectName();
		 // A null or empty schema name falls back to the default schema's name; when that is null
		 // too the selection keeps its empty name.
		 if(null == objectName || 0 == objectName.length()){
			 String defaultSchemaName = defaultSchema.getSchema();
			 if(null != defaultSchemaName){	
				XmlAttribute objectNameAttribute = schemaSelection.getAttribute("name");
				objectNameAttribute.setValue(defaultSchemaName);
			 }
		 }
		 return schemaSelection;
	}

	@Override
	public SchemaSelection schemaSelection(String schemaName) {
		return new SelectedObjectElem("schemaSelection", schemaName);
	}

	@Override
	public AllCatalogsSelection allCatalogsSelection(boolean includeSystemObjects) {
		return allObjectsSelectionSystemLevel("allCatalogsSelection", includeSystemObjects);
	}
	
	@Override
	public AllSchemasSelection allSchemasSelection(boolean includeSystemObjects) {
		return allObjectsSelectionSystemLevel("allSchemasSelection", includeSystemObjects);
	}
	
	/**
	 * The includeSystemObjects attribute is added only when it is true, so a false value leaves
	 * the attribute out of the element rather than writing "false".
	 */
	private AllSelectionsElem allObjectsSelectionSystemLevel(String tagName, boolean includeSystemObjects){
	
		AllSelectionsElem allSelectionsElem = new AllSelectionsElem(tagName, new RelmdAttributeGroup());
		if(includeSystemObjects){
			allSelectionsElem.addAttribute("includeSystemObjects", "true");
		}
		
		return allSelectionsElem;
	}
	
	@Override
	public AllFunctionsSelection allFunctionsSelection() {
		return new AllSelectionsElem("allFunctionsSelection", new RelmdAttributeGroup());
	}

	@Override
	public AllProceduresSelection allProceduresSelection() {
		return new AllSelectionsElem("allProceduresSelection", new RelmdAttributeGroup());
	}

	@Override
	public AllSynonymsSelection allSynonymsSelection() {
		return new AllSelectionsElem("allSynonymsSelection", new RelmdAttributeGroup());
	}

	@Override
	public AllTablesSelection allTablesSelection() {
		return new AllSelectionsElem("allTablesSelection", new RelmdAttributeGroup());
	}

	@Override
	public AllViewsSelection allViewsSelection() {
		return new AllSelectionsElem("allViewsSelection", new RelmdAttributeGroup());
	}
	
	@Override
	public SystemObjectSelections systemObjectSelections() {
		// Tag name is "systemObjectsSelections", with "Objects" plural, unlike the method name.
		return new SelectionsElem("systemObjectsSelections",  new RelmdAttributeGroup());
	}

	/**
	 * Combines the given handlers into a single CompositeModelObjectHandler.
	 */
	@Override
	public MetadataObjectHandler chainedMetadataObjectHandler(MetadataObjectHandler... modelObjectHandlers) {
		return new CompositeModelObjectHandler(modelObjectHandlers);
	}

	@Override
	public MetadataSourceSelectionsFilter importSourceFilter(
			MetadataSourceSelections... importSources) {
		return new ImportSourceFilter(importSources);
	}
	
	@Override
	public MergeSource mergeSource() {
		return new ModelBuilder();
	}

	public MetadataLoader metadataBuilder() {
		return new ModelBuilder();
	}
	
	@Override
	public MetadataWriter metadataWriter(OutputStream outstream) throws IOException {
		// Writers are created against the "relmdApi.xsd" schema name.
		return new ModelWriter("relmdApi.xsd", outstream); 
	}

	/**
	 * Reading, filtering and merging all go through mergeFiltered, with null standing for "no
	 * merge source" or "no filter".
	 */
	@Override
	public void readModel(InputStream modelStream, MetadataObjectHandler modelObjectHandler)
			throws SAXException, IOException, ParserConfigurationException {
		mergeFiltered(modelStream, null, null, modelObjectHandler);
	}

	@Override
	public void filter(InputStream inputStream,
			MetadataSourceSelectionsFilter importSourceFilter,
			MetadataObjectHandler modelObjectHandler) throws SAXException,
			IOException, ParserConfigurationException {
		// Filter only: no merge source is given.
		mergeFiltered(inputStream, null, importSourceFilter, modelObjectHandler);
		
	}

	@Override
	public void merge(InputStream inputModelStream, MergeSource mergeModelFilter,
			MetadataObjectHandler modelObjectHandler) throws SAXException,
			IOException, ParserConfigurationException {
		// Merge only: no import source filter is given.
		mergeFiltered(inputModelStream, mergeModelFilter, null, modelObjectHandler);
	}

}

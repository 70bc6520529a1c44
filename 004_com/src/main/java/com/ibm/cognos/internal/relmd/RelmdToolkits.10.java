package com.ibm.cognos.internal.relmd;
import com.ibm.cognos.internal.relmd.bibus.RelmdException;
import com.ibm.cognos.internal.relmd.dataSource.ApiTokenSignon;
import com.ibm.cognos.internal.relmd.dataSource.JCAMImpersonator;
import com.ibm.cognos.internal.relmd.dataSource.OIDCCredentialsSignon;
import com.ibm.cognos.internal.relmd.metadata._schema.ReferenceableSetElem;
import com.ibm.cognos.internal.relmd.vendor.connection.DataSourceElem;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttribute;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdElement;
import com.ibm.cognos.jdbc.adaptor.IAdaptorDBMetadata;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.cognos.relmd.metadata._schema.Catalog;
import com.ibm.cognos.relmd.metadata._schema.Database;
import com.ibm.cognos.relmd.metadata._schema.Schema;
import com.ibm.cognos.relmd.metadata._schema.Synonym;
import com.ibm.cognos.relmd.metadata._schema.View;
import com.ibm.cognos.relmd.metadata._schema.elements.Column;
import com.ibm.cognos.relmd.metadata._schema.elements.SynonymTarget;
import com.ibm.cognos.relmd.metadata._schema.elements.TableParameter;
import com.ibm.cognos.relmd.metadata._schema.properties.ExternalSchemaReference;
import com.ibm.cognos.relmd.metadata._schema.properties.Referenceable;
import com.ibm.cognos.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.cognos.relmd.metadata._schema.properties.SqlObject;
import com.ibm.cognos.relmd.metadata._tools.sqlColumnConversions.MetadataSqlColumnConversionToolkit;
import com.ibm.cognos.relmd.metadata._tools.xml.MetadataXmlToolkit;
import com.ibm.cognos.relmd.metadata.browse.MetadataBrowseToolkit;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportToolkit;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.DatabaseObjectIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.RefExternalSchemaIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.RefSchemaIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.RefSynonymTargetIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.SchemaChildIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.SqlObjectIndexes;
import com.ibm.cognos.relmd.metadata.objectPaths.MetadataObjectPathsToolkit;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelectionsToolkit;
import com.ibm.cognos.relmd.metadata.source.MetadataSource;
import com.ibm.cognos.relmd.metadata.source.MetadataSourceToolkit;
import com.ibm.cognos.relmd.session.SessionToolkit;
import com.ibm.cognos.relmd.session.access.SessionAccessToolkit;
import com.ibm.cognos.relmd.session.query.SessionQueryRules;
import com.ibm.cognos.relmd.session.query.SessionQueryToolkit;
import com.ibm.cognos.relmd.session.query.rules.CaseSensitivityRules;
import com.ibm.cognos.relmd.session.query.rules.CatalogGranularityRules;
import com.ibm.cognos.relmd.session.query.rules.CodePageRules;
import com.ibm.cognos.relmd.session.query.rules.DefaultCatalogSchemaQueryRules;
import com.ibm.cognos.relmd.vendor.VendorToolkit;
import com.ibm.cognos.relmd.vendor.access.VendorAccessToolkit;
import com.ibm.cognos.relmd.vendor.access.functions.sql.VendorAccessSqlToolkit;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;
import com.ibm.cognos.relmd.vendor.connection.ConnectionParameters;
import com.ibm.cognos.relmd.vendor.connection.ExtendedParameterLookup;
import com.ibm.cognos.relmd.vendor.connection.VendorConnectionToolkit;
import com.ibm.cognos.relmd.xmlapi.XmlApiToolkit;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

public class RelmdToolkits implements
		Relmd,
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
		VendorAccessSqlToolkit
{
	
	// -----------------------------------------------------------------------------
	// metadata builders

	@Override
	public View view(Referenceable viewNameRef) {
		// The view's column, parameter and alias collections start empty and are shared by
		// reference with callers, so additions through the getters change this view.
		String objectName = viewNameRef.objectName();
		ReferenceableSetElem<Column> columns = new ReferenceableSetElem<Column>();
		ReferenceableSetElem<TableParameter> tableParameters = new ReferenceableSetElem<TableParameter>();
		ArrayList<String> aliases = new ArrayList<String>();
		RelmdElement relmdElement = new RelmdElement("view");

		View view = new View() {
			@Override
			public String objectName() {
				return objectName;
			}

			@Override
			public String description() {
				// A view built here never carries a description.
				return null;
			}

			@Override
			public ReferenceableSet<Column> columnsSet() {
				return columns;
			}

			@Override
			public ReferenceableSet<TableParameter> tableParametersSet() {
				return tableParameters;
			}

			@Override
			public Collection<String> aliasCollection() {
				return aliases;
			}

			// Both alias accessors return the same list instance.
			@Override
			public Collection<String> getAliasCollection() {
				return aliases;
			}

			@Override
			public XmlElement asXml() {
				return relmdElement;
			}
		};
		return view;
	}

	// -----------------------------------------------------------------------------
	// import builders
	
	public Referenceable referenceable(DatabaseObjectIndexes databaseObjectIndexes, VendorAccessResultSetValues resultSetValueRetrieval) {
		// Only the object name column is read; other columns described by the indexes are ignored
		// here.
		final int nameRecordIndex = databaseObjectIndexes.nameRecordIndex();
		final String objectName = resultSetValueRetrieval.stringValue(nameRecordIndex);
		Referenceable referenceable = referenceable(objectName);
		return referenceable;
	}
	
	@Override
	public SchemaPath schemaPath(SchemaChildIndexes schemaIndexes, VendorAccessResultSetValues resultSetValueRetrieval) {
		final int parentCatalogNameRecordIndex = schemaIndexes.parentCatalogNameRecordIndex();
		final String parentCatalogName = resultSetValueRetrieval.stringValue(parentCatalogNameRecordIndex);
		final int parentSchemaNameRecordIndex = schemaIndexes.parentSchemaNameRecordIndex();
		final String parentSchemaName = resultSetValueRetrieval.stringValue(parentSchemaNameRecordIndex);
		Database.ECatalogSupport catalogSupport = schemaIndexes.catalogSupport();
		SchemaPath schemaPath = schemaPath(catalogSupport, parentCatalogName, parentSchemaName);
		return schemaPath;
	}
	
	@Override
	public SchemaPath schemaPath(RefSchemaIndexes schemaIndexes, VendorAccessResultSetValues resultSetValueRetrieval) {
		final int refCatalogNameRecordIndex = schemaIndexes.refCatalogNameRecordIndex();
		final String parentCatalogName = resultSetValueRetrieval.stringValue(refCatalogNameRecordIndex);
		final int refSchemaNameRecordIndex = schemaIndexes.refSchemaNameRecordIndex();
		final String parentSchemaName = resultSetValueRetrieval.stringValue(refSchemaNameRecordIndex);
		final Database.ECatalogSupport catalogSupport = schemaIndexes.catalogSupport();
		SchemaPath schemaPath = schemaPath(catalogSupport, parentCatalogName, parentSchemaName);
		return schemaPath;
	}

	@Override
	public ExternalSchemaReference externalSchemaReference(RefExternalSchemaIndexes refExternalSchemaIndexes, VendorAccessResultSetValues resultSetValueRetrieval) {
		// The external host is read from its column alongside the referenced catalog and schema
		// path.
		final int externalHostRefIndex = refExternalSchemaIndexes.externalHostRefIndex();
		final String synonymTargetExternalHost = resultSetValueRetrieval.stringValue(externalHostRefIndex);
		SchemaPath schemaPath = schemaPath(refExternalSchemaIndexes, resultSetValueRetrieval);
		ExternalSchemaReference externalSchemaReference = externalSchemaReference(synonymTargetExternalHost, schemaPath);
		return externalSchemaReference;
	}
	
	@Override
	public Synonym synonym(DatabaseObjectIndexes databaseObjectIndexes,
							RefSynonymTargetIndexes refSynonymTargetIndexes,
							VendorAccessResultSetValues resultSetValueRetrieval) {
		Referenceable referenceable = referenceable(databaseObjectIndexes, resultSetValueRetrieval);
		SynonymTarget target = synonymTarget(refSynonymTargetIndexes, resultSetValueRetrieval);
		Synonym synonym = synonym(referenceable, target);
		return synonym;
	}
	
	@Override
	public SynonymTarget synonymTarget(RefSynonymTargetIndexes refSynonymTargetIndexes,
										VendorAccessResultSetValues resultSetValueRetrieval) {
		// The target combines the external location and the referenced object, whose type comes
		// from the reference's own type column.
		ExternalSchemaReference externalSchemaReference = externalSchemaReference(refSynonymTargetIndexes , resultSetValueRetrieval );
		SqlObjectIndexes sqlObjectIndexes = refSynonymTargetIndexes.refTargetObjectIndexes();
		SqlObject targetSqlObject = sqlObject(sqlObjectIndexes, resultSetValueRetrieval);
		SynonymTarget synonymTarget = synonymTarget(externalSchemaReference, targetSqlObject);
		return synonymTarget;
	}

	@Override
	public SqlObject sqlObject(SqlObjectIndexes sqlObjectIndexes,
								VendorAccessResultSetValues resultSetValueRetrieval) {
		// Passes no metadata, so the raw type code from the result set is used as is.
		return sqlObject( sqlObjectIndexes, resultSetValueRetrieval, null );
	}
	
	@Override
	public SqlObject sqlObject(SqlObjectIndexes sqlObjectIndexes,
								VendorAccessResultSetValues resultSetValueRetrieval,
								final DatabaseMetaData databaseMetaData) {
		Referenceable referenceable = referenceable(sqlObjectIndexes, resultSetValueRetrieval);
		final int objectTypeIndex = sqlObjectIndexes.sqlObjectTypeIndex();
		// A negative type index means the result set carries no object-type column, so the type
		// code stays null and the resulting type is null unless the adaptor maps it.
		String typeCode = (0 <= objectTypeIndex) ? resultSetValueRetrieval.stringValue(objectTypeIndex) : null;
        // Only adaptor metadata can rewrite the raw vendor type code into an effective one; plain
        // JDBC metadata, or none, keeps the code as read.
        if (databaseMetaData != null && (databaseMetaData instanceof IAdaptorDBMetadata)) {
        	typeCode = ((IAdaptorDBMetadata)databaseMetaData).getEffectiveTableType(typeCode);
        }
        SqlObject.EType type = sqlObjectType( typeCode );
		SqlObject sqlObject = sqlObject(referenceable,type);
		return sqlObject;
	}
	
	@Override
	public SqlObject.EType sqlObjectType(String typeCode) {
		SqlObject.EType type = null;
	    if(null != typeCode) {
			// The exact "SYSTEM TABLE" and "SYSTEM VIEW" codes must be tested before the prefix
			// checks, because both start with "S" and would otherwise be classified as synonyms.
			if (typeCode.equals("SYSTEM TABLE")) {
				type = SqlObject.EType.table;
			}
			else if(typeCode.equals("SYSTEM VIEW")) {
				type = SqlObject.EType.view;
			}
			else if(typeCode.startsWith("T")) {
				type = SqlObject.EType.table;
			}
			else if (typeCode.startsWith("V")) {
				type = SqlObject.EType.view;
			}
			else if (typeCode.startsWith("S") || typeCode.startsWith("A")) {
				type = SqlObject.EType.synonym;
			}
	    }
	    return type;
	}
	
	// -----------------------------------------------------------------------------
	// conversion methods to make the code prettier
	
	@Override
	public Catalog catalog(Referenceable catalogRef) {
		String objectName = catalogRef.objectName();
		Catalog catalog = catalog(objectName);
		return catalog;
	}
		
	@Override
	public Schema schema(Referenceable schemaRef) {
		String schemaName = schemaRef.objectName();
		Schema schema = schema(schemaName);
		return schema;
	}
	
	@Override
	public ExternalSchemaReference resolvedExternalSchemaReference(ExternalSchemaReference externalSchemaReference, SchemaPath parentSchemaPath) {
		final String externalHostRef = externalSchemaReference.externalServerRef();
		final String externalCatalogRef = externalSchemaReference.externalCatalogRef();
		final Boolean hasExternalCatalogRef = externalSchemaReference.hasExternalCatalogRef();
		final String parentCatalogName = parentSchemaPath.parentCatalogName();
		// The external catalog is kept only when it differs from the synonym's own parent catalog.
		// For example, parent "CAT1" with external "CAT1" resolves to null, while external "CAT2"
		// is kept. A null parent catalog name throws when a catalog ref is present.
		final String resolvedExternalCatalogRef = hasExternalCatalogRef
												?
													( ! parentCatalogName.equals(externalCatalogRef))
														? externalCatalogRef
														: null
												:
													null
												;
			
		final String externalSchemaRef = externalSchemaReference.externalSchemaRef();
		final Boolean hasExternalSchemaRef = externalSchemaReference.hasExternalSchemaRef();
		final String parentSchemaName = parentSchemaPath.parentSchemaName();
		// Same rule for the schema: a reference equal to the parent schema name resolves to null,
		// so the target is treated as local to that schema.
		final String resolvedExternalSchemaRef = hasExternalSchemaRef
												?
													( ! parentSchemaName.equals(externalSchemaRef))
														? externalSchemaRef
														: null
												:
													null
												;
		// The has-flags are recomputed from the resolved values, so a reference dropped as
		// redundant also reports itself absent. The server reference is passed through without
		// comparison.
		ExternalSchemaReference resolvedExternalSchemaReference = new ExternalSchemaReference() {

			@Override
			public String externalCatalogRef() {
				return resolvedExternalCatalogRef;
			}

			@Override
			public String externalSchemaRef() {
				return resolvedExternalSchemaRef;
			}

			@Override
			public String externalServerRef() {
				return externalHostRef;
			}

			@Override
			public Boolean hasExternalCatalogRef() {
				return null != resolvedExternalCatalogRef;
			}

			@Override
			public Boolean hasExternalSchemaRef() {
				return null != resolvedExternalSchemaRef;
			}

			@Override
			public Boolean hasExternalServerRef() {
				return null != externalHostRef;
			}
			
		};
		return resolvedExternalSchemaReference;
	}

	@Override
	public Synonym synonym(SchemaPath schemaPath,
							DatabaseObjectIndexes databaseObjectIndexes,
							RefSynonymTargetIndexes refSynonymTargetIndexes,
							VendorAccessResultSetValues resultSetValueRetrieval) {
		// Unlike the overload without a schema path, this resolves the target's catalog and schema
		// against the synonym's own location before building the target.
		ExternalSchemaReference externalSchemaReference = externalSchemaReference(refSynonymTargetIndexes, resultSetValueRetrieval);
		ExternalSchemaReference resolvedExternalSchemaReference = resolvedExternalSchemaReference(externalSchemaReference, schemaPath);
		SqlObjectIndexes refTargetObjectIndexes = refSynonymTargetIndexes.refTargetObjectIndexes();
		SqlObject targetSqlObject = sqlObject(refTargetObjectIndexes, resultSetValueRetrieval);
		SynonymTarget synonymTarget = synonymTarget(resolvedExternalSchemaReference, targetSqlObject);
		Referenceable synonymName = referenceable(databaseObjectIndexes, resultSetValueRetrieval);
		Synonym synonym = synonym(synonymName, synonymTarget);
		return synonym;
	}

	@Override
	public XmlAttribute attribute(String name, String value) {
		// The value is mutable through setValue while the name stays fixed. write emits nothing,
		// so this attribute never appears in written XML.
		XmlAttribute xmlAttribute = new XmlAttribute() {
			private String m_value = value;

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return m_value;
			}

			@Override
			public void setValue(String newValue) {
				m_value = newValue;
			}

			@Override
			public void write(Writer m_writer, String nsPrefix) throws IOException {
			}
		};
		return xmlAttribute;
	}

	@Override
	public CaseSensitivityRules caseSensitivityRules(CaseSensitivityRules.EStorage storage) {
		// Defaults the conversion type to sql when only the storage is given.
		CaseSensitivityRules caseSensitivityRules = caseSensitivityRules(storage, CaseSensitivityRules.EConversionType.sql);
		return caseSensitivityRules;
	}

	@Override
	public CaseSensitivityRules caseSensitivityRules(CaseSensitivityRules.EStorage storage,
							CaseSensitivityRules.EConversionType conversionConjunction) {
		CaseSensitivityRules caseSensitivityRules = new CaseSensitivityRules() {
			@Override
			public CaseSensitivityRules.EConversionType conversionType() {
				return conversionConjunction;
			}

			@Override
			public CaseSensitivityRules.EStorage storage() {
				return storage;
			}
		};
		return caseSensitivityRules;
	}

	@Override
	public SessionQueryRules sessionQueryRules(DefaultCatalogSchemaQueryRules defaultCatalogSchemaQueryRules,
							CaseSensitivityRules caseSensitivityRules,
							Database.ECatalogSupport catalogSupport,
							CatalogGranularityRules catalogGranularityRules) {
		// Code page rules are always null for rules built here; the has-flags report only whether
		// the given granularity and default-schema rules were non-null.
		SessionQueryRules sessionQueryRules = new SessionQueryRules() {
			@Override
			public CaseSensitivityRules caseSensitivityRules() {
				return caseSensitivityRules;
			}

			@Override
			public CatalogGranularityRules catalogGranularityRules() {
				return catalogGranularityRules;
			}

			@Override
			public Database.ECatalogSupport catalogSupport() {
				return catalogSupport;
			}

			@Override
			public DefaultCatalogSchemaQueryRules defaultCatalogSchemaQueryRules() {
				return defaultCatalogSchemaQueryRules;
			}

			@Override
			public Boolean hasCatalogGranularityRules() {
				return null != catalogGranularityRules;
			}

			@Override
			public Boolean hasDefaultSchemaQueryRules() {
				return null != defaultCatalogSchemaQueryRules;
			}

			@Override
			public CodePageRules codePageRules() {
				return null;
			}
		};
		return sessionQueryRules;
	}

	@Override
	public MetadataSource dataSource(String dataSourceName) {
		return new DataSourceElem(dataSourceName);
	}

	@Override
	public CodePageRules.ECodePage codePageRules() {
		// No code page is ever reported.
		return null;
	}
	
	// .............................................................................
	
	@Override
	public ConnectionParameters connectionParameters(
			final Database.EVendorType vendorType,
			final Database.EVendorType rawVendorType,
			final String jdbcConnectionString,
			final String driverClass,
			final String userName,
			final String password) {
		// These overloads delegate with an empty Properties object, so callers without extra
		// driver properties get the same result as passing none.
		return connectionParameters(vendorType,
				rawVendorType,
				jdbcConnectionString,
				driverClass,
				userName,
				password,
				new Properties());
	}
	
	// ----------------------------------------------------------
	
	@Override
	public ConnectionParameters connectionParameters(final Database.EVendorType vendorType,
			final Database.EVendorType rawVendorType,
			final Database.ECatalogSupport catalogSupport,
			final String jdbcConnectionString,
			final String driverClass,
			final String userName,
			final String password,
			final ExtendedParameterLookup			lookup,
			final String 							language) {
		return connectionParameters( vendorType,
							rawVendorType,
							catalogSupport,
							jdbcConnectionString,
							driverClass,
							userName,
							password,
							lookup,
							language,
							new Properties());
	}
	
	// ----------------------------------------------------------	

	
	@Override
	public ConnectionParameters connectionParameters(
			final Database.EVendorType vendorType,
			final Database.EVendorType rawVendorType,
			final String jdbcConnectionString,
			final String driverClass,
			final String userName,
			final String password,
			final ExtendedParameterLookup			lookup,
			final String 							language,
			final JCAMImpersonator.DelegatedCredential delegatedCredential,
			final boolean isKerberos,
			final boolean isIntegratedSecurity,
			final String cryptoHandle,
			final String contentLocale,
			final OIDCCredentialsSignon oidcSignon,
			final ApiTokenSignon apiTokenSignon) {
				return connectionParameters( vendorType,
										rawVendorType,
										jdbcConnectionString,
										driverClass,
										userName,
										password,
										lookup,
										language,
										delegatedCredential,
										isKerberos,
										isIntegratedSecurity,
										cryptoHandle,
										contentLocale,
										oidcSignon,
										apiTokenSignon,
										new Properties());
			}
	
	
	// ----------------------------------------------------------	
	
	
	@Override
	public ConnectionParameters connectionParameters(
			final Database.EVendorType vendorType,
			final Database.EVendorType rawVendorType,
			final String jdbcConnectionString,
			final String driverClass,
			final String userName,
			final String password,
			final ExtendedParameterLookup			lookup,
			final String 							language){
		return connectionParameters( vendorType,
				rawVendorType,
				jdbcConnectionString,
				driverClass,
				userName,
				password,
				lookup,
				language,
				new Properties());
	}
	
	// =============================================================================
	
	private static void checkLoadLocation(Driver theDriver) {
        // Locates the class file of the driver's runtime class, for example "/com/x/Drv.class" for
        // com.x.Drv, so the URL shows which jar or directory it was loaded from.
        Class<? extends Object> theClass = theDriver.getClass();
        String className = theClass.getName();        
        URL resource = theClass.getResource("/" + className.replace('.', '/') + ".class");
        
        if (resource != null) {
            String jar = resource.toString();
            
            // Drivers resolved from a jar path containing "v5dataserver" or "p2pd/WEB-INF/lib" are
            // rejected with an invalidDriverLocation client error, except classes whose name
            // contains TWCDriver, AutoRESTDriver or SFDCDriver, which may load from there. A
            // driver whose class file URL cannot be resolved passes unchecked.
            if ((jar.contains("v5dataserver") || jar.contains("p2pd/WEB-INF/lib")) && ! className.contains("TWCDriver") && ! className.contains("AutoRESTDriver") && ! className.contains("SFDCDriver"))
                throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.invalidDriverLocation);
        }
    }
	
}

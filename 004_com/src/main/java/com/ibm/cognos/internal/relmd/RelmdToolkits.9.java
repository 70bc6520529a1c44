package com.ibm.cognos.internal.relmd;
import com.ibm.cognos.internal.relmd.metadata._schema.ReferenceableSetElem;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.FunctionsImportElem;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.ProceduresImportElem;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.TablesImportElem;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.ViewsImportElem;
import com.ibm.cognos.internal.relmd.session.QueriedSession;
import com.ibm.cognos.internal.relmd.session.query.functions.CurrentCatalogSetupElem;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdElement;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.cognos.relmd.metadata._schema.Catalog;
import com.ibm.cognos.relmd.metadata._schema.Database;
import com.ibm.cognos.relmd.metadata._schema.Schema;
import com.ibm.cognos.relmd.metadata._schema.Synonym;
import com.ibm.cognos.relmd.metadata._schema.Table;
import com.ibm.cognos.relmd.metadata._schema.View;
import com.ibm.cognos.relmd.metadata._schema.elements.Column;
import com.ibm.cognos.relmd.metadata._schema.elements.ForeignKey;
import com.ibm.cognos.relmd.metadata._schema.elements.Index;
import com.ibm.cognos.relmd.metadata._schema.elements.SynonymTarget;
import com.ibm.cognos.relmd.metadata._schema.elements.TableParameter;
import com.ibm.cognos.relmd.metadata._schema.elements.UniqueKey;
import com.ibm.cognos.relmd.metadata._schema.properties.ExternalSchemaReference;
import com.ibm.cognos.relmd.metadata._schema.properties.Referenceable;
import com.ibm.cognos.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.cognos.relmd.metadata._schema.properties.SqlObject;
import com.ibm.cognos.relmd.metadata._schema.properties.SqlObjectPath;
import com.ibm.cognos.relmd.metadata._tools.sqlColumnConversions.MetadataSqlColumnConversionToolkit;
import com.ibm.cognos.relmd.metadata._tools.xml.MetadataXmlToolkit;
import com.ibm.cognos.relmd.metadata.browse.MetadataBrowseToolkit;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportToolkit;
import com.ibm.cognos.relmd.metadata.import_.functions.FunctionsImport;
import com.ibm.cognos.relmd.metadata.import_.functions.MetadataImportSelectionsChoice;
import com.ibm.cognos.relmd.metadata.import_.functions.ProceduresImport;
import com.ibm.cognos.relmd.metadata.import_.functions.TablesImport;
import com.ibm.cognos.relmd.metadata.import_.functions.ViewsImport;
import com.ibm.cognos.relmd.metadata.objectPaths.MetadataObjectPathsToolkit;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;
import com.ibm.cognos.relmd.metadata.objectPaths.SqlObjectQueryPath;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelectionsToolkit;
import com.ibm.cognos.relmd.metadata.source.MetadataSourceToolkit;
import com.ibm.cognos.relmd.session.SessionToolkit;
import com.ibm.cognos.relmd.session.access.SessionAccess;
import com.ibm.cognos.relmd.session.access.SessionAccessToolkit;
import com.ibm.cognos.relmd.session.query.SessionQueryRules;
import com.ibm.cognos.relmd.session.query.SessionQueryToolkit;
import com.ibm.cognos.relmd.session.query.functions.CurrentCatalogSetup;
import com.ibm.cognos.relmd.session.query.rules.CatalogGranularityRules;
import com.ibm.cognos.relmd.vendor.VendorAccessConnection;
import com.ibm.cognos.relmd.vendor.VendorRules;
import com.ibm.cognos.relmd.vendor.VendorToolkit;
import com.ibm.cognos.relmd.vendor.access.VendorAccess;
import com.ibm.cognos.relmd.vendor.access.VendorAccessHandler;
import com.ibm.cognos.relmd.vendor.access.VendorAccessResults;
import com.ibm.cognos.relmd.vendor.access.VendorAccessRule;
import com.ibm.cognos.relmd.vendor.access.VendorAccessToolkit;
import com.ibm.cognos.relmd.vendor.access.functions.sql.VendorAccessSqlToolkit;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSet;
import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsInclusion;
import com.ibm.cognos.relmd.vendor.access.rules.sql.SqlFragment;
import com.ibm.cognos.relmd.vendor.connection.ConnectionParameters;
import com.ibm.cognos.relmd.vendor.connection.VendorConnectionToolkit;
import com.ibm.cognos.relmd.xmlapi.XmlApiToolkit;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class RelmdToolkits implements Relmd, MetadataToolkit, MetadataImportToolkit, MetadataXmlToolkit, MetadataBrowseToolkit, MetadataSqlColumnConversionToolkit, MetadataObjectSelectionsToolkit, MetadataObjectPathsToolkit, XmlApiToolkit, MetadataSourceToolkit, VendorToolkit, VendorAccessToolkit, VendorConnectionToolkit, SessionToolkit, SessionQueryToolkit, SessionAccessToolkit, VendorAccessSqlToolkit
  {
    /**
     * Resolves the toolkit through the gateway rather than calling this instance directly, so
     * whatever toolkit the gateway supplies builds the path.
     */
    public SqlObjectPath sqlObjectPath (Database.ECatalogSupport eCatalogSupport, Catalog parentCatalog, Schema parentSchema, Referenceable objectRef) {
        Relmd relmd = RelmdGateway.relmd();

        MetadataToolkit metadataToolkit = relmd.metadataToolkit();

        MetadataObjectPathsToolkit objectPathsToolkit = metadataToolkit.metadataObjectPathsToolkit();

        SchemaPath schemaPath = objectPathsToolkit.schemaPath(eCatalogSupport, parentCatalog, parentSchema);

        SqlObjectPath sqlObjectPath = objectPathsToolkit.sqlObjectPath(schemaPath, objectRef);
        return sqlObjectPath;
    }
    @Override
    public CurrentCatalogSetup currentCatalogSetup (CatalogGranularityRules catalogGranularityRules, String catalog, VendorAccessHandler vendorAccessHandler) {
        CurrentCatalogSetupElem currentCatalogSetupElem = new CurrentCatalogSetupElem(catalogGranularityRules, catalog, vendorAccessHandler);
        return currentCatalogSetupElem;
    }
    @Override
    public boolean match (SchemaPath schemaPath1, SchemaPath schemaPath2) {
        
        // Paths match by default; either name comparison below can only turn the result false, and
        // the schema check runs only while it is still true.
        boolean match = true;
        String parentCatalogName = schemaPath1.parentCatalogName();
        String parentSchemaName = schemaPath1.parentSchemaName();
        
        // The catalog is compared only when the first path has a parent catalog; otherwise
        // catalogs are ignored and only schemas decide. Null and empty names count as equal, so ""
        // matches null but "" does not match "A".
        if (schemaPath1.hasParentCatalog()) {
            
            if (null != parentCatalogName && 0 != parentCatalogName.length()) 
                match = parentCatalogName.equals(schemaPath2.parentCatalogName());
              
             else 
                match = null == schemaPath2.parentCatalogName() || 0 == schemaPath2.parentCatalogName().length()
            ;
        }
        
        if (match) {
            
            // Schema names are always compared, with the same rule as catalogs: a non-empty name
            // needs an exact, case-sensitive match, and an empty or null name matches only an
            // empty or null name.
            if (null != parentSchemaName && 0 != parentSchemaName.length()) 
                match = parentSchemaName.equals(schemaPath2.parentSchemaName());
              
             else 
                match = null == schemaPath2.parentSchemaName() || 0 == schemaPath2.parentSchemaName().length()
            ;
        }
        
        return match;
    }
    /**
     * All sub-toolkit getters return this object, since it implements every toolkit interface
     * itself.
     */
    public MetadataBrowseToolkit metadataBrowseToolkit() {
        return this;
    }
    public MetadataImportToolkit metadataImportToolkit() {
        return this;
    }
    public MetadataObjectPathsToolkit metadataObjectPathsToolkit() {
        return this;
    }
    public MetadataObjectSelectionsToolkit metadataObjectSelectionsToolkit() {
        return this;
    }
    public  MetadataSqlColumnConversionToolkit metadataSqlColumnConversionToolkit() {
        return this;
    }
    public MetadataXmlToolkit metadataXmlToolkit() {
        return this;
    }
    @Override
    public SchemaPath schemaPath (String catalogName, String schemaName) {
        
        // Catalog support is taken from the name alone: any non-empty catalog name selects
        // catalogsSupported, while null or "" selects catalogsNotSupported, so the later path
        // carries no catalog.
        Database.ECatalogSupport catalogSupport = null != catalogName && 0 != catalogName.length() ?
            Database.ECatalogSupport.catalogsSupported
        : 
            Database.ECatalogSupport.catalogsNotSupported;
        
        SchemaPath schemaPath = schemaPath(catalogSupport, catalogName, schemaName);
        return schemaPath;
    }
    @Override
    public SqlObjectQueryPath sqlObjectQueryPath (VendorRules vendorRules, String catalog, String schema, String objectName) {
        // Catalog support comes from the vendor's session query rules, not from whether the
        // catalog argument is empty.
        SessionQueryRules sessionQueryRules = vendorRules.sessionQueryRules();
        Database.ECatalogSupport catalogSupport = sessionQueryRules.catalogSupport();
        SqlObjectQueryPath sqlObjectQueryPath = sqlObjectQueryPath(catalogSupport, catalog, schema, objectName);
        return sqlObjectQueryPath;
    }
    @Override
    public VendorAccess vendorAccess (final VendorAccessHandler vendorAccessHandler) {
        // Every run method of this VendorAccess returns null and getGranularity returns null as
        // well; callers get no result set from it, only the handler passed in.
        VendorAccess vendorAccess = new VendorAccess() {
        @Override
        public VendorAccessHandler vendorAccessHandler() {
            return vendorAccessHandler ;
        }
        
        @Override
        public VendorAccessResultSet run (VendorAccessConnection relmdConnection, MetadataObjectSelections objectSelections, Collection<? extends ObjectSelectionsInclusion> objectSelectionsInclusionCollection) {
            return null;
        }
        
        @Override
        public VendorAccessRule.EGranularity getGranularity() { return null ;}
        
        @Override
        public VendorAccessResultSet run (Connection connection, SessionAccess sessionAccess, MetadataImportSelectionsChoice metadataImportSelectionsChoice, Collection<? extends ObjectSelectionsInclusion> objectSelectionsInclusionCollection) { return null ;}
        
        @Override
        public VendorAccessResultSet runCatalogLevel (VendorAccessConnection relmdConnection, String parentCatalogName) {
            return null;
        }
        
        @Override
        public VendorAccessResultSet runDatabaseLevel (VendorAccessConnection relmdConnection) {
            return null;
        }
        
        @Override
        public VendorAccessResultSet runGeneric (VendorAccessConnection relmdConnection, MetadataObjectSelections objectSelections, Collection<? extends ObjectSelectionsInclusion> objectSelectionsInclusionCollection) {
            return null;
        }
        
        @Override
        public VendorAccessResultSet runObjectLevel (VendorAccessConnection relmdConnection, String parentCatalogName, String parentSchemaName, String parentObjectName) {
            return null;
        }
        
        @Override
        public VendorAccessResultSet runSchemaLevel (VendorAccessConnection relmdConnection, String parentCatalogName, String parentSchemaName) {
            return null;
        }
        }
        ;
        return vendorAccess;
    }
    @Override
    public SchemaPath schemaPath (Database.ECatalogSupport catalogSupport, Referenceable parentCatalogRef, Referenceable parentSchemaRef) {
        
        // A null catalog or schema reference becomes a null name rather than an error.
        String catalog = null == parentCatalogRef ? null : parentCatalogRef.objectName();
        String schema = null == parentSchemaRef ? null : parentSchemaRef.objectName();
        
        SchemaPath schemaPath = schemaPath(catalogSupport, catalog, schema);
        return schemaPath;
    }
    @Override
    public SqlObjectPath sqlObjectPath (final SchemaPath catalogSchema, Referenceable objectRef) {
        
        // A null reference yields a path whose objectName is null; the schema path is kept as
        // given.
        final String objectName = null == objectRef ? null : objectRef.objectName();
        
        SqlObjectPath sqlObjectPath = new SqlObjectPath() {
        @Override
        public String objectName () {
            return objectName ;
        }
        
        @Override
        public SchemaPath schemaPath () {
            return catalogSchema ;
        }
        }
        ;
        return sqlObjectPath;
    }
    @Override
    public SessionAccess sessionAccess (Connection connection, ConnectionParameters connectionParameters, SessionQueryRules sessionQueryRules, VendorAccessResults vendorAccess) {
        
        // connectionParameters must be non-null; its user name is captured once and handed to the
        // queried session.
        final String userName = connectionParameters.userName();
        
        QueriedSession queriedSession = new QueriedSession(connection, sessionQueryRules, vendorAccess, userName);
         
        SessionAccess sessionAccess = sessionAccess(connectionParameters, queriedSession, sessionQueryRules, vendorAccess);
        return sessionAccess;
    }
    @Override
    public Map <String, String> dataSourceConnectionPropertyMap (String dataSourceConnectionString) {
        // The connection string is not parsed; the result is always a new, empty,
        // insertion-ordered map.
        LinkedHashMap <String, String> linkedHashMap = new LinkedHashMap<String, String>();
        return linkedHashMap;
    }
    @Override
    public SqlFragment sqlFragment (Referenceable ref) {
        SqlFragment fragment = null;
        
        // Returns null when the reference is null or its name is null or empty, instead of
        // building a fragment from it.
        if (null != ref) {
            
            String objectName = ref.objectName();
            
            if (null != objectName && 0 < objectName.length())
                fragment = sqlFragment(objectName);
            
        }
        
        return fragment;
    }
    @Override
    public TablesImport tablesImport() {
        // Each import getter returns a new element object, so callers never share import state.
        return new TablesImportElem();
    } 
    @Override 
    public ViewsImport viewsImport() {
        return new ViewsImportElem();
    }
    @Override
    public FunctionsImport functionsImport() {
        return new FunctionsImportElem();
    }
    @Override
    public ProceduresImport proceduresImport() {
        return new ProceduresImportElem();
    }
    /**
     * Builds a table with the given name whose column, parameter, key, index and alias collections
     * start empty and stay mutable; the same instances are returned on every call, so callers fill
     * the table through them.
     */
    public Table table(final String tableName) {
        
        final ReferenceableSetElem<Column> columns = new ReferenceableSetElem<Column>();
        final ReferenceableSetElem<TableParameter> tableParameters = new ReferenceableSetElem<TableParameter>();
        final ArrayList<Index> indexes = new ArrayList<Index>();
        final ReferenceableSetElem<UniqueKey> uniqueKeys = new ReferenceableSetElem<UniqueKey>();
        final ArrayList<ForeignKey> foreignKeys = new ArrayList<ForeignKey>();
        final ArrayList<String> aliases = new ArrayList<String>();
        
        Table table;        
        table = new Table () {
            public String objectName ()                                                           { return tableName;      }
            public String    description()                                                        { return null;           }
            public ReferenceableSet<Column>            columnsSet ()                              { return columns;        }
            public ReferenceableSet<TableParameter>    tableParametersSet ()                      { return tableParameters;}
            public Collection<ForeignKey>                  foreignKeysCollection ()               { return foreignKeys;    }
            public Collection<Index>                 indexesCollection ()                       { return indexes;        }
            public ReferenceableSet<UniqueKey>         uniqueKeysSet ()                           { return uniqueKeys;     }
            public Collection<String>                   aliasCollection ()                      {return aliases;          }
            public Collection<String>                   getAliasCollection ()                      {return aliases;          }
                
        @Override
        public XmlElement asXml() {
            // Each asXml call builds a new, empty "table" element instead of reusing one.
            RelmdElement relmdElement = new RelmdElement("table");
            return relmdElement ;
        }
        };
        return table;
    }
    /**
     * Builds a view with empty, mutable column, parameter and alias collections that are shared
     * across calls to its getters.
     */
    public View view(final String viewName) {
        
        final ReferenceableSetElem<Column> columns = new ReferenceableSetElem<Column>();
        final ReferenceableSetElem<TableParameter> tableParameters = new ReferenceableSetElem<TableParameter>();
        final ArrayList<String> aliases = new ArrayList<String>();        
        View view;        
        view = new View () {
            public String objectName ()                                         { return viewName;          }
            public String    description()                                      { return null;              }
            public ReferenceableSet<Column>            columnsSet ()            { return columns;             }
            public ReferenceableSet<TableParameter>    tableParametersSet ()    { return tableParameters;    }
            public Collection<String>                   aliasCollection ()                      {return aliases;          }
            public Collection<String>                   getAliasCollection ()                      {return aliases;          }
        @Override
        public XmlElement asXml() {
            // Views also report their XML element as "table", not "view".
            RelmdElement relmdElement = new RelmdElement("table");
            return relmdElement ;
        }
        };
        return view;        
        
    }
    public ExternalSchemaReference externalSchemaReference (final String synonymTargetExternalHost, final SchemaPath schemaPath) {
        
        final boolean    hasParentCatalog    = schemaPath.hasParentCatalog();
        final String    externalServerRef    = synonymTargetExternalHost;
        // The catalog name is carried over only when the schema path reports a parent catalog, so
        // hasExternalCatalogRef and a non-null externalCatalogRef always agree.
        final String externalCatalogRef = hasParentCatalog ? schemaPath.parentCatalogName() : null;
        final String  externalSchemaRef = schemaPath.parentSchemaName();
        
        ExternalSchemaReference externalSchemaReference = new ExternalSchemaReference() {
        @Override
        public String externalCatalogRef() {
            return externalCatalogRef ;
        }
        
        @Override
        public String externalSchemaRef() {
            return externalSchemaRef ;
        }
        
        @Override
        public String externalServerRef() {
            return externalServerRef;
        }
        
        @Override
        public Boolean hasExternalCatalogRef() {
            return (hasParentCatalog) ;
        }
        
        @Override
        public Boolean hasExternalSchemaRef() {
            // A schema or server reference counts as present only when it is non-null and
            // non-empty; an empty host string therefore reports no server reference.
            return (null != externalSchemaRef && 0 < externalSchemaRef.length()) ;
        }
        
        @Override
        public Boolean hasExternalServerRef() {
            return (null != externalServerRef && 0 < externalServerRef.length()) ;
        }
        }
        ;
        return externalSchemaReference;
    }
    public SqlObject sqlObject(Referenceable objectRef, final SqlObject.EType type) {
        
        // objectRef must not be null; its name is read once here, so later renames of the
        // reference are not seen.
        final String objectName = objectRef.objectName();
        
        SqlObject sqlObject = new SqlObject() {
            public String objectName () { return objectName; }

            public SqlObject.EType sqlObjectType() { return type; }
        };
        return sqlObject;
    }
    public Synonym synonym (Referenceable refName, final SynonymTarget synonymTarget) {
        
        // refName must not be null; only its name is captured, at construction.
        final String objectName = refName.objectName();
        
        // The XML element is built once and the same instance is returned by every asXml call on
        // this synonym.
        final RelmdElement relmdElement = new RelmdElement("synonym");
        final ArrayList<String> aliasCollection = new ArrayList<String>();
        
        // Every accessor except objectName, description, the XML element and the aliases forwards
        // to synonymTarget on each call, so later changes in that target are visible here.
        Synonym synonym = new Synonym() {
        @Override
        public Boolean hasTargetType() {
            return (synonymTarget.hasTargetType()) ;
        }
        
        @Override
        public String targetRef() {
            return (synonymTarget.targetRef()) ;
        }
        
        @Override
        public SqlObject.EType targetType() {
            return (synonymTarget.targetType()) ;
        }
        
        @Override
        public String externalServerRef() {
            return (synonymTarget.externalServerRef()) ;
        }
        
        @Override
        public String externalCatalogRef() {
            return (synonymTarget.externalCatalogRef()) ;
        }
        
        @Override
        public String externalSchemaRef() {
            return (synonymTarget.externalSchemaRef());
        }
        
        @Override
        public Boolean hasExternalCatalogRef() {
            return (synonymTarget.hasExternalCatalogRef());
        }
        
        @Override
        public Boolean hasExternalSchemaRef() {
            return (synonymTarget.hasExternalSchemaRef());
        }
        
        @Override
        public Boolean hasExternalServerRef() {
            return (synonymTarget.hasExternalServerRef());
        }
        
        @Override
        public XmlElement asXml() {
            return (relmdElement);
        }
        @Override
        public Collection<String> aliasCollection() {
            return (aliasCollection) ;
        }
        
        @Override
        public Collection<String> getAliasCollection() { return null ;}
        
        @Override
        public String objectName() {
            return (objectName) ;
        }
        
        @Override
        public String description() {
            return (null);
        }
        }
        ;
        return synonym;
    }
    public SynonymTarget synonymTarget (final ExternalSchemaReference externalSchemaReference, final SqlObject targetSqlObject) {
        
        SynonymTarget synonymTarget = new SynonymTarget() {
        @Override
        public Boolean hasTargetType() {
            // hasTargetType is the only method here that tolerates a null target; targetRef and
            // targetType dereference it and throw NullPointerException when it is null, so callers
            // must check hasTargetType first.
            return null != targetSqlObject ;
        }
        
        @Override
        public String targetRef() {
            return (targetSqlObject.objectName());
        }
        
        @Override
        public SqlObject.EType targetType() {
            return (targetSqlObject.sqlObjectType());
        }
        
        @Override
        public String externalServerRef() {
            return (externalSchemaReference.externalServerRef()) ;
        }
        
        @Override
        public String externalCatalogRef() {
            return (externalSchemaReference.externalCatalogRef()) ;
        }
        
        @Override
        public String externalSchemaRef() {
            return (externalSchemaReference.externalSchemaRef());
        }
        
        @Override
        public Boolean hasExternalCatalogRef() {
            return (externalSchemaReference.hasExternalCatalogRef());
        }
        
        @Override
        public Boolean hasExternalSchemaRef() {
            return (externalSchemaReference.hasExternalSchemaRef());
        }
        
        @Override
        public Boolean hasExternalServerRef() {
            return (externalSchemaReference.hasExternalServerRef());
        }
        }
        ;
        return synonymTarget;
    }
    /**
     * Same shape as table(String), but the name is read from the reference at once, so
     * tableNameRef must not be null, and one XML element is shared by all asXml calls.
     */
    public Table table(Referenceable tableNameRef) {
        
        final String objectName = tableNameRef.objectName();
        final ReferenceableSetElem<Column> columns = new ReferenceableSetElem<Column>();
        final ReferenceableSetElem<TableParameter> tableParameters = new ReferenceableSetElem<TableParameter>();
        final ArrayList<Index> indexes = new ArrayList<Index>();
        final ReferenceableSetElem<UniqueKey> uniqueKeys = new ReferenceableSetElem<UniqueKey>();
        final ArrayList<ForeignKey> foreignKeys = new ArrayList<ForeignKey>();
        final ArrayList<String> aliases = new ArrayList<String>();
        final RelmdElement relmdElement = new RelmdElement("table");        
        Table table = new Table() {
        public String objectName() {
            return objectName ;
        }
        
        @Override
        public String description() {
            return null ;
        }
        @Override
        public XmlElement asXml() {
            return relmdElement ;
        }
        
        @Override
        public ReferenceableSet<Column> columnsSet() {
            return columns ;
        }
        
        @Override
        public ReferenceableSet<TableParameter> tableParametersSet() {
            return tableParameters ;
        }
        
        @Override
        public ReferenceableSet<UniqueKey> uniqueKeysSet() {
            return uniqueKeys ;
        }
        
        @Override
        public Collection<String> aliasCollection() {
            return aliases ;
        }
        
        @Override
        public Collection<String> getAliasCollection() {
            return aliases ;
        }
        
        @Override
        public Collection<ForeignKey> foreignKeysCollection() {
            return foreignKeys ;
        }
        
        @Override
        public Collection<Index> indexesCollection() {
            return indexes ;
        }
        }
        ;
        return table;
    }
  }

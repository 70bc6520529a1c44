package com.ibm.cognos.internal.relmd;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.ColumnsImportElem;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.SynonymsImportElem;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttribute;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.cognos.relmd.metadata._schema.Catalog;
import com.ibm.cognos.relmd.metadata._schema.Schema;
import com.ibm.cognos.relmd.metadata._schema.Synonym;
import com.ibm.cognos.relmd.metadata._schema.Table;
import com.ibm.cognos.relmd.metadata._schema.View;
import com.ibm.cognos.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.cognos.relmd.metadata._schema._handlers.elements.TableView;
import com.ibm.cognos.relmd.metadata._schema.elements.Column;
import com.ibm.cognos.relmd.metadata._schema.properties.ColumnContainerObjectRef;
import com.ibm.cognos.relmd.metadata._schema.properties.ParentCatalogSchema;
import com.ibm.cognos.relmd.metadata._schema.properties.Referenceable;
import com.ibm.cognos.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.cognos.relmd.metadata._schema.properties.SchemaLevelObjectRef;
import com.ibm.cognos.relmd.metadata._schema.properties.SqlObjectPath;
import com.ibm.cognos.relmd.metadata._tools.sqlColumnConversions.MetadataSqlColumnConversionToolkit;
import com.ibm.cognos.relmd.metadata._tools.xml.MetadataXmlToolkit;
import com.ibm.cognos.relmd.metadata.browse.MetadataBrowseToolkit;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportToolkit;
import com.ibm.cognos.relmd.metadata.import_.functions.ColumnsImport;
import com.ibm.cognos.relmd.metadata.import_.functions.ImportFunction;
import com.ibm.cognos.relmd.metadata.import_.functions.MetadataImportSelectionsChoice;
import com.ibm.cognos.relmd.metadata.import_.rules.ColumnsImportRules;
import com.ibm.cognos.relmd.metadata.import_.rules.SynonymsImportRules;
import com.ibm.cognos.relmd.metadata.objectPaths.MetadataObjectPathsToolkit;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaObjectPath;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;
import com.ibm.cognos.relmd.metadata.objectPaths.SqlObjectQueryPath;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelectionsToolkit;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.SelectionChoice;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.all.AllSchemasSelection;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.selected.CatalogSelection;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.selected.FunctionSelection;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.selected.ProcedureSelection;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.selected.SchemaSelection;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.selected.SynonymSelection;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.selected.TableSelection;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.selected.ViewSelection;
import com.ibm.cognos.relmd.metadata.source.MetadataSourceToolkit;
import com.ibm.cognos.relmd.session.Session;
import com.ibm.cognos.relmd.session.SessionToolkit;
import com.ibm.cognos.relmd.session._schema.AccessibleCatalogRef;
import com.ibm.cognos.relmd.session.access.SessionAccess;
import com.ibm.cognos.relmd.session.access.SessionAccessToolkit;
import com.ibm.cognos.relmd.session.query.SessionQueryRules;
import com.ibm.cognos.relmd.session.query.SessionQueryToolkit;
import com.ibm.cognos.relmd.vendor.DatabaseAccessRules;
import com.ibm.cognos.relmd.vendor.VendorAccessConnection;
import com.ibm.cognos.relmd.vendor.VendorToolkit;
import com.ibm.cognos.relmd.vendor.access.VendorAccessHandler;
import com.ibm.cognos.relmd.vendor.access.VendorAccessResults;
import com.ibm.cognos.relmd.vendor.access.VendorAccessToolkit;
import com.ibm.cognos.relmd.vendor.access.functions.sql.VendorAccessSqlToolkit;
import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsCondition;
import com.ibm.cognos.relmd.vendor.access.rules.sql.SqlFragment;
import com.ibm.cognos.relmd.vendor.access.rules.sql.SqlFragmentConcatenationRules;
import com.ibm.cognos.relmd.vendor.connection.VendorConnectionToolkit;
import com.ibm.cognos.relmd.xmlapi.Handler;
import com.ibm.cognos.relmd.xmlapi.XmlApiToolkit;
import java.util.Collection;
import java.util.Locale;

public class RelmdToolkits implements
    Relmd               ,
    MetadataToolkit      ,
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
    VendorAccessSqlToolkit{

    @Override
    public ObjectSelectionsCondition objectSelectionsCondition(String catalogExpression,
        String schemaExpression, String objectExpression, String columnExpression)
    {
        ObjectSelectionsCondition retVal = new ObjectSelectionsCondition()
        {
            public String catalogExpression() { return catalogExpression; }

            public String columnExpression() { return columnExpression; }

            public String objectExpression() { return objectExpression; }

            public String schemaExpression() { return schemaExpression; }
            
            // Only the four expressions carry data; the XML element methods are empty placeholders
            // and return null, so this condition must not be serialised as XML.
            public String getTagName() { return null; }
            public void add(XmlAttribute attribute) {}
            public Collection<? extends XmlAttribute> attributes() { return null; }
            public XmlAttribute getAttribute(String attrName) { return null; }
            public Collection<? extends XmlElement> childElements() { return null; }
        };
        return retVal;
    }

    @Override
    public ParentCatalogSchema parentCatalogSchema(String catalog,
        String schema)
    {
        ParentCatalogSchema retVal = new ParentCatalogSchema()
        {
            // A null or empty catalog string both mean "no parent catalog", so callers see null
            // from the catalog accessors rather than an empty name.
            final boolean  hasParentCatalogRef = ((null != catalog) && (0 < catalog.length()));
            final String   catalogName         = (hasParentCatalogRef) ? catalog : null;
            
            public Boolean  hasParentCatalogRef()   { return hasParentCatalogRef;};
            public String   parentCatalogRef()      { return catalogName; };
            
            // The schema is passed through unchanged, including null or empty, and serves as both
            // reference and name.
            public String   parentSchemaRef()       { return schema; };
            public String   parentSchemaName()      { return schema; };
            
            public boolean  hasParentCatalog()     { return hasParentCatalogRef; };
            public String   parentCatalogName()    { return catalogName; };
        };
        return retVal;
    }

    @Override
    public ColumnContainerObjectRef columnContainerObjectRef(final SchemaLevelObjectRef obj)
    {
        // The name is captured now, so the reference keeps the name the object had at this point.
        final String objectName = obj.objectName();
        ColumnContainerObjectRef ccoRef = new ColumnContainerObjectRef()
        {
            public String objectName() { return objectName; };
        };
        return ccoRef;
    }

    @Override
    public SchemaPath schemaPath(final AccessibleCatalogRef obj) 
    {
        final String catalogName = obj.objectName();
        final String defaultSchemaRef = obj.defaultSchemaRef();
        
        SchemaPath schemaPath = new SchemaPath()
        {
            @Override
            public String parentSchemaName() { return defaultSchemaRef; };
            // A path built from an accessible catalog always claims a parent catalog, and it uses
            // the catalog's default schema as its schema.
            @Override
            public boolean hasParentCatalog() { return true; };
            @Override
            public String parentCatalogName() { return catalogName; };
        };
        return schemaPath;
    }

    @Override
    public void addSchemaObject(SchemaSelection schemaSelection, String objectName) 
    {
        // One name is registered under every object kind, so a later lookup matches a table, view,
        // synonym, procedure or function of that name without knowing its type.
        MetadataObjectSelectionsToolkit objectSelectionsToolkit = this;
        TableSelection      tableSelection      = objectSelectionsToolkit.tableSelection(objectName);
        ViewSelection       viewSelection       = objectSelectionsToolkit.viewSelection(objectName);
        ProcedureSelection  procedureSelection  = objectSelectionsToolkit.procedureSelection(objectName);
        FunctionSelection   functionSelection   = objectSelectionsToolkit.functionSelection(objectName);
        SynonymSelection    synonymSelection    = objectSelectionsToolkit.synonymSelection(objectName);

        schemaSelection.tableSelections().selectedObjects().add(tableSelection);
        schemaSelection.viewSelections().selectedObjects().add(viewSelection);
        schemaSelection.synonymSelections().selectedObjects().add(synonymSelection);
        schemaSelection.procedureSelections().selectedObjects().add(procedureSelection);
        schemaSelection.functionSelections().selectedObjects().add(functionSelection);
    }

    @Override
    public Referenceable referenceable(final String objectName)
    {
        Referenceable refObjectName = new Referenceable()
        {
            private String m_objectName = objectName;
            public String objectName() { return m_objectName; }
        };
        return refObjectName;
    }
    
    @Override
    public SqlFragment listDelimiter(Locale locale)
    {
        // The locale is ignored: every locale gets the same comma delimiter.
        return VendorAccessSqlToolkit.SQLFRAGMENT_COMMA_DELIMITER;
    }
    
    @Override
    public SqlFragment sqlFragmentLeadingSpace(final String sqlText)
    {
        // Null or empty text gives an empty fragment instead of a lone space, so joining optional
        // fragments adds no stray whitespace. For example, "WHERE" becomes " WHERE".
        final String value = ((null != sqlText) && (0 < sqlText.length())) ? " " + sqlText : "";
        SqlFragment retVal = new SqlFragment()
        {
            public String value() { return value; }
        };
        return retVal;
    }
    
    @Override
    public SqlFragment sqlFragmentSurroundingSpaces(final String sqlText)
    {
        // For example, "AND" becomes " AND ", which can sit between two expressions without
        // further padding; null or empty text gives "".
        final String value = ((null != sqlText) && (0 < sqlText.length())) ? " " + sqlText + " " : "";
        SqlFragment retVal = new SqlFragment()
        {
            public String value() { return value; }
        };
        return retVal;
    }  
    
    @Override
    public CatalogSelection catalogSelection(AccessibleCatalogRef catalogRef)
    {
        // The selection is built through the gateway's toolkit, not through this instance, so
        // whichever toolkit the gateway returns determines how selections are built.
        Relmd relmd = RelmdGateway.relmd();
        MetadataToolkit metadataToolkit = relmd.metadataToolkit();
        MetadataObjectSelectionsToolkit objectSelectionsToolkit = metadataToolkit.objectSelectionsToolkit();
        String catalogName = catalogRef.objectName();
        CatalogSelection catalogSelection = objectSelectionsToolkit.catalogSelection(catalogName);

        // When selecting a catalog, also select the catalog's default schema.
        String schemaName = catalogRef.defaultSchemaRef();
        SchemaSelection schemaSelection = objectSelectionsToolkit.schemaSelection(schemaName);

        SelectionChoice<SchemaSelection, AllSchemasSelection> schemaChoice = catalogSelection.schemaSelections();

        ReferenceableSet<SchemaSelection> schemaSet = schemaChoice.selectedObjects();
        schemaSet.add(schemaSelection);
        return catalogSelection;
    }
    
    @Override
    public SqlFragmentConcatenationRules sqlFragmentConcatenationRules(final SqlFragment listDelimiter, final SqlFragment leading, final SqlFragment trailing ) {
        SqlFragmentConcatenationRules rules = new SqlFragmentConcatenationRules()
        {
            public SqlFragment delimiter() { return listDelimiter; };
            public SqlFragment leading() { return leading; };
            public SqlFragment trailing() { return trailing; };
        };
        return rules;
    }
    
    @Override
    public SqlFragmentConcatenationRules sqlFragmentConcatenationRulesDelimitedOnly(SqlFragment listDelimiter)
    {
        // Null leading and trailing fragments mean nothing is wrapped around the list, only
        // delimiters placed between items.
        SqlFragmentConcatenationRules rules = sqlFragmentConcatenationRules(listDelimiter, null, null);
        return rules;
    }
    
    @Override
    public SqlFragmentConcatenationRules sqlFragmentConcatenationRulesSurroundingOnly(SqlFragment leading, SqlFragment trailing)
    {
        // A null delimiter means items are not separated; only the leading and trailing fragments
        // are added.
        SqlFragmentConcatenationRules rules = sqlFragmentConcatenationRules(null, leading, trailing);
        return rules;
    }
    
    @Override
    public SessionAccess sessionAccess(final VendorAccessConnection relmdConnection)
    {
        Relmd relmd = RelmdGateway.relmd();
        VendorToolkit vendorToolkit = relmd.vendorToolkit();
       
        // Rules set on the connection take precedence; only when it has none are rules derived
        // from its database access rules.
        SessionQueryRules  sessionQueryRules  = relmdConnection.sessionQueryRules();
        if (null == sessionQueryRules)
        {
            DatabaseAccessRules    databaseAccessRules    = relmdConnection.databaseAccessRules();
            sessionQueryRules  = vendorToolkit.sessionQueryRules(databaseAccessRules);
        }
        
        VendorAccessResults  vendorAccessResults  = new VendorAccessResults()
        {
            // The access handler is read once, when the session access is created, so later
            // changes on the connection are not seen here.
            private VendorAccessHandler m_vendorAccessHandler = relmdConnection.vendorAccessHandler();
            public VendorAccessHandler vendorAccessHandler() { return m_vendorAccessHandler;}
        };

        Session session = this.session();
        
        // The first argument is passed as null; all session details come from the current session
        // and the rules resolved above.
        SessionAccess sessionAccess = this.sessionAccess( null,
                session,
                sessionQueryRules,
                vendorAccessResults);
        return sessionAccess;
    }

    @Override
    public Handler<SchemaPath> contextHandler(final ParentCatalogSchemaHandler parentCatalogSchemaHandler)
    {
        // Create this schemaPathHandler, that invokes parentCatalogSchemaHandler as required.
        Handler<SchemaPath> schemaPathHandler= new Handler<SchemaPath>()
        {
            // State lives in this handler instance, so each contextHandler call starts a fresh
            // comparison. Reusing one handler across unrelated imports would suppress the first
            // catalog and schema if they match the last ones seen.
            private String      m_prevCatalog     = null;
            private String      m_prevSchema      = null;
            boolean catalogEquals = false;

            public void handle(SchemaPath obj)
            {
                // Compare the current catalog and schema values with the previous ones, and invoke the
                // handler only for references that changed.
                //
                // The current catalog is kept until another one that differs is found, even if no
                // catalog is received at this point.
                if (null != parentCatalogSchemaHandler)
                {
                    // When no catalog arrives, catalogEquals keeps its value from the previous
                    // call. A schema-only path is then compared against the last schema only if
                    // the previously reported catalog was unchanged. For example, paths (A,s1),
                    // (none,s1), (none,s2) report A and s1 once, skip the second path, then report
                    // s2.
                    if (obj.hasParentCatalog())
                    {
                        String currentCatalog = obj.parentCatalogName();
                        catalogEquals = currentCatalog.equals(m_prevCatalog);
                        if (!catalogEquals)
                        {
                            parentCatalogSchemaHandler.handleParentCatalogReference(currentCatalog);
                            m_prevCatalog = currentCatalog;
                        }
                    }
                    
                    String currentSchema = obj.parentSchemaName();
                    // The short-circuit keeps m_prevSchema from being read while it is still null:
                    // the first path with a catalog leaves catalogEquals false, so the schema
                    // handler fires before any previous schema is compared. If the first path has
                    // no catalog, catalogEquals is still false, and the schema handler fires as
                    // well.
                    if (!catalogEquals || !m_prevSchema.equals(currentSchema))
                    {
                        parentCatalogSchemaHandler.handleParentSchemaReference(currentSchema);
                    }
                    m_prevSchema = currentSchema;
                }
            }
        };
        return schemaPathHandler;
    }

    @Override
    public TableView tableView(final Table obj)
    {
        TableView tableView = new TableView()
        {
            // Exactly one of table() or view() is non-null, matching choice(); consumers should
            // switch on choice() before dereferencing.
            public EChoice choice() { return EChoice.table; };
            public Table table() { return obj; };
            public View view() { return null; };
        };
        return tableView;
    }

    @Override
    public TableView tableView(final View obj)
    {
        TableView tableView = new TableView()
        {
            public EChoice choice() { return EChoice.view; };
            public Table table() { return null; };
            public View view() { return obj; };
        };
        return tableView;
    }

    @Override
    public MetadataImportSelectionsChoice metadataImportSelectionsChoice(
        final MetadataObjectSelections objectSelections)
    {
        MetadataImportSelectionsChoice objectSelectionsChoice = new MetadataImportSelectionsChoice()
        {
            // Set the choice.
            private EChoice m_choice = EChoice.metadataObjectSelections;
            public EChoice choice() { return m_choice; }

            private MetadataObjectSelections m_objectSelections = objectSelections;
            public MetadataObjectSelections metadataObjectSelections() {return m_objectSelections; }
            
            public SqlObjectQueryPath sqlObjectQueryPath() { return null; }

        };
        return objectSelectionsChoice;
    }

    @Override
    public ColumnsImport columnsImport(SessionAccess sessionAccess,
        MetadataImportSelectionsChoice selectionsChoice, ColumnsImportRules minimumImportRules,
        Handler<Catalog> catalogHandler, Handler<Schema> schemaHandler,
        Handler<ColumnContainerObjectRef> columnParentHandler, Handler<Column> columnHandler)
    {
        Relmd relmd = RelmdGateway.relmd();
        MetadataToolkit metadataToolkit = relmd.metadataToolkit();
        MetadataObjectPathsToolkit objectPathsToolkit = metadataToolkit.objectPathsToolkit();
        
        Handler<SchemaPath> schemaPathHandler =
            objectPathsToolkit.schemaPathHandler(catalogHandler, schemaHandler);

        // Catalog and schema handlers are merged into one schema-path handler, so the import
        // reports each catalog only when it changes, followed by each object's schema.
        ColumnsImport importFunction = new ColumnsImportElem(
            sessionAccess,
            selectionsChoice,
            minimumImportRules,
            columnHandler,
            columnParentHandler,
            schemaPathHandler);
        return importFunction;
    }

    @Override
    public ImportFunction<Synonym, SchemaPath> synonymsImport(SessionAccess sessionAccess,
        MetadataImportSelectionsChoice selectionsChoice, SynonymsImportRules minimumImportRules,
        Handler<Catalog> catalogHandler, Handler<Schema> schemaHandler,
        Handler<Synonym> synonymHandler)
    {
        Relmd relmd = RelmdGateway.relmd();
        MetadataToolkit metadataToolkit = relmd.metadataToolkit();
        MetadataObjectPathsToolkit objectPathsToolkit = metadataToolkit.objectPathsToolkit();
        
        Handler<SchemaPath> schemaPathHandler =
            objectPathsToolkit.schemaPathHandler(catalogHandler, schemaHandler);

        // Same wiring as the columns import, with the synonym handler passed after the path
        // handler.
        ImportFunction<Synonym, SchemaPath> importFunction = new SynonymsImportElem(
            sessionAccess,
            selectionsChoice,
            minimumImportRules,
            schemaPathHandler,
            synonymHandler);
        return importFunction;
    }

    @Override
    public MetadataImportSelectionsChoice metadataImportSelectionsChoice(
        SqlObjectQueryPath selectionsChoice)
    {
        MetadataImportSelectionsChoice objectSelectionsChoice = new MetadataImportSelectionsChoice()
        {
            // Set the choice.
            public EChoice choice() { return EChoice.sqlObjectQueryPath; }
            public MetadataObjectSelections metadataObjectSelections() { return null; }
            public SqlObjectQueryPath sqlObjectQueryPath() { return selectionsChoice; }
        };
        return objectSelectionsChoice;
    }

    @Override
    public ColumnContainerObjectRef columnContainerObjectRef(TableView tableView) 
    {
        ColumnContainerObjectRef columnContainerObjectRef = null;
        TableView.EChoice tableViewChoice = tableView.choice();
        // A table or view already serves as its own column container reference. An unknown choice
        // yields null.
        switch (tableViewChoice)
        {
            case table: { columnContainerObjectRef = tableView.table(); break; }
            case view: { columnContainerObjectRef = tableView.view(); break; }
            default: break;
        }
        return columnContainerObjectRef;
    }

    @Override
    public ColumnContainerObjectRef columnContainerObjectRef(
        SchemaObjectPath schemaObjectPath)
    {
        final String objectName = schemaObjectPath.objectName();
        ColumnContainerObjectRef ccoRef = new ColumnContainerObjectRef()
        {
            public String objectName() { return objectName; };
        };
        return ccoRef;
    }
    
    /**
     * The schema path is kept by reference, not copied.
     */
    public SqlObjectPath sqlObjectPath(final SchemaPath catalogSchema, final String objectName)
    {
        SqlObjectPath sqlObjectPath = new SqlObjectPath()
        {
            public String objectName() { return objectName; }
            public SchemaPath schemaPath() { return catalogSchema; }
        };
        return sqlObjectPath;
    }

    @Override
    public Handler<SchemaPath> schemaPathHandler(final Handler<Catalog> catalogHandler,
        final Handler<Schema> schemaHandler)
    {
        Relmd relmd = RelmdGateway.relmd();
        MetadataToolkit metadataToolkit = relmd.metadataToolkit();

        Handler<SchemaPath> obkHandler = new Handler<SchemaPath>()
        {
            private String m_prevCatalog = null;

            @Override
            public void handle(SchemaPath obj)
            {
                String catalogName = obj.parentCatalogName();
                // A null catalog name counts as "same catalog" only when a catalog was seen
                // before. m_prevCatalog is then overwritten with null, so a repeat of the earlier
                // catalog is reported again. For example, paths A, (none), A call catalogHandler
                // for A, skip the second path, then call it for A once more.
                boolean catalogEquals =
                    (m_prevCatalog != null) &&
                    ((catalogName == null) || (m_prevCatalog.equals(catalogName)));
                if (!catalogEquals)
                {
                    // With no previous catalog and no current one, nothing is sent to
                    // catalogHandler, but the schema below is still handled.
                    if (null != catalogName)
                    {
                        Catalog catalog = metadataToolkit.catalog(catalogName);
                        catalogHandler.handle(catalog);
                    }
                }
                m_prevCatalog = catalogName;
                // Unlike contextHandler, this handler does not deduplicate schemas: schemaHandler
                // runs once for every path, even when the schema repeats.
                String schemaName = obj.parentSchemaName();
                Schema schema = metadataToolkit.schema(schemaName);
                schemaHandler.handle(schema);
            }
        };
        return obkHandler;
    }

    @Override
    public Handler<TableView> tableViewHandler(
        final Handler<Table> tableHandler,
        final Handler<View> viewHandler)
    {
        Handler<TableView> tableViewHandler = new Handler<TableView>()
        {
            public void handle(TableView obj)
            {
                TableView.EChoice choice = obj.choice();

                // Objects with an unrecognised choice are dropped silently rather than passed to
                // either handler.
                switch (choice)
                {
                case table :
                    {
                        Table table = obj.table();
                        tableHandler.handle(table);
                        break;
                    }
                case view :
                    {
                        View view = obj.view();
                        viewHandler.handle(view);
                        break;
                    }
                default:
                    break;
                }
            }
        };
        return tableViewHandler;
    }
}

package com.ibm.cognos.internal.relmd;
import com.ibm.cognos.internal.relmd.metadata.RelationalMetadataElem;
import com.ibm.cognos.internal.relmd.metadata._schema.DatabaseElem;
import com.ibm.cognos.internal.relmd.metadata._tools.xml.CompositeModelObjectHandler;
import com.ibm.cognos.internal.relmd.metadata._tools.xml.ModelBuilder;
import com.ibm.cognos.internal.relmd.metadata.browse.BrowseFunction;
import com.ibm.cognos.internal.relmd.metadata.browse.BrowseObjectPath;
import com.ibm.cognos.internal.relmd.metadata.browse.BrowseRequest;
import com.ibm.cognos.internal.relmd.metadata.browse.BrowsedObjectsContentHandler;
import com.ibm.cognos.internal.relmd.metadata.browse.SynonymColumnsBrowseFunction;
import com.ibm.cognos.internal.relmd.metadata.import_.ImportRequest;
import com.ibm.cognos.internal.relmd.metadata.import_.ImportResult;
import com.ibm.cognos.internal.relmd.metadata.import_.ImportSource;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.ImportFunctionChain;
import com.ibm.cognos.internal.relmd.metadata.import_.functions._chains.MetadataImportFunctionChain;
import com.ibm.cognos.internal.relmd.metadata.selections.ObjectSelectionsDomFactory;
import com.ibm.cognos.internal.relmd.metadata.selections.SelectionsElem;
import com.ibm.cognos.internal.relmd.vendor.connection.DataSourceElem;
import com.ibm.cognos.internal.relmd.xmlapi.XmlContentHandler;
import com.ibm.cognos.internal.relmd.xmlapi.XmlReader;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdAttributeGroup;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.metadata.Metadata;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.cognos.relmd.metadata._schema.Database;
import com.ibm.cognos.relmd.metadata._tools.sqlColumnConversions.MetadataSqlColumnConversionToolkit;
import com.ibm.cognos.relmd.metadata._tools.xml.ImportResultsMetadataBuilder;
import com.ibm.cognos.relmd.metadata._tools.xml.MetadataLoader;
import com.ibm.cognos.relmd.metadata._tools.xml.MetadataXmlToolkit;
import com.ibm.cognos.relmd.metadata.browse.BrowseMetadataRequest;
import com.ibm.cognos.relmd.metadata.browse.MetadataBrowseToolkit;
import com.ibm.cognos.relmd.metadata.browse._handlers.BrowsedObjectHandler;
import com.ibm.cognos.relmd.metadata.browse.functions.BrowseMetadataFunction;
import com.ibm.cognos.relmd.metadata.browse.functions.BrowseQueryType;
import com.ibm.cognos.relmd.metadata.browse.functions.CatalogsBrowse;
import com.ibm.cognos.relmd.metadata.browse.functions.ColumnsBrowse;
import com.ibm.cognos.relmd.metadata.browse.functions.FunctionsBrowse;
import com.ibm.cognos.relmd.metadata.browse.functions.ProceduresBrowse;
import com.ibm.cognos.relmd.metadata.browse.functions.SchemasBrowse;
import com.ibm.cognos.relmd.metadata.browse.functions.SynonymColumnsBrowse;
import com.ibm.cognos.relmd.metadata.browse.functions.SynonymsBrowse;
import com.ibm.cognos.relmd.metadata.browse.functions.TablesBrowse;
import com.ibm.cognos.relmd.metadata.browse.functions.ViewsBrowse;
import com.ibm.cognos.relmd.metadata.import_.ImportMetadataRequest;
import com.ibm.cognos.relmd.metadata.import_.ImportMetadataResult;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportToolkit;
import com.ibm.cognos.relmd.metadata.import_.functions.ImportMetadataFunction;
import com.ibm.cognos.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.cognos.relmd.metadata.import_.functions.TablesImport;
import com.ibm.cognos.relmd.metadata.import_.functions.ViewsImport;
import com.ibm.cognos.relmd.metadata.import_.results.ImportMetadataResultHandler;
import com.ibm.cognos.relmd.metadata.objectPaths.ColumnParentPath;
import com.ibm.cognos.relmd.metadata.objectPaths.MetadataObjectPathsToolkit;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaParentPath;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelectionsToolkit;
import com.ibm.cognos.relmd.metadata.objectSelections._schema.MetadataSourceSelections;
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
import com.ibm.cognos.relmd.vendor.DatabaseAccessRules;
import com.ibm.cognos.relmd.vendor.VendorToolkit;
import com.ibm.cognos.relmd.vendor.access.VendorAccessToolkit;
import com.ibm.cognos.relmd.vendor.access.functions.sql.VendorAccessSqlToolkit;
import com.ibm.cognos.relmd.vendor.access.rules.CaseSensitivity;
import com.ibm.cognos.relmd.vendor.access.rules.CatalogRetrieval;
import com.ibm.cognos.relmd.vendor.access.rules.CatalogSet;
import com.ibm.cognos.relmd.vendor.access.rules.CatalogSetupRules;
import com.ibm.cognos.relmd.vendor.connection.VendorConnectionToolkit;
import com.ibm.cognos.relmd.xmlapi.XmlApiToolkit;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import javax.xml.parsers.ParserConfigurationException;
import org.dom4j.Element;
import org.xml.sax.SAXException;

/**
 * primary toolkit type. Delegates or acts as factory for all other toolkit
 * types.
 *
 * @see Relmd
 */
public class RelmdToolkits implements Relmd, MetadataToolkit, MetadataImportToolkit,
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
     *
     * @param dataSource the metadata source that produced the metadata
     * @param objectSelections the object selections applied to the metadata
     *
     * @return an ImportSource reference
     *
     */
    @Override
    public MetadataSourceSelections metadataSourceSelections(MetadataSource dataSource,
            MetadataObjectSelections objectSelections) {
        // The returned source-selections object is an ImportSource that holds both arguments.
        return new ImportSource(dataSource, objectSelections);
    }


    /**
     * @return a composite import results handler
     *
     * @param importResultHandlers the handlers that will all handle metadata result
     */
    @Override
    public ImportMetadataResultHandler compositeImportMetadataResultHandler(ImportMetadataResultHandler... importResultHandlers) {

        // Each result is passed to every given handler. With no arguments the composite holds an
        // empty array.
        return new CompositeModelObjectHandler(importResultHandlers);
    }

    /**
     * @return an empty MetadataImportFunctionChain
     */
    @Override
    public MetadataImportFunctionChain databaseImportChain() {

        // No import functions are added; callers must fill the chain themselves before use.
        return new ImportFunctionChain();
    }

    /**
     * @return a filled out MetadataImportFunctionChain puller that will
     * pull the metadata in a valid sequence for resolution.
     */
    public MetadataImportFunctionChain columnsImportChain() {

        // The order of these calls is the resolution order. Tables and views come first so that
        // columns, keys, indexes and synonyms can attach to objects that already exist.
        ImportFunctionChain importFunctionChain = new ImportFunctionChain();

        importFunctionChain.addTablesImport(tablesImport());
        importFunctionChain.addViewsImport(viewsImport());
        importFunctionChain.addColumnsImport(columnsImport());
        importFunctionChain.addUniqueKeysImport(uniqueKeysImport());
        // Foreign keys come after unique keys, presumably so that the key they reference can be
        // resolved.
        importFunctionChain.addForeignKeysImport(foreignKeysImport());
        importFunctionChain.addIndexesImport(indexesImport());
        importFunctionChain.addSynonymsImport(synonymsImport());

        return importFunctionChain;
    }


    /**
     * a filled out MetadataImportFunctionChain puller that will
     * pull the metadata for functions and procedures in a valid
     * sequence for resolution.
     *
     * @return routines
     */
    public MetadataImportFunctionChain routinesImportChain() {
        ImportFunctionChain importFunctionChain = new ImportFunctionChain();

        // Routines are added before their arguments, so that the arguments can attach to their
        // owning routine.
        importFunctionChain.addRoutinesImport(routinesImport());
        importFunctionChain.addRoutineArgumentsImport(routineArgumentsImport());

        return importFunctionChain;
    }


    /**
     * creates an import request with the provided import sequence, source and object selections
     * @param importFunctionChain the import sequence to be run
     * @param dataSource the source of the metadata
     * @param objectSelections the object selections applied to the objects to be imported
     *
     * @return a reference to the new import request
     */
    @Override
    public ImportMetadataRequest importMetadataRequest(MetadataImportFunctionChain importFunctionChain,
            MetadataSource dataSource, MetadataObjectSelections objectSelections) {
        return new ImportRequest(importFunctionChain, dataSource, objectSelections);
    }

    /**
     * creates an import result with the provided metadata and import summary
     *
     * @param metadata the metadata imported
     * @param summary the summary of imported and unresolved objects
     *
     * @return a reference to the import result
     */
    @Override
    public ImportMetadataResult importMetadataResult(Metadata metadata, ImportSummary summary) {
        return new ImportResult(metadata, summary);
    }

    /**
     * creates an import results metadata builder that allows the building of import results in xml form
     *
     * @param dataSource the source of the metadata to be processed
     * @param vendorType the vendor specific xml encoding of the metadata instance
     *
     * @return an import metadata results builder
     */
    @Override
    public ImportResultsMetadataBuilder importMetadataResultBuilder(MetadataSource dataSource,
                                                                    Database.EVendorType vendorType) {

        RelationalMetadataElem relationalMetadata = new RelationalMetadataElem();
        // The database element is named after the data source, so dataSource must not be null.
        DatabaseElem database = new DatabaseElem(dataSource.dataSourceName(), vendorType);

        ModelBuilder modelBuilder = new ModelBuilder();
        // The metadata root is handled before the database, so that the database nests under it.
        // New results are then built into this database element.
        modelBuilder.handleMetadata(relationalMetadata);
        modelBuilder.handleDatabase(database);

        return modelBuilder;
    }

    /**
     * create a catalog browse metadata function that will define browsing the
     * catalogs in a data source.
     *
     * @return reference to a metadata catalog browse metadata function
     *
     * @param queryType the query type of the browse
     */
    @Override
    public CatalogsBrowse catalogsBrowse(BrowseQueryType.EQueryType queryType) {

        return new BrowseFunction(BrowseMetadataFunction.EBrowseFunctionType.catalogsBrowse,
                null, null, null, queryType);
    }

    /**
     * create a column browse metadata function that will define browsing the
     * columns in a data source.
     *
     * @param columnParentPath the parent object name path.
     *
     * @return reference to a column browse metadata function
     */
    @Override
    public ColumnsBrowse columnsBrowse(ColumnParentPath columnParentPath) {

        String parentCatalogName = columnParentPath.parentCatalogName();
        String parentSchemaName = columnParentPath.parentSchemaName();
        String parentObjectName = columnParentPath.parentObjectName();

        // Column browses are always built with the regular query type; unlike the other browse
        // factories, callers cannot choose it here.
        BrowseFunction m_browseFunction = new BrowseFunction(BrowseMetadataFunction.EBrowseFunctionType.columnsBrowse,
                parentCatalogName, parentSchemaName, parentObjectName, BrowseQueryType.EQueryType.regular);

        return m_browseFunction;
    }

    /**
     * create a functions browse metadata function that will define browsing
     * the database function names in a data source.
     *
     * @param schemaPath the parent catalog / schema names path
     * @param queryType the query type of the browse
     *
     * @return reference to a function browse metadata function
     */
    @Override
    public FunctionsBrowse functionsBrowse(SchemaPath schemaPath, BrowseQueryType.EQueryType queryType) {

        String parentCatalogName = schemaPath.parentCatalogName();
        String parentSchemaName = schemaPath.parentSchemaName();

        BrowseFunction m_browseFunction =
                new BrowseFunction(BrowseMetadataFunction.EBrowseFunctionType.functionsBrowse,
                parentCatalogName, parentSchemaName, null, queryType);

        return m_browseFunction;
    }

    /**
     * create a procedure browse metadata function that will define browsing
     * the procedure names in a data source.
     *
     * @param schemaPath the parent catalog / schema names path
     * @param queryType the query type of the browse
     *
     * @return reference to a procedure browse metadata function
     */
    @Override
    public ProceduresBrowse proceduresBrowse(SchemaPath schemaPath, BrowseQueryType.EQueryType queryType) {

        String parentCatalogName = schemaPath.parentCatalogName();
        String parentSchemaName = schemaPath.parentSchemaName();

        BrowseFunction m_browseFunction =
                new BrowseFunction(BrowseMetadataFunction.EBrowseFunctionType.proceduresBrowse,
                parentCatalogName, parentSchemaName, null, queryType);

        return m_browseFunction;
    }

    /**
     * create a schemas browse metadata function that will define browsing the
     * schema names in a data source.
     *
     * @param schemaParentPath the parent catalog name path
     * @param queryType the query type of the browse
     *
     * @return reference to a schemas browse metadata function
     */
    @Override
    public SchemasBrowse schemasBrowse(SchemaParentPath schemaParentPath, BrowseQueryType.EQueryType queryType) {

        String parentCatalogName = schemaParentPath.parentCatalogName();

        BrowseFunction m_browseFunction = new BrowseFunction(BrowseMetadataFunction.EBrowseFunctionType.schemasBrowse,
                parentCatalogName, null, null, queryType);

        return m_browseFunction;
    }

    /**
     * create a synonyms browse metadata function that will define browsing the
     * synonyms names in a data source.
     *
     * @param schemaPath the parent catalog / schema names path.
     * @param queryType the query type of the browse
     *
     * @return reference to a synonyms browse metadata function
     */
    @Override
    public SynonymsBrowse synonymsBrowse(SchemaPath schemaPath, BrowseQueryType.EQueryType queryType) {

        String parentCatalogName = schemaPath.parentCatalogName();
        String parentSchemaName = schemaPath.parentSchemaName();

        BrowseFunction m_browseFunction =
                new BrowseFunction(BrowseMetadataFunction.EBrowseFunctionType.synonymsBrowse,
                parentCatalogName, parentSchemaName, null, queryType);

        return m_browseFunction;
    }

    /**
     * create columns browse metadata function that will define browsing the
     * columns that are synonymn'd to a column.
     *
     * @param columnParentPath the parent object name path.
     *
     * @return reference to a column browse metadata function
     */
    @Override
    public SynonymColumnsBrowse synonymColumnsBrowse(ColumnParentPath columnParentPath) {

        String parentCatalogName = columnParentPath.parentCatalogName();
        String parentSchemaName = columnParentPath.parentSchemaName();
        String parentObjectName = columnParentPath.parentObjectName();

        // Synonym column browses use their own function type and take no query type at all.
        SynonymColumnsBrowseFunction m_browseFunction =
                new SynonymColumnsBrowseFunction(parentCatalogName, parentSchemaName, parentObjectName);

        return m_browseFunction;
    }

    /**
     * create tables browse metadata function that will define browsing the
     * table names in a data source.
     *
     * @param schemaPath the parent catalog / schema names path.
     * @param queryType the query type of the browse
     *
     * @return reference to a table browse metadata function
     */
    @Override
    public TablesBrowse tablesBrowse(SchemaPath schemaPath, BrowseQueryType.EQueryType queryType) {

        String parentCatalogName = schemaPath.parentCatalogName();
        String parentSchemaName = schemaPath.parentSchemaName();

        BrowseFunction m_browseFunction = new BrowseFunction(BrowseMetadataFunction.EBrowseFunctionType.tablesBrowse,
                parentCatalogName, parentSchemaName, null, queryType);

        return m_browseFunction;
    }

    /**
     * create a views browse metadata function that will define browsing the
     * view names in a data source.
     *
     * @param schemaPath the parent catalog / schema names path.
     * @param queryType the query type of the browse
     *
     * @return reference to a view browse metadata function
     */
    @Override
    public ViewsBrowse viewsBrowse(SchemaPath schemaPath, BrowseQueryType.EQueryType queryType) {

        String parentCatalogName = schemaPath.parentCatalogName();
        String parentSchemaName = schemaPath.parentSchemaName();

        BrowseFunction m_browseFunction = new BrowseFunction(BrowseMetadataFunction.EBrowseFunctionType.viewsBrowse,
                parentCatalogName, parentSchemaName, null, queryType);

        return m_browseFunction;
    }

    /**
     * create a browse metadata request that will define the parameters of
     * a metadata browse request execution.
     *
     * @param browseFunction the browse function to be performed
     * @param dataSource the source of the metadata to be browsed
     *
     * @return reference to a 'fully formed' browse metadata request
     */
    @Override
    public BrowseMetadataRequest browseMetadataRequest(BrowseMetadataFunction browseFunction,
            MetadataSource dataSource) {

        return new BrowseRequest(browseFunction, dataSource);
    }

    /**
     * creates a browse metadata request from an xml request element. The
     * metadata source child becomes the data source, any other child the
     * browse function.
     *
     * @param requestElem an xml dom document node containing the root of
     * the browse request
     *
     * @return a reference to a newly created browse metadata request
     */
    @Override
    public BrowseMetadataRequest browseMetadataRequest(Element requestElem) {

        // Both stay null if the request element has no matching child, and the null values are
        // passed on to the request as they are.
        MetadataSource dataSource = null;
        BrowseFunction browseFunction = null;

        Iterator<Element> elementIter = requestElem.elementIterator();
        while (elementIter.hasNext()) {

            Element currentChildElem = elementIter.next();

            String tagName = currentChildElem.getName();
            // Every child that is not metadataSource is taken as the browse function. With several
            // such children, only the last one is kept and the earlier ones are dropped.
            if ("metadataSource".equals(tagName)) {

                dataSource = new DataSourceElem(currentChildElem);

            } else {
                browseFunction = new BrowseFunction(currentChildElem);
            }
        }

        // Delegates to the two-argument overload, so both request factories build the same
        // BrowseRequest type.
        return browseMetadataRequest(browseFunction, dataSource);
    }

    /**
     * reads a browse 'result' from an xml input stream. Invokes the callback
     * once for each db object encountered in the stream
     *
     * @param modelStream an inputstream containing the document node for the
     * browse metadata result document.
     * @param browsedObjectHandler the handler that will handle the xml events
     * generated by the content handler
     *
     * @throws SAXException
     * @throws IOException
     * @throws javax.xml.parsers.ParserConfigurationException
     */
    @Override
    public void readBrowseMetadataResult(InputStream modelStream,
            BrowsedObjectHandler browsedObjectHandler) throws SAXException,
            IOException, ParserConfigurationException {


        // The content handler turns SAX events into per-object callbacks on the supplied handler.
        // The reader drives it over the whole stream.
        XmlContentHandler browseResultContentHandler = new BrowsedObjectsContentHandler(browsedObjectHandler);
        XmlReader reader = new XmlReader(browseResultContentHandler);

        reader.read(modelStream);
        // done() is called only after the whole stream was read. If read throws, the exception
        // propagates and done() is never called.
        browsedObjectHandler.done();
    }

    /**
     * creates a ColumnParentPath containing the column's parent path
     * information. This is supplied for use by the toolkit clients.
     *
     * @param schemaName the parent schema name. If null or empty then it
     * will be ignored.
     * @param tableViewName the parent table/view name. If null or empty
     * then it will be ignored.
     *
     * @return reference to a column path
     */
    @Override
    public ColumnParentPath columnParentPath(String schemaName, String tableViewName) {

        // The first constructor argument is always null here, and the catalog slot is also null,
        // so this path is scoped by schema and table/view only.
        return new BrowseObjectPath(null, null, schemaName, tableViewName);
    }

    /**
     * creates a ColumnParentPath containing the column's parent path
     * information. This is supplied for use by the toolkit clients.
     *
     * @param catalogName the parent catalog name. If null or empty then it
     * will be ignored.
     * @param schemaName the parent schema name. If null or empty then it
     * will be ignored.
     * @param tableViewName the parent table/view name. If null or empty
     * then it will be ignored.
     *
     * @return reference to a column path
     */
    @Override
    public ColumnParentPath columnParentPath(String catalogName, String schemaName, String tableViewName) {

        // Same as the two-argument overload, but the catalog slot is filled as well.
        return new BrowseObjectPath(null, catalogName, schemaName, tableViewName);
    }

    /**
     * creates a SchemaParentPath containing the schemas parent path
     * information.
     *
     * @return reference to a schema parent path
     */
    @Override
    public SchemaPath schemaParentPath() {

        // Uses the three-argument constructor, unlike the other path factories, and passes no
        // names, giving an unscoped path. The returned type is SchemaPath, so it can also feed
        // schema-level browses.
        return new BrowseObjectPath(null, null, null);
    }

    /**
     * creates a SchemaParentPath containing the schemas parent path
     * information.
     *
     * @param catalogName the parent catalog name. If null or empty then it
     * will be ignored.
     *
     * @return reference to a schema parent path
     */
    @Override
    public SchemaPath schemaParentPath(String catalogName) {

        // Only the catalog slot is set, so the schema and table/view levels stay unscoped.
        return new BrowseObjectPath(null, catalogName, null, null);
    }

    /**
     *
     * @param requestElem request xml document for an import metadata request
     *
     * @return an import metadata request
     */
    @Override
    public ImportMetadataRequest importMetadataRequest(Element requestElem) {

        // Looked up first so that a request without a metadataSource child still gets a source
        // object. element() returns null when the child is absent, and that null is handed to
        // DataSourceElem.
        Element dataSourceElem = requestElem.element("metadataSource");
        MetadataSource dataSource = new DataSourceElem(dataSourceElem);

        // Stays null when the request has no metadataObjectSelections child, and is passed to the
        // ImportRequest as null.
        MetadataObjectSelections databaseObjectSelections = null;

        ImportFunctionChain extractionFunctionChain = new ImportFunctionChain();

        Iterator<Element> requestElementChildrenIter = requestElem.elementIterator();
        while (requestElementChildrenIter.hasNext()) {

            Element currentChildElem = requestElementChildrenIter.next();

            String tagName = currentChildElem.getName();
            // Children are handled in document order. Import functions are therefore added to the
            // chain in the order their elements appear, which makes the XML order the import
            // order.
            if ("metadataObjectSelections".equals(tagName)) {
                databaseObjectSelections = new ObjectSelectionsDomFactory(currentChildElem);

            } else if ("metadataSource".equals(tagName)) {
                // Recreates the source from the same child already found above. If several
                // metadataSource children exist, the last one wins over the first.
                dataSource = new DataSourceElem(currentChildElem);

            } else {
                // any other child element names an import function type
                ImportMetadataFunction.EImportFunctionType extractionFunctionType = ImportMetadataFunction.EImportFunctionType.valueOf(tagName);

                // Resolves to this instance, so these calls go to this class's own import function
                // factories.
                MetadataImportToolkit extractionApi = importToolkit();
                switch (extractionFunctionType) {
                    case importTables: {

                        TablesImport tablesImport = extractionApi.tablesImport();
                        extractionFunctionChain.addTablesImport(tablesImport);

                        break;
                    }
                    case importViews: {
                        ViewsImport viewsImport = extractionApi.viewsImport();
                        extractionFunctionChain.addViewsImport(viewsImport);

                        break;
                    }
                    case importColumns:
                        extractionFunctionChain.addColumnsImport(extractionApi.columnsImport());

                        break;
                    case importUniqueKeys:
                        extractionFunctionChain.addUniqueKeysImport(extractionApi.uniqueKeysImport());

                        break;
                    case importForeignKeys:
                        extractionFunctionChain.addForeignKeysImport(extractionApi.foreignKeysImport());

                        break;
                    case importSynonyms:
                        extractionFunctionChain.addSynonymsImport(extractionApi.synonymsImport());

                        break;
                    case importIndexes:
                        extractionFunctionChain.addIndexesImport(extractionApi.indexesImport());

                        break;
                    case importRoutines:
                        extractionFunctionChain.addRoutinesImport(extractionApi.routinesImport());

                        break;
                    case importFunctions:
                        extractionFunctionChain.addFunctionsImport(extractionApi.functionsImport());

                        break;
                    case importProcedures:
                        extractionFunctionChain.addProceduresImport(extractionApi.proceduresImport());

                        break;
                    case importRoutineArguments:
                        extractionFunctionChain.addRoutineArgumentsImport(extractionApi.routineArgumentsImport());

                        break;

                }
            }
        }

        return new ImportRequest(extractionFunctionChain, dataSource, databaseObjectSelections);
    }

    @Override
    public MetadataObjectSelections metadataObjectSelections() {

      // A new, empty selections element with a fresh attribute group is created on each call.
      // Callers never share an instance.
      return new SelectionsElem("metadataObjectSelections", new RelmdAttributeGroup());
    }

    @Override
    public MetadataSourceToolkit metadataSourceToolkit() {
        // This class implements every toolkit interface, so each toolkit accessor returns this
        // same instance.
        return this;
    }

    @Override
    public MetadataBrowseToolkit browseToolkit() {
        return this;
    }

    @Override
    public MetadataImportToolkit importToolkit() {
        return this;
    }

    @Override
    public MetadataObjectPathsToolkit objectPathsToolkit() {
        return this;
    }

    @Override
    public MetadataObjectSelectionsToolkit objectSelectionsToolkit() {
        return this;
    }

    @Override
    public MetadataSourceToolkit sourceToolkit() {
        return this;
    }

    @Override
    public MetadataLoader metadataLoader() {

        // A new builder is returned on each call, because a builder holds the state of the model
        // it loads.
        return new ModelBuilder();
    }

    @Override
    public MetadataToolkit metadataToolkit() {

        return this;
    }

    @Override
    public XmlApiToolkit xmlApiToolkit() {

        return this;
    }

    @Override
    public VendorToolkit vendorToolkit() {

        return this;
    }

    @Override
    public SessionToolkit sessionToolkit() {

        return this;
    }



    @Override
    public SessionQueryRules caseSensitivitySessionQueryRules(final CaseSensitivityRules.EStorage eStorage) {

        // Conversion is always sql; only the storage value varies with the argument.
        CaseSensitivityRules caseSensitivity = new CaseSensitivityRules() {

            @Override
            public CaseSensitivityRules.EStorage storage() {
                return eStorage;
            }

            @Override
            public CaseSensitivityRules.EConversionType conversionType() {
                return CaseSensitivityRules.EConversionType.sql;
            }

        };

        SessionQueryRules databaseAccessRules = new SessionQueryRules() {

            @Override
            public CaseSensitivityRules caseSensitivityRules() {
                return caseSensitivity;
            }

            @Override
            public CatalogGranularityRules catalogGranularityRules() {
                // Only case sensitivity is defined by these rules. Catalog granularity, default
                // schema and code page rules are null, so callers must check for null before use.
                return null;
            }

            @Override
            public DefaultCatalogSchemaQueryRules defaultCatalogSchemaQueryRules() {
                return null;
            }

            @Override
            public Boolean hasCatalogGranularityRules() {
                // These return a Boolean null, not false. Unboxing the result directly throws
                // NullPointerException.
                return null;
            }

            @Override
            public Boolean hasDefaultSchemaQueryRules() {
                return null;
            }

            @Override
            public Database.ECatalogSupport catalogSupport() {
                // Catalogs are always reported as unsupported by these rules.
                return Database.ECatalogSupport.catalogsNotSupported;
            }

            @Override
            public CodePageRules codePageRules() {
                return null;
            }
        };

        return databaseAccessRules;
    }

    @Override
    public DatabaseAccessRules caseSensitivityDatabaseAccessRules(final CaseSensitivity.EStorage eStorage) {
        DatabaseAccessRules databaseAccessRules = new DatabaseAccessRules() {
            @Override
            public CaseSensitivity caseSensitivity() {
                // A new CaseSensitivity object is created on each call, and each one reports the
                // captured storage value.
                CaseSensitivity caseSensitivity = new CaseSensitivity() {
                    @Override
                    public CaseSensitivity.EStorage storage() {
                        return eStorage;
                    }
                };

                return caseSensitivity;
            }

            @Override
            public CatalogSetupRules catalogSetupRules() {

                // A new CatalogSetupRules object is returned on each call, but both its retrieval
                // and its set are null.
                return new CatalogSetupRules() {

                    @Override
                    public CatalogRetrieval catalogRetrieval() {
                        return null;
                    }

                    @Override
                    public CatalogSet catalogSet() {
                        return null;
                    }
                };
            }
        };

        return databaseAccessRules;
    }

}

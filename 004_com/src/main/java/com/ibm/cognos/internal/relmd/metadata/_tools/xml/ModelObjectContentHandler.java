/*
 * Turns a stream of XML element callbacks describing relational metadata into schema objects and
 * passes them to a MetadataObjectHandler, optionally pruning them by import-source selections.
 * elementBegin builds one object per tag and attaches child elements to the table, view, key,
 * index, routine or signature currently held in fields. Columns, keys, indexes, signatures and
 * arguments are all attached this way. elementEnd hands finished tables, views and routines to the
 * handler and clears those trackers. When the filter finds an import source for a database,
 * selection state is narrowed from database to catalog to schema, and checkObjectSelectionsFilter
 * judges each table, view, synonym and routine against the element rule. For such databases the
 * containing database, catalog and schema are reported lazily through issueHandleSchema. The code
 * relies on begin and end calls arriving in document order and properly nested.
 */
package com.ibm.cognos.internal.relmd.metadata._tools.xml;

import com.ibm.cognos.internal.relmd.metadata.RelationalMetadataElem;
import com.ibm.cognos.internal.relmd.metadata._schema.CatalogElem;
import com.ibm.cognos.internal.relmd.metadata._schema.ColumnElem;
import com.ibm.cognos.internal.relmd.metadata._schema.ColumnRefElement;
import com.ibm.cognos.internal.relmd.metadata._schema.DatabaseElem;
import com.ibm.cognos.internal.relmd.metadata._schema.ForeignKeyElem;
import com.ibm.cognos.internal.relmd.metadata._schema.IndexElem;
import com.ibm.cognos.internal.relmd.metadata._schema.IndexedColumnRefElem;
import com.ibm.cognos.internal.relmd.metadata._schema.RoutineArgumentElem;
import com.ibm.cognos.internal.relmd.metadata._schema.RoutineArgumentNestingAdapterElem;
import com.ibm.cognos.internal.relmd.metadata._schema.RoutineElem;
import com.ibm.cognos.internal.relmd.metadata._schema.RoutineSignatureElem;
import com.ibm.cognos.internal.relmd.metadata._schema.SchemaElem;
import com.ibm.cognos.internal.relmd.metadata._schema.SynonymElem;
import com.ibm.cognos.internal.relmd.metadata._schema.TableElem;
import com.ibm.cognos.internal.relmd.metadata._schema.TableParameterElem;
import com.ibm.cognos.internal.relmd.metadata._schema.UniqueKeyElem;
import com.ibm.cognos.internal.relmd.metadata._schema.ViewElem;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.XmlContentHandler;
import com.ibm.cognos.relmd.metadata.Metadata;
import com.ibm.norbevia.relmd.metadata._schema.Catalog;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema.Synonym;
import com.ibm.norbevia.relmd.metadata._schema.Table;
import com.ibm.norbevia.relmd.metadata._schema.View;
import com.ibm.norbevia.relmd.metadata._schema._handlers.MetadataObjectHandler;
import com.ibm.norbevia.relmd.metadata._schema.elements.Argument;
import com.ibm.norbevia.relmd.metadata._schema.elements.Column;
import com.ibm.norbevia.relmd.metadata._schema.elements.ForeignKey;
import com.ibm.norbevia.relmd.metadata._schema.elements.Index;
import com.ibm.norbevia.relmd.metadata._schema.elements.NestedArgument;
import com.ibm.norbevia.relmd.metadata._schema.elements.Signature;
import com.ibm.norbevia.relmd.metadata._schema.elements.TableParameter;
import com.ibm.norbevia.relmd.metadata._schema.elements.UniqueKey;
import com.ibm.norbevia.relmd.metadata._schema.properties.ColumnContainer;
import com.ibm.norbevia.relmd.metadata._schema.properties.ExportedColumnRef;
import com.ibm.norbevia.relmd.metadata._schema.properties.IndexedColumnRef;
import com.ibm.norbevia.relmd.metadata._schema.properties.Referenceable;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.norbevia.relmd.metadata._schema.properties.RoutineArgumentBase;
import com.ibm.norbevia.relmd.metadata._schema.properties.UniqueKeyColumnRef;
import com.ibm.norbevia.relmd.metadata._tools.xml.MetadataSourceSelectionsFilter;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.MetadataSourceSelections;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.CatalogSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SchemaSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SchemaSelectionsContainer;

import java.util.Collection;
import java.util.Stack;

public class ModelObjectContentHandler  implements XmlContentHandler
{
    
    // local trackers for actual schema objects, in the current context...        
    private UniqueKeyElem                   m_uniqueKey;
    private ForeignKeyElem                  m_foreignKey;
    private IndexElem                       m_index;
    private RoutineSignatureElem            m_routineSignature;
    /**
     * Holds the open argument and nestedArgument elements with the innermost on top; each begin of
     * either tag pushes and each matching end pops, so with well-nested input peek yields the
     * parent of a new nestedArgument.
     */
    private Stack<RoutineArgumentBase>      m_routineArgumentStack = new Stack<RoutineArgumentBase>();
    
    private Table                           m_table;
    /**
     * Whichever table or view is currently open; columns and input parameters are added here,
     * while unique keys, foreign keys and indexes go to m_table only.
     */
    private ColumnContainer                 m_tabular;
    private View                            m_view;

    /**
     * Selections of the import source matched for the current database; while null, no filtering
     * applies and every object is reported directly.
     */
    private MetadataObjectSelections        m_objectSelectionsFilter = null;
    private Database                        m_database;
    
    /**
     * Source of schema selections for the next schema: the whole database selection, a catalog
     * selection, or null, in which case schemas are reported at once without a lookup.
     */
    private SchemaSelectionsContainer       m_currentSchemaContainerSelection;
    /**
     * Selection matching the current schema, or null when the schema is not listed, which makes
     * checkObjectSelectionsFilter accept every object of that schema.
     */
    private SchemaSelection                 m_currentSchemaSelection;    
    private final MetadataObjectHandler     m_modelObjectHandler;
    private MetadataSourceSelections        m_currentImportSource;
    
    /**
     * True once issueHandleSchema has reported the containers of the current schema; cleared at
     * each schema begin that has a selection container.
     */
    private boolean                         m_currentSchemaSelectionHandled = false;
    private MetadataSourceSelectionsFilter  m_filter = null;
    /**
     * Gives listed table selections their meaning: accept keeps only listed objects, reject drops
     * listed objects.
     */
    private final EElementRule              m_elementRule;
    private Catalog                         m_currentCatalog;
    private SchemaElem                      m_currentSchema;
    private RoutineElem                     m_routine;
    
    
    /**
     * filter may be null, which turns off all selection handling; the element rule and handler are
     * kept for the handler's whole life.
     */
    public ModelObjectContentHandler(final MetadataSourceSelectionsFilter filter, final EElementRule elementRule, final MetadataObjectHandler modelObjectHandler)
    {
        m_elementRule = elementRule;
        m_modelObjectHandler           = modelObjectHandler;
        m_currentImportSource          = null;
        m_filter                       = filter;      
    }    
    
    /**
     * Builds the object for tagName and either reports it, keeps it as the current context, or
     * attaches it to the enclosing object; the result is reject only for a table, view, synonym or
     * routine that the selections exclude.
     */
    @Override
    public EElementRule elementBegin(final String tagName, final XmlAttributeGroup attributeGroup)
    {
        EElementRule status = EElementRule.accept;
        if (EElementRule.accept.equals(status))
        {
            if ("relationalMetadata".equals(tagName))
            {
                // The root element is reported straight away, before any database it contains.
                final Metadata model = new RelationalMetadataElem(attributeGroup);
                m_modelObjectHandler.handleMetadata(model);
            }
            else if ("database".equals(tagName))
            {
            
                m_database = new DatabaseElem(attributeGroup);
                // Without a filter or a matching import source the database is reported at once;
                // otherwise its report waits for issueHandleSchema so that databases with nothing
                // selected are never reported.
                if (null == m_filter) {
                    m_modelObjectHandler.handleDatabase(m_database);
                } else {
                    
                    // Selection state left by an earlier database is cleared first, so a database
                    // without an import source cannot inherit it.
                    m_objectSelectionsFilter = null;
                    m_currentSchemaContainerSelection 
                                             = null;
                    m_currentSchemaSelection = null;
                    m_currentImportSource    = m_filter.findImportSource(m_database);
                    if (null != m_currentImportSource) {
                        m_objectSelectionsFilter = m_currentImportSource.metadataSelections();
                        m_currentSchemaContainerSelection = 
                                                 m_objectSelectionsFilter;
                    } else {
                        m_modelObjectHandler.handleDatabase(m_database);
                    }
                }
            } 
            else if ("catalog".equals(tagName))
            {
                m_currentCatalog = new CatalogElem(attributeGroup);
                // Without selections the catalog is reported immediately; with selections its
                // report is deferred to issueHandleSchema.
                if (null == m_objectSelectionsFilter) {
                    m_modelObjectHandler.handleCatalog(m_currentCatalog);
                } else {
                    m_currentSchemaContainerSelection = null;
                    m_currentSchemaSelection = null;
                    ReferenceableSet<CatalogSelection> selectedCatalogCollection =
                                    m_objectSelectionsFilter.catalogSelections().selectedObjects();
                    // With no catalog selections the container stays null, so schemas under this
                    // catalog are reported directly; a catalog that is not listed also leaves it
                    // null, as find is treated as returning null when nothing matches.
                    if (selectedCatalogCollection.size() > 0)
                        m_currentSchemaContainerSelection = selectedCatalogCollection.find(m_currentCatalog);    // find catalog in model catalog selections
                } 
            } 
            else if ("schema".equals(tagName)) {
                
                    m_currentSchema = new SchemaElem(attributeGroup);
                    if (null == m_currentSchemaContainerSelection) {
                                        m_modelObjectHandler.handleSchema(m_currentSchema);
                    } else {
                        // Clearing the flag lets issueHandleSchema report database, catalog and
                        // this schema again before this schema's first accepted object.
                        m_currentSchemaSelectionHandled = false;
                        ReferenceableSet<SchemaSelection> schemaSelections = m_currentSchemaContainerSelection.schemaSelections().selectedObjects();
                        // A null result means this schema is not listed, and
                        // checkObjectSelectionsFilter then accepts all of its objects.
                        m_currentSchemaSelection = schemaSelections.find(m_currentSchema);              
                    }                    
            } 
            else if ("table".equals(tagName)) {

                final Table table = new TableElem(tagName, attributeGroup);                
                if (null == m_objectSelectionsFilter) {
                    m_table     = table;
                    m_tabular   = m_table; 
                } else {
                    status = checkObjectSelectionsFilter(table);
                    if (!EElementRule.reject.equals(status))
                    {
                        // Containers are reported before the table is stored, so the handler sees
                        // database, catalog and schema ahead of the table that ends later.
                        issueHandleSchema();
                        m_table     = table;
                        m_tabular   = m_table; 
                    }
                }
            } 
            else if ("view".equals(tagName)) {
                
                final View view = new ViewElem(tagName, attributeGroup);
                if (null == m_objectSelectionsFilter) {
                    m_view      = view;
                    m_tabular   = m_view;
                } else {
                    status = checkObjectSelectionsFilter(view);
                    if (!EElementRule.reject.equals(status))
                    {
                        issueHandleSchema();
                        m_view      = view;
                        m_tabular   = m_view; 
                    }
                }                
            } 
            else if ("synonym".equals(tagName)) {

                // Synonyms carry no child elements tracked here, so they are reported at their
                // begin tag instead of at their end tag.
                final Synonym synonym = new SynonymElem(attributeGroup);
                if (null == m_objectSelectionsFilter) {
                    m_modelObjectHandler.handleSynonym(synonym);
                } else {
                    status = checkObjectSelectionsFilter(synonym);
                    if (!EElementRule.reject.equals(status))
                    {
                        issueHandleSchema();
                        m_modelObjectHandler.handleSynonym(synonym);
                    }
                }                
            } 
            else if ("storedProcedure".equals(tagName)) {

                // Stored procedures and user-defined functions share the m_routine tracker;
                // signatures inside attach to it, and the matching end tag reports it.
                final RoutineElem routine = new RoutineElem(tagName,attributeGroup);
                if (null == m_objectSelectionsFilter) {
                       m_routine = routine;
                } else {
                    status = checkObjectSelectionsFilter(routine);
                    if (!EElementRule.reject.equals(status))
                    {
                        issueHandleSchema();
                        m_routine = routine;
                    }
                }                
            } 
            else if ("userDefinedFunction".equals(tagName))   {

                final RoutineElem routine = new RoutineElem(tagName, attributeGroup);
                if (null == m_objectSelectionsFilter) {
                    m_routine = routine;
                    
                } else {
                    status = checkObjectSelectionsFilter(routine);
                    if (!EElementRule.reject.equals(status))
                    {
                        issueHandleSchema();
                        m_routine = routine;
                    }     
                }         
            } 
            else if ("column".equals(tagName))
            {
                // A column needs an open table or view in m_tabular; before any table or view, or
                // after a view ends, m_tabular is null and this call fails.
                final Column column = new ColumnElem(attributeGroup);
                Collection<Column> columns = m_tabular.columnsSet();
                columns.add(column);
            } 
            else if ("inputParameter".equals(tagName)) 
            {
                final TableParameter param = new TableParameterElem(attributeGroup);
                Collection<TableParameter> tParameters = 
                                m_tabular.tableParametersSet();
                tParameters.add(param); 
            }            
            else if ("uniqueKey".equals(tagName))
            {
                m_uniqueKey = new UniqueKeyElem(attributeGroup);
                // Unique keys, foreign keys and indexes attach to m_table, so they are only valid
                // inside a table element.
                Collection<UniqueKey> uniqueKeys = m_table.uniqueKeysSet();
                uniqueKeys.add(m_uniqueKey);
            } 
            else if ("uniqueKeyColumnRef".equals(tagName))
            {
                final UniqueKeyColumnRef uniqueKeyColumnRef = new ColumnRefElement(tagName, attributeGroup);
                // Requires an enclosing uniqueKey element, since m_uniqueKey is set at its begin
                // and cleared at its end.
                m_uniqueKey.uniqueKeyColumnRefsCollection().add(uniqueKeyColumnRef);
            } 
            else if ("foreignKey".equals(tagName))
            {
                m_foreignKey = new ForeignKeyElem(attributeGroup);
                Collection<ForeignKey> foreignKeys = m_table.foreignKeysCollection();
                foreignKeys.add(m_foreignKey);
            } 
            else if ("exportedColumnRef".equals(tagName))
            {
                final ExportedColumnRef exportedColumnRef = new ColumnRefElement(tagName, attributeGroup);
                // Requires an enclosing foreignKey element, whose tracker is cleared when that key
                // ends.
                m_foreignKey.exportedColumnRefsCollection().add(exportedColumnRef);
            } 
            else if ("index".equals(tagName))
            {
                m_index = new IndexElem(attributeGroup);
                Collection<Index> indexes = m_table.indexesCollection();
                indexes.add(m_index);
            } 
            else if ("indexedColumnRef".equals(tagName))
            {
                final IndexedColumnRef indexedColumnRef = new IndexedColumnRefElem(attributeGroup);
                // Requires an enclosing index element, whose tracker is cleared when that index
                // ends.
                m_index.indexedColumnRefsCollection().add(indexedColumnRef);                
            }            
            else if ("signature".equals(tagName))
            {
                m_routineSignature =                 
                    new RoutineSignatureElem();
                // A signature attaches to the routine opened by storedProcedure or
                // userDefinedFunction, so it must appear inside one of them.
                Collection<Signature> routineSignatureCollection = m_routine.routineSignaturesCollection();
                routineSignatureCollection.add(m_routineSignature);
            } 
            else if ("argument".equals(tagName))
            {
                final Argument routineArgument =
                                new RoutineArgumentElem(attributeGroup);
                
                // add routine argument to collection
                Collection<Argument> routineArgumentCollection = 
                                m_routineSignature.routineArgumentsCollection();
                // Arguments of a signature go into its collection directly; only their nested
                // arguments use the stack for placement.
                routineArgumentCollection.add(routineArgument);
                
                // push routine argument to nesting stack
                m_routineArgumentStack.push(routineArgument);
            } 
            else if ("nestedArgument".equals(tagName))
            {
                // The nested argument is wrapped in an adapter so it can be stored as a
                // NestedArgument under its parent.
                final Argument routineArgument = new RoutineArgumentElem(attributeGroup);
                final NestedArgument nestedRoutineArgument =
                                new RoutineArgumentNestingAdapterElem(routineArgument);
                
                // add nested routine argument to collection in nested routine argument parent
                final RoutineArgumentBase nestedRoutineArgumentParent = m_routineArgumentStack.peek();
                Collection<NestedArgument> nestedRoutineArgumentCollection = 
                                nestedRoutineArgumentParent.nestedArgumentsCollection(); 
                nestedRoutineArgumentCollection.add(nestedRoutineArgument);

                // push nested routine argument to nesting stack
                m_routineArgumentStack.push(nestedRoutineArgument);                
            }
        }  
        // Accept is returned for every tag other than an excluded filtered object, including tags
        // this method does not recognise.
        return status;        
    }

    /**
     * Reports the current database, catalog and schema to the handler once per selected schema.
     */
    private void issueHandleSchema()
    {
        // Runs only for databases with a matching import source and at most once per schema; if
        // schemas S1 and S2 of one database both have selection containers and accepted tables,
        // handleDatabase is called twice, once before each schema's first accepted object.
        if ((null != m_currentImportSource) && !m_currentSchemaSelectionHandled)
        {
            m_modelObjectHandler.handleDatabase(m_database);
            // A catalog level may be absent, so the catalog is reported only when one has been
            // seen.
            if (null != m_currentCatalog)
                m_modelObjectHandler.handleCatalog(m_currentCatalog);
            m_modelObjectHandler.handleSchema(m_currentSchema);
            m_currentSchemaSelectionHandled = true;  // prevent that current schema selection get handled twice
        }
    }

    /**
     * Decides whether an object (i.e. table) is accepted, based on the table selections
     * of the current schema selection and the element rule.
     * @param objectRef
     * @return accept or reject
     */
    private EElementRule checkObjectSelectionsFilter(final Referenceable objectRef) {
        
        // Without a current schema selection every object is accepted.
        EElementRule tempstatus = EElementRule.accept;
        Referenceable foundObjectSelection = null;
        if (null != m_currentSchemaSelection) {
            final ReferenceableSet<? extends Referenceable> selectionCollection = 
                    m_currentSchemaSelection.tableSelections().selectedObjects();
            // With rule accept and selections {ORDERS}, table ORDERS is accepted and CUSTOMERS
            // rejected; with rule reject and the same selections the two results swap.
            if (selectionCollection.size() > 0) {
                 final String objectName = objectRef.objectName();
                 // Lookup is by objectName only, and views, synonyms and routines are looked up in
                 // the same table selections as tables.
                 foundObjectSelection = selectionCollection.find(objectName);
                 if ( (EElementRule.accept.equals(m_elementRule) && null== foundObjectSelection)     // if selection rule and not found
                   || (EElementRule.reject.equals(m_elementRule) && null != foundObjectSelection))   // OR if deselection rule and found
                        tempstatus = EElementRule.reject;    // reject current element
            } else {    // no selections here
                // An empty list under the accept rule selects nothing, so every object is
                // rejected; under the reject rule nothing is excluded, so every object is
                // accepted.
                tempstatus =  EElementRule.accept.equals(m_elementRule) ?      // reverse status to current selection rule
                                    EElementRule.reject : EElementRule.accept;
            }
        }
        return tempstatus;
    }

    /**
     * Finishes the element named tagName: reports completed tables, views and routines, clears
     * per-element trackers, pops argument nesting, and signals completion at the root's end.
     */
    @Override
    public void elementEnd(String tagName)
    {
        if ("table".equals(tagName))
        {                
            // The table is reported only at its end tag, after its columns, parameters, keys and
            // indexes have been attached.
            m_modelObjectHandler.handleTable(m_table);
        } 
        else if ("view".equals(tagName))
        {
            m_modelObjectHandler.handleView(m_view);                
            // Clearing m_tabular means a column or input parameter after this view and before the
            // next table or view has no container.
            m_tabular = null; 
        } 
        else if ("uniqueKey".equals(tagName))
        {
            m_uniqueKey = null;                
        } 
        else if ("foreignKey".equals(tagName))
        {
            m_foreignKey = null;                
        } 
        else if ("index".equals(tagName))   
        {
            m_index = null;                
        } 
        else if ("storedProcedure".equals(tagName))
        {
            m_modelObjectHandler.handleStoredProcedure(m_routine);
            // Cleared so a later signature cannot attach to a routine that has already been
            // reported.
            m_routine = null;
        } 
        else if ("userDefinedFunction".equals(tagName))
        {
            m_modelObjectHandler.handleUserDefinedFunction(m_routine);
            m_routine = null;
        }         
        else if ("signature".equals(tagName))
        {
            m_routineSignature = null;
        }         
        else if ("argument".equals(tagName) || 
                "nestedArgument".equals(tagName))
            m_routineArgumentStack.pop();                   
        else if ("database".equals(tagName))
            m_database = null;
        else if ("relationalMetadata".equals(tagName)) 
        {
            // Tells the handler that the whole document has been read.
            m_modelObjectHandler.done();                    
        }         
        
    }

    /**
     * Element text is ignored; every value is taken from attributes.
     */
    @Override
    public void elementText(String text)
    {
        // not used
    }

}

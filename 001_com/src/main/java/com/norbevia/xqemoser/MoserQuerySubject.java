/*
 * Models one query subject of a metadata module: its query items, embedded and security filters,
 * determinants, reference names, source query subjects and preferred joins, filled through setters
 * and add methods and read through the IQuerySubject interface. The read methods for filters and
 * query items copy the local list and then let the parent module's metadata connection append
 * further entries, so results can hold more than was added here. SQL generation delegates to
 * MoserSQLASTGenerator and then binds any native SQL nodes to a named data source. Reference
 * lookup and getOrCreateQueryItem depend on the parent module, so setParentModule must run before
 * them.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.parser.ParseException;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IColumnDependency;
import com.norbevia.xqe.metadata.IDeterminant;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.IProcParameter;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.MetadataBindingException;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.IContextable;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.source.DatasourceSource;
import com.norbevia.xqe.source.ISource;
import com.norbevia.xqe.transformation.relational.binding.SQLBinderUtil;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.ibm.json.java.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class MoserQuerySubject extends MoserBaseMetadata implements IQuerySubject, IContextable {
    
    /**
     * Scopes that getReferencedMetadata hands unchanged to
     * MoserModuleUtil.getReferencedMetadataInQuerySubject; the arrays below are preset
     * combinations of them.
     */
    public static enum SearchScope {
        MODULE, QUERYSUBJECT, SOURCE_QUERYSUBJECT
    }
    
    public static final SearchScope[] ONLY_IN_QUERYSUBJECT = {
        SearchScope.QUERYSUBJECT
    };
    
    public static final SearchScope[] QUERYSUBJECT_AND_SOURCE_QUERYSUBJECT = {
        SearchScope.QUERYSUBJECT, SearchScope.SOURCE_QUERYSUBJECT
    };
    
    public static final SearchScope[] QUERYSUBJECT_AND_MODULE = {
        SearchScope.QUERYSUBJECT, SearchScope.MODULE
    };

    /**
     * Returned by both getID and getUniqueID, and used as the prefix of the unique ID of every
     * item made by getOrCreateQueryItem.
     */
    protected String uniqueId; 
    /**
     * Base name to which UniqueNameGenerator appends the name of each generated query item.
     */
    protected String v5UniqueName;

    protected QuerySubjectUsageEnum usage = QuerySubjectUsageEnum.AUTOMATIC;  
    protected String generateSQL = "asView";

    protected String definitionType; 

    /**
     * Stays null until setInvolvedInJoins is called, and getInvolvedInJoins returns that null.
     */
    protected Boolean involvedInJoins;
    
    protected QuerySubjectTypeEnum querySubjectType;
    
    /**
     * Holds only the items added to this object; getQueryItemsAndMeasures copies it and then
     * appends the items supplied by the module connection.
     */
    protected ArrayList<MoserQueryItem> queryItems = new ArrayList<MoserQueryItem>();   
    
    protected ArrayList<IEmbeddedFilter> embeddedFilters = new ArrayList<IEmbeddedFilter>();
    protected ArrayList<IEmbeddedFilter> securityFilters = new ArrayList<IEmbeddedFilter>();
    protected ArrayList<IDeterminant> determinants = new ArrayList<IDeterminant>();
    
    protected String sqlText;  

    /**
     * Sorted set, so getUniqueName returns the lowest entry in natural string order; null until a
     * non-empty array is given or after setRefs(null).
     */
    protected TreeSet<String> refs;
    protected TreeSet<String> originalRefs;

    /**
     * A stored exception that throwIfError rethrows; it is not thrown when it is set.
     */
    protected XQERuntimeException error = null;
    
    protected String label;
    
    protected List<IQuerySubject> sourceQuerySubjects = new ArrayList<IQuerySubject>();
    protected Set<IRelationship> preferredJoins = new HashSet<IRelationship>();
    /**
     * No method in this class assigns it; while it is null, the dummy-join methods return null or
     * an empty set.
     */
    protected MoserItemNormalization itemNormalization = null;
          
    protected Map<String,Object> properties = new HashMap<String,Object>();
        
    protected MoserModule parentModule;
    protected MoserDataSource parentDataSource;
    
    protected QsClassifierType type = QsClassifierType.QUERY_SUBJECT;
    protected String dataCacheExpiry = "automatic";
        
    /**
     * Created lazily by addSourceQuerySubjectsForBinding; getTypeInSQLSource only reads it when it
     * holds exactly one entry.
     */
    protected List<MoserQuerySubject> sourceQSforBinding = null;  
    
    /**
     * When set, getSource builds its source from this name and bindCMDataSourceNativeSQL binds
     * native SQL nodes to it; while null, both fall back or skip.
     */
    protected String cmDataSourceName;
    
    protected ArrayList<MoserQueryItemFolder>  queryItemFolders = new ArrayList<MoserQueryItemFolder>();
    protected ArrayList<MoserCalculation> calculations = new ArrayList<MoserCalculation>();
    
    protected SelectListControl selectListControl = SelectListControl.AUTOMATIC;
    
    private boolean isDynamicMiniQS;
    private boolean isDynamicSQS = false;

    /**
     * Fixes the object type to QUERY_SUBJECT after the base constructor runs, whichever
     * constructor is used.
     */
    public MoserQuerySubject(long id, String n, int location) {
        super(id, n, location);
        this.objectType = MetadataType.QUERY_SUBJECT;
    }

    /**
     * Delegates with location -1 and then replaces the default AUTOMATIC usage.
     */
    public MoserQuerySubject(long id, QuerySubjectUsageEnum qsUsage, String n) {
        this(id, n, -1);
        this.usage = qsUsage;
    }
    
    public void setParentModule(MoserModule m) {
        this.parentModule = m;
    }
    
    public MoserModule getParentModule() {
        return this.parentModule;
    }
    
    public MoserDataSource getParentDataSource() {
        return parentDataSource;
    }

    public void setParentDataSource(MoserDataSource ds) {
        this.parentDataSource = ds;
    }


    @Override
    public String getUniqueName() {
        // Takes the smallest ref, e.g. refs {"[b]", "[a]"} give "[a]"; an empty or absent set
        // gives null.
        if (refs != null && !refs.isEmpty()) {
            return this.refs.first();
        }
        return null;
    }

    @Override
    public Set<String> getAvailableProperties() {
        return null;
    }

    @Override
    public Object getProperty(String propertyName) {
       return this.properties.get(propertyName);
    }

    @Override
    public IDataType getDataType() {
        return null;
    }

    @Override
    public MetadataConnection getConnection() {
        // Unlike getFilters, there is no null check, so a missing parent module raises a
        // NullPointerException here.
        return this.parentModule.getMetadataConnection();
    }

    @Override
    public IMetadata getParentObject() {
        return null;
    }

    @Override
    public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
        return null;
    }

    @Override
    public List<IMetadata> getChildMetadataObjects() {
        return null;
    }

    @Override
    public String getV5UniqueName() {
        return this.v5UniqueName;
    }
    
    public void setV5UniqueName(String v5Uname) {
        this.v5UniqueName = v5Uname;
    }

    @Override
    public String getID() {
        return this.uniqueId;
    }

    @Override
    public boolean hasChildMetadataObjects() {
        return false;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getUniqueID() {
        return this.uniqueId;
    }
    
    public void setUniqueID(String uid) {
        this.uniqueId = uid;
    }

    @Override
    public BeanPropertySupport getBeanPropertySupport() {
        return null;
    }

    @Override
    public boolean isDMR() {
        return false;
    }

    @Override
    public boolean isMFW() {
        return false;
    }

    @Override
    public IMetadata getParentObjectSkipFolders() {
        return null;
    }

    @Override
    public boolean isAccessible() {
        return true;
    }

    @Override
    public void setParentMetadataObject(IMetadata parent) {
        
    }

    @Override
    public IMultiRequestHandle[] getHandles() {
        return null;
    }

    @Override
    public int compareTo(Object arg0) {
        return doCompareTo(arg0);
    }
    
    @Override
    public String getDefinitionType() {
        return definitionType;
    }

    public void setDefinitionType(String t) {
        this.definitionType = t;
    }
    
    @Override
    public String getGeneratedSQLOption() {
        return generateSQL;
    }

    public void setGeneratedSQLOption(String g) {
        this.generateSQL = g;
    }
    
    @Override
    public List<IModelDataSource> getDataSources() {
        return null;
    }

    @Override
    public List<IEmbeddedFilter> getFilters() {
        // Copies first so that the connection's append adds to the result and never to
        // embeddedFilters itself.
        ArrayList<IEmbeddedFilter> rt = new ArrayList<IEmbeddedFilter>(embeddedFilters);
        if (this.parentModule != null) {
            this.parentModule.getMetadataConnection().appendEmbeddedFilter(this, rt);
        }
        return rt;
    }
    /**
     * Stores the caller's list as it is, so later addEmbeddedFilter calls also add to that
     * caller-held list.
     */
    public void setFilters(ArrayList<IEmbeddedFilter> filters){
        this.embeddedFilters = filters;
    }

    @Override
    public List<IEmbeddedFilter> getPreviewFilters() {
        return Collections.emptyList();
    }

    @Override
    public List<IEmbeddedFilter> getSecurityFilters() {
        // Returns the live list, so changes by the caller show up in this object.
        return securityFilters;
    }

    @Override
    public List<IDeterminant> getDeterminants() {
        return new ArrayList<IDeterminant>(determinants);
    }

    public void addDeterminant(IDeterminant det) {
        determinants.add(det);
    }
    @Override
    public List<IColumnDependency> getColumnDependencies() {
        return null;
    }

    @Override
    public List<IMetadata> getQueryItemsAndMeasures() {
        // The ...This method returns a fresh copy, so the module connection can append to it
        // without touching queryItems.
        List<IMetadata> rt = this.getQueryItemsAndMeasuresThis();
        if (this.parentModule != null) {
            this.parentModule.getMetadataConnection().appendQueryItem(this, rt);
        }
        return rt;
    }
    
    public List<IMetadata> getQueryItemsAndMeasuresThis(){
        return new ArrayList<IMetadata>(queryItems);
    }
    
    public void addQueryItem(MoserQueryItem qi) {
        queryItems.add(qi);
    }
    
    public void addEmbeddedFilter(MoserEmbeddedFilter eFilter) {
        embeddedFilters.add(eFilter);
    }
    
    public void addSecurityFilter(MoserEmbeddedFilter eFilter) {
        securityFilters.add(eFilter);
    }

    @Override
    public boolean hasUniqueIndex() {
        return false;
    }

    @Override
    public String getSql() {
        return sqlText;
    }
    public void setSql(String s){
        this.sqlText = s;
    }

    @Override
    public IQuerySubject[] getQuerySubjectRefs() {
        // Array order follows the order in which source query subjects were added.
        return getSourceQuerySubject().toArray(new IQuerySubject[getSourceQuerySubject().size()]);
    }
    
    /*
     * Generates the SQL AST of this query subject and binds its native SQL
     * nodes to the CM data source, if one is set.
     */
    @Override
    public IXQEQueryNode generateSQLAST(PlanningEnvironment environment, final IXQEQueryNode ownerNode, IQuerySubject querySubject) throws ParseException {
        
        //call the AST generator to generate the SQL AST.
        MoserSQLASTGenerator generator = new MoserSQLASTGenerator(this);
        IXQEQueryNode sqlNode = generator.generateSQLAST(environment, ownerNode);
        
        // Binding has to follow generation because it looks up the native SQL nodes in the
        // finished tree.
        bindCMDataSourceNativeSQL(environment, sqlNode);
        
        return sqlNode;
    }

    @Override
    public QuerySubjectTypeEnum getQuerySubjectType() {
        return this.querySubjectType;
    }
    
    public void setQuerySubjectType(QuerySubjectTypeEnum qsType){
        this.querySubjectType = qsType;
    }

    @Override
    public QuerySubjectUsageEnum getQuerySubjectUsage() {
        return this.usage;
    }
    
    public void setQuerySubjectUsage(QuerySubjectUsageEnum u) {
        this.usage = u;
    }

    @Override
    public QuerySubjectUseLocalCacheEnum getQuerySubjectUseLocalCache() {
        return null;
    }

    @Override
    public String getQuerySubjectDataCacheExpiry() {
        return dataCacheExpiry;
    }

    public void setQuerySubjectDataCacheExpiry(String theDataCacheExpiry) {
        this.dataCacheExpiry = theDataCacheExpiry;
    }
    
    @Override
    public Boolean getInvolvedInJoins() {
        return involvedInJoins;
    }

    @Override
    public void setInvolvedInJoins(boolean b) {
        this.involvedInJoins = b;
    }

    @Override
    public List<IProcParameter> getStoredProcArgs() {
        return null;
    }

    @Override
    public boolean getUseInJoinPath() {
        return false;
    }

    @Override
    public double getOrderOfMagnitude() {
        return 0;
    }
    
    public void setRefs(JSONArray r) {
        setRefsOrOriginalRefs(r, true);
    }
    
    /**
     * The flag picks the set: true for refs, false for originalRefs. A null array resets that set
     * to null. Otherwise entries are added to whatever the set already holds, null entries are
     * skipped and duplicates collapse. An empty array leaves a null set null, and a non-String
     * element throws ClassCastException at the cast.
     */
    protected void setRefsOrOriginalRefs(final JSONArray r, final boolean b) {
        if (r == null) {
            if (b) {
                this.refs = null;
            } else {
                this.originalRefs = null;
            }
            return;
        }
         
        for (int i=0; i<r.size(); i++) {
            String rf = (String) r.get(i);
            if (rf != null) {
                if(b) {
                    if (refs == null) {
                        refs = new TreeSet<String>();
                    }
                    refs.add(rf);
                } else {
                    if (originalRefs == null) {
                        originalRefs = new TreeSet<String>();
                    }
                    originalRefs.add(rf);
                }
            }
        }
    }
    
    public void setOriginalRefs(JSONArray r) {
        setRefsOrOriginalRefs(r, false);
    }
    
    public Set<String> getRefs() {
        return this.refs;
    }
    
    
    public XQERuntimeException getError() {
        return error;
    }

    
    public void setError(XQERuntimeException e) {
        this.error = e;
    }
    
    /**
     * Lets callers defer a failure recorded through setError until the object is actually used.
     */
    public void throwIfError(){
        if (this.error != null) {
            throw this.error;
        }
    }
    
    

    @Override
    public String getLabel() {
        return this.label;
    }
    
    @Override
    public void setLabel(String aLabel) {
        this.label = aLabel;
    }
    
    /**
     * A set CM data source name wins over the module's source; each call builds a new
     * DatasourceSource stamped with the current time.
     */
    public ISource getSource() {
        
        if (this.cmDataSourceName != null) {
            return new DatasourceSource(this.cmDataSourceName, this.cmDataSourceName,null, System.currentTimeMillis(),true);
        }
      
        if (this.parentModule == null) {
            return null;
        }

        return this.parentModule.getSource();
    }

    /**
     * Reuses an existing item only when aggregate, usage and expression all match;
     * binaryExpression and suggestedName play no part in the match. The three strings must be
     * non-null because equals is called on them. The search also covers the items appended by the
     * module connection, and each entry is cast to MoserQueryItem.
     */
    public IQueryItem getOrCreateQueryItem(final String aggregate, final String theUsage, final String expression, final Object binaryExpression, final String suggestedName) {
        // first try and find the query item
        final List<IMetadata> qItems = getQueryItemsAndMeasures();
        for (IMetadata q : qItems) {
            MoserQueryItem currQI = (MoserQueryItem) q;
            if (aggregate.equals(currQI.getRegularAggregate()) && theUsage.equals(currQI.getUsage()) && expression.equals(currQI.getExpression())) {
                return currQI;
            }
        }
        // Can't find a generated qi so we will create a new one.
        // Find the name for the query item
        MoserQueryItem qi = null;
        // The name is made unique against the same combined list that was just searched.
        final String name = MetadataUtil.generateUniqueName(suggestedName, qItems);

        // Needs a parent module, since the new ID comes from its metadata connection.
        qi = new MoserQueryItem(this.parentModule.getMetadataConnection().getNextId(), name, -1);
        // Unique ID is this subject's ID, a dot and the item name, e.g. "qs1" and "Total" give
        // "qs1.Total"; it is set again with the same value below.
        qi.setUniqueID(this.getUniqueID() + "." + qi.getName());
        qi.setV5UniqueName(UniqueNameGenerator.appendUniqueName(this.getV5UniqueName(), qi.getName()));
        qi.setQuerySubject(this);
        qi.setRegularAggregate(aggregate);
        qi.setUsage(theUsage);
        qi.setExpression(expression);
        qi.setUniqueID(this.getUniqueID() + "." + qi.getName());
        qi.setBinaryExpression(binaryExpression);

        this.addQueryItem(qi);

        MoserModule module = this.getParentModule();
        // Save the expression object so we can generate code later.
        module.registerExpressionObject(qi.getUniqueID(), qi);

        return qi;
    }
    @Override
    public void release() {
        // Removes this subject from its parent module; a null parent module raises a
        // NullPointerException.
        MoserModule module = this.getParentModule();
        module.removeQuerySubject(this);
    }
    @Override
    public boolean isSessionScope() {        
        return false;
    }

    public List<IQuerySubject> getSourceQuerySubject() {
      // Returns a copy, so callers cannot change the stored source list.
      ArrayList<IQuerySubject> rt = new ArrayList<IQuerySubject>(this.sourceQuerySubjects);
      return rt;
    }

    protected void addSourceQuerySubject(IMetadata srcObj) {
        // Casts to IQuerySubject, so a non-query-subject argument throws ClassCastException.
        this.sourceQuerySubjects.add((IQuerySubject)srcObj);
    }
    
    protected void addPreferredJoin(IMetadata srcObj) {
        // Stored in a HashSet, so duplicates collapse and getPreferredJoins returns them in no
        // fixed order.
        this.preferredJoins.add((IRelationship)srcObj);
    }
    
    public List<IRelationship> getPreferredJoins() {
      ArrayList<IRelationship> rt = new ArrayList<IRelationship>(this.preferredJoins);
      return rt;
    }
    
    public IMetadata getReferencedMetadata(final String ref, final IMetadata context, final SearchScope[] scope) {
        IMetadata mdObj = null;
        
        // A null result means the reference is not a parsable unique name; only then is this
        // subject searched with the given scope.
        String[] parts = UniqueNameParser.parseNoThrow(ref);
        if (parts == null) {
            // now we either have a simple name that we need to figure out how to resolve or an invalid uname we don't know how to handle
            // - for now we will go look at the query items or measurements
            mdObj = MoserModuleUtil.getReferencedMetadataInQuerySubject(this, ref, context, scope, new MoserEnv());
        }
        
        // Parsed unique names, and simple names not found locally, are resolved through the module
        // connection.
        if (mdObj == null ) {
            mdObj = getReferencedMetadataInModule(ref);
        }
                
        return mdObj;
    }
    
    protected IMetadata getReferencedMetadataInModule(String ref) {
        // A binding failure is turned into null so that callers can treat the reference as not
        // found.
        try {
            return this.parentModule.getMetadataConnection().bindMetadataReference(ref);
        } catch (MetadataBindingException e) {
            //not found
            return null;
        }
    }
    
    public List<MoserQueryItem> getHierarchyQueryItems(final String hierName, final int length) {
        return MoserModuleUtil.getHierarchyQueryItems(this, hierName, length);        
    }    

    public MoserItemNormalization getItemNormalization() {
        return itemNormalization;
    }

    public void setProperty(String propertyName, Object value) {
       this.properties.put(propertyName,  value);
    }
    
    public QsClassifierType getClassifier() {
        return type;
    }
    
    public void setClassifier(QsClassifierType classifier) {
        type = classifier;
    }

    public Pair getDummyJoinForItemNormalization(final IRelationship jn, final PlanningEnvironment environment) {
        // Without item normalization there is no dummy join to report, so the result is null.
        if (this.itemNormalization == null) {
            return null;
        }
        return this.itemNormalization.getDummyJoinForItemNormalization(this, jn, environment);
    }

    /**
     * Returns a new list each time, empty when there is no parent module.
     */
    public List<IMetadata> getRelationshipsParentModule() {
        List<IMetadata> rt = new ArrayList<IMetadata>();
        if (this.parentModule != null) {         
            rt.addAll(this.parentModule.getRelationships());
        }
        return rt;
    }
    
    protected void addSourceQuerySubjectsForBinding(MoserQuerySubject src) {
        // Created on first use, so the field stays null while no binding source has been added.
        if (sourceQSforBinding == null) {
            sourceQSforBinding = new ArrayList<MoserQuerySubject>();
        }
        sourceQSforBinding.add(src);
    }
    
    /*
     * Binds all native SQL nodes of the SQL AST to the CM data source
     * of this query subject.
     */
    protected void bindCMDataSourceNativeSQL(final PlanningEnvironment environment, IXQEQueryNode sqlNode) {
        // Exits early when there is no CM data source name or no native SQL node, so no data
        // source lookup happens in those cases.
        if (cmDataSourceName == null) {
            return;
        }
        // 301012: node type of native SQL nodes
        IXQEQueryNode[] natives = sqlNode.getDescendantsOfType(SQLNodeTypeEnum.SQLNATIVESQL, true);
        if (natives.length == 0) {
            return;
        }
        //Get or create the data source
        IDataSource dataSource = SQLBinderUtil.findOrCreateDataSource(environment, null, cmDataSourceName, null, null);
        if (dataSource == null) {
            throw new XQERuntimeException(XQEMessageKeys.PLN_DataSourceNotFound, cmDataSourceName);
        }
        
        //All native SQL nodes use the same data source
        for (IXQEQueryNode nativeSQL : natives) {
            nativeSQL.setPropertyValue("dataSource", dataSource);
        }
    }

    public Set<IRelationship> getInternalDummyJoins(final Set<IMetadata> wrappers, final Set<IMetadata> usedQIs) {
        // Returns a new empty set rather than null, so callers can iterate it without a check.
        if (this.itemNormalization == null) {
            return new HashSet<IRelationship>();
        }

        return this.itemNormalization.getInternalDummyJoins(this, wrappers, usedQIs);
      }

  public void addQueryItemFolder(MoserQueryItemFolder fld) {
    this.queryItemFolders.add(fld);      
  }
  
  /**
   * Returns a copy of the calculations list.
   */
  public List<MoserCalculation> getCalculations() {
    return new ArrayList<MoserCalculation>(this.calculations);      
  }

    @Override
    public SelectListControl getSelectListControl() {
        return this.selectListControl;
    }
    
    /**
     * Yields the CM data source name of the single binding source when that source is classified
     * SQL_QUERY_SUBJECT. No sources, two or more sources, or any other classifier give null.
     */
    public String getTypeInSQLSource() {
        if (sourceQSforBinding == null || sourceQSforBinding.size() != 1) {
            return null;
        }

        if (QsClassifierType.SQL_QUERY_SUBJECT.equals(sourceQSforBinding.get(0).getClassifier())) {
            return sourceQSforBinding.get(0).cmDataSourceName;
        }
        return null;
    }
    
    /**
     * Replaces the AUTOMATIC default returned by getSelectListControl.
     */
    public void setSelectControlList(SelectListControl scList) {
        this.selectListControl = scList;
    }
    
    /**
     * Defaults to false through the Java default for boolean fields.
     */
    public void setIsDynamicMini(boolean b) {
        this.isDynamicMiniQS = b;
    }
    
    public boolean getIsDynamicMini() {
        return this.isDynamicMiniQS;
    }
    
    public boolean getIsDynamicSQS() {
        return this.isDynamicSQS;  
    }
    
    public void setDynamicSQS (boolean b) {
        this.isDynamicSQS = b;        
    }
}

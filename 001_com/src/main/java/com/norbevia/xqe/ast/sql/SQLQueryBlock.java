package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.QueryFormatter;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.ast.sql.util.SQLQueryText;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.parameters.ParameterInfo;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The AST Node representation of a query block in the SELECT clause.
 */

public class SQLQueryBlock extends SQLQueryNode implements ICorrelationName {
    //
    // PROPERTIES
    //

    // Property key for name of the query block 
    public static final String PROP_STRING_NAME = "name";
    // Property key for queueName
    public static final String PROP_STRING_QUEUE_NAME = "queueName";
    // Property key for sqlQueryText
    public static final String PROP_OBJECT_SQL_QUERY_TEXT = "sqlQueryText";
    // Property key for data source of the query block
    private static final String PROP_OBJECT_DATASOURCES = "dataSources";
    // Property key for type of query block
    public static final String PROP_INTEGER_BLOCKTYPE = "blockType";
    // Property key for list the query items in query block
    public static final String PROP_OBJECT_QUERYITEMS = "queryItems";
    // Property key for derived column name list select list
    public static final String PROP_OBJECT_DERIVED_COLUMN_LIST = "derivedColumnList";
    // Property key for derived column type list
    public static final String PROP_OBJECT_DERIVED_COLUMN_TYPES = "derivedColumnTypes";
    // Property key for factor list
    public static final String PROP_OBJECT_FACTOR_LIST = "factorList";
    // Property key for determining if query block is foreign
    public static final String PROP_BOOLEAN_ISFOREIGN = "isForeign";
    // Property key which defines if it is a recursive query block
    public static final String PROP_BOOLEAN_ISRECURSIVE = "isRecursive";
    // This property is set to true if a query block has not been decomposed during optimization.
    public static final String PROP_BOOLEAN_ISSIMPLE = "isSimple";
    // Property key for number of columns coming from source 
    public static final String PROP_INTEGER_NCOLUMNS = "nColumns";
    // Property key for lateral query block
    public static final String PROP_BOOLEAN_ISLATERAL = "isLateral";
    // Property key for list of xids for each column in the query block
    public static final String PROP_OBJECT_XID_LIST = "xidList";
    // Property key for DataType of query block
    public static final String PROP_DATATYPE = "dataType";
    // Property key for count of references to this query block
    public static final String PROP_INTEGER_REFCOUNT = "refCount";
    // Property key of the SELECT list map for setOperations
    public static final String PROP_OBJECT_MAP = "map";
    // Key for the applied transitive closure property
    public static final String PROP_BOOLEAN_APPLIED_TRANSITIVE_CLOSURE = "appliedTransitiveClosure";
    // Property holding the parameter info objects used for parameter substitution
    public static final String PROP_OBJECT_PARAMINFOLISTFORSUBST = "parameterInfoListForSubstitution";

    /* 
     * This constant specifies whether literals have been analyzed for conversion errors.
     */
    public static final String PROP_BOOLEAN_ANALYZED_LITERALS_FOR_CONVERSION_ERRORS = "analyzedLiteralsForConversionErrors";

    // This constant specifies whether item types in the select list have
    // been adjusted for use in the ORDER BY clause.
    public static final String PROP_BOOLEAN_ADJUSTED_DATA_ITEM_TYPES = "adjustedDataItemTypes";

    /**
     * Property key for reusable query information.
     */
    public static final String PROP_STRING_REUSABLE_QUERY = "reusableQuery";
    
    /** 
     * Property key for Null ordering for each column for orderby planning
     */
    public static final String PROP_OBJECT_NULL_ORDERING = "nullOrdering";

    /**
     * Derived tables
     */
    public static final String CAPABILITIES_DERIVED_TABLES = "tables.derived";
    
    /**
     * Lateral derived tables
     */
    public static final String CAPABILITIES_LATERAL_DERIVED_TABLES = "tables.lateral.derived";
    
    /**
     * Does db support derived column lists ?
     */
    public static final String CAPABILITY_DERIVED_COLS = "supports.derivedColumnLists";

    /**
     * Does db support procedure call inside derived table.
     */
    private static final String CABILITIES_CALL_PROCEDURE_IN_DERIVED_TABLE = "supports.callProcedureInDerivedTable";
    
    public static final String DBHINT = "dbHint";
    
    public final static  String PROP_LATERAL_SQLQUERYBLOCKS =  "lateralSQLQueryBlocks";
    
    public final static  String PROP_PROJECTION_LIST =  "projectionList";

    //
    // CONSTRUCTORS
    //

    /**
     * Constructor should not be called externally since it is only constructed by the parser
     */
    SQLQueryBlock() {
        super();
        // reference count starts out at zero
        setReferenceCount(0);
    }

    // Overriding method from SQLQueryNode
    public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities dsc) {
        visitor.visit(this, dsc);
    }

    public static Node jjtCreate(SQLParser p, int id) {
        return create(p, id, SQLNodeTypeEnum.SQLQUERYBLOCK);
    }

    //
    // PUBLIC METHODS
    //

    // Overriding method from XQENode
    public int getType() {
        return SQLNodeTypeEnum.SQLQUERYBLOCK;
    }

    /**
     * Gets the data type of this query block
     * 
     * @return IDataType
     */
    @Override
    public IDataType getDataType() {
        return (IDataType) getPropertyValue(PROP_DATATYPE);
    }

    /**
     * Sets the name of this query block
     * 
     * @param name Name string
     */
    public void setName(String name) {
        setPropertyValue(PROP_STRING_NAME, name);
    }

    /**
     * Gets the name of this query block
     * 
     * @return Name string
     */
    public String getName() {
        return (String) getPropertyValue(PROP_STRING_NAME);
    }

    /**
     * Sets queue name
     * 
     * @param name the queue name
     */
    public void setQueueName(String name) {
        setPropertyValue(PROP_STRING_QUEUE_NAME, name);
    }

    /**
     * Gets queue name
     * 
     * @return the queue name
     */
    public String getQueueName() {
        return (String) getPropertyValue(PROP_STRING_QUEUE_NAME);
    }

    /**
     * The data source that all the packages referenced in this query block will run against
     * 
     * @return IDataSource, or null if there is not exactly one data source
     */
    @Override
    public IDataSource getDataSource() {
        Collection<IDataSource> dsList = getDataSourceList();
        if (dsList != null && dsList.size() == 1) {
            // Only one data source gives a single answer. An empty list, or a list built up by
            // addDataSource with two or more distinct names, makes this return null.
            // isSupportedImpl then treats such a block as not pushable.
            return (IDataSource) dsList.toArray()[0];
        }
        return null;
    }

    /**
     * The data source that all the packages referenced in this query block will run against
     * 
     * @param dataSource the data source
     */
    public void setDataSource(IDataSource dataSource) {
        List<IDataSource> dsList = new ArrayList<IDataSource>();
        dsList.add(dataSource);
        setPropertyValue(PROP_OBJECT_DATASOURCES, dsList);
    }

    /**
     * Adds a data source to this query block unless one with the same name is already present
     * @param dataSource the data source
     */
    public void addDataSource(IDataSource dataSource) {
        // The duplicate check compares getCMDataSourceName values, not object identity. So a
        // second data source object with an equal name is dropped, and the first one added is
        // kept.
        List<IDataSource> dsList = (List<IDataSource>) getPropertyValue (PROP_OBJECT_DATASOURCES);
        if (dsList != null) {
            // check if data source is already present
            boolean add = true;
            for (IDataSource iDataSource : dsList) {
                if (iDataSource.getCMDataSourceName().equals(dataSource.getCMDataSourceName())) {
                    // data source already present
                    add = false;
                    break;
                }
            }
            if (add) {
                // The existing list is mutated in place, with no fresh setPropertyValue. Any
                // caller holding the collection passed to setDataSourceList sees the addition, and
                // that collection must accept add.
                dsList.add(dataSource);
            }
        } else {
            // datasource list is empty
            dsList = new ArrayList<IDataSource>();
            dsList.add(dataSource);
            setPropertyValue(PROP_OBJECT_DATASOURCES, dsList);
        }
    }
    
    /**
     * This method sets the list of data sources of this query block
     * @param dsList
     */
    public void setDataSourceList(Collection<IDataSource> dsList) {
    	setPropertyValue(PROP_OBJECT_DATASOURCES, dsList);
    }
    
    /**
     * Gets the list of data sources of this query block
     * @return list of dataSource
     */
    public Collection<IDataSource> getDataSourceList() {
        return (Collection<IDataSource>) getPropertyValue(PROP_OBJECT_DATASOURCES);
    }
    
    @Override
    public void getDataSourceList(Collection<IDataSource> dataSourcesFromContext, ArrayList<IDataSource> dataSources) {
    
    	// Reads the stored list directly, so this throws when no data source has ever been set.
    	// dataSourcesFromContext is not consulted here.
    	for (IDataSource dataSource : getDataSourceList()) {
    		addDatasource(dataSources, dataSource);
    	}
    }
    
    /**
     * Method used to set the query items for this query block
     * @param queryItemList the query items of this query block
     */
    @Override
    public void setQueryItemList(SQLQueryItemList queryItemList) {
        setPropertyValue(PROP_OBJECT_QUERYITEMS, queryItemList);
        // The column count is kept in step with the item list. Passing null throws here after the
        // null has already been stored as the query items.
        setNumberColumns(queryItemList.size());
    }

    /**
     * Gets the list of query items from the child query node. This may be
     * different from the list of columns returned by this query block. For
     * example, this query block may hold the stereotype :
     * <pre>
     * SELECT Region as Area
     * FROM (SELECT Region, Country
     *       FROM OrganizationDim)
     * </pre>
     * @return SQLQueryItemList
     */
    public SQLQueryItemList getBaseQueryItemList() {
        return ((SQLQueryNode) getChild(0)).getQueryItemList();
    }

    /**
     * Gets the query items returned by this query block
     * @return SQLQueryItemList
     */
    public SQLQueryItemList getQueryItemList() {
        return (SQLQueryItemList) getPropertyValue(PROP_OBJECT_QUERYITEMS);
    }

    /**
     * Gets the filter for this query block. The filter object is
     * extracted from the child query node.
     * @return IXQEQueryNode
     */
    @Override
    public IXQEQueryNode getFilterNode() {
        return ((SQLQueryNode) getChild(0)).getFilterNode();
    }

    /**
     * The list of query block factors which directly or indirectly references this query block
     * 
     * @param factorList the list of factors
     */
    public void setFactorList(List<SQLFilter> factorList) {
        setPropertyValue(PROP_OBJECT_FACTOR_LIST, factorList);
    }

    /**
     * The list of query block factors which directly or indirectly references this query block
     * 
     * @return List<SQLFilter>
     */
    public List<SQLFilter> getFactorList() {
        return (List<SQLFilter>) getPropertyValue(PROP_OBJECT_FACTOR_LIST);
    }

    /**
     * The number of factors for this query block
     * @return int number of factors
     */
    public int getNumberOfFactors() {
        List<SQLFilter> factorList = getFactorList();
        if (factorList == null) return 0;

        return factorList.size();
    }  // getNumberOfFactors

    /**
     * Set the number of times this query block is referenced by another query block or by a query block factor 
     * 
     * @param count the number of times this query block is referenced
     */
    public void setReferenceCount(int count) {
        setPropertyValue(PROP_INTEGER_REFCOUNT, count);
    }

    /**
     * Increment the count by one of the number of times this query block is referenced by another query block or by a query block factor
     */
    public void incrementReferenceCount() {
        // There is no lower bound. Decrementing from zero yields -1, so increments and decrements
        // must stay paired.
        setReferenceCount(getReferenceCount() + 1);
    }

    /**
     * Decrement the count by one of the number of times this query block is referenced by another query block or by a query block factor
     */
    public void decrementReferenceCount() {
        setReferenceCount(getReferenceCount() - 1);
    }

    /**
     * Get the number of times this query block is referenced by another query block or by a query block factor
     */
    public int getReferenceCount() {
        // The constructor always seeds this property with zero, so the unboxing here only fails if
        // someone stores null later.
        return (Integer) getPropertyValue(PROP_INTEGER_REFCOUNT);
    }

    /**
     * the type of query block
     * 
     * @return the type of query block, or the type of the first child if not set
     */
    public int getBlockType() {
        Integer type = (Integer) getPropertyValue(PROP_INTEGER_BLOCKTYPE);
        // Fallback when the block type was never set explicitly. Nothing is cached, so the answer
        // follows any later change to child 0.
        if(type == null) {
        	// Block type hasn't been set yet - use the first child's type
        	return getChild(0).getType();
        }
        return type;
    }
    
    /**
     * the type of query block
     * 
     * @param theBlockType the type of query block
     */
    public void setBlockType(int theBlockType) {
        setPropertyValue(PROP_INTEGER_BLOCKTYPE, theBlockType);
    }

    /**
     * Walks down the first-child chain until it reaches a node whose type equals getBlockType().
     * If getBlockType() fell back to the first child's type, the loop stops after one step. If no
     * descendant on that chain has a matching type, getChild(0) is eventually called on a leaf, so
     * callers rely on the chain holding such a node.
     */
    public SQLQueryNode getRoot() {
    	IXQEQueryNode root =  this;
    	do {
    		root = root.getChild(0);
    	} while(root.getType() != this.getBlockType());
		return (SQLQueryNode)root;
    }
    
    /**
     * Set a list of column names
     * 
     * @param theColumnNameList the list of column names
     */
    public void setDerivedColumnList(List<String> theColumnNameList) {
        setPropertyValue(PROP_OBJECT_DERIVED_COLUMN_LIST, theColumnNameList);
    }

    /**
     * Get a list of column names
     * 
     * @return the list of column names
     */
    @SuppressWarnings("unchecked")
	public List<String> getDerivedColumnList() {
        return (List<String>) getPropertyValue(PROP_OBJECT_DERIVED_COLUMN_LIST);
    }
    
    /**
     * Set a list of column types
     * 
     * @param columnTypesList
     */
    public void setDerivedColumnTypes(List<IDataType> columnTypesList) {
    	if(columnTypesList != null) {
    		setPropertyValue(PROP_OBJECT_DERIVED_COLUMN_TYPES, columnTypesList);
    	}
    }

    /**
     * Get a list of column types
     * 
     * @return column types list
     */
    @SuppressWarnings("unchecked")
    public List<IDataType> getDerivedColumnTypes() {
        return (List<IDataType>) getPropertyValue(PROP_OBJECT_DERIVED_COLUMN_TYPES);
    }

    /**
     * Does this query block refer to XQE meta data or to a foreign source
     * 
     * @return boolean
     */
    public boolean isForeign() {
        // Identity comparison against Boolean.TRUE. It relies on the autoboxed setter value being
        // the canonical Boolean instance, and an unset property reads as false.
        return getPropertyValue(PROP_BOOLEAN_ISFOREIGN) == Boolean.TRUE;
    }

    /**
     * Set this query block as refering to XQE meta data or to a foreign source
     * 
     * @param isForeign boolean
     */
    public void setForeign(boolean isForeign) {
        setPropertyValue(PROP_BOOLEAN_ISFOREIGN, isForeign);
    }

    /**
     * Sets a flag indicating whether this query block is defined recursively
     * @param isRecursive
     */
    public void setRecursive(boolean isRecursive) {
        setPropertyValue(PROP_BOOLEAN_ISRECURSIVE, isRecursive);
    }
    
    /**
     * Returns whether this query block is defined recursively 
     * @return boolean
     */
    public boolean isRecursive() {
        return getPropertyValue(PROP_BOOLEAN_ISRECURSIVE) == Boolean.TRUE;
    }

    /**
     * Sets a flag indicating whether this query block has not been decomposed during optimization 
     * @param isSimple
     */
    public void setIsSimple(boolean isSimple) {
        setPropertyValue(PROP_BOOLEAN_ISSIMPLE, isSimple);
    }

    /**
     * Returns whether this query block has NOT been decomposed during optimization 
     * @return boolean
     */
    public boolean isSimple() {
        return getPropertyValue(PROP_BOOLEAN_ISSIMPLE) == Boolean.TRUE;
    }

    /**
     * Sets whether this query block is lateral or not.
     * @param isLateral 
     */
    public void setLateral(boolean isLateral) {
        setPropertyValue(PROP_BOOLEAN_ISLATERAL, isLateral);
    }
    
    /**
     * Is this query block lateral dereived table or not.
     * @return true its lateral derived table, false otherwise.
     */
    @Override
    public boolean isLateralDerivedTable() {
        return (getPropertyValue(PROP_BOOLEAN_ISLATERAL) == Boolean.TRUE);
    }

    /* 
     * Gets the query items of the nearest enclosing query specification or query block.
     * Returns null if there is no such ancestor.  
     */
    public SQLQueryItemList getLateralQueryItemList() {
        // Searches upward for the first ancestor whose type is one of the two listed codes.
        SQLQueryNode pNode = (SQLQueryNode)getAncestorOfType(new int [] {SQLNodeTypeEnum.SQLPRODUCT, SQLNodeTypeEnum.SQLJOIN});
        if (pNode != null) {
            return pNode.getQueryItemList();
        }
        return null;
    }
    /**
     * Returns the list of xids needed for this query block
     * @return List<SQLXid>
     */
    
    @SuppressWarnings("unchecked")
	public List<SQLXid> getXidList() {
        return (List<SQLXid>) getPropertyValue(PROP_OBJECT_XID_LIST);
    }

    /**
     * Adds the xids needed for this query block
     * @param anXidList
     */
    public void addXidList(List<SQLXid> anXidList) {
        List<SQLXid> xidList = getXidList();
        if (xidList == null) {
            xidList = new ArrayList<SQLXid>();
            setPropertyValue(PROP_OBJECT_XID_LIST, xidList);
        }
        // Appends rather than replaces. Repeated calls accumulate xids, duplicates included, and a
        // null argument throws.
        xidList.addAll(anXidList);
    }

    /**
     * Set the number of columns of this query block
     * @param nColumns the number of columns coming from the source
     */
    public void setNumberColumns(int nColumns) {
        setPropertyValue(PROP_INTEGER_NCOLUMNS, nColumns);
    }

    /**
     * Get the number of columns of this query block, taken from the first child if not set
     */
    public int getNumberColumns() {
        Integer nCols = (Integer) getPropertyValue(PROP_INTEGER_NCOLUMNS);
        // Computed lazily from child 0 and then cached. A later change to the child's columns is
        // not reflected unless setNumberColumns is called again.
        if (nCols == null) {
            nCols = ((ISQLQueryNode)getChild(0)).getNumberColumns();
            setPropertyValue(PROP_INTEGER_NCOLUMNS, nCols);
        }
        return nCols;
    }

    /**
     * Set the array of query nodes that define the SELECT list map for the set operation
     * @param map an array of match nodes
     */
    public void setMap(IXQEQueryNode [] map) {
        // Copies the array into a list, so later edits to the caller's array do not affect the
        // stored map.
        List<IXQEQueryNode> list = new ArrayList<IXQEQueryNode>(map.length);
        for (IXQEQueryNode child : map) {
            list.add(child);
        }
        setPropertyValue(PROP_OBJECT_MAP, list);
    }

    /**
     * Set the array of query nodes that define the SELECT list map for the set operation
     * @param map a list of match nodes
     */
    public void setMap(List<IXQEQueryNode> map) {
        setPropertyValue(PROP_OBJECT_MAP, map);
    }
    /**
     * Get the array of query nodes that define the SELECT list map for the set operation
     * @return List of query nodes
     */
    @SuppressWarnings("unchecked")
	public List<SQLQueryNode> getMap () {
        // The map is stored as IXQEQueryNode elements but read back as SQLQueryNode. A
        // non-SQLQueryNode element only fails when an element is used.
        return (List<SQLQueryNode>) getPropertyValue(PROP_OBJECT_MAP);
    }

    /**
     * Retrieves the list of column names associated with this query block; if this query block has a
     * query items list, the column names is extracted from there, otherwise is fetched from the first
     * child.
     * @return List<String>
     */
    @Override
    public List<String> getColumnNames() {
        SQLQueryItemList qItems = getQueryItemList();
        // With no item list, the names come from child 0. Otherwise they are rebuilt on every call
        // in item-list order.
        if (qItems == null) {
            // The query block does not declare a query items list
            return ((SQLQueryNode)getChild(0)).getColumnNames();
        }
        List<String> columnNames = new ArrayList<String>();
        for (SQLQueryItem qItem : qItems) {
            columnNames.add(qItem.getName());
        }
        return columnNames;
    }

    /**
     * Returns whether a transitive closure has been applied to this query block.
     * @return boolean
     */
    public boolean appliedTransitiveClosure() {
        return getBooleanPropertyValue(PROP_BOOLEAN_APPLIED_TRANSITIVE_CLOSURE) == Boolean.TRUE;
    }

    /**
     * Sets the flag indicating that a transitive closure has been applied to the query block.
     */
    public void setAppliedTransitiveClosure() {
        setPropertyValue(PROP_BOOLEAN_APPLIED_TRANSITIVE_CLOSURE, Boolean.TRUE);
    }

    /**
     * Sets the list of lateral query blocks when they are inside Joins.
     */
    public void setLateralSQLQueryBlocks (ArrayList<String> lateralSQLQueryBlocks) {
        setPropertyValue(PROP_LATERAL_SQLQUERYBLOCKS,lateralSQLQueryBlocks);
    }

    /**
     * Gets the list of lateral query blocks when they are inside Joins.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<String> getLateralSQLQueryBlocks () {
        return (ArrayList<String>) getPropertyValue(PROP_LATERAL_SQLQUERYBLOCKS);
    }


    /**
     * Sets the Projection list pjList. 
     */
    public void setProjectionList (ArrayList<String> pjList) {
        setPropertyValue(PROP_PROJECTION_LIST,pjList);
    }

    /**
     * Gets the Projection list
     */
    @SuppressWarnings("unchecked")
    public ArrayList<String> getProjectionList () {
        return (ArrayList<String>) getPropertyValue(PROP_PROJECTION_LIST);
    }


    @Override
    protected boolean isSupportedImpl(IDataSource dataSource,List<String> ul) {
    	 boolean result = false;
    	 IDataSource myDataSource = getDataSource();
    	 // Pushdown is only considered for a foreign block whose single data source has the same
    	 // name as the target. Any other case adds the not-supported reason below.
    	 if ( isForeign() && myDataSource != null && myDataSource.getCMDataSourceName().equals(dataSource.getCMDataSourceName()) ) {
    		 
    		 // A block registered for result-set caching is kept local, so its results can be
    		 // reused.
    		 if( getReusableQuery() != null) {
    			 // query cache set-up for this block, we should not push this
    			 result = false;
    			 addUnsupportedReason(ul,"Query block is marked for result set caching",this);
    		 } else {
    			 
    			 IXQEQueryNode child = getChild(0);
    			 IDataSourceCapabilities cap = dataSource.getCapabilities();
                 // These checks run in order, and only the first failing one records a reason. The
                 // derived-table and procedure branches return false without adding any reason to
                 // ul.
                 if(getDerivedColumnList()!=null && !cap.isSupported(CAPABILITY_DERIVED_COLS)){
                     // block have derived column list when the source does not support it
                     result = false;
                     addUnsupportedReason(ul,"Unsupported derived column list",this);
                 } else if (isDerivedTable() && !cap.isSupported(CAPABILITIES_DERIVED_TABLES)) {
                     // Derived tables cannot be pushed down to the source
                     result = false;
                 } else if (isLateralDerivedTable() && !cap.isSupported(CAPABILITIES_LATERAL_DERIVED_TABLES)) {
                     // Lateral derived tables cannot be pushed down to the source
                     result = false;
                     addUnsupportedReason(ul,"Unsupported lateral derived table ",this);
                 } else if (child.getType() == SQLNodeTypeEnum.SQLSORT && getName() != null ) {
                     // Derived tables cannot have an order by
                     result = false;
                     addUnsupportedReason(ul,"Unsupported Sort in derived table",this);
                 } else if ( (child.getType() == SQLNodeTypeEnum.SQLCALL) &&
                         !cap.isSupported(CABILITIES_CALL_PROCEDURE_IN_DERIVED_TABLE) ) {
                     // Derived tables cannot have a procedure in the child 
                     result = false;
                 } else {
                     // All block-level checks passed, so the answer is delegated to child 0 with
                     // the same reason list.
                     result = ((SQLQueryNode)child).isSupported(dataSource,ul);
                 }

            }
        } else {
        	addUnsupportedReason(ul, "Query block marked as not supported", this);
        }

        return result;
    }

    /**
     * Returns whether this query block is a derived table
     * @return boolean
     */
    public boolean isDerivedTable() {
        // A block is a derived table only when it has a name and child 0 is none of the four
        // listed types. Two of those types also make the block a range variable.
        return getName()!=null && getChild(0).getType() != SQLNodeTypeEnum.SQLRELATION &&
        getChild(0).getType() != SQLNodeTypeEnum.SQLTABLEFUNCTION &&
        getChild(0).getType() != SQLNodeTypeEnum.SQLTABLESAMPLE &&
        getChild(0).getType() != SQLNodeTypeEnum.SQLCALL;
    }
    
    /**
     * Returns whether this query block is a range variable. This is true when
     * this query block refers directly to a table
     * @return boolean
     */
    public boolean isRangeVariable() {
        return getChild(0).getType() == SQLNodeTypeEnum.SQLRELATION ||
        	   getChild(0).getType() == SQLNodeTypeEnum.SQLTABLESAMPLE;
    }
    
    /**
     * This method adds the parameterInfo to the parameterInfoListForSubstitution. 
     * If the parameterInfoListForSubstitution property is not already set, it sets the new list. 
     * @param paramInfo  the ParameterInfo object to be added
     */
    public void addToParamInfoListForSubstitution(ParameterInfo paramInfo) {
        List<ParameterInfo> parameterList = getParamInfoListForSubstitution();
        // The list is created lazily on the first add. Later adds mutate the stored list in place.
        if (parameterList == null) {
            parameterList = new ArrayList<ParameterInfo>();
            parameterList.add(paramInfo);
            setPropertyValue(PROP_OBJECT_PARAMINFOLISTFORSUBST, parameterList);
        }
        else parameterList.add(paramInfo);
    }  // addTo ParamInfoListForSubstitution

    /**
     * This method sets the parameterInfoListForSubstitution property, if provided paramInfo list is not null 
     * @param paramInfo
     */
    public void setParamInfoListForSubstitution (List<ParameterInfo> paramInfo) {
        // Null is ignored, so this setter cannot clear a previously stored list.
        if (paramInfo != null)
            setPropertyValue(PROP_OBJECT_PARAMINFOLISTFORSUBST, paramInfo);
    }  // setParamInfoListForSubstitution

    /**
     * Get the list of parameterInfo objects used for parameter substitution
     * @return ArrayList<ParameterInfo>
     */
    @SuppressWarnings("unchecked")
	public ArrayList<ParameterInfo> getParamInfoListForSubstitution() {
        // The value is cast to ArrayList. setParamInfoListForSubstitution accepts any List, so
        // storing a different List type makes this cast fail.
        return (ArrayList<ParameterInfo>) getPropertyValue(PROP_OBJECT_PARAMINFOLISTFORSUBST);
    }  // getParamInfoListForSubstitution

    /**
     * This method adds correct parens around the query node for query block
     * to make a subquery block.
     * @param formatter -- QueryFormatter, this maintains/manages the string
     *            buffer for the constructed query.
     */
    public void openBlock(QueryFormatter formatter) {
        // This type set must stay identical to the one in closeBlock. The two methods must agree
        // on whether parentheses and block indentation were opened, or the text and indentation
        // become unbalanced.
        int [] types = new int [] {
                SQLNodeTypeEnum.SQLPROJECT,
                SQLNodeTypeEnum.SQLSORT,
                SQLNodeTypeEnum.SQLGROUPBY,
                SQLNodeTypeEnum.SQLWITH,
                SQLNodeTypeEnum.SQLNATIVESQL,
                SQLNodeTypeEnum.SQLTOP,
                SQLNodeTypeEnum.SQLDISTINCT,
                SQLNodeTypeEnum.SQLSETOPERATOR,
                SQLNodeTypeEnum.SQLTABLEVALUECONSTRUCTOR};

                SQLQueryNode root = getRoot();
                // Root types in the set get a parenthesised subquery with block indentation. Any
                // other root only gets node indentation on a new line.
                if (root.isOfTypes(types) == true) {
                    formatter.increaseCurrentBlockIndentationLevel();
                    formatter.addOpenParenthesis();
                }
                else {
                    formatter.increaseCurrentNodeIndentationLevel();
                    formatter.addNewLineAndIndentation();
                }
    }  // openBlock

    /**
     * This method adds closing parens around the query node for query block to make a subquery block.
     * @param datasource
     * @param formatter
     * @param formatInfoForPlanning
     */
    public void closeBlock
    (IDataSourceCapabilities datasource, QueryFormatter formatter, boolean formatInfoForPlanning) {
        int [] types = new int [] {SQLNodeTypeEnum.SQLPROJECT,
                SQLNodeTypeEnum.SQLSORT,
                SQLNodeTypeEnum.SQLGROUPBY,
                SQLNodeTypeEnum.SQLWITH,
                SQLNodeTypeEnum.SQLNATIVESQL,
                SQLNodeTypeEnum.SQLTOP,
                SQLNodeTypeEnum.SQLDISTINCT,
                SQLNodeTypeEnum.SQLSETOPERATOR,
                SQLNodeTypeEnum.SQLTABLEVALUECONSTRUCTOR};
        SQLQueryNode root = getRoot();

        if (root.isOfTypes(types) == true) {
            formatter.addCloseParenthesis();
            formatter.decreaseCurrentBlockIndentationLevel();
        }
        else {
            // Undoes the node indentation raised by openBlock's else branch.
            formatter.decreaseCurrentNodeIndentationLevel();
        }

        formatter.addSpace();
        // The correlation name is always written after the block. The derived column names follow
        // in parentheses when the list is non-empty, for example (a, b) for names a and b. An
        // empty list writes nothing.
        SQLIdentifier.delimitName(formatter.getBuffer(), getName(), datasource.getTableDelimiter(), formatInfoForPlanning);
        List<String> nameList = getDerivedColumnList();

        if (nameList != null && nameList.size() > 0) {
            formatter.addText("(");
            for (int i = 0; i < nameList.size(); i++) {
                if (i > 0)
                    formatter.addText(", ");
                SQLIdentifier.delimitName(formatter.getBuffer(), nameList.get(i), datasource.getColumnDelimiter(), formatInfoForPlanning);
            }
            formatter.addText(")");
        }
    }  // closeBlock

    /**
     * This method sets the reusable query information on a query block.
     * @param reusableObject
     */
    public void setReusableQuery(Object reusableObject) {
        setPropertyValue(PROP_STRING_REUSABLE_QUERY, reusableObject);
    }

    /**
     * Get a reusable query if there is information registered about one for this block.
     * @return the reusable query information, or null
     */
    public Object getReusableQuery() {
        return getPropertyValue(PROP_STRING_REUSABLE_QUERY);
    }
    
    /**
     * Gets the sqlQueryText
     * @return SQLQueryText
     */
    public SQLQueryText getSQLQueryText (){
        return (SQLQueryText)getPropertyValue(PROP_OBJECT_SQL_QUERY_TEXT);
    }

    /**
     * Sets the sqlQueryText
     * @param queryText
     */
    public void setSQLQueryText (SQLQueryText queryText){
        setPropertyValue(PROP_OBJECT_SQL_QUERY_TEXT,queryText);
    }

    @Override
    public String getCorrelationName() {
        return getName();
    }

    @Override
    public boolean isOfCategory(int category) {
        // Only the query block category is reported for this block.
        if (category != SQLNodeTypeEnum.SQLQUERYCONTEXT) {
            return false;
        }
        return true;
    }

    /**
     * Sets null ordering array.
     * @param nullOrdering
     */
    public void setNullOrdering (SQLSortKey.NullOrdering [] nullOrdering) {
        setPropertyValue(PROP_OBJECT_NULL_ORDERING, nullOrdering);
    }

    /**
     * Gets null ordering array.
     * @return array of null orderings
     */
    public SQLSortKey.NullOrdering [] getNullOrdering () {
        return (SQLSortKey.NullOrdering [])getPropertyValue(PROP_OBJECT_NULL_ORDERING);
    }
    
    /**
     * Override method to check vectorizable
     *
     * @return whether this query block is vectorizable
     */
    @Override
    public boolean isVectorizable(List<String> ul) {
        boolean vectorizable = true;
        
        // The stored-procedure block type, the recursive flag and the non-foreign delegation are
        // checked in this order, and only the first matching case records a reason. A foreign
        // block passes this stage without consulting its child.
        if (getBlockType() == SQLNodeTypeEnum.SQLCALL)
        {
            addUnsupportedReasonForVQE(ul, "Unsupported query block: stored procedure");
            vectorizable = false;
        }
        else if (isRecursive())
        {
            addUnsupportedReasonForVQE(ul, "Unsupported recursive query block");
            vectorizable = false;
        }
        // check if this block is pushable
        else if (! isForeign())
        {
            // for not pushable query block, the query items and the Child 
            // (this is the select item) can go through as vectorized as 
            //   normal select item
            vectorizable = ((ISQLQueryNode) getChild(0)).isVectorizable(ul); 
            if (! vectorizable)
            {
                addUnsupportedReasonForVQE(ul, "Unsupported query block: not pushable " +
                        "query block and the children are not vectorizable");
            }
        }
        
        if (vectorizable)
        {
            SQLQueryItemList qItems = getQueryItemList();
            if (qItems != null) // query item list can be null
            {
                int i;
                // The loop stops at the first item whose type is not text, numeric, datetime or
                // interval, so only that item's type is reported.
                for (i = 0; i < qItems.size() && vectorizable; i++)   
                {
                    SQLQueryItem qItem = qItems.get(i);
                    IDataType dataType = qItem.getDataType();
                    vectorizable = dataType.isTextType() || dataType.isNumeric() 
                        || dataType.isDatetime() || dataType.isInterval();                        
                    
                    if (! vectorizable)
                    {
                        addUnsupportedReasonForVQE(ul, "Unsupported data type: " +
                                dataType);
                    }
                }
            }
        }
        
        return vectorizable;
    }
} // SQLQueryBlock

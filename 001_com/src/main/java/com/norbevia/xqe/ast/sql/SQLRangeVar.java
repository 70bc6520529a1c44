/*
 * Represents one entry of a FROM clause: a named range variable whose child 0 is the source it
 * ranges over. That source is either a direct source, such as a relation or table function, or a
 * derived table. Almost all state lives in the inherited property map under the PROP_* keys, so
 * getters return null, or a stated default, until the matching setter has run. Column count and
 * derived-table status are read from child 0, and common-table-expression status from the parent,
 * so those calls need the node already linked into the tree. The list properties are created on
 * first use and then grown in place.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.ast.sql.util.SQLQueryText;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;

import java.util.ArrayList;
import java.util.List;

/**
 * A SQL range var in a From Clause.
 */
public class SQLRangeVar extends SQLQueryNode implements ICorrelationName {

	/**
	 * Keys into the inherited property map; each accessor pair below reads and writes its value
	 * under one of these names.
	 */
	public static final String PROP_STRING_NAME = "name"; //$NON-NLS-1$
	public static final String PROP_OBJECT_DERIVED_COLUMN_LIST = "derivedColumnList"; //$NON-NLS-1$
	public static final String PROP_OBJECT_DERIVED_COLUMN_TYPES = "derivedColumnTypes"; //$NON-NLS-1$
	public static final String PROP_BOOL_UNDER_SUBQUERY_FOR_SF = "underSubQueryForSF";//$NON-NLS-1$
	public static final String PROP_SUBQUERY_TYPE = "subQueryType";//$NON-NLS-1$
	public static final String PROP_BOOLEAN_IS_CANDIDATE_FOR_QUERY_REUSABLE = "isCandidateForQueryReuse"; //$NON-NLS-1$
	public static final String PROP_BOOLEAN_IS_QUERY_REUSABLE = "isQueryReusable"; //$NON-NLS-1$
	public static final String PROP_BOOLEAN_IS_QUERY_REUSABLE_IN_NESTING_CURSOR_MODE = "isQueryReusableInNestingCursors"; //$NON-NLS-1$
	public static final String PROP_BOOLEAN_IS_DERIVED_TABLE_IN_DBQS = "derivedTableOfDBQS"; //$NON-NLS-1$
	public static final String PROP_STRING_ORIGINAL_NAME = "originalName"; //$NON-NLS-1$
	public static final String PROP_STRING_REUSABLE_QUERY = "reusableQuery"; //$NON-NLS-1$
	public static final String PROP_BOOL_HAS_DETERMINANT = "hasDeterminant"; //$NON-NLS-1$
	public static final String PROP_INTEGER_REFERENCE_COUNT = "referenceCount"; //$NON-NLS-1$
	
    /**
     * Kind of subquery stored under PROP_SUBQUERY_TYPE; getSubQueryType returns null until a value
     * is set.
     */
    public static enum PropertySubqueryTypeEnum	{SIMPLE_DBQUERY, RMSQLCALCFILTER_OR_RMMODELQUERYASVIEW};
	
	/**
	 * Held in a plain field rather than the property map, so it cannot be reached through any
	 * PROP_* key.
	 */
	private SQLQueryText fSQLQueryText = null;
    
    public static final String PROP_REFERENCE_BY_IN_PREDICATE = "refByInPredicate"; //$NON-NLS-1$
	    
    public static final String HINT_MAXCARD = "maxcard";
    public static final String HINT_ENFORCE_NOT_NULL = "enforce_not_null";
    
    public final static String PROP_BOOLEAN_ISLATERAL = "isLateral"; //$NON-NLS-1$
    public static final String PROP_FULL_QS_NAME = "fullQSName"; //$NON-NLS-1$
    public final static String PROP_LATERAL_SQLRANGEVARS = "lateralSQLRangeVars"; //$NON-NLS-1$
    public final static String PROP_PROJECTION_LIST = "projectionList"; //$NON-NLS-1$
    public final static String PROP_REFSQLRANGEVAR_HAVING_MOVED_DETAILFILTER = "refSQLRangeVarHavingMovedDetailFilter";//$NON-NLS-1$
    /**
     * Parser factory hook: builds the node through the shared create helper, tagged with the
     * SQLRANGEVAR type code.
     */
    public static Node jjtCreate(SQLParser p, int id) {
        return create(p,id,SQLNodeTypeEnum.SQLRANGEVAR);
    }

	@Override
	public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities dsCapabilities) {
		visitor.visit(this, dsCapabilities);
	}

	
	// Meta information


	/**
	 * Set the identifier: for example "my_alias" or "MY_TOP_TABLE"
	 */
	public void setName(String name) {
		setPropertyValue(PROP_STRING_NAME, name);
	}
	
	
	public String getName() {
		return (String) getPropertyValue(PROP_STRING_NAME);
	}
	
	
	/**
	 * A null list is ignored, so an earlier list stays in place; a non-null list is stored as
	 * given.
	 */
	public void setDerivedColumnList(List<String> cols) {				
		if (cols != null) {
		    setPropertyValue(PROP_OBJECT_DERIVED_COLUMN_LIST, cols);
		}
	}
	
	
	/**
	 * Returns null when no list was ever set; the cast is unchecked.
	 */
	public List<String> getDerivedColumnList() {
		return (List<String>) getPropertyValue(PROP_OBJECT_DERIVED_COLUMN_LIST);
	}
	
	
	/**
	 * Same rule as setDerivedColumnList: a null argument leaves any previously stored types
	 * untouched.
	 */
	public void setDerivedColumnTypes(List<IDataType> columnTypes) {
		if (columnTypes != null){
		    setPropertyValue(PROP_OBJECT_DERIVED_COLUMN_TYPES, columnTypes);
		}
	}
	
	
	public List<IDataType> getDerivedColumnTypes() {
		return (List<IDataType>) getPropertyValue(PROP_OBJECT_DERIVED_COLUMN_TYPES);
	}
    	
	
	@Override
    public int getType() {
		return SQLNodeTypeEnum.SQLRANGEVAR;
	}


	public void setSubQueryType(PropertySubqueryTypeEnum subQueryType) {
	    setPropertyValue(PROP_SUBQUERY_TYPE, subQueryType);
	}
	
	public PropertySubqueryTypeEnum getSubQueryType() {
	    return (PropertySubqueryTypeEnum) getPropertyValue(PROP_SUBQUERY_TYPE);
	}

	public void setOriginalName(String name) {
		setPropertyValue(PROP_STRING_ORIGINAL_NAME, name);
	}
	
	public String getOriginalName() {
		return (String) getPropertyValue(PROP_STRING_ORIGINAL_NAME);
	}
	
	/**
	 * Stores any object; getReusableQuery hands it back as a plain Object for the caller to cast.
	 */
	public void setReusableQuery(Object qre) {
		setPropertyValue(PROP_STRING_REUSABLE_QUERY, qre);
	}
	
	public Object getReusableQuery() {
		return getPropertyValue(PROP_STRING_REUSABLE_QUERY);
	}
	
	public void setCandidateForQueryReuse(Boolean b) {
	    setPropertyValue(PROP_BOOLEAN_IS_CANDIDATE_FOR_QUERY_REUSABLE, b);
	}

	/**
	 * An unset flag reads as false rather than null.
	 */
	public Boolean isCandidateForQueryReuse() {
	    Object o = getPropertyValue(PROP_BOOLEAN_IS_CANDIDATE_FOR_QUERY_REUSABLE);
	    return o == null ? false : (Boolean)o;
	}
	
	public void setQueryReusable(Boolean b) {
	    setPropertyValue(PROP_BOOLEAN_IS_QUERY_REUSABLE, b);
	}

	/**
	 * An unset flag reads as false rather than null.
	 */
	public Boolean isQueryReusable() {
	    Object o = getPropertyValue(PROP_BOOLEAN_IS_QUERY_REUSABLE);
	    return o == null ? false : (Boolean)o;
	}
		
	public void setReferenceCount(Integer rc) {
		setPropertyValue(PROP_INTEGER_REFERENCE_COUNT, rc);
	}
	
	/**
	 * An unset count reads as 0; for example, a fresh node returns 0 until setReferenceCount(3)
	 * makes it return 3.
	 */
	public int getReferenceCount() {
		Object pv = getPropertyValue(PROP_INTEGER_REFERENCE_COUNT); 
		return (pv != null) ? ((Integer)pv).intValue() : 0;
	}

	public SQLQueryText getSQLQueryText() {			
		return fSQLQueryText;
	}
	
	// Temporary storage for SQL query text. Used by expressions to store SQL text.
	public void setSQLQueryText(SQLQueryText sqlQueryText) {
		fSQLQueryText = sqlQueryText;
	}
			
	
	/**
	 * The correlation name is the range var's own name, so setName changes both values at once.
	 */
	@Override
	public String getCorrelationName() {
		return getName();
	}


	/*
	 * Get the number of columns for this query node.
	 */
	@Override
	public int getNumberColumns()
	{
		// Delegates to child 0, the source; the child must exist and be a SQLQueryNode, or the
		// cast and call fail.
		SQLQueryNode child = (SQLQueryNode)getChild(0); 
		return child.getNumberColumns();
	}


	@Override
	public boolean isDerivedTable() {
		// Example: over a SQLRELATION child the result is false, while any other child type, such
		// as a SQLQUERYBLOCK, gives true.
		int childType = getChild(0).getType();
		
		// a range var over a relation or one of these other direct sources is not a derived table
		boolean isDerivedTable =  (childType != SQLNodeTypeEnum.SQLRELATION) 
									&& (childType != SQLNodeTypeEnum.SQLTABLEFUNCTION) 
									&& (childType != SQLNodeTypeEnum.SQLTABLESAMPLE)
									&& (childType != SQLNodeTypeEnum.SQLTABLEVALUECONSTRUCTOR);
		
		return isDerivedTable;
	}


	public boolean isCommonTableExpression() {
		// Only the direct parent is checked, so a range var nested deeper inside a WITH block's
		// query returns false; the parent must be non-null.
		IXQEQueryNode parent = getParent();
		// 301022: the WITH clause node
		return (parent.getType() == SQLNodeTypeEnum.SQLWITH);
	}

	/**
	 * The boolean is autoboxed through Boolean.valueOf, which yields the shared Boolean.TRUE
	 * instance that isLateralDerivedTable compares by reference.
	 */
	public void setLateral(boolean isLateral) {
		setPropertyValue(PROP_BOOLEAN_ISLATERAL, isLateral);		
	}
	
	@Override
	public boolean isLateralDerivedTable() {
		// An unset or false flag gives false.
		return (getPropertyValue(PROP_BOOLEAN_ISLATERAL) == Boolean.TRUE) ? true
				: false;
	}
	
	/**
	 * The first call creates the list and stores it; later calls append to that same stored list,
	 * so a list already obtained from getLateralSQLRangeVars sees the additions. Duplicates are
	 * kept.
	 */
	public void addLateralSQLRangeVars(String correlation) {
		ArrayList<String> refRVs = getLateralSQLRangeVars();		
		if (refRVs == null) {
			refRVs = new ArrayList<String>();
			refRVs.add(correlation);
			setPropertyValue(PROP_LATERAL_SQLRANGEVARS, refRVs);			
		} else
			refRVs.add(correlation);		
	}
	
	/**
	 * Null is ignored and any existing list is kept; otherwise the given list replaces it, and
	 * later add calls go into that list.
	 */
	public void setLateralSQLRangeVars(ArrayList<String> lateralRVList) {
		if (lateralRVList == null)
			return;
		
		setPropertyValue(PROP_LATERAL_SQLRANGEVARS, lateralRVList);
	}
	
	public ArrayList<String> getLateralSQLRangeVars() {
		return (ArrayList<String>) getPropertyValue(PROP_LATERAL_SQLRANGEVARS);		
	}
	
	/**
	 * Null refs are skipped; otherwise the list follows the same create-then-append rule as
	 * addLateralSQLRangeVars, keeping duplicates.
	 */
	public void addToProjectionList(String ref) {
		if (ref == null)
			return;
		
		ArrayList<String> fl = getProjectionList();
		if (fl == null) {
			fl = new ArrayList<String>();
			fl.add(ref);
			setPropertyValue(PROP_PROJECTION_LIST, fl);			
		}
		else
			fl.add(ref);
	}
	
	/**
	 * Null until the first non-null addToProjectionList call.
	 */
	public ArrayList<String> getProjectionList() {
		return (ArrayList<String>) getPropertyValue(PROP_PROJECTION_LIST);		
	}
}

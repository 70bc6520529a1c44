/*
 * Represents an ORDER BY clause whose child 0 is the input being sorted and whose child 1 is the
 * sort key list. The output list, the filter, the column count and vectorizability are all
 * delegated to the input child. The pushable, distinct and required-collation flags are node
 * properties with defaults that apply when they are unset. isSupportedImpl decides whether the
 * sort can be sent to a data source: the source must allow ORDER BY in a derived table, or the
 * sort must sit directly under a supported TOP, and the source must handle every requested null
 * ordering. isNullOrderingConvertableToCase checks whether the capabilities and the input shape
 * permit CASE expressions in the ORDER BY.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.QueryFormatter;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;

import java.util.List;

/**
 * Sort represents the SQL "ORDER BY" clause
 */
public class SQLSort extends SQLDataFlowNode {

	/**
	 * This is the key returned by getKey, and isFeatureSupported requires a non-empty capability
	 * value for it.
	 */
	private static final String CAPABILITY_KEY = "clauses.OrderBy";
	
	public static final String NULLS_ARE_SORTED_AT_START = "general.nullsAreSortedAtStart";
	public static final String NULLS_ARE_SORTED_AT_END = "general.nullsAreSortedAtEnd";
	public static final String NULLS_ARE_SORTED_HIGH = "general.nullsAreSortedHigh";
	public static final String NULLS_ARE_SORTED_LOW = "general.nullsAreSortedLow";
	public static final String NULLS_ORDERING = "general.nullsOrdering";
 	public static final String NULLS_ORDERING_IN_WINDOW_SPECIFICATION = "general.nullsOrderingInWindowSpecification";
	private static final String SPACE = " ";
	public static final String EXPRESSIONS_IN_ORDER_BY = "supports.expressionsInOrderBy";
	public static final String EXPRESSIONS_IN_ORDER_BY_ON_GROUPED_QUERY = "supports.expressionsInOrderByOnGroupedQuery";
	public static final String ALIAS_IN_ORDER_BY_EXP = "supports.aliasInOrderByExpression";
	public static final String ORDER_BY_ALIAS = "supports.orderByAlias";
	public static final String ORDER_BY_NAME = "supports.orderByName";
	public static final String ORDER_BY_ORDINAL = "supports.orderByOrdinal";
	public static final String ORDER_BY_UNRELATED = "supports.orderByUnrelated";

	/**
	 * These property names store per-node flags in the inherited property map rather than in
	 * fields.
	 */
	private static final String REQUIRED_COLLATION_ID = "requiredCollationID";
	private static final String PROP_BOOLEAN_PUSHABLE = "pushable";
	private static final String PROP_BOOLEAN_DISTINCT = "distinct";
	public static final String PROP_BOOLEAN_WINDOW_AGGREGATE = "window.aggregate";


	public static Node jjtCreate(SQLParser p, int jjtid) {
		return create(p, jjtid, SQLNodeTypeEnum.SQLSORT);
	}

	/**
	 * Accept method required by visitor pattern.
	 */
	@Override
	public void accept(SQLQueryNodeVisitor visitor,
			IDataSourceCapabilities capabilities) {
		visitor.visit(this, capabilities);
	}

	/**
	 * Return type of node as used by factory.
	 */
	@Override
	public int getType() {
		return SQLNodeTypeEnum.SQLSORT;
	}

	@Override
	public void getNorbeviaSQL(IDataSourceCapabilities capabilities, 
							 QueryFormatter formatter) {
		// Starts the clause on a new line at indentation level zero, then writes the capability
		// pattern and a single space before the keys.
		formatter.setCurrentNodeIndentationLevel(0);
		formatter.addNewLineAndIndentation();
		formatter.addText(getPattern(capabilities));
		formatter.addText(SPACE);
		// The loop begins at 1 because child 0 is the input query, not a key, and a comma precedes
		// every key after the first.
		for (int i = 1; i < getNumberChildren(); i++) {
			if (i > 1) {
				formatter.addText(", ");
			}
			((SQLQueryNode)getChild(i)).accept(formatter, capabilities);
		}		
	}
	
	/**
	 * Return the projection list as the output list of this node.
	 */
	@Override
	public SQLValueList getOutputList() {
		return((SQLQueryNode)getChild(0)).getOutputList();
	}
	
	/**
	 * Get the sort key list for this node
	 */
	public SQLSortKeyList getSortKeyList(){
		// The cast assumes child 1 is always the sort key list.
		return (SQLSortKeyList)getChild(1);
	}
	
	/**
	 * Get the filter from the child node
	 */
	@Override
	public IXQEQueryNode getFilterNode(){
		return((SQLQueryNode)getChild(0)).getFilterNode();
	}

	@Override
	public int getNumberColumns(){
		return ((SQLQueryNode)getChild(0)).getNumberColumns();
	}
	
	public void setPushable(boolean pushable) {
		setPropertyValue(PROP_BOOLEAN_PUSHABLE, pushable);
	}
	
	public boolean isPushable(){
		// Pushable defaults to true when never set, whereas distinct and the collation requirement
		// default to false.
		return getBooleanPropertyValue(PROP_BOOLEAN_PUSHABLE, Boolean.valueOf(true));
	}
	
	public void setDistinct(boolean distinct) {
		setPropertyValue(PROP_BOOLEAN_DISTINCT, distinct);
	}
	
	public boolean isDistinct(){
		return getBooleanPropertyValue(PROP_BOOLEAN_DISTINCT, Boolean.valueOf(false));
	}
	
	public void setCollationIdRequired(boolean required) {
		setPropertyValue(REQUIRED_COLLATION_ID, required);
	}
	
	public boolean isCollationIdRequired(){
		return getBooleanPropertyValue(REQUIRED_COLLATION_ID, Boolean.valueOf(false));
	}
	
	/**
	 * @return the SQL syntax string for generating this expression.
	 */
	@Override
	protected String getKey() {
		return CAPABILITY_KEY;
	}
	
	@Override
	protected boolean isSupportedImpl(IDataSource dataSource,
			List<String> reasons) {
		boolean result = super.isSupportedImpl(dataSource, reasons);
		if (result) {
			/*
			 * An order by in a derived table is only allowed if the data source
			 * supports it, or if this node feeds directly into a supported top.
			 */
			result = dataSource.getCapabilities()
					.getBooleanValue("supports.orderByInDerivedTable");
			// A false capability is overridden when this sort feeds directly into a TOP the source
			// supports.
			result = result || isImmediateSupportedTopDescendant(dataSource);
		}
		if (result) {
			// make sure we can support all the null ordering required.
			result = !getSortKeyList().containNotSupportedNullOrdering(dataSource);
		}
		return result;
	}
	
	private boolean isImmediateSupportedTopDescendant(IDataSource dataSource) {
		// At most one query block between this sort and a TOP is skipped, so Top over Sort and Top
		// over QueryBlock over Sort both qualify but deeper nesting does not; a parent is
		// required.
		IXQEQueryNode ancestor = getParent();
		if (ancestor.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK) {
			ancestor = ancestor.getParent();
		}
		if (ancestor.getType() == SQLNodeTypeEnum.SQLTOP) {
			if(((SQLTop)ancestor).isFeatureSupported(dataSource)) {
				return true;
			}
		}
		return false;	
	}
	
	public boolean isNullOrderingConvertableToCase(IDataSource dataSource) {
		IDataSourceCapabilities capabilities = dataSource.getCapabilities();
		
		boolean result = SQLSearchedCase.isFeatureSupported(capabilities);
		
		// All three must hold: searched CASE support, expressions in ORDER BY, and ordering by
		// either alias or name.
		result = result && capabilities.getBooleanValue(EXPRESSIONS_IN_ORDER_BY);
		result = result && (capabilities.getBooleanValue(ORDER_BY_ALIAS) || capabilities.getBooleanValue(ORDER_BY_NAME));
		
		if (result) {
		    IXQEQueryNode desc = getChild(0);
		    // Looks through one query block to the node that produces the rows, which must be a
		    // projection, or a group-by when the source allows expressions in ORDER BY on grouped
		    // queries.
		    if (desc.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK) {
		    	desc = desc.getChild(0);
		    }
		    
		    result = desc.getType() == SQLNodeTypeEnum.SQLPROJECT || (
		    		desc.getType() == SQLNodeTypeEnum.SQLGROUPBY && 
		    		capabilities.getBooleanValue(EXPRESSIONS_IN_ORDER_BY_ON_GROUPED_QUERY));
		}
		
		return result;

	}
	
	/**
	 * return true if the keyword used for this node is set in the 
	 * capabilities. If the order by isn't supported we return false
	 */
	public static boolean isFeatureSupported(IDataSourceCapabilities capabilities){
		// A missing or empty pattern means ORDER BY is unsupported.
		String pattern = capabilities.getStringValue(CAPABILITY_KEY, null);
		return (pattern != null && pattern.length() > 0);
	}
	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.norbevia.xqe.ast.sql.SQLQueryNode#isVectorizable(java.util.List)
	 */
	@Override
	public boolean isVectorizable(List<String> reasons) {
		// Only the input child is checked; the sort keys are not consulted.
		return ((ISQLQueryNode) getChild(0)).isVectorizable(reasons);
	}

}

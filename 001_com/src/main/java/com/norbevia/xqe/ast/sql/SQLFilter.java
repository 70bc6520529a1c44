/*
 * Represents a filter (WHERE) data-flow node in which child 0 is the input data flow and child 1
 * is the predicate expression. Optimizer results such as the incidence mask, factor type,
 * selectivity, source numbers, subtype, conjunct count and correlation are stored in the node's
 * property map. Cardinality multiplies the input's cardinality by the selectivity, which falls
 * back to an estimate from the predicate when none was stored. SQL output prints the pattern for
 * the "clauses.Where" capability, followed by the indented predicate.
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
import com.norbevia.xqe.transformation.relational.optimization.util.BitMask;
import com.norbevia.xqe.transformation.relational.optimization.util.FactorAnalyzer;
import com.norbevia.xqe.transformation.relational.optimization.util.SelectivityEstimator;

import java.util.List;

public class SQLFilter extends SQLDataFlowNode
{
	public static final String PROP_OBJECT_INCIDENCE = "incidence";
	public static final String PROP_DOUBLE_SELECTIVITY = "selectivity";
	public static final String PROP_ENUM_FACTORTYPE = "factorType";
    public static final String PROP_INTEGER_LSOURCENO = "lSourceNo";
    public static final String PROP_INTEGER_RSOURCENO = "rSourceNo";
    public static final String PROP_INTEGER_SUBTYPE = "subType";
	public static final String PROP_INTEGER_NCONJUNCTS = "nConjuncts";
	public static final String PROP_BOOLEAN_ISCORRELATED = "isCorrelated";

	private static final String CAPABILITIES_KEY = "clauses.Where";

	public static Node jjtCreate(SQLParser p, int jjtid)
	{
		return create(p, jjtid, SQLNodeTypeEnum.SQLFILTER);
	}
	
	public SQLFilter()
	{
	}

	public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities)
	{
		visitor.visit(this, capabilities);
	}

	public int getType()
	{
		return SQLNodeTypeEnum.SQLFILTER;
	}

	public SQLExpression getPredicate()
	{
		return (SQLExpression)getChild(1);
	}

	public IXQEQueryNode getFilterNode()
	{
		return this;
	}

	public BitMask incidence(BitMask mask)
	{
		// Only the predicate contributes sources; the input flow under child 0 is not visited.
		getPredicate().incidence(mask);
		return mask;
	}

	public BitMask getIncidence()
	{
		return (BitMask)getPropertyValue(PROP_OBJECT_INCIDENCE);
	}

	public void setIncidence(BitMask incidence)
	{
		setPropertyValue(PROP_OBJECT_INCIDENCE, incidence);
	}

	public FactorAnalyzer.FactorType getFactorType()
	{
		return (FactorAnalyzer.FactorType)getPropertyValue(PROP_ENUM_FACTORTYPE);
	}

	public void setFactorType(FactorAnalyzer.FactorType factorType)
	{
		setPropertyValue(PROP_ENUM_FACTORTYPE, factorType);
	}

	public boolean isCorrelated()
	{
		// Correlation must have been set first, because an absent flag gets no default.
		return ((Boolean)getPropertyValue(PROP_BOOLEAN_ISCORRELATED)).booleanValue();
	}

	public void setCorrelated( Boolean isCorrelated)
	{
		setPropertyValue(PROP_BOOLEAN_ISCORRELATED, isCorrelated);
	}

	public double getSelectivity()
	{
		// A stored value takes precedence; otherwise the estimator runs on every call and its
		// result is not stored.
		Double selectivity = (Double)getPropertyValue(PROP_DOUBLE_SELECTIVITY);
		if ( selectivity != null ) 
			return selectivity.doubleValue();
		return SelectivityEstimator.getSelectivity(getPredicate());
	}

	public void setSelectivity(double selectivity)
	{
		setPropertyValue(PROP_DOUBLE_SELECTIVITY, selectivity);
	}

	public double getCardinality()
	{
		// For example, an input of 1000 rows with a selectivity of 0.1 gives 100.
		return ((ISQLQueryNode)getChild(0)).getCardinality() * getSelectivity();
	}

	public int getLeftSourceNo()
	{
		// Requires the left source number to have been set, as getRightSourceNo requires for the
		// right one.
		return ((Integer)getPropertyValue(PROP_INTEGER_LSOURCENO)).intValue();
	}

	public void setLeftSourceNo( int lSourceNo )
	{
		setPropertyValue( PROP_INTEGER_LSOURCENO, lSourceNo);
	}

	public int getRightSourceNo()
	{
		return ((Integer)getPropertyValue(PROP_INTEGER_RSOURCENO)).intValue();
	}

	public void setRightSourceNo( int rSourceNo )
	{
		setPropertyValue( PROP_INTEGER_RSOURCENO, rSourceNo);
	}

    public int getSubType()
    {
        Integer property = (Integer)getPropertyValue(PROP_INTEGER_SUBTYPE);
        if (property != null){
            return property.intValue();
        }
        // When no subtype is stored, the filter's own node type code is reported.
        return SQLNodeTypeEnum.SQLFILTER;
    }
   
    public void setSubType(int subType)
	{
        setPropertyValue(PROP_INTEGER_SUBTYPE, subType);
	}

	public int getNumberOfConjuncts()
	{
		Integer nConjuncts = (Integer)getPropertyValue(PROP_INTEGER_NCONJUNCTS);
		if(nConjuncts != null)
		{
			return nConjuncts.intValue();
		}
		return 0;
	}

	public void incrementNumberOfConjuncts()
	{
		// Reads the stored count and writes it back plus one, starting from 0 when it is unset.
		setPropertyValue(PROP_INTEGER_NCONJUNCTS, getNumberOfConjuncts() + 1);
	}

	public void getNorbeviaSQL(IDataSourceCapabilities capabilities, QueryFormatter formatter)
	{
		// The clause keyword starts a new line at indentation 0, and the predicate follows on its
		// own line one level deeper before the level is restored.
		formatter.setCurrentNodeIndentationLevel(0);
		formatter.addNewLineAndIndentation();
		formatter.addText(getPattern(capabilities));
		formatter.addSpace();
		formatter.increaseCurrentNodeIndentationLevel();
		formatter.addNewLineAndIndentation();
		((SQLQueryNode)getChild(1)).accept(formatter, capabilities);
		formatter.decreaseCurrentNodeIndentationLevel();
	}

	protected String getKey()
	{
		return CAPABILITIES_KEY;
	}

	public void getProjectableExpressions(IDataSource dataSource, SQLJoin.SubType jType, int sourceNo, List<IXQEQueryNode> exprNodeList, List<IXQEQueryNode> excludeList, 
			IXQEQueryNode anchorNode, BitMask mask) {
	      // Collects the sources the predicate touches into a fresh mask.
	      BitMask eMask=incidence( new BitMask());
	      // The full traversal runs when the predicate touches no source, when mask restricts
	      // nothing, or when the predicate touches a masked source. Otherwise this filter's own
	      // predicate is skipped and only its input is searched.
	      if( eMask.isEmpty() || mask.isEmpty() || eMask.intersects(mask)){
	    	  super.getProjectableExpressions(dataSource, jType, sourceNo, exprNodeList, excludeList, anchorNode, mask);
	      }
	      else{	
	    	  SQLQueryNode dataFlow = (SQLQueryNode)getChild(0);
	    	  // Group By inputs are not descended into
	    	  if (dataFlow != anchorNode && dataFlow.getType() != SQLNodeTypeEnum.SQLQUERYBLOCK)
	    		  dataFlow.getProjectableExpressions(dataSource, jType, sourceNo, exprNodeList, excludeList, anchorNode, mask);
	      }
	}

	public static boolean isFeatureSupported(IDataSourceCapabilities capabilities) {
	    String pattern = capabilities.getStringValue(CAPABILITIES_KEY, null);
	    // An empty pattern string is treated the same as a missing one.
	    if ((pattern == null) || (pattern.length() == 0))
	        pattern = null;
	    return pattern != null;
	}

	public int getNumberColumns() {
    IXQEQueryNode child = getChild(0);

    return ((ISQLQueryNode)child).getNumberColumns();
}
	
	/**
	 * Category filter
	 * - checks for Where node types
     *
	 * @param type  Type being checked for
	 *
	 * @return
	 *   true if type is the Where category, otherwise the result of the base class
	 */
	public boolean isOfCategory(int type) {
    	// Matches the data-flow category; any other category is decided by the base class.
    	if (type == SQLNodeTypeEnum.SQLDATAFLOW){
    		return true;
    	}
    	return super.isOfCategory(type);
    }
	
	@Override
	public boolean isVectorizable(List<String> ul) {
		// Vectorizable when all children are vectorizable.
		boolean vectorizable = true;
		// The loop stops at the first child that fails, so later children add no reasons to ul.
		for (int i = 0; i < this.getNumberChildren() && vectorizable; i++) {
			IXQEQueryNode child = this.getChild(i);
			vectorizable = ((ISQLQueryNode)child).isVectorizable(ul);
		}
		return vectorizable;
	}
	
}

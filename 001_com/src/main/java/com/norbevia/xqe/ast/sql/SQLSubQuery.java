/*
 * Subquery node that keeps its context numbers, flags, data type, parameters and query items in
 * the property map; the constructor sets both context numbers to 0. getKey picks the feature key
 * from the scalar flag or from the parent's node type. isSupportedImpl adds correlated-subquery
 * checks on top of the inherited result. For the vectorized engine, only non-correlated scalar
 * subqueries qualify.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.XVectorScalarSubQuery;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.util.BitSet;
import java.util.List;

/*
SQLSubQuery stores data flow information in the properties rather than as AST children.
These properties have wrapped "gets" and "sets" on this class; getQueryItemList
caches the query item list of the enclosing FROM in a property the first time
it is called.
 */
public class SQLSubQuery extends SQLDataFlowNode {
	public static final String PROP_INTEGER_CONTEXTNO = "contextNo";
	public static final String PROP_INTEGER_PARENTCONTEXTNO = "parentContextNo";
	public static final String PROP_OBJECT_DATATYPE = "dataType";
	public static final String PROP_BOOLEAN_ISSCALARSUBQUERY = "isScalarSubQuery";
	public static final String PROP_BOOLEAN_ISCORRELATEDSUBQUERY = "isCorrelatedSubQuery";
	public static final String PROP_BOOLEAN_REWRITE_AS_JOIN = "rewriteAsJoin";

	public static final String PROP_OBJECT_QUERYITEMS = "queryItems";
	public static final String PROP_OBJECT_PARAMETERS = "parameters";
	public static final String HINT_MATERIALIZE = "materialize";
    public static final String HINT_REWRITE = "rewrite";
	
	/**
	 * Feature key used both by the correlated check in isSupportedImpl and as getKey's fallback.
	 */
	private static final String SUPPORTS_CORRELATED_SUBQUERY = "supports.correlatedSubqueries";

	public static Node jjtCreate(SQLParser p, int id) {
		return create(p, id, SQLNodeTypeEnum.SQLSUBQUERY);
	}

	/**
	 * Setting both context numbers here means the unboxing getters never read a missing value on a
	 * new node.
	 */
	public SQLSubQuery()
	{
		this.setContextNo(0);
		this.setParentContextNo(0);
	}
	
	@Override
	public void accept(SQLQueryNodeVisitor theVisitor,
			IDataSourceCapabilities theCapabilities) {
		theVisitor.visit(this, theCapabilities);
	}

	@Override
	public int getType() {
		return SQLNodeTypeEnum.SQLSUBQUERY;
	}

	/**
	 * @return true if this is a Scalar sub-query
	 */
	public boolean isScalarSubQuery() {
		// Compared by identity with Boolean.TRUE, so an unset property reads as false.
		return getPropertyValue(PROP_BOOLEAN_ISSCALARSUBQUERY) == Boolean.TRUE;
	}
	
    public void setScalarSubQuery(boolean isScalarSubQuery)
    {
        setPropertyValue(PROP_BOOLEAN_ISSCALARSUBQUERY, isScalarSubQuery);
    }

	/**
	 * @return true if this is a Correlated sub-query
	 */
	public boolean isCorrelatedSubQuery() {
		return getPropertyValue(PROP_BOOLEAN_ISCORRELATEDSUBQUERY) == Boolean.TRUE;
	}
	
	@Override
	public boolean isNullable(){
		return false;
	}
	
	public void setCorrelatedSubQuery(boolean isCorrelatedSubQuery)
    {
        setPropertyValue(PROP_BOOLEAN_ISCORRELATEDSUBQUERY, isCorrelatedSubQuery);
    }
	
	@Override
	public int getContextNo() {
		return (Integer) getPropertyValue(PROP_INTEGER_CONTEXTNO);
	}

	public void setContextNo(int contextNo)
    {
        setPropertyValue(PROP_INTEGER_CONTEXTNO, contextNo);
    }
	
	public int getParentContextNo() {
		return (Integer) getPropertyValue(PROP_INTEGER_PARENTCONTEXTNO);
	}

	public void setParentContextNo(int contextNo)
    {
        setPropertyValue(PROP_INTEGER_PARENTCONTEXTNO, contextNo);
    }
	
	/**
	 * Context 0, the constructor's default, means no enclosing subquery; any positive parent
	 * context counts as nested.
	 */
	public boolean hasParentSubQuery() {
		return (getParentContextNo() > 0);
	}

	/**
	 * @return list of parameters.
	 */
	@SuppressWarnings("unchecked")
	public List<String> getParameters() {
		return (List<String>) getPropertyValue(PROP_OBJECT_PARAMETERS);
	}

	public void setParameters(List<String> parameters)
    {
        setPropertyValue(PROP_OBJECT_PARAMETERS, parameters);
    }
	
	@Override
	public IDataType getDataType() {
		return (IDataType) getPropertyValue(PROP_OBJECT_DATATYPE);
	}

	public void setDataType(IDataType dataType)
    {
        setPropertyValue(PROP_OBJECT_DATATYPE, dataType);
    }
	
	@Override
    public void setQueryItemList(SQLQueryItemList queryItemList) {
        setPropertyValue(PROP_OBJECT_QUERYITEMS, queryItemList);
    }
	
	@Override
    public SQLQueryItemList getQueryItemList() {
	    // Returns the cached list when one is stored. Otherwise it takes the list of the enclosing
	    // filter; if that filter sits inside another subquery, it tags the list with that
	    // subquery's context number and links that subquery's list as its parent. The result is
	    // then cached. With no enclosing filter it returns null and caches nothing, so the lookup
	    // repeats on the next call.
	    SQLQueryItemList qItems = (SQLQueryItemList) getPropertyValue(PROP_OBJECT_QUERYITEMS);
	    if (qItems != null) {
	        return qItems;
	    }
	    
        SQLQueryNode fNode = (SQLQueryNode) getAncestorOfType(SQLNodeTypeEnum.SQLFILTER);
        if (fNode == null) {
            return null;
        }
        qItems = fNode.getQueryItemList();
        
        SQLSubQuery parentSubQ = (SQLSubQuery) fNode.getAncestorOfType(SQLNodeTypeEnum.SQLSUBQUERY);
        if (parentSubQ != null) {
            qItems.setContextNo(parentSubQ.getContextNo());
            // Calling the outer subquery's getQueryItemList resolves and caches that list first,
            // so nested subqueries link one level at a time.
            qItems.setParent(parentSubQ.getQueryItemList());
        }

        setPropertyValue(PROP_OBJECT_QUERYITEMS, qItems);
        return qItems;
    }
	
	public boolean rewriteAsJoin() {
		// Unset reads as false, so only subqueries explicitly marked report true.
		Boolean rewriteAsJoin = (Boolean) getPropertyValue(PROP_BOOLEAN_REWRITE_AS_JOIN);
		if (rewriteAsJoin == null) {
			return false;
		}
		return rewriteAsJoin;
	}
	
	public void setRewriteAsJoin(boolean rewrite)
    {
        setPropertyValue(PROP_BOOLEAN_REWRITE_AS_JOIN, rewrite);
    }
	
	/**
	 * Computes the incidence for the given parameter mask.
	 * For SQLSubQuery the mask is returned unchanged.
     * 
	 * @param mask a BitSet of parameters for which the incidence is desired.
	 * @return the given mask.
	 */
	public BitSet incidence(BitSet mask)
	{
		return mask;
	}
	
	/**
	 * @return String sql.features key name used to check support for this subquery
	 */
	@Override
	protected String getKey()
	{
		// The scalar flag takes priority over the parent's type, so a scalar subquery under a
		// comparison yields the scalar key. A parent outside the four listed types falls back to
		// the correlated-subquery key.
		if(isScalarSubQuery()){
			return "supports.scalarSubqueries";
		}else if(this.getParent().getType()==SQLNodeTypeEnum.SQLIN){
			return "supports.subqueriesInIns";
		}else if(this.getParent().getType()==SQLNodeTypeEnum.SQLCOMPARISON){
			return "supports.subqueriesInComparisons";
		}else if(this.getParent().getType()==SQLNodeTypeEnum.SQLEXISTS){
			return "supports.subqueriesInExists";
		}else if(this.getParent().getType()==SQLNodeTypeEnum.SQLQUANTIFIER){
			return "supports.subqueriesInQuantifieds";
		}
		return SUPPORTS_CORRELATED_SUBQUERY;
	}

	@Override
    protected boolean isSupportedImpl(IDataSource theDataSource, List<String> theUnsupportedReasons) {
        boolean result = super.isSupportedImpl(theDataSource, theUnsupportedReasons);
        // Correlated checks run only after the inherited check passed; each failure records its
        // own reason and returns false at once.
        if (result && this.isCorrelatedSubQuery()) {
            IDataSourceCapabilities capabilities = theDataSource.getCapabilities();
            
            if (!capabilities.isSupported(SUPPORTS_CORRELATED_SUBQUERY)) {
                addUnsupportedReason(theUnsupportedReasons, "Correlated subqueries not supported", this);
                return false;
            }
            
            IXQEQueryNode parent = this.getParent();
            if ( (parent.getType() == SQLNodeTypeEnum.SQLIN) 
                    && !capabilities.isSupported("supports.correlatedSubqueriesInIns") ) {
                addUnsupportedReason(theUnsupportedReasons, "Correlated subqueries not supported in IN predicates.", this);
                return false;
            }
            
            // When the source cannot put correlated subqueries in a SELECT list, the dataflow
            // ancestor decides: if it is a projection, this subquery is rejected.
            if ( !capabilities.isSupported("supports.correlatedSubqueriesInSelectList") ) {
                SQLQueryNode dfNode = (SQLQueryNode) this.getAncestorOfCategory(SQLNodeTypeEnum.SQLDATAFLOW);
                if (dfNode.isOfCategory(SQLNodeTypeEnum.SQLPROJECT)) {
                    addUnsupportedReason(theUnsupportedReasons, "Correlated subqueries not supported in SELECT list.", this);
                    return false;
                }                
            }
        }
        return result;
    }

	@Override
	public boolean hasWindowedAggregates()
	{
		return false;
	}

	public Class<?> getVectorClass()
  {
    // The vectorized class for this node, used only when isVectorizable accepts it, which is for
    // scalar subqueries alone.
    return XVectorScalarSubQuery.class;
  }
	
	@Override
  public boolean isVectorizable(List<String> unsupportedReasons) 
  {
    // Non-scalar is tested first, so a subquery that is both non-scalar and correlated reports
    // only the non-scalar reason.
    if (!isScalarSubQuery()) {
      addUnsupportedReasonForVQE(unsupportedReasons, "Unsupported Non-Scalar Subquery");
      return false;
    }
    
    if (isCorrelatedSubQuery()) {
      addUnsupportedReasonForVQE(unsupportedReasons, "Unsupported Correlated Subquery");
      return false;
    }

    return true;
  }
}

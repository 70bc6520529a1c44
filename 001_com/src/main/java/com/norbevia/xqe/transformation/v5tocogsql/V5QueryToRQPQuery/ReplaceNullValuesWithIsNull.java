package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLIsNull;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This class is a query transformation that will replace SQLNull nodes that 
 * are part of comparison or value lists with an isNull expression
 * 
 * If the node being transformed contains only null values, this transformation will 
 * replace it with either:     "IsNull"     -or-     "NOT IsNull"
 *     
 * Otherwise, this transformation will extract the null values, write out an IsNull
 * search condition and OR it with the remaining expression.
 */
public final class ReplaceNullValuesWithIsNull extends Transformation
{
    /**
     * The mName of Transformation, "Replace Null Values with IS NULL expression"
     */
    public ReplaceNullValuesWithIsNull()
    {
        // Runs in pass 49 by default.
        this(new int[] { 49 });        
    }
    
    /**
     * The mName of Transformation, "Replace Null Values with IS NULL expression"
     *
     * @param passNumbers the array of pass instances where this query transform will run.
     */
    public ReplaceNullValuesWithIsNull(int[] passNumbers)
    {
        mName = "Replace Null Values with IS NULL expression";
        mPassNumbers = passNumbers;
        // Handles comparisons (301026) and the node type that carries a value list (301076); apply
        // reads child 0 of both as the tested expression.
        mTypes = new int[] { SQLNodeTypeEnum.SQLCOMPARISON, SQLNodeTypeEnum.SQLIN };
    }

	/**
	 * If the node being transformed contains only null values, this changes it
	 * to either:     "IsNull"     -or-     "NOT IsNull"
	 * 
	 * Otherwise, this transformation will extract the null values, write out an IsNull
	 * search condition and OR it with the remaining expression.
	 * 
	 * @param node query node to be transformed
	 * @param environment query planning environment
	 */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
    	IXQENodeFactory nodeFactory = environment.getNodeFactory();
    
		boolean allNulls = true;
		// A node of type 301076 has no subtype and is handled like an equality, so it becomes IS
		// NULL rather than NOT IS NULL.
		SQLComparison.SubType subType = SQLComparison.SubType.EQUAL;
    		
    	if (node.getType() == SQLNodeTypeEnum.SQLCOMPARISON)
    	{
    		subType = ((SQLComparison)node).getSubType();
    	}
    	
		// The tested expression is copied below because the original stays in the node when the OR
		// form is built.
		SQLIsNull isNullNode = (SQLIsNull)nodeFactory.createNode(SQLNodeTypeEnum.SQLISNULL);
		IXQEQueryNode nodeToExchange = isNullNode;
		
		if (subType == SQLComparison.SubType.NOTEQUAL)
		{
			SQLLogical logicalNode = (SQLLogical)environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLLOGICAL);
			logicalNode.setSubType(SQLLogical.SubType.NOT);
			logicalNode.addChild(isNullNode);
			nodeToExchange = logicalNode;
		}
		
		// deep copy the typed expression
		isNullNode.addChild(nodeFactory.deepCopyNode(node.getChild(0)));
    	
        // get all the literal values outside the tested expression
		IXQEQueryNode[] literalNodes = node.getDescendantsOfType(SQLNodeTypeEnum.SQLLITERAL, false);
    	
    	for (int i=0; i < literalNodes.length; i++)
    	{
    		if (node.getSubtreeIndexForDescendant(literalNodes[i]) != 0)
    		{
    			allNulls = false;
    		}
    	}    		
    	
    	// With no literal values left, the node is replaced by IS NULL, or by NOT IS NULL for a
    	// not-equal comparison.
    	if (allNulls)
    	{
    		// replace the entire expression with an "IsNull" test
    		node.exchange(nodeToExchange);
    	}
    	else
    	{    			
	    	//remove all of the SQL nulls from the list
	    	IXQEQueryNode[] nullNodes = node.getDescendantsOfType(SQLNodeTypeEnum.SQLNULL, false);
	    	
	    	// The null values are removed so that the remaining comparison or list keeps only
	    	// non-null values.
	    	for (int i=0; i < nullNodes.length; i++)
	    	{
	    		if (node.getSubtreeIndexForDescendant(nullNodes[i]) != 0)
	    		{
	    			nullNodes[i].extract();
	    		}
	    	}
	    	
	    	// now, OR the "IsNull" test with the remaining expression
	    	SQLLogical logical = (SQLLogical)nodeFactory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
			logical.setSubType(SQLLogical.SubType.OR);
			logical.addChild(isNullNode);
	    	// The NOT wrapper is used only on the all-nulls path; here IS NULL is ORed with the
	    	// node even for a not-equal comparison.
	    	node.insertParent(logical);
    	}
    }

    /**
     * Passes when the comparison or value list contains NULL values.
     * Comparisons with NULL other than EQUAL or NOTEQUAL are rejected with an error.
     *
     * @param node query node to be transformed
     * @param env query planning environment
     */
	public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment env)
	{
        XQETrace trace = env.getTrace();
        boolean status = false;

        if (
            node.getType() == SQLNodeTypeEnum.SQLCOMPARISON &&
             node.hasChildOfType(SQLNodeTypeEnum.SQLNULL) 
           )
        {
            status = true;
        }

        if (node.getType() == SQLNodeTypeEnum.SQLIN)
        {
            // Only nulls in the first value-list child are looked for, and a node without one does
            // not pass.
            IXQEQueryNode valueList = node.getFirstChildByType(SQLNodeTypeEnum.SQLVALUELIST);

            if (valueList != null)
            {
                if (valueList.hasChildOfType(SQLNodeTypeEnum.SQLNULL))
                    status = true;
            }            
        }

        if (status)
        {
            traceQueryCondition(status, "There are NULL values in the value list.", trace);
            if (node.getType() == SQLNodeTypeEnum.SQLCOMPARISON)
            {
                SQLComparison comparison = (SQLComparison)node;
                SQLComparison.SubType subType = comparison.getSubType();
                // Ordering comparisons with NULL have no IS NULL form, so planning fails here
                // instead of in apply.
                if (subType != SQLComparison.SubType.EQUAL && subType != SQLComparison.SubType.NOTEQUAL)
                {                    
					throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidNullValueComparison, subType.key());
                }
            }

        }
        else
        {
            traceQueryCondition(status, "There aren't any NULL values in the value list.", trace);
        }
        
        return status;
	}
}
// vim:ts=4:sts=4:sw=4:et:wrap:

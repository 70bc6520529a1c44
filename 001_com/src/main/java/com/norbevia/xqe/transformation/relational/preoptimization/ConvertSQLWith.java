package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLWith;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Convert a SQL with parent node to standard SQL.  It attempts to remove the
 * WITH statement by moving the nested query block to the inner more relation.
 * However, it cannot do this if the reference count of the query block is more
 * than one.  In this case, deep copy the query block.	
 */
public class ConvertSQLWith  extends Transformation 
{
	public ConvertSQLWith()
	{
		mName = "Rewrite a WITH clause specification.";
		mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
		mPassNumbers =  new int[] { 2 };
		mTypes = new int []{ SQLNodeTypeEnum.SQLWITH }; // SQLWith
	}

	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // The last child is the statement body; every child before it is a common table
        // expression.
        int nCommonTableExpression = node.getNumberChildren() - 1;

		IXQEQueryNode[] nodes = node.getDescendantsOfType(SQLNodeTypeEnum.SQLRELATION,false);

		for (int i = 0; i < nodes.length; i++)
		{
			SQLRelation rNode = (SQLRelation) nodes[i];

       	    for (int j = 0; j < nCommonTableExpression; j++)
            {
               	SQLQueryBlock qBlock = (SQLQueryBlock) node.getChild(j);
               	// Each relation is matched by name against the common table expressions; the first
               	// match wins.
               	if (rNode.getName().equals(qBlock.getName()))
               	{
               		// A block referenced once is moved into the relation's place; a shared block
               		// is deep-copied so every reference gets its own copy.
               		if (qBlock.getReferenceCount() == 1)
               		{
               			qBlock.move(rNode);
               			rNode.extract();
               			// fold the query block into its parent if the parent is a query block
               			if (qBlock.getParent().getType() == SQLNodeTypeEnum.SQLQUERYBLOCK) 
                        {
               				// carry the derived column list over to the parent
	    					if (qBlock.getDerivedColumnList() != null)
	    					    ((SQLQueryBlock) qBlock.getParent()).setDerivedColumnList(qBlock.getDerivedColumnList());
	    					qBlock.extract();
	    				}
	    				// A moved block leaves the child list, so the count of remaining
	    				// expressions drops and the loop bounds stay right.
	    				nCommonTableExpression--;
               		}
               		else
               		{
               			rNode.exchange(nodeFactory.deepCopyNode(qBlock));
               		}	
               		break;
               	}
            }
		}
		// Remaining expressions are always at index 0 once the earlier ones are gone, so index 0
		// is detached each time.
		for (int i = 0; i < nCommonTableExpression; i++)
		{
			node.getChild(0).detach(); // detach the common table expression node
		}
		
		IXQEQueryNode child = node.getChild(0);
        if (child.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK)
        {
            // A foreign body block is unwrapped so only its statement stays; then the WITH node
            // itself is removed.
            if (((SQLQueryBlock)child).isForeign() == true)
                child.extract();  // include the statement body, don't include a SELECT block.
        }
	    node.extract();
	}

	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// Check to see if the WITH node can be fully moved or proxy
		XQETrace trace = environment.getTrace();
		boolean status;
		int nChildren = node.getNumberChildren();
		
		// check connectivity vs. DB
		SQLQueryBlock pQueryBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
		IDataSource dataSource = pQueryBlock.getDataSource();
		status = dataSource != null;

		if (status)
		{
		    IDataSourceCapabilities capabilities = dataSource.getCapabilities();
			for ( int i = 0; i < nChildren - 1 && status; i++)
			{
				SQLQueryBlock qBlock = (SQLQueryBlock) node.getChild(i);
				// Every expression must be supported by the source and referenced at most once.
				status = qBlock.isSupported(dataSource) && qBlock.getReferenceCount() <= 1;
			}
			if (status)
	            status = !SQLWith.isFeatureSupported(capabilities) || 
	                    pQueryBlock.getName() != null && !capabilities.isSupported("supports.withClauseInDerivedTable") ||
	                    !((SQLQueryNode)node.getChild(nChildren - 1)).isSupported(dataSource);
		}
	    if (status)
	        traceQueryCondition(status, "The With clause is not supported.", trace);
	    else
	        traceQueryCondition(status, "The With clause is supported.", trace);
		return status;
	}
}

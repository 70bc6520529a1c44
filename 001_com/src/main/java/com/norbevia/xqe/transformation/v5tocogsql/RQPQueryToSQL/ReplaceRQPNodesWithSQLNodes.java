/*
 * Converts five RQP list node types into their SQL counterparts during pass 45. Projection,
 * group-by and sort lists become a SQL node that wraps a new list node, and all of the original
 * children are moved into that list. Detail and summary filter lists become a bare SQLFILTER or
 * SQLSUMMARYFILTER node. The result then takes the RQP node's place.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

public class ReplaceRQPNodesWithSQLNodes extends RQPTransformation
{
    
    public ReplaceRQPNodesWithSQLNodes()
    {
        mName = "Replace RQP Nodes with SQL Nodes";
        mPassNumbers = new int[]{45};
        mTypes = new int[]{	
        				RQPNodeTypeEnum.RQPPROJECTIONLIST,
        			     RQPNodeTypeEnum.RQPGROUPBYLIST,
        				RQPNodeTypeEnum.RQPDETAILFILTERLIST,
        				RQPNodeTypeEnum.RQPSUMMARYFILTERLIST,
        				RQPNodeTypeEnum.RQPSORTLIST   };       
    }
    
    
   @Override
   public void apply(IXQEQueryNode node, PlanningEnvironment environment)
   {
        IXQEQueryNode sqlNode = createSQLNode(environment.getNodeFactory(), node);
        // For the two filter types the new node has no children of its own when it is exchanged,
        // while the other three types already hold the moved children.
        node.exchange(sqlNode, true);
   }


    private IXQEQueryNode createSQLNode(IXQENodeFactory nodeFactory, IXQEQueryNode rqpNode)
	{
		int rqpType = rqpNode.getType();
		switch (rqpType){		
        	case RQPNodeTypeEnum.RQPDETAILFILTERLIST:
            	return nodeFactory.createNode(SQLNodeTypeEnum.SQLFILTER);		
        	case RQPNodeTypeEnum.RQPGROUPBYLIST:
            	return moveNodesToSQLList(nodeFactory, rqpNode, SQLNodeTypeEnum.SQLGROUPBY, SQLNodeTypeEnum.SQLGROUPBYLIST);		
        	case RQPNodeTypeEnum.RQPPROJECTIONLIST:
            	return moveNodesToSQLList(nodeFactory, rqpNode, SQLNodeTypeEnum.SQLPROJECT, SQLNodeTypeEnum.SQLVALUELIST);		
        	case RQPNodeTypeEnum.RQPSORTLIST:
            	return moveNodesToSQLList(nodeFactory, rqpNode, SQLNodeTypeEnum.SQLSORT, SQLNodeTypeEnum.SQLSORTKEYLIST);		
        	case RQPNodeTypeEnum.RQPSUMMARYFILTERLIST:
            		return nodeFactory.createNode(SQLNodeTypeEnum.SQLSUMMARYFILTER);
		}
        
        // Only reached for a type outside the five cases, and mTypes limits this transformation to
        // those five.
        return null;
	}
 

    private IXQEQueryNode moveNodesToSQLList (IXQENodeFactory nodeFactory, IXQEQueryNode parentOfNodesToMove, int newNodeType, int listType)
    {
        IXQEQueryNode newNode = nodeFactory.createNode(newNodeType);
        IXQEQueryNode newParentOfNodes = nodeFactory.createNode(listType);
        
        // Always taking child 0 relies on move detaching the child from the old parent, because
        // the count must drop each time for the loop to end. Three sort items, for example, end up
        // as the three children of one SQLSORTKEYLIST under a SQLSORT, and an empty list gives an
        // empty list node.
        while (parentOfNodesToMove.getNumberChildren() > 0)
        {
            IXQEQueryNode child = parentOfNodesToMove.getChild(0);
            child.move(newParentOfNodes);
        }
        newNode.addChild(newParentOfNodes);
        
        return newNode;
    }
}

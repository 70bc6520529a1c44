/*
 * Moves the detail filters of a query into that query's default tabular query. passesNodeCondition
 * checks that the filter list sits directly under an RQP query that is neither bridge-related nor
 * the root of a multi-fact query, and whose projection list references items. apply then moves
 * each filter and removes the emptied list node.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPTabularQuery;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

public class MoveDetailFiltersToTabularQuery extends RQPTransformation
{
    public MoveDetailFiltersToTabularQuery()
    {
        mName = "Move Detail Filters to RQPTabularQuery.";
        mPassNumbers = new int[] { 49 };
        mTypes = new int[] { RQPNodeTypeEnum.RQPDETAILFILTERLIST };
    }
    
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQEQueryNode[] childNodes;

        // The enclosing query resolved here is the one whose default tabular query receives the
        // filters.
        RQPQuery parentQuery = RQPNode.getRQPQuery(node);
        
  
        RQPTabularQuery tabularQuery = parentQuery.getDefaultTabularQuery();
        childNodes = node.getChildren();

        // Each filter is detached first so it leaves this list before being added to the tabular
        // query's detail filter list.
        for(int i =0; i < childNodes.length; i++)
        {
            // For each filter, move it to the default tabular query
            childNodes[i].detach();
            tabularQuery.addToDetailFilterList(environment, childNodes[i]);
        }
        // Once every filter has moved, the list node itself is extracted from the tree.
        node.extract();
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQEQueryNode desc[];
        IXQEQueryNode projList;
        XQETrace xqeTrace = environment.getTrace();
        RQPQuery parentQuery = RQPNode.getRQPQuery(node);
        
        // Any enclosing query type other than RQPQUERY means the filter list already sits under a
        // tabular query, so nothing is moved.
        if( parentQuery.getType() != RQPNodeTypeEnum.RQPQUERY )
        {
            traceNodeCondition(false, "The filters are already under the tabular query.", xqeTrace);
            return false;
        }
        
        if( parentQuery.isBridgeTabularQuery() )
        {
        	traceNodeCondition(false, "This is a bridge tabular query.", xqeTrace);
        	return false;
        }
        
        if( parentQuery.isBridgeWrapperQuery() )
        {
        	traceNodeCondition(false, "This is a wrapped bridge query.", xqeTrace);
        	return false;
        }
        
        // Only the root query of a multi-fact query is skipped, because its filters apply after
        // the fact queries are stitched together.
        if(parentQuery.getRootRQPQuery() == parentQuery && parentQuery.isMultiFactQuery()){
        	traceNodeCondition(false, "The filters after the stitch of fact queries should not be moved to tabular query.", xqeTrace);
        	return false;
        }

        projList = parentQuery.getProjectionList();

        int[] types = {
                RQPNodeTypeEnum.RQPDATAITEMREF,
                V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER,
                V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE,
                V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE
                };

        desc = projList.getDescendantsOfTypes(types, false);

        // A projection with no data item, query item or model identifier references keeps its
        // filters, and this case returns without tracing.
        if (0 == desc.length)
        {
            /*
             * If none of these node types is in the projection list,
             * the detail filters are not moved to the tabular query.
             */
            return false;
        }
        
        traceNodeCondition(true, "The detail filters need to be moved to the tabular query.", xqeTrace);
        return true;
    }
}

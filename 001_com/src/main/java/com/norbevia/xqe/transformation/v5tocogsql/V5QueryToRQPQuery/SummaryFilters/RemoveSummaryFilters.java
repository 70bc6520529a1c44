/*
 * Removes a summary filter list that has no children, in pass 86. It also prunes fact queries that
 * sit beside the query's summary filter subquery. Before the list node is detached, its owning
 * query is looked up, and that query supplies the summary filter subquery. The subquery's parent
 * list is then scanned, and every other fact query found there is detached.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SummaryFilters;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSubqueryList;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

import java.util.ArrayList;
import java.util.List;

public class RemoveSummaryFilters extends RQPTransformation
{
    public RemoveSummaryFilters()
    {
        mName = "RemoveSummaryFilters";
        mPassNumbers = new int[] { 86 };
        mTypes = new int[] { RQPNodeTypeEnum.RQPSUMMARYFILTERLIST };
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode oNode, PlanningEnvironment oEnv)
    {
        // Only an empty list qualifies; a list that still holds summary filters is not removed by
        // this transformation.
        if ( oNode.getNumberChildren() > 0 )
            return false;
        return true;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment oEnv)
    {
        // The owning query is fetched while the node is still attached below it.
        RQPQuery rootRQPqueryNode = RQPNode.getRQPQuery(node);
        node.detach();

        RQPQuery subqueryForSF = rootRQPqueryNode.getSubqueryForSummaryFilters();
        // Without a summary filter subquery only the empty list is removed, and the subquery list
        // is left untouched.
        if ( subqueryForSF != null )
        {
            RQPSubqueryList subqueryList = (RQPSubqueryList)subqueryForSF.getParent();
            
            // The targets are collected first and detached in a second loop, so the children of
            // subqueryList are not changed while they are being iterated.
            List<IXQEQueryNode> queriesToBeDeleted = new ArrayList<IXQEQueryNode>();
            for ( IXQEQueryNode query : subqueryList.getChildren() )
            {
                // Keep the summary filter subquery itself; remove only the other fact queries
                if ( query != subqueryForSF )
                {
                    if ((( RQPQuery ) query).isFactQuery())
                        queriesToBeDeleted.add(query);
                }
            }

            for ( IXQEQueryNode query : queriesToBeDeleted )
            {
                query.detach();
            }
        }
    }
}

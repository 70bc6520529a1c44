/*
 * Reduces an RQPQuery subtree to its SQL nodes by removing V5 and RQP bookkeeping nodes in a fixed
 * order. apply first extracts data items, data item references, detail filters, filter
 * expressions, summary filters and join info found below the query. It then may drop the
 * referenced V5 query from the query set, detaches a direct V5Edge child, and detaches whole
 * subtrees of RM query lists, embedded filter lists, fact managers and master-detail links. Last,
 * it sets the removeV5Objects property on the node, which passesNodeCondition checks so that each
 * RQPQuery is processed once.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Removes V5 objects from query tree
 */
public class RemoveV5Objects extends RQPTransformation
{
    /**
     * Any non-null value under this key marks the query as done; apply stores true.
     */
    public static final String PROP_BOOL_REMOVE_V5OBJ = "removeV5Objects";

    public RemoveV5Objects()
    {
        mName = "Remove V5 objects from query tree.";

        mPassNumbers = new int[]
                        {
                            47
                        };

        mTypes = new int[]
                        {
                            RQPNodeTypeEnum.RQPQUERY
                        };

        mMode = QTEAbstractTransformation.Mode.INDEXED;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
         // Looked up before the subtree is changed, and passed to removeReferencedV5Query, which
         // detaches the referenced query from it.
         V5QuerySet v5QuerySet = (V5QuerySet)node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);

            // extract V5 and RQP info nodes, keeping their children
            collapseDescendentsOfType(node, V5NodeTypeEnum.DATAITEM);

            collapseDescendentsOfType(node, RQPNodeTypeEnum.RQPDATAITEM);
              collapseDescendentsOfType(node, RQPNodeTypeEnum.RQPDATAITEMREF);
              collapseDescendentsOfType(node, V5NodeTypeEnum.DETAILFILTER);
              collapseDescendentsOfType(node, V5NodeTypeEnum.FILTEREXPRESSION);
              collapseDescendentsOfType(node, V5NodeTypeEnum.SUMMARYFILTER);
            collapseDescendentsOfType(node, RQPNodeTypeEnum.RQPJOININFO);

			removeReferencedV5Query((RQPQuery)node, v5QuerySet);

            // Only the first direct V5Edge child is detached.
            V5Edge v5Edge = (V5Edge)node.getFirstChildByType(V5NodeTypeEnum.EDGE);

            if(v5Edge != null)
                node.detachChild(v5Edge);

            // detach remaining RQP info nodes together with their subtrees
            detachDescendantsOfType(node, RQPNodeTypeEnum.RMQUERYLIST);
            detachDescendantsOfType(node, RQPNodeTypeEnum.RMEMBEDDEDFILTERLIST);
            detachDescendantsOfType(node, RQPNodeTypeEnum.RQPFACTMANAGER);
            detachDescendantsOfType(node, V5NodeTypeEnum.MASTERDETAILLINK);

            // Without this flag the rule would accept the same RQPQuery again, since
            // passesNodeCondition checks nothing else.
            node.setPropertyValue(PROP_BOOL_REMOVE_V5OBJ, true);

    }

    /**
     * Unlike collapseDescendentsOfType, this detaches each found node together with its subtree.
     */
    private void detachDescendantsOfType(IXQEQueryNode node, int type)
    {
        IXQEQueryNode[] descendants = node.getDescendantsOfType(type, true);
        for (IXQEQueryNode d : descendants)
        {
            d.detach();
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace xqeTrace = environment.getTrace();

        if (node.getPropertyValue(PROP_BOOL_REMOVE_V5OBJ) != null)
        {
            traceNodeCondition(false, "All V5 objects in this RQPQuery are removed", xqeTrace);
            return false;
        }

        traceNodeCondition(true, "Remove all objects that are not sql nodes", xqeTrace);
        return true;
    }

    /**
     * The referenced V5 query from the RQP query is removed, unless it belongs to a relational
     * subquery, already has a query plan, or is a DMR query.
     */
    private void removeReferencedV5Query(RQPQuery rqpQuery, V5QuerySet v5QuerySet)
    {
        // Use root RQPQuery in case this is a subquery
        RQPQuery rootRQPQuery = rqpQuery.getRootRQPQuery();
        // getRootRQPQuery may return null, and the query itself is then treated as the root.
        if(null == rootRQPQuery)
        {
            rootRQPQuery = rqpQuery;
        }
        if(RQPUtilities.isRelationalSubquery(rootRQPQuery))
        {
            // do not remove the ref-v5-query for relational subqueries
            return;
        }

        V5Query v5ReferencedQuery = rootRQPQuery.getRefV5Query();
        if(null != v5ReferencedQuery)
        {
            // A referenced query that already has a query plan is left in the query set.
            if(v5ReferencedQuery.getQueryPlan() != null)
                return;

            // remove the v5ReferencedQuery from v5QuerySet, except for DMR queries
            if(!v5ReferencedQuery.isDMR())
            {
                v5QuerySet.detachChild(v5ReferencedQuery);
            }
        }
    }

    /**
     * Extracts every descendant of the given type; a null result array is treated as no matches.
     */
    private void collapseDescendentsOfType(IXQEQueryNode node, int type)
    {
        IXQEQueryNode[] v5DataItems = node.getDescendantsOfType(type, true);
        if (v5DataItems != null)
        {
            for (int i = 0; i < v5DataItems.length; i++)
            {
                v5DataItems[i].extract();
            }
        }
    }
}

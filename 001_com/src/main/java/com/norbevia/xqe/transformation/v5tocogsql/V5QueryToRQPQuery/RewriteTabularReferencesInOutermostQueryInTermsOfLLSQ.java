/*
 * Rewrites the outermost RQPQuery so that its references into tabular subqueries go through a
 * summary subquery instead. passesNodeCondition accepts only a root query that is not marked
 * autoSummary FALSE, whose projection and detail filter lists reference at least two distinct
 * subqueries, and whose getSubqueriesToJoin returns at most one query. apply then takes the first
 * non-tabular referenced query as the target. It replaces each reference into a tabular query with
 * a reference to a target data item built from the same expression. When that item's expression is
 * a bound model identifier, it also runs PushDetailExpressionToTabularQuery on it.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class RewriteTabularReferencesInOutermostQueryInTermsOfLLSQ extends RQPTransformation
{
    public RewriteTabularReferencesInOutermostQueryInTermsOfLLSQ()
    {
        mName = "Push detail expression to tabular query.";
        mPassNumbers = new int[] { 66 };
        mTypes = new int[] { RQPNodeTypeEnum.RQPQUERY };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Projection list references come before detail filter references, so the target is the
        // query of the first non-tabular reference in that order; references into other
        // non-tabular queries are left as they are.
        List<IXQEQueryNode> allDIRefs = getAllDIRefsInQuery(node);
        RQPQuery summaryQuery = null;
        for (IXQEQueryNode diRef : allDIRefs)
        {
            RQPDataItemRef dataItemRef = (RQPDataItemRef)diRef;
            RQPQuery refQuery = dataItemRef.getQuery();
            if (!refQuery.isTabularQuery())
            {
                summaryQuery = refQuery;
                break;
            }
        }
        // When every reference points into a tabular query, or there are no references, there is
        // no summary query to redirect to, so the tree is left unchanged.
        if (summaryQuery == null)
        {
            return;
        }

        for (IXQEQueryNode diRef : allDIRefs)
        {
            RQPDataItemRef dataItemRef = (RQPDataItemRef)diRef;
            RQPQuery refQuery = dataItemRef.getQuery();
            if (refQuery.isTabularQuery())
            {
                // The summary query supplies a data item for the tabular item's expression under
                // the name getDataItemName derives for it, and exchange puts a reference to that
                // item where the tabular reference stood.
                RQPDataItem dataItem = dataItemRef.getReferencedItem();
                IXQEQueryNode expression = dataItem.getExpression();
                String preferredName = RQPSummaryQuery.getDataItemName(summaryQuery, expression);
                RQPDataItem newRQPDataItem = summaryQuery.getRQPDataItem(environment, expression, preferredName);
                RQPDataItemRef newDIRef = RQPDataItemRef.create(environment, newRQPDataItem);
                dataItemRef.exchange(newDIRef);

                // The pushdown transformation is invoked directly on the new item's first child
                // inside this apply, and only when that child is a V5BoundModelIdentifier whose
                // own node condition passes.
                IXQEQueryNode newExpression = newRQPDataItem.getChild(0);
                PushDetailExpressionToTabularQuery transformation = new PushDetailExpressionToTabularQuery();
                if (newExpression instanceof V5BoundModelIdentifier
                    && transformation.passesNodeCondition(newExpression, environment))
                {
                    transformation.apply(newExpression, environment);
                }
            }
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        final XQETrace xqeTrace = environment.getTrace();
        RQPQuery rqpQuery = (RQPQuery)node;

        if (rqpQuery.getRootRQPQuery() != rqpQuery)
        {
            traceNodeCondition(false, "The input node is not the outermost RQPQuery.", xqeTrace);
            return false;
        }

        if (rqpQuery.isAutoSummaryFALSE())
        {
            traceNodeCondition(false, "autoSummary=TRUE must be set.", xqeTrace);
            return false;
        }


        // refQueryNames is a set, so it counts distinct subquery names: references into queries A,
        // A and B give a size of 2 and pass the next check, while references only into A give 1
        // and reject the node.
        List<IXQEQueryNode> allDIRefs = getAllDIRefsInQuery(node);
        TreeSet<String> refQueryNames = new TreeSet<String>();
        for (IXQEQueryNode diRef : allDIRefs)
        {
            refQueryNames.add(((RQPDataItemRef)diRef).getQueryName());
        }


        if (refQueryNames.size() <= 1)
        {
            traceNodeCondition(false, "Outermost query references only one single subquery.", xqeTrace);
            return false;
        }


        // By this point at least two subqueries are referenced, so the rewrite goes ahead only
        // when getSubqueriesToJoin returns zero or one query; two joinable subqueries reject it.
        List<RQPQuery> subqueriesToJoin = rqpQuery.getSubqueriesToJoin();
        if (refQueryNames.size() > 1 && subqueriesToJoin.size() > 1)
        {
            traceNodeCondition(false, "The LLSQ and the tablar query are joinable.", xqeTrace);
            return false;
        }
        
        traceNodeCondition(true, "The transformation needs to be applied.", xqeTrace);

        return true;
    }


    // Collects the data item references of both lists, without descending into nested queries.
    private static List<IXQEQueryNode> getAllDIRefsInQuery(IXQEQueryNode node)
    {
        List<IXQEQueryNode> allDIRefs = new ArrayList<IXQEQueryNode>();

        int[] listsToSearch = new int[] { RQPNodeTypeEnum.RQPPROJECTIONLIST, RQPNodeTypeEnum.RQPDETAILFILTERLIST };

        for (int list : listsToSearch)
        {
            IXQEQueryNode listChild = node.getFirstChildByType(list);
            if (listChild != null)
            {
                List<IXQEQueryNode> diRefs = listChild.getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RQPDATAITEMREF, false, RQPNodeTypeEnum.RQPQUERY);
                allDIRefs.addAll(diRefs);
            }
        }

        return allDIRefs;
    }
}

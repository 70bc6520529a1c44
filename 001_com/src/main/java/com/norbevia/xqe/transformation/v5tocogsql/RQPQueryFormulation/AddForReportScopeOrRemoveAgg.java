package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMQueryItem;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IDeterminant;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ExpressionAnalyzer;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.util.Governors;

import java.util.List;

/**
 * AddForReportScopeOrRemoveAgg.java
 *
 * Aggregate without a for-clause gets a for-report scope. If NestedAggregateHandling is REMOVE then an
 * aggregate of type 201031 is simply removed if its direct child is also a standard aggregate or a
 * ref expression which points to a standard aggregate.
 *
 * The for-report scope is only added if the aggregate is contained in a query that is not summarized,
 * has no scope yet and has at least one non-aggregated projection.
 */
public class AddForReportScopeOrRemoveAgg extends RQPTransformation
{
    private static final String CONTAINS_NON_AGGREGATED_PROJECTIONS = "containsNonAggregatedProjections";

    /**
     * AddForReportScopeOrRemoveAgg constructor.
     */
    public AddForReportScopeOrRemoveAgg()
    {
        mName = "Add For-Report Scope";
        mPassNumbers = new int[] { 121 };
        // The transformation applies in pass 121 to the three aggregate node types listed.
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN, V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN };
    }

    /**
     * Apply the Add For-Report Scope transformation.
     *
     * @param node RQP node to apply the transformation to.
     * @param environment Planning environment.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        Governors governors = node.getGovernors();

        // Removal happens only when the governor says REMOVE, the node is type 201031 and its
        // first child is, or refers to, a standard aggregate; in every other case a 201037 node is
        // added as a child.
        if (governors.getNestedAggregateHandling().equals(Governors.NestedAggregateHandling.REMOVE) &&
           (node.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN) &&
           ExpressionAnalyzer.exprOrRefExprHasStandardAggregate(node.getChild(0)))
        {
            // The nested aggregate is pulled out of the tree, keeping its child in its place.
            node.extract();
        }
        else
            node.addChild(environment.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE));
    }

    /**
     * Check if we should apply the transformation to this RQP node.
     *
     * @param environment Planning environment.
     *
     * @param node RQP node to check.
     *
     * @return True if this transformation should be applied to the given node, otherwise false.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        if (!super.passesNodeCondition(node, environment))
            return false;

        XQETrace xqeTrace = environment.getTrace();

        // This cast relies on mTypes holding only aggregate-function node types.
        V5AggregateFunction aggregate = (V5AggregateFunction)node;

        // Do not apply the transformation again to an aggregate that already has a for-clause.
        if (aggregate.getForClause() != null)
        {
            traceNodeCondition(false, "Already has a for-clause", xqeTrace);

            return false;
        }

        // Inside a query item, an aggregate is skipped when the item is an attribute of a grouping
        // determinant of its query subject.
        RMQueryItem queryItem = (RMQueryItem)node.getAncestorOfType(RQPNodeTypeEnum.RMQUERYITEM);

        if (queryItem != null)
        {
            IQuerySubject qs = queryItem.getQuerySubject();
            List<IDeterminant> dets = qs.getDeterminants();

            for (IDeterminant det : dets)
            {
                if (det.getCanGroup())
                {
                    List<IQueryItem> attrs = det.getAttributes();

                    for (IQueryItem attr : attrs)
                    {
                        if (attr.equals(queryItem.getQueryItem()))
                            return false;
                    }
                }
            }
        }
        else
        {
            RQPQuery rqpQuery = RQPNode.getRQPQuery(node);

            if (rqpQuery == null)
            {
                return false;
            }
            else
            {
                //Add For report scope if query is not already summarized and scope does not already exists
                if (rqpQuery.isSummarizedQuery() || rqpQuery.getFirstChildByType(RQPNodeTypeEnum.RQPGROUPBYLIST) != null)
                {
                   traceNodeCondition(false, "The aggregate already is in a summary query which has a scope.", xqeTrace);
                   return false;
                }
                else
                {                   
                    if (rqpQueryContainsNonAggregatedProjections(rqpQuery))
                    {
                        traceNodeCondition(true, "For-report scope will be added to the aggregate.", xqeTrace);

                        return true;
                    }
                    else
                    {
                        traceNodeCondition(false, "All projections have for-report scope.", xqeTrace);
                        return false;
                    }
                }
            }
        }

        // Only query-item aggregates not excluded by a determinant reach this point.
        return true;
    }

    private boolean rqpQueryContainsNonAggregatedProjections(RQPQuery rqpQuery)
    {
        // The result is cached on the query as a property, so later aggregates in the same query
        // skip the projection scan; it is not recomputed if projections change afterwards.
        Boolean containsNAP = rqpQuery.getBooleanPropertyValue(CONTAINS_NON_AGGREGATED_PROJECTIONS);

        if (containsNAP != null)
            return containsNAP.booleanValue();

        IXQEQueryNode projectionList = rqpQuery.getProjectionList();

        for (int i = 0; i < projectionList.getNumberChildren(); i++)
        {
            RQPDataItem projection = (RQPDataItem)projectionList.getChild(i);
            // A projection counts as non-aggregated only when its expression has no aggregate and
            // its data item's aggregate property is not "notApplicable".
            if (!ExpressionAnalyzer.exprOrRefExprHasAggregate(projection.getExpression()) && !projectionIsAggregateTypeNotApplicable(projection))
            {
                rqpQuery.setPropertyValue(CONTAINS_NON_AGGREGATED_PROJECTIONS, Boolean.TRUE);

                return true;
            }
        }

        rqpQuery.setPropertyValue(CONTAINS_NON_AGGREGATED_PROJECTIONS, Boolean.FALSE);

        return false;
    }

    private boolean projectionIsAggregateTypeNotApplicable(RQPDataItem projection)
    {
         V5Query query = projection.getRootRQPQuery().getRefV5Query();

         V5DataItem dataItem = query.getV5Selection().getDataItemByRefName(projection.getName());

         // A projection with no matching V5 data item, or with no aggregate property, is treated
         // as applicable.
         if (dataItem == null)
             return false;

         String aggName = dataItem.getAggregateProperty();

         if (aggName == null)
             return false;

         return aggName.equalsIgnoreCase("notApplicable");
    }
}

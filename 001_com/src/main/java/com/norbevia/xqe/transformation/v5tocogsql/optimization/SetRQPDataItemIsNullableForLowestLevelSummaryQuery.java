/*
 * Sets the nullable flag on the grouping projections of a root query's lowest-level summary query,
 * once per root. passesNodeCondition accepts a root only if the marker property is absent, and the
 * governors are null or use the EQUAL_ALL_NOTNULL summary join operator. The stored lowest-level
 * summary query must also exist and have no subquery sources. apply sets the marker, then walks
 * the grouping items. queryHasOuterJoin decides whether every item is nullable or each item takes
 * the nullability of its simple expression.
 */
package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPJoinPath;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.util.Governors;

import java.util.List;

public class SetRQPDataItemIsNullableForLowestLevelSummaryQuery extends RQPTransformation
{
    public SetRQPDataItemIsNullableForLowestLevelSummaryQuery()
    {
        mName = "Set RQPDataItem IsNullable for Lowest Level Summary Query"; //$NON-NLS-1$
        mPassNumbers = new int[] { 125 };
        mTypes = new int[] {RQPNodeTypeEnum.RQPQUERY};
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnvironment) {
        if (!super.passesNodeCondition(node, planningEnvironment))
            return false;

        XQETrace xqeTrace = planningEnvironment.getTrace();
        RQPQuery rqpQuery = (RQPQuery)node;

        // Only apply writes this marker, so a root that has already been processed fails here on
        // every later visit.
        if (rqpQuery.getPropertyValue(PROP_SET_ISNULLABLE_APPLIED) != null) {
            traceNodeCondition(false, "Set IsNullable is applied.", xqeTrace);
            return false;
        }

        Governors govs = rqpQuery.getGovernors();
        // A null Governors object does not reject the query; only one that is present with a
        // different summary join operator does.
        if ((govs != null) && (govs.getSummaryQueryJoinOperator() != Governors.JoinOperator.EQUAL_ALL_NOTNULL)) {
            traceNodeCondition(false, "not need to set IsNullable on RQPDataItem.", xqeTrace);
            return false;
        }

        // This is the value stored through setLowestLevelSummaryQueryProperty; if nothing was
        // stored it is null and the check below fails.
        RQPQuery lowestlevelQuery = rqpQuery.getLowestLevelSummaryQueryProperty();

        // must be a leaf of lowest summary query.
        if ((lowestlevelQuery != null) && (lowestlevelQuery.getSubquerySources().isEmpty()))
        {
            traceNodeCondition(true, "Set grouping RQPDataItem IsNullable for the lowest level leaf summary query .", xqeTrace);
            return true;
        }

        traceNodeCondition(false, "not the lowest level leaf summary query.", xqeTrace);
        return false;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment planningEnvironment) {
        RQPQuery rqpQuery = (RQPQuery)node;
        // The marker is set before the early return, so a query without grouping items still
        // counts as processed.
        rqpQuery.setPropertyValue(PROP_SET_ISNULLABLE_APPLIED, Boolean.TRUE);

        RQPQuery lowestlevelQuery = rqpQuery.getLowestLevelSummaryQueryProperty();

        IXQEQueryNode[] groupingItems = lowestlevelQuery.getGroupingItems();
        if (groupingItems == null)
            return;

        boolean bOuterJoin = queryHasOuterJoin(lowestlevelQuery);

        for (IXQEQueryNode grp : groupingItems)
        {
            // Each grouping item is cast to a self-reference, and the flag is set on the
            // projection it refers to, not on the grouping node itself.
            RQPDataItemSelfRef selfRef = ((RQPDataItemSelfRef)grp);
            RQPDataItem item = selfRef.getRefProjection();

            // The flag defaults to true, so it stays true when there is an outer join or when the
            // expression is not a simple node. For example, with no outer join and a simple node
            // that reports not nullable, the result is false.
            boolean isNullable = true;
            if (!bOuterJoin)
            {
                IXQEQueryNode expr = item.getExpression();
                if (expr.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
                    isNullable = ((V5SimpleNode)expr).isNullable();
            }
            item.setIsNullableProperty(isNullable);
        }
    }

    // determine if query has outer join
    private boolean queryHasOuterJoin(RQPQuery query)
    {
        // No join path means no outer join. More than one path is treated as an outer join without
        // looking at any relationship.
        IXQEQueryNode[] joinPath = query.getChildrenOfType(RQPNodeTypeEnum.RQPJOINPATH);
        if (joinPath.length == 0)
            return false;

        if (joinPath.length > 1)
            return true;

        List<IMetadata> joins = ((RQPJoinPath)joinPath[0]).getJoinPath();
        for (IMetadata join : joins)
        {
            IRelationship relationShip = (IRelationship)join;
            // A relationship counts as outer when either side has ZERO_ONE or ZERO_MANY
            // cardinality; the first such relationship ends the scan with true.
            if ((relationShip.getLeftCardinality()==IRelationship.Cardinality.ZERO_ONE) ||
                (relationShip.getLeftCardinality()==IRelationship.Cardinality.ZERO_MANY) ||
                (relationShip.getRightCardinality()==IRelationship.Cardinality.ZERO_ONE) ||
                (relationShip.getRightCardinality()==IRelationship.Cardinality.ZERO_MANY)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Property key for the marker that apply writes and passesNodeCondition checks.
     */
    private static final String PROP_SET_ISNULLABLE_APPLIED = "SetIsNullabeApplied";
}

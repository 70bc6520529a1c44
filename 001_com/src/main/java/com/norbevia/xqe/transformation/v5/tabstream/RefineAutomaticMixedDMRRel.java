/*
 * Resolves 'automatic' or missing aggregate and rollup aggregate settings on data items in queries
 * that mix DMR and relational sources. passesNodeCondition picks data items whose query reports
 * isMixedDMRRelational as true and whose aggregate or rollup aggregate is null or automatic. apply
 * then sets the aggregate from the item's expression and derives the rollup aggregate from that
 * aggregate, both through RefineAutomaticXtab.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.RefineAutomaticXtab;
import com.norbevia.xqe.transformation.v5.RefineAutomaticXtab.AggrTypeEnum;

/**
 *         Refine automatic V5DataItem 'aggregate', 'rollUpAggregate' attributes in mixed DMR and relational queries. 
 */
public final class RefineAutomaticMixedDMRRel extends Transformation
{
    /**
     * Runs on data item nodes in planning pass 23.
     */
    public RefineAutomaticMixedDMRRel()
    {
        mName = "Resolve Automatic in Mixed DMR and Relational.";
        mPassNumbers = new int[] { 23 };
        mTypes = new int[] { V5NodeTypeEnum.DATAITEM };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        V5DataItem v5DataItem = (V5DataItem)node;
        String aggr = v5DataItem.getAggregateProperty();
        String rollUp = v5DataItem.getRollupAggregateProperty();
        // A null property counts as automatic, the same rule passesNodeCondition uses, so an item
        // with no aggregate at all is resolved here too.
        AggrTypeEnum aggrType = RefineAutomaticXtab.AggrTypeEnum.AUTOMATIC;
        if (aggr != null)
        {
            aggrType = AggrTypeEnum.valueOfV5String(aggr);
        }
        AggrTypeEnum rollUpType = AggrTypeEnum.AUTOMATIC;
        if (rollUp != null)
        {
            rollUpType = AggrTypeEnum.valueOfV5String(rollUp);
        }
        // The aggregate is settled before the rollup because the rollup is derived from aggrType.
        // An explicit aggregate passes through unchanged, so an item with an explicit aggregate
        // and an automatic rollup only gets its rollup filled.
        if (aggrType == AggrTypeEnum.AUTOMATIC)
        {
            // The type is worked out from the first child, which is the item's expression.
            aggrType = RefineAutomaticXtab.determineAggrType(environment, node.getChild(0), aggrType);
            v5DataItem.setAggregateProperty(aggrType.getV5Name());
        }
        if (rollUpType == AggrTypeEnum.AUTOMATIC)
        {
            rollUpType = RefineAutomaticXtab.determineRoolupAggrType(aggrType, rollUpType);
            v5DataItem.setRollupAggregateProperty(rollUpType.getV5Name());
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        boolean status = false;
        // Outside a query, or when isMixedDMRRelational is null or false, status stays false and
        // the item is left alone.
        V5Query query = (V5Query)node.getAncestorOfType(V5NodeTypeEnum.QUERY);
        if (query != null)
        {
            Boolean b = query.isMixedDMRRelational();
            if (b != null && b.booleanValue() == true)
            {
                //the aggregate or rollUpAggregate is missing or automatic, need to refine it 
                V5DataItem item = (V5DataItem)node;
                String aggr = item.getAggregateProperty();
                String rollUp = item.getRollupAggregateProperty();
                // Either property alone being null or automatic is enough. For example, an
                // explicit aggregate with a null rollup still passes, and apply then fills only
                // the rollup.
                if (aggr != null)
                {
                    if (AggrTypeEnum.valueOfV5String(aggr) == AggrTypeEnum.AUTOMATIC)
                    {
                        status = true;
                    }
                }
                else
                {
                    status = true;
                }
                if (rollUp != null)
                {
                    if (AggrTypeEnum.valueOfV5String(rollUp) == AggrTypeEnum.AUTOMATIC)
                    {
                        status = true;
                    }
                }
                else
                {
                    status = true;
                }
            }
        }
        if (status)
        {
            traceNodeCondition(status, "need to refine automatic.", trace);
        }
        else
        {
            traceNodeCondition(status, "don't refine automatic.", trace);
        }
        return status;
    }
}

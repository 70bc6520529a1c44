/*
 * Adjusts the aggregate property of data items whose aggregate is "calculated", firing for each
 * bound model identifier beneath such a data item. passesNodeCondition accepts the node only when
 * it has a DATAITEM ancestor whose aggregate property equals "calculated". apply then looks at the
 * first bound model identifier of that data item, in order, and sets the aggregate to "none" when
 * its metadata is a non-fact query item or a calculation; otherwise the property keeps its value.
 */
package com.norbevia.xqe.transformation.v5tocogsql.prePlan;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Sets the aggregate property of calculated data items to "none" when they
 * reference a non-fact query item or a calculation.
 */
public class FixAggregateOnNonFacts extends Transformation
{
    public FixAggregateOnNonFacts(int[] passNumbers)
    {
        mName = "FixAggregateOnNonFacts";
        mPassNumbers       = passNumbers;
        mTypes             = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // The DATAITEM ancestor is guaranteed non-null by passesNodeCondition.
        final V5DataItem dataItem = (V5DataItem)node.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
        final String aggregateProperty = dataItem.getAggregateProperty();
        dataItem.setAggregateProperty(aggregateProperty);
        // The decision rests on the data item's first bound identifier, not necessarily the node
        // that triggered the rule, so all identifiers in one data item are judged by the first.
        final V5BoundModelIdentifier replacedNode = (V5BoundModelIdentifier) dataItem.getFirstDescendantOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER,false);
        IMetadata md = replacedNode.getMetadata() ;
        final String none = "none";

        // Null metadata, fact query items and other metadata types leave the aggregate as it was,
        // e.g. "calculated".
        if (md  != null)
        {
            if (md.getObjectType() == MetadataType.QUERY_ITEM)
            {
                 IQueryItem queryItem = (IQueryItem)md;
                if (!queryItem.isFact())
                {
                dataItem.setAggregateProperty(none);
                }
            }
            else if (md.getObjectType() == MetadataType.CALCULATION)
            {
                dataItem.setAggregateProperty(none);
            }
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       PlanningEnvironment environment)
    {
        final XQETrace trace = environment.getTrace();
        IXQEQueryNode dataItem = node.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
        if(dataItem == null){
            traceNodeCondition(false, "The node must have a dataItem as ancestor.", trace);
             return false;
        }
        final String aggregateProperty = ((V5DataItem)dataItem).getAggregateProperty();
        final String calculatedProperty = "calculated";

        // A missing or non-"calculated" aggregate needs no change, so the node is rejected without
        // a trace entry.
        if (null == aggregateProperty || !aggregateProperty.equals(calculatedProperty))//no need to adjust
        {
            return false;
        }

        traceNodeCondition(true, "Adjust the aggregate property", trace);
        return true;
    }
}

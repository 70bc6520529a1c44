package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 *
 * Throw the internal exception that the aggregation cannot be applied on a data item with aggregate='notApplicable'.
 */
public class DetectInvalidV5DataItemWithAggNotApplicable extends Transformation
{

    public DetectInvalidV5DataItemWithAggNotApplicable()
    {
        super();
        this.mName        = "DetectInvalidV5DataItemWithAggNotApplicable";
        this.mPassNumbers = new int[] {2};
        this.mTypes       = new int[] {V5NodeTypeEnum.DATAITEM};
    }

    /**
     * Throw the internal exception XQEMessageKeys.PLN_AggrNotApplicableMayContainOnlyDataItemReferences
     *
     * @param node  The node to be transformed.
     * @param planEnv  PlanningEnvironment
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment planEnv)
    {
        V5DataItem dataItem = (V5DataItem) node;

        // This transformation never changes the tree: passing the node condition always ends
        // planning with this error, naming the offending data item.
        throw new XQERuntimeException(XQEMessageKeys.PLN_AggrNotApplicableMayContainOnlyDataItemReferences, dataItem.getNameProperty());
    }

    /**
     * Node condition:
     *  - The V5 expression is within a V5Query
     *  - The aggregate attribute is defined
     *  - The aggregate attribute of the V5DataItem is 'notApplicable'
     *  - The query of the V5DataItem is tabular or rel-style
     *  - The expression of the V5DataItem contains a 3-part name OR
     *  - The expression of the V5DataItem contains a reference to V5DataItem defined in a query which is different from the current query.
     *
     * @param node  The node to be tested.
     * @param planEnv  PlanningEnvironment
     *
     * @return boolean
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planEnv )
    {
        // trace
        XQETrace trace = planEnv.getTrace();

        V5DataItem currentDataItem = (V5DataItem) node;

        //
        // Node/Query conditions
        //
        // The V5 expression is within a V5Query
        V5Query inputQuery = (V5Query)node.getAncestorOfType(V5NodeTypeEnum.QUERY);
        if (null == inputQuery)
        {
            String strTrace = "The V5 expression is not within a V5Query.";
            traceQueryCondition(false, strTrace, trace );
            return false;
        }

        // The aggregate attribute is defined
        String aggregate = currentDataItem.getAggregateProperty();
        if (null == aggregate)
        {
            String strTrace = "The aggregate attribute is not defined.";
            traceQueryCondition(false, strTrace, trace );
            return false;
        }

        // The aggregate attribute of the V5DataItem is 'notApplicable'
        if (!aggregate.equals("notApplicable"))
        {
            String strTrace = "The aggregate attribute of the data item is different from 'notApplicable'.";
            traceQueryCondition(false, strTrace, trace );
            return false;
        }

        // The query of the V5DataItem is tabular or rel-style
        if (!inputQuery.isTabular() && !inputQuery.isRelStyle())
        {
            String strTrace = "The query of the reference is not tabular and not relStyle.";
            traceNodeCondition(false, strTrace, trace );
            return false;
        }


        // The expression of the V5DataItem contains a 3-part name
        List<IXQEQueryNode> bmis = currentDataItem.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
        for (IXQEQueryNode bmi : bmis)
        {
            // Descendants may sit inside nested data items; only nodes whose nearest data item
            // ancestor is this one count, so a nested item is judged on its own visit.
            if (belongsToCurrentDataItem(bmi, currentDataItem))
            {
                // Passes
                String strTrace = "The expression of the data item contains 3-part names.";
                traceQueryCondition(true, strTrace, trace);
                return true;
            }
        }

        // The expression of the V5DataItem contains a reference to V5DataItem defined in a query which is different from the current query.
        List<IXQEQueryNode> dataItemRefs = currentDataItem.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
        String inputQueryName = inputQuery.getV5QueryName();
        // The query name is read once; references are compared by name, not by object identity, so
        // two query nodes with the same name count as the same query.
        for (IXQEQueryNode dataItemRef : dataItemRefs)
        {
            V5BoundDataItemReference bdiRef = (V5BoundDataItemReference)dataItemRef;
            if (belongsToCurrentDataItem(bdiRef, currentDataItem))
            {
                V5DataItem refDataItem = bdiRef.getRefDataItem();
                V5Query refDataItemQuery = (V5Query)refDataItem.getAncestorOfType(V5NodeTypeEnum.QUERY);
                String refQueryName = refDataItemQuery.getV5QueryName();
                if (!refQueryName.equals(inputQueryName))
                {
                    String strTrace = "The expression of the data item contains a reference to a data item in another query.";
                    traceQueryCondition(true, strTrace, trace);
                    return true;
                }
            }
        }

        // No 3-part name and no reference into another query: the data item is allowed.
        return false;
    }

    private boolean belongsToCurrentDataItem(IXQEQueryNode node, V5DataItem currentDataItem)
    {
        V5DataItem ancestorDataItem = (V5DataItem) node.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
        // Identity comparison: an equal but distinct data item does not count as the owner.
        return ancestorDataItem == currentDataItem;
    }
}

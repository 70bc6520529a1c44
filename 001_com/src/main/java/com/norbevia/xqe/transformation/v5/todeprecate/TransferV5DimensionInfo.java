package com.norbevia.xqe.transformation.v5.todeprecate;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Fact;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * Transfer the DimensionInfo of the query's facts: the data items referenced by facts whose
 * aggregation is none or automatic are marked with the property "factItem".
 */
public class TransferV5DimensionInfo extends Transformation
{
   
    public TransferV5DimensionInfo(int passNumber)
    {
        mName = "Transfer dimensionInfo";
        mPassNumbers = new int[] { passNumber };
        mTypes = new int[] { V5NodeTypeEnum.DIMENSIONINFO };
        // Limited to the initial iteration, so items are marked and messages added only on that
        // iteration.
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
    }

    /**
     * Perform the DimensionInfo transfer: mark each data item which needs to be transferred
     * and report it in the planning response messages.
     * 
     * @param aNode
     *            The input node.
     * @param aPlanningEnvironment
     *            The planning environment.
     */
    @Override
    public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnvironment)
    {
        // get the list of data items which need to be transferred.
        TreeMap<String, V5DataItem> factItems = new TreeMap<String, V5DataItem>();
        // The TreeMap orders entries by data item name, so messages are appended in sorted name
        // order.
        getFactItemsNeedTransferred(aNode, factItems);
        
        // mark the dataItem with the special property "factItem"
        for (Map.Entry<String, V5DataItem> e: factItems.entrySet())
        {
            // add the information to ResponseMessage
            int aSeverity = 1;
            aPlanningEnvironment.getResponseMessageFolder().appendPlanningResponseMessage( 
                    new ResponseMessage( aSeverity, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, XQEMessageKeys.WRN_transferDimensionInfo, e.getKey())
                    );
            // The marker is set only here; passesNodeCondition runs the same collection without
            // changing anything.
            e.getValue().setPropertyValue("factItem", Boolean.TRUE);
        }
    }

    /**
     * Check the node condition. <br>
     * 
     * @param aNode
     *            The input node
     * @param aPlanningEnvironment
     *            The planning environment.
     * @return True or False.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnvironment)
    {
        XQETrace trace = aPlanningEnvironment.getTrace();
        
        // get the list of data items which need to be transferred
        TreeMap<String, V5DataItem> factItems = new TreeMap<String, V5DataItem>();
        // The same collection as apply is repeated here, so condition and action always agree on
        // which items are marked.
        getFactItemsNeedTransferred(aNode, factItems);
        
        // if the list is not empty, then it need to be transferred
        boolean status = !factItems.isEmpty();

        if (status)
        {
            traceQueryCondition(status, "need to transfer dimensionInfo.", trace);
        }
        else
        {
            traceQueryCondition(status, "no need to transfer dimensionInfo.", trace);
        }
        return status;

    }

    /**
     * Return the dataItems which need to transfer
     * @param aNode
     *          The input node
     * @param factItems
     *          the output dataItems need to be transferred
     */
    protected void getFactItemsNeedTransferred(IXQEQueryNode aNode, TreeMap<String, V5DataItem> factItems)
    {
        // make sure the parent is a V5Query
        IXQEQueryNode parent = aNode.getParent();

        // Without a V5Query parent the map stays empty and the condition is false.
        if (parent == null || parent.getType() != V5NodeTypeEnum.QUERY)
            return;

        V5Query query = (V5Query) parent;

        HashSet<String> factItemNames = new HashSet<String>();
        // get the list of fact item names from the children with type V5Fact
        IXQEQueryNode[] facts = aNode.getChildrenOfType(V5NodeTypeEnum.FACT);
        for (IXQEQueryNode aFact : facts)
        {
            // just need to transfer the ref dataItem name, no need to consider the expression
            V5Fact v5Fact = (V5Fact) aFact;
            // The HashSet removes duplicate references, so a data item used by several facts is
            // looked up once.
            factItemNames.add(v5Fact.getRefDataItem());
        }
        if (factItemNames.isEmpty())
        {
            return;
        }

        // put factItems and their corresponding v5DataItems to list
        V5Selection select = query.getV5Selection();
        for (String aFactItem: factItemNames)
        {
            V5DataItem dataItem = select.getDataItemByRefName(aFactItem);
            
            // A fact naming a data item the selection does not have is skipped without an error.
            if (dataItem == null)
            {
                continue;
            }

            boolean bSetFact = false;
            // if the aggregation is none or automatic, add it to the result, otherwise skip it.
            String rollUp = dataItem.getRollupAggregateProperty();
            // A missing or automatic rollup falls back to the aggregate property: null, automatic
            // or none qualify. Otherwise only a rollup of none qualifies. For example, rollup
            // "total" is skipped whatever the aggregate is.
            if (rollUp == null || rollUp.equals("automatic"))
            {
                // checking the default aggregation as well
                String aggr = dataItem.getAggregateProperty();
                if (aggr == null || aggr.equals("automatic") || aggr.equals("none"))
                    bSetFact = true;
            }
            else
            {
                if (rollUp.equals("none"))
                    bSetFact = true;
            }
            
            // Names are already unique from the set, so the containsKey test only matters when a
            // caller passes a map that already has entries.
            if (bSetFact && !factItems.containsKey(aFactItem))
            {
                factItems.put(aFactItem, dataItem);
            }
        }
    }

}

/*
 * Adds each sort item that sorts on an otherwise unprojected data item to the enclosing RQP query
 * as a new data item. passesNodeCondition first rejects sort items already projected by their own
 * value set's key, its group body, or any value set under the same edge. apply then builds an RQP
 * data item from the matching V5 data item and sets its value set, grouping and footer flags.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Transformation to add a sort item which is not
 * projected in a query into the query list
 */
public class ProcessNonProjectedSortItems extends RQPTransformation
{
    public ProcessNonProjectedSortItems() {
        mName = "Add non-projected sort items into projections and group-by lists.";
        
        // Runs only in pass 12 and visits sort item nodes top-down.
        mPassNumbers = new int[]{12};

        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;

        mTypes = new int[] {V5NodeTypeEnum.SORTITEM};
    }

    @Override
    public void apply(IXQEQueryNode pNode, PlanningEnvironment pEnv) {
        RQPQuery rootQuery =(RQPQuery) (pNode.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY));
        V5Selection v5Selection = rootQuery.getRefV5Query().getV5Selection();
        V5SortItem sortItem = (V5SortItem) pNode;
        String refDataItem = sortItem.getRefDataItem();
        V5DataItem v5DataItem = v5Selection.getDataItemByRefName(refDataItem);
        RQPDataItem rqpDataItemRQ = null;
        V5ValueSet valueSetOfSortItem = (V5ValueSet) sortItem.getAncestorOfType(V5NodeTypeEnum.VALUESET);
        // When getNestedValueSet returns a value set, the new item is attached to it and marked as
        // a footer item; when it returns null, the item stays with the sort item's own value set.
        V5ValueSet nestedValueSet = RQPUtilities.getNestedValueSet(rootQuery, valueSetOfSortItem);

        // The new item takes the sort item's reference name, which is also the key used to find
        // the V5 definition placed under it as a child.
        rqpDataItemRQ = rootQuery.createRQPDataItem(pEnv,refDataItem);
        rqpDataItemRQ.addChild(pEnv.getNodeFactory().deepCopyNode(v5DataItem));
        // Under auto summary, a non-aggregate sort item outside any nested value set is made a
        // grouping item of the last value set. Aggregates and footer items are left ungrouped.
        if (rootQuery.isAutoSummaryTRUE() && nestedValueSet == null && !v5DataItem.isAggregate()) {
            rqpDataItemRQ.setGroupingItem(true);
            rqpDataItemRQ.setBelongsToLastValueSet(true);
        }
        if (nestedValueSet != null) 
           {
            rqpDataItemRQ.setValueSet(nestedValueSet);
            rqpDataItemRQ.setIsFooterItem(true);
           }
        else
           {
            rqpDataItemRQ.setValueSet(valueSetOfSortItem);
           }

        // The flag is set in every case, after the value set has been chosen.
        rqpDataItemRQ.setIsNonProjectedSortItem();
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode pNode,
                                       PlanningEnvironment pEnv) {
        if (!super.passesNodeCondition(pNode, pEnv)) {
            return false;
        }

        // trace start
        XQETrace xqeTrace = pEnv.getTrace();

        V5SortItem v5SortItem = (V5SortItem) pNode;
        // The cast requires the sort item's direct parent to be a value set, whose refDataItem
        // property is the value set's key item.
        V5ValueSet v5ValueSet = (V5ValueSet) v5SortItem.getParent();
        String valueSetKey = v5ValueSet.getRefDataItemProperty();
        String sortItemName = v5SortItem.getRefDataItem();
        V5GroupBody v5GroupBody =(V5GroupBody) (v5ValueSet.getFirstChildByType(V5NodeTypeEnum.GROUPBODY));

        // check if sort item is a projected item
        if ((valueSetKey != null && valueSetKey.equals(sortItemName)) || isSortItemInGroupBody(sortItemName, v5GroupBody)) {
            traceNodeCondition(false, "V5SortItem is a projected item." , xqeTrace);
            return false;
        }

        
        // check if the edge labels exist as a grouping item
        V5Edge edge = (V5Edge) pNode.getAncestorOfType(V5NodeTypeEnum.EDGE);
        // A sort item can also be projected by another value set on the same edge. For example, a
        // sort on Year is rejected if any value set under that edge is keyed by Year.
        IXQEQueryNode[] valueSets = edge.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);
        for (IXQEQueryNode current : valueSets) {
        	V5ValueSet groupValueSet = (V5ValueSet) current;
        	String qRef = groupValueSet.getRefDataItemProperty();
        	if (qRef != null && sortItemName.equals(qRef)){
                traceNodeCondition(false, "V5SortItem is projected as a grouping item", xqeTrace);
        		return false;
        	}
        }

        // trace
        traceNodeCondition(true,"V5SortItem is not a projected item." , xqeTrace);

        return true;
    }

    /**
     * Returns true when any group body child names the sort item through its refDataItem property.
     * A missing group body gives false, and a child without that property never matches because
     * equals on null is false.
     */
    private boolean isSortItemInGroupBody(String sortItemName, V5GroupBody v5GroupBody) {
        if (v5GroupBody != null) {
            for (int iChild=0; iChild<v5GroupBody.getNumberChildren(); iChild++) {
                IXQEQueryNode gbItem = v5GroupBody.getChild(iChild);
                String gbItemName = (String)gbItem.getPropertyValue("refDataItem");
                if (sortItemName.equals(gbItemName)) {
                    return true;
                }
            }
        }
        return false;
    }
}

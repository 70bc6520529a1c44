package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToLevelAttributeWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToLevelWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIUsage;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Wraps the V5DataItems in groupBody and groupSort to level property.
 */
final public class WrapV5GroupBodySortToLevelProperty extends Transformation {

    public WrapV5GroupBodySortToLevelProperty() {
        mName = "Wrap V5DataItem in the groupBody / groupSort to level property.";
        mPassNumbers = new int[] { 8 };
        mTypes = new int[] { V5NodeTypeEnum.VALUESET };
    }

    /**
     * Wraps the items of groupBody and groupSort of the value set as level properties.
     */
    @Override
    public void apply (IXQEQueryNode node, PlanningEnvironment environment) {
        // The "wrapTo" flag that selected this node is cleared first, so passesNodeCondition
        // cannot match the same value set again.
        node.removeProperty("wrapTo");

        V5ValueSet valueSet = (V5ValueSet)node;
        String refDataItem = valueSet.getRefDataItemProperty();
        V5QueryResultDefinition v5QRD = (V5QueryResultDefinition) node.getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        ///////////////////////////////////////////////////////////////////
        // wrap the DataItemToLevel properties in level column
        ///////////////////////////////////////////////////////////////////
        TabStreamUtil.WrapCommonObjects env = TabStreamUtil.createCommonObjectsWrapper(environment, v5QRD);

        V5DataItemToLevelWrapper level = TabStreamUtil.getLevel(env, valueSet);

        // Get all items in groupBody and groupSort, that haven't been wrapped yet.
        TreeSet<String> itemsInBodySort = new TreeSet<String>();
        TabStreamUtil.collectItemsInGroupBodySort(valueSet, itemsInBodySort);

        // also we need all the items that are used by the for clause
        List<String> processedNonFactDataItems = TabStreamUtil.getForClauseItems(env, valueSet);

        V5Edge edge = (V5Edge)node.getAncestorOfType(V5NodeTypeEnum.EDGE);
        String edgeName = (String)edge.getPropertyValue("name");
        String valueSetName = valueSet.getNameProperty();
        // If it is valueset before split, we should check each child valueset and add to List.
        // We should note that, the valuesets may not be direct childs, due to union
        ArrayList<IXQEQueryNode> childrenSameItem  =
            (ArrayList<IXQEQueryNode>)valueSet.getPropertyValue("sameLevelValueSets");
        // A precomputed list of same-level value sets is consumed once and removed from the node;
        // otherwise the siblings under the same parent that share refDataItem are searched, which
        // may sit below unions rather than as direct children.
        if (childrenSameItem != null) {
            valueSet.removeProperty("sameLevelValueSets");
        }

        else {
            childrenSameItem = new ArrayList<IXQEQueryNode>();
            TabStreamUtil.getChildrenValueSetSameRefItem(node.getParent(), node, refDataItem, childrenSameItem);
        }

        // Items from every same-level value set are merged into one sorted set, so each item gets
        // exactly one level property even when several value sets use it.
        for (IXQEQueryNode c : childrenSameItem) {
            TabStreamUtil.collectItemsInGroupBodySort(c, itemsInBodySort);
        }

        int pos = 0;

        // The TreeSet gives the items in name order, so pos numbers the level properties 0, 1,
        // 2... in that order, and the numbering is stable from one run to the next.
        for (String prop : itemsInBodySort) {
            // Now we have the query Item name in the V5DataItem.
            V5DataItem di = env.mSelection.getDataItemByRefName(prop);
            String orgName = (String)di.getPropertyValue("orgName");
            RSAPIUsage usage = TabStreamUtil.getUsage(di);

            V5DataItemToLevelAttributeWrapper attr =
                TabStreamUtil.createALevelPropertyForDataItem(env, prop, pos++, level, processedNonFactDataItems);

            // Update the RSAPIDataItem object with attributes and usage values.
            if (TabStreamUtil.itemUsedByGroupBody(valueSet, prop)) {
                String dataItemNameinRSAPI = prop;
                // The RSAPI data item is keyed by the original name when the item carries a
                // different "orgName"; for example, prop "x1" with orgName "Sales" is registered
                // as "Sales".
                if (orgName != null && !orgName.equals(prop) ) {
                    dataItemNameinRSAPI = orgName;
                }
                TabStreamUtil.updateRSAPIDataItem(env, attr, edgeName, valueSetName, dataItemNameinRSAPI, usage);
            }

            // The same attribute is also registered under the name of each same-level value set
            // whose groupBody uses the item, not only under this value set.
            for (IXQEQueryNode c : childrenSameItem) {
                if (TabStreamUtil.itemUsedByGroupBody(c, prop)) {
                    String dataItemNameinRSAPI = prop;
                    if (orgName != null && !orgName.equals(prop) ) {
                        dataItemNameinRSAPI = orgName;
                    }
                    TabStreamUtil.updateRSAPIDataItem(env, attr, edgeName, ((V5ValueSet)c).getNameProperty(), dataItemNameinRSAPI, usage);
                }
            }
        }
    }

    @Override
    public boolean passesNodeCondition (IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        String flag = (String)node.getPropertyValue("wrapTo");
        boolean status = false;
        // Only an exact "wrapTo" value of "none" passes; a missing flag or any other value is
        // rejected.
        if (flag != null && flag.equals("none")) {
             status = true;
        }

        if (status) {
            traceNodeCondition(status, "need to wrap V5DataItems in groupBody / groupSort to level property.", trace);
        } else {
            traceNodeCondition(status, "don't wrap V5DataItems in groupBody / groupSort.", trace);
        }

        return(status);
    }
}

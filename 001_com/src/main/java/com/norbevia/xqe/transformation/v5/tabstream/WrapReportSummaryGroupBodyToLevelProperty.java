/*
 * Turns the data items referenced in a report summary group body into member properties of the
 * level that belongs to the parent value set. It runs in pass 8 on group bodies whose wrapTo
 * property is TRUE and removes that flag so each body is handled once. From the group body it
 * climbs to its value set, then to an outer edge group, whose first value set gives the level.
 * Each distinct referenced data item becomes a new level property. The property is numbered after
 * the level's existing ones and registered in RSAPI under the edge name and the group body's value
 * set name.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToLevelAttributeWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToLevelWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIUsage;
import com.norbevia.xqe.trace.XQETrace;

import java.util.HashSet;
import java.util.List;

public final class WrapReportSummaryGroupBodyToLevelProperty
        extends Transformation
{
    public WrapReportSummaryGroupBodyToLevelProperty()
    {
        mName = "Wrap V5DataItem in the report summary groupBody to level property.";
        mPassNumbers = new int[] { 8 };
        mTypes = new int[] { V5NodeTypeEnum.GROUPBODY };
    }

    @Override
    public void apply(IXQEQueryNode aNode, PlanningEnvironment aEnv)
    {
        // Clearing the flag first means passesNodeCondition rejects this node on any later visit.
        aNode.removeProperty("wrapTo");

        IXQEQueryNode thisValueSet =
                aNode.getAncestorOfType(V5NodeTypeEnum.VALUESET);
        IXQEQueryNode edgeGroup =
                thisValueSet.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
        // A second upward search from the first edge group reaches the edge group whose first
        // value set is the parent one.
        edgeGroup = edgeGroup.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
        IXQEQueryNode parentValueSet =
                edgeGroup.getFirstChildByType(V5NodeTypeEnum.VALUESET);
        V5QueryResultDefinition v5QRD = (V5QueryResultDefinition)
                edgeGroup.getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        TabStreamUtil.WrapCommonObjects env =
                TabStreamUtil.createCommonObjectsWrapper(aEnv, v5QRD);

        V5DataItemToLevelWrapper level =
                TabStreamUtil.getLevel(env, (V5ValueSet)parentValueSet);
        if (level == null)
        {
            // No level exists for the parent value set.
            return;
        }
        List<String> processedNonFactDataItems =
                TabStreamUtil.getForClauseItems(env, (V5ValueSet) parentValueSet);
        // The set removes duplicate references, so each data item gets one property. Set iteration
        // order is unspecified, so positions follow hash order rather than body order.
        HashSet<String> itemsInBody = new HashSet<String>();
        IXQEQueryNode[] refItems = aNode.getChildrenOfType(V5NodeTypeEnum.DATAITEMREF);
        for (IXQEQueryNode aItem : refItems)
        {
            V5DataItemRef ref = (V5DataItemRef) aItem;
            String refName = ref.getDataItemRefProperty();
            itemsInBody.add(refName);
        }

        V5Edge edge = (V5Edge) parentValueSet.getAncestorOfType(V5NodeTypeEnum.EDGE);
        String edgeName = (String) edge.getPropertyValue("name");
        String valueSetName = ((V5ValueSet) thisValueSet).getNameProperty();

        // Positions continue after existing properties; with 2 already on the level and three
        // items, the new ones get 2, 3 and 4.
        int pos = level.getNumberOfExistingMemberProperties();
        for (String prop : itemsInBody)
        {
            V5DataItem dataItem = env.mSelection.getDataItemByRefName(prop);
            String orgName = (String) dataItem.getPropertyValue(
                    "orgName");
            RSAPIUsage usage = TabStreamUtil.getUsage(dataItem);
            V5DataItemToLevelAttributeWrapper propObj =
                    TabStreamUtil.createALevelPropertyForDataItem(
                            env, prop, pos++, level, processedNonFactDataItems);
            // RSAPI is updated under orgName when it is set and differs from the reference name;
            // otherwise the reference name is used.
            String dataItemNameinRSAPI = prop;
            if (orgName != null && !orgName.equals(prop))
            {
                dataItemNameinRSAPI = orgName;
            }
            TabStreamUtil.updateRSAPIDataItem(env, propObj, edgeName, valueSetName,
                    dataItemNameinRSAPI, usage);
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aEnv)
    {
        XQETrace trace = aEnv.getTrace();
        boolean status = false;
        // Passes only when wrapTo holds Boolean TRUE; a missing or other value fails.
        Boolean flag = (Boolean) aNode.getPropertyValue("wrapTo");
        if (flag != null && flag.equals(Boolean.TRUE))
        {
            status = true;
        }
        if (status)
        {
            traceNodeCondition(status, "need to wrap V5DataItems in report summary " +
                    "groupBody to level property.", trace);
        }
        else
        {
            traceNodeCondition(status, "don't wrap V5DataItems in groupBody.", trace);
        }
        return status;
    }

}

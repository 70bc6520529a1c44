package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5ShowAll;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

/**
 * Reorders the group body of a list query so that grouping items come first, then the showall data
 * item reference, then the measures, and remaps the dataset's root rowset items to match.
 */
public class OrderRelationalGroupBodyV5DataItemRefForShowAll
        extends Transformation
{
    public OrderRelationalGroupBodyV5DataItemRefForShowAll()
    {
        mName = "Move group body V5DataItemRef referencing the showall to the last non-measure position.";
        mPassNumbers = (new int[] { 1 });
        mTypes = (new int[] { V5NodeTypeEnum.QUERYRESULTDEFINITION });
    }


    /**
     * Fires only for a single edge group with a single group body, a showall rule on the enclosing
     * dataset, and either a grouping item right after the showall item or a measure ahead of the
     * first grouping item.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        V5QueryResultDefinition v5QRD = (V5QueryResultDefinition)node;

        //Check if the query is for a list (grouped, nested, ...)
        //If there is no group body, then this is not a list.
        IXQEQueryNode[] v5EdgeGroups = v5QRD.getDescendantsOfType(V5NodeTypeEnum.EDGEGROUP, false);
        V5GroupBody v5GroupBody = null;
        if (v5EdgeGroups.length == 1)
        {
            IXQEQueryNode[] v5EdgeGroupBodies = v5EdgeGroups[0].getDescendantsOfType(V5NodeTypeEnum.GROUPBODY, false);
            if (v5EdgeGroupBodies.length == 1)
            {
                v5GroupBody = (V5GroupBody)v5EdgeGroupBodies[0];
            }
        }
        if (null == v5GroupBody)
        {
            traceNodeCondition(false, "The target query is not for a list report.", trace); //NON-NLS English only
            return false;
        }

        //Get the name of the data item containing a showall
        //Get a V5DataItem by name via: v5Selection.getDataItemByRefName(dataItemName)
        String showAllDataItemName = null;
        IXQEQueryNode rsapidataSetNode = v5QRD.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        V5ShowAll v5ShowAll = null;
        if (rsapidataSetNode != null)
        {
            v5ShowAll = (V5ShowAll)rsapidataSetNode.getFirstChildByType(LocalProcessingNodeTypeEnum.V5_SHOW_ALL);
            if (null != v5ShowAll)
            {
                // Only the first showall rule is read; any further rules do not influence the
                // ordering.
                showAllDataItemName = v5ShowAll.getShowAllRule(0).getDataItemName();
            }
        }
        if (showAllDataItemName == null)
        {
            traceNodeCondition(false, "There is no V5DataItem with a showall attribute set.", trace); //NON-NLS English only
            return false;
        }

        V5Query v5Query = v5QRD.getV5Query();
        V5Selection v5Selection = v5Query.getV5Selection();

        //Check if there some measures data items placed in the group body on positions
        //ahead of non-measure data items.
        IXQEQueryNode[] v5DataItemRefs = v5GroupBody.getDescendantsOfType(V5NodeTypeEnum.DATAITEMREF, false);
        int minMeasurePos = -1;
        int minNonMeasurePos = -1;
        int posv5DataItemWitShowall=-1;
        int posv5DataItem=-1;
        for (IXQEQueryNode v5DataItemRef : v5DataItemRefs)
        {
            String refDataItem = ((V5DataItemRef) v5DataItemRef).getDataItemRefProperty();
            posv5DataItem++;
            V5DataItem v5DataItem = v5Selection.getDataItemByRefName(refDataItem);

            // A data item that is not a grouping item is treated as a measure; a missing item from
            // getDataItemByRefName would fail here before the null check below is reached.
            if (minMeasurePos==-1 && !v5DataItem.isGroupingItem())
                minMeasurePos = posv5DataItem;
            else 
            if (minNonMeasurePos==-1 && v5DataItem.isGroupingItem())
                minNonMeasurePos = posv5DataItem;

            if (v5DataItem!=null && showAllDataItemName.equals(v5DataItem.getNameProperty()))
                posv5DataItemWitShowall = posv5DataItem;

            // Stop early once all three positions are known; later refs cannot change any of them.
            if (minMeasurePos!=-1 && minNonMeasurePos!=-1 && posv5DataItemWitShowall!=-1)
                break;

        }
        String refDataItem;
        V5DataItem v5DataItem;
        
        // When no ref matches the showall item, the position stays -1 and this check is skipped.
        if (posv5DataItemWitShowall != -1 && posv5DataItemWitShowall+1 < v5DataItemRefs.length)
        {
            refDataItem = ((V5DataItemRef) v5DataItemRefs[posv5DataItemWitShowall+1]).getDataItemRefProperty();
            v5DataItem = v5Selection.getDataItemByRefName(refDataItem);
            if (v5DataItem!=null && v5DataItem.isGroupingItem())
            {
                traceNodeCondition(true, "The V5DataItemRef for the showall data item does need to be relocated.", trace); //NON-NLS English only
                return true;
            }
        }
        
        // If no grouping item was seen, minNonMeasurePos stays -1 and this test is false; if no
        // measure or no showall ref was seen, the test is false as well.
        if (posv5DataItemWitShowall != -1 && minMeasurePos != -1 && minMeasurePos < minNonMeasurePos)
        {
            traceNodeCondition(true, "Measure data items do need to be relocated.", trace); //NON-NLS English only
            return true;
        }

        traceNodeCondition(false, "The V5DataItemRef for the showall data item or the measure data items don't need to be relocated.", trace); //NON-NLS English only
        return false;
    }


    /**
     * Detaches every ref from the group body and re-adds them in the order grouping items, showall
     * item, measures, so the condition above must have found the showall ref.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        V5QueryResultDefinition v5QRD = (V5QueryResultDefinition)node;

        IXQEQueryNode rsapidataSetNode = v5QRD.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        V5ShowAll v5ShowAll = (V5ShowAll)rsapidataSetNode.getFirstChildByType(LocalProcessingNodeTypeEnum.V5_SHOW_ALL);
        String showAllDataItemName = v5ShowAll.getShowAllRule(0).getDataItemName();
        
        IXQEQueryNode v5ShowAllDataItemRef = null;
        
        //Get the name of the data item containing a showall
        //Search amongst this data item refs for a group body the V5DataItemRef having this data item name.
        List<IXQEQueryNode> nonMeasureDataItems = new ArrayList();
        List<IXQEQueryNode> measureDataItems = new ArrayList();

        V5Query v5Query = v5QRD.getV5Query();
        V5Selection v5Selection = v5Query.getV5Selection();
        
        IXQEQueryNode v5GroupBody = v5QRD.getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.GROUPBODY, false);
        IXQEQueryNode[] v5DataItemRefs = v5GroupBody.getDescendantsOfType(V5NodeTypeEnum.DATAITEMREF, false);
        IXQEQueryNode v5ShowAllDataItemExpr = null;
        for (IXQEQueryNode v5DataItemRef : v5DataItemRefs)
        {
            String refDataItemName = ((V5DataItemRef) v5DataItemRef).getDataItemRefProperty();
            if (showAllDataItemName.equals(refDataItemName))
            {
                // Detached refs are kept in the lists and re-added below, so nothing is lost as
                // long as every ref lands in exactly one list.
                v5ShowAllDataItemRef = v5DataItemRef.detach();
                V5DataItem v5DataItem = v5Selection.getDataItemByRefName(refDataItemName);
                v5ShowAllDataItemExpr = v5DataItem.getChild(0);
            }
            else
            {
                V5DataItem v5DataItem = v5Selection.getDataItemByRefName(refDataItemName);
                if(v5DataItem.isGroupingItem())
                    nonMeasureDataItems.add(v5DataItemRef.detach());
                else
                    measureDataItems.add(v5DataItemRef.detach());
            }
            
        }

        //Move the non-measure data items having the same expression as the one containing
        //the showall to the beginning of the list of measures

        List<IXQEQueryNode> sameAsShowallExprs = new ArrayList();
        V5DataItem v5NonMeasureDataItem = null;
        for (IXQEQueryNode nonMeasureDataItem : nonMeasureDataItems)
        {
            String nonMeasureDataItemName = ((V5DataItemRef)nonMeasureDataItem).getDataItemRefProperty();
            v5NonMeasureDataItem = v5Selection.getDataItemByRefName(nonMeasureDataItemName);
            IXQEQueryNode v5NonMeasureDataItemExpr = v5NonMeasureDataItem.getChild(0);
            // Grouping items whose expression matches the showall item's expression are moved
            // behind the showall ref, ahead of the measures.
            if (v5NonMeasureDataItemExpr.isSameExpression(v5ShowAllDataItemExpr, true))
            {
                sameAsShowallExprs.add(nonMeasureDataItem);
            }
        }
        for (IXQEQueryNode sameAsShowallExpr : sameAsShowallExprs)
        {
            nonMeasureDataItems.remove(sameAsShowallExpr);
            // Each insertion at index 0 reverses their relative order: items A then B end up as B,
            // A before the measures.
            measureDataItems.add(0, sameAsShowallExpr);
        }
 
        for (IXQEQueryNode nonMeasureDataItem : nonMeasureDataItems)
        {
            v5GroupBody.addChild(nonMeasureDataItem);
        }
        // passesNodeCondition passes only when a ref carries the showall name.
        v5GroupBody.addChild(v5ShowAllDataItemRef);
        for (IXQEQueryNode measureDataItem : measureDataItems)
        {
            v5GroupBody.addChild(measureDataItem);
        }

        //Save the original order of the rsapi data items
        RSAPIEdge edge = ((RSAPIDataset)rsapidataSetNode).getEdge(0);
        RSAPIEdgeRowset rowSet = edge.getRootRowset();
        RSAPIDataItem rsapiDataItems[] = rowSet.getDataItems();
   
        // The original array is stored before replaceDataItem rearranges the rowset, so the
        // initial order can still be recovered afterwards.
        v5ShowAll.setOriginalRSAPIDataItemArray(rsapiDataItems);
        
        //Update the rsapi data items references
        List<IXQEQueryNode> dataItemRefs = v5GroupBody.getDescendantsOfTypeOrdered(V5NodeTypeEnum.DATAITEMREF, false);
        // Each rowset item is placed at the index of the ref with the same name in the new group
        // body order; items with no matching ref are left where they are.
        for (RSAPIDataItem dataItem : rsapiDataItems)
        {
            int i = -1;
            for (IXQEQueryNode dataItemRef : dataItemRefs)
            {
                i++;
                String refDataItem = ((V5DataItemRef) dataItemRef).getDataItemRefProperty();
                if (dataItem.getName().equals(refDataItem))
                {
                    rowSet.replaceDataItem(i, dataItem);
                    break;
                }
            }
        }
    }

}

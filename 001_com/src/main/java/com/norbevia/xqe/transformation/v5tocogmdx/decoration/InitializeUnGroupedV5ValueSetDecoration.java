package com.norbevia.xqe.transformation.v5tocogmdx.decoration;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 *  This transformation inserts one OLAPHierarchyDecoration node per ungrouped V5DataItemRef into the tree above the
 *  enclosing query. It also includes a reference to an RSAPI edge rowset object for the edge that this group relates to.
 *  This node can be used to retrieve additional hierarchy related information, which will be used later in the rewrite.
 */

public final class InitializeUnGroupedV5ValueSetDecoration extends AbstractV5ToCogMDXTransformation
{

    /**
     * Handles V5ValueSets without a refDataItem, adding one decoration per V5DataItemRef in the
     * single V5GroupBody instead of one per value set.
     */
    public InitializeUnGroupedV5ValueSetDecoration()
    {
        super();
        mName =  "Create ungrouped V5ValueSet decoration.";


        mPassNumbers =  new int[] {12} ;
        mTypes =  new int[] {V5NodeTypeEnum.VALUESET} ;
    }

    /*********************************************************************************
     *    Method apply
     *    The purpose of this method is to perform the actual rewrite.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Relies on passesNodeCondition having required exactly one group body child.
        V5GroupBody groupBody =  (V5GroupBody)node.getChildrenOfType(V5NodeTypeEnum.GROUPBODY)[0];
        // The ordered variant is used here while passesNodeCondition counts with the unordered
        // one; both must see the same children for the checks to hold.
        IXQEQueryNode[] dataItemRefs =  groupBody.getChildrenOfTypeOrdered(V5NodeTypeEnum.DATAITEMREF);
        RSAPIEdgeRowset rowset = (RSAPIEdgeRowset)node.getPropertyValue("RSAPIEdgeRowset");
        for (int i=0; i < dataItemRefs.length;i++)
        {
            RSAPIDataItem rsapiRefDataItem =  (RSAPIDataItem)dataItemRefs[i].getPropertyValue("RSAPIRefDataItem");
            // Each data item ref adds its own decoration layer above the enclosing query, so n
            // refs stack n decorations.
            OLAPHierarchyDecoration hierDeco = V5DecorationUtils.insertHierarchyDecorationNode(node, environment, rowset, rsapiRefDataItem);
            ((V5DataItemRef)dataItemRefs[i]).setOLAPHierarchyDecorationProperty(hierDeco);
            ((V5DataItemRef)dataItemRefs[i]).setRSAPIEdgeRowset(rowset);

            IXQEQueryNode query = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
            IXQENodeFactory nodeFactory = environment.getNodeFactory();
            boolean includeSelf = false;
            // Clone transfer runs inside the per-ref loop, so each clone is given one copy per
            // data item ref, each copied from the value set's decoration property at that moment.
            IXQEQueryNode[] allV5ValueSets = query.getDescendantsOfType(V5NodeTypeEnum.VALUESET, includeSelf);

            // This node may have been cloned previously - need to search the query tree to find clones.
            for (int j = 0; j < allV5ValueSets.length; j++)
            {
                V5ValueSet currV5ValueSet = (V5ValueSet)allV5ValueSets[j];
                if(!currV5ValueSet.isCloneOf().equals(node.getId()))
                    continue;
                // Transfer the inserted node for the clone.
                V5DecorationUtils.transferV5ValueSetDecoration(nodeFactory, (V5ValueSet)node, currV5ValueSet);
            }
        }
    }

    /*********************************************************************************
     *    Method passesNodeCondition
     *    The purpose of this method is to further filter the condition under which a transformation should be applied
     */
    @Override
    public boolean passesNodeCondition (IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace  = environment.getTrace();
        // A refDataItem means the grouped transformation owns this node.
        if(node.getPropertyValue("refDataItem") != null)
        {
            traceNodeCondition(false, "The V5ValueSet node has a refDataItem property.", trace);
            return false;
        }
        if(((V5ValueSet)node).isClonedEdgeGroup())
        {
            traceNodeCondition(false, "The V5ValueSet node is part of a cloned EdgeGroup.", trace);
            return false;
        }
        IXQEQueryNode groupBodyNodes[] =  node.getChildrenOfType(V5NodeTypeEnum.GROUPBODY);
        if(groupBodyNodes.length != 1) // Exactly one V5GroupBody child node is required.
        {
            traceNodeCondition(false, "The V5ValueSet node does not have a single V5GroupBody child node.", trace);
            return false;
        }
        V5GroupBody groupBody =  (V5GroupBody)groupBodyNodes[0];
        IXQEQueryNode[] dataItemRefs =  groupBody.getChildrenOfType(V5NodeTypeEnum.DATAITEMREF);

        if(dataItemRefs.length == 0)
        {
            traceNodeCondition(false, "The V5GroupBody child node does not have any V5DataItemRef children.", trace);
            return false;
        }
        RSAPIEdgeRowset rowset = (RSAPIEdgeRowset)node.getPropertyValue("RSAPIEdgeRowset");
        if(rowset == null)
        {
            traceNodeCondition(false, "The RSAPI rowset information is missing.", trace);
            return false;
        }
        // Every ref must carry RSAPI info and be undecorated, otherwise nothing is decorated, so a
        // partly processed group body is never resumed.
        for (int i=0; i < dataItemRefs.length;i++)
        {
            RSAPIDataItem rsapiRefDataItem =  (RSAPIDataItem)dataItemRefs[i].getPropertyValue("RSAPIRefDataItem");
            if (rsapiRefDataItem == null)
            {
                traceNodeCondition(false, "The RSAPI data item reference information is missing.", trace);
                return false;
            }
            // Each child V5DataItemRef node is decorated only once.
            if (((V5DataItemRef)dataItemRefs[i]).getOLAPHierarchyDecorationProperty() != null)
            {
                traceNodeCondition(false, "The V5ValueSet node has already been processed.", trace);
                return false;
            }
        }
        traceNodeCondition(true, "The V5GroupBody child node has at least one V5DataItemRef child node.", trace);
        return true;
    }

}

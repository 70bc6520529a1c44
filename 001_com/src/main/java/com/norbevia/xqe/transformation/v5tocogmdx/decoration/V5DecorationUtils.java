/*
 * Builds OLAP hierarchy decoration nodes and copies them for cloned value sets.
 * insertHierarchyDecorationNode creates a decoration holding a rowset and a data item and makes it
 * the new parent of the enclosing MDX query, so repeated calls stack decorations above that query.
 * transferV5ValueSetDecoration copies a source value set's decoration, binds the copy to the
 * target's own rowset and data item, and records it on the target.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.decoration;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;

public class V5DecorationUtils
{

    static public OLAPHierarchyDecoration insertHierarchyDecorationNode(IXQEQueryNode node, PlanningEnvironment environment, RSAPIEdgeRowset rowset, RSAPIDataItem dataItemRef)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        OLAPHierarchyDecoration hierDeco =  (OLAPHierarchyDecoration)nodeFactory.createNode(LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY);
        hierDeco.setRSAPIRowsetProperty(rowset);
        hierDeco.setDataItemProperty(dataItemRef);
        // The decoration wraps the query, not the node itself, so the node must sit below an MDX
        // query.
        IXQEQueryNode query = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        query.insertParent(hierDeco);

        return hierDeco;
    }

    static public void transferV5ValueSetDecoration(IXQENodeFactory nodeFactory, V5ValueSet orgValueSet, V5ValueSet targetValueSet)
    {
        OLAPHierarchyDecoration decoNode =  orgValueSet.getOLAPHierarchyDecorationProperty();
        // A source that has not been decorated yet leaves the target unchanged.
        if(decoNode != null)
        {
            OLAPHierarchyDecoration newDecoNode = (OLAPHierarchyDecoration) nodeFactory.copyNode(decoNode);
            // The target's own data item and rowset replace the ones set on the copy.
            RSAPIDataItem rsapiRefDataItem =  (RSAPIDataItem)targetValueSet.getPropertyValue("RSAPIRefDataItem");
            newDecoNode.setDataItemProperty(rsapiRefDataItem);
            RSAPIEdgeRowset rsapiRowset = (RSAPIEdgeRowset)targetValueSet.getPropertyValue("RSAPIEdgeRowset");
            newDecoNode.setRSAPIRowsetProperty(rsapiRowset);
            // Insert the copied decoration node directly below the original decoration node.
            decoNode.getChild(0).insertParent(newDecoNode);
            // The grouped decoration's node condition rejects a value set whose ancestor value set
            // lacks this property.
            targetValueSet.setPropertyValue("olapDecorationRef", newDecoNode);
        }
    }

}

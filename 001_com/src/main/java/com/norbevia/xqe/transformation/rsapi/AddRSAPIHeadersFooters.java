package com.norbevia.xqe.transformation.rsapi;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Transformation that gives each group header or footer node its own edge rowset and hooks it
 * under the rowset of its parent group body.
 */
public class AddRSAPIHeadersFooters extends Transformation {

    public AddRSAPIHeadersFooters()
    {
        mName = "Add RS API data item references to a value set's rowset.";
        // Runs in pass 0 only, on the two node types listed; apply decides header versus footer by
        // which of these two types the node is.
        mPassNumbers = new int[] { 0 };
        mTypes = new int[] { V5NodeTypeEnum.GROUPFOOTER,
            V5NodeTypeEnum.GROUPHEADER };

    }
    
    @Override
    public boolean passesNodeCondition ( IXQEQueryNode node, PlanningEnvironment environment )
    {
        boolean conditionOK = true;

        XQETrace trace = environment.getTrace();

        // The parent (group body) must already have a rowset
        IXQEQueryNode parent = node.getParent();
        RSAPIEdgeRowset parentRowset = 
                (RSAPIEdgeRowset)parent.getPropertyValue("RSAPIEdgeRowset");
        // The parent's rowset is dereferenced in apply to attach the header or footer, so the node
        // must wait until the group body has been given one.
        if ( parentRowset == null )
        {
            conditionOK = false;
            traceNodeCondition(conditionOK, "An RS API rowset is not available for the group body.", trace);
        }
        else
        {
            // If our rowset is not null (already been created) then do not transform
            RSAPIEdgeRowset rowset =
                (RSAPIEdgeRowset)node.getPropertyValue("RSAPIEdgeRowset");
            // An existing rowset means apply already ran on this node; running it again would take
            // a second rowset id and add a duplicate rowset to the edge.
            if ( rowset == null )
            {
                conditionOK = true;
                traceNodeCondition(conditionOK, "The group header/footer rowset has not yet been created.", trace);
            }
            else
            {
                conditionOK = false;
                traceNodeCondition(conditionOK, "The group header/footer rowset has already been created.", trace);
            }
        }

        return conditionOK;

    }
 
    @Override
    public void apply (IXQEQueryNode node, PlanningEnvironment environment )
    {
        RSAPIEdgeRowset rowset = new RSAPIEdgeRowset ( );
        rowset.setName((String) node.getPropertyValue("name"));
        // The rowset is stored on the node before anything else, so the node condition fails on
        // any later visit.
        node.setPropertyValue("RSAPIEdgeRowset",rowset);
        
        // Find the enclosing edge node
        IXQEQueryNode edge = node.getAncestorOfType(V5NodeTypeEnum.EDGE);
        
        // Get edge
        RSAPIEdge rsapiEdge = (RSAPIEdge)edge.getPropertyValue("RSAPIEdge");
        rowset.setEdge(rsapiEdge);

        // increment the edge variable and use the value as 
        // our rowset id.
        int rowsetID = rsapiEdge.getNextRowsetId();
        rowset.setRowsetId(rowsetID);
        
        
        // find the enclosing v5 query result definition
        V5QueryResultDefinition qrdRoot = (V5QueryResultDefinition)node.getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);

        // transfer the referenced data items of the associated query
        IXQEQueryNode[] dataItemRefs = node.getChildrenOfTypeOrdered(V5NodeTypeEnum.DATAITEMREF);
        RSAPIUtilities.transferV5DataItemsToRSAPIRowset(RSAPIUtilities.findAssociatedQuery(node), dataItemRefs, rowset, qrdRoot.isList());

        // find the edge group that is nearest the value set
        // then get the value set that is just above it
        // except if the edge group is the first one then we have no
        // parent.
        IXQEQueryNode edgeGroup = node.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
        IXQEQueryNode edgeGroupParent = edgeGroup.getParent();
        int edgeGroupPosition = edgeGroupParent.getPositionOfChild(edgeGroup);
        // An edge group at position 0 has no earlier sibling, so the rowset keeps no parent
        // rowset.
        if ( edgeGroupPosition > 0)
        {
            IXQEQueryNode valueSet = null;
            // Walks backwards to the nearest earlier value set; if none matches, the loop ends
            // with the child at position 0, whatever its type.
            for (int i = edgeGroupPosition - 1;i >= 0 ; i--)
            {
                valueSet = edgeGroupParent.getChild(i);
                if ( valueSet.getType() == V5NodeTypeEnum.VALUESET)
                {
                    break;
                }
            }
            
            RSAPIEdgeRowset parentRowset = 
                (RSAPIEdgeRowset)valueSet.getPropertyValue("RSAPIEdgeRowset");
            rowset.setParentRowset(parentRowset);
        }
        
        IXQEQueryNode detail = node.getParent();
        RSAPIEdgeRowset detailRowset =
            (RSAPIEdgeRowset)detail.getPropertyValue("RSAPIEdgeRowset");
        
        // The first listed type is treated as the footer; every other accepted type becomes the
        // header.
        if ( node.getType() == V5NodeTypeEnum.GROUPFOOTER )
        {
            detailRowset.setFooterRowset(rowset);
        }
        else
        {
            detailRowset.setHeaderRowset(rowset);
        }
        
        // add the rowset to the RSEdge
        rsapiEdge.addRowset(rowset);

   }
}

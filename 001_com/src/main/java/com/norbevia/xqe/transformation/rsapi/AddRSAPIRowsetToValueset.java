package com.norbevia.xqe.transformation.rsapi;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Transformation that creates the edge rowset for a value set and links it to its sibling, nested
 * and root rowsets within the same edge.
 */
public class AddRSAPIRowsetToValueset extends Transformation {

    public AddRSAPIRowsetToValueset()
    {
        mName = "Add RS API Rowset to various valueset nodes.";
        mPassNumbers = new int[] { 0 };
        mTypes = new int[] { V5NodeTypeEnum.VALUESET};
    }
    
    @Override
    public boolean passesNodeCondition ( IXQEQueryNode node, PlanningEnvironment environment )
    {
        XQETrace trace = environment.getTrace();

        // If our rowset is not null (already been created) then do not transform
        RSAPIRowset rowsetAlreadyThere = (RSAPIRowset)node.getPropertyValue("RSAPIEdgeRowset");
        // A rowset already present means this value set was processed; skipping it keeps rowset
        // ids and edge membership from being duplicated.
        if ( rowsetAlreadyThere != null )
        {
            traceNodeCondition(false, "An RS API rowset has already been assigned to the node.", trace);
            return false;
        }
        
        // the enclosing edge must exist and carry an RS API edge
        IXQEQueryNode edge = node.getAncestorOfType(V5NodeTypeEnum.EDGE);
        // apply reads the edge's RS API edge without a null check, so both must exist before it
        // may run.
        if ( edge == null || edge.getPropertyValue("RSAPIEdge") == null )
        {
            traceNodeCondition(false, "The valueset does not have a parent edge or" +
                    " No RS API edge has been assigned!", trace);
            return false;
        }
        
        IXQEQueryNode parentEdgeGroup = node.getParent();
        IXQEQueryNode parentEdgeGroupParent = parentEdgeGroup.getParent();
        if ( parentEdgeGroup.getType() != V5NodeTypeEnum.EDGEGROUP ||
            parentEdgeGroupParent == null )
        {
            traceNodeCondition(false, "The valueset does not have a parent edge group.", trace);
            return false;
        }

        IXQEQueryNode[] siblingValueSet = parentEdgeGroup.getChildrenOfTypeOrdered ( 
                                            V5NodeTypeEnum.VALUESET );
        //verify that prior siblings have rowsets
        for ( int i = 0; i < siblingValueSet.length && siblingValueSet[i] != node; i ++ )
        {
            if ( siblingValueSet[i].getPropertyValue("RSAPIEdgeRowset") == null )
            {
                traceNodeCondition(false, "Prior sibling value sets have not been assigned rowsets.", trace);
                return false;
            }
        }

        // Find the value sets that are siblings of our parent edge group
        IXQEQueryNode[] edgeGroupSiblingValueSets = 
                    parentEdgeGroupParent.getChildrenOfType(
                                        V5NodeTypeEnum.VALUESET);
        
        // If there are one or more such value sets
        if ( edgeGroupSiblingValueSets.length > 0)
        {
            // Get the last one; This is the one of the outer edge group.
            IXQEQueryNode outerSiblingValueSet = edgeGroupSiblingValueSets[edgeGroupSiblingValueSets.length -1];
            
            // Check our parent uncle to see if his rowset is populated
            RSAPIEdgeRowset outerSiblingRowset = 
                    (RSAPIEdgeRowset)outerSiblingValueSet.getPropertyValue("RSAPIEdgeRowset");
            if ( outerSiblingRowset == null )
            {
                traceNodeCondition(false, "The outer nested value set has not been assigned a rowset.", trace);
                return false;
            }
        }
        
        traceNodeCondition(true, "No RS API rowset has been assigned to the value set node yet.", trace);
        return true;
    }

    
    /**
     * Issues a planning message when the edge group body is nested within
     * an edge group that has more than one value set.
     * 
     * @param node
     * @param environment
     */
    private void checkRowsetIsNotNestedWithinMultipleValuesets( IXQEQueryNode node, PlanningEnvironment environment )
    {
        int aSeverity = 1;

        IXQEQueryNode edgeGroup = node.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
        // Searches above the edge group found on the line before, so a group directly under the
        // edge yields null and no message is issued.
        IXQEQueryNode edgeGroupParent = edgeGroup.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
        if (edgeGroupParent == null)
            return;
        int numChildValuesets = edgeGroupParent.getNumberChildrenOfType(V5NodeTypeEnum.VALUESET);
        // Only a count above one triggers the message; a single enclosing value set is the normal
        // nested case.
        if (numChildValuesets > 1)
        {
            environment.getResponseMessageFolder().
              appendPlanningResponseMessage(  
                      new ResponseMessage( aSeverity,
                                           ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                                           XQEMessageKeys.RSA_GroupBodyNestedWithinMultipleValueSets
                                          )
                                          );
        }
    }
    

    @Override
    public void apply (IXQEQueryNode node, PlanningEnvironment environment )
    {
        RSAPIEdgeRowset rowset = new RSAPIEdgeRowset ( );
   
        // find the enclosing v5 query set
        V5QuerySet v5QuerySet = (V5QuerySet)node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        
        // A null result means the hint is absent, so the rowset keeps its own default no-data
        // mode.
        Boolean bNoDataMode = v5QuerySet.getBooleanPropertyValue(V5QuerySet.RequestHint.NO_DATA_MODE.getPropertyName());
        if (null != bNoDataMode)
        {
            rowset.setNoDataMode(bNoDataMode);
        }
        
        V5ValueSet v5ValueSet = (V5ValueSet)node;
          
        // The rowset is attached before addRefDataItemToRowset runs, because that method reads it
        // back through the node property.
        v5ValueSet.setRSAPIEdgeRowset(rowset);

        rowset.setName( (String) v5ValueSet.getPropertyValue("name"));
        
        // Find the enclosing edge node of this node.
        IXQEQueryNode edge = v5ValueSet.getAncestorOfType(V5NodeTypeEnum.EDGE);

        // Get edge
        RSAPIEdge rsapiEdge = (RSAPIEdge)edge.getPropertyValue("RSAPIEdge");

        rowset.setEdge(rsapiEdge);
        
        int rowsetID = rsapiEdge.getNextRowsetId();
        rowset.setRowsetId(rowsetID);

        // add the refDataItem to the rowset

        addRefDataItemToRowset(v5ValueSet, environment);

        RSAPIUtilities.addPropertiesToRowset(v5ValueSet, environment, 1);
        
        
        // add the rowset to the RsEdge
        rsapiEdge.addRowset(rowset);
        
        // Determine how to set parent/sibling
        if (!isSiblingRowset(v5ValueSet, rowset))
        {
            checkRowsetIsNotNestedWithinMultipleValuesets( v5ValueSet, environment );
            isNestedRowset(v5ValueSet, rowset, rsapiEdge);
        }
        

    }
    
    private boolean isSiblingRowset(
            IXQEQueryNode node,
            RSAPIEdgeRowset rowset)
    {
        boolean bSuccess = false;
        
        IXQEQueryNode parentValueSet = node.getParent();
        int position = parentValueSet.getPositionOfChild(node);
        // Position 0 means no earlier value set under the same parent, so the link is looked for
        // in the previous edge group instead.
        if ( position  > 0)
        {
            IXQEQueryNode priorSiblingValueSet = parentValueSet.getChild(position - 1);
            RSAPIEdgeRowset priorSiblingRowset = (RSAPIEdgeRowset)priorSiblingValueSet.getPropertyValue("RSAPIEdgeRowset");
            // Relies on the node condition having ensured the prior sibling already holds a
            // rowset.
            priorSiblingRowset.setSiblingRowset( rowset);
            bSuccess = true;

            rowset.setParentRowset(priorSiblingRowset.getParentRowset());
        }
        else
        {
            IXQEQueryNode parentEdgeGroup = parentValueSet.getParent();
            position = parentEdgeGroup.getPositionOfChild(parentValueSet);
            if (position > 0)
            {
                // CASE where our Parent has prior sibling
                // set the link on the rightmost nephew
                IXQEQueryNode priorEdgeGroup = parentEdgeGroup.getChild(position - 1);
                IXQEQueryNode[] valueSets = priorEdgeGroup.getChildrenOfType(V5NodeTypeEnum.VALUESET);

                int numValueSet = valueSets.length;
                // A prior edge group with no value sets leaves the rowset unlinked, which sends it
                // on to the nested case.
                if (numValueSet > 0)
                {
                    IXQEQueryNode lastValueSet = valueSets[numValueSet - 1];
                    RSAPIEdgeRowset lastRowset = (RSAPIEdgeRowset)lastValueSet.getPropertyValue("RSAPIEdgeRowset");
                    lastRowset.setSiblingRowset(rowset);
                    rowset.setParentRowset( lastRowset.getParentRowset());
                    bSuccess = true;
                }
            }
        }
        return bSuccess;
    }
    
    
    // Determine nested relationship.        
    private void isNestedRowset(
            IXQEQueryNode node,
            RSAPIEdgeRowset rowset,
            RSAPIEdge rsapiEdge)
    {
        IXQEQueryNode parent1 = node.getParent();
        //If the parent of the parentEdgeGroup is an edgeGroup node
        // then we can find our parent by going up a node to the
        // edgeGroup node's parent and finding a sibling edgeGroup
        // parent node
        if ( parent1.getType() == V5NodeTypeEnum.EDGEGROUP)
        {
            IXQEQueryNode edgeGroupParent = parent1.getParent();
            // gather up the valueSets which are our uncles
            IXQEQueryNode[] edgeGroupSiblingValueSets = 
                        edgeGroupParent.getChildrenOfType(                        
                                        V5NodeTypeEnum.VALUESET);
            // for every uncle
            // get the rowset and make its NestedRowset variable our rowset
            for ( IXQEQueryNode outerSiblingValueSet : edgeGroupSiblingValueSets )
            {
                RSAPIEdgeRowset outerSiblingRowset = (RSAPIEdgeRowset)outerSiblingValueSet.getPropertyValue("RSAPIEdgeRowset");
                // An uncle that already has a nested rowset keeps it, so the first nested rowset
                // processed wins.
                if (outerSiblingRowset.getNestedRowset() == null)
                {
                    outerSiblingRowset.setNestedRowset(rowset);
                }
                // Only the first uncle becomes the parent; later uncles point their nested link
                // here but do not replace it.
                if (rowset.getParentRowset() == null)
                {
                    rowset.setParentRowset(outerSiblingRowset);
                    //only one is set now
                }
                
            }
            // A value set whose edge group sits directly under the edge is the top level, so it
            // becomes the edge's root rowset.
            if ( edgeGroupParent.getType() == V5NodeTypeEnum.EDGE)
            {
                rsapiEdge.setRootRowset(rowset);
            }
        }
    }
    
    
    void addRefDataItemToRowset( V5ValueSet node, PlanningEnvironment environment )
    {
        RSAPIEdgeRowset rowset = (RSAPIEdgeRowset)node.getPropertyValue("RSAPIEdgeRowset");

        String name = (String)node.getPropertyValue("refDataItem");

        // A value set without a refDataItem name gets no reference data item, and the node's data
        // item is left unchanged.
        if ( name != null)
        {
            V5Query v5Query = RSAPIUtilities.findAssociatedQuery(node);
            V5Selection v5Selection = v5Query.getV5Selection();
            
            V5QueryResultDefinition qrdRoot = (V5QueryResultDefinition)node.getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        
            RSAPIDataItem dataitem = 
                RSAPIUtilities.transferV5DataItemToRSAPIDataItem (name, v5Selection, qrdRoot.isList());
            dataitem.setUseModelLabelsForIndirectModelRefs(v5Query.getUseModelLabelsForIndirectModelRefs());
            rowset.setRefDataItem(dataitem);
            
            // also add the refDataItem reference to the node itself so it can find it later if the tree is transformed later
            node.setRSAPIDataItem( dataitem );
        }
    }
}

/*
 * Flattens one level of edge group nesting. For a node with both V5ValueSet and V5EdgeGroup
 * children, each value set child receives the first edge group under it, and the value sets of
 * every further edge group are then placed under that transferred group. Each value set except the
 * last receives deep copies, and the copied value sets record the id of the node they were copied
 * from. The last value set receives the originals, which are detached from their old parents, and
 * the emptied edge groups are removed. passesNodeCondition only accepts nodes whose edge group
 * children contain no edge groups themselves.
 */
package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Moves the V5EdgeGroup children of a V5EdgeGroup node under each of its V5ValueSet children.
 * The last V5ValueSet receives the original nodes, the others receive copies.
 * 
 */
final public class TransferNestedV5EdgeGroupsToParentV5ValueSetNodes extends AbstractV5ToCogMDXTransformation
{
    /**
     * Create instance. Set mandatory fields.
     */
    public TransferNestedV5EdgeGroupsToParentV5ValueSetNodes()
    {
        super();
        mName = "Transfer Nested V5EdgeGroups To Parent CogMDXGroup Nodes";
        mPassNumbers = new int[] { 11 };
        mTypes = new int[] { V5NodeTypeEnum.EDGEGROUP };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        IXQEQueryNode grpNode = null;
        IXQEQueryNode[] valueSetNodes = node.getChildrenOfType(V5NodeTypeEnum.VALUESET);
        // Edge groups are fetched with getChildrenOfTypeOrdered, and that order decides which one
        // is the first group to transfer.
        IXQEQueryNode[] edgeGroupNodes = node.getChildrenOfTypeOrdered(V5NodeTypeEnum.EDGEGROUP);

        for ( int i = 0; i < valueSetNodes.length; i++ )
        {
            grpNode = valueSetNodes[i];
            if ( edgeGroupNodes.length > 0 )
            {
                // transfer the first V5EdgeGroup node.
                V5EdgeGroup firstEdgeGroup = null;
                // Originals move only for the last value set, so every earlier iteration copies
                // from an intact tree. For value sets V0 and V1 and edge groups G0 and G1, V0 gets
                // a copy of G0 and V1 gets G0 itself.
                if ( i == valueSetNodes.length - 1 )
                {
                    firstEdgeGroup = (V5EdgeGroup) edgeGroupNodes[0].getParent().detachChild(edgeGroupNodes[0]);
                }
                else
                {
                    firstEdgeGroup = (V5EdgeGroup) nodeFactory.deepCopyNode(edgeGroupNodes[0]);
                    // mark each cloned value set with the id of its original
                    IXQEQueryNode[] orgValueSets = edgeGroupNodes[0].getChildrenOfType(V5NodeTypeEnum.VALUESET);
                    IXQEQueryNode[] clonedValueSets = firstEdgeGroup.getChildrenOfType(V5NodeTypeEnum.VALUESET);
                    // Clones are paired with their originals by position, which relies on the deep
                    // copy listing its value set children in the same order as the source.
                    for(int vsIdx = 0; vsIdx<clonedValueSets.length; vsIdx++)
                    {
                        ((V5ValueSet)clonedValueSets[vsIdx]).setClonedEdgeGroup(orgValueSets[vsIdx].getId());
                    }
                }
                grpNode.addChild(firstEdgeGroup);
                // From here on, the value sets of the remaining groups are added under the
                // transferred edge group rather than directly under the value set.
                grpNode = firstEdgeGroup;
            }
            /*
             * re-parent the V5ValueSet nodes of the remaining V5EdgeGroup nodes under the transferred one
             */
            if ( edgeGroupNodes.length > 1 )
            {
                for ( int j = 1; j < edgeGroupNodes.length; j++ )
                {
                    IXQEQueryNode[] valueSetNodes1 = edgeGroupNodes[j].getChildrenOfType(V5NodeTypeEnum.VALUESET);
                    for ( int k = 0; k < valueSetNodes1.length; k++ )
                    {
                        IXQEQueryNode childValueSet = null;
                        if ( i == valueSetNodes.length - 1 )
                        {
                            childValueSet = valueSetNodes1[k].getParent().detachChild(valueSetNodes1[k]);
                        }
                        else
                        {
                            V5ValueSet clonedValueSet = (V5ValueSet) nodeFactory.deepCopyNode(valueSetNodes1[k]);
                            // store the id of the original node in the clone
                            clonedValueSet.setClonedEdgeGroup(valueSetNodes1[k].getId());
                            childValueSet = clonedValueSet;
                        }
                        grpNode.addChild(childValueSet);
                    }
                    // once the originals have been moved, the emptied edge group is removed
                    if ( i == valueSetNodes.length - 1 )
                        node.detachChild(edgeGroupNodes[j]);
                }
            }
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        String traceMsg = "";
        boolean status = true;
        IXQEQueryNode[] edgeGroupNodes = node.getChildrenOfTypeOrdered(V5NodeTypeEnum.EDGEGROUP);
        if ( edgeGroupNodes.length > 0 && node.getChildrenOfType(V5NodeTypeEnum.VALUESET).length > 0 )
        {
            traceMsg = "The target node has both V5EdgeGroup and V5ValueSet child nodes.";
            status = true;
            // Rejecting a node whose edge groups still nest further groups limits each application
            // to exactly one level of nesting.
            for ( int j = 0; j < edgeGroupNodes.length; j++ )
            {
                if ( edgeGroupNodes[j].getChildrenOfTypeOrdered(V5NodeTypeEnum.EDGEGROUP).length > 0 )
                {
                    traceMsg += "The target node is nesting at least one other V5EdgeGroup node.";
                    status = false;
                    break;
                }
            }
        }
        else
        {
            traceMsg = "The target node does not have both V5EdgeGroup and V5ValueSet child nodes.";
            status = false;
        }
        traceNodeCondition(status, traceMsg, trace);
        return status;
    }
}

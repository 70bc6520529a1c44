/*
 * Maps a V5 DrilldownMember node onto an MDX DrilldownMember node. passesNodeCondition requires
 * exactly two set arguments: the first projects one or more hierarchies, and the second projects
 * exactly one, which must be among the first's. Each failing branch traces its own reason. apply
 * builds the MDX node, carries over the recursive flag and exchanges the new node for the V5 node
 * under the same parent.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXDrilldownMember;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5Exp.V5DrilldownMemberFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * Convert a V5 DrilldownMember function to a MDX DrilldownMember function.
 * 
 */
public final class ConvertV5DrilldownMemberToMDXDrilldownMember extends AbstractV5ToCogMDXTransformation
{
    public ConvertV5DrilldownMemberToMDXDrilldownMember()
    {
        mName        = "Convert the V5 DrilldownMember function by the MDX DrilldownMember function.";
        mPassNumbers = new int[] {3};
        mTypes       = new int[] {V5ExpNodeTypeEnum.V5_EXP_DRILLDOWNMEMBER_FCN};
    }

    @Override
    public void apply( final IXQEQueryNode node, final PlanningEnvironment environment )
    {
        final IXQENodeFactory factory = environment.getNodeFactory();
        // The node is created through the general interface and cast only to set recursive. The
        // flag is copied just when true; otherwise the created value stands.
        final IXQEQueryNode   mdxDrilldownMemberNode = factory.createNode(OLAPNodeTypeEnum.MDX_DRILLDOWNMEMBER);

        // Set the properties
        if (((V5DrilldownMemberFunction)node).getRecursive()) {
            ((MDXDrilldownMember)mdxDrilldownMemberNode).setRecursive(true); 
        }
        
        // Change the V5 expression node in the MDX node.
        node.getParent().exchangeChildNode(node, mdxDrilldownMemberNode, true);
    }
    
    @Override
    public boolean passesNodeCondition( final IXQEQueryNode node, final PlanningEnvironment environment )
    {
        final XQETrace trace = environment.getTrace();
        boolean status = false;

        // Checks go from count, to categories, to hierarchies, so the casts to AbstractMDXNode
        // happen only after both children are known to be sets.
        if (node.getNumberChildren() == 2) {
            if (node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) && node.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
                final MDXHierInfo firstExprHierInfo  = ((AbstractMDXNode)node.getChild(0)).getHierarchyInfo();
                final MDXHierInfo secondExprHierInfo = ((AbstractMDXNode)node.getChild(1)).getHierarchyInfo();
                // Unlike Except, the first argument may span several hierarchies. For example, a
                // set over H1 and H2 with a second set over H2 passes, while a second set over H3,
                // or one over H2 and H3, fails.
                if ((firstExprHierInfo.getNumProjectedHierarchies() >= 1) &&
                    (secondExprHierInfo.getNumProjectedHierarchies() == 1) && 
                    firstExprHierInfo.projectsHierarchies(secondExprHierInfo)) {
                    status = true;
                    traceNodeCondition(status, "The V5 DrilldownMember has valid arguments.", trace);
                } else {
                    traceNodeCondition(status, "The second argument involve more than one single hierarchy or second argument hierarchy not in first argument hierarchies.", trace);
                }
            } else {
                traceNodeCondition(status, "One of the argument is not from a valid expression type.", trace);
            }
        } else {
            traceNodeCondition(status, "The V5 DrilldownMember expression doesn't have a 2 arguments", trace);
        }
        
        return status;
    }
}

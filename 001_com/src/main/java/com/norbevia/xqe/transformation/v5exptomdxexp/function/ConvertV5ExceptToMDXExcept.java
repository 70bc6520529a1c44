/*
 * Maps a V5 Except node onto an MDX Except node and keeps its ALL flag. passesNodeCondition wants
 * exactly two set arguments, each projecting one hierarchy and the same one in both, and traces
 * which test failed. apply builds the MDX node, sets ALL when the V5 node has it, and exchanges
 * the new node for the V5 node under the same parent.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXExcept;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5Exp.V5ExceptFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * Convert a V5 Except function to a MDX Except function.
 * 
 */
public final class ConvertV5ExceptToMDXExcept extends AbstractV5ToCogMDXTransformation
{
    public ConvertV5ExceptToMDXExcept()
    {
        mName        = "Convert the V5 Except function by the MDX Except function.";
        mPassNumbers = new int[] {3};
        mTypes       = new int[] {V5ExpNodeTypeEnum.V5_EXP_EXCEPT_FCN};
    }

    @Override
    public void apply( final IXQEQueryNode node, final PlanningEnvironment environment )
    {
        final IXQENodeFactory factory = environment.getNodeFactory();
        // The node is created through the general interface and cast only for the ALL setter. A
        // false V5 flag is not copied, so the created value stands.
        final IXQEQueryNode   mdxExceptNode = factory.createNode(OLAPNodeTypeEnum.MDX_EXCEPT);

        // Set the properties
        if (((V5ExceptFunction)node).getAll()) {
            ((MDXExcept)mdxExceptNode).setAll(true); 
        }
        
        // Change the V5 expression node in the MDX node.
        node.getParent().exchangeChildNode(node, mdxExceptNode, true);
    }
    
    @Override
    public boolean passesNodeCondition( final IXQEQueryNode node, final PlanningEnvironment environment )
    {
        final XQETrace trace = environment.getTrace();
        boolean status = false;

        if (node.getNumberChildren() == 2) {
            // Both children must be sets before either is cast to AbstractMDXNode for its
            // hierarchy info.
            if (node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) && node.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
                final MDXHierInfo firstExprHierInfo  = ((AbstractMDXNode)node.getChild(0)).getHierarchyInfo();
                final MDXHierInfo secondExprHierInfo = ((AbstractMDXNode)node.getChild(1)).getHierarchyInfo();
                // This is stricter than DrilldownMember: both sides must project exactly one
                // hierarchy, and compareProjectedHierarchies must match them. For example, a set
                // over H minus a set over H passes, while H minus K, or a two-hierarchy set on
                // either side, fails.
                if ((firstExprHierInfo.getNumProjectedHierarchies() == 1) &&
                    (secondExprHierInfo.getNumProjectedHierarchies() == 1) && 
                    firstExprHierInfo.compareProjectedHierarchies(secondExprHierInfo)) {
                    status = true;
                    traceNodeCondition(status, "The V5 Except has valid arguments.", trace);
                } else {
                    traceNodeCondition(status, "The both argument are not from the same single hierarchy or at least one argument involve more than one hierarchy.", trace);
                }
            } else {
                traceNodeCondition(status, "One of the argument is not from a valid expression type.", trace);
            }
        } else {
            traceNodeCondition(status, "The V5 Except expression doesn't have a 2 arguments", trace);
        }
        
        return status;
    }
}

package com.norbevia.xqe.transformation.olap.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * Replaces a NoMember measure default member of a report summary with the
 * explicit measure of its summary function.
 * 
 * See also:
 * MDXSummaryFunction.getExplicitMeasureInValueExpression()
 * MDXSummaryFunction.hasExplicitMeasureContext()
 */
public class ReplaceNoMemberMeasureDefaultMemberWithExplicitMeasureMember extends Transformation {

    /**
     * Initialize the transformation
     */
    public ReplaceNoMemberMeasureDefaultMemberWithExplicitMeasureMember() {
        mName = "Replace NoMember Measure DefaultMember With ExplicitMeasureMember.";
        // Runs early, in pass 5, on report summary nodes of type 1080.
        mPassNumbers = new int[] { 5 };
        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY };
    }
    
    /**
     * Replace a BaseMember node's child (MDXDefaultMember) with a specific BaseMember,
     * in context of SummaryFunction (Ex: Avg)
     */
    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment ) {
        IXQENodeFactory factory = environment.getNodeFactory();
        
        // The node condition guarantees exactly one summary function with an explicit measure, so
        // get(0) is valid.
        List<AbstractMDXNode> summaryNodes = ((AbstractMDXNode)node.getChild(0)).getDescendantsOfType( OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION, true, false, false, true, true );
        BaseMember measure = ((MDXSummaryFunction)summaryNodes.get(0)).getExplicitMeasureInValueExpression();
        
        // A deep copy is used so the measure stays in place inside the summary function.
        BaseMember newChild = (BaseMember) factory.deepCopyNode( measure );
        // The condition guarantees exactly one default member in the second child, so this lookup
        // finds it.
        IXQEQueryNode defaultMember = node.getChild(1).getFirstDescendantOfTypeOrdered( OLAPNodeTypeEnum.MDX_DEFAULTMEMBER, false );
        defaultMember.exchange( newChild );
    }
    
    /**
     * This transformation can't be applied when:
     * 
     * -It doesn't have two children for SummaryFunction(Right subtree) to handle
     * -There is not default member at right subtree
     * -There are more then one default member at right subtree
     * -The default member is not a NoMember
     * -The default member is not a Measure
     * -The left subtree does not have exactly one summary function
     *     with an explicit measure context
     * 
     * @param node QueryNode Object
     * @param environment Planning Environment
     */
    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment ) {
        XQETrace trace = environment.getTrace();
       
        boolean status = false;
        
        // Both the summary subtree at index 0 and the default-member subtree at index 1 are
        // required.
        if ( node.getNumberChildren() != 2 ) {
            traceQueryCondition( false, "The node doesn't have two children", trace );
            return false;
        }
        
        IXQEQueryNode[] dms = node.getChild(1).getDescendantsOfType( OLAPNodeTypeEnum.MDX_DEFAULTMEMBER, false );

        if ( dms.length != 1 ) {
            traceQueryCondition( false, "The node does not have one default member at right subtree.", trace );
            return false;
        }
        
        MDXDefaultMember mdxDefMem = (MDXDefaultMember)dms[0];
        if ( !mdxDefMem.getPropertyIsNoMember() ) {
            traceQueryCondition( false, "The node is not NoMember", trace );
            return false;
        }
        // Only the first projected hierarchy is checked for being a measures dimension.
        if ( !mdxDefMem.getHierarchyInfo().getProjectedHierarchy(0).getDimension().isMeasuresDimension() ) { 
            traceQueryCondition( false, "The node is not a measure", trace );
            return false;
        }
        
        List<AbstractMDXNode> summaryNodes = ((AbstractMDXNode)node.getChild(0)).getDescendantsOfType( OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION, true, false, false, true, true );
        // Zero or several summary functions fail the condition because the measure to use would be
        // undefined.
        if ( summaryNodes.size() == 1 ) {
            if ( ((MDXSummaryFunction)summaryNodes.get(0)).hasExplicitMeasureContext() ) {
                traceNodeCondition( true, "Summary Function has explicit measure.", trace );
                return true;
            }
        }
        return status;
    }
}

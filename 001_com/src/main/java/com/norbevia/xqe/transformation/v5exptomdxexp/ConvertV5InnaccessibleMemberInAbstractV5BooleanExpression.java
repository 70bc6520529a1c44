package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeTrueFalse;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5InaccessibleMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * ConvertV5InaccessibleMemberInAbstractV5BooleanExpression exchanges a
 * V5 InaccessibleMember node's AbstractV5BooleanExpression ancestor for a
 * Bool literal function false node.
 */
public class ConvertV5InnaccessibleMemberInAbstractV5BooleanExpression extends AbstractV5ToCogMDXTransformation {

    /**
     * Constructs an
     * <code> ConvertV5InnaccessibleMemberInAbstractV5BooleanExpression  </code>
     * object and intializes its data members.
     */

    public ConvertV5InnaccessibleMemberInAbstractV5BooleanExpression(
    ) {
        mName = "Convert V5InaccessibleMember node's AbstractV5BooleanExpression " +
                "parent into a false expression.";
        mPassNumbers = new int[] {3}; 
        mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_INACCESSIBLE_MEMBER};
    }
    
    /**
     * exchange an V5 InaccessibleMember node's AbstractV5BooleanExpression 
     * ancestor for a Bool literal function false node
     * 
     * @param node A V5 InaccessibleMember node.
     * @param environment The current planning environment information.
     */
    public void apply(
        IXQEQueryNode node,
        PlanningEnvironment environment
    ) {
        // The cast relies on mTypes limiting this transformation to InaccessibleMember nodes.
        V5InaccessibleMember inaccessibleMember = 
            (V5InaccessibleMember) node;

        IXQEQueryNode[] contextAncestor = new IXQEQueryNode[1];

        // Set ancestor to the first ancestor node that has its own
        // category: starting at the parent, search up the tree's
        // ancestors to find one that has its own category.
        
        ConvertV5InnaccessibleMemberInAbstractV5SetContext.getNodeContext(
                            inaccessibleMember, contextAncestor);
        IXQEQueryNode ancestor = contextAncestor[0];
        
            IXQENodeFactory nodeFactory = environment.getNodeFactory();
            TNodeTrueFalse aFalse = MDXBuilder.buildTNodeTrueFalse(nodeFactory, false);
            // The whole categorized ancestor, not just the member, is replaced by false, so the
            // ancestor must have a parent.
            ancestor.getParent().exchangeChildNode(ancestor,
                                                   aFalse);
    }

    /**
     * Ensure node condition: Determine whether the nearest categorized
     * ancestor of the V5 InaccessibleMember node is an
     * AbstractV5BooleanExpression.
     *  
     * @param node The V5 InaccessibleMember node.
     * @param environment The current planning environment information.
     * @return Returns <code>true</code> if node is within context of
     * an AbstractV5BooleanExpression; Returns <code>false</code>
     * otherwise.
     */
    public boolean passesNodeCondition(
    IXQEQueryNode node,
    PlanningEnvironment environment
    ) {
        XQETrace trace = environment.getTrace();

        V5InaccessibleMember inaccessibleMember =
            (V5InaccessibleMember) node;

        IXQEQueryNode[] contextAncestor = new IXQEQueryNode[1];

        // Set ancestor to the first ancestor node that has its own
        // category: starting at the parent, search up the tree's
        // ancestors to find one that has its own category; test the
        // category variable---because it has the correct category for
        // the node (search stopped when category found)
        
        int category = ConvertV5InnaccessibleMemberInAbstractV5SetContext.getNodeContext(
                            inaccessibleMember, contextAncestor);
        IXQEQueryNode ancestor = contextAncestor[0];

        // Every category getCategory can return is listed, so the default case covers only
        // UNKNOWN_CATEGORY, when no categorized ancestor was found.
        switch(category) {

        case V5ExpNodeTypeEnum.V5_ABSTRACT_BINARY_OPERATOR:
                // In this context the transformation can be applied
            traceNodeCondition(true, 
                               "The V5InaccessibleMember is in " +
                               "AbstractV5BooleanExpression context.", 
                               trace);
            return true;
        case OLAPNodeTypeEnum.COGMDX_SLICER:
        case V5NodeTypeEnum.DATAITEMREF:
        case V5NodeTypeEnum.VALUESET:
        case V5ExpNodeTypeEnum.V5_ABSTRACT_SET:
        case V5ExpNodeTypeEnum.V5_ABSTRACT_CALCULATION:
            
            traceNodeCondition(false, 
                               "The V5InaccessibleMember is not in " +
                               "AbstractV5BooleanExpression context.", 
                               trace);
                return false;
            default:
                // ancestor should be of category, otherwise, write fail msg 
                node.throwInternalError(
                    "V5InaccessibleMember ancestor: " + ancestor.getClass().getName());
                return false;
        }
    }
}

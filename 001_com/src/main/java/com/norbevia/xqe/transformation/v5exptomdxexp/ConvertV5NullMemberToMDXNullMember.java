package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseHierarchy;
import com.norbevia.xqe.ast.olap.MDXNullMember;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * This transformation converts a V5 nullMember expression to 
 * MDX nullMember expression.
 */
public final class ConvertV5NullMemberToMDXNullMember extends AbstractV5ToCogMDXTransformation
{
    /**
     * Creates the transformation for the V5 null member.
     */
    public ConvertV5NullMemberToMDXNullMember()
    {
        mName = "Convert the V5 null member to the MDX null member.";

        mPassNumbers = new int[] {3};

        mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_NULL_MEMBER};
    }

    /**
     * Execute the transformation on the AST.
     *
     * @param node AST node
     * @param planningEnv Planning environment
     */
    @Override
    public void apply(IXQEQueryNode node,
                      PlanningEnvironment planningEnv)
    {
        IXQENodeFactory nodeFactory = planningEnv.getNodeFactory();
        MDXNullMember nullMemberNode =
            (MDXNullMember) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_NULL_MEMBER);

        // The cast relies on passesNodeCondition having checked that child 0 is of type 1073. The
        // new node is bound to the same hierarchy.
        BaseHierarchy hierarchy =
            (BaseHierarchy) node.getChild(0);
        nullMemberNode.bindHierarchy(hierarchy.getHierarchy());

        IXQEQueryNode oldParent = node.getParent();
        // The argument child does not move over because the hierarchy is bound directly.
        oldParent.exchangeChildNode(node, nullMemberNode, false);
    }

    /**
     * Checks is the current node is applicable for this transformation
     *
     * @param node AST node
     * @param env Planning environment
     *
     * @return true if it is applicable
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       PlanningEnvironment env)
    {       
        XQETrace trace = env.getTrace();

        // This assumes at least one child. With zero children there is no guard before the read.
        IXQEQueryNode child = node.getChild(0);

        if (!child.isOfTypes(new int[] {OLAPNodeTypeEnum.MDX_BASE_HIERARCHY})) {
            traceNodeCondition(false,
                               "The argument for V5 null member function should be a hierarchy",
                               trace);
            return false;
        }

        traceNodeCondition(true, "The V5 null member function is a valid.", trace);

        return true;
    }
}

package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * This transformation handles V5 rangeSet expression
 */
public final class ConvertV5RangeSetToMDXRangeSet extends AbstractV5ToCogMDXTransformation
{
    /**
     * Creates the transformation for the V5 rangeSet expression.
     */
    public ConvertV5RangeSetToMDXRangeSet()
    {
        mName = "Convert the V5 rangeSet expression to the MDX rangeSet.";

        mPassNumbers = new int[] {3};

        mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_RANGE_SET};
    }

    /**
     * Execute the transformation on the AST.
     * 
     * @param node
     *            AST node
     * @param planningEnv
     *            Planning environment
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment planningEnv)
    {
        IXQENodeFactory nodeFactory = planningEnv.getNodeFactory();

        // The new range node takes over the member children through the exchange below.
        IXQEQueryNode mdxRangeSetNode =
            nodeFactory.createNode(OLAPNodeTypeEnum.MDX_RANGE_SET);
        IXQEQueryNode oldParent = node.getParent();
        oldParent.exchangeChildNode(node, mdxRangeSetNode, true);
    }

    /**
     * Checks is the current node is applicable for this transformation
     * 
     * @param node
     *            AST node
     * @param env
     *            Planning environment
     * 
     * @return true if it is applicable
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        // Exactly two member operands are required, one for each endpoint of the range.
        if (node.getNumberChildren() != 2) {
            traceNodeCondition(false,
                "The V5 rangeSet expression doesn't have valid number of arguments", trace);
            return false;
        }

        for (int i = 0; i < node.getNumberChildren(); i++) {
            IXQEQueryNode child = node.getChild(i);
            // Every operand must be a member expression. The first one that is not rejects the
            // whole range.
            if (!child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)) {
                traceNodeCondition(false,
                    "The argument for V5 rangeSet expression should be member expression", trace);
                return false;
            }
        }

        traceNodeCondition(true, "The V5 rangeSet expression is a valid.", trace);

        return true;
    }

}

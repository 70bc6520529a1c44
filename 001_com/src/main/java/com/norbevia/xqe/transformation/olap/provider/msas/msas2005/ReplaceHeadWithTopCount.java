package com.norbevia.xqe.transformation.olap.provider.msas.msas2005;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXHeadTailFunction;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.MDXTopBottomFunction;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.ArrayUtil;

/**
 * This transformation will replace a HEAD function with a TOPCOUNT when the
 * second argument references a set alias that is defined in the first
 * argument.
 */
public final class ReplaceHeadWithTopCount extends YukonTransformation
{
    /**
     * Default Constructor.
     */
    public ReplaceHeadWithTopCount()
    {
        mName = "Replace HEAD with TOPCOUNT for set alias.";
        mPassNumbers = new int []
                {
                    52
                };
        mTypes = new int []
                {
                    OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION
                };
    }

    /**
     * @see IXQETransformation#apply(IXQEQueryNode, PlanningEnvironment)
     */
    @Override
    public void apply(
        IXQEQueryNode targetNode,
        PlanningEnvironment environment)
    {        
        // create a new node
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // A new, empty TOPCOUNT-type node with operator type 1 takes the HEAD's place. The
        // exchange is called with true.
        MDXTopBottomFunction topcount = (MDXTopBottomFunction)
                nodeFactory.createNode(OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION);
        // set the right properties
        topcount.setOperatorType(MDXTopBottomFunction.TOPCOUNT);
        targetNode.getParent().exchangeChildNode(targetNode, topcount, true);
    }

    /**
     * @see IXQETransformation#passesNodeCondition(IXQEQueryNode, PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(
        IXQEQueryNode targetNode,
        PlanningEnvironment environment)
    {
        // Get the output trace from the PlanningEnvironment.
        XQETrace trace = environment.getTrace();

        // only consider the head operator
        MDXHeadTailFunction head = (MDXHeadTailFunction) targetNode;
        if (head.getOperatorType() != MDXHeadTailFunction.HEAD)
        {
            traceNodeCondition(
                false,
                "The target node is not a of type HEAD.",
                trace);
            return false;
        }

        // The target node must have exactly 2 child nodes.
        if (head.getNumberChildren() != 2)
        {
            traceNodeCondition(
                false,
                "The target node does not have 2 children.",
                trace);
            return false;
        }

        // Check the second child contains a
        // reference to a set alias defined in the first child.
        IXQEQueryNode [] references = head.getChild(1).
                getDescendantsOfType(OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE, true);
        // Without any set alias reference in the second child, there is nothing to match against
        // the first child.
        if (references.length == 0)
        {
            traceNodeCondition(false, "The second child does not reference " +
                "an MDXSetAliasReference node.", trace);
            return false;
        }
        IXQEQueryNode [] definitions = head.getChild(0).
                getDescendantsOfType(OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION, true);
        MDXSetAliasReference ref = null;
        // The first reference whose definition lies in the first child decides the match. The
        // order of the remaining references does not matter.
        for (int i = 0; i < references.length; i++)
        {
            ref = (MDXSetAliasReference) references[i];
            if (ArrayUtil.contains(definitions, ref.getDefinition()))
            {
                // Looks like a match.
                traceNodeCondition(true, "The second child contains a set " +
                	"alias defined in the first child.", trace);
                return true;
            }
        }
        traceNodeCondition(false, "The second child does not contain a set " +
            "alias defined in the first child.", trace);
        return false;
    }
}

package com.norbevia.xqe.transformation.olap.provider.msas.msas2005;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXNamedSetDefinition;
import com.norbevia.xqe.ast.olap.MDXNamedSetReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Replaces a named set reference on the dimension line with a copy of the
 * definition of that named set.
 */
public final class ReplaceNamedSetOnDimensionLineWithDefinition extends YukonTransformation
{
    /**
     * Constructor.
     */
    public ReplaceNamedSetOnDimensionLineWithDefinition()
    {
        mName = "Replace Named Set On DimensionLine With Definition.";
        mPassNumbers = new int []
                {
                    41
                };
        mTypes = new int []
                {
                    OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE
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
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // Get the definition and copy it.
        IXQEQueryNode definition = ((MDXNamedSetReference) targetNode).
                getDefinition().getChild(0);
        // Copied so the named set definition stays intact for its own declaration and any other
        // references.
        definition = nodeFactory.deepCopyNode(definition);
        // Unwrap an enclosing node of category 1037 or 1058, at most twice.
        if (definition.isOfCategory(OLAPNodeTypeEnum.MDX_HIERARCHIZE) ||
                definition.isOfCategory(OLAPNodeTypeEnum.MDX_ORDER))
        {
            // Unwraps at most two nested nodes of category 1037 or 1058. A third such level would
            // stay in the copy.
            definition = definition.getChild(0);
        }
        if (definition.isOfCategory(OLAPNodeTypeEnum.MDX_HIERARCHIZE) ||
                definition.isOfCategory(OLAPNodeTypeEnum.MDX_ORDER))
        {
            definition = definition.getChild(0);
        }
        // Replace the reference in the dimension line with the definition.
        targetNode.getParent().exchangeChildNode(targetNode, definition);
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
        // Ensure the target node lies on a dimension line.
        if (targetNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_DIMENSIONLINE)
                == null)
        {
            traceNodeCondition(
                false,
                "The target node is not a descendant of an MDXDimensionLine node.",
                trace);
            return false;
        }
        // Ensure the reference has a definition set.
        if (((MDXNamedSetReference) targetNode).getDefinition() == null)
        {
            traceNodeCondition(
                false,
                "The MDXNamedSetReference has a null MDXNamedSetDefinition reference.",
                trace);
            return false;
        }
        // Check that the MDXNamedSetDefinition definition is valid.
        MDXNamedSetDefinition nsDef =
                ((MDXNamedSetReference) targetNode).getDefinition();
        // apply reads the definition's first child, so the definition's children must be valid
        // here.
        if (!nsDef.validateChildCategories())
        {
            traceNodeCondition(
                false,
                "The MDXNamedSetReference has a MDXNamedSetDefinition " +
                "reference with invalid child nodes.",
                trace);
            return false;
        }
        // The NamedSetReference satisfies the criteria.
        traceNodeCondition(
            true,
            "The transformation can be applied to the target node.",
            trace);
        return true;
    }
}

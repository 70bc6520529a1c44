package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXNamedSetReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTESharedPassNumbers;

/**
 * Transformation that removes MDXOrderOrHierarchize node if a descendant of an MDXSummaryFunction for an MDXSummary
 * node. In this case, the ordering is irrelevant.
 */
public final class RemoveMDXOrderOrHierarchizeWhenNotRequired extends Transformation
{

    // Node types allowed between the target node and the ancestor that makes its ordering irrelevant.
    private int[] validIntermediateOpTypes = new int[] { OLAPNodeTypeEnum.MDX_CROSSJOIN, OLAPNodeTypeEnum.MDX_DISTINCT,
            OLAPNodeTypeEnum.MDX_EXCEPT, OLAPNodeTypeEnum.MDX_FILTER, OLAPNodeTypeEnum.MDX_GENERATE, OLAPNodeTypeEnum.MDX_HIERARCHIZE,
            OLAPNodeTypeEnum.MDX_INTERSECT, OLAPNodeTypeEnum.MDX_ORDER,
            OLAPNodeTypeEnum.MDX_SET
    };

    /**
     * Construct a new instance of this transformation.
     * 
     * @param sharedPassNumbers
     *            The pass numbers that can be strategically established
     *            dynamically for all XQE Transformations.
     * 
     */
    public RemoveMDXOrderOrHierarchizeWhenNotRequired(QTESharedPassNumbers sharedPassNumbers)
    {
        super(sharedPassNumbers);

        mName = "Remove MDX ordering set expression when not the set driving the final order.";
        mTypes = new int[]
        { OLAPNodeTypeEnum.MDX_ORDER, OLAPNodeTypeEnum.MDX_HIERARCHIZE };
    }

    /**
     * The node referred to by node is replaced by its first child.
     * 
     * @param node
     *            A node that is one of the target types of this transformation.
     * @param environment
     *            Planning environment that the query is being planned in.
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Exchange the node with its first child.
        IXQEQueryNode firstChild = node.detachChild(0);

        node.getParent().exchangeChildNode(node, firstChild, false);
    }

    /**
     * Check whether the ordering supplied by the node is made irrelevant by an outer summary/count,
     * hierarchize, or the second operand of an intersect, reached only through valid intermediate nodes.
     * Within a named set definition, every reference to the named set must satisfy this as well.
     * 
     * @param node
     *            The node subject to the transformation.
     * @param environment
     *            Planning environment that the query is being planned in.
     * @return True if the operation supplied by the node is not required
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        // The three ancestor checks are tried in order; the first match decides and traces the
        // reason.
        if (isDescendantOfSummaryWithNoInvalidIntermediateNodes(node))
        {
            traceQueryCondition(true, "The operation supplied by the target node is not required due to the " +
                                      "outer MDXSummaryFunction/Count node.", trace);
            return true;
        }
        else if (isDescendantOfHierarchizeWithNoInvalidIntermediateNodes(node))
        {
            traceQueryCondition(true, "The operation supplied by the target node is not required due to the " +
                                      "outer MDXHierarchize node.", trace);
            return true;
        }
        else if (isSecondDescendantOfIntersectOrExceptWithNoInvalidIntermediateNodes(node))
        {
            traceQueryCondition(true, "The operation supplied by the target node is not required due to the " +
                                  "outer MDXIntersect/Except node.", trace);
            return true;
        }

        // Inside a named set definition, the ordering may matter wherever the set is referenced,
        // so each reference is checked too.
        IXQEQueryNode mdxNSDef = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION);
        if (mdxNSDef != null)
        {
            IXQEQueryNode parent = node.getParent();
            // The climb stops at the definition or at the first node outside the allowed
            // intermediate categories.
            while (parent != mdxNSDef && parent.isOfCategories(validIntermediateOpTypes))
            {
                parent = parent.getParent();
            }
            if (parent == mdxNSDef)
            {
                // The MDX named set must only be used by descendants of Summary functions, or Hierarchize functions
                MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
                IXQEQueryNode[] mdxNSRefs = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE, false);
                for (int i = 0; i < mdxNSRefs.length; i++)
                {
                    if ( ((MDXNamedSetReference)mdxNSRefs[i]).getDefinition() == mdxNSDef)
                    {
                        if ( !isDescendantOfSummaryWithNoInvalidIntermediateNodes(mdxNSRefs[i])
                             && !isDescendantOfHierarchizeWithNoInvalidIntermediateNodes(mdxNSRefs[i])
                             && !isSecondDescendantOfIntersectOrExceptWithNoInvalidIntermediateNodes(mdxNSRefs[i]))
                        {
                            // One reference outside a summary, hierarchize or second
                            // intersect/except operand keeps the ordering needed.
                            return false;
                        }

                    }
                }
                return true;
            }
        }
        
        traceQueryCondition(false, "This optimization is not valid for the target node.", trace);
        return false;
    }

    private boolean isDescendantOfSummaryWithNoInvalidIntermediateNodes(IXQEQueryNode node)
    {
        int[] summaryTypes = new int[]
                { OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION, OLAPNodeTypeEnum.MDX_COUNT };
        // Only the nearest ancestor of either summary type is checked; an invalid node between it
        // and the target fails the test.
        IXQEQueryNode mdxSummary = node.getAncestorOfTypes(summaryTypes);
        if (mdxSummary != null)
        {
            IXQEQueryNode parent = node.getParent();
            while (parent != mdxSummary && parent.isOfCategories(validIntermediateOpTypes))
            {
                parent = parent.getParent();
            }
            if (parent == mdxSummary)
            {
                return true;
            }

        }
        return false;
    }

    private boolean isDescendantOfHierarchizeWithNoInvalidIntermediateNodes(IXQEQueryNode node)
    {
        IXQEQueryNode mdxHierarchize = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_HIERARCHIZE);
        if (mdxHierarchize != null)
        {
            IXQEQueryNode parent = node.getParent();
            while (parent != mdxHierarchize && parent.isOfCategories(validIntermediateOpTypes))
            {
                parent = parent.getParent();
            }
            if (parent == mdxHierarchize)
            {
                return true;
            }
        }
        return false;
    }

    private boolean isSecondDescendantOfIntersectOrExceptWithNoInvalidIntermediateNodes(IXQEQueryNode node)
    {

        // This pre-check accepts intersect or except, but the walk below returns true only for an
        // intersect (1038) at child position 1.
        if (node.isDescendantOfChildAtIndexForNodeOfType(OLAPNodeTypeEnum.MDX_INTERSECT,1,true) || 
            node.isDescendantOfChildAtIndexForNodeOfType(OLAPNodeTypeEnum.MDX_EXCEPT,1,true))
        {
            IXQEQueryNode child = node;
            IXQEQueryNode parent = node.getParent();
            do
            {
                // child tracks the node below parent so its position under the intersect can be
                // tested.
                if (parent.getType() == OLAPNodeTypeEnum.MDX_INTERSECT && parent.getPositionOfChild(child) == 1)
                {

                    IXQEQueryNode mdxIntersect = parent;
                    // The validity climb restarts from the target's own parent, not from the
                    // intersect.
                    parent = node.getParent();
                    while (parent != mdxIntersect && parent.isOfCategories(validIntermediateOpTypes))
                    {
                        parent = parent.getParent();
                    }
                    
                    return (parent == mdxIntersect);
                }
                child = parent;
                parent = parent.getParent();
            }
            while (parent != null);
            
            return false;
        }

        return false;
    }
}

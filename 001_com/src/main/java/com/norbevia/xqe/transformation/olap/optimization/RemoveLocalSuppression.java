package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5SuppressRule;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Transformation checks to determine whether LocalSuppression is pushed down to the MDXQuery using the NON_EMPTY.
 * Suppression rules that suppress only nulls on an edge having NON_EMPTY are removed, and the local suppression
 * is removed when no rule is left.
 */
public final class RemoveLocalSuppression extends Transformation
{

    /**
     * Construct a new instance of this transformation.
     *
     */
    public RemoveLocalSuppression()
    {
        super();

        mName = "Remove Local Suppression when pushed to the MDX query using NON_EMPTY.";
        mPassNumbers = new int[] { 41 };		
        mTypes = new int[]
        { OLAPNodeTypeEnum.MDX_QUERY };
    }

    /**
     * Removes the V5SuppressRules that suppress only nulls on an edge having NON_EMPTY.
     *
     * @param node
     *            A node that is of type MDX_QUERY.
     * @param environment
     *            Planning environment that the query is being planned in.
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {

        // passesQueryCondition returns false when this ancestor is null, so it is assumed present
        // here.
        IXQEQueryNode localSuppresion = node.getAncestorOfType(LocalProcessingNodeTypeEnum.V5_SUPPRESS);
        MDXQuery mdxQuery = (MDXQuery)node;
        MDXEdge[] edges = mdxQuery.getEdges();
        // Walks backwards so extracting a rule does not shift the rules still to be visited; child
        // 0 is never a rule and is skipped by stopping at idx > 0.
        for (int idx = localSuppresion.getNumberChildren()-1; idx > 0; idx--)
        {
            V5SuppressRule suppressRule = (V5SuppressRule) localSuppresion.getChild(idx);

                for(int j =0; j < edges.length; j++)
                {
                    // A rule qualifies only when it suppresses none of division by zero, overflow
                    // or zero, since NON_EMPTY on the edge covers null cells only.
                    if (suppressRule.getEdgeName().equals(edges[j].getV5Name()) && edges[j].getMDXNonEmptyProperty() && !suppressRule.getDivByZero() && !suppressRule.getOverflow() && !suppressRule.getZero())
                    {
                        // The rule's edge name is compared once per edge, so the rule is extracted
                        // when a matching NON_EMPTY edge is found.
                        suppressRule.extract();
                    }
                }

        }

        // Only child 0 remains, meaning no rule is left, so the whole local suppression is
        // removed.
        if (localSuppresion.getNumberChildren() == 1)
        {
            localSuppresion.extract();
        }

    }
    /**
     * Check the mdx query has local suppression and a V5SuppressRule
     * suppressing only nulls on an edge having NON_EMPTY.
     *
     * @param node
     *            The node subject to the transformation (must be castable to a {@link MDXQuery}
     * @param environment
     *            Planning environment that the query is being planned in.
     * @return True if node is a MDXQuery with local suppression and a V5SuppressRule suppressing only nulls
     *         on an edge having NON_EMPTY
     */
    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        IXQEQueryNode localSuppresion = node.getAncestorOfType(LocalProcessingNodeTypeEnum.V5_SUPPRESS);

        if (localSuppresion == null)
        {
            traceQueryCondition(false, "No local suppression applied to this MDX Query.", trace);
            return false;
        }

        MDXQuery mdxQuery = (MDXQuery)node;
        MDXEdge[] edges = mdxQuery.getEdges();
        // Index 0 is not a suppress rule; rules start at child 1.
        for (int idx = 1; idx < localSuppresion.getNumberChildren(); idx++)
        {
            V5SuppressRule suppressRule = (V5SuppressRule) localSuppresion.getChild(idx);
            for(int j =0; j < edges.length; j++)
            {
                if (suppressRule.getEdgeName().equals(edges[j].getV5Name()) && edges[j].getMDXNonEmptyProperty() && !suppressRule.getDivByZero() && !suppressRule.getOverflow() && !suppressRule.getZero())
                {
                    traceQueryCondition(true, "No null local suppression applied to any MDX Edge having NON_EMPTY.x", trace);
                    return true;
                }
            }
        }

        traceQueryCondition(false, "No null local suppression applied to any MDX Edge having NON_EMPTY.", trace);
        return false;
    }

    /**
     * Adds the mdx function lookup to the plan dump.
     *
     * @param trace
     *            The trace for transformation specification dump.
     */
    @Override
    public void dumpSpecificationReferences(XQETrace trace)
    {
        final String element = "element";
        final String schema = "schema";

        trace.beginElement("specification", -1);
        trace.attribute("type", schema);
        trace.attribute("category", element);
        trace.attribute(element, "edgeSuppression");
        trace.endElement();
    }
}

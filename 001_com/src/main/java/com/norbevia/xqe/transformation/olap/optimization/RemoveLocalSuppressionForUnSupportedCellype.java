package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5SuppressRule;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Transformation checks to determine whether LocalSuppression is with cell type
 * a provider cannot return  then the local suppressiin is removed
 */
public final class RemoveLocalSuppressionForUnSupportedCellype extends Transformation
{

    /**
     * Construct a new instance of this transformation.
     *
     */
    public RemoveLocalSuppressionForUnSupportedCellype()
    {
        super();

        mName = "Remove Local Suppression based on cell type a provider cannot return.";
        mPassNumbers = new int[] { 41 };		
        mTypes = new int[]
        { OLAPNodeTypeEnum.MDX_QUERY };
    }

    /**
     * Clears the suppression of cell types a provider cannot return, and removes the V5SuppressRules
     * left without any suppression.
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

        IXQEQueryNode localSuppresion = node.getAncestorOfType(LocalProcessingNodeTypeEnum.V5_SUPPRESS);
        MDXQuery mdxQuery = (MDXQuery)node;

        // These provider capabilities decide which suppression flags can ever match a returned
        // cell.
        MDXFromCube mdxFrom = mdxQuery.getMDXFrom();
        boolean returnDivByZeroCell = mdxFrom.isProviderReturnDivByZeroCell();
        boolean returnOverflowCell = mdxFrom.isProviderReturnOverflowCell();
     
        // Forward iteration is used here; a removed rule shifts the next one into its index, so
        // idx steps back and the child count is re-read each pass.
        for (int idx = 1; idx < localSuppresion.getNumberChildren(); idx++)
        {
            V5SuppressRule suppressRule = (V5SuppressRule) localSuppresion.getChild(idx);
            // A provider that never returns division-by-zero cells has none to suppress, so the
            // flag is cleared.
            if (suppressRule.getDivByZero()&& !returnDivByZeroCell)
            {
                suppressRule.setDivByZero(false);
            }
            if (suppressRule.getOverflow() && !returnOverflowCell)
            {
                suppressRule.setOverflow(false);
            }

            // With all four flags off the rule suppresses nothing and is removed.
            if (!suppressRule.getOverflow() && !suppressRule.getDivByZero() && !suppressRule.getNulls() && !suppressRule.getZero())
            {
                suppressRule.extract();
                idx--;
            }
        }

        // Only child 0 left means no rule remains, so the local suppression node itself is
        // extracted.
        if (localSuppresion.getNumberChildren() == 1)
        {
            localSuppresion.extract();
        }


    }
    /**
     * Check the mdx query has local suppression and a V5SuppressRule
     * suppressing a cell type the provider cannot return.
     *
     * @param node
     *            The node subject to the transformation (must be castable to a {@link MDXQuery}
     * @param environment
     *            Planning environment that the query is being planned in.
     * @return True if node is a MDXQuery with local suppression and a V5SuppressRule suppressing a cell type
     *         the provider cannot return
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

        MDXFromCube mdxFrom = mdxQuery.getMDXFrom();
        boolean returnDivByZeroCell = mdxFrom.isProviderReturnDivByZeroCell();
        boolean returnOverflowCell = mdxFrom.isProviderReturnOverflowCell();

        // Returns at the first rule naming a cell type the provider cannot return; one such rule
        // is enough for apply to run.
        for (int idx = 1; idx < localSuppresion.getNumberChildren(); idx++)
        {
            V5SuppressRule suppressRule = (V5SuppressRule) localSuppresion.getChild(idx);
            if (suppressRule.getDivByZero() && !returnDivByZeroCell)
            {
                traceQueryCondition(true, "Local suppression on divByZero and provider cannot return this cell type.", trace);
                return true;
            }

            if (suppressRule.getOverflow() && !returnOverflowCell)
            {
                traceQueryCondition(true, "Local suppression on Overflow and provider cannot return this cell type.", trace);
                return true;
            }
        }

        traceQueryCondition(false, "No local suppression on not supported cell type found.", trace);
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

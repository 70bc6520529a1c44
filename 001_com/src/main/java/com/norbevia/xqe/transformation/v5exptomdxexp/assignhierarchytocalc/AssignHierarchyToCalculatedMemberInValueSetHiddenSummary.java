package com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5exptomdxexp.summary.ConvertV5ValueSetToCogMDXReportSummary;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

import java.util.List;

/**
 * Rule for hidden summaries: a calculated member reference inside a V5ValueSet gets one hierarchy
 * only when every summary in its definition projects that same hierarchy.
 */
public final class AssignHierarchyToCalculatedMemberInValueSetHiddenSummary extends
        AbstractAssignHierToCalcMemberInValueSet
{

    /**
     * Constructor
     */
    public AssignHierarchyToCalculatedMemberInValueSetHiddenSummary()
    {
        super();
        mName = "Assign hierarchy to MDXCalculatedMemberReference in V5ValueSet when it is a hidden summary.";
        // The rule runs only in pass 3 and only on nodes of type 1013.
        mPassNumbers = new int[] { 3 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
    }

    /**
     * Finds the chosen hierarchy and the corresponding calculated member definition
     * for the given calculated member reference, then applies that hierarchy to it.
     * 
     * @param node
     *            - The MDXCalculatedMemberReference that can have its hierarchy
     *            changed.
     * @param env
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        // Find the calculated member's associated hierarchy.
        ChosenHierarchy result = resolveCalculationHierarchy(node);
        // The cast comes after resolution, but resolveCalculationHierarchy makes the same cast, so
        // a node of another type fails there first.
        MDXCalculatedMemberReference calcMemberReference = (MDXCalculatedMemberReference) node;
        applyHierarchy(calcMemberReference, env, result, false);
    }

    /**
     * 
     * @param node
     *            - The Calculated member to change the hierarchy on.
     * @param env
     * @return Returns true if the node has an ancestor V5ValueSet that passes the
     *         report summary query condition.
     */
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        // A null ancestor is possible here and is reported as a failed query condition, not
        // treated as an error.
        V5ValueSet valueSet = (V5ValueSet) node
                .getAncestorOfType(V5NodeTypeEnum.VALUESET);
        boolean status = valueSet != null;
        if (status)
        {
            StringBuilder traceMsg = new StringBuilder();

            // The report summary rule decides the outcome and fills traceMsg with its reasons,
            // which are then traced whether it passes or fails.
            status = ConvertV5ValueSetToCogMDXReportSummary.queryCondition(valueSet, traceMsg);

            traceQueryCondition(status, traceMsg.toString(), env.getTrace());
        }
        else
        {
            traceQueryCondition(status, "The target node is has no ancestor V5ValueSet.", env
                    .getTrace());
        }

        return status;
    }

    /**
     * 
     * @param node
     *            - The Calculated member to change the hierarchy on.
     * @param env
     * @return Returns true if the value expression is not dividing by a summary or
     *         above the value set there is no general summary, and all the hidden
     *         summaries in the definition are from the same hierarchy
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        // Unlike passesQueryCondition, there is no null check on valueSet, so this expects the
        // query condition to have passed already.
        V5ValueSet valueSet = (V5ValueSet) node
                .getAncestorOfType(V5NodeTypeEnum.VALUESET);
        StringBuilder traceMsg = new StringBuilder();

        boolean[] conditionArray = new boolean[3];
        boolean status = ConvertV5ValueSetToCogMDXReportSummary.nodeCondition(valueSet, traceMsg,
                conditionArray);
        // The return value of nodeCondition is overwritten; only the three flags count, and they
        // must be true, false, true in that order.
        status = conditionArray[0] == true && conditionArray[1] == false && conditionArray[2] == true;

        // If the value expression is not dividing by a summary or
        // above the value set there is no general summary
        if (status)
        {
            // the node is the child over-set of its parent valueSet
            MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference) V5ToCogMDXUtilities
                    .getChildOverSet(valueSet.getChild(0),
                            OLAPNodeTypeEnum.MDX_SET);
            // Reference identity: only the exact node found as the child over-set qualifies, not
            // an equal copy.
            status = calcRef == node;
            if (!status)
            {
                traceMsg
                        .append("The target node is not the child over set of its ancestor V5ValueSet.");
            }
            else
            {
                ChosenHierarchy result = resolveCalculationHierarchy(node);
                // A null chosen hierarchy means no summaries were found or they disagreed, and
                // either case fails the condition.
                status = result.getChosenHiearchy() != null;
            }
        }

        if (status == true)
        {
            // This message is appended even when an earlier check failed for another reason, so
            // the trace text can misstate the cause.
            traceMsg.append("All hiden summaries do reference the same hierarchy.");
        }
        else
        {
            traceMsg.append("All hiden summaries do not reference the same hierarchy.");
        }

        traceNodeCondition(status, traceMsg.toString(), env.getTrace());

        return status;
    }

    /**
     * Resolves the hidden summary calculated member's hierarchy from the summaries
     * referenced in its definition. A hierarchy is chosen only if all those
     * summaries project the same hierarchy.
     * 
     * @param node
     *            - Calculated member reference node who's hierarchy will be found and
     *            then stored.
     * @return Returns the hierarchy to use if one is found.
     */
    protected ChosenHierarchy resolveCalculationHierarchy(IXQEQueryNode node)
    {
        ChosenHierarchy chosenHierarchy = new ChosenHierarchy();
        MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference) node;

        AbstractMDXValueExpression definition = (AbstractMDXValueExpression) calcRef
                .getDefinition().getChild(0);
        // Both categories count as summaries; the hierarchy is read from child 0 of each.
        int[] categories = new int[] { OLAPNodeTypeEnum.MDX_COUNT, OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION };
        List<AbstractMDXNode> summaries = definition.getDescendantsOfCategories(categories, false,
                false, false, false, false);

        IHierarchy hierarchy = null;
        for (AbstractMDXNode summary : summaries)
        {
            AbstractMDXSet set = (AbstractMDXSet) summary.getChild(0);
            // Only the first projected hierarchy of each summary set is compared.
            IHierarchy tmpHierarchy = set.getHierarchyInfo().getProjectedHierarchy(0);
            if (hierarchy == null)
            {
                // The first summary fixes the candidate, and the definition and source text are
                // recorded once, at that point.
                hierarchy = tmpHierarchy;
                chosenHierarchy.setChosenHiearchy(hierarchy);
                chosenHierarchy.setDefinition(calcRef.getDefinition());
                chosenHierarchy
                        .setTakenFrom("The definition of the calculated member does reference summaries.");
            }
            else if (!hierarchy.equals(tmpHierarchy))
            {
                // On a mismatch only the hierarchy is cleared; the definition and source text set
                // earlier stay in the result.
                chosenHierarchy.setChosenHiearchy(null);
                break;
            }
        }

        // With no summaries in the definition, the result has no hierarchy and no definition.
        return chosenHierarchy;
    }

}

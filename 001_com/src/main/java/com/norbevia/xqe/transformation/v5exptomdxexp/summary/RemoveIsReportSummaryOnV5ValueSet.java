package com.norbevia.xqe.transformation.v5exptomdxexp.summary;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

/**
 * If no nested group nodes can be found with the same data item as the this V5ValueSet node, pop the
 * isReportSummary property.
 */
public final class RemoveIsReportSummaryOnV5ValueSet extends Transformation
{
    public RemoveIsReportSummaryOnV5ValueSet()
    {
        mName = "Remove is report summary on V5 value set when matching group cannot be identified.";
        // Runs in pass 3, the same pass as the group nesting that the conditions below wait for.
        mPassNumbers = new int[] { 3 };
        mTypes = new int[] { V5NodeTypeEnum.VALUESET };
    }

    /**
     * Pop the isReportSummary property
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment planningEnv)
    {
        V5ValueSet valueset = (V5ValueSet) node;
        valueset.clearIsReportSummary();
    }

    /**
     * This transformations focuses only on :V5ValueSet with isReportSummary property.
     */
    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment planningEnv)
    {
        boolean status = true;
        V5ValueSet valuesetNode = (V5ValueSet) node;
        // isReportSummary returns the referenced data item name, or null when the flag is absent.
        status = valuesetNode.isReportSummary() != null;
        if (!status)
        {
            traceQueryCondition(status, "The V5ValueSet node is not a report summary.", planningEnv.getTrace());
            return status;
        }
        traceQueryCondition(status, "The V5ValueSet node is as a report summary.", planningEnv.getTrace());
        return status;
    }

    /**
     * Fire this transformation on V5ValueSet when neither the matching group nor V5ValueSet can be identified for this 
     * summary.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnv)
    {
        boolean status = true;
        XQETrace trace = planningEnv.getTrace();

        //If the V5Value Set has unresolved V5 descendant nodes, bail.
        status = node.getDescendantsOfCategory(V5NodeTypeEnum.V5_ABSTRACT_NODE, false).size() == 0;
        if (!status)
        {
            traceNodeCondition(false, "The V5ValueSet contains unresolved descendant V5 nodes.", trace);
            return status;
        }

        //Before removing, make sure the underlying hierarchy has been resolved.
        IXQEQueryNode expr = V5ToCogMDXUtilities.getChildOverSet(node.getChild(0), OLAPNodeTypeEnum.MDX_SET);
        // A calculated member over a shell hierarchy is not yet resolved; clearing the flag before
        // then would lose the summary context.
        if (expr.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
        {
            MDXCalculatedMemberReference calcMem = (MDXCalculatedMemberReference) expr;
            status = !calcMem.getHierarchy().isShell();
            if (!status)
            {
                traceNodeCondition(false, "The summary's hierarchy have not been resolved yet.", trace);
                return status;
            }
        }

        V5ValueSet currentValueSet = (V5ValueSet) node;
        String currentRefDataItemName = currentValueSet.isReportSummary();
        // Depending on which happens first, the first child of the report summary may or may not have been re-parented yet into a group.
        status = node.getNumberChildren() >= 1;
        if (!status)
            node.throwInternalError("The V5ValueSet does not define an expression.");

        //If there exist unresolved referenced valuesets, bail.
        IXQEQueryNode matchingV5ValueSet = V5ToCogMDXUtilities.getReferencedSiblingOfType(V5NodeTypeEnum.VALUESET, currentValueSet,
                currentRefDataItemName, false);
        // A value set with the same data item, whether a sibling or anywhere in the subtree, has
        // not yet become a group, so the decision waits.
        status = matchingV5ValueSet == null;
        if (status)
        {
            //search in subtree
            matchingV5ValueSet = V5ToCogMDXUtilities.getReferencedNodeOfType(V5NodeTypeEnum.VALUESET, currentValueSet,
                    currentRefDataItemName, false);
            // If no such valueset exist, it is OK to remove this is report summary flag
            status = matchingV5ValueSet == null;
        }

        // Search for the value set. It will tell us whether the summary is fully resolved or not.
        if (!status)
        {
            traceNodeCondition(status, "The referenced valueset has not been converted to a group yet.", trace);
            return status;
        }

        //If there exist a matching group, we'll rely on the group nesting algorithm to handle this field-level summary.
        IXQEQueryNode matchingGroup = V5ToCogMDXUtilities.getReferencedSiblingOfType(OLAPNodeTypeEnum.COGMDX_GROUP, currentValueSet,
                currentRefDataItemName, false);
        // When a matching group exists, the group nesting handles the summary and the flag must
        // stay.
        status = matchingGroup == null;
        if (!status)
        {
            traceNodeCondition(status, "The V5ValueSet has isReportSummary and the referenced group or valueset can be identified.", trace);
            return status;
        }
        traceNodeCondition(status, "The V5ValueSet has isReportSummary and referenced group cannot be identified.", trace);
        return status;
    }
}

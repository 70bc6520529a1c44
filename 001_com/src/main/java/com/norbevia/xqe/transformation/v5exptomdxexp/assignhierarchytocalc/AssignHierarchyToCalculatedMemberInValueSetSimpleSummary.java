package com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.olap.edgemapping.BuildXOLAPEdgeMappingUtilities;

import java.util.List;

/**
 * Rule for simple summaries: the hierarchy comes from the single aggregation set in the
 * definition, checked against the edge's pattern hierarchies above and the grandparent group's
 * hierarchies below.
 */
public final class AssignHierarchyToCalculatedMemberInValueSetSimpleSummary extends
        AbstractAssignHierToCalcMemberInValueSet
{
    /**
     * Constructor
     */
    public AssignHierarchyToCalculatedMemberInValueSetSimpleSummary()
    {
        super();
        mName = "Assign hierarchy to MDXCalculatedMemberReference in V5ValueSet when it is a simple summary.";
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
        MDXCalculatedMemberReference calcMemberReference = (MDXCalculatedMemberReference) node;
        applyHierarchy(calcMemberReference, env, result, false);
    }

    /**
     * Resolves the simple summary calculated member's hierarchy by comparing the
     * pattern hierarchy info of the enclosing edge (above) with the hierarchy info
     * of the grandparent group (below), and the aggregation set in the definition.
     * 
     * @param node
     *            - Calculated member reference node who's hierarchy will be found and
     *            then stored.
     * @return Returns the hierarchy to use if one is found.
     */
    protected ChosenHierarchy resolveCalculationHierarchy(IXQEQueryNode node)
    {
        ChosenHierarchy result = new ChosenHierarchy();
        MDXHierInfo aboveCalcHierInfo = null;

        V5Edge v5Edge = (V5Edge) node.getAncestorOfType(V5NodeTypeEnum.EDGE);
        if (v5Edge == null)
        {
            // A missing V5Edge is an internal error; the code after this assumes v5Edge is not
            // null.
            node.throwInternalError("");
        }
        MDXCalculatedMemberReference calculatedMemberReference = (MDXCalculatedMemberReference) node;

        /*
         * look Above.
         */
        aboveCalcHierInfo = v5Edge.getPropertyPatternHierInfo();

        /*
         * look down.
         */
        MDXCalculatedMemberDefinition definition = calculatedMemberReference.getDefinition();
        CogMDXGroup grandParentNode = getCogMDXGroupGrandparentOverTNodeSet(calculatedMemberReference);
        MDXHierInfo belowCalcHierInfo = null;

        try
        {
            belowCalcHierInfo = grandParentNode.getHierarchyInfo();
        }
        catch (XQERuntimeException e)
        {
            // list of group children hierarchies have inappropriate hiers
            if (e.getMessageKey().getName().equals("PLN_InvalidHierarchies"))
            {
                // Only PLN_InvalidHierarchies is recovered from, by rebuilding the info from
                // nesting branches; any other runtime error propagates.
                belowCalcHierInfo = getHierInfoFromGroupNestingBranchesWithCurrentMemberSetOfShellHier(grandParentNode);
            }
            else
            {
                throw e;
            }
        }

        /*
         * If the hierarchy info above and below is the same, the hierarchy is not
         * changed.
         */
        boolean sameHierInfoAboveAndBelow = aboveCalcHierInfo.equals(belowCalcHierInfo);
        // An empty result with no hierarchy here leaves the reference unchanged when applied.
        if (sameHierInfoAboveAndBelow)
        {
            result.setTakenFrom("The calculated member is in a topmost valueSet.");
            return result;
        }

        IHierarchy nextAboveHierarchy = null;

        // Extract common hierarchies from above and below.
        aboveCalcHierInfo.extractHierInfo(belowCalcHierInfo);
        if (aboveCalcHierInfo.getNumProjectedHierarchies() > 0)
        {
            // The last remaining projected hierarchy is taken as the nearest one above. For
            // example, with three left it uses index 2.
            nextAboveHierarchy = aboveCalcHierInfo
                    .getProjectedHierarchy(aboveCalcHierInfo.getNumProjectedHierarchies() - 1);
        }

        /*
         * determine hierarchy to use. use aggr hier normally, but if nextAboveHierarchy is
         * shell hier(commonand rule), then use aggr hierarchy no matter what nextAboveHierarchy
         * is, but if grandparentNode is the normalization group group we don't want to change
         * hier to the aggr hier.
         */
        if (!resolveCalcHierarchy(result, definition, belowCalcHierInfo, nextAboveHierarchy,
                grandParentNode))
        {
            result.setTakenFrom("The definition of the calculated member does not reference summaries.");
        }

        // We now have the hierarchy which is what it should be. We
        // need to now check to see if this hierarchy is from a sibling
        // set. If it is the same as a hierarchy in a sibling set, we
        // should not use it and return null.
        if (result.getChosenHiearchy() != null)
        {
            // Sibling check: a chosen hierarchy that already sits in the pattern at the shell's
            // level position is dropped, so it is not claimed twice.
            MDXHierInfo patternHierInfo = v5Edge.getPropertyPatternHierInfo();
            IHierarchy shellHierarchy = definition.getHierarchy();
            List<ILevel> shellLevels = shellHierarchy.getLevels();

            IHierarchy patternHierarchy = null;
            // A level index is used as a 1-based position into the pattern. For example, an index
            // of 2 needs at least 2 projections and reads projection 1.
            if (patternHierInfo.getNumProjectedHierarchies() >= shellLevels.get(0).getIndex())
            {
                patternHierarchy = patternHierInfo.getProjectedHierarchy(shellLevels.get(0)
                        .getIndex() - 1);
            }
            if (patternHierarchy != null
                    && (result.getChosenHiearchy().equals(patternHierarchy) || patternHierarchy
                            .equals(shellHierarchy)))
            {
                result.setChosenHiearchy(null);
                result.setTakenFrom("a hierarchy from a sibling set.");
                result.setDefinition(null);
            }
        }

        return result;
    }

    /**
     * Chooses the hierarchy of the aggregation set in the calculated member's
     * definition when it matches the next hierarchy above, or when the next hierarchy
     * above is a shell and the aggregation hierarchy matches the first one below.
     * 
     * @param result
     *            - The ChosenHierarchy to set
     * @param definition
     *            - Calculated member definition
     * @param belowCalcHierInfo
     *            - The MDXHierInfo for below.
     * @param nextAboveHierarchy
     *            - The hierarchy from the hierarchy info from above
     * @param grandParentNode
     *            - The grandparent group of the calculated member reference
     * @return Returns true if a summary was used
     */
    public static boolean resolveCalcHierarchy(ChosenHierarchy result,
            MDXCalculatedMemberDefinition definition, MDXHierInfo belowCalcHierInfo,
            IHierarchy nextAboveHierarchy, CogMDXGroup grandParentNode)
    {
        boolean success = false;
        // Only definitions whose first child is type 1012 are considered; anything else returns
        // false with nothing chosen.
        if (definition.getChild(0).getType() == OLAPNodeTypeEnum.COGMDX_AGGREGATE)
        {
            AbstractMDXNode setExpression = (AbstractMDXNode) definition.getChild(0).getChild(0);
            MDXHierInfo calcRealHierInfo = setExpression.getHierarchyInfo();

            // do simple fix only for simple case
            if (calcRealHierInfo.getNumProjectedHierarchies() != 1)
            {
                return success;
            }

            IHierarchy aggrHierarchy = calcRealHierInfo.getProjectedHierarchy(0);
            boolean nextAboveHierarchyIsDummy = (nextAboveHierarchy != null && nextAboveHierarchy
                    .isShell());

            boolean isGrandParentNodeForNormalization = false;
            // With no category 1027 ancestor, normalization is judged from the enclosing value
            // set's referenced data item name; otherwise it is judged from that 1027 group itself.
            if (grandParentNode.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP) == null)
            {
                IXQEQueryNode v5ValueSet = grandParentNode
                        .getAncestorOfType(V5NodeTypeEnum.VALUESET);
                if (v5ValueSet != null)
                {
                    String refDataItemName = ((V5ValueSet) v5ValueSet).getRefDataItemProperty();
                    isGrandParentNodeForNormalization = (refDataItemName != null && (BuildXOLAPEdgeMappingUtilities
                            .isDMForNormalization(refDataItemName) || BuildXOLAPEdgeMappingUtilities
                            .isCMForNormalization(refDataItemName)));
                }
            }
            else
            {
                grandParentNode = (CogMDXGroup) grandParentNode
                        .getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
                isGrandParentNodeForNormalization = grandParentNode != null
                        && (BuildXOLAPEdgeMappingUtilities
                                .isDefaultMemberHierNormalizationGroup(grandParentNode) || BuildXOLAPEdgeMappingUtilities
                                .isCurrentMemberHierNormalizationGroup(grandParentNode));
            }

            // A hierarchy matching the nearest one above is used unless the group is a
            // normalization group. A shell above instead requires a match with the first hierarchy
            // below, and normalization does not block that case.
            if ((nextAboveHierarchy != null && aggrHierarchy.equals(nextAboveHierarchy) && !isGrandParentNodeForNormalization)
                    || (nextAboveHierarchyIsDummy && aggrHierarchy.equals(belowCalcHierInfo
                            .getProjectedHierarchy(0))))
            {
                result.setChosenHiearchy(aggrHierarchy);
                result.setTakenFrom("a hierarchy from the aggregation set in its definiton.");
                result.setDefinition(definition);
                success = true;
            }

            // This check runs after a hierarchy may have been chosen, so an aggregation hierarchy
            // that is also projected below always throws, whatever was chosen.
            if (belowCalcHierInfo.projectsHierarchy(aggrHierarchy))
            {
                String v5NameOrCaption = definition.getV5Name();
                // The V5 name is used in the message when present; an empty or null name falls
                // back to the caption.
                if (v5NameOrCaption == null || v5NameOrCaption.equals(""))
                {
                    v5NameOrCaption = definition.getV5Caption();
                }
                throw new XQEOlapUnsupportedQueryException(
                        XQEMessageKeys.PLN_UnsupportedQueryAggregateNestingSameHierarchy,
                        v5NameOrCaption);
            }
        }

        return success;
    }

    /**
     * 
     * @param node
     *            - The Calculated member to change the hierarchy on.
     * @param env
     * @return Returns the result of the shared query condition.
     */
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        return queryCondition(node, env);
    }

    /**
     * 
     * @param node
     *            - The Calculated member to change the hierarchy on.
     * @param env
     * @return Returns the result of the shared node condition.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        return nodeCondition(node, env);
    }

}

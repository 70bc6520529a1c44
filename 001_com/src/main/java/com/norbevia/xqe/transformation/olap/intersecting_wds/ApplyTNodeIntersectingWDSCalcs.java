package com.norbevia.xqe.transformation.olap.intersecting_wds;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNumericValueFunction;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeIntersectingWDSCalcs;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * <b>Synopsis</b>
 * <p>
 * This transformation will addmember to context within detail aggregate
 * functions that appear in calculation expressions that intersect with the
 * within detail calculation definition member in the calculation. This is done
 * because XQE level calculations cannot access the source data. This should
 * only be applied to the first intersecting within detail calculation if there
 * are multiple intersections. Then the calculation has been extracted into a
 * TNodeMergeIntersectingWDS node.
 * <p>
 * For example: when
 * <na><column><q1and>FP6</q1and><qlexp><relatq>
 * k2_sls_o_cur_hrchy.sls_measures.GO Sales (converted).Quantity</relatq>
 * </qlexp></column></na> -&gt; Aggregate( <na><column> <q1and>FP6</q1and><qlexp>
 * <relatq>k2_sls_org_country.level4</relatq> </qlexp></column></na> ).Member_
 * Caption -&gt;
 * [Catalog].[Products].[Hierarchy 2].[Group 2 (Hierarchy 1)1].[All Group 2
 * (Hierarchy 1)1]). Aggregate_Defect. is applied. The Aggregate_Defect
 * transformations create a parser tree similar to:
 * <pre>
 * TNodeIntersectingWDSCalcs ...
 * |   MDXCalculatedMemberDefinition Measures->[Aggregate_Defect]
 * |   |   ...
 * |   |       MDXCrossJoin ...
 * |   |       |   MDXSetTupleExpr ...
 * |   |       |   |       MDXLevel [Products].[Products].[Level 3].[Product type]
 * |   |       |   MDXSetTupleExpr ...
 * |   |           MDXMember [Product Types].[Products].[Level 4].[Product line].[Golf Equipment]
 * |   MDXCalculatedMemberReference [[Sales].[Revenue]] ...
 * </pre>
 * The MDXCalculatedMemberReference [[Sales].[Revenue]] needs to context to the MDXCrossJoin node.
 * <p>
 * This transformation should be applied for calculations that are level dependent or if
 * the calculation is context dependent on the hierarchy in which it was defined. For 
 * instance, the calc: CM1 AS [Sales].[Revenue]/([Demographics].currentmember) will produce
 * incorrect results unless WDS functions within the calculated member are put into the context
 * of the hierarchy/level of definition of the calculated member.
 */
public final class ApplyTNodeIntersectingWDSCalcs
    extends
        Transformation {
    /**
     * Property set on the IIF member node created by this transformation.
     */ 
    public static final String PROP_IIF_MEMBER_INTERSECTING_WDS_CALS =
        "iifCreatedForIntersectingWDSCalcs";

    /**
     * Default constructor.
     */
    public ApplyTNodeIntersectingWDSCalcs() {
        // Set the name
        mName = "Merge Intersecting WDS Calculations.";

        // Specify the pass from which the transformation
        // should be applied.
        mPassNumbers =
            new int[] {27};

        // Specify the type the transformation operates on.
        mTypes =
            new int[] {OLAPNodeTypeEnum.TNODE_INTERSECTING_WDS_CALCS};
    }

    /**
     * Handles one intersecting reference per call; the TNode is extracted only once no further
     * intersections remain.
     */
    @Override
    public void apply(
        final IXQEQueryNode aNode,
        final PlanningEnvironment aEnv) {
        // Child 0 is the calculation expression and child 1 the original value expression; other
        // children hold further intersecting references.
        IXQENodeFactory factory = aEnv.getNodeFactory();

        // The cast is valid because the constructor registers only type 1119.
        TNodeIntersectingWDSCalcs tNodeWDS = (TNodeIntersectingWDSCalcs) aNode;

        /* The child I that contains the calculation expression. */
        AbstractMDXValueExpression calcDefValueExpr =
            (AbstractMDXValueExpression) tNodeWDS.getChild(0);

        /* The child II that contains the calculation definition. */
        AbstractMDXValueExpression origValueExpr =
            (AbstractMDXValueExpression) tNodeWDS.getChild(1);

        /*
         * The reference to the calculation that the calculation defintion
         * intercets.
         */
        MDXCalculatedMemberReference interCalcRef =
            tNodeWDS.getFirstIntWDSCalcRef();

        /* The expression of the calculation that the calculation definition intercests. */
        AbstractMDXNumericValueFunction interCalcExpr =
            tNodeWDS.getFirstIntWDSCalcExpr();

        // Build a merge node that will merge within detail properly.
        IXQEQueryNode tNodeMerge =
            factory
                .createNode(OLAPNodeTypeEnum.TNODE_MERGE_INTERSECTING_WDS);
        // If the calculation expression has another intersecting within detail calculations
        // plus the original value expression, must be created a copy of the 'originalValueExpr'.
        if (tNodeWDS.getMinimumNumberChildren() != tNodeWDS.getNumberChildren()) {
            // Other intersections still need the original expression, so a deep copy goes into the
            // merge node and the original stays in place.
            origValueExpr = (AbstractMDXValueExpression) factory.deepCopyNode(origValueExpr);
            tNodeMerge.addChild(origValueExpr);
        } else {
            // This is the last intersection, so the original expression is moved rather than
            // copied.
            origValueExpr.move(tNodeMerge);
        }
        // The merge node's child 0 is the original expression and child 1 the intersecting
        // expression; ApplyTNodeMergeIntersectingWDS reads them in that order.
        interCalcExpr.move(tNodeMerge);
        // add tuple to context if one has not been explicitly set.
        int[] checkType = {OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION};
        // The measure context is only copied when both expressions are summary functions of type
        // 1060.
        if (origValueExpr.isOfTypes(checkType)
            && interCalcExpr.isOfTypes(checkType)) {
            MDXSummaryFunction currentWDS = (MDXSummaryFunction) origValueExpr;
            MDXSummaryFunction intersectingWDS =
                (MDXSummaryFunction) interCalcExpr;
            // The intersecting measure is copied only when the intersecting calculation is on
            // measures, names its measure explicitly, and the current WDS does not.
            if (interCalcRef.getHierarchy().getDimension()
                .isMeasuresDimension()
                && intersectingWDS.hasExplicitMeasureContext()
                && !currentWDS.hasExplicitMeasureContext()) {
                BaseMember intersectingMeasureInContext =
                    intersectingWDS.getExplicitMeasureInValueExpression();
                // Two children means the current summary already has a context child, so a second
                // one cannot be added.
                if (intersectingMeasureInContext == null
                    || currentWDS.getNumberChildren() == 2) {
                    aNode.throwInternalError("abc");
                }

                // Builds a value (1059) holding a tuple (1069) with a copy of the intersecting
                // measure, and appends it as the current summary's context.
                IXQEQueryNode mdxValue =
                    factory
                        .createNode(OLAPNodeTypeEnum.MDX_VALUE);

                IXQEQueryNode mdxTuple =
                    factory
                        .createNode(OLAPNodeTypeEnum.MDX_TUPLE);
                mdxTuple.addChild(factory
                    .deepCopyNode(intersectingMeasureInContext));
                mdxValue.addChild(mdxTuple);
                currentWDS.addChild(mdxValue);
            }
        }

        /* Check for add slisers tuple functions and adjust it by adding a member in the
         * intersecting hierarchy.
         */
        int[] checkTypes = {OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION, OLAPNodeTypeEnum.COGMDX_AGGREGATE};
        // Adds th members to member in the intersection hierarchy to all the WDS functions in the calc definition.
        if (interCalcExpr.isOfTypes(checkTypes)
            && interCalcExpr.getNumberChildren() == 2
            && !interCalcRef.getHierarchy().getDimension()
            .isMeasuresDimension()) {
            // For each tuple inside a add slicer tuple.
            AbstractMDXMember addMember = null;
            // Expects child 1 of the intersecting expression to hold a tuple at its child 0.
            AbstractMDXNode intersectingTuple =
                (AbstractMDXNode) interCalcExpr.getChild(1).getChild(0);
            // Searches for the first member of type 1077 that projects the intersecting hierarchy;
            // addMember ends null if none matches.
            for (int k = 0; k < intersectingTuple.getNumberChildren(); k++) {
                addMember = (AbstractMDXMember) intersectingTuple.getChild(k);
                if (addMember.getType() == OLAPNodeTypeEnum.MDX_DEFAULTMEMBER
                    && addMember.getHierarchyInfo().projectsHierarchy(
                        interCalcRef.getHierarchy())) {
                    break;
                }
                addMember = null; // no match at this position
            }
            if (addMember != null) {
                // Looks for WDS functions from the calculation definition.
                List<IXQEQueryNode> funcs =
                    origValueExpr
                        .getDescendantsOfCategory(
                            OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_FUNCTION,
                            true);
                // Adds the found member to every within-detail function in the original
                // expression, without duplicating a member that is already there.
                for (int k = 0; k < funcs.size(); k++) {
                    AbstractMDXNumericValueFunction wdsFunc =
                        (AbstractMDXNumericValueFunction) funcs.get(k);
                    if (wdsFunc.isWithinDetailCalc()) {
                        // Adds the addMember to the context of the WDS function provided that it doesn't exist already.
                        wdsFunc.addMemberToContext(factory, addMember, false);
                    }
                }
            }
        }

        /* Check and perform adjustment for functions with tuple counts functions */
        int[] countType = {OLAPNodeTypeEnum.MDX_COUNT};
        // For count functions (1087) the first matching member is searched across all value nodes,
        // not only child 1.
        if (interCalcExpr.isOfTypes(countType) 
            && !interCalcRef.getHierarchy().getDimension().isMeasuresDimension()) {
            // Looks for a tuple that contains a member that belongs the
            // intersectingCalc hierarchy.
            AbstractMDXMember addMember = null;
            IXQEQueryNode valueNodes[] =
                interCalcExpr
                    .getDescendantsOfType(
                        OLAPNodeTypeEnum.MDX_VALUE,
                        false);

            // Locates the default member, n to n.
            for (int n = 0; n < valueNodes.length; n++) {
                AbstractMDXNode intersectingTuple =
                    (AbstractMDXNode) valueNodes[n].getChild(0);
                for (int k = 0; k < intersectingTuple.getNumberChildren(); k++) {
                    addMember =
                        (AbstractMDXMember) intersectingTuple.getChild(k);
                    if (addMember.getType() 
                            == OLAPNodeTypeEnum.MDX_DEFAULTMEMBER
                        && addMember.getHierarchyInfo().projectsHierarchy(
                            interCalcRef.getHierarchy())) {
                        break;
                    }
                    addMember = null; // no match at this position
                }
                // Stops at the first value node that contains a match.
                if (addMember != null) {
                    break;
                }
            }
            if (addMember != null) {
                List<IXQEQueryNode> funcs =
                    origValueExpr
                        .getDescendantsOfCategory(
                            OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_FUNCTION,
                            true);
                for (int k = 0; k < funcs.size(); k++) {
                    AbstractMDXNumericValueFunction wdsFunc =
                        (AbstractMDXNumericValueFunction) funcs.get(k);
                    // For count functions the member goes into the context of the function's child
                    // 0, not of the function itself.
                    if (wdsFunc.isWithinDetailCalc()) {
                        ((AbstractMDXNode) wdsFunc.getChild(0)).addMemberToContext(
                            factory, addMember, false);
                    }
                }
            }
        }

        // Move the calculated member definition and the calculated member reference
        // into a new if (isMember ..) then x else y.
        IXQEQueryNode tNodeIfMember =
            factory
                .createNode(OLAPNodeTypeEnum.TNODE_IF_CURRENTMEMBER_IS_MEMBER);
        // Tags the if-member node so later passes can tell it was created by this transformation.
        tNodeIfMember.setPropertyValue(PROP_IIF_MEMBER_INTERSECTING_WDS_CALS,
            true);
        // The result is an if-member node whose child 0 is the intersecting reference, child 1 the
        // merge node, and last child the calculation expression.
        calcDefValueExpr.insertParent(tNodeIfMember);
        tNodeIfMember.addChild(tNodeMerge, 0);
        // Move the child 0 (the intersecting calculation reference) to the
        // tNodeIfMember node and add the tNodeMerge node.
        tNodeWDS.detachChild(interCalcRef);
        // Inserting at index 0 after the merge node pushes the merge node to index 1.
        tNodeIfMember.addChild(interCalcRef, 0);

        // Extract the TNodeIntersectingWDSCalcs node if it has no more
        // intersecting computations to calculate.
        if (aNode.getNumberChildren() < aNode.getMinimumNumberChildren()) {
            // Once fewer than the minimum children remain, no intersections are left and the TNode
            // is replaced by its contents.
            aNode.extract();
        }
        // Locks planning on if-member nodes so the new structure is not rewritten within this
        // pass.
        aEnv.enableLockNodeQueryPlanning(OLAPNodeTypeEnum.TNODE_IF_CURRENTMEMBER_IS_MEMBER);
    }

    /**
     * The intersecting reference must not be a nested level calc; the check waits until that flag
     * is cleared.
     */
    @Override
    public boolean passesNodeCondition(
        final IXQEQueryNode aNode,
        final PlanningEnvironment aEnv) {
        // The child categories are validated first because the checks below call
        // getFirstIntWDSCalcRef.
        XQETrace trace = aEnv.getTrace();
        // TNodeIntersectingWDSCalcs has a minimum of two children.
        if (!aNode.validateChildCategories()) {
            traceNodeCondition(
                false,
                "The target TNodeIntersectingWDSCalcs node does not have valid"
                    + " child categories.",
                trace);
            return false;
        }
        // The cast is valid because the constructor registers only type 1119.
        TNodeIntersectingWDSCalcs tNodeWDS = (TNodeIntersectingWDSCalcs) aNode;
        //  Apply the transfomation. This transformation cannot be applied if any
        // of the computations references is a nested level calc reference.
        MDXCalculatedMemberReference interCalcRef = tNodeWDS.getFirstIntWDSCalcRef();
        // A nested level calculation returns false here and the node is considered again once the
        // flag is removed.
        if (interCalcRef.getDefinition().isNestedLevelCalc()){
           traceNodeCondition(false, 
              "The first intersecting calculated member is flaged as a nested level calculation." 
                  + " Wait for this flag to be removed.", trace);
           return false;
        }
        traceNodeCondition(true,
            "The target TNodeIntersectingWDSCalcs node has valid child" 
                + " categories.",
            trace);
        return true;     
    }
}

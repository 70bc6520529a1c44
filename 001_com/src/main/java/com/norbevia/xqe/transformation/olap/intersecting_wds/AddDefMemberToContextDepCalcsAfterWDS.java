package com.norbevia.xqe.transformation.olap.intersecting_wds;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

/**
 * <b>Synopsis</b>
 * <p>
 * This transformation adds the default member of a calculation to the context
 * of the calculations definition.
 * <p>
 * This transformation is required for single level context dependent
 * calculations that include within detail aggregate functions. By default only
 * the members of the calculation definiton are in context when within detail
 * functions are used. For instance, "Age Diff",
 * ([Time].[Time].[Month]-[Time].[Time].[Year])->[Age] - ([Order].[Order]->[All
 * Age]) when aggregate functions are applied in the childuren of the set:
 * Sum(Order.Order, 1), the default member [Order].[Order]->[All Age] defined as
 * &lt;relatq&gt;k2_sago_fact201.order_method_code&lt;/relatq&gt; is not in
 * context based on the calculation definition. This means that the aggregate
 * function should aggregate values where &lt;relatq&gt;k2_sago_fact201.
 * order_method_code is not null. With culimated aggregate functions this member
 * should be added to the context on the first child of the aggregate functions.
 */
public final class AddDefMemberToContextDepCalcsAfterWDS
    extends
        Transformation {

    /**
     * Constructor.
     */
    public AddDefMemberToContextDepCalcsAfterWDS() {
        // Set the transformation name
        mName = "Add Default Member To Context Dependent Calculations"
            + " after WDS applied.";
        // Set the passes.
        mPassNumbers =
            new int[] {27};
        // This transformation can be applied to a calculation.
        mTypes =
            new int[] {OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION};
    }

    /**
     * Wraps the calculation's value expression (child 0) so the chosen default member is added to
     * its context.
     */
    @Override
    public void apply(
        final IXQEQueryNode aNode,
        final PlanningEnvironment aEnv) {

        // All new or copied nodes come from the environment's factory so they belong to the same
        // tree.
        IXQENodeFactory factory = aEnv.getNodeFactory();

        // The cast is valid because the constructor registers only type 1005.
        MDXCalculatedMemberDefinition calcDef =
            (MDXCalculatedMemberDefinition) aNode;

        // Find the hierarchy that the calc was defined in.
        IHierarchy hierarchy = calcDef.getHierarchy();

        // Defined the default member traversed member.
        AbstractMDXMember memberToAdd = null;
        // If the calculated member is defined on measures dimension, the default member added
        // should be the selected measure.
        if (hierarchy.getDimension().isMeasuresDimension()) {
            // passesNodeCondition has already rejected nodes without a query ancestor, so mdxQuery
            // is non-null here.
            MDXQuery mdxQuery =
                (MDXQuery) aNode
                    .getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
            // The default measure is deep-copied so the query's own node is not moved into this
            // calculation.
            memberToAdd =
                (AbstractMDXMember) factory.deepCopyNode(mdxQuery
                    .getQueryDefaultMeasure());
        } else {
            // For non-measure hierarchies the hierarchy's default member expression is used
            // instead of a measure.
            memberToAdd =
                MDXBuilder.buildMDXDefaultMemberExpr(
                    factory,
                    calcDef.getHierarchy());
        }
        // Insert TNodeAddMemberToContext on the value expression of the
        // calculation.
        IXQEQueryNode tNode =
            MDXBuilder.insertTNodeAddMemberToContext(
                factory,
                (AbstractMDXNode) calcDef.getChild(0),
                memberToAdd);
        // Locks planning on the inserted node type so the new node is not reworked within the same
        // pass.
        aEnv.enableLockNodeQueryPlanning(tNode.getType());

    }

    /**
     * Runs only after the intersecting WDS transformations have finished with this calculation.
     */
    @Override
    public boolean passesNodeCondition(
        final IXQEQueryNode aNode,
        final PlanningEnvironment aEnv) {
        // Each check that fails traces its reason and returns false, so the trace shows why the
        // node was skipped.
        XQETrace trace = aEnv.getTrace();        
        
        // Only run the transformation if there are no TNodeIntersectingWDSCalcs or
        // TNodeMergeIntersectingWDS within the calculated member.
        // This will ensure that calculated members that reference calculated members that
        // intersect with within detail summary calculations are "actual within detail" calculations.
        if (aNode.getChildrenOfType(OLAPNodeTypeEnum.TNODE_INTERSECTING_WDS_CALCS).length != 0
            || aNode.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_MERGE_INTERSECTING_WDS, false).length > 0) {
            // A direct child of type 1119 or any descendant of type 1121 means the intersecting
            // WDS work is still pending, so this transformation waits.
            traceNodeCondition(
                false,
                "Intersecting within detail summaries have not been applied"
                    + " yet for this calculation.",
                trace);
            return false;
        }
        // If the expression does not depend on the context, stops the
        // transformation.
        MDXCalculatedMemberDefinition calcDef =
            (MDXCalculatedMemberDefinition) aNode;
        // Find the hierarchy that the calc was defined in.
        IHierarchy hierarchy = calcDef.getHierarchy();
        // Calculations that do not depend on their own hierarchy's context need no default member
        // added.
        if (!calcDef.isContextDependent(hierarchy)) {
            traceNodeCondition(
                false,
                "The defintion is not context dependent on the hierarchy it's"
                    + " defined in.",
                trace);
            return false;
        }
        // The query node is needed to look up the query default measure.
        MDXQuery mdxQuery = (MDXQuery) aNode
            .getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Checked here because apply needs the query to look up the default measure.
        if (mdxQuery == null) {
            traceNodeCondition(
                false,
                "The node is not a descendant of the MDXQuery node.",
                trace);
            return false;
        }

        traceNodeCondition(
            true,
            "The defintion is context dependent on the hierarchy it's defined"
                + " in and the calculation is not a nested level calculation.",
            trace);
        return true;
    }
}

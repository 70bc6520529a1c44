package com.norbevia.xqe.transformation.olap.slicer_detailfilter.classification.todeprecate;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.CogMDXSummaryFilter;
import com.norbevia.xqe.ast.olap.MDXAnd;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXIsEmpty;
import com.norbevia.xqe.ast.olap.MDXNot;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.util.DeltaUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds null suppression for projected measures to the detail-scoped summary
 * filter of an MDX query.
 *
 *  Starting Subtree:
 *    Summary filter
 */
public final class AddNullSuppressionForDetailFilter extends Transformation {

    /**
     * Construct an instance of the transformation
     */
    public AddNullSuppressionForDetailFilter() {
        mName = "Add Null Suppression for Detail Filters.";
        mPassNumbers = new int[] { 8 };
        // Triggers on summary filter nodes; apply then works on the enclosing MDX query as a
        // whole.
        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER, };
    }

    /**
     * Mark property indicating suppression has already been added.
     */
    public static final String PROP_NULLSUPPRESSION_ADDED =
            "propSuppressionAdded";
    /**
     * Delta Number for the diagnostic warning with a summary filter and null
     * suppression.
     */
    private static final int DELTA_NUMBER = 6;

    /**
     * Apply the transformation.
     *
     * @param theNode the node to match
     * @param theEnvironment the planning environment
     */
    public void apply(IXQEQueryNode theNode, PlanningEnvironment theEnvironment) {

        // The property marker set on the query stops passesNodeCondition from matching other
        // summary filters in the same query once this has run.
        IXQENodeFactory factory = theEnvironment.getNodeFactory();
        MDXQuery mdxQuery = (MDXQuery)theNode
                .getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        // Add the marker so this transformation won't run again
        mdxQuery.setPropertyValue(PROP_NULLSUPPRESSION_ADDED, Boolean.TRUE);

        // get all the measures projected
        List<AbstractMDXMember> measures = getProjectedMeasures(mdxQuery);

        // get the first pre-existing detail-scoped summary filter.
        IXQEQueryNode[] summaryFilters = mdxQuery.getChildrenOfType(
                OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER);

        // Only the first summary filter whose default scope is "detail" gets the suppression
        // clauses; any others are left unchanged.
        CogMDXSummaryFilter summaryFilter = null;
        for (IXQEQueryNode filter : summaryFilters) {
            CogMDXSummaryFilter cogFilter = (CogMDXSummaryFilter)filter;

            if (cogFilter.getDefaultScopeName().equals(
                    "detail")) {
                summaryFilter = cogFilter;
                break;
            }
        }

        // if summaryFilter is not present and there are measures projected, create one
        if (summaryFilter == null && !measures.isEmpty()) {
            // A filter is created only when there are measures to add. With no measures and no
            // existing filter, the loop below never runs, so the null summaryFilter is never used.
            summaryFilter = (CogMDXSummaryFilter)factory
                    .createNode(OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER);
            mdxQuery.addChild(summaryFilter);
            // make it default scoped at detail
            summaryFilter.setPropertyValue("defaultScope",
                    "detail");
        }

        // add a NOT IS EMPTY clause for each projected measure.
        for (AbstractMDXMember measure : measures) {
            // copy the measure as a value expression.
            IXQEQueryNode valExpr = factory.deepCopyNode(measure);
            // The measure is deep-copied so the projected member in the edge stays in place. It is
            // then coerced to a value expression so it can be the operand of IS EMPTY.
            valExpr = MDXBuilder.coerceToValueExpression(valExpr, factory);

            // build NOT (<measure> IS EMPTY)
            MDXNot mdxNot = (MDXNot)factory.createNode(
                    OLAPNodeTypeEnum.MDX_NOT);

            // Add the valExr to a not is empty function
            MDXIsEmpty mdxIsEmpty = (MDXIsEmpty)factory.createNode(
                    OLAPNodeTypeEnum.MDX_IS_EMPTY);

            // This builds NOT(IS EMPTY(measure)): the NOT node is the parent, and the measure is
            // the only child of IS EMPTY.
            mdxNot.addChild(mdxIsEmpty);
            mdxIsEmpty.addChild(valExpr);

            // Add the clause to the summary filter
            if (summaryFilter.getNumberChildren() > 0) {
                // Join the filters
                MDXAnd mdxAnd = (MDXAnd)factory.createNode(
                        OLAPNodeTypeEnum.MDX_AND);

                // The existing root expression is wrapped in a new AND, and the new clause becomes
                // its second operand. For measures m1 and m2 and filter F, this gives AND(AND(F,
                // NOT ISEMPTY m1), NOT ISEMPTY m2).
                IXQEQueryNode exp = summaryFilter.getChild(0);
                exp.insertParent(mdxAnd);
                mdxAnd.addChild(mdxNot);
            } else {
                // With an empty filter, the first clause becomes the root and later clauses are
                // ANDed onto it.
                summaryFilter.addChild(mdxNot);
            }
        } // end for measure in measures

        // diagnostic warning
        DeltaUtil.appendWarning(theEnvironment, DELTA_NUMBER, new ResponseMessage(
                1, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                XQEMessageKeys.DLT_SummaryFilterAndSuppression));
    }

    /**
     * Returns all the measures projected in edges of the MDX Query.
     * @param mdxQuery the query
     * @return list of measures
     */
    public List<AbstractMDXMember> getProjectedMeasures(MDXQuery mdxQuery) {
        // Measures are collected from every edge, in edge order and then in descendant order
        // within each edge.
        MDXEdge[] edges = mdxQuery.getEdges();
        List<AbstractMDXMember> measures = new ArrayList<AbstractMDXMember>();

        for (MDXEdge edge : edges) {
            // for each edge, find all member functions projected.
            List<IXQEQueryNode> members = edge
                    .getDescendantsOfCategory(
                            OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER, true);
            for (IXQEQueryNode member : members) {
                // look for measures.
                AbstractMDXMember mdxMember = (AbstractMDXMember)member;

                // weed out unknowns
                if (mdxMember.getType()
                        == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR) {
                    // Members of the unknown type are skipped before the cast result is used for
                    // its hierarchy.
                    continue;
                }

                // check for projected measures
                IHierarchy hierarchy = mdxMember.getHierarchy();
                // Each link is checked for null, so a member with no hierarchy or dimension is
                // simply not treated as a measure. It must also be a projected descendant of its
                // edge.
                if (hierarchy != null
                        && hierarchy.getDimension() != null
                        && hierarchy.getDimension().isMeasuresDimension()
                        && edge.isProjectedDescendant(mdxMember)) {
                    measures.add(mdxMember);
                }
            }
        }

        return measures;
    }

    /**
     * Checks whether null suppression applies to the summary filter.
     *
     * @param theNode the node to match
     * @param theEnvironment the planning environment
     * @return true if transformation should be applied
     */
    public boolean passesNodeCondition(
            IXQEQueryNode theNode, PlanningEnvironment theEnvironment) {

        XQETrace trace = theEnvironment.getTrace();
        // only compatibility mode enabled.
        MDXQuery mdxQuery = (MDXQuery)theNode
                .getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        // Null suppression is added only when the query is planned in compatibility mode.
        if (!mdxQuery.isCompatibilityMode()) {
            traceNodeCondition(false, "Planning is not in compatibility mode.",
                    trace);
            return false;
        }

        // skip if suppression has already been added
        if (mdxQuery.getPropertyValue(PROP_NULLSUPPRESSION_ADDED) != null) {
            // The marker is checked only for presence, not for its Boolean value.
            traceNodeCondition(false, "Null suppression has already been added for detail filters.",
                    trace);
            return false;
        }

        // scan summary filters
        if (theNode.getType() == OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER) {
            // check if this summary filter was upgraded from a value detail filter
            Boolean fromVDF = theNode.getBooleanPropertyValue("fromUpgradedVDF");

            // Only an explicit TRUE counts; an absent property takes the else branch.
            if (fromVDF != null && Boolean.TRUE.equals(fromVDF)) {

                // only list reports
                if (!mdxQuery.isListReport()) {
                    traceNodeCondition(false, "The MDXQuery node is a list report.",
                            trace);
                    return false;
                }

                // there must a measure projected in the query
                List<AbstractMDXMember> measures = getProjectedMeasures(mdxQuery);
                // Without projected measures, there would be no NOT IS EMPTY clause to add.
                if (measures.isEmpty()) {
                    traceNodeCondition(false, "The query does not project any measures.",
                            trace);
                    return false;
                }

                // there must be a non measure hierarchy projected in the query
                MDXEdge[] edges = mdxQuery.getEdges();
                // The loop stops at the first edge that projects a non-measure hierarchy; a count
                // of zero on every edge rejects the node.
                boolean queryProjectsNonMeasureHierarchy = false;
                for (int i = 0;
                     i < edges.length && !queryProjectsNonMeasureHierarchy;
                     i++) {
                    // non measure hierarchy projected in this edge.
                    MDXEdge edge = edges[i];
                    MDXHierInfo edgeHierInfo = edge.getHierarchyInfo();
                    if (edgeHierInfo.getNumberOfNonMeasureHierarchiesProjected() != 0) {
                        queryProjectsNonMeasureHierarchy = true;
                    }
                }

                if (!queryProjectsNonMeasureHierarchy) {
                    traceNodeCondition(false, "The edges of the MDXQuery "
                            + "do not project any non-Measure hierarchies.",
                            trace);
                    return false;
                }

                traceNodeCondition(true, "Null suppression can be added for "
                        + "the detail filter.", trace);
                return false;
            } else {
                // This path also requires the query to sit under a query set, besides being a list
                // report that projects measures.
                V5QuerySet qs = (V5QuerySet)mdxQuery.getAncestorOfType(
                        V5NodeTypeEnum.QUERYSET);
                if (mdxQuery.isListReport() && qs != null
                        && !getProjectedMeasures(mdxQuery).isEmpty()) {

                    traceNodeCondition(true, "Summary filter in list report needs "
                            + "null suppression added.", trace);
                    return false;
                }

                traceNodeCondition(false, "Summary Filter was not created from "
                        + "an upgraded Value Detail Filter.", trace);
            }
        }

        return false;
    }
}

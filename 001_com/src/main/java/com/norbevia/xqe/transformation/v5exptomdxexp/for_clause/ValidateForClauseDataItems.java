package com.norbevia.xqe.transformation.v5exptomdxexp.for_clause;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeForClause;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.olap.slicer_detailfilter.application.DFSLAggrUtil;

/**
 * Validates the expressions referenced within the FOR/FOR_ALL/FOR_ANY clauses.
 * If an expression is not supported, an exception is thrown.
 *
 * Step one of this transformation verifies that every child of the
 * TNodeForClause node is of a supported category.
 *
 * Step two validates each child: it must project exactly one hierarchy,
 * which is not from the measures dimension, with at least one projected
 * level, must not be context dependent on that hierarchy, and its
 * levels must not lie below the projected details of that hierarchy.
 */
public final class ValidateForClauseDataItems extends Transformation
{
    public static final String PROP_APPLIED = "ValidateForClauseDataItemsApplied";


    /**
     * Initializes the transformation.
     */
    public ValidateForClauseDataItems()
    {
        super();
        mName = "Validate For Clause Data Items.";
        mPassNumbers = new int[] {2};
        mTypes = new int[] {OLAPNodeTypeEnum.TNODE_FOR_CLAUSE};
    }


    /**
     * Uses step one and then step two, as described in the class javadoc.
     *
     *  @param targetNode Is the node to transform.
     *  @param environment is the planning environment.
     */
    @Override
    public void apply(IXQEQueryNode targetNode, PlanningEnvironment environment) {
        // the enclosing query, used in step two
        MDXQuery mdxQuery = (MDXQuery) targetNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        // Step One:
        // Verify that all child operators of the FOR/FOR_ANY/FOR_ALL clause
        // are of a supported category.
        for (int cnt = 0; cnt < targetNode.getNumberChildren(); cnt++) {
            IXQEQueryNode node = targetNode.getChild(cnt);
            // Every child is checked before any child is validated, so an unsupported child fails
            // with PLN_UnsuppFORExpr even when an earlier child would fail step two.
            if (!(node.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)
            		|| node.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)
            		|| node.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY)
            		|| node.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL))) {
                throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsuppFORExpr);
            }
        }

        // Step Two:
        // Validate each child expression of the clause.
        for (int cntChild = 0; cntChild < targetNode.getNumberChildren(); cntChild++) {
            // This cast is backed by the category check in step one.
            AbstractMDXNode child = (AbstractMDXNode) targetNode.getChild(cntChild);

            // Verify that the data item is projected from a single hierarchy
            MDXLevelInfo li = child.getLevelInfo();
            // A count of zero (no hierarchy) and a count of two or more both fail here.
            if (li.getHierarchyInfo().getNumProjectedHierarchies() != 1) {
                throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_IndOrInvFORExprHierInfo);
            }

            // the single projected hierarchy
            IHierarchy h = li.getHierarchyInfo().getProjectedHierarchy(0);

            // Verify that data items are not projected from the Measures dimension
            if (h.getDimension().isMeasuresDimension()) {
                throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_IndOrInvFORExprHierInfo);
            }

            // Verify that there is a level associated with the data item below
            // the FOR/FOR_ALL/FOR_ANY clause
            if (li.getNumProjectedLevels(h) == 0) {
                throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_IndFORExprLevelInfo);
            }

            // Verify that the data item is not context dependent on the hierarchy
            if (child.isContextDependent(h)) {
                 throw new XQEOlapUnsupportedQueryException(
                        XQEMessageKeys.PLN_UnsuppCtxtDepFORExpr);
            }

            // A non-relational source without projected details on this
            // hierarchy is rejected unless the query has no 101057 descendants
            AbstractMDXSet [] detailsSets =
                    DFSLAggrUtil.getGroupNestDetailSetsFromV5Edges(mdxQuery, h);

            // Relational sources skip this check. For example, an OLAP source with no detail sets
            // on the hierarchy throws only when the query has no 101057 descendants at all.
            if (!mdxQuery.getMDXFrom().getCube().getModelDataSource().isRelational() && detailsSets.length == 0) {
                if (mdxQuery.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false).length == 0 ) {
                    throw new XQEOlapUnsupportedQueryException(
                            XQEMessageKeys.PLN_UnsuppFORExprHierNoProjDetails);
                }
            }

            // validate details integrity
            for (int i = 0; i < detailsSets.length; i++) {

                MDXLevelInfo liDetail = detailsSets[i].getLevelInfo();
                // the details must be below the data items
                if (li.getLowestProjectedLevel(h).getIndex() >
                            liDetail.getHighestProjectedLevel(h).getIndex()) {
                    throw new XQEOlapUnsupportedQueryException(
                            XQEMessageKeys.PLN_UnsuppFORExprProjsLevelsBelowProjDetails);
                }
            }
        }
        // This flag is set only if every check passes; a thrown exception leaves the node
        // unmarked.
        targetNode.setPropertyValue(PROP_APPLIED, Boolean.TRUE);
    }

    /**
     * Tests the FOR/FOR_ALL/FOR_ANY clause for the following.
     * 1) Transformation has not been applied to this node.
     * 2) All child nodes are correctly categorized.
     * 3) Target node is really a TNodeForClause node.
     * 4) Target node can be seen by an ancestor MDXQuery node.
     *
     * @param targetNode is the node to test
     * @param environment the planning environment
     *
     * @return true if the subtree should be transformed,
     *         false if it should not be transformed this pass through
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode targetNode,
                                       PlanningEnvironment environment)
    {
        final XQETrace trace = environment.getTrace();

        // Test 1:
        final Object hasBeenApplied = targetNode.getPropertyValue(PROP_APPLIED);
        // This is an identity comparison, so only the Boolean.TRUE constant set by apply matches
        // it.
        if (hasBeenApplied == Boolean.TRUE) {
            traceNodeCondition(false,
                    "The transformation has already been applied to the target node.", trace);

            return false;
        }

        // Test 2:
        if (!targetNode.validateChildCategories()) {
            traceNodeCondition(false,
                    "The child nodes of the target TNodeForClause node are invalid.", trace);

            return false;
        }

        // Test 3:
        TNodeForClause nodeForClause = (TNodeForClause) targetNode;
        String forType = nodeForClause.getForType();
        if (!(forType.equals("for") ||
                forType.equals("forAll") ||
                forType.equals("forAny"))) {

            traceNodeCondition(false,
                    "The target TNodeForClause node is not of type " +
                    "TNodeForClause.FOR/FOR_ANY/FOR_ALL.", trace);

            return false;
        }

        // Test 4:
        MDXQuery mdxQuery = (MDXQuery) targetNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // The check repeats the lookup that apply relies on, so apply can use mdxQuery without a
        // null check.
        if (mdxQuery == null) {
            traceNodeCondition(false,
                    "The target TNodeForClause node is not a descendant of an MDXQuery node.", trace);
            return false;
        }

        traceNodeCondition(true,
                "The transformation can be applied to the target TNodeForClause node.", trace);

        return true;
    }
}

/*
 * Rejects a FOR (aggregate break) clause that sits outside every detail and summary filter, unless
 * it lies under a member function that is itself inside a data item reference, value set or report
 * measure. That member function must either have no hierarchy operand yet or have one bound to a
 * measures dimension or a shell hierarchy. passesNodeCondition admits only nodes that have a
 * member function ancestor and are not yet marked. apply throws on a rejected clause and otherwise
 * marks the node with PROP_APPLIED, so a node that passed is not visited again.
 */
package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseHierarchy;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

public final class ValidateForClauseExpressionLocation extends AbstractV5ToCogMDXTransformation {
    /**
     * Child index of the hierarchy operand inside a member function; a member function with this
     * many children or fewer has no child at this index.
     */
    private final static int HIERARCHY_POS = 3;

    /**
     * Set to Boolean.TRUE by apply; passesNodeCondition compares by reference against
     * Boolean.TRUE, so only that constant counts as the mark.
     */
    public final static String PROP_APPLIED = "ValidateExpressionLocationApplied";

    public ValidateForClauseExpressionLocation() {
        mName = "Validate For Clause Expression Location.";
        mPassNumbers = new int[] { 11 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE };
    }

    @Override
    public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnvironment) {

        // Clauses inside a detail or summary filter skip validation entirely and are only marked
        // as applied.
        if (aNode.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER) == null &&
                aNode.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER) == null) {
            final V5MemberFunction member = (V5MemberFunction)aNode.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN);
            boolean forAllow = false;

            // With no member function ancestor, or none of the three container types above it,
            // forAllow stays false and the exception below is thrown.
            if (member!=null && member.getAncestorsOfTypes(new int[] { V5NodeTypeEnum.DATAITEMREF, V5NodeTypeEnum.VALUESET, V5NodeTypeEnum.REPORT_MEASURE }).length > 0) {

                //There may be Calculated Member/Measure nodes that have not been filled out yet.
                forAllow = member.getNumberChildren() <=  HIERARCHY_POS;
                // Example: a member function with 3 children (indexes 0 to 2) is allowed at once,
                // which keeps getChild(3) from being called on a missing child.
                if (!forAllow) {
                    final IXQEQueryNode hierarchy = member.getChild(HIERARCHY_POS);
                    // A bound identifier passes for a measures dimension or a shell hierarchy, a
                    // base hierarchy only for a measures dimension; any other child type leaves
                    // forAllow false.
                    if (hierarchy.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) {
                        forAllow = ((V5BoundModelIdentifier)hierarchy).getHierarchy().getDimension().isMeasuresDimension() ||
                                   ((V5BoundModelIdentifier)hierarchy).getHierarchy().isShell();
                    } else if (hierarchy.getType() == OLAPNodeTypeEnum.MDX_BASE_HIERARCHY) {
                        forAllow = ((BaseHierarchy)hierarchy).getDimension().isMeasuresDimension();
                    }
                }
            }

            if (!forAllow) {
                throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsuppFOROutsideProjCalcMeas);
            }
        }
        // Reached only when the clause is allowed or lies inside a filter, because the throw above
        // skips this line.
        aNode.setPropertyValue(PROP_APPLIED, Boolean.TRUE);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnvironment) {
        XQETrace trace = aPlanningEnvironment.getTrace();

        if (aNode.getPropertyValue(PROP_APPLIED) == Boolean.TRUE) {
            traceNodeCondition(false, "The transformation has already been applied to the target node.", trace);
            return false;
        } else if (aNode.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN) == null) {
            traceQueryCondition(false, "The node does not have an ancestor MDXMember node.", trace);
            return false;
        } else {
            traceNodeCondition(true, "The transformation has not been applied to the target node.", trace);
            return true;
        }
    }
}

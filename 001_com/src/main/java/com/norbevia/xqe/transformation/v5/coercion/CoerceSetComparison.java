/*
 * Rewrites the operands of '=' and '<>' comparisons into set expressions, but only for comparisons
 * inside a detail filter of a non-tabular query. passesNodeCondition is a chain of early
 * rejections, each recorded through traceNodeCondition. It returns true only when an operand still
 * needs set coercion according to requiresSetCoercion. apply then wraps each operand that is not
 * already a set with coerceToSetExpression. Both methods treat the right-hand side specially: a
 * member expression there is left as it is rather than turned into a set.
 */
package com.norbevia.xqe.transformation.v5.coercion;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

public class CoerceSetComparison extends AbstractCoerceSetExpression {
   
    /**
     * Runs in pass 6 and only on comparison expression nodes, which is what lets
     * passesNodeCondition cast the node to V5ComparisonExpression.
     */
    public CoerceSetComparison() {
        mName = "Coerce Set Expression for all arguments";
        mPassNumbers = new int[] { 6 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP };
    }
    
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        
        IXQEQueryNode lhsNode = node.getChild(0);
        // The left side is coerced whenever it is not already a set, so a member on the left is
        // wrapped too, unlike the right side.
        if (!V5ExpressionCheck.isSetExpression(lhsNode)) {
            coerceToSetExpression(node.getChild(0), nodeFactory);
        }
        
        IXQEQueryNode rhsNode = node.getChild(1);
        // A member on the right stays a member, matching passesNodeCondition, which never asks
        // requiresSetCoercion about such a node.
        if (!V5ExpressionCheck.isSetExpression(rhsNode) && !V5ExpressionCheck.isMemberExpression(rhsNode)) {
            coerceToSetExpression(rhsNode, nodeFactory);
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        
        // Coercion only applies for '=' and '<>'
        int subtype = ((V5ComparisonExpression)node).getSubType();

        if (subtype != V5ComparisonExpression.SUBTYPE_EQUAL && subtype != V5ComparisonExpression.SUBTYPE_NOTEQUAL) {
            traceNodeCondition(false, "The condition node is not '=' or '<>'", trace);
            return false;
        }
        // Only comparisons within a detail filter are coerced
        if(node.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER) == null) {
            traceNodeCondition(false,
                "The '='/'<>' condition node isn't in a detail filter", trace);
            return false;
        }

        // More than two children means a relational subquery

        if (node.getNumberChildren() > 2) {
            traceNodeCondition(false,
                "The '='/'<>' condition node is for a relational subquery", trace);
            return false;
        }
        
        // Counts above two were rejected just above, so this only trips for fewer than two
        // children, which is treated as a malformed tree rather than a non-match.
        if (node.getNumberChildren() != 2) {
                node.throwInternalError("2 child nodes expected.");
            }

        V5Query v5query = (V5Query) node.getAncestorOfType(V5NodeTypeEnum.QUERY);
        if (v5query == null) {
            traceNodeCondition(false, "The '='/'<>' condition node isn't in a query", trace);
            return false;
        }

        // Tabular queries are rejected, so only non-tabular queries (the trace calls them OLAP)
        // get this rewrite.
        if (v5query.isTabular()) {
            traceNodeCondition(false,
                "The '='/'<>' condition node isn't in an OLAP query", trace);
            return false;
        }
        
        // if either side is a value expression nothing is done
        IXQEQueryNode lhsNode = node.getChild(0);
        IXQEQueryNode rhsNode = node.getChild(1);
        
        // These are the comparisons CoerceValueComparison treats as value comparisons, because it
        // accepts any '='/'<>' that has a VALUE on either side.
        if (V5ExpressionCheck.isValueExpression(lhsNode)) {
            traceNodeCondition(false,
                               "The '='/'<>' condition node has a value expressions on the left hand side.", trace);
            return false;
        }
        if (V5ExpressionCheck.isValueExpression(rhsNode)) {
            traceNodeCondition(false,
                               "The '='/'<>' condition node has a value expressions on the rigth hand side.", trace);
            return false;
        }
       
        // The right side is consulted only when the left does not already need coercion and the
        // right is not a member. Example: a left side needing coercion returns true without the
        // right being looked at. A set on the left with a member on the right returns false.
        boolean requiresCoercion = requiresSetCoercion(lhsNode);
        if (!requiresCoercion && !V5ExpressionCheck.isMemberExpression(rhsNode)) {
            requiresCoercion = requiresSetCoercion(rhsNode);
        }
        
        if (requiresCoercion) {
            traceNodeCondition(true, "One of the child nodes is not a set expression.", trace);
        } else {
            traceNodeCondition(false, "All the child nodes are set expressions.", trace);
        }
        return requiresCoercion;
    }
  
}

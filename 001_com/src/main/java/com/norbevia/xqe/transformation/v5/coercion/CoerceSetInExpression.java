/*
 * Coerces the operands of an IN expression to sets in non-tabular queries. An IN node holds a left
 * operand followed by one or more right-hand operands. passesNodeCondition rejects a
 * value-expression left side and requires coercion whenever the left side needs it. Only with
 * exactly two children does it also weigh the single right operand. apply mirrors this: it always
 * wraps a non-set left side and touches the right side only in the two-child case, keeping a
 * member there.
 */
package com.norbevia.xqe.transformation.v5.coercion;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

public class CoerceSetInExpression extends AbstractCoerceSetExpression {
   
    /**
     * Pass 6, registered only for IN expression nodes.
     */
    public CoerceSetInExpression() {
        mName = "Coerce Set Expression for all arguments";
        mPassNumbers = new int[] { 6 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_IN_EXP };
    }
    
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        
        IXQEQueryNode lhsNode = node.getChild(0);
        // The left side is wrapped whenever it is not a set, including when it is a member.
        if (!V5ExpressionCheck.isSetExpression(lhsNode)) {
            coerceToSetExpression(node.getChild(0), nodeFactory);
        }
        
        // With three or more children the right-hand operands form a list and are left unchanged.
        if (node.getNumberChildren() == 2) {
            IXQEQueryNode rhsNode = node.getChild(1);
            if (!V5ExpressionCheck.isSetExpression(rhsNode) && !V5ExpressionCheck.isMemberExpression(rhsNode)) {
                coerceToSetExpression(rhsNode, nodeFactory);
            }
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        
        int numberOfChildren = node.getNumberChildren();
        if (numberOfChildren < 2) {
            // Fewer than two children means a malformed IN node rather than a non-match.
            node.throwInternalError("At least 2 child nodes expected.");
        }

        V5Query v5query = (V5Query) node.getAncestorOfType(V5NodeTypeEnum.QUERY);
        if (v5query == null) {
            traceNodeCondition(false, "The '='/'<>' condition node isn't in a query", trace);
            return false;
        }

        if (v5query.isTabular()) {
            traceNodeCondition(false,
                "The '='/'<>' condition node isn't in an OLAP query", trace);
            return false;
        }
        
        // an IN expression can have two or more children
        
        IXQEQueryNode lhsNode = node.getChild(0);
        if (V5ExpressionCheck.isValueExpression(lhsNode)) {
            traceNodeCondition(false,
                               "The IN condition node has a LHS which is a value expression.", trace);
            return false;
        }

        // Example: a left side needing coercion returns true without the right being inspected. A
        // set on the left, two children and a member on the right returns false. A set on the left
        // with three children returns false, since only the left was checked.
        boolean coercionRequired = requiresSetCoercion(lhsNode);
        // Read unconditionally, since at least two children were ensured above, but only used in
        // the two-child case.
        IXQEQueryNode firstRhsNode = node.getChild(1);

        if (!coercionRequired && numberOfChildren == 2) {
            // the second argument is only checked when there are exactly 2 children
            boolean firstRhsIsSet = V5ExpressionCheck.isSetExpression(firstRhsNode); 
            boolean rhsIsMember = V5ExpressionCheck.isMemberExpression(firstRhsNode);
            // A set or member on the right, after a left side needing nothing, ends the check
            // early with its own trace message.
            if (firstRhsIsSet || rhsIsMember) {
                traceNodeCondition(false,
                                   "The IN condition has a LHS which is a set expression and the RHS is a set/member expression", trace);
                return false;
            } else {
                coercionRequired = requiresSetCoercion(firstRhsNode);
            }
        }

        if (coercionRequired) {
            traceNodeCondition(true, "The IN condition requires coercion", trace);
        } else {
            traceNodeCondition(false, "The IN condition doesn't require coercion", trace);
        }

        return coercionRequired;
    }
}

/*
 * Coerces the arguments of aggregate WITHIN and BREAK clauses to set expressions, in queries that
 * are neither tabular nor relational-style. passesNodeCondition and apply share
 * childRequiresCoercion. The condition returns true as soon as one child qualifies. apply then
 * walks all children again and wraps each qualifying one with coerceToSetExpression.
 * childRequiresCoercion applies the per-clause exceptions before falling back to
 * requiresSetCoercion. WITHIN AGGREGATE clauses are never rewritten.
 */
package com.norbevia.xqe.transformation.v5.coercion;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5AggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

public class CoerceSetExpressionAllArgs extends AbstractCoerceSetExpression {
    
    /**
     * Pass 6; the two clause types registered here are the two cases childRequiresCoercion tells
     * apart.
     */
    public CoerceSetExpressionAllArgs() {
        mName = "Coerce Set Expression for all arguments";
        mPassNumbers = new int[] { 6 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE, V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE };
    }
    
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // Each child is judged on its own, so a clause with one set argument and one non-set
        // argument gets only the non-set one wrapped.
        for (int idxChild = 0; idxChild < node.getNumberChildren(); idxChild++) {
            IXQEQueryNode child = node.getChild(idxChild);

            if (childRequiresCoercion(node, child)) {
                coerceToSetExpression(child, nodeFactory);
            }
        }
    }
    
    /**
     * Decides for one child. Under WITHIN SET, a tuple child raises an invalid coercion error to
     * SET and an explicit property is left alone. Under WITHIN DETAIL, a child that is not a set,
     * should be coerced to one, yet cannot be, is skipped rather than failed. Under BREAK,
     * explicit properties are skipped. Every other case, including other WITHIN subtypes, falls
     * through to requiresSetCoercion.
     */
    private boolean childRequiresCoercion(IXQEQueryNode node, IXQEQueryNode child) {
        if(node.getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE) {
            V5AggregateWithinClause withinClause = (V5AggregateWithinClause)node;
            if(withinClause.getWithinClauseType() == V5AggregateWithinClause.SUBTYPE_WITHIN_SET) {
                if(V5ExpressionCheck.getExpressionType(child) == V5ExpressionTypeEnum.TUPLE) {
                        V5ExpressionCheck.throwInvalidCoercionException(child, V5ExpressionTypeEnum.SET);
                }
                else if(V5ExpressionCheck.isExplicitProperty(child)) {
                    return false;
                }
            }
            else if(withinClause.getWithinClauseType() == V5AggregateWithinClause.SUBTYPE_WITHIN_DETAIL) {
                if(!V5ExpressionCheck.isSetExpression(child) && 
                    V5ExpressionCheck.shouldBeCoercedToSet(child) && 
                    !V5ExpressionCheck.canBeCoercedToSet(child)) {
                    return false;
                }
            }
        }
        else if(node.getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE) {
            if(V5ExpressionCheck.isExplicitProperty(child)) {
                return false;
            }
        }
        return requiresSetCoercion(child);
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();

        boolean status = false;
                
        // WITHIN AGGREGATE is rejected before the query lookup, so its trace never reports a
        // missing query.
        if(node.getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE) {
            V5AggregateWithinClause withinClause = (V5AggregateWithinClause)node;
            if(withinClause.getWithinClauseType() == V5AggregateWithinClause.SUBTYPE_WITHIN_AGGREGATE) {
                traceNodeCondition(false, "Set coercion is not applied to WITHIN AGGREGATE.", trace);            
                return status;
            }
        }

        V5Query v5query = (V5Query) node.getAncestorOfType(V5NodeTypeEnum.QUERY);
        if (v5query == null) {
            traceNodeCondition(false, "The node isn't in a query", trace);
            return false;
        }

        // Unlike the comparison rule, relational-style queries are rejected here along with
        // tabular ones.
        if (v5query.isTabular() || v5query.isRelStyle()) {
            traceNodeCondition(false,
                "The node isn't in an OLAP query", trace);
            return false;
        }

        // The loop stops at the first qualifying child. A later tuple child under WITHIN SET is
        // therefore not met here; its error is raised when apply checks every child.
        for (int idxChild = 0; idxChild < node.getNumberChildren() && !status; idxChild++) {
            IXQEQueryNode child = node.getChild(idxChild);
            if (childRequiresCoercion(node, child)) {
                status = true;
            }
            
        }
        
        if (!status) {
            traceNodeCondition(status, "All the child nodes are set expressions.", trace);
        } else {
            traceNodeCondition(status, "One of the child nodes is not a set expression.", trace);
        }
        
        return status;
    }

}

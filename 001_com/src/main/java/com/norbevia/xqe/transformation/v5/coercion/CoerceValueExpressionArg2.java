/*
 * Coerces the second argument of functions such as head, lag, lead, levels, order, parallelperiod
 * and tail, and of CASE WHEN clauses, to a value expression. passesNodeCondition requires exactly
 * two children. It skips a WHEN clause whose parent carries the isCaseCouldBeCollapsed flag, then
 * asks requiresValueCoercion about child 1. apply wraps child 1 with coerceToValueExpression.
 */
package com.norbevia.xqe.transformation.v5.coercion;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

public final class CoerceValueExpressionArg2 extends AbstractCoerceValueExpression {
    
    public CoerceValueExpressionArg2(int passNumber) {
        mName = "Coerce Value Expressions - Second Argument";
        mPassNumbers = new int[] {
            passNumber
        };
        mTypes = new int[1];
        mTypes = new int[] {
            V5ExpNodeTypeEnum.V5_EXP_HEAD_FCN,
            V5ExpNodeTypeEnum.V5_EXP_LAG_FCN,
            V5ExpNodeTypeEnum.V5_EXP_LEAD_FCN,
            V5ExpNodeTypeEnum.V5_EXP_LEVELS_FCN,
            V5ExpNodeTypeEnum.V5_EXP_ORDER_FCN,
            V5ExpNodeTypeEnum.V5_EXP_PARALLELPERIOD_FCN,
            V5ExpNodeTypeEnum.V5_EXP_TAIL_FCN,
            V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE,
        };   
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        
        IXQEQueryNode valueExprNode = node.getChild(1);
        coerceToValueExpression(valueExprNode, nodeFactory);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        boolean status = true;

        // The count must be exactly two, so one-argument forms and nodes with three or more
        // children are left alone.
        if(node.getNumberChildren() != 2){
            status = false;
            traceNodeCondition(status, "The node doesn't have two children.", trace);
        }

        if(status){
            if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE) {
                // The flag is read from the parent of the WHEN clause, not from the clause itself;
                // when it is TRUE the second child stays as it is.
                if (node.getParent().getBooleanPropertyValue("isCaseCouldBeCollapsed") == Boolean.TRUE) {
                    status = false;
                    traceNodeCondition(status, "The case expression could have been collapsed.", trace);
                }
            }
        }

        if(status){
            // Reached only after the earlier checks passed, so each rejection is traced just once.
            status = requiresValueCoercion(node.getChild(1));
            if (!status) {
                traceNodeCondition(status, "The second child node is a value expression.", trace);
            }
        }

        // The success trace is emitted separately, after all checks have had a chance to clear
        // status.
        if(status) {
            traceNodeCondition(status, "The second child node is not a value expression.", trace);
        }

        return status;
    }
}

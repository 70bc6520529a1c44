/*
 * Coerces the first argument of functions and tests such as isempty, isnull, inrange, lastperiods,
 * member and ordered value to a value expression. The pass number comes from the constructor.
 * passesNodeCondition rejects argument-less nodes and otherwise returns requiresValueCoercion for
 * child 0. apply wraps child 0 with coerceToValueExpression without re-checking it.
 */
package com.norbevia.xqe.transformation.v5.coercion;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

public final class CoerceValueExpressionArg1 extends AbstractCoerceValueExpression {
    
    public CoerceValueExpressionArg1(int passNumber) {
        mName = "Coerce Value Expressions - First Argument";
        mPassNumbers = new int[] {
            passNumber
        };
        mTypes = new int[1];
        // The listed types share one rule: only their first argument is coerced, whatever other
        // arguments they have.
        mTypes = new int[] {
            V5ExpNodeTypeEnum.V5_EXP_ISEMPTY_FCN,
            V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP,
            V5ExpNodeTypeEnum.V5_EXP_ISMISSING_EXP,
            V5ExpNodeTypeEnum.V5_EXP_INRANGE_EXP,
            V5ExpNodeTypeEnum.V5_EXP_LASTPERIODS_FCN,
            V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN,
            V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN,
            V5ExpNodeTypeEnum.V5_EXP_MEMBER_ANALYTIC_FCN,
            V5ExpNodeTypeEnum.V5_EXP_ORDERED_VALUE_EXP,
            V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN,
        };   
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        
        IXQEQueryNode valueExprNode = node.getChild(0);                                       
        coerceToValueExpression(valueExprNode, nodeFactory);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        
        // Guards the getChild(0) below; a function with no argument is left unchanged rather than
        // failing.
        if(0 == node.getNumberChildren()) {
            traceNodeCondition(false, "The function has no argument.", trace);      
            return false; 
        }
        
        // The trace text follows the result: false means the first argument is already a value
        // expression.
        boolean status = requiresValueCoercion(node.getChild(0));
        if (!status) {
            traceNodeCondition(status, "The first child node is a value expression.", trace);
        } else {
            traceNodeCondition(status, "The first child node is not a value expression.", trace);
        }

        return status;
    }

}

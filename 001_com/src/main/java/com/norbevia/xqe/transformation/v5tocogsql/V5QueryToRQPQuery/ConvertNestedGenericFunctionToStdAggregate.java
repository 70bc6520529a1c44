/*
 * Rewrites a max or min generic function that sits below a value summary function into a value
 * summary function with the maximum or minimum subtype. passesNodeCondition admits only generic
 * functions named max or min that have a summary-function ancestor; apply then builds the
 * replacement from the environment's node factory and exchanges it in the generic function's
 * place.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5GenericFunction;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

/*
 * Transformation to handle nested max/min functions which should be standard aggregates:
 * - a max()/min() generic function nested inside an aggregate function is replaced by a max/min aggregate.
 */
public class ConvertNestedGenericFunctionToStdAggregate extends RQPTransformation
{
    public ConvertNestedGenericFunctionToStdAggregate()
    {
        mName = "Convert max or min function into a standard aggregate";
        mPassNumbers = new int[] { 52 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        V5GenericFunction funcToReplace = (V5GenericFunction)node;
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        V5ValueSummaryFunction funcToKeep = (V5ValueSummaryFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
        // The name comparison ignores case, so "Max" and "MAX" both select maximum; any other name
        // falls to minimum, which relies on passesNodeCondition having admitted only max and min.
        if(funcToReplace.getName().equalsIgnoreCase(SQLAggregate.SubType.MAX.toString()))
        {
            funcToKeep.setSubType(V5AggregateFunctionSubtype.SUBTYPE_MAXIMUM);
        }
        else
        {
            funcToKeep.setSubType(V5AggregateFunctionSubtype.SUBTYPE_MINIMUM);
        }
        node.exchange(funcToKeep, true);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        if (!super.passesNodeCondition(node, environment))
            return false;
        
        String fnName = ((V5GenericFunction)node).getName();
        // Both names come from SQLAggregate.SubType, so apply and this check compare against the
        // same strings.
        if (!fnName.equalsIgnoreCase(SQLAggregate.SubType.MAX.toString()) && !fnName.equalsIgnoreCase(SQLAggregate.SubType.MIN.toString()))
            return false;
        
        if(!isNestedInStdAggregate(node))
            return false;
        
        return true;
    }

    private static boolean isNestedInStdAggregate(IXQEQueryNode node)
    {
        boolean isNested = false;
        IXQEQueryNode parent = node.getParent();
        // walk up until the RQP data item is reached
        while (parent.getType() != RQPNodeTypeEnum.RQPDATAITEM)
        {
            // Any summary-function ancestor counts, whatever its subtype, and the first one found
            // ends the walk.
            if (parent.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN)
            {
                isNested = true;
                break;
            }
            parent = parent.getParent();
        }
        return isNested;
    }
}

/*
 * Replaces a contains expression with a period predicate of the contains subtype when the
 * expression's first parameter has a period data type. passesNodeCondition makes the type check,
 * and apply creates the new node through the environment's node factory and exchanges it into the
 * tree in place of the original.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ContainsExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5PeriodPredicate;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Converts <code>
 * V5ContainsExpression</code> to <code>
 * V5PeriodPredicate</code>
 */
@SuppressWarnings("nls")
public final class ConvertV5ContainsToV5PeriodPredicate extends Transformation
{
    /**
     * Constructor
     */
    public ConvertV5ContainsToV5PeriodPredicate()
    {
        mName = "Converts V5ContainsExpression to V5PeriodPredicate.";
        
        // Runs only in pass 6, and only on nodes of the contains-expression type listed below.
        mPassNumbers = new int[] {6};
        
        mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_CONTAINS_EXP};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        IXQENodeFactory nodeFactory = env.getNodeFactory();
        
        V5PeriodPredicate newNode = (V5PeriodPredicate)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_PERIOD_PREDICATE);
        // The subtype keeps the meaning of the original containment test on the new node.
        newNode.setSubType(V5PeriodPredicate.SUBTYPE_CONTAINS);
        node.exchange(newNode, true);
    }
    
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        
        IDataType dataType = ((V5ContainsExpression)node).getDataTypeOfV5ParameterChildAtIndex(0);
        
        // A null type fails the test, so an expression whose first parameter has no data type
        // stays unchanged.
        if(dataType != null && DataTypeCode.isPeriodType(dataType.getCCLTypeCode()))
        {
            traceNodeCondition(true, "The V5ContainsExpression needs to be converted.", trace);
            
            return true;
        }
        
        // This rejection path writes no trace entry, unlike the accepted case.
        return false;
    }
}

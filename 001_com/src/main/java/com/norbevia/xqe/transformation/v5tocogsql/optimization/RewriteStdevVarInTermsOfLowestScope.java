package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5ScalarFunction;
import com.norbevia.xqe.ast.v5Exp.V5ValueExpression;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

/**
 * Rewrites standard deviation and variance aggregates in terms of SUM and COUNT aggregates
 * at the scope of the lowest level summary query.
 * 
 * Final result:
 *    Suppose the expression is STDDEV/VAR(X)  then: 
 *    Variance(X) 
 *    =  {SUM(X^2)- [SUM(X)*SUM(X)/COUNT(X)]} / COUNT(X)   or 
 *    =  {SUM(X^2)- [SUM(X)*SUM(X)/COUNT(X)]} / (COUNT(X)-1)   ; if it's non-population variance
 *    and the standard deviation is SQRT of the variance.
 * 
 * where all of the SUM's and COUNT will be created in terms of the lowest 
 * level summary query.
 */
public class RewriteStdevVarInTermsOfLowestScope extends RewriteAggregateInTermsOfLowestScope
{   
    /*
     * Applies to the standard deviation subtypes (7, 8) and the
     * variance subtypes (10, 11), sample and population.
     */
    @Override
    public boolean isApplicableForAggregate(V5AggregateFunction aggregate)
    {
        return ( aggregate.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_STDDEV ||
                 aggregate.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_STDDEVPOP ||
                 aggregate.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_VARIANCE ||
                 aggregate.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_VARIANCEPOP);
    }

    @Override
    public void apply(final IXQEQueryNode node, final PlanningEnvironment environment)
    {
         
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        V5AggregateFunction aggregate = (V5AggregateFunction)node;

        // no lowest level summary query is used when the aggregate references an aggregate in a dynamic SQS
        RQPQuery lowestLevelSQ = null;
        // lowestLevelSQ stays null in the dynamic SQS case, and the SUM and COUNT helpers then get
        // null as their query.
        if(!aggregateReferencesAggregateInDynamicSQS(node))
        {
        	RQPQuery rqpQuery = RQPNode.getRQPQuery(node);
        	lowestLevelSQ = rqpQuery.getLowestLevelSummaryQuery();
        }

        // Create SUM( X^2)
        IXQEQueryNode aggrOperand =  node.getChild(0);
        // A deep copy is needed because each new aggregate owns its own operand subtree; sharing
        // one node between parents would corrupt the tree.
        IXQEQueryNode operandCopy = environment.getNodeFactory().deepCopyNode(aggrOperand);
        
        boolean isNumericButNotDecimalNorDoubleDataType = isNumericButNotDecimalNorDoubleDataType(aggrOperand);
        // One factor is cast to double before squaring so a narrow numeric type cannot overflow;
        // for example, an integer 100000 squared is 10^10, beyond the 32-bit range.
        if( isNumericButNotDecimalNorDoubleDataType )
        {
        	// x^2 where x is numeric that is not decimal and not double
        	operandCopy = castToDouble(environment, operandCopy);
        }
        
        V5ValueExpression xTimesX = doMultiply(environment, operandCopy, environment.getNodeFactory().deepCopyNode(aggrOperand));
        V5AggregateFunction sumXX = createSumX(environment, node, lowestLevelSQ, xTimesX);
        
        // Create SUM(X)
        V5AggregateFunction sumX = createSumX(environment, node, lowestLevelSQ, nodeFactory.deepCopyNode(aggrOperand));
        IXQEQueryNode sumXValue = sumX;
        // SUM(X) is cast for the same reason before SUM(X)*SUM(X); the second factor is an uncast
        // copy of sumX.
        if( isNumericButNotDecimalNorDoubleDataType)
        {
        	sumXValue = castToDouble(environment, sumXValue);
        }
        
        V5AggregateFunction countX = createCountX(environment, node, lowestLevelSQ, nodeFactory.deepCopyNode(aggrOperand));

        // Numerator is SUM(X^2) - SUM(X)*SUM(X)/COUNT(X). Example for X = 1,2,3: 14 - 6*6/3 = 2.
        V5ValueExpression numerator = doSubtract(environment,
                                                 sumXX,
                                                 doDivide(environment,
                                                         doMultiply(environment, sumXValue, nodeFactory.deepCopyNode(sumX)),
                                                         countX));
        
        IXQEQueryNode denominator = null;
        // Subtypes 7 and 10 divide by COUNT(X)-1; with the example, 2/2 = 1, while 8 and 11 give
        // 2/3. A single row makes COUNT(X)-1 zero.
        if ( aggregate.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_STDDEV ||
                 aggregate.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_VARIANCE )
        {
        	V5LiteralValue one =  (V5LiteralValue) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
            one.setDataType( IntegerType.INTEGERTYPE);
            one.setValue("1");
            denominator = doSubtract(environment, nodeFactory.deepCopyNode(countX), one);
        } 
        else
        {
        	denominator = nodeFactory.deepCopyNode(countX);
        }
        
        IXQEQueryNode newNode = null;
        // Subtypes 7 and 8 take the square root of the variance; 10 and 11 return the variance
        // itself.
        if ( aggregate.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_STDDEV ||
                 aggregate.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_STDDEVPOP  )
        {
            newNode =  doSQRT(environment, doDivide (environment, numerator, denominator));
        }
        else 
        {
        	newNode =  doDivide (environment, numerator, denominator);
        }
        
        aggregate.exchange(newNode);
    }

    private V5ScalarFunction doSQRT(PlanningEnvironment environment, IXQEQueryNode operand)
    {
        V5ScalarFunction sqrt = (V5ScalarFunction)environment.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN);
        // Scalar function subtype 9 is used here for the square root.
        sqrt.setSubType(V5ScalarFunction.SUBTYPE_SQRT);
        sqrt.addChild(operand);
        
        return sqrt;
    }
    
    private V5AggregateFunction createSumXX(PlanningEnvironment environment, IXQEQueryNode node, RQPQuery lowestLevelSQ, IXQEQueryNode x)
    {
    	// replace variables in expression by cloning
        // and use the new (x * x) expression to create aggregates in terms of LLSQ
        V5ValueExpression xTimesX = doMultiply(environment, environment.getNodeFactory().deepCopyNode(x), environment.getNodeFactory().deepCopyNode(x));
        V5AggregateFunction sumX = createSumX(environment, node, lowestLevelSQ, xTimesX);
       return sumX;
    }
    
}

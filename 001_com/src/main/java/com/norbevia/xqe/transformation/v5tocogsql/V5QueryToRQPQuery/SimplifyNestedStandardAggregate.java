/*
 * Simplifies a summary function whose argument contains nested summary functions under an RQP
 * query. passesNodeCondition requires that neither the outer nor any nested summary function has a
 * FOR clause, and that no nested one sits beside a data item reference. It also requires that no
 * direct CASE or IF child is a detail expression, and that no analytic, moving or running function
 * or bound item reference belongs to the outer aggregate itself. apply then removes, rewrites or
 * replaces the outer aggregate according to its subtype.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5CastFunction;
import com.norbevia.xqe.ast.v5Exp.V5CastTarget;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5IfExpression;
import com.norbevia.xqe.ast.v5Exp.V5IsNullExpression;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

public class SimplifyNestedStandardAggregate extends RQPTransformation
{
    public SimplifyNestedStandardAggregate()
    {
        mName = "Simplify nested standard aggregates in RQPSummaryQuery.";
        mPassNumbers = new int[] { 57 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN };
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
    	int outerAggrSubType = ((V5ValueSummaryFunction)node).getSubType();
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        // Examples: total(total([x])) loses its outer total, count(total([x])) becomes an IF
        // yielding 0 or 1, and variance(total([x])) becomes a null cast to double; subtypes not
        // listed are left unchanged.
        switch (outerAggrSubType)
        {
            case V5AggregateFunctionSubtype.SUBTYPE_AVERAGE:
            case V5AggregateFunctionSubtype.SUBTYPE_MAXIMUM:
            case V5AggregateFunctionSubtype.SUBTYPE_MEDIAN:
            case V5AggregateFunctionSubtype.SUBTYPE_MINIMUM:
            case V5AggregateFunctionSubtype.SUBTYPE_TOTAL:
                {
                    node.extract();
                    break;
                }

            // A single value counts as 1 unless it is null, which the IF built below expresses.
            case V5AggregateFunctionSubtype.SUBTYPE_COUNT:
                {
                    V5IfExpression v5IfExpr = buildIfExpressionForCount(node, nodeFactory);
                    node.exchange(v5IfExpr);
                    break;
                }

			case V5AggregateFunctionSubtype.SUBTYPE_STDDEV:
			case V5AggregateFunctionSubtype.SUBTYPE_STDDEVPOP:
			case V5AggregateFunctionSubtype.SUBTYPE_VARIANCE:
			case V5AggregateFunctionSubtype.SUBTYPE_VARIANCEPOP:
			    {
			        // Replace the aggregate by a cast to double.
			        V5CastTarget castTarget = ( V5CastTarget ) nodeFactory.createNode( V5ExpNodeTypeEnum.V5_EXP_CASTTARGET );
			        castTarget.setDataType( DataTypeFactory.getDoubleType() );

			        V5CastFunction castFunction = ( V5CastFunction ) nodeFactory.createNode( V5ExpNodeTypeEnum.V5_EXP_CAST_FCN );
			        // The null literal comes first and the cast target second, and the aggregate's
			        // original argument is discarded with the node.
			        castFunction.addChild( nodeFactory.createNode( V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL ) );
			        castFunction.addChild( castTarget );

			        node.exchange( castFunction );
			        break;
			    }

            default:
                break;
        }
    }


    /**
     * Reuses the count's own argument nodes: they are read before detachChildren and then attached
     * under a new IS NULL node, leaving the count node empty for apply to exchange away. The IF
     * receives its children in the order condition, then 0, then 1, with each literal typed as
     * integer.
     */
    public static V5IfExpression buildIfExpressionForCount(IXQEQueryNode outerCount, XQENodeFactory nodeFactory)
    {
        //     Count(expr) -> IF(expr IS NULL, 0, 1)
        IXQEQueryNode[] children = outerCount.getChildren();

        outerCount.detachChildren();

        V5IsNullExpression nullExpr = (V5IsNullExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP);
        nullExpr.addChildren(children, 0);

        String zeroString = "0";
        V5LiteralValue literalZero = (V5LiteralValue)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
        literalZero.setDataType(IntegerType.INTEGERTYPE);
        literalZero.setValue(zeroString);

        String oneString = "1";
        V5LiteralValue literalOne = (V5LiteralValue)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
        literalOne.setDataType(IntegerType.INTEGERTYPE);
        literalOne.setValue(oneString);

        V5IfExpression ifExpr = (V5IfExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_IF_EXP);
        ifExpr.addChild(nullExpr);
        ifExpr.addChild(literalZero);
        ifExpr.addChild(literalOne);

        return ifExpr;
    }



    /**
     * Returns true when an analytic function, a moving or running function, or a bound model,
     * query item or SQL query item reference belongs directly to this aggregate rather than to a
     * summary function nested in it. Example: in total(total([x])) the [x] reference has the inner
     * total as its summary ancestor, so the result is false; in total(total([x]) + [y]) the [y]
     * reference has the outer total as its ancestor, so the result is true.
     */
    public static boolean hasDescendantsThatDoNotAllowSimplification(IXQEQueryNode aggregate)
    {
        List<IXQEQueryNode> descendants =
        	aggregate.getDescendantsOfTypesOrdered
        	(
                new int[] {
                    V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN,
                    V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN,
                    V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER,
                    V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE,
                    V5ExpNodeTypeEnum.V5_EXP_BOUND_SQLQUERYITEM_REFERENCE
                }, 
                false
            );
        for (IXQEQueryNode descendant : descendants)
        {
            if (descendant.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN) == aggregate)
            {
                return true;
            }
        }
        return false;
    }


    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        final XQETrace xqeTrace = environment.getTrace();

        if (!super.passesNodeCondition(node, environment))
        {
            traceNodeCondition(false, "The V5SummaryFunction node is not under a RQP query", xqeTrace);
            return false;
        }

        if (node.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE) != null)
        {
            traceNodeCondition(false, "The V5SummaryFunction has explicit FOR clause", xqeTrace);
            return false;
        }
        // The search finds nested summary functions at any depth, and each one must pass both
        // checks in the loop.
        List<IXQEQueryNode> nestedSummaryFunctions = node.getDescendantsOfTypesOrdered(new int[] {V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN}, false);
        if (nestedSummaryFunctions.size() == 0)
        {
            traceNodeCondition(false, "The V5SummaryFunction doesn't have nested aggregates", xqeTrace);
            return false;
        }
        for (IXQEQueryNode nestedSummaryFunction : nestedSummaryFunctions)
        {
            if (nestedSummaryFunction.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE) != null)
            {
                traceNodeCondition(false, "The nested V5SummaryFunction has explicit FOR clause", xqeTrace);
                return false;
            }
            // A nested summary function whose parent also has RQPDATAITEMREF children rejects the
            // node without writing a trace entry.
            IXQEQueryNode[] diRefs = nestedSummaryFunction.getParent().getChildrenOfType(RQPNodeTypeEnum.RQPDATAITEMREF);
            if (diRefs.length != 0)
            {
                return false;
            }
        }
		// Only direct CASE and IF children are checked; one that RQPUtilities reports as a detail
		// expression rejects the node, also without tracing.
		IXQEQueryNode[] multiResultExprs = node.getChildrenOfTypes
        (
            new int[] 
            {
                V5ExpNodeTypeEnum.V5_EXP_CASE_EXP, 
                V5ExpNodeTypeEnum.V5_EXP_IF_EXP 
            }
        );
		for (IXQEQueryNode multiResultExpr : multiResultExprs)
		{
			if (RQPUtilities.isDetailExpression(multiResultExpr))
			{
				return false;
			}
		}

        if (hasDescendantsThatDoNotAllowSimplification(node))
        {
            traceNodeCondition(false, "The V5SummaryFunction has standard function nested with analytical/running/moving" +
                "or other complex expression.", xqeTrace);
            return false;
        }


        traceNodeCondition(true, "The V5SummaryFunction has nested aggregate without FOR clause", xqeTrace);

        return true;
    }
}

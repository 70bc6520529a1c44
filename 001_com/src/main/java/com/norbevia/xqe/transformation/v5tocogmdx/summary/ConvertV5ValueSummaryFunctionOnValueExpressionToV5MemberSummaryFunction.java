package com.norbevia.xqe.transformation.v5tocogmdx.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5AggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp.V5CurrentMeasureFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberSummaryFunction;
import com.norbevia.xqe.ast.v5Exp.V5SetFunction;
import com.norbevia.xqe.ast.v5Exp.V5TupleFunction;
import com.norbevia.xqe.ast.v5Exp.V5ValueFunction;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This class converts a V5ValueSummaryFunction on a value expression to a
 * V5MemberSummaryFunction on the current measure function.
 * 
 * Converts
 *  <V5ValueSummaryFunction Type="Avg">
 *               <V5QUERY_REFERENCE_NODE />
 *  </V5ValueSummaryFunction>
 * to 
 *  <V5MemberSummaryFunction Type="Avg">
 *       <V5ValueFunction>
 *           <V5TupleFunction>
 *               <V5CurrentMeasureFunction />
 *           </V5TupleFunction>
 *       </V5ValueFunction>
 *       <V5AggregateWithinClause>
 *           <SetFunction>
 *               <V5QUERY_REFERENCE_NODE />
 *           </SetFunction>
 *       </V5AggregateWithinClause>
 *  </V5MemberSummaryFunction>
 */
public final class ConvertV5ValueSummaryFunctionOnValueExpressionToV5MemberSummaryFunction
    extends Transformation
{

    public ConvertV5ValueSummaryFunctionOnValueExpressionToV5MemberSummaryFunction()
    {
        mName = "Convert V5ValueSummaryFunction with a value expression to a V5MemberSummaryFunction.";
        mPassNumbers = new int[]{4};
        // Handles only 201031 nodes in pass 4, replacing each with a 201032 node that keeps the
        // same summary subtype.
        mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN};
    }

    /**
     * @see com.norbevia.xqe.query.engine.Transformation#apply(IXQEQueryNode, PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory factory = environment.getNodeFactory();

        // Create the V5MemberSummaryFunction
        V5MemberSummaryFunction memberSummary = (V5MemberSummaryFunction) factory
            .createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN);
        // The subtype carries over unchanged, so AVG stays AVG after the rewrite.
        memberSummary.setSubType(((V5ValueSummaryFunction) node).getSubType());

        // create the aggregated expression.  This is the value expression that the summary function is applied
        // to.  For example: AVG(QUERY_A)  -> AVG(Current Measure IN QUERY_A)

        // create the current measure function
        V5CurrentMeasureFunction currentMeasureFunction = (V5CurrentMeasureFunction) 
            factory.createNode(V5ExpNodeTypeEnum.V5_EXP_CURRENTMEASURE_FCN);
        V5TupleFunction tupleFunction = (V5TupleFunction) 
            factory.createNode(V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN);
        tupleFunction.addChild(currentMeasureFunction);
        V5ValueFunction valueFunction = (V5ValueFunction) 
            factory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN);
        valueFunction.addChild(tupleFunction);
        memberSummary.addChild(valueFunction);

        // a nested summary function: find the member reference below it
        IXQEQueryNode memberExpr = null;
        // For a nested summary function the chain of first children is followed down to the 201116
        // member reference, and only that is copied; a leaf reached first raises an internal
        // error.
        if (node.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN)
        {
            memberExpr = node.getChild(0);
            while ((memberExpr.getType() != V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER))
            {
                // test for member nodes invalidating application
                if (memberExpr.getNumberChildren() == 0)
                    node.throwInternalError("");
                memberExpr = memberExpr.getChild(0);               
            }
            // Copied so the new tree shares no nodes with the one being replaced.
            memberExpr = factory.deepCopyNode(memberExpr);
        }
        else
        {
            // create a breadcrumb
            memberExpr = factory.createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN);
            // clone this subtree so the original is left untouched
            memberExpr.addChild(factory.deepCopyNode(node.getChild(0)));
        }
        
        // put the summarized expression inside of a SetFunction
        V5SetFunction setFunction = (V5SetFunction)
            factory.createNode(V5ExpNodeTypeEnum.V5_EXP_SET_FCN);
        setFunction.addChild(memberExpr);

        // create a WITHIN aggregate node and put the set function inside it
        V5AggregateWithinClause withinClause = (V5AggregateWithinClause) 
            factory.createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE);
        // Subtype 0 marks a plain WITHIN SET clause, which the sibling-coercion rule in this
        // package then looks for.
        withinClause.setSubType(V5AggregateWithinClause.SUBTYPE_WITHIN_SET);
        withinClause.addChild(setFunction);
        
        // attach the WITHIN clause to the new summary function
        memberSummary.addChild(withinClause);

        // replace the original node by the V5MemberSummaryFunction
        node.getParent().exchangeChildNode(node, memberSummary);
    }

    /**
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(IXQEQueryNode, PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        // node must be within an MDX query
        if (node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY) == null)
        {
            traceQueryCondition(
                false,
                "The target V5ValueSummaryFunction node is not a descendant of an MDXQuery node.", 
                trace);
            return false;
        }

        // node must have exactly one argument
        if (node.getNumberChildren() != 1)
        {
            traceNodeCondition(
                false, 
                "The target V5ValueSummaryFunction node has more than one argument.", 
                trace);
            return false;
        }

        // It must have been validated
        if (!Boolean.TRUE.equals(node.getPropertyValue(
                "ValidateV5ValueSummaryFunctionApplied")))
        {
            traceNodeCondition(false, "The target node has not been validated.", trace);
            return false;
        }

        int v5SummaryType = ((V5ValueSummaryFunction) node).getSubType();
        MDXSummaryFunctionTypeEnum summaryType =
            MDXSummaryFunctionTypeEnum.convertV5SummaryFunctionTypeToMDXSummaryFunctionType(
                v5SummaryType);

        // Only median, standard deviation and variance forms are rewritten, and only when their
        // argument is itself a summary function (category 201124).
        switch (summaryType)
        {
            case MEDIAN :
            case STANDARD_DEVIATION :
            case STANDARD_DEVIATION_POPULATION :
            case VARIANCE :
            case VARIANCE_POPULATION :
            {
                if (node.getChild(0).isOfCategory(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION))
                {
                    traceNodeCondition(
                        true, 
                        "The target V5ValueSummaryFunction node has an argument which is a summary function.", 
                        trace);
                    return true;
                }
                
                traceNodeCondition(
                    false, 
                    "The target V5ValueSummaryFunction node has an argument which is NOT a summary function.", 
                    trace);
                return false;
            }
            
            // Every other summary type keeps its value form and is left alone.
            default:
            {
                // all other summary names will return the measure 
                traceNodeCondition(
                    false, 
                    "The target V5ValueSummaryFunction node will return the measure value.", 
                    trace);
                return false;
            }
        }
    }
}

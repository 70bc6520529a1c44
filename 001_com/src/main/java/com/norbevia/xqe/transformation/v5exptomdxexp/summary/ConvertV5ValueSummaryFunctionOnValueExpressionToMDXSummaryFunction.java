/*
 * Replaces a V5 value summary function that has a single MDX value expression argument with an MDX
 * summary function. Only standard deviation, variance and their population forms qualify. The
 * apply method gives the new node a set holding the default member of the enclosing MDX query's
 * measures hierarchy, moves the argument under it as well, and swaps the new node in for the V5
 * one. passesNodeCondition checks the argument shape and the mapped summary type.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * This transformation converts
 * 
 * V5ValueSummaryFunction(stddev[pop], variance[pop]) where the funcion has one
 * argument. stddev([colA]) --> stddev([colA], [Measures]) --> MDXSummaryFunction
 * 
 */
public final class ConvertV5ValueSummaryFunctionOnValueExpressionToMDXSummaryFunction
    extends AbstractV5ToCogMDXTransformation {

    public ConvertV5ValueSummaryFunctionOnValueExpressionToMDXSummaryFunction() {

        mName = "Replace the V5ValueSummaryFunction (stddev[pop], variance[pop]) " +
        		                                                "with MDXSummaryFunction when having " +
        		                                                "a numeric value expression as single argument.";

        // Runs only in pass 3 and only on V5 value summary function nodes.
        int[] passNumbers = { 3, };

        int[] types = { V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, };

        mPassNumbers = passNumbers;
        mTypes = types;
    }

    @Override
    public void apply(IXQEQueryNode node,
                      PlanningEnvironment planningEnvironment) {

        IXQENodeFactory factory = planningEnvironment.getNodeFactory();

        MDXSummaryFunction summaryFunction = null;
        
        int v5SummaryFunctionType = ((V5ValueSummaryFunction)node).getSubType();
        // The V5 subtype maps to an MDX summary type; passesNodeCondition has limited it to the
        // four deviation and variance kinds.
        MDXSummaryFunctionTypeEnum summaryType = MDXSummaryFunctionTypeEnum
            .convertV5SummaryFunctionTypeToMDXSummaryFunctionType(v5SummaryFunctionType);

        
        summaryFunction = (MDXSummaryFunction) factory
            .createNode(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);
        summaryFunction.setSummaryType(summaryType);

        // The measures hierarchy comes from the nearest enclosing MDX query, so the added set
        // always refers to that query's measures.
        MDXQuery query = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        MDXSet set = MDXBuilder.buildMDXSetExpr(factory, MDXBuilder
                .buildMDXDefaultMemberExpr(factory, query
                              .getMeasuresHierarchy()));

        // append the measures to the summaryFunction
        summaryFunction.addChild(set);
        // The argument is moved under the new node after the measures set has been added to it.
        node.getChild(0).move(summaryFunction);

        node.getParent().exchangeChildNode(node, summaryFunction, true);
        
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       PlanningEnvironment planningEnvironment) {
        XQETrace trace = planningEnvironment.getTrace();        
        // Exactly one child is allowed, and it must fall in the abstract MDX value expression
        // category; anything else rejects the node.
        if (node.getNumberChildren() != 1 || !node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION)) {
            traceNodeCondition(false, "The target V5ValueSummaryFunction node has more than one argument.", trace);
            return false;
        }
        
        int v5SummaryType = ((V5ValueSummaryFunction)node).getSubType();
        MDXSummaryFunctionTypeEnum summaryType = MDXSummaryFunctionTypeEnum
            .convertV5SummaryFunctionTypeToMDXSummaryFunctionType(v5SummaryType);
        

        // Only these four mapped types are accepted; every other type, including aggregate or
        // undefined mappings, reaches the default branch and is rejected.
        switch (summaryType) {
            case STANDARD_DEVIATION:
            case STANDARD_DEVIATION_POPULATION:
            case VARIANCE:
            case VARIANCE_POPULATION:
                traceNodeCondition(true, "The target V5ValueSummaryFunction node will not return the measure value.", trace);
                return true;
            default:
                traceNodeCondition(false, "The target V5ValueSummaryFunction node has only one argument and will return the measure value.", trace);
                return false;
        }
    }
}

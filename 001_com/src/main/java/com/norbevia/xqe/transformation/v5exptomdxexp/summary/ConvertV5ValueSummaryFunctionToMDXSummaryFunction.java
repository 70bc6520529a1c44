/*
 * Converts a V5 value summary function with a value expression and a FOR clause, inside an MDX
 * query, into an MDX summary function. When the mapped type is AGGREGATE, it builds an aggregate
 * node instead. The apply method moves the FOR clause and then the value expression into the new
 * node and swaps it in for the V5 node. passesNodeCondition accepts only nodes with that two-child
 * shape, a valid first MDX child and a defined mapped type.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation converts a V5ValueSummaryFunction having a FOR clause
 * into an MDXSummaryFunction (or an aggregate node) that takes the FOR clause
 * and the value expression as its children.
 */
public final class ConvertV5ValueSummaryFunctionToMDXSummaryFunction
    extends Transformation {

    public ConvertV5ValueSummaryFunctionToMDXSummaryFunction() {

        mName = "Convert V5ValueSummaryFunction with FOR clause to "
            + "MDXSummaryFunction.";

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

        MDXSummaryFunctionTypeEnum summaryType = MDXSummaryFunctionTypeEnum
            .convertV5SummaryFunctionTypeToMDXSummaryFunctionType(v5SummaryFunctionType);

        // Non-aggregate types get a plain summary function tagged with the mapped type; AGGREGATE
        // gets a separate node kind, cast to the same class, on which no summary type is set.
        if (summaryType != MDXSummaryFunctionTypeEnum.AGGREGATE) {

            summaryFunction = (MDXSummaryFunction) factory
                .createNode(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);
            summaryFunction.setSummaryType(summaryType);

        } else {

            summaryFunction = (MDXSummaryFunction) factory
                .createNode(OLAPNodeTypeEnum.COGMDX_AGGREGATE);

        }

        // add the FOR clause as a child to the summary function
        node.getChild(1).move(summaryFunction);
        
        // add the value expression to the summary function
        node.getChild(0).move(summaryFunction);
        
        // The FOR clause at index 1 is moved before the value expression at index 0; moving index
        // 0 first would shift the FOR clause to index 0.
        node.getParent().exchangeChildNode(node, summaryFunction, false);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       PlanningEnvironment planningEnvironment) {
        XQETrace trace = planningEnvironment.getTrace();
        // The node must lie under an MDXQuery; this is checked before its shape.
        if (node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY) == null) {
            traceQueryCondition(false, "The target V5ValueSummaryFunction node is not a descendant of an MDXQuery node.", trace);
            return false;
        }

        // Exactly two children are needed: the value expression first, the FOR clause second.
        if (node.getNumberChildren() != 2) {
            traceNodeCondition(false, "The target V5ValueSummaryFunction node does not have two child nodes.", trace);
            return false;
        }

        if (node.getChild(1).getType() != OLAPNodeTypeEnum.TNODE_FOR_CLAUSE) {
            traceNodeCondition(false, "The second child of the target V5ValueSummaryFunction node is not a TNodeForClausen node.", trace);
            return false;
        }

        // The first child must be an MDX node whose own child categories validate; a leftover V5
        // expression fails here.
        if (!node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)
            || !((AbstractMDXNode) (node.getChild(0))).validateChildCategories()) {
            traceNodeCondition(false, "The first child of the target V5ValueSummaryFunction node is not valid.", trace);
            return false;
        }
        
        int v5SummaryType = ((V5ValueSummaryFunction)node).getSubType();

        MDXSummaryFunctionTypeEnum summaryType = MDXSummaryFunctionTypeEnum
            .convertV5SummaryFunctionTypeToMDXSummaryFunctionType(v5SummaryType);

        // A subtype with no MDX counterpart maps to UNDEFINED_SUMMARY_TYPE and is rejected, so
        // apply never builds a node of undefined type.
        if (summaryType == MDXSummaryFunctionTypeEnum.UNDEFINED_SUMMARY_TYPE) {
            traceNodeCondition(false,
                                     "The type of the V5ValueSummaryFunction is unsupported or invalid.", trace);
            return false;
        }

        traceNodeCondition(true,
                                 "The target V5ValueSummaryFunction node can be converted to an MDXSummaryFunction node.",
                                 trace);

        return true;
    }
}

/*
 * Rewrites the addition of two SUM summaries into one SUM over the union-all of both sets, when
 * local query processing is used, both sets come from the same hierarchy and both use the same
 * value expression. passesNodeCondition checks these in order: local processing, the provider's
 * null handling for '+', that the operator is an addition, that both children are SUMs, matching
 * hierarchies, a value expression on each side, and identical expressions. Only after all checks
 * pass does apply move the two sets and the first value expression into a new SUM node and swap it
 * in for the operator.
 */
package com.norbevia.xqe.transformation.olap.provider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.MDXNumericOperator;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullBehavior;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Checks to see if a numeric operator is of the form, SUM(a) + SUM(a) and replaces
 * it with SUM(a,a)
 *
 *
 */
public final class OptimizeAdditionOfSums
    extends Transformation
{
    /**
     * Constructor
     */
    public OptimizeAdditionOfSums()
    {
        mName = "Replaces a sequence of additions of base members with a SUM function";
        mPassNumbers = new int [] {
            41
        };
        mTypes = new int[] {
            OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR
        };
    }

    /**
     * A numeric operator has two summary functions which can be replaced by a single summary function.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQENodeFactory factory = environment.getNodeFactory();
        MDXSet set = (MDXSet) factory.createNode(OLAPNodeTypeEnum.MDX_SET);
        // The union-all set keeps a member that appears in both sets twice, so the result still
        // counts it twice: for a = 5, SUM(a) + SUM(a) is 10, and SUM({a, a}) over the union-all
        // set is also 10.
        set.setMdxUnionAll(true);
        // The first SUM's value expression (index 1) is detached before its set (index 0);
        // detaching the set first would shift the expression down to index 0. The second SUM's
        // expression is not reused, because passesNodeCondition has required it to match this one.
        AbstractMDXValueExpression valExpr = (AbstractMDXValueExpression)node.getChild(0).getChild(1);
        valExpr.detach();
        AbstractMDXSet set1 = (AbstractMDXSet)node.getChild(0).getChild(0);
        set1.detach();
        set.addChild(set1);
        // Only the set at index 0 is taken from the second SUM; its value expression stays with
        // the old operator subtree.
        AbstractMDXSet set2 = (AbstractMDXSet)node.getChild(1).getChild(0);
        set2.detach();
        set.addChild(set2);
        MDXSummaryFunction sum = (MDXSummaryFunction) factory.createNode(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);
        sum.setSummaryType(MDXSummaryFunctionTypeEnum.SUM);
        // The child order matches the original SUM nodes, set first and value expression second,
        // which is the layout passesNodeCondition reads through getChild(0) and getChild(1).
        sum.addChild(set);
        sum.addChild(valExpr);
        // The new SUM takes the numeric operator's place, so the parent now holds one summary
        // function where it held the addition.
        node.exchange(sum);
    }

    /**
     * Node Condition : 
     * <ul>
     * <li> ensuring we're using local query processing.
     * <li> ensuring both children of the numeric operator are SUM functions.
     * <li> both SUM functions are over the sets from the same hierarchy.
     * <li> ensuring the OLAP providers null behaviour of the '+' operator is zero.
     * </ul>
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        // The enclosing query is found through the operator's ancestors; its local-processing flag
        // and its capabilities decide whether the rewrite is tried at all.
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        MDXNumericOperator numOp = (MDXNumericOperator)node;

        if (!mdxQuery.getUseLocalQueryProcessing())
        {
            traceNodeCondition(false, "The query is not using local processing.", trace);
            return false;
        }

        // An unset null.plus.operator capability defaults to ZERO and so passes. The rewrite
        // removes the '+', so it is allowed only where a null operand of '+' is treated as zero.
        if (!mdxQuery.getCapabilities().getStringValue("null.plus.operator", NullBehavior.ZERO.getKeywordValue())
            .equals(NullBehavior.ZERO.getKeywordValue()))
        {
            traceNodeCondition(false, "The null behaviour for the PLUS operator is not set to zero.", trace);
            return false;
        }
        // Operator code 1 is the one this check treats as addition; any other operator keeps its
        // form.
        if ( numOp.getOperatorProperty() != 1 )
        {
            traceNodeCondition(false, "Numeric operator is not an addition.", trace);
            return false;
        }
        // Both children must be summary functions before the casts that follow.
        if (!( node.getChild(0).getType() == OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION
                && node.getChild(1).getType() == OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION))
        {
            traceNodeCondition(false, "Numeric operator is not adding two Summary functions.", trace);
            return false;
        }

        MDXSummaryFunction child1 = (MDXSummaryFunction)node.getChild(0);
        MDXSummaryFunction child2 = (MDXSummaryFunction)node.getChild(1);
        if (!(child1.getSummaryType() == MDXSummaryFunctionTypeEnum.SUM &&
                child2.getSummaryType() == MDXSummaryFunctionTypeEnum.SUM ))
        {
            traceNodeCondition(false, "Numeric operator is not adding two SUM functions.", trace);
            return false;
        }
        // Sets from different hierarchies are never merged into one set.
        if (!((AbstractMDXSet)child1.getChild(0)).getHierarchyInfo().equals(
                ((AbstractMDXSet)child2.getChild(0)).getHierarchyInfo()))
        {
            traceNodeCondition(false, "The SUMs are over sets from different hierarchies.", trace);
            return false;
        }
        // Each SUM needs exactly two children, a set and a value expression; the comparison below
        // and apply both read index 1.
        if (child1.getNumberChildren() != 2 || child2.getNumberChildren() != 2)
        {
            traceNodeCondition(false, "The SUM functions do not specify a value expression.", trace);
            return false;
        }
        //right now just check if expressions are identical
        if (!((AbstractMDXValueExpression)child1.getChild(1)).isSameExpression(
                ((AbstractMDXValueExpression)child2.getChild(1)),false))
        {
            traceNodeCondition(false, "The SUM's value expressions are not the same.", trace);
            return false;
        }
        traceNodeCondition(true, "The optimization can be applied.", trace);
        return true;    
    }
}

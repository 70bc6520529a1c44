/*
 * Rewrites Sum(Except(Members, S)) inside a DMR query as the numeric difference of Sum over
 * Members and Sum over S, in pass 41. passesNodeCondition checks the query kind, the summary type
 * and the operand shape, and apply builds the difference from the original summary node and a deep
 * copy of it, then puts the result where the summary node stood.
 */
package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

public class OptimizeSummaryOfOthers extends Transformation {

    public OptimizeSummaryOfOthers() {
        mPassNumbers = new int[] { 41 };
        mName = "Optimize Summary of Others";
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env) {
        IXQENodeFactory nf = env.getNodeFactory();
        IXQEQueryNode parent = node.getParent();

        // The node is detached before reuse; the result is inserted at the node's original
        // position in parent.
        int index = parent.getPositionOfChild(node);
        node.detach();
        IXQEQueryNode exceptExpr = node.detachChild(0);

        MDXSummaryFunction sumAllExpr = (MDXSummaryFunction) node;
        // The copy is taken after the Except operand was detached, so both summary nodes carry the
        // same remaining children and no set operand yet.
        MDXSummaryFunction sumKnownExpr = (MDXSummaryFunction) nf.deepCopyNode(node);

        // The first call moves the Members operand into the original node; the second then takes
        // the operand now at position 0, the set S, into the copy.
        sumAllExpr.addChild(exceptExpr.detachChild(0), 0);
        sumKnownExpr.addChild(exceptExpr.detachChild(0), 0);

        // Sum(all) - Sum(known)
        IXQEQueryNode sumOthersExpr = MDXBuilder.buildMDXNumericOperator(nf, 
                0, sumAllExpr, sumKnownExpr);
        
        // The difference goes back at the recorded index, so a summary that was child 2 of parent
        // is replaced at child 2.
        parent.addChild(sumOthersExpr, index);

    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {
        XQETrace trace = env.getTrace();
        MDXQuery query = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (query == null || !query.isDMR()) {
            traceNodeCondition(false, "The MDXSummaryFunction is not part of a DMR query.", trace);
            return false;
        }

        // Bad child categories throw here instead of being traced, so the checks below can read
        // child 0 and its first child directly.
        node.throwOnInvalidChildCategories();

        if ((((MDXSummaryFunction)node).getSummaryType() != MDXSummaryFunctionTypeEnum.SUM)){
            traceNodeCondition(false, "The summary function is not SUM.", trace);
            return false;
        }
        
        if (node.getChild(0).getType() != OLAPNodeTypeEnum.MDX_EXCEPT) {
            traceNodeCondition(false, "The first child of summary function is not Except.", trace);
            return false;
        }
        
        if (node.getChild(0).getChild(0).getType() == OLAPNodeTypeEnum.MDX_MEMBERS) {
            traceNodeCondition(true, "The MDXSummaryFunction is computing Sum(Except(Members, <Set>)).", trace);
            return true;
        }
        
        traceNodeCondition(false, "The MDXSummaryFunction is not computing Sum(Except(Members, <Set>)).", trace);
        return false;
    }

   
}

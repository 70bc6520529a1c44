package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeTrueFalse;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

/**
 * The optimizations of the equivalent comparisons run in pass 0. 
 * A comparison within a filter is replaced by true or false when it
 * compares the same expression or constants (i.e. 1 eq 5).
 */
public final class OptimizeEquivalentComparisons extends Transformation {
    
    /**
     * Runs in pass 0 so that constant filter terms fold before later passes.
     */
    public OptimizeEquivalentComparisons() {
        mName = "Optimize Equivalent Comparisons";
        mPassNumbers = new int[] {0};
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env) {
        IXQENodeFactory nf = env.getNodeFactory();

        // Check if node is comparing the same expressions or literals
        boolean isTrue = false;
        // The same-expression test must come first: identical operands are resolved by operator,
        // and anything else reaching here is two constants.
        if (node.getChild(0).isSameExpression(node.getChild(1), false)) {
            // If comparesToFalse is true, comparing an expression with itself gives false;
            // otherwise the result is true.
            isTrue = !comparesToFalse(node);
        } else {
            isTrue = !constantComparesToFalse(node);
        }
        TNodeTrueFalse replacementNode = MDXBuilder.buildTNodeTrueFalse(nf, isTrue);
        // Replace the node with the TNodeTrueFalse
        node.getParent().exchangeChildNode(node, replacementNode, false);
        
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {
        XQETrace trace = env.getTrace();
        
        if(!node.validateChildCategories()){
            traceNodeCondition(false, "The operands of the target node are invalid.", trace);
            return false;
        }
        // The comparison must be part of a filter
        if (node.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_DETAILFILTER) == null
                && node.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER) == null) {
            traceNodeCondition(false, "The node is not part of a filter.", trace);
            return false;
        }
        // Make sure that the node is comparing the same expressions or 
        // literals of the same type
        // TODO:Deal with the case were the operands have the same expression 
        // but are of different types.
        // There is a special case where we deal with comparison to constants.
        if (node.getChild(0).getType() == node.getChild(1).getType()) {
            if (node.getChild(0).isSameExpression(node.getChild(1), false)) {
                traceNodeCondition(true, "The comparison expressions are equal.", trace);
                return true;
            }
            // Two type-1127 constants that differ are folded only for operator types 1 and 2;
            // other operators leave the comparison as it is.
            if (node.getChild(0).getType() == OLAPNodeTypeEnum.MDX_STRING_CONSTANT && node.getChild(1).getType() == OLAPNodeTypeEnum.MDX_STRING_CONSTANT
                    && (((MDXComparisonOperator)node).getOperatorType() == MDXComparisonOperator.COMP_OP_EQ
                        || ((MDXComparisonOperator)node).getOperatorType() == MDXComparisonOperator.COMP_OP_NEQ)) {
                return true;
            }
        }
        traceNodeCondition(false, "The comparison expressions are not equal.", trace);
        return false;
    }


    /**
     * Reached only for differing constants under operator 1 or 2: operator 1 gives false, and
     * operator 2 gives true.
     */
    private boolean constantComparesToFalse(IXQEQueryNode node) {
        boolean comparesToFalse = false;
        IXQEQueryNode node1 = node.getChild(0);
        IXQEQueryNode node2 = node.getChild(1);
        if (node1.isOfCategory(OLAPNodeTypeEnum.MDX_STRING_CONSTANT) 
            && node2.isOfCategory(OLAPNodeTypeEnum.MDX_STRING_CONSTANT)
            && ((MDXComparisonOperator)node).getOperatorType() == MDXComparisonOperator.COMP_OP_EQ)
            comparesToFalse = true;
        return comparesToFalse;
    }
    
    /**
     * Operator types 3, 4 and 2 give false when both sides are the same expression; all other
     * operators give true.
     */
    private boolean comparesToFalse(IXQEQueryNode node) {
        boolean comparesToFalse = false;
        
        MDXComparisonOperator comparison = (MDXComparisonOperator)node;
        if (comparison.getOperatorType() == MDXComparisonOperator.COMP_OP_GT
            || comparison.getOperatorType() == MDXComparisonOperator.COMP_OP_LT
            || comparison.getOperatorType() == MDXComparisonOperator.COMP_OP_NEQ) {
            comparesToFalse = true;
        }
        return comparesToFalse;
    }    

}

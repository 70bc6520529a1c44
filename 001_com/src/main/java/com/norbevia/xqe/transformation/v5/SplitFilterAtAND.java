/*
 * Replaces a detail or summary filter whose expression is a tree of logical ANDs with one new
 * filter per non-AND operand, and then removes the original filter. apply passes the filter's
 * first child to decomposeFilter, which recurses through nested AND nodes. Each leaf is
 * deep-copied into a fresh filter of the same kind, which takes the original's content and is
 * added under the original's parent. For example, A AND (B AND C) yields three filters holding A,
 * B and C. passesNodeCondition admits a filter only when it holds an AND outside any case
 * expression, and it rejects detail filters that have aggregates and postAutoAggregation false.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilter;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**This transformation splits filter at AND level and generate the new V5Filters which will be converted to
 * RelationalQueryPlans and can be optimified separately*/
public class SplitFilterAtAND extends Transformation {
    /** Constructor. */
    public SplitFilterAtAND() {
        mName = "SplitFilterAtAND.";
        mPassNumbers = new int[] {11};
        mTypes = new int[] {V5NodeTypeEnum.DETAILFILTER, V5NodeTypeEnum.SUMMARYFILTER};
        // Runs only in the initial iteration, so the split filters are not split again in later
        // iterations.
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
    }
    
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        IXQEQueryNode topExpression = node.getChild(0); 
        decomposeFilter(environment,topExpression,node);    
        // The original is detached only after all replacement filters have been added to its
        // parent.
        node.detach();
    }

    private boolean decomposeFilter(PlanningEnvironment environment, IXQEQueryNode expressionNode, 
        IXQEQueryNode originalFilterNode) {
        boolean isDecomposed = false;
        // Only an AND logical expression is descended into; OR and any other expression are kept
        // whole as one operand.
        if (expressionNode.getType() != V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION && expressionNode.getType() == V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP
                && ((V5LogicalExpression)expressionNode).getSubType() == V5LogicalExpression.SUBTYPE_AND){
            isDecomposed = true;
            // process each child 
            for (IXQEQueryNode child : expressionNode.getChildren()) {
                // Recursion flattens nested ANDs, so (A AND B) AND C also gives three filters.
                decomposeFilter(environment,child,originalFilterNode);
            }
        }
        
        // generate new expression
        if (!isDecomposed) {
            if (originalFilterNode.getType() == V5NodeTypeEnum.DETAILFILTER) {
                V5DetailFilter newV5Filter = (V5DetailFilter)environment.getNodeFactory()
                    .createNode(V5NodeTypeEnum.DETAILFILTER);
                // Tags each generated filter so later steps can tell it came from this split.
                newV5Filter.setPropertyValue("splitFilterAtAND", true);
                // The original filter's content is copied before the cloned expression is added as
                // the new filter's child.
                originalFilterNode.copyContentTo(environment.getNodeFactory(),newV5Filter);
                originalFilterNode.getParent().addChild(newV5Filter);
                IXQEQueryNode clonedExpr = environment.getNodeFactory().deepCopyNode(expressionNode);
                newV5Filter.addChild(clonedExpr);
            } else {
                V5SummaryFilter newV5Filter = (V5SummaryFilter)environment.getNodeFactory()
                    .createNode(V5NodeTypeEnum.SUMMARYFILTER);
                newV5Filter.setPropertyValue("splitFilterAtAND", true);
                originalFilterNode.copyContentTo(environment.getNodeFactory(),newV5Filter);
                originalFilterNode.getParent().addChild(newV5Filter);
                IXQEQueryNode clonedExpr = environment.getNodeFactory().deepCopyNode(expressionNode);
                newV5Filter.addChild(clonedExpr);
                // Summary filters also carry a level child, and only the first level found is
                // copied onto every new filter.
                IXQEQueryNode[] levels = originalFilterNode.getChildrenOfType(V5NodeTypeEnum.SUMMARYFILTERLEVEL);
                if (levels.length > 0){
                    newV5Filter.addChild(environment.getNodeFactory().deepCopyNode(levels[0]));
                }
            }
        }
        return isDecomposed;    
    }
    
    private boolean nodeContainsAND(IXQEQueryNode node) {
        boolean containsAND = false;
        IXQEQueryNode[] logicalExps = 
            node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP, true);
        
        for (IXQEQueryNode logicalExp : logicalExps) {
            // An AND nested inside a case expression does not count, because such an AND is not a
            // filter-level conjunction.
            if (((V5LogicalExpression)logicalExp).getSubType() == V5LogicalExpression.SUBTYPE_AND
                && logicalExp.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_CASE_EXP)==null) {
                containsAND = true;
            }
        }
        
        return containsAND;
    }

    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        if (!nodeContainsAND(node)) {
            traceQueryCondition(false, "Filter does not contain a logical AND.", environment.getTrace());
            return false;
        }
        
        // Detail filters with postAutoAggregation false that contain aggregates are kept whole and
        // not split.
        if (node instanceof V5DetailFilter && !((V5DetailFilter)node).getPostAutoAggregation()) {
            if (RQPUtilities.hasAggregateInExpression(node)) {
                traceQueryCondition(false, "Detail filter with postAutoAggregation=false has aggregates in its expression.", environment.getTrace());
                return false;
            }
        }

        return true;
    }
}

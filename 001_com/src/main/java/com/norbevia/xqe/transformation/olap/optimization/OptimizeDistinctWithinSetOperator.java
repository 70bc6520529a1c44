/*
 * Removes an MDXDistinct that is the first operand of an Intersect or Except by folding the
 * distinctness into that parent. The condition checks the parent's type and the node's position,
 * and apply clears the parent's all flag before extracting the distinct node.
 */
package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXExcept;
import com.norbevia.xqe.ast.olap.MDXIntersect;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public final class OptimizeDistinctWithinSetOperator extends Transformation {
    
    public OptimizeDistinctWithinSetOperator() {
        mName = "Remove the disctinct over the set expression when it can be pushed as part of the parent expression.";
        mPassNumbers = new int[] {41};
        // MDXDistinct
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_DISTINCT};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env) {
        IXQEQueryNode set = node.getParent();
        
        // Only Intersect and Except parents are handled, matching the types that
        // passesNodeCondition accepts, so one of these branches always runs.
        if(set.getType() == OLAPNodeTypeEnum.MDX_INTERSECT){
            ((MDXIntersect)set).setAll(false);
        }else if(set.getType() == OLAPNodeTypeEnum.MDX_EXCEPT){
            ((MDXExcept)set).setAll(false);
        }
        
        // Exclude the node in the tree
        node.extract();
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {
        XQETrace trace = env.getTrace();
        
        if(!node.validateChildCategories()){
            traceNodeCondition(false, "The child node of the MDXDistinct node is invalid.", trace);
            return false;
        }
        int parentNodeType = node.getParent().getType();

        if((parentNodeType != OLAPNodeTypeEnum.MDX_INTERSECT) && (parentNodeType != OLAPNodeTypeEnum.MDX_EXCEPT)){
            traceNodeCondition(false, "The MDXDistinct operand is not within an MDXUnion/Intersect/Except expression.", trace);
            return false;
        }else if(node.getParent().getChild(0) != node){
            traceNodeCondition(false, "The MDXDistinct operand is not the first operands of an MDXUnion/Intersect/Except expression.", trace);
            return false;
        }else{
            traceNodeCondition(true, "The MDXDistinct operand is an MDXUnion/Intersect/Except expression" +
                    "that projects duplicates.", trace);
            return true;
        }
    }
}

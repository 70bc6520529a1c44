/*
 * Removes an MDXDistinct node in pass 41 when one of its operands makes it redundant or can take
 * over its work. passesNodeCondition accepts the node when any child is an MDXSet that reports no
 * duplicates, or is a Generate, Intersect or Except whose all flag is set. apply then turns that
 * flag off on every Generate, Intersect and Except child and extracts the distinct node from the
 * tree. For example, Distinct over an Intersect with all set becomes that Intersect with all
 * cleared.
 */
package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXExcept;
import com.norbevia.xqe.ast.olap.MDXGenerate;
import com.norbevia.xqe.ast.olap.MDXIntersect;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public final class OptimizeDistinctOnSetOperator extends Transformation {
    
    public OptimizeDistinctOnSetOperator() {
        mName = "Optimize Distinct On Set Operator.";
        mPassNumbers = new int[] {41};
        // MDXDistinct
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_DISTINCT};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env) {
        IXQEQueryNode parentNode = node;
        IXQEQueryNode set;
        
        // Every child is visited, not only the one that met the condition, so each set operator
        // child loses its all flag; MDXSet children are left unchanged.
        for(int idx = 0; idx < parentNode.getNumberChildren(); idx++){
            set = parentNode.getChild(idx);
            if(set.getType() == OLAPNodeTypeEnum.MDX_GENERATE){
                ((MDXGenerate)set).setAll(false);
            }else if(set.getType() == OLAPNodeTypeEnum.MDX_INTERSECT){
                ((MDXIntersect)set).setAll(false);
            }else if(set.getType() == OLAPNodeTypeEnum.MDX_EXCEPT){
                ((MDXExcept)set).setAll(false);
            }
        }
        node.extract();
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {
        XQETrace trace = env.getTrace();
        
        // Invalid child categories are traced and rejected here rather than thrown.
        if(!node.validateChildCategories()){
            traceNodeCondition(false, "The child node of the MDXDistinct node is invalid.", trace);
            return false;
        }

        boolean status = false;
        IXQEQueryNode set;
        for(int idx = 0; idx < node.getNumberChildren(); idx++){
            set = node.getChild(idx);
            // status is assigned only for the four handled types, so any other child type leaves
            // it false, since a true value returns at once.
            if(set.getType() == OLAPNodeTypeEnum.MDX_SET){
                status = !((MDXSet)set).projectsDuplicates();
            }else if(set.getType() == OLAPNodeTypeEnum.MDX_GENERATE){
                status = ((MDXGenerate)set).getAll();
            }else if(set.getType() == OLAPNodeTypeEnum.MDX_INTERSECT){
                status = ((MDXIntersect)set).getAll();
            }else if(set.getType() == OLAPNodeTypeEnum.MDX_EXCEPT){
                status = ((MDXExcept)set).getAll();
            }
            if(status){
                traceNodeCondition(true, "The MDXDistinct operand is an MDXSet/Generate/Intersect/Except expression" +
                        "that projects duplicates.", trace);
                return true;
            }
        }
        traceNodeCondition(false, "The MDXDistinct operand is not an MDXSet/Generate/Intersect/Except expression " +
                "that projects duplicates.", trace);
        return false;
    }
}

/*
 * Deletes single-formula-specification nodes during pass 1 by extracting each one from the plan
 * tree. The node condition always returns true and only records a trace entry. As a result, every
 * node of that type the engine offers in that pass is removed.
 */
package com.norbevia.xqe.transformation.mdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.mdx.parser.MDXNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;

public class RemoveSingleFormulaSpecification extends Transformation{
    
    public RemoveSingleFormulaSpecification(){
        mName = "Removes an ASTSingleFormulaSpecification node from the plan tree.";
        mPassNumbers = new int[] {MDXTransformationLibrary.GENERATE_RUNTREE_NODES_PASS_NUMBER};
        mTypes = new int[] {MDXNodeTypeEnum.SINGLEFORMULASPECIFICATION};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment planEnv){
        node.extract();
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planEnv){
       traceQueryCondition(true, "RemoveSingleFormulaSpecification applied.", planEnv.getTrace());
        return true;
    }

}

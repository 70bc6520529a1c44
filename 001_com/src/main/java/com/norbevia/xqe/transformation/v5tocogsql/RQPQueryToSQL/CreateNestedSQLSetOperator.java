package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Folds a set operator with three or more operands into a binary one. Each pass nests all but the
 * last leg, for example A,B,C,D becomes ((A,B),C),D over repeated passes.
 */
public class CreateNestedSQLSetOperator extends RQPTransformation {
	public CreateNestedSQLSetOperator() {
		mName = "RQP Create Nested SQLSetOperator for 3 or more legs";
		mPassNumbers = new int[] { 59 };
		mTypes = new int[] { SQLNodeTypeEnum.SQLSETOPERATOR };
		// Unlimited iterations let the copied operator, still holding more than two legs, be split
		// again.
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
	}
	
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env) {
		// Create copy node which will be the nested set operator
		IXQEQueryNode nestedSetOperator = env.getNodeFactory().copyNode(node);
		
		// Detach the last child
		int nChildren = node.getNumberChildren();
		IXQEQueryNode lastChild = node.detachChild(nChildren-1);

		// move all other children to the nested set operator and add nested set operator as first child
		IXQEQueryNode[] otherChildren = node.getChildren();
		node.detachChildren();
		// The copy keeps the original operator's kind and properties, so every level applies the
		// same set operation.
		nestedSetOperator.addChildren(otherChildren, 0);
		node.addChild(nestedSetOperator);
		
		// set last child as second child
		node.addChild(lastChild);
	}
	
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
    	IXQEQueryNode[] children = node.getChildren();
    	
    	// Two legs or fewer is already binary; this is also what stops the repeated passes.
    	if (children.length<=2){
        	return false;
        }
        return true;
    }

}

/*
 * Copies the name of each MA plain property node onto every collection of its parent MA query,
 * then detaches the node. This runs in the lowest pass and has no condition.
 */
package com.norbevia.xqe.transformation.ma;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.ma.MAQuery;
import com.norbevia.xqe.ast.maExp.MACollection;
import com.norbevia.xqe.ast.maExp.MAPlainProperty;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

public class PropagatePlainProperties extends Transformation {

	public PropagatePlainProperties() {
		mName = "Propagate plain properties among collections.";
		// Runs in pass 0, alongside PropagateProperties.
		mPassNumbers = new int[] { MATransformationLibrary.LOWEST_PASS_NUMBER };
		// node type of MA plain properties
		mTypes = new int[] { MANodeTypeEnum.MA_PLAIN_PROPERTY };
	}

	/**
	 * Unconditional: each plain property node matched by type is always applied. The true result
	 * is also traced.
	 */
	public boolean passesNodeCondition(IXQEQueryNode node, 
			PlanningEnvironment planningEnvironment) {
		XQETrace trace = planningEnvironment.getTrace();
		traceNodeCondition(true,
				"The MA plain property is propagated.", trace);
		return true;
	}

	public void apply(IXQEQueryNode node, PlanningEnvironment planningEnvironment) {
		MAPlainProperty property = (MAPlainProperty) node;
		// Assumes a plain property's parent is an MAQuery. Any other parent fails the cast.
		MAQuery maQuery = (MAQuery) node.getParent();
		List<MACollection> collections = maQuery.getCollectionList();
		// No collection filter: a query with three collections gets the name added three times,
		// once per collection.
		for(MACollection collection: collections) {
			collection.addProperty(property.getName());
		}
		// Detaching removes the node from the tree, so the name lives on only in the collections.
		// With an empty collection list, the name is lost.
		property.detach();
	}
}

/*
 * Copies an MA collection property's name onto the one collection its getCollection value names,
 * then detaches the property node. This runs in pass 0 with no condition, beside
 * PropagatePlainProperties.
 */
package com.norbevia.xqe.transformation.ma;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.ma.MAQuery;
import com.norbevia.xqe.ast.maExp.MACollection;
import com.norbevia.xqe.ast.maExp.MAProperty;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

public class PropagateProperties extends Transformation {

	public PropagateProperties() {
		mName = "Propagate collection properties.";
		mPassNumbers = new int[] { MATransformationLibrary.LOWEST_PASS_NUMBER };
		// node type of MA collection properties
		mTypes = new int[] { MANodeTypeEnum.MA_PROPERTY };
	}

	/**
	 * Always true, so every MA_PROPERTY node is applied. The decision is traced.
	 */
	public boolean passesNodeCondition(IXQEQueryNode node, 
			PlanningEnvironment planningEnvironment) {
		XQETrace trace = planningEnvironment.getTrace();
		traceNodeCondition(true,
				"The collection property is propagated.", trace);
		return true;
	}

	public void apply(IXQEQueryNode node, PlanningEnvironment planningEnvironment) {
		MAProperty property = (MAProperty) node;
		// Expects the property to be a direct child of an MAQuery. Any other parent fails the
		// cast.
		MAQuery maQuery = (MAQuery) node.getParent();
		List<MACollection> collections = maQuery.getCollectionList();
		String collectionName = property.getCollection();
		// Matches collections by exact, case-sensitive name. Only the first match gets the
		// property, because of the break.
		for(MACollection collection: collections) {
			if (collection.getName().equals(collectionName)) {
				collection.addProperty(property.getName());
				break;
			}
		}
		// Detaches even when no collection matched, which silently drops the property.
		property.detach();
	}
}

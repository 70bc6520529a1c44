/*
 * Runs in pass 6 on query sets flagged "injectForReport" and binds two-part identifiers in
 * ordinary queries to data items of the flagged queries. A first loop collects every flagged query
 * by name and marks it, and all its data items, as referenced. A second loop walks each unflagged
 * query, gathers all its multi-part identifiers and hands them to
 * FinalizeReportNode.bindMultiPart. That call replaces each name of the form "query.item" with a
 * bound data-item reference.
 */
package com.norbevia.xqe.transformation.report;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BindMultiPart extends Transformation {

	public BindMultiPart() {
		mName = "BindMultiPart";
		mPassNumbers = new int[] { 6 };
		mTypes = new int[] { V5NodeTypeEnum.QUERYSET };
		mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		// find all v5Query nodes
		node.removeProperty("injectForReport");
		IXQEQueryNode[] queries = node.getChildrenOfType(V5NodeTypeEnum.QUERY);
		HashMap<String, V5Query> srcQueries = new HashMap<String, V5Query>();
		for (IXQEQueryNode queryNode : queries) {
			V5Query query = (V5Query) queryNode;
			Boolean injected = (Boolean) query.getPropertyValue("injectForReport");
			// Flagged queries are keyed by name, so if two have the same name, the later one in
			// child order replaces the earlier.
			if (Boolean.TRUE.equals(injected)) {
				query.setIsReferenced();
				FinalizeReportNode.markDataItemReferenced(query);
				srcQueries.put(query.getV5QueryName(), query);
			}
		}

		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		// The map is complete before this loop runs, so an unflagged query can bind to a flagged
		// query that comes after it among the children.
		for (IXQEQueryNode queryNode : queries) {
			V5Query query = (V5Query) queryNode;
			Boolean injected = (Boolean) query.getPropertyValue("injectForReport");
			if (Boolean.TRUE.equals(injected)) {
				continue;
			}

			// now find all V5MultiPartIdentifier
			IXQEQueryNode[] multiParts = query.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, false);
			List<V5MultiPartIdentifier> partList = new ArrayList<V5MultiPartIdentifier>();
			for (IXQEQueryNode part : multiParts) {
				partList.add((V5MultiPartIdentifier) part);
			}
			// now bind them all
			FinalizeReportNode.bindMultiPart(srcQueries, partList, nodeFactory);
		}
	}

	/**
	 * Only a query set that carries the flag itself qualifies. apply removes that flag from the
	 * set first, so the same set does not pass this check again.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		Boolean injected = (Boolean) node.getPropertyValue("injectForReport");
		return Boolean.TRUE.equals(injected);
	}

}

/*
 * Adds error-cell rules to a decomposed, auto-summarized tabular query for group-body columns
 * whose values cannot be rolled up locally. passesQueryCondition rules out crosstab subqueries,
 * nodes without a query result definition, and queries that are not tabular, decomposed and
 * auto-summarized, then accepts when any referenced data item fails canAggregateLocally. apply
 * reuses or creates one V5ErrorCellListUpdate under the dataset. It appends one
 * XV5ErrorCellUpdateRule per failing column, addressed by edge ordinal, rowset id and column
 * position.
 */
package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5ErrorCellListUpdate;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.v5.listupdate.XV5ErrorCellUpdateRule;
import com.norbevia.xqe.runtree.v5.listupdate.XV5ListColumnValueSpec;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public class InsertErrorCellListUpdateDecorationUnknownAggregate extends
		Transformation {

	/**
	 * Read from the query with a default of false, so a query that never set it is not treated as
	 * decomposed.
	 */
	public static final String PROP_BOOLEAN_IS_DECOMPOSED = "isDecomposed";

	public InsertErrorCellListUpdateDecorationUnknownAggregate() {
		mName = "Insert Error Cell for data items with unknown aggregate.";
		mPassNumbers = new int[] { 0 };
		mTypes = new int[] { V5NodeTypeEnum.GROUPBODY };
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

		IXQENodeFactory nodeFactory = environment.getNodeFactory();

		// get RowSet
		RSAPIEdgeRowset rowset = (RSAPIEdgeRowset) node.getParent()
				.getPropertyValue("RSAPIEdgeRowset");

		// get the query and corresponding query result definition of the node
		V5QueryResultDefinition qrd = (V5QueryResultDefinition) node
				.getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
		V5Query v5Query = qrd.getV5Query();

		RSAPIDataset rsapiDataset = (RSAPIDataset) qrd
				.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
		V5ErrorCellListUpdate listUpdateNode = null;

		// The first existing error-cell list update node under the dataset is reused, so rules
		// from several group bodies and transformations collect in one node; a new node is created
		// and attached only when none exists.
		int nodeLocalProcessingType = LocalProcessingNodeTypeEnum.V5_RESULT_ERROR_CELL_LIST_UPDATE;
		IXQEQueryNode[] nodeListUpdate = rsapiDataset.getDescendantsOfType(
				nodeLocalProcessingType, false);
		if (nodeListUpdate.length == 0) {
			listUpdateNode = (V5ErrorCellListUpdate) nodeFactory
					.createNode(LocalProcessingNodeTypeEnum.V5_RESULT_ERROR_CELL_LIST_UPDATE);
			rsapiDataset.addChild(listUpdateNode);
		} else {
			listUpdateNode = (V5ErrorCellListUpdate) nodeListUpdate[0];
		}

		// The loop index over these children becomes the column index in each value spec, so it
		// must match the order of the rowset's columns.
		IXQEQueryNode[] refDIs = node
				.getChildrenOfType(V5NodeTypeEnum.DATAITEMREF);

		int rowSetId = rowset.getRowsetId();
		int edgeOrdinal = rowset.getEdge().getPositionalOrdinal();

		String v5Name = "UnknownAggregate";

		// For each refDI, insert a cell update rule if the query item is a
		// calculation using unknown aggregate.
		for (int i = 0; i < refDIs.length; i++) {

			V5DataItemRef ref = (V5DataItemRef) refDIs[i];
			V5DataItem item = v5Query.getV5Selection().getDataItemByRefName(
					ref.getDataItemRefProperty());

			// For example, an item with rollup "calculated" whose first child is a bound data item
			// reference fails the test and gets a rule; a "total" item gets none.
			if (!canAggregateLocally(item)) {
				XV5ListColumnValueSpec nodeCellSpec = new XV5ListColumnValueSpec(
						edgeOrdinal, rowSetId, i, v5Name);
				XV5ErrorCellUpdateRule cellUpdateRule = new XV5ErrorCellUpdateRule(
						nodeCellSpec);
				listUpdateNode.addCellUpdateRule(cellUpdateRule);

				environment.getResponseMessageFolder()
						.appendPlanningResponseMessage(
								new ResponseMessage(
										1,
										ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
										XQEMessageKeys.WRN_ErrorCellForUnkownAggregate,
										item.getNameProperty()));

				// Tells the planner the tree changed after each rule is added.
				environment.setTreeHasBeenModified();

			}
		}

	}

	/**
	 * True unless the rollup aggregate is exactly the string "calculated" and the first child is a
	 * bound data item reference. For example, "count" gives true; "calculated" over a literal
	 * gives true; "calculated" over a bound reference gives false.
	 */
	private boolean canAggregateLocally(V5DataItem item) {
		return !item.getRollupAggregateProperty().equals("calculated")
				|| item.getChild(0).getType() != V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE;
	}

	@Override
	public boolean passesQueryCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		V5QuerySet qSet = (V5QuerySet) node
				.getAncestorOfType(V5NodeTypeEnum.QUERYSET);

		// Multidimensional subqueries are excluded before any query result definition is looked
		// up.
		if (qSet.isMultidimensionalSubquery()) {
			traceNodeCondition(false, "Crosstab subquery.", trace);
			return false;
		}

		V5QueryResultDefinition qrd = (V5QueryResultDefinition) node
				.getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);

		// Without a query result definition there is no query to inspect, so this check must come
		// before qrd is dereferenced.
		if (qrd == null) {
			traceNodeCondition(false, "Crosstab over relational set operation.",
					trace);
			return false;
		}

		V5Query v5Query = qrd.getV5Query();

		if (v5Query.isTabular() && v5Query.getBooleanPropertyValue(
				PROP_BOOLEAN_IS_DECOMPOSED, false)) {

			if (!v5Query.getV5Selection().getAutoSummary()) {
				traceQueryCondition(false, "Query is not auto summarized.",
						trace);
				return false;
			}

			IXQEQueryNode[] refDIs = node
					.getChildrenOfTypeOrdered(V5NodeTypeEnum.DATAITEMREF);

			// Stops at the first item that cannot be aggregated locally; one such column is enough
			// for apply to run.
			for (IXQEQueryNode current : refDIs) {
				V5DataItemRef ref = (V5DataItemRef) current;
				V5DataItem item = v5Query.getV5Selection()
						.getDataItemByRefName(ref.getDataItemRefProperty());

				if (!canAggregateLocally(item)) {
					traceQueryCondition(true, "Unknow aggregation within auto summarized query cannot be calculated locally.", trace);
					return true;
				}
					
			}
			
			traceQueryCondition(false, "All aggregations can be done locally.", trace);
			return false;

		} else {

			traceNodeCondition(
					false,
					"This node is not within a decomposed relational query over olap.",
					trace);
			return false;
		}

	}

}

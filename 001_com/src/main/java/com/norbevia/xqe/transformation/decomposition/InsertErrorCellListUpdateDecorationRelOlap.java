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
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.v5.listupdate.XV5ErrorCellUpdateRule;
import com.norbevia.xqe.runtree.v5.listupdate.XV5ListColumnValueSpec;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.util.V5QueryTypeCheck;
import com.norbevia.xqe.transformation.v5exptomdxexp.binding.ReplaceProjectedPropertyBoundMultiPartIdentifier;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Planning transformation that attaches error-cell update rules to list summary columns when the
 * summary value cannot be rolled up locally in a decomposed relational query.
 */
public class InsertErrorCellListUpdateDecorationRelOlap extends
		Transformation {
	public static final String PROP_BOOLEAN_IS_DECOMPOSED = "isDecomposed";

	public InsertErrorCellListUpdateDecorationRelOlap() {
		mName = "Insert Error Cell in List summaries."; //$NON-NLS-1$
		mPassNumbers = new int[] { 0 };
		mTypes = new int[] { V5NodeTypeEnum.GROUPHEADER, V5NodeTypeEnum.GROUPFOOTER };
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		// get RowSet
		RSAPIEdgeRowset rowset = (RSAPIEdgeRowset) node
				.getPropertyValue("RSAPIEdgeRowset");

		// get the query and corresponding query result definition of the node
		V5QueryResultDefinition queryResultDefinition = (V5QueryResultDefinition) node
				.getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
		String refQuery = queryResultDefinition.getRefQueryProperty();
		V5QuerySet v5QuerySet = (V5QuerySet) node
				.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
		V5Query v5Query = v5QuerySet.getV5Query(refQuery);
		RSAPIDataset rsapiDataset = (RSAPIDataset) node
				.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
		IXQEQueryNode[] v5DataItemRefs = node.getChildren();

		for (int idx = 0; idx < v5DataItemRefs.length; idx++) {
			// get the dataItem of the V5DataItemRef and its child
			V5DataItemRef v5DataItemRef = (V5DataItemRef) v5DataItemRefs[idx];

			V5DataItem v5DataItem = v5Query.getV5Selection()
					.getDataItemByRefName(
							v5DataItemRef.getDataItemRefProperty());

			V5RollupAggregateEnum rollupAggregate = V5RollupAggregateEnum
					.valueOfV5String(v5DataItem.getRollupAggregateProperty());
			IXQEQueryNode v5DataItemChild = v5DataItem.getChild(0);

			// if we have calculated rollup aggregate, someone may have set the
			// rollup aggregate on the child tabular - if so use that instead.
			if (v5DataItemChild.getType() == V5NodeTypeEnum.DATAITEM) {
				// A CALCULATED rollup defers to the nested tabular data item's own rollup when it
				// has one, since that value may be more specific.
				if (rollupAggregate == V5RollupAggregateEnum.CALCULATED) {
					V5DataItem tabularItem = ((V5DataItem) v5DataItemChild);
					rollupAggregate = V5RollupAggregateEnum
							.valueOfV5String(tabularItem
									.getRollupAggregateProperty());
				}
			}
			IXQEQueryNode valueExpression = null;
			// Types 201014 and 201026 are used as the value expression directly. A bound data item
			// reference is followed to the referenced item's first child. Anything else is
			// unwrapped one level.
			if (v5DataItemChild.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP) {
				valueExpression = v5DataItemChild;
			} else if (v5DataItemChild.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE) {
				V5BoundDataItemReference v5BoundDataItemRef = (V5BoundDataItemReference) v5DataItemChild;
				V5DataItem diOriginal = v5BoundDataItemRef.getRefDataItem();
				valueExpression = diOriginal.getChild(0);
			} else if (v5DataItemChild.getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE) {
				valueExpression = v5DataItemChild;
			} else {
				v5DataItemChild = v5DataItemChild.getChild(0);
				if (v5DataItemChild.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE) {
					V5BoundDataItemReference v5BoundDataItemRef = (V5BoundDataItemReference) v5DataItemChild;

					V5DataItem diOriginal = v5BoundDataItemRef
							.getRefDataItem();
					valueExpression = diOriginal.getChild(0);
				} else {
					valueExpression = v5DataItemChild;
				}
			}

			// there are two scenarios where we need to set the decoration rule
			// 1. when query is subtotal and rollup aggregate is none
			// 2. when only measures are projected and rollup aggregate is count
			// or calculated and expression has measures
			if (isErrorCellRequired(valueExpression, rollupAggregate)) {
				V5ErrorCellListUpdate listUpdateNode = null;
				// All rules share a single list-update node under the dataset; the first one found
				// is reused and one is created only when none exists yet.
				int descendentType = LocalProcessingNodeTypeEnum.V5_RESULT_ERROR_CELL_LIST_UPDATE;
				IXQEQueryNode[] nodeListUpdate = rsapiDataset
						.getDescendantsOfType(descendentType, false);
				if (nodeListUpdate.length == 0) {

					listUpdateNode = (V5ErrorCellListUpdate) nodeFactory
							.createNode(LocalProcessingNodeTypeEnum.V5_RESULT_ERROR_CELL_LIST_UPDATE);

					// TODO: Check is rel over olap?
					if (queryResultDefinition != null
							&& V5QueryTypeCheck
									.isRelationalQuery(queryResultDefinition)) {
						rsapiDataset.addChild(listUpdateNode);
					} else {
						throw new XQERuntimeException(
								XQEMessageKeys.PLN_InvalidChildNode,
								"InsertErrorCellListUpdateDecorationRelOlap");
					}
				} else {
					listUpdateNode = (V5ErrorCellListUpdate) nodeListUpdate[0];
				}

				// The flag is set only for rollup NONE, although the rule is also added for COUNT,
				// CALCULATED and set-expression cases.
				if (rollupAggregate == V5RollupAggregateEnum.NONE) {
					// If we have rollupAggregate none we need to set
					// this flag to ensure this node has the error cell value
					// without looking at child node value
					v5DataItem.setErrorCell();

				}
				int rowSetId = rowset.getRowsetId();
				int edgeOrdinal = rowset.getEdge().getPositionalOrdinal();

				// The rule name matches the marker property below, so a column added here is also
				// what passesNodeCondition later skips.
				String v5Name = "ProjectedSummaryWithRollupAggregateNone";
				XV5ListColumnValueSpec nodeCellSpec = new XV5ListColumnValueSpec(
						edgeOrdinal, rowSetId, idx, v5Name);
				XV5ErrorCellUpdateRule cellUpdateRule = new XV5ErrorCellUpdateRule(
						nodeCellSpec);
				listUpdateNode.addCellUpdateRule(cellUpdateRule);

				// V5DataItemRef is marked with property when
				// it is processed and we dont want to add
				// another error node corresponding to it.
				node
						.setPropertyValue(
								"ProjectedSummaryWithRollupAggregateNone",
								"true");

			}
		}

	}

	/**
	 * Returns true when the node is not yet marked, its query is flagged as decomposed, and at
	 * least one projected data item needs an error cell.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		boolean status = false;

		Object hasPropertySet = node
				.getPropertyValue("ProjectedSummaryWithRollupAggregateNone");

		if (hasPropertySet == null) {

			// get the query and corresponding query result definition of the
			// node
			V5QueryResultDefinition queryResultDefinition = (V5QueryResultDefinition) node
					.getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
			String refQuery = queryResultDefinition.getRefQueryProperty();
			V5QuerySet v5QuerySet = (V5QuerySet) node
					.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
			V5Query v5Query = v5QuerySet.getV5Query(refQuery);
			if (v5Query.getBooleanPropertyValue(
					InsertErrorCellListUpdateDecorationRelOlap.PROP_BOOLEAN_IS_DECOMPOSED,
					false)) {

				IXQEQueryNode[] v5DataItemRefs = node.getChildren();

				for (int idx = 0; idx < v5DataItemRefs.length; idx++) {
					// get the dataItem of the V5DataItemRef and its child
					V5DataItemRef v5DataItemRef = (V5DataItemRef) v5DataItemRefs[idx];

					V5DataItem v5DataItem = v5Query.getV5Selection()
							.getDataItemByRefName(
									v5DataItemRef.getDataItemRefProperty());

					V5RollupAggregateEnum rollupAggregate = V5RollupAggregateEnum
							.valueOfV5String(v5DataItem
									.getRollupAggregateProperty());
					IXQEQueryNode v5DataItemChild = v5DataItem.getChild(0);

					// if we have calculated rollup aggregate, someone may have
					// set the
					// rollup aggregate on the child tabular - if so use that
					// instead.
					if (v5DataItemChild.getType() == V5NodeTypeEnum.DATAITEM) {
						if (rollupAggregate == V5RollupAggregateEnum.CALCULATED) {
							V5DataItem tabularItem = ((V5DataItem) v5DataItemChild);
							rollupAggregate = V5RollupAggregateEnum
									.valueOfV5String(tabularItem
											.getRollupAggregateProperty());
						}
					}
					IXQEQueryNode valueExpression = null;
					if (v5DataItemChild.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP) {
						valueExpression = v5DataItemChild;
					} else if (v5DataItemChild.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE) {
						V5BoundDataItemReference v5BoundDataItemRef = (V5BoundDataItemReference) v5DataItemChild;
						V5DataItem diOriginal = v5BoundDataItemRef
								.getRefDataItem();
						valueExpression = diOriginal.getChild(0);
					} else if (v5DataItemChild.getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE) {
						valueExpression = v5DataItemChild;
					} else {
						// As in apply, a bound reference found one level down is followed to the
						// referenced item's first child.
						v5DataItemChild = v5DataItemChild.getChild(0);
						if (v5DataItemChild.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE) {
							V5BoundDataItemReference v5BoundDataItemRef = (V5BoundDataItemReference) v5DataItemChild;
							V5DataItem diOriginal = v5BoundDataItemRef
									.getRefDataItem();
							valueExpression = diOriginal.getChild(0);
						} else {
							valueExpression = v5DataItemChild;
						}
					}

					// there are two scenarios where we need to set the
					// decoration rule
					// 1. when query is subtotal and rollup aggregate is none
					// 2. when only measures are projected and rollup aggregate
					// is count
					// or calculated and expression has measures
					if (isErrorCellRequired(valueExpression, rollupAggregate)) {

						status = true;
						// Log the message that we will be adding footer or
						// header
						// summary decoration list update node
						final int aSeverity = 1;

						environment
								.getResponseMessageFolder()
								.appendPlanningResponseMessage(
										new ResponseMessage(
												aSeverity,
												ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
												XQEMessageKeys.WRN_ErrorCellForFooterOrHeaderSummaries));
						traceNodeCondition(
								true,
								"This node will insert decoration rule for forcing Error cell.", trace);//$NON-NLS-1$
						// One qualifying column is enough to run apply, which then checks every
						// column itself.
						break;
					} else {
						// This status is overwritten by every later column, so only a qualifying
						// column or the last one decides the result.
						status = false;
						traceNodeCondition(false,
								"Decoration node to force Error cell is not required.", trace);//$NON-NLS-1$
					}
				}
			} else {

				traceNodeCondition(
						false,
						"This node is not within a RELATIONAL query type (rel over olap).", trace);//$NON-NLS-1$
			}
			return status;

		}
		return status;
	}

	// if expression is a calculation, check to see if all items mark as measure
	private boolean isMeasureExpression(IXQEQueryNode valueExpression) {
		if (valueExpression.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)) {
			if (((V5SimpleNode) valueExpression).getHierarchyInfo()
					.projectsMeasures()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Decides whether a column's summary must be forced to an error cell. Property query items are
	 * exempt. Set expressions need it unless the rollup is COUNT or COUNT_DISTINCT. Otherwise it
	 * is needed for NONE, for CALCULATED over measures, and for COUNT over a numeric measure
	 * expression.
	 */
	private boolean isErrorCellRequired(IXQEQueryNode valueExpression,
			V5RollupAggregateEnum rollupAggregate) {

		// Run time property or variable
		if (valueExpression.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) {
			IMetadata metaData = ((V5BoundModelIdentifier) valueExpression)
					.getMetadata();
			if (metaData != null) {
				if (ReplaceProjectedPropertyBoundMultiPartIdentifier
						.isValidPropertyQueryItem(metaData)) {
					return false;
				}
			}
		}

		boolean errorCell = false;

		if (V5ExpressionCheck.isSetExpression(valueExpression)) {
			// set expression except count functions need error cell value
			if ((rollupAggregate != V5RollupAggregateEnum.COUNT)
					&& (rollupAggregate != V5RollupAggregateEnum.COUNT_DISTINCT)) {
				errorCell = true;
			}
		} else
		// If we have rollupAggregate none we need to set
		// this flag to ensure this node has the error cell value
		// without looking at child node value
		// so that rollup aggregates like count(convert date) are evaluated
		// correctly....
		if (rollupAggregate == V5RollupAggregateEnum.NONE
				|| (rollupAggregate == V5RollupAggregateEnum.CALCULATED && isMeasureExpression(valueExpression))

				|| ((rollupAggregate == V5RollupAggregateEnum.COUNT && V5ToCogMDXUtilities
						.isNumericValueExpression(valueExpression))
						&& isMeasureExpression(valueExpression))) {
			errorCell = true;
		}
		return errorCell;
	}
}

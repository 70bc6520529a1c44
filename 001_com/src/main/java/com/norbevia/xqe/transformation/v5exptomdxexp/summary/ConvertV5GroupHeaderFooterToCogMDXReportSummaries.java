package com.norbevia.xqe.transformation.v5exptomdxexp.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.CogMDXAggregate;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.CogMDXReportSummaryExpr;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.ResponseMessageFolder;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.v5exptomdxexp.handlingreplicas.RemoveReplicasFromGroupBodyHeaderFooter;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

public final class ConvertV5GroupHeaderFooterToCogMDXReportSummaries
		extends AbstractV5ToCogMDXTransformation {
	/**
	 * This transformation inserts a CogMDXReportSummary node as a sibling to
	 * the value set that owns the V5 group header or footer node. Each summary
	 * value of the header/footer becomes a tuple in the CogMDXReportSummary.
	 */
	public ConvertV5GroupHeaderFooterToCogMDXReportSummaries() {
		super();
		mName = "Convert V5 Group Header/Footer to Cog MDX Report Summary nodes as sibling to the related V5 Value Set."; //$NON-NLS-1
		// The transformation runs only in pass 3 and only on the two header/footer node types
		// below.
		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { V5NodeTypeEnum.GROUPHEADER,
				V5NodeTypeEnum.GROUPFOOTER };
	}

	/**
	 * Recursively build a filter to filter the detail data. Once a there is a
	 * measure reference or members reference from different hierarchies, then we
	 * will not build filter based on that member. The filter built is therefore
	 * less restrictive than the actual summary value calculation, but will
	 * cover all matched rows.
	 * @param origNode
	 *            The root node which we are going to generate the filter.
	 * @param nodeFactory
	 *            The main node factory.
	 * @return The filter of original detail data.
	 */
	private IXQEQueryNode buildDetailExpr(IXQEQueryNode origNode,
			IXQENodeFactory nodeFactory) {
		if (origNode == null) {
			return null;
		}
		// Summary, aggregate and header/footer nodes are never part of the detail filter;
		// returning null drops them from the rebuilt expression.
		if (origNode.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY
				|| origNode.getType() == V5NodeTypeEnum.GROUPHEADER
				|| origNode.getType() == V5NodeTypeEnum.GROUPFOOTER) {
			return null;
		}
		int[] types = { OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST,
				V5NodeTypeEnum.VALUESET };
		// Without any of these descendants, the original expression is copied as is.
		if (origNode.getDescendantsOfTypes(types, true).length == 0) {
			return nodeFactory.deepCopyNode(origNode);
		}
		IXQEQueryNode newNode = null;
		int start = 0;
		// If the root node's first child projects measures only, it is skipped.
		if (origNode.getType() == OLAPNodeTypeEnum.COGMDX_GROUP
				|| origNode.getType() == OLAPNodeTypeEnum.COGMDX_NEST
				|| origNode.getType() == V5NodeTypeEnum.VALUESET) {
			IXQEQueryNode child = origNode.getChild(0);
			if (child.getType() == OLAPNodeTypeEnum.TNODE_SORT) {
				child = child.getChild(0);
			}
			if (child.getType() == OLAPNodeTypeEnum.COGMDX_NEST) {
				return buildDetailExpr(child, nodeFactory);
			} else if (child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)) {
				MDXHierInfo minfo = ((AbstractMDXNode) child)
						.getHierarchyInfo();
				// If the hierarchy only contains measures, then we will attempt
				// to recurse the remaining children directly.
				if (minfo.projectsMeasures()) {
					// Starting at 1 skips the measures-only first child, and newNode stays null so
					// the first surviving child becomes the root instead of a copy of origNode.
					start = 1;
					if (origNode.getNumberChildren() == 1) {
						// Copy the whole node only when it is not nested
						// inside another node of type 1026.
						if (origNode
								.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_NEST) == null) {
							return nodeFactory.deepCopyNode(origNode);
						}
						return null;
					}
				}
			}
		}
		if (start != 1) {
			newNode = nodeFactory.copyNode(origNode);
		}
		// Children that yield null are dropped; with start == 1 the first non-null result is used
		// directly and later ones are added under it.
		for (int i = start; i < origNode.getNumberChildren(); i++) {
			IXQEQueryNode newChildNode = buildDetailExpr(origNode.getChild(i),
					nodeFactory);
			if (newChildNode != null) {
				if (newNode == null) {
					newNode = newChildNode;
				} else {
					newNode.addChild(newChildNode);
				}
			}
		}
		// If nothing could be built below the origNode then we will return null.
		if(newNode != null && newNode.getNumberChildren() > 0){
			return newNode;
		}
		return null;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		/*
		 * Generate one CogMDXReportSummary holding a tuple for each child of
		 * the V5GroupHeader/V5GroupFooter.
		 */
		if (node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_AGGREGATE) != null){
			node.getParent().detachChild(node);
			return;
		}
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		
		CogMDXReportSummary cogMDXRepSummary = (CogMDXReportSummary) nodeFactory
				.createNode(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY);
		
		RSAPIEdgeRowset rowset = (RSAPIEdgeRowset) node.getPropertyValue("RSAPIEdgeRowset");
		
		MDXQuery mdQuery = (MDXQuery) node
				.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		String refQuery = mdQuery.getRefQueryProperty();
		V5QuerySet v5QuerySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
		V5Query v5Query = v5QuerySet.getV5Query(refQuery);
		
		// The parent of the header/footer is the detail expression that the summary is bound to
		// and placed beside.
		IXQEQueryNode origDetailExpr = node.getParent();
		
		IXQEQueryNode detailExpr = buildDetailExpr(origDetailExpr, nodeFactory);
		
		IXQEQueryNode[] v5DataItemRefs = node.getChildren();
		for (int idx = 0; idx < v5DataItemRefs.length; idx++) {
			V5DataItemRef v5DataItemRef = (V5DataItemRef) (v5DataItemRefs[idx]);
			IXQEQueryNode mdxTuple = nodeFactory
					.createNode(OLAPNodeTypeEnum.MDX_TUPLE);
			CogMDXReportSummaryExpr cogMDXReportSummaryExpr = (CogMDXReportSummaryExpr) nodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR);
			mdxTuple.addChild(cogMDXReportSummaryExpr);
			
			// Get the solve order from refDataItem
			V5DataItem v5DataItem = v5Query.getV5Selection().getDataItemByRefName(v5DataItemRef.getDataItemRefProperty());
			Integer solveOrder = v5DataItem.getSolveOrderProperty();
			// A missing solve order defaults to 0, so setSolveOrder never receives null.
			if (solveOrder == null) {
				// If solveOrder of v5DataItem not set, set it to 0.
				solveOrder = XQEIntegerPool.getInteger(0);
			}
			cogMDXReportSummaryExpr.setSolveOrder(solveOrder);
			
			// v5DataItem is assumed to exist for every reference; a missing name would cause a
			// NullPointerException here.
			V5RollupAggregateEnum rollupAggregate = V5RollupAggregateEnum.valueOfV5String(v5DataItem.getRollupAggregateProperty());

			if(detailExpr != null){
				// Clone a copy from the raw detail expression first.
				IXQEQueryNode context = nodeFactory.deepCopyNode(detailExpr);
				// If we have a nonMeasure projected, then we will use the count
				// mdx function and put the cloned context directly into it.
				if ((rollupAggregate == V5RollupAggregateEnum.COUNT || rollupAggregate == V5RollupAggregateEnum.COUNT_DISTINCT)
						&& v5DataItemRef.getPropertyValue("CountOnProjectedNonMeasureColumn") != null) {
					IXQEQueryNode mdxCount = null;
					mdxCount = nodeFactory
							.createNode(OLAPNodeTypeEnum.MDX_COUNT);
					ICube cube = mdQuery.getMDXFrom().getCube();
					// With null suppression, and facts in the cube, count over
					// the original detail expression instead of the trimmed one.
					if (mdQuery.isSuppressNulls()
							&& (!(cube instanceof CubeWrapper) || ((CubeWrapper) cube)
									.containsNonDefaultMeasure())) {
						// Exclude empty tuples from the count.
						((MDXCount)mdxCount).setIncludeEmpty(false);
						context = nodeFactory.deepCopyNode(origDetailExpr);
					}
					cogMDXReportSummaryExpr.addChild(mdxCount);
					((MDXCount) mdxCount).setIsWithinDetailCalc(true);
					mdxCount.addChild(context);
					// Pass the CountOnProjectedNonMeasureColumn marker on to the count node.
					mdxCount.setPropertyValue("CountOnProjectedNonMeasureColumn",
							v5DataItemRef
									.getPropertyValue("CountOnProjectedNonMeasureColumn"));
				} else {
					// This branch needs at least one child in context; detailExpr is non-null only
					// when it has children, so getChild(0) is present.
					if (v5DataItemRef.getChild(0).getType() == OLAPNodeTypeEnum.COGMDX_PROPERTIES 
				 		&& (context.getChild(0).getType() == OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY)
						&& (rollupAggregate == V5RollupAggregateEnum.COUNT || rollupAggregate == V5RollupAggregateEnum.COUNT_DISTINCT)) {
						// Counting directly over the context needs no value expression.
						IXQEQueryNode mdxCount = null;
						mdxCount = nodeFactory
								.createNode(OLAPNodeTypeEnum.MDX_COUNT);
						((MDXCount)mdxCount).setIsWithinDetailCalc(true);
						cogMDXReportSummaryExpr.addChild(mdxCount);
						mdxCount.addChild(context);
					} else {
						CogMDXAggregate cogAggregate = null;
						cogAggregate = (CogMDXAggregate) nodeFactory
								.createNode(OLAPNodeTypeEnum.COGMDX_AGGREGATE);
						cogMDXReportSummaryExpr.addChild(cogAggregate);
						cogAggregate.addChild(context);
						AbstractMDXNode valueExpr = generateValueExpression(v5DataItemRef, rollupAggregate, mdQuery, environment);
						cogAggregate.setIsWithinDetailCalc(true);
						cogAggregate.addChild(valueExpr);
					}
				}
			}else{
				// Without a detail expression there is no set to count over, so COUNT and
				// COUNT_DISTINCT cannot be expressed and are rejected.
				if(rollupAggregate == V5RollupAggregateEnum.COUNT || rollupAggregate == V5RollupAggregateEnum.COUNT_DISTINCT){
					throw new XQERuntimeException(
							XQEMessageKeys.PLN_UnsupportedAggregationNonMeasureDataItem,
							rollupAggregate.getName(), v5DataItemRef
									.getPropertyValue("refDataItem") //$NON-NLS-1$ 
									.toString());
				}else{
					AbstractMDXNode valueExpr = generateValueExpression(v5DataItemRef, rollupAggregate, mdQuery, environment);
					cogMDXReportSummaryExpr.addChild(valueExpr);
				}
			}
		
			cogMDXRepSummary.addChild(mdxTuple);
			// The summary keeps only one RSAPI data item; each pass overwrites it, so the last
			// header/footer child wins. The rowset is the same on every pass.
			RSAPIDataItem rsapiRefDataItem = (RSAPIDataItem) v5DataItemRefs[idx].getPropertyValue("RSAPIRefDataItem");
			cogMDXRepSummary.setRSAPIDataItem(rsapiRefDataItem);
			cogMDXRepSummary.setRSAPIEdgeRowset(rowset);
			
		}

		// bind the summary values to the detail expression and all the
		// headers/footers included
		cogMDXRepSummary.bindSummaryToDetailExpr(node.getParent());

		// Type 101053 places the summary before the detail expression; every other accepted type
		// places it after.
		if (node.getType() == V5NodeTypeEnum.GROUPHEADER) {
			// add the summary node before the detail expr node
			node.getParent().getParent()
					.addChildBeforeNode(cogMDXRepSummary, node.getParent());
		}
		else {
			// add the summary node after the detail expr node
			node.getParent().getParent()
					.addChildAfterNode(cogMDXRepSummary, node.getParent());
		}
		
		// Detach the group Header/Footer.
		node.detach();
	}

	private AbstractMDXNode generateValueExpression(V5DataItemRef v5DataItemRef, V5RollupAggregateEnum rollupAggregate, 
			MDXQuery mdQuery, PlanningEnvironment environment) {
		AbstractMDXNode valueExpression = (AbstractMDXNode) v5DataItemRef.getChild(0);
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		boolean isMeasure = false;
		if (valueExpression.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER) {
			isMeasure = ((BaseMember) valueExpression).isMeasure();
		}		
		// Check value Expression to calculate summary
		if (rollupAggregate != V5RollupAggregateEnum.NONE
				&& rollupAggregate != V5RollupAggregateEnum.UNDEFINED
				&& rollupAggregate != V5RollupAggregateEnum.COUNT_DISTINCT
				&& (V5ToCogMDXUtilities.isCoercableToNumericValueExpression(valueExpression) || isMeasure)
				|| (rollupAggregate == V5RollupAggregateEnum.COUNT && V5ToCogMDXUtilities
						.isCoercableToValueExpression(valueExpression))) { // calculate the summary
			// The copy keeps coercion from changing the child that still belongs to the data item
			// reference.
			valueExpression = (AbstractMDXNode) nodeFactory.deepCopyNode(valueExpression);
			valueExpression = MDXBuilder.coerceToValueExpression(valueExpression, nodeFactory);
		}
		else {
			// Every other case uses a "_RSNONE" calculated measure with the constant 1 as a
			// placeholder value, and the rollup is reported and reset to NONE.
			AbstractMDXNode anyValue = MDXBuilder.buildMDXNumericConstant(nodeFactory,1);
			MDXCalculatedMemberReference mdxCalcMemberRef = MDXBuilder.buildMDXCalculatedMemberReference(nodeFactory,
					mdQuery, mdQuery.getMeasuresHierarchy(), "_RSNONE", anyValue, 0);
			mdxCalcMemberRef.setIsReportSumary();
			valueExpression = MDXBuilder.coerceToNumericValueExpression(mdxCalcMemberRef,nodeFactory);
			// COUNT_DISTINCT reaches this branch only because the first condition excludes it.
			if (rollupAggregate == V5RollupAggregateEnum.COUNT_DISTINCT) {
				ResponseMessageFolder messageFolder = environment
						.getResponseMessageFolder();
				messageFolder
						.appendPlanningResponseMessage(new ResponseMessage(
								1,
								ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
								XQEMessageKeys.PLN_UnsupportedAggregateAttribute,
								rollupAggregate.getName(),
								(String) v5DataItemRef
										.getPropertyValue("refDataItem"))); //$NON-NLS-1$
				rollupAggregate = V5RollupAggregateEnum.NONE;
			} else if (rollupAggregate != V5RollupAggregateEnum.NONE
					&& rollupAggregate != V5RollupAggregateEnum.UNDEFINED) {
				ResponseMessageFolder messageFolder = environment
						.getResponseMessageFolder();
				messageFolder
						.appendPlanningResponseMessage(new ResponseMessage(
								1,
								ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
								XQEMessageKeys.PLN_UnsupportedAggregationNonMeasureDataItem,
								rollupAggregate.getName(),
								(String) v5DataItemRef
										.getPropertyValue("refDataItem"))); //$NON-NLS-1$
				rollupAggregate = V5RollupAggregateEnum.NONE;
			} else {
				ResponseMessageFolder messageFolder = environment
						.getResponseMessageFolder();
				messageFolder
						.appendPlanningResponseMessage(new ResponseMessage(
								1,
								ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
								XQEMessageKeys.PLN_AggregationTypeNone,
								rollupAggregate.getName(),
								(String) v5DataItemRef
										.getPropertyValue("refDataItem"))); //$NON-NLS-1$
			}	
		}
		// Set the value expression of the current cog aggregate with the rollupAggregate.
		valueExpression.setRollupAggregate(rollupAggregate);
		return valueExpression;
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();

		/*
		 * Don't apply if the RemoveReplicasFromGroupBodyHeaderFooter should be
		 * applied first.
		 */
		if (RemoveReplicasFromGroupBodyHeaderFooter.queryCondition(node,
				environment, null)
				&& RemoveReplicasFromGroupBodyHeaderFooter.nodeCondition(node,
						null)) {
			traceNodeCondition(false,
					"Apply first RemoveReplicasFromGroupBodyHeaderFooter.", //$NON-NLS-1
					trace);
			return false;
		}
		/*
		 * the node has no summary type assigned yet
		 */
		if (node.getPropertyValue("summaryType") == null) {
			traceNodeCondition(false,
					"This node is not ready for summary generation.", trace); //$NON-NLS-1
			return false;
		}
		/*
		 * local summaries are not generated here
		 */
		if (node.getPropertyValue("summaryType") == "summaryLocal") {
			traceNodeCondition(false,
					"This node will be transformed to a local summary.", //$NON-NLS-1
					trace);
			return false;
		}
		
		IXQEQueryNode[] v5DataItemRefs = node.getChildren();
		for (IXQEQueryNode dataItemRef : v5DataItemRefs) {
			// Structural violations are internal errors, not deferrals: every child must be a
			// single-child data item reference.
			if (dataItemRef.getType() != V5NodeTypeEnum.DATAITEMREF) {
				node.throwInternalError("Child of header/footer is not a data item reference."); //$NON-NLS-1
			}
			
			if (dataItemRef.getNumberChildren() != 1) {
				node.throwInternalError("Failed to get referenced data item."); //$NON-NLS-1
			}
									
			// apply casts each reference's child to AbstractMDXNode, so the node waits until all
			// children have been converted to MDX.
			if (!dataItemRef.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)) {
				traceNodeCondition(false, "The child is not an AbstractMDXNode yet.", trace); //$NON-NLS-1
				return false;
			}
		}
					
		traceNodeCondition(true, "This node will be transformed to a mdx summary.", //$NON-NLS-1
					trace);	
		return true;
	}
}

package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5Exp.V5AggregateEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5CaseExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.ResponseMessageFolder;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.LoopDetectionChain;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ResolveDataItemReferenceAutomaticAggregate transformation resolves the aggregate attribute in a data item reference when the
 * aggregate is 'automatic', replacing it with 'calculated', 'summarize' or 'none'.
 * 
 * {@docCategory Transformations|XQE Transformations}
 */
public class ResolveDataItemReferenceAutomaticAggregate extends Transformation {
	/**
	 * Initialize the ResolveDataItemReferenceAutomaticAggregate transformation
	 */
	public ResolveDataItemReferenceAutomaticAggregate() {
		super();
		mName = "ResolveDataItemReferenceAutomaticAggregate.";
		mPassNumbers = new int[] { 9 };
		// 101003: data item nodes
		mTypes = new int[] { V5NodeTypeEnum.DATAITEM };
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
	}

	/**
	 * 
	 * Determine if a data item is using an automatic aggregate, and then based on the expression of the data item, we decide if its
	 * aggregate property should be 'calculated', 'summarize' or 'none'. 1. If the data item has an aggregate nodes, we know that the
	 * aggregate property is 'calculated'. 2. If the data item does not have any aggregate nodes, in another words, for example,
	 * Count([Product]) is not part of the data item expression, but it has one or more model attributes in the expression, the
	 * aggregate property it should have is 'summarize.' 3. If there are no aggregates or model attributes in the current data item
	 * expression, it is necessary to trace the data item references down to the query item to determine if a query item is found or
	 * not. 4. If none of the above, it has a aggregate property 'none.'
	 * 
	 * @param inoEntry
	 *            A reference to the data item inoEntry.
	 * @param inoEnv
	 *            A reference to the planning environment.
	 * @grammar applies to: K_DATA_ITEM
	 */
	@Override
	public void apply(IXQEQueryNode inoEntry, PlanningEnvironment inoEnv) {

		// A non-null result is always stored, so after this step the aggregate is never
		// 'automatic' again and the condition no longer passes.
		String aggregate = resolveAutomaticAggregate(inoEntry, inoEnv);
		((V5DataItem) inoEntry).setAggregateProperty(aggregate);

	}

	/**
	 * 
	 * Determine if every query reference item in the data item expression refers to a data item whose aggregate is already resolved
	 * (neither empty nor 'automatic').
	 * 
	 * @param inoEntry
	 *            A reference to the data item inoEntry.
	 * @param ldc
	 *            LoopDetectionChain for protection against infinite looping due to circular references.
	 * @param alreadyResolvedDataItemByName
	 *            Results already computed, keyed by the data item's full name.
	 * @return true if all query reference items resolve to data items with a non-automatic aggregate, false otherwise.
	 */
	public static boolean allQueryItemReferencesAreNotAggregateAutomatic(
			V5DataItem inoEntry,
			LoopDetectionChain ldc,
			Map<String, Boolean> alreadyResolvedDataItemByName) {

		String dataItemFullName = inoEntry.getFullName();
		// Memoised by full name, so a data item reached through several paths is only checked once
		// per condition run.
		if (alreadyResolvedDataItemByName.containsKey(dataItemFullName)) {
			return alreadyResolvedDataItemByName.get(dataItemFullName);
		}

		// A failed push means this name is already on the current reference chain, such as A -> B
		// -> A; it is reported as a loop rather than allowed to recurse forever.
		if (!ldc.push(dataItemFullName)) {
			throw new XQERuntimeException(XQEMessageKeys.PLN_LoopInExpression, "Model Expression", ldc.serialize());
		}

		// Each descendant which is a V5BoundDataItemReference

		IXQEQueryNode[] boundQueryItemReferences = inoEntry.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);

		boolean result = true;
		for (IXQEQueryNode node : boundQueryItemReferences) {
			V5BoundDataItemReference reference = (V5BoundDataItemReference) node;
			if ((reference.isQueryRefItem()) && !isTargetDataItemResolved(reference, ldc, alreadyResolvedDataItemByName)) {
				result = false;
				break;
			}
		}

		// The result is stored without popping the chain, so a later repeat visit hits the memo
		// above before it can reach push.
		alreadyResolvedDataItemByName.put(dataItemFullName, result);

		return result;
	}

	/**
	 * Return true if the V5BoundDataItemReference refers to a data item whose aggregate is set and not 'automatic', which is not a
	 * data item with descendant data items within a tabular rel-style query (or without a query), and whose own query item
	 * references are resolved as well.
	 * 
	 * @param reference
	 *            Reference to a V5BoundDataItemReference.
	 * @param ldc
	 *            Tracker object for loop detection.
	 * @param alreadyResolvedDataItemByName
	 *            Results already computed, keyed by the data item's full name.
	 * @return true if the referenced data item is resolved, false otherwise
	 */
	public static boolean isTargetDataItemResolved(
			V5BoundDataItemReference reference,
			LoopDetectionChain ldc,
			Map<String, Boolean> alreadyResolvedDataItemByName) {
		V5DataItem refDataItem = reference.getRefDataItem();
		if (refDataItem != null) {
			String aggregateProperty = refDataItem.getAggregateProperty();
			// An empty string counts as unresolved, the same as null or 'automatic'.
			if (aggregateProperty == null || aggregateProperty.equals("") || aggregateProperty.equals("automatic")) {
				return false;
			}
			IXQEQueryNode[] allDescendantDataItems = refDataItem.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);
			if (allDescendantDataItems.length > 0) {
				V5Query v5Query = (V5Query) refDataItem.getAncestorOfType(V5NodeTypeEnum.QUERY);
				if (v5Query == null) {
					return false;
				}
				// For tabular rel-style queries, the aggregate of a referenced item that still
				// contains references is decided only after ResolveDataItemReference has inlined
				// it.
				if (v5Query.isTabular() && v5Query.isRelStyle()) {
					// Let the resolution of automatic happen at a later stage after the data item reference is resolved
					// and replaced with the definition of the target dataItem.
					return false;
				}
			}
			if (!allQueryItemReferencesAreNotAggregateAutomatic(refDataItem, ldc, alreadyResolvedDataItemByName)) {
				return false;
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Find the data item with the given name in the selection of the query with the given name, looking among the queries of the
	 * first source of the enclosing query.
	 * 
	 * @param inoEntry
	 *            A node within the enclosing query.
	 * @param queryRef
	 *            The name of the referenced query.
	 * @param dataItemName
	 *            The name of the data item to find.
	 * @return the target data item, or null if it is not found.
	 */
	public IXQEQueryNode getTargetDataItemFromQueryRefItem(IXQEQueryNode inoEntry, String queryRef, String dataItemName) {
		V5Query v5Query = (V5Query) inoEntry.getAncestorOfType(V5NodeTypeEnum.QUERY);
		IXQEQueryNode sourceQuery = null;
		// Only the first source is searched; queries nested under any later source are never
		// matched.
		List<IXQEQueryNode> queries = v5Query.getDescendantsOfTypeOrdered(V5NodeTypeEnum.SOURCE, false);
		if (queries.size() > 0) {
			V5Source v5Source = (V5Source) queries.get(0);
			IXQEQueryNode[] nestedQueries = v5Source.getDescendantsOfType(V5NodeTypeEnum.QUERY, false);
			for (IXQEQueryNode query : nestedQueries) {
				String queryName = (String) query.getPropertyValue("name");
				if (queryName != null && queryRef.equals(queryName)) {
					sourceQuery = query;
					break;
				}
			}
			// Find the targetDataItem
			if (sourceQuery != null) {
				V5Selection selection = ((V5Query) sourceQuery).getV5Selection();
				V5DataItem dataItem = null;
				for (int index = 0; index < selection.getNumberChildren(); index++) {
					dataItem = (V5DataItem) selection.getChild(index);
					// The first data item in the selection whose name matches wins.
					if (dataItem.getNameProperty().equals(dataItemName)) {
						return dataItem;

					}
				}
			}
		}
		return null;
	}

	/**
	 * Resolve the automatic aggregate based on the current query context.
	 * 
	 * @param inoEntry
	 *            A reference to the data item node.
	 * @param inoEnv
	 *            A reference to the planning environment.
	 * @return String
	 * @grammar applies to: K_DATA_ITEM
	 */
	private String resolveAutomaticAggregate(IXQEQueryNode inoEntry, PlanningEnvironment inoEnv) {
		// If there is an aggregate in the DataItem or model attributes/item
		// in the expression, set the aggregate property to "calculated" or "summarize", otherwise "none".

		String aggregate;
		// Checked before the data items are removed, since this step relies on their aggregate
		// properties.
		aggregate = getAggregateFromDescendantV5DataItem(inoEntry, false);
		if (aggregate != null) {
			return aggregate;
		}

		// Temporarily remove the descendant data items so that they do not interfere with the checks below.
		List<IXQEQueryNode> v5DataItemsRemoved = temporarilyRemoveV5DataItems(inoEnv, inoEntry);
		if (hasAggregateInExpression(inoEntry)) {
			// There is aggregate in the DataItem expression.
			putBackV5DataItems(inoEntry, v5DataItemsRemoved);
			return "calculated";
		}

		// A fact in the condition of a conditional expression makes it a calculated expression.
		if (hasFactInIfClauseOfIfThenElse(inoEntry)) {
			putBackV5DataItems(inoEntry, v5DataItemsRemoved);
			return "calculated";
		}

		// There is queryItem or calculation with aggregate defined within any of the model attributes/item
		if (hasQueryItemOrCalculationWithDefinedRegularAggregate(inoEntry)) {
			putBackV5DataItems(inoEntry, v5DataItemsRemoved);
			return "summarize";
		}
		// There is factItem with a standard regular aggregate or an automatic regular aggregate
		if (hasFactWithStandardRegularOrAutomaticAggregate(inoEntry)) {
			putBackV5DataItems(inoEntry, v5DataItemsRemoved);
			return "summarize";
		}
		// No, then set aggregate property to "none"
		putBackV5DataItems(inoEntry, v5DataItemsRemoved);

		// The warning is only raised when the result is 'none'.
		addNagIfFactItemIsUnsupported(inoEnv, inoEntry);

		return "none";
	}

	/**
	 * Add a warning if the expression refers to a fact query item with an unsupported regular aggregate.
	 */
	public static void addNagIfFactItemIsUnsupported(PlanningEnvironment aoEnv, IXQEQueryNode node) {
		RequestEnvironment requestEnv = aoEnv.getRequestEnvironment();
		// We output the messages here only if this is a validate with maxSeverity Level 3.
		boolean bLogErrorsAtThisStage = "validate".equals(requestEnv.getOperationName())
				&& (requestEnv).getMaxSeverityLevel() == ResponseMessage.SEVERITY_INFO_INT;
		if (bLogErrorsAtThisStage) {
			IXQEQueryNode[] nodes = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
			for (int i = 0; i < nodes.length; i++) {
				V5BoundModelIdentifier v5MiRef = (V5BoundModelIdentifier) nodes[i];
				if (v5MiRef.isFactQueryItem() && v5MiRef.isQueryItem()) {
					IQueryItem queryItem = (IQueryItem) v5MiRef.getMetadata();
					if ("unsupported".equals(queryItem.getRegularAggregate())) {
						// Create the diagnostic
						String pathOrDataItem = null;
						IXQEQueryNode dataItem = null;
						if (node.getType() == V5NodeTypeEnum.DATAITEM) {
							dataItem = node;
						} else {
							dataItem = node.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
						}
						if (dataItem != null) {
							pathOrDataItem = ((V5DataItem) dataItem).getFullName();
						} else {
							pathOrDataItem = ResponseMessageFolder.calculatePath(node);
						}
						String message = XQEMessages.getMessage(
								XQEMessageKeys.WRN_FactQueryItemWithUnsupportedAggregate,
								XQEMessages.getCurrProductLocale(),
								queryItem.getV5UniqueName(),
								pathOrDataItem);
						aoEnv.getExecutionEnvironment().addNag(message);
						// At most one warning is added per node.
						break;
					}
				}
			}
		}
	}

	/*
	 * Put back the removed data item expression to the node tree.
	 */
	private void putBackV5DataItems(IXQEQueryNode inoEntry, List<IXQEQueryNode> v5DataItemsRemoved) {
		// This relies on the placeholders being found in the same order in which
		// temporarilyRemoveV5DataItems returned the originals; the i-th placeholder gets the i-th
		// removed item.
		List<IXQEQueryNode> tempNodes = inoEntry.getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RQPTNODE, false);
		int i = 0;
		for (IXQEQueryNode node : tempNodes) {
			node.exchange(v5DataItemsRemoved.get(i));
			i++;
		}
	}

	/*
	 * Temporarily replace the descendant data items with placeholder nodes.
	 */
	private List<IXQEQueryNode> temporarilyRemoveV5DataItems(PlanningEnvironment inoEnv, IXQEQueryNode inoEntry) {
		List<IXQEQueryNode> v5DataItemsRemoved = inoEntry.getDescendantsOfTypeOrdered(V5NodeTypeEnum.DATAITEM, false);
		for (IXQEQueryNode node : v5DataItemsRemoved) {
			// A new placeholder is made for each data item, so each removed item can be put back
			// in its own position.
			IXQEQueryNode tempNode = inoEnv.getNodeFactory().createNode(RQPNodeTypeEnum.RQPTNODE);
			node.exchange(tempNode);
		}
		return v5DataItemsRemoved;
	}

	/*
	 * Get the calculated aggregate from the descendants of inoEntry (optionally including itself) if there is any.
	 * 
	 * Algorithm: 1. If there is a data item within the expression whose aggregate is not "none", return "calculated" right away.
	 * 2. For each query reference item in the expression: if the selection of the referenced data item is not auto summary, return
	 * null; otherwise recurse into the referenced data item (including itself) and return its aggregate if one was found.
	 * 
	 * @return String
	 * 
	 */

	private String getAggregateFromDescendantV5DataItem(IXQEQueryNode inoEntry, boolean includeStartNode) {

		IXQEQueryNode[] descendantDataItems = inoEntry.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, includeStartNode);
		for (int index = 0; index < descendantDataItems.length; index++) {
			// Assumes every nested data item has a non-null aggregate property; anything other
			// than 'none', including 'automatic', makes the result 'calculated'.
			if (!((V5DataItem) descendantDataItems[index]).getAggregateProperty().equals("none")) {
				return "calculated";
			}
		}

		IXQEQueryNode[] refDataItems = inoEntry.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
		String aggregate = null;
		for (IXQEQueryNode node : refDataItems) {
			V5BoundDataItemReference reference = (V5BoundDataItemReference) node;
			if (reference.isQueryRefItem()) {
				V5DataItem refDataItem = reference.getRefDataItem();
				V5Selection selection = (V5Selection) refDataItem.getAncestorOfType(V5NodeTypeEnum.SELECTION);
				// A referenced item in a selection without auto summary stops the whole search
				// with null, even if later references would have given an aggregate.
				if (selection.getAutoSummary() == false) {
					return null;
				}
				// Passing true makes the referenced item's own aggregate property count, too.
				aggregate = getAggregateFromDescendantV5DataItem(refDataItem, true);
				if (aggregate != null) {
					return aggregate;
				}
			}
		}
		return null;
	}

	/*
	 * Check if the expression of inoEntry contains an aggregate.
	 */

	private boolean hasAggregateInExpression(IXQEQueryNode inoEntry) {
		int[] nodetypes = { V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN, V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN };
		IXQEQueryNode[] expr = inoEntry.getDescendantsOfTypes(nodetypes, false);
		if (expr.length > 0) {
			return true;
		}
		return false;
	}

	/*
	 * Check if the condition of a conditional expression contains a fact item
	 */
	private boolean hasFactInIfClauseOfIfThenElse(IXQEQueryNode inoEntry) {
		// Get all the descendant conditional expression nodes (if-then-else and case expressions)
		int[] nodetypes = { V5ExpNodeTypeEnum.V5_EXP_IF_EXP, V5ExpNodeTypeEnum.V5_EXP_CASE_EXP, V5ExpNodeTypeEnum.V5_EXP_LOOKUP_EXP };
		IXQEQueryNode[] expr = inoEntry.getDescendantsOfTypes(nodetypes, false);
		// If any of the condition clauses contain a factItem, then set to calculate.

		boolean hasFact = false;
		for (int i = 0; i < expr.length; i++) {
			if (hasFactInConditionClauses(expr[i])) {
				hasFact = true;
				break;
			}
		}
		return hasFact;
	}

	/**
	 * Get the condition clauses from a conditional expression node (if-then-else or case expression).
	 * 
	 * @param node
	 * @return An array of nodes representing the condition clause(s)
	 */

	private IXQEQueryNode[] getConditionClauses(IXQEQueryNode node) {
		ArrayList<IXQEQueryNode> conditionClauses = new ArrayList<IXQEQueryNode>();
		IXQEQueryNode[] nodes;
		if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_IF_EXP) {
			conditionClauses.add(node.getChild(0));
		} else if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_CASE_EXP) {
			// Subtype 0 has a single condition in child 0; other case forms have one WHEN node per
			// branch, each holding its condition in child 0.
			if ((((V5CaseExpression) node).getSubType()) == 0) {
				conditionClauses.add(node.getChild(0));
			} else {
				IXQEQueryNode[] v5CaseWhenExions = node.getChildrenOfType(V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE);
				for (int i = 0; i < v5CaseWhenExions.length; i++) {
					conditionClauses.add(v5CaseWhenExions[i].getChild(0));
				}
			}
		} else if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_LOOKUP_EXP) {
			conditionClauses.add(node.getChild(0));
		}
		nodes = new IXQEQueryNode[conditionClauses.size()];
		return conditionClauses.toArray(nodes);
	}

	/**
	 * Check if the conditional clauses contain a fact item or a calculation with a defined regular aggregate.
	 * 
	 * @param inoEntry
	 * @return boolean
	 */

	private boolean hasFactInConditionClauses(IXQEQueryNode inoEntry) {
		// Get the condition expressions
		IXQEQueryNode[] conditionClauses = getConditionClauses(inoEntry);

		// Check if any of the conditional clauses has a fact item in the expression
		for (int i = 0; i < conditionClauses.length; i++) {
			// Passing true also checks a condition that is itself a model identifier.
			IXQEQueryNode[] nodes = conditionClauses[i].getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);

			for (int j = 0; j < nodes.length; j++) {
				if ((((V5BoundModelIdentifier) nodes[j]).isFactQueryItem())
						|| (((V5BoundModelIdentifier) nodes[j]).isCalculationWithDefinedRegularAggregate()))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true if the expression contains a calculation with a defined regular aggregate, or a fact query item with a defined
	 * regular aggregate.
	 * 
	 * @param inoEntry
	 * @return
	 */
	private boolean hasQueryItemOrCalculationWithDefinedRegularAggregate(IXQEQueryNode inoEntry) {
		IXQEQueryNode[] nodes = inoEntry.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
		for (int i = 0; i < nodes.length; i++) {
			V5BoundModelIdentifier v5MiRef = (V5BoundModelIdentifier) nodes[i];
			if ((v5MiRef.isCalculationWithDefinedRegularAggregate())
					|| ((v5MiRef.isFactQueryItem()) && (v5MiRef.isQueryItemWithDefinedRegularAggregate()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if the expression contains a fact item with either standard regular aggregate or automatic regular aggregate.
	 * 
	 * @param inoEntry
	 * @return
	 */
	private boolean hasFactWithStandardRegularOrAutomaticAggregate(IXQEQueryNode inoEntry) {
		IXQEQueryNode[] nodes = inoEntry.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
		for (int i = 0; i < nodes.length; i++) {
			// For the standard check, a 'sum' regular aggregate is first converted to 'total'.
			if (((((V5BoundModelIdentifier) nodes[i]).isFactQueryItem()) && (V5AggregateEnum.isAutomaticAggregate(((V5BoundModelIdentifier) nodes[i])
					.getRegularAggregate()) || V5AggregateEnum.isStandardAggregate(((V5BoundModelIdentifier) nodes[i])
					.convertRegularAggregateSumToTotal())))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if the data item's aggregate property is automatic (or unset), it has no aggregate expression, all its
	 * descendant data items can be resolved in the current context, and all its query item references are resolved.
	 * 
	 * @param inoEntry
	 *            A reference to the data item node.
	 * @param inoEnv
	 *            A reference to the planning environment.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode inoEntry, PlanningEnvironment inoEnv) {

		XQETrace trace = inoEnv.getTrace();

		// Cheap property checks run before the tree walks, since this condition is tested again on
		// every iteration.
		if (null != ((V5DataItem) inoEntry).getAggregateExpression()) {
			return false;
		}
		String aggregate = ((V5DataItem) inoEntry).getAggregateProperty();
		// A null aggregate counts as automatic.
		if (aggregate != null && !aggregate.equals("automatic")) {
			return false;
		}

		if (!inoEntry.isWithinScope(V5NodeTypeEnum.QUERY, OLAPNodeTypeEnum.MDX_QUERY)) {
			traceNodeCondition(false, "The node is not a relational query.", trace);
			return false;
		}

		V5QuerySet v5QuerySet = (V5QuerySet) inoEntry.getAncestorOfType(V5NodeTypeEnum.QUERYSET);

		if (v5QuerySet == null) {
			return false;
		}

		V5Query v5Query = (V5Query) inoEntry.getAncestorOfType(V5NodeTypeEnum.QUERY);
		if (!v5Query.isTabular()) {
			traceNodeCondition(false, "The query is not a relational query.", trace);
			return false;
		}

		if (!v5QuerySet.hasDescendantOfType(RQPNodeTypeEnum.RQPQUERY, false)) {
			traceNodeCondition(false, "The transformation is only applied to query.", trace);
			return false;
		}

		// Every descendant data item must be resolvable in the current context
		IXQEQueryNode[] descendantDataItems = inoEntry.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);

		// Same leaf rule as ResolveDataItemReference, so both transformations wait for the same
		// nested references to be resolved.
		for (int index = 0; index < descendantDataItems.length; index++) {

			V5DataItem v5DiDescendant = (V5DataItem) descendantDataItems[index];
			if (v5DiDescendant.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false).length > 0) {
				// Let the descendant data item be resolved later on.
				return false;
			}
			// If the data item has aggregateExpression, then we don't need to search further.
			if (null == v5DiDescendant.getAggregateExpression()) {
				// if the data item refers to a model object instead of a data item, we don't need to go further.
				if (v5DiDescendant.getPropertyValue("refModelObjectName") != null) {
					return false;
				}
				// Find referenced data item in the current context.
				V5DataItem targetDataItem = (V5DataItem) RQPUtilities.findTargetDataItem(inoEntry, v5DiDescendant
						.getNameProperty());
				if (null == targetDataItem) {
					return false;
				}
			}
		}

		// A new chain and memo are made on each call, so loop detection and cached results never
		// carry over from one node check to the next.
		LoopDetectionChain ldc = new LoopDetectionChain();
		Map<String, Boolean> alreadyResolve = new HashMap<String, Boolean>();

		if (!allQueryItemReferencesAreNotAggregateAutomatic((V5DataItem) inoEntry, ldc, alreadyResolve)) {
			return false;
		}

		return true;

	}
}

/*
 * Breaks a cycle of sub-query references under a summary query by copying the projections that
 * close the loop into a new summary query with the same scope. passesNodeCondition walks the
 * sub-query sources depth first from the matched summary query and, on reaching it again, stores
 * the query to split and the query to update as properties on the node. apply must run after that
 * check on the same node: it reads both properties, groups the update query's references to the
 * split query by item name, and has updateReferences copy each item and retarget its references. A
 * cycle that does not pass back through the matched query, or a copied item that points back at
 * it, ends planning with an error.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * When children sub-queries of a summary query have circular references among
 * them, the sub-query that references back into the cycle is split: the
 * referenced items are copied into a new summary query with the same scope and
 * the references are redirected to it.
 */
public class SplitSummaryQueryToAvoidCircularReference extends RQPTransformation {

	/**
	 * Property key under which passesNodeCondition stores the sub-query whose projections are
	 * copied; apply reads it and then removes it.
	 */
	public final static String PROP_SUBQUERY_TOBE_SPLIT = "subQueryToBeSplit";
	/**
	 * Property key for the query whose references into the split query are redirected; it is set
	 * and cleared together with the key above.
	 */
	public final static String PROP_SUBQUERY_TOBE_UPDATED = "subQueryToBeUpdated";
	/**
	 * Separator placed between query names in the circular-path error message.
	 */
	private static final String ARROW = "->";
	
	public SplitSummaryQueryToAvoidCircularReference() {
		super();
		mName = "SplitSummaryQueryToAvoidCircularReference.";
		mPassNumbers = new int[] { 74 };
		// summary query
		mTypes = new int[] { RQPNodeTypeEnum.RQPSUMMARYQUERY };
		mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		RQPSummaryQuery originalSummaryQuery = (RQPSummaryQuery) node;
		RQPQuery queryToBeSplit = (RQPQuery) node
				.getPropertyValue(PROP_SUBQUERY_TOBE_SPLIT);
		RQPSummaryQuery newSumQuery = RQPQuery
				.createSummaryQueryWithSameScope(environment,
						queryToBeSplit);
		RQPQuery queryToBeUpdated = (RQPQuery) node
				.getPropertyValue(PROP_SUBQUERY_TOBE_UPDATED);

		// Keeps only the references in the update query's projections that point at the query
		// being split.
		List<RQPDataItemRef> diRefs = queryToBeUpdated.getProjectionList()
				.getReferencesMatchingName(queryToBeSplit.getName(), null);

		// Grouping by item name copies each referenced item once; for example, two references to x
		// and one to y give two new data items, and all three references are redirected.
		HashMap<String, List<RQPDataItemRef>> itemNameToReferenceObject = new HashMap<String, List<RQPDataItemRef>>();
		List<RQPDataItemRef> references = null;
		for (RQPDataItemRef diRef : diRefs) {
			String itemName = diRef.getName();
			if (!itemNameToReferenceObject.containsKey(itemName)) {
				itemNameToReferenceObject.put(itemName,
						new ArrayList<RQPDataItemRef>());
			}
			references = itemNameToReferenceObject.get(itemName);
			references.add(diRef);
		}
		for (String itemName : itemNameToReferenceObject.keySet()) {
			updateReferences(environment,
					itemNameToReferenceObject.get(itemName), queryToBeSplit,
					newSumQuery, originalSummaryQuery.getName());
		}

		newSumQuery.setCanRewriteAsWindowedAggregates(false);
		// Clearing both properties returns the node to its state before the condition check.
		originalSummaryQuery.removeProperty(PROP_SUBQUERY_TOBE_SPLIT);
		originalSummaryQuery.removeProperty(PROP_SUBQUERY_TOBE_UPDATED);
	}

	public static void updateReferences(PlanningEnvironment environment,
			List<RQPDataItemRef> oldReferences, RQPQuery queryToBeSplit,
			RQPSummaryQuery newSumQuery, String originalSummaryQueryName) {
		// The list is never empty here, because apply passes only lists that received at least one
		// reference.
		String itemName = oldReferences.get(0).getName();
		RQPDataItem projection = queryToBeSplit.getRQPDataItemByName(itemName);
		// If the item's own expression refers back to the original summary query, the copy would
		// carry the cycle into the new query, so planning stops with an error.
		if (projection.getReferencesMatchingName(originalSummaryQueryName, null)
				.size() > 0) {
			throw new XQERuntimeException(
					XQEMessageKeys.PLN_CircularReferenceInSubQueries,
					originalSummaryQueryName);
		}
		RQPDataItem newProjection = newSumQuery.createRQPDataItem(environment, itemName);
		// The deep copy leaves the split query's item untouched and gives the new query its own
		// expression tree.
		newProjection.addChild(environment.getNodeFactory().deepCopyNode(
				projection.getExpression()));

		// Retargeting each reference to the new query and item removes the edge from the updated
		// query to the split one.
		for (RQPDataItemRef diRef : oldReferences) {
			diRef.setQueryName(newSumQuery.getName());
			diRef.setName(newProjection.getName());
		}

	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
		XQETrace xqeTrace = environment.getTrace();
		RQPSummaryQuery currentSubQuery = (RQPSummaryQuery) node;

		// Holds the current path of sub-queries during the depth-first walk.
		Stack<RQPQuery> visitedQueries = new Stack<RQPQuery>();
		List<RQPQuery> refQueries = currentSubQuery.getSubquerySources();
		for (RQPQuery refQuery : refQueries) {
			if (detectCircularReferenceBetween(currentSubQuery,
					currentSubQuery, refQuery, visitedQueries)) {
				traceNodeCondition(false,
						"This summary query has circular reference for sub-queries",
						xqeTrace);
				return true;
			}
		}
		traceNodeCondition(false,
				"This summary query does not have circular reference for sub-queries",
				xqeTrace);
		return false;
	}

	/**
	 * The walk starts with the matched query as both original and to-be-updated. For S→A→S it
	 * splits A and updates S, and for S→A→B→S it splits B and updates A.
	 */
	private boolean detectCircularReferenceBetween(RQPQuery originalSubQuery,
			RQPQuery subQueryToBeUpdated, RQPQuery subQueryToConsider,
			Stack<RQPQuery> visitedQueries) {
		visitedQueries.push(subQueryToConsider);

		List<RQPQuery> subQueries = subQueryToConsider.getSubquerySources();
		for (RQPQuery subQuery : subQueries) {
			if (subQuery.getName().equals(originalSubQuery.getName())) {
				originalSubQuery.setPropertyValue(PROP_SUBQUERY_TOBE_SPLIT,
						subQueryToConsider);
				originalSubQuery.setPropertyValue(PROP_SUBQUERY_TOBE_UPDATED,
						subQueryToBeUpdated);
				return true;
			} else {
				boolean throwInnerCircularReference = false;
				// A name already on the path means a cycle that skips the original query, such as
				// S→A→B→A, which this transformation cannot split; the message then reads
				// S->A->B->A.
				for (RQPQuery query : visitedQueries) {
					if (query.getName().equals(subQuery.getName())) {
						throwInnerCircularReference = true;
						break;
					}
				}
				if (throwInnerCircularReference) {
					StringBuilder str = new StringBuilder();
					str.append(originalSubQuery.getName());
					str.append(ARROW);
					for (RQPQuery query : visitedQueries) {
						str.append(query.getName());
						str.append(ARROW);
					}
					str.append(subQuery.getName());
					throw new XQERuntimeException(
							XQEMessageKeys.PLN_CircularReferenceInSubQueries,
							str.toString());
				} else if (detectCircularReferenceBetween(originalSubQuery,
						subQueryToConsider, subQuery, visitedQueries)) {
					// The current query is passed down as the next to-be-updated query, so the
					// stored pair is always the last two queries on the path.
					return true;
				}
			}
		}
		// The query is popped only on a false result, so sibling branches see only their own
		// ancestors on the path.
		visitedQueries.pop();
		return false;
	}

}

package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * The ResolveDataItemReference transformation replaces all the references to other data items within a data item expression with
 * the expressions corresponding to the referenced data item. Also, for data item references which reference the existing item in
 * the current data item scope, we replace it with the expression corresponding to the detail context (or, for auto summary
 * selections with a "notApplicable" aggregate, the aggregate expression) of that data item.
 * 
 * {@docCategory Transformations|XQE Transformations}
 */
public class ResolveDataItemReference extends Transformation {
	/** The name of the nodeProperty that indicates this node is part of a calculation that included a data item reference. */
	public static final String DATAITEM_REF = "dataItemRef";

	/**
	 * Initialize the ResolveDataItemReference transformation
	 * 
	 */
	public ResolveDataItemReference() {
		super();
		mName = "ResolveDataItemReference.";
		// Both transformations in this file run in pass 9 on data item nodes only.
		mPassNumbers = new int[] { 9 };
		// 101003: data item nodes
		mTypes = new int[] { V5NodeTypeEnum.DATAITEM };
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;

	}

	/**
	 * 
	 * Replace reference(s) to data item(s) with the definition(s) of the data item(s). If there is no target data item with current
	 * data item's name property, then it simply replaces the data item reference with the detail context expression of the data
	 * item reference.
	 * 
	 * @param inoEntry
	 *            A reference to the data item node.
	 * @param inoEnv
	 *            A reference to the planning environment.
	 * @grammar applies to: K_DATA_ITEM
	 */
	@Override
	public void apply(IXQEQueryNode inoEntry, PlanningEnvironment inoEnv) {

		V5DataItem inoDataItem = (V5DataItem) inoEntry;
		// dataItemRef-nodeProperty is used to mark the new nodes that still contain unresolved data item reference in them.

		V5DataItem targetDataItem = (V5DataItem) RQPUtilities.findTargetDataItem(inoEntry, inoDataItem.getNameProperty());
		if (null != targetDataItem) {
			// Replace the data item reference with targetDataItem
			IXQEQueryNode newNode = inoEnv.getNodeFactory().deepCopyNode(targetDataItem);
			// The whole data item is swapped for a deep copy, so the target's own subtree is never
			// moved or shared with this node.
			inoEntry.exchange(newNode, false);
		} else {
			IXQEQueryNode newExpr = null;
			// The aggregate expression is cleared before the loop, so the data item is left with
			// no aggregate expression.
			inoDataItem.setAggregateExpression(null); // if it is autosummary,
			// then it can be calculated. we
			// will fix that computed value later
			// on with rollup.
			boolean isNA = "notApplicable".equals(inoDataItem.getAggregateProperty());
			V5Selection v5Selection = RQPUtilities.getV5Selection(inoEntry);
			boolean isAutoSumTrue = v5Selection.getAutoSummary();

			// Each directly nested data item is a reference; its resolved expression takes the
			// place of its detail expression, and the reference node itself is then removed from
			// the tree.
			IXQEQueryNode[] inaDataItems = inoEntry.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);
			for (int index = 0; index < inaDataItems.length; index++) {
				if (isNA && isAutoSumTrue) {
					// With a 'notApplicable' aggregate in an auto summary selection, the
					// referenced item's aggregate expression is used; otherwise its detail context
					// is used.
					newExpr = ((V5DataItem) inaDataItems[index]).getAggregateExpression(inoEnv);
				} else {
					newExpr = ((V5DataItem) inaDataItems[index]).getDetailContext(inoEnv);
				}
				((V5DataItem) inaDataItems[index]).getDetailExpression().exchange(newExpr);
				// The node is extracted only after its detail expression has been exchanged, since
				// newExpr was taken from it.
				inaDataItems[index].extract();
				// we only set this flag with a "summarize"-rollupAggregate property.
				if (isNA && "summarize".equals(inoDataItem.getRollupAggregateProperty()))
					newExpr.setPropertyValue(DATAITEM_REF, "true");
			}

			// The detail context is rebuilt from a copy of the now-resolved detail expression, so
			// the two never share nodes.
			inoDataItem.setDetailContext(inoEnv.getNodeFactory().deepCopyNode(inoDataItem.getDetailExpression()));

			// Mark the data item with refOther = True since its expression had at least one data item reference.
			inoEntry.setPropertyValue("refOther", "True");
		}
	}

	/**
	 * Determines whether or not the data item expression contains one or more data item references that can all be resolved to
	 * another existing data item in the scope. If yes, then we replace all the references with their corresponding definitions. If
	 * no, the transformation is not applied.
	 * 
	 * @param inoEntry
	 *            A reference to the data item node.
	 * @param inoEnv
	 *            A reference to the planning environment.
	 * @return true if condition is met, false otherwise.
	 * @grammar applies to: K_DATA_ITEM
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode inoEntry, PlanningEnvironment inoEnv) {
		XQETrace trace = inoEnv.getTrace();

		// Scope and query set checks come first, so the casts below only ever run on data items
		// inside a relational query.
		if (!inoEntry.isWithinScope(V5NodeTypeEnum.QUERY, OLAPNodeTypeEnum.MDX_QUERY)) {
			traceNodeCondition(false, "The node is not a relational query.", trace);
			return false;
		}
		V5QuerySet v5QuerySet = (V5QuerySet) inoEntry.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
		if (v5QuerySet == null) {
			return false;
		}

		if (!v5QuerySet.hasDescendantOfType(RQPNodeTypeEnum.RQPQUERY, false)) {
			traceNodeCondition(false, "The query is not a relational query.", trace);
			return false;
		}

		// if there is an agg-ref associated with itself, it does not need to be resolved.
		if (null != ((V5DataItem) inoEntry).getAggregateExpression()) {
			return false;
		}

		String aggregate = ((V5DataItem) inoEntry).getAggregateProperty();

		// Only explicit aggregates pass; a null, 'automatic' or 'calculated' aggregate is left to
		// ResolveDataItemReferenceAutomaticAggregate or other steps.
		if (aggregate != null && !aggregate.equals("automatic") && !aggregate.equals("calculated")) {
			IXQEQueryNode[] descendantDataItems = inoEntry.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);
			if (descendantDataItems.length == 0) {
				return false;
			}

			for (int index = 0; index < descendantDataItems.length; index++) {

				V5DataItem v5DiDescendant = (V5DataItem) descendantDataItems[index];
				// A nested reference must be a leaf; resolving from the inside out avoids copying
				// expressions that still hold unresolved references.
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
					V5DataItem targetDataItem = (V5DataItem) RQPUtilities.findTargetDataItem(inoEntry, v5DiDescendant.getNameProperty());
					if (null == targetDataItem) {
						return false;
					}
				}
			}
			// Every leaf reference either already has an aggregate expression or points to a data
			// item in scope.
			return true;

		} else {

			return false;
		}

	}

}

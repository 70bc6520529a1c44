/*
 * Runs in pass 1, with no limit on iterations, to detect whether a relational tabular query refers
 * to a dynamic summary query subject. apply deep-copies the query, adds the copy under the root
 * query set and unwinds the copy's bound model identifiers. If the unwound copy reports referenced
 * dynamic SQS, the copy replaces the original: references are re-pointed and the query map is
 * updated. Otherwise the copy is discarded and the original is flagged. The flags checked in
 * passesNodeCondition stop the query from being processed again after either outcome.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DynamicSQS;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPJoinInfo;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundQueryItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.unwinding.UnwindV5BoundModelId;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public class UnwindDynamicSQS extends Transformation
{
	/**
	 * Set on an original query whose unwound copy referenced no dynamic SQS, marking it as already
	 * checked.
	 */
	public static final String PROP_BOOLEAN_UNWOUND_SQS = "unwindForDynamicSQS";
	
	public UnwindDynamicSQS()
	{
		mName = "DetectDynamicSQS";
		mPassNumbers = new int[]{1};
		mTypes = new int[]{V5NodeTypeEnum.QUERY};
	    mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
	}

	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		V5Query copiedQuery = (V5Query)environment.getNodeFactory().deepCopyNode(node);
	
        // ensure that RQPJoinInfo has repository info
        RQPJoinInfo joinInfo = (RQPJoinInfo)copiedQuery.getFirstChildByType(RQPNodeTypeEnum.RQPJOININFO);
        if (joinInfo != null && !joinInfo.hasRepositoryInfo())
        {
            joinInfo.createRepositoryInfo(environment.getMetadataConnection(), copiedQuery.getGovernors());
        }
        
		// The new query is placed under the root query set
		V5QuerySet querySet = V5QuerySet.getRootQuerySet(node);
		querySet.addChild(copiedQuery);
		
		// Unwind the bound model ids of the copied query
        IXQEQueryNode[] boundIds = copiedQuery.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
        // The unwinding transformation is built for pass 1 and applied directly to each bound
        // model identifier in the copy, so the dynamic SQS check below sees the unwound result at
        // once.
        UnwindV5BoundModelId t = new UnwindV5BoundModelId(new int[] { 1 });
        for (IXQEQueryNode id : boundIds)
        	t.apply(id, environment);

		if (copiedQuery.getReferencedDynamicSQS() != null)
		{
			// The unwound flag makes passesNodeCondition reject the copy on later iterations.
			// Registering the copy under the original's name lets lookups by that name reach the
			// copy once the original is detached and removed from the index.
			copiedQuery.setPropertyValue("unwound", Boolean.TRUE);
			// Adjust the references to the node when copied subquery.
			reBindReferences(querySet, (V5Query)node, copiedQuery);
			querySet.addQueryInQueryMap(((V5Query)node).getV5QueryName(), copiedQuery);
			node.detach();
			node.removeFromIndex();
		}
		else
		{
			// With no dynamic SQS reference, the copy is withdrawn from the tree and the index,
			// and the original stays in place with the unwound-SQS flag set.
			querySet.detachChild(copiedQuery);
			copiedQuery.detach();
			copiedQuery.removeFromIndex();
			
			node.setPropertyValue(PROP_BOOLEAN_UNWOUND_SQS, Boolean.TRUE);
		}
	}

	/**
	 * Walks every query in the query set except the new copy. It re-points each bound data item
	 * reference that is a query reference item, and each bound query item reference, from a data
	 * item of the original selection to the data item with the same reference name in the new
	 * selection. A reference is moved only when its target is exactly the original's item under
	 * that name and the new selection has an item of that name; references to other queries are
	 * left alone.
	 */
	protected void reBindReferences(V5QuerySet querySet, V5Query originalQuery, V5Query newQuery)
	{
		V5Selection originalSelection = originalQuery.getV5Selection();
		V5Selection newSelection = newQuery.getV5Selection();

		final int[] types = { V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE };
		IXQEQueryNode[] queries = querySet.getDescendantsOfType(V5NodeTypeEnum.QUERY, false);
		// Process each query in the querySet:
		for (IXQEQueryNode query : queries)
		{
			if (query == newQuery)
				continue;

			// Process all references in each query
			IXQEQueryNode[] refs = query.getDescendantsOfTypes(types, false);
			for (IXQEQueryNode ref : refs)
			{
				V5DataItem item = null;
				if (ref.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE)
				{
					V5BoundDataItemReference dataItemRef = (V5BoundDataItemReference)ref;
					if (dataItemRef.isQueryRefItem())
						item = dataItemRef.getRefDataItem();
				}
				else
					item = ((V5BoundQueryItemReference)ref).getRefDataItem();

				// Look for any references bound to the same selection node that was copied by this transformation.
				if (item != null)
				{
					String itemName = item.getNameProperty();
					if (item == originalSelection.getDataItemByRefName(itemName) && newSelection.getDataItemByRefName(itemName) != null)
					{
						// Set ref item to corresponding item in new query.
						if (ref.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE)
							((V5BoundDataItemReference)ref).setRefDataItem(newSelection.getDataItemByRefName(itemName));
						else
							((V5BoundQueryItemReference)ref).setRefDataItem(newSelection.getDataItemByRefName(itemName));
					}
				}
			}
		}
	} // reBindReferences

	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
        XQETrace xqeTrace = environment.getTrace();

		if (node.getPropertyValue(PROP_BOOLEAN_UNWOUND_SQS) != null)
		{
		    traceNodeCondition(false, "This query is already unwound to detect dynamic summary query subject.", xqeTrace);
			return false;
		}

		if (node.getPropertyValue("stitchQuery") != null)
		{
		    traceNodeCondition(false, "This query is a stitch of dynamic SQS.", xqeTrace);
			return false;
		}

		if (node.getPropertyValue("referencedDynamicSQS") != null)
		{
		    traceNodeCondition(false, "This query is already marked as referencing dynamic summary query subject.", xqeTrace);
			return false;
		}

		if (node.getAncestorOfType(V5NodeTypeEnum.V5PREPLAN) != null)
		{
		    traceNodeCondition(false, "This query is pre-plan query, don't need to detect SQS.", xqeTrace);
			return false;
		}

		if (Boolean.TRUE == node.getPropertyValue("unwound"))
		{
		    traceNodeCondition(false, "This query is already unwound.", xqeTrace);
			return false;
		}

		V5Query v5Query = (V5Query)node;
		if (v5Query.isDMR())
		{
		    traceNodeCondition(false, "This query is not relational.", xqeTrace);
			return false;
		}
		
		if (!v5Query.isTabular())
		{
		    traceNodeCondition(false, "This query is not relational.", xqeTrace);
			return false;
		}
	    
		return true;
	}
}

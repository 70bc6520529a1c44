package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilter;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilterLevel;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToLevelWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 *         Push summary filter from crosstab query to list query itself.
 *         
 */
public final class PushSummaryFilterToListQuery extends Transformation
{
	public PushSummaryFilterToListQuery()
	{
		mName = "Push summary filter from crosstab query to list query.";
		mPassNumbers = new int[] { 10 };
		mTypes = new int[] { V5NodeTypeEnum.SUMMARYFILTER };
	}

	/**
	 * Moves a copy of the summary filter, without its scopes, into the tabular stream query
	 * and removes the original filter from the query.
	 * OLAP constructs are only marked so that they are not wrapped.
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		V5SummaryFilter filter = (V5SummaryFilter)node;
		if(filter.isOLAPConstruct())
		{
			filter.setPropertyValue("wrapTo", "none");
			return;
		}
		
		// The query ancestor is looked up before the filter is detached, since after detach the
		// filter has no ancestors.
		V5Query v5Query = (V5Query) node.getAncestorOfType(V5NodeTypeEnum.QUERY);
		TabStreamUtil.WrapCommonObjects env = TabStreamUtil.createCommonObjectsWrapper(environment, v5Query);
		
		ArrayList<String> dataItemScope = new ArrayList<String>();
		// Throws an unsupported-query exception before anything is copied or detached, so a
		// rejected filter leaves the query unchanged.
		ArrayList<V5DataItemToLevelWrapper> scopeLevels = checkAndGetSummaryFilterScopes(env, filter, dataItemScope);
		
		//deep copy new summary filter
		V5SummaryFilter subSumFilter = (V5SummaryFilter) env.mFactory.deepCopyNode(filter);
		//remove scopes
		IXQEQueryNode[] scopeToDelete = subSumFilter.getChildrenOfTypeOrdered(V5NodeTypeEnum.SUMMARYFILTERLEVEL);
		// Only the copy loses its scopes; the original keeps them until it is detached at the end.
		for(IXQEQueryNode del: scopeToDelete)
		{
			subSumFilter.detachChild(del);
		}
		
		//align the aggregate and rollup aggregate of each item with the selection item of the same name
		IXQEQueryNode[] items = subSumFilter.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);
		for(IXQEQueryNode item: items)
		{
			V5DataItem v5Item = (V5DataItem) item;
			// Assumes every data item in the filter has a selection item of the same name; a
			// missing one gives a null and fails on the comparison below.
			V5DataItem itemInSelection = env.mSelection.getDataItemByRefName(v5Item.getNameProperty());
			if( !(v5Item.getAggregateProperty().equals(itemInSelection.getAggregateProperty()) ) )
			{
				v5Item.setAggregateProperty(itemInSelection.getAggregateProperty());
			}
			if( !(v5Item.getRollupAggregateProperty().equals(itemInSelection.getRollupAggregateProperty())) ) 
			{
				v5Item.setRollupAggregateProperty(itemInSelection.getRollupAggregateProperty());
			}
		}
		
		// The copy is attached to the tabular query before its expression is rewritten, so the
		// rewrite sees it in its final place.
		env.mTabQuery.addChild(subSumFilter);
		
		//update tabular stream objects
		TabStreamUtil.transformExprNodeSummariesRemoveRefDataItems(env, env.mTabSelection, 
				subSumFilter.getChild(0), dataItemScope, scopeLevels);
		
		
		//remove the summary filter from query 
		filter.detach();
	}

	/**
	 * check for each summary filter scope, if they are making the query unsupported!
	 * For unsupported case, an Exception is thrown!
	 * 1). Multiple scopes on a single edge referencing different V5Dataitems.
	 * 2). The scope is not covered in projection list
	 * 
	 * @param env
	 * @param filter
	 * @param dataItemScope output, the referenced V5DataItem, including ones in the ValueSet's for scope.
	 * @return scopeLevel
	 */
	protected ArrayList<V5DataItemToLevelWrapper> checkAndGetSummaryFilterScopes(TabStreamUtil.WrapCommonObjects env, V5SummaryFilter filter, ArrayList<String> dataItemScope)
	{
		//extract refDataItem in each V5SummaryFilterLevel
		ArrayList<V5DataItemToLevelWrapper> rt = new ArrayList<V5DataItemToLevelWrapper>();
		IXQEQueryNode[] scope = filter.getChildrenOfTypeOrdered(V5NodeTypeEnum.SUMMARYFILTERLEVEL);
		// A filter with no scopes yields no levels and leaves dataItemScope empty.
		if(scope.length==0)
		{
			return rt;
		}
		
		HashSet<String> itemsInScope = new HashSet<String>();
		for(IXQEQueryNode s: scope)
		{
			V5SummaryFilterLevel filterLevel = (V5SummaryFilterLevel) s;
			String item = filterLevel.getRefDataItem();
			itemsInScope.add(item);
		}
		
		//if selection list is renamed, need to use the current name
		HashSet<String> itemsRenamed = new HashSet<String>();
		HashSet<String> orgNamesInScope = new HashSet<String>();
		int i = 0;
		// A scope may name a selection item by its name before renaming; the "orgName" matches are
		// replaced by the item's current name, which the value sets use.
		for(i=0; i<env.mSelection.getNumberChildren(); i++)
		{
			V5DataItem selItem = (V5DataItem)env.mSelection.getChild(i);
			String orgName = (String) selItem.getPropertyValue("orgName");
			if(orgName!=null && itemsInScope.contains(orgName))
			{
				orgNamesInScope.add(orgName);
				itemsRenamed.add(selItem.getNameProperty());
			}
		}
		itemsInScope.removeAll(orgNamesInScope);
		itemsInScope.addAll(itemsRenamed);
		
		List<IXQEQueryNode> edges = env.mQRD.getDescendantsOfTypeOrdered(V5NodeTypeEnum.EDGE, false);
		ArrayList<String> refItemInEdges = new ArrayList<String>();
		ArrayList<IXQEQueryNode> refValueSetInEdges = new ArrayList<IXQEQueryNode>();
		
		for(i=0; i<edges.size(); i++)
		{
			// One slot per edge, kept at the edge's index, so null marks an edge with no scoped
			// value set.
			refItemInEdges.add(null);
			refValueSetInEdges.add(null);
			List<IXQEQueryNode> nodes = edges.get(i).getDescendantsOfTypeOrdered(V5NodeTypeEnum.VALUESET, false);
			for(IXQEQueryNode node: nodes)
			{
				V5ValueSet vs = (V5ValueSet) node;
				String refItem = vs.getRefDataItemProperty();
				if(refItem!=null && itemsInScope.contains(refItem) )
				{
					// Removing the name marks it as projected; anything left after the loop is
					// reported as not projected.
					itemsInScope.remove(refItem);
					String seen = refItemInEdges.get(i);	
					// The same item twice on one edge is allowed; two different items on one edge
					// are rejected.
					if(seen==null)
					{
						refItemInEdges.set(i, refItem);
						refValueSetInEdges.set(i, node);
					}
					else if(!refItem.equals(seen))
					{
						StringBuilder sb = new StringBuilder();
						XQEMessage.appendQuotedItem(sb, seen);
						XQEMessage.appendQuotedItem(sb, refItem);
						
						XQEMessage message= new XQEMessage(
								XQEMessageKeys.PLN_UnsuppMultSummFilterScopesOnSingleEdge, sb.toString(), filter);
						throw new XQEOlapUnsupportedQueryException(message);
					}
				}
			}
		}
		
		// Any scope item not found in a value set on some edge makes the query unsupported.
		if(itemsInScope.size()>0)
		{
			StringBuilder sb = new StringBuilder();
			XQEMessage.appendQuotedItemList(sb, itemsInScope);
			XQEMessage message= new XQEMessage(
					XQEMessageKeys.PLN_UnsuppSummFilterScopesNotProj, sb.toString(), filter);
			throw new XQEOlapUnsupportedQueryException(message);
			
		}
		
		//collect the level and the for clause items of each value set referenced by a scope
		for(IXQEQueryNode aValueSet: refValueSetInEdges)
		{
			// Edges with no scoped value set are skipped, so the result has one level per scoped
			// edge, in edge order.
			if(aValueSet!=null)
			{
				rt.add(TabStreamUtil.getLevel(env,(V5ValueSet) aValueSet));
				List<String> forClause = TabStreamUtil.getForClauseItems(env,(V5ValueSet)aValueSet);
				dataItemScope.addAll(forClause);
			}
		}
		
		return rt;
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		boolean status = false;

		Object flag = node.getPropertyValue("wrapTo");
		// A filter already marked by apply as an OLAP construct carries "wrapTo" and is not picked
		// up again.
		if(flag==null)  //not a OLAP construct
		{
			V5Query v5Query = (V5Query) node.getAncestorOfType(V5NodeTypeEnum.QUERY);
			V5Source src = v5Query.getV5Source();
			//if cube exists.
			Object cube = src.getPropertyValue("needTabularStream");
			// Only sources whose "needTabularStream" property holds a cube wrapper need the push;
			// null or other values give false.
			status = (cube instanceof CubeWrapper);
		}

		if(status)
		{
			traceNodeCondition(status, "need to push the summary filter to list query.", trace);
		}
		else
		{
			traceNodeCondition(status, "can't push the summary filter to list query.", trace);
		}
		return status;
	}
}

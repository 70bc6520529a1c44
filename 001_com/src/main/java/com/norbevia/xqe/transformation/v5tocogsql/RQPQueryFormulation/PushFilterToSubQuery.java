/*
 * Moves a detail filter out of an outer relational query and into the embedded-filter list of the
 * one backing RMQuery subquery that all of its identifiers refer to. passesNodeCondition runs the
 * base check and then getRMQuery. getRMQuery either looks up the subquery by the names stored in
 * "pushedInSubQuery" or runs precheck and getRMQueryMoreCheck to find an eligible one. The
 * outer-join test builds a two-way adjacency map from the join path and searches it depth first.
 * apply repeats the lookup, and moveFilterToSubQuery re-parents the filter.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMEmbeddedFilter;
import com.norbevia.xqe.ast.rqp.RMEmbeddedFilterList;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RMQueryItem;
import com.norbevia.xqe.ast.rqp.RMQueryList;
import com.norbevia.xqe.ast.rqp.RQPJoinPath;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PushFilterToSubQuery extends RQPTransformation {
	
	public static final String CONTEXT_LIST = "contextList";
	
	/**
	 * Registers the rule for pass 1 only, and only for detail-filter nodes.
	 */
	public PushFilterToSubQuery() {
		
		mName = "PushFilterToSubQuery";
		
		mPassNumbers = new int[] {1};
		
		mTypes = new int[] {V5NodeTypeEnum.DETAILFILTER};
	}
	
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		RMQuery rmQuery = getRMQuery(node);
		// rmQuery is dereferenced without a null check, so apply expects a node for which
		// getRMQuery finds a subquery, which is what passesNodeCondition requires.
		this.moveFilterToSubQuery(environment, node, rmQuery);
	}
	
	private RMQuery getRMQuery(IXQEQueryNode node) {
		String[] qsNames = (String[])node.getPropertyValue("pushedInSubQuery");
		RMQueryList rmQueryList = RQPUtilities.getRMQueryList(node);
		if (rmQueryList == null) {
			return null;
		}

		/* 
		 * If 'pushedInSubQuery' exists, then the qs names of backing subqueries
		 * must have been known. Just get the related subquery.
		 */
		if (qsNames != null) {
			// Names are tried in stored order and the first one that exists wins; with names {A,
			// B} where only B exists, B is returned.
			for (int i = 0; i < qsNames.length; ++i) {
				RMQuery rmQuery = rmQueryList.getRMQuery(qsNames[i]);
				if (rmQuery != null) {
					return rmQuery;
				}		
			}
			// none of the named subqueries exists
			return null;
		}
		else {
			/*
			 * If 'pushedInSubQuery' is not set, it is the first opportunity, need to
			 * determine it is eligible to be pushed into a subquery. The checks we are
			 * going to do includes:
			 * 
			 * precheck
			 * 1) WHERE clause exists
			 * 2) No multiple MetaObjects in the WHERE clause
			 * 3) (optional) the selectListControl of the MetaObject is "USEDQUERYITEMS"
			 * 4) there is a relational RQPQUERY node above
			 * 5) No outer joins
			 * 
			 * main check
			 * 6) There are no nodes of type 201060 below the filter
			 * 7) Referenced query items of the RMQUERY have no nodes of type 201031 below
			 * 8) The RMQUERY has exactly one context
			 */
			return precheck(node, rmQueryList);
		}
	}
	
	protected RMQuery precheck(IXQEQueryNode node, RMQueryList rmQueryList)
	{	
		// only filters under a relational query are supported
		int[] cats = new int[] { RQPNodeTypeEnum.RQPQUERY, RQPNodeTypeEnum.RMQUERY };

		//check 4
		IXQEQueryNode ancestor = node.getAncestorOfCategories(cats);		
		// getAncestorOfCategories yields the nearest ancestor of either category, so a filter with
		// no such ancestor cannot be pushed.
		if (ancestor == null)
			return null;

		// The nearest match being an RMQUERY means the filter already sits inside a subquery
		// rather than directly under an RQPQUERY.
		if (ancestor.isOfCategory(RQPNodeTypeEnum.RMQUERY))
			return null;

		RQPQuery rqpQuery = (RQPQuery)ancestor;
		//check 1
		IMetadata qs = getSingleQuerySubject(node, true);
		if (null == qs)
			return null;
		
		//check 5
		if (!checkOuterJoin(rqpQuery.getJoinPath(), qs)) {
			return null;
		}
		
		// The final true makes getRMQueryMoreCheck also reject filters that lie under an
		// RMQUERYLIST.
		return getRMQueryMoreCheck(node, rmQueryList, qs, true);
	}
	
    // check 2 and 3
	protected static IMetadata getSingleQuerySubject(IXQEQueryNode node, boolean selectListOnly) {
		
		// Returns the one query subject, or its shortcut, shared by every bound model identifier
		// below node. A node with no identifiers leaves qs null and so returns null.
		IMetadata qs = null;
		IXQEQueryNode[] ids = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
    	
		for (IXQEQueryNode id : ids) {		
			V5BoundModelIdentifier modelID = (V5BoundModelIdentifier)id;	
			IQuerySubject theQS = modelID.getQuerySubject();
			
			// A single identifier without a query subject, or one bound to a summary query,
			// disqualifies the whole filter.
			if (null == theQS || theQS.getQuerySubjectUsage() == IQuerySubject.QuerySubjectUsageEnum.SUMMARY_QUERY)
				return null;
			
			if (selectListOnly && theQS.getSelectListControl() != IQuerySubject.SelectListControl.USEDQUERYITEMS)
				return null;
	    	
			IMetadata qsOrShortcut = (IMetadata) ApplyJoinFilterOptimization.getQSOrShortcut(theQS);
			if (qsOrShortcut == null)
				return null;
			
			if (null == qs) {
				qs = qsOrShortcut;
			}
			else {
				// Identifiers on X and X give X; identifiers on X and then Y give null, because
				// the filter spans two query subjects.
				if (!qs.equals(qsOrShortcut))
					return null;
			}		
		}
		return qs;
	}
	
	/*
	 * 6) There are no nodes of type 201060 below the filter
	 * 7) Referenced query items of the RMQUERY have no nodes of type 201031 below
	 * 8) The RMQUERY has exactly one context
	 */
	protected static RMQuery getRMQueryMoreCheck(IXQEQueryNode node, 
			RMQueryList rmQueryList, IMetadata qs, boolean checkRmLayer) 
	{

		// When checkRmLayer is set, a filter already placed under an RMQUERYLIST is rejected.
		if (checkRmLayer) {
			IXQEQueryNode rmLayer = node.getAncestorOfTypes(new int[]{RQPNodeTypeEnum.RMQUERYLIST});
			if (rmLayer != null)
				return null;
		}
		
		// check 6
		List list = node.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
		if (!list.isEmpty())
			return null;
		
		RMQuery rmQuery = rmQueryList.getRMQuery(qs);		
		if (null == rmQuery) {
			return null;
		}
		
		//check 7
		IXQEQueryNode[] chidrenOfType = rmQuery.getChildrenOfType(RQPNodeTypeEnum.RMQUERYITEMLIST);
		// The item scan runs only when the subquery has exactly one query-item list; with none or
		// several, check 7 is skipped.
		if (chidrenOfType.length == 1) 
		{
			IXQEQueryNode[] rmQIs = chidrenOfType[0].getChildren(); 
			for (IXQEQueryNode item: rmQIs) 
			{
				RMQueryItem rmQueryItem = (RMQueryItem)item;
				int count = rmQueryItem.getCount();
				// Only items with a positive count are inspected; items with a count of zero are
				// ignored by this check.
				if (count > 0) {
					list = item.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, false);
					if (!list.isEmpty()) {
						return null;
					}	
				}
			}
		}
		
		//check 8
		@SuppressWarnings("unchecked")
        Set<String> ctxList = (Set<String>)rmQuery.getPropertyValue(CONTEXT_LIST);
		// A missing context list fails the same way as a list with zero or several entries.
		if (null == ctxList || ctxList.size() != 1)
			return null;

		return rmQuery;	
	}
	
	protected static boolean checkOuterJoin(RQPJoinPath joinPath, IMetadata qs) {
		
		// A query without a join path has no joins, so it cannot have an outer join.
		if (null == joinPath)
			return true;
		
		HashMap<IMetadata,HashMap<IMetadata,Boolean>> mp = new HashMap<IMetadata,HashMap<IMetadata,Boolean>>();
		
		List<IMetadata> joinPaths = joinPath.getJoinPath();	
		for (IMetadata join : joinPaths) {
			IRelationship relationship = (IRelationship)join;
			IMetadata lhs = relationship.getLeftRefObject();
			IMetadata rhs = relationship.getRightRefObject();
			
			// 5) No outer joins
			Boolean bLeftOut = Boolean.FALSE;
			// An optional left side (zero-to-one or zero-to-many) marks the edge from the right
			// object back to the left one as outer, and the right cardinality does the same in the
			// other direction. For A(0..1)–B(1..n), the edge B→A is outer and the edge A→B is not.
			if (relationship.getLeftCardinality() == IRelationship.Cardinality.ZERO_ONE ||
					relationship.getLeftCardinality() == IRelationship.Cardinality.ZERO_MANY)
				bLeftOut = Boolean.TRUE;
			
			Boolean bRightOut = Boolean.FALSE;
			if (relationship.getRightCardinality() == IRelationship.Cardinality.ZERO_ONE ||
					relationship.getRightCardinality() == IRelationship.Cardinality.ZERO_MANY)
				bRightOut = Boolean.TRUE;
			
			addToMap(rhs, lhs, bLeftOut, mp);
			addToMap(lhs, rhs, bRightOut, mp);
		}	

		// A query subject that appears in no relationship fails the check, so the filter is not
		// pushed.
		if (!mp.containsKey(qs))
			return false;
		
		LinkedList<IMetadata> stack = new LinkedList<IMetadata>();
		if (outerJoin(qs, mp, stack)) {
			return false;
		}
		
		return true;
	}
	
	protected static void addToMap(IMetadata key, IMetadata neighbour, Boolean outer, 
			HashMap<IMetadata,HashMap<IMetadata,Boolean>> mp) 
	{
		HashMap<IMetadata,Boolean> val = mp.get(key);
		if (null == val) {
			val = new HashMap<IMetadata, Boolean>();
			mp.put(key, val);
		}
		// If a later relationship joins the same pair, its flag overwrites the earlier one.
		val.put(neighbour, outer);
	}

	// depth-first search for an outer join reachable from qs
	protected static boolean outerJoin(IMetadata qs, HashMap<IMetadata,HashMap<IMetadata,Boolean> > mp,
			LinkedList<IMetadata> stack)
	{
		// stack holds only the current search path, so cycles are cut. A node can still be
		// explored again through a different path.
		if (stack.contains(qs))
			return false;

		HashMap<IMetadata,Boolean> neighbours = mp.get(qs);
		if (null == neighbours || neighbours.isEmpty())
			return false;
		
		stack.addLast(qs);

        for (Map.Entry<IMetadata, Boolean> entry : neighbours.entrySet()) {
			IMetadata kk = entry.getKey();
			if (stack.contains(kk))
				continue;
			
			Boolean b = entry.getValue();
			// The first outer edge reachable from qs ends the search. The path entry is popped on
			// every exit, so the caller's stack is empty again afterwards.
			if (Boolean.TRUE.equals(b) || outerJoin(kk, mp, stack)) {
				stack.removeLast();
				return true;
			}
        }
		stack.removeLast();
		return false;
	}

	private void moveFilterToSubQuery(PlanningEnvironment environment, IXQEQueryNode v5DetailFilter, RMQuery rmQuery) {
		// The parent is captured first so that it can be removed at the end if the move leaves it
		// empty.
		IXQEQueryNode parentNode = v5DetailFilter.getParent();
		v5DetailFilter.detach();
		RMEmbeddedFilterList rmFilterList = rmQuery.getRMEmbeddedFilterList(environment);
		RMEmbeddedFilter rmEmbeddedFilter = RMEmbeddedFilterList.createRMEmbeddedFilter(environment, v5DetailFilter, "filterDefinition","always");
		rmFilterList.addChild(rmEmbeddedFilter);
		// Both original-expression properties are carried over to the new embedded filter when
		// present, and the filter is marked as coming from a V5 filter.
		Object jExpr = v5DetailFilter.getPropertyValue("orgFltExpr");
		if (jExpr != null) {
			rmEmbeddedFilter.setPropertyValue("orgFltExpr", jExpr);
		}
		Object orgExp = v5DetailFilter.getPropertyValue("originalExpression");
		if (orgExp != null) {
			rmEmbeddedFilter.setPropertyValue("originalExpression", orgExp);
		}
		rmEmbeddedFilter.setPropertyValue("fromV5Filter", Boolean.TRUE);
		v5DetailFilter.extract();

		if (parentNode.getNumberChildren() == 0) {
			parentNode.extract();
		}
	}
	
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
	
		XQETrace xqeTrace = environment.getTrace();
		
		// first check if this filter is under a relational query
		if (!super.passesNodeCondition(node, environment)) {
			traceNodeCondition(true, "The filter is not under a relational query", xqeTrace);
			return false;
		}
		
		// This call runs the full eligibility lookup, which apply then repeats.
		if (this.getRMQuery(node) == null) {
			traceNodeCondition(false, "The query subject involved in the filter is not yet instantiated", xqeTrace);
			return false;
		}
		
		traceNodeCondition(true, "This filter needs to be pushed in sub-query", xqeTrace);
		return true;
	}
}

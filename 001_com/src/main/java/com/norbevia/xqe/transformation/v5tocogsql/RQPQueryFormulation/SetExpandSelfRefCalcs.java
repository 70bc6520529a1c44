/*
 * Decides, for each RMMODELQUERYASVIEW node backed by a MoserQuerySubject, whether
 * self-referencing calculations should be expanded, and stores the answer as a Boolean under
 * "expandSefRefCalcs". apply collects the qualifying identifiers and bumps the counts of their
 * query items. It sets FALSE if any calculation item has been referenced at least three times, or
 * if the dependency chain among the referenced items is two or more deep, and sets TRUE otherwise.
 * The counts live on the RMQueryItem nodes, so they build up across applications.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RMQueryItem;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5.ExpandDataItemReferences;
import com.norbevia.xqemoser.MoserQuerySubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SetExpandSelfRefCalcs extends ExpandEmbeddedCalcsFilters {
	public static final String EXPAND_SELFREF_CALC_FILTERS ="expandSefRefCalcs";
	
	// if a self-ref calc has been referenced this many times, the calcs are not expanded
	private static final int  NUM_TIMES_REFERENCED_LIMIT = 3;
	private static final int  MAX_NESTING_LIMIT = 2; // if we have a nested ref depth in calc subsitution that is 2 or more, we give up

	public SetExpandSelfRefCalcs() {
		mName = "Set flag indicating whether self referencing calculation should be replaced with data item references";
		mPassNumbers = new int[] { 4 };
		mTypes = new int[] { RQPNodeTypeEnum.RMMODELQUERYASVIEW };
	}

	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment) 
	{
		// right now, we only handle modules
		return ExpandDataItemReferences.generateSubqueryForCalc(node, environment) && isFromModule(node);
	}
	
	private boolean isFromModule(IXQEQueryNode node)
	{
		// The cast relies on mTypes limiting this rule to RMMODELQUERYASVIEW nodes, which are
		// handled as RMQuery.
		RMQuery rmQuery = (RMQuery)node;
		IQuerySubject qs = rmQuery.getQuerySubject();
		
		if (qs == null || !(qs instanceof MoserQuerySubject))
			return false;
		
		return true;
	}

	public void apply(IXQEQueryNode node, PlanningEnvironment environment) 
	{
		// Counts are raised before the limit checks run, so the references found by this call
		// already count toward the limit of three. An item named by two identifiers is raised
		// twice.
		List<V5BoundModelIdentifier> calcOrFilterIdentifiers = collectCalcOrFilterIdentifiers(node);
		
		// increment the reference of each calc/filter
		incrementRefCount(calcOrFilterIdentifiers);	
	
			
		// we limit the number of references and the nesting depth in calc substitution
		if (numCalcReferencesReachesLimit(node, calcOrFilterIdentifiers))
		{
			node.setPropertyValue(EXPAND_SELFREF_CALC_FILTERS, Boolean.FALSE);
		}
		else if (numNestedCalcReferencesReachesLimit(node, calcOrFilterIdentifiers))
		{
			node.setPropertyValue(EXPAND_SELFREF_CALC_FILTERS, Boolean.FALSE);			
		}
		else
			node.setPropertyValue(EXPAND_SELFREF_CALC_FILTERS, Boolean.TRUE);
	}

	private boolean numNestedCalcReferencesReachesLimit(IXQEQueryNode node,
			List<V5BoundModelIdentifier> calcOrFilterIdentifiers) 
	{
		List<RMQueryItem> rmItems = getCalcRMItems (calcOrFilterIdentifiers);
		
		// build the dependencies
		// for example, if Calc_A has reference to Calc_B and Calc_C, 
		// then the list will look like Calc_A --> (Calc_B, Calc_C)
		Map<String, List<String>> dependencies = getCalcDependency (rmItems);
		
		// for each entry of the dependencies list, do a DFS to compute the longest nested chain.
		int maxNesting = 0;
		// Each key is used once as a start point, and the overall maximum depth is kept.
		for (String key : dependencies.keySet())
		{
			Set<String> visited = new HashSet<String>();
			int maxNestingForCurrent = getMaxNesting (key, visited, dependencies, 0);
			
			if (maxNestingForCurrent > maxNesting)
				maxNesting = maxNestingForCurrent;
		}
		
		// if the largest DFS chain reaches the limit, we give up expanding the calcs
		if (maxNesting >= MAX_NESTING_LIMIT)
			return true;
		
		return false;
	}
	
	private int getMaxNesting (String rmItem, Set<String> visited, Map<String, List<String>> dependencies, int nestedRefCount)
	{
		// Reaching an item already on the current path returns the depth so far, which ends
		// cycles. For A↔B, the path A→B→A returns 2 and so reaches the limit; a plain chain A→B→C
		// also gives 2, while A→B gives only 1.
		if (visited.contains(rmItem))
			return nestedRefCount;
		
		int maxNesting = nestedRefCount;
		visited.add(rmItem);
		
		// Every dependency is itself a key of the map, because getCalcDependency adds only items
		// that are in rmItems, so get never returns null here.
		for (String dependentItem : dependencies.get(rmItem))
		{
			int maxNestingForCurrent = getMaxNesting (dependentItem, visited, dependencies, nestedRefCount + 1);
			if (maxNestingForCurrent > maxNesting)
				maxNesting = maxNestingForCurrent;
		}
		
		// The item is removed on exit, so visited holds only the current path and sibling branches
		// can pass through the same item again.
		visited.remove(rmItem);
		return maxNesting;
	}

	private List<RMQueryItem> getCalcRMItems(
			List<V5BoundModelIdentifier> calcOrFilterIdentifiers) 
	{
		List<RMQueryItem> rmItems = new ArrayList<RMQueryItem>();
		for (V5BoundModelIdentifier identifier : calcOrFilterIdentifiers)
		{
			RMQueryItem rmQueryItem = getRMQueryItem(identifier);
			// Drops identifiers that have no query item and keeps each item once, compared by
			// identity.
			if (rmQueryItem != null && !isInList(rmItems, rmQueryItem))
				rmItems.add(rmQueryItem);
		}
		
		return rmItems;
	}
	
	
	private Map<String, List<String>> getCalcDependency(List<RMQueryItem> rmItems)
	{
		Map<String, List<String>> dependency = new HashMap<String, List<String>>();
		
		for (RMQueryItem item : rmItems)
		{
			List<String> depList = new ArrayList<String>();
			dependency.put(item.getID(), depList);
			
			IXQEQueryNode[] ids = item.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
			for (IXQEQueryNode id : ids)
			{
				V5BoundModelIdentifier identifier = (V5BoundModelIdentifier)id;
				RMQueryItem qItem = getRMQueryItem(identifier);
				// Self-references and items outside rmItems are skipped; isInList returns false
				// for a null qItem, so unresolved identifiers are skipped too.
				if (qItem != item && isInList(rmItems, qItem))
				{
					if (!depList.contains(qItem.getID()))
						depList.add(qItem.getID());
				}
			}
		}
			
		return dependency;
	}


	private boolean isInList(List<RMQueryItem> rmItems, RMQueryItem rmQueryItem) 
	{
		boolean found = false;
		// Compares by reference rather than equals, so two distinct item nodes with equal content
		// both count as members.
		for (RMQueryItem item : rmItems)
		{
			if (item == rmQueryItem)
			{
				found = true;
				break;
			}
		}
		
		return found;
	}

	private boolean numCalcReferencesReachesLimit(IXQEQueryNode node,			
										  List<V5BoundModelIdentifier> calcOrFilterIdentifiers) 
	{
		for (V5BoundModelIdentifier identifier : calcOrFilterIdentifiers)
		{
			RMQueryItem rmQueryItem = getRMQueryItem(identifier);
			// getChild(0) assumes that an item counted three or more times has at least one child.
			if (rmQueryItem != null && rmQueryItem.getCount() >= NUM_TIMES_REFERENCED_LIMIT)
			{
				// only items whose first child is of category 201125 count
				if (rmQueryItem.getChild(0).isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_CALCULATION))
				{
					return true;
				}
			}
		}
		
		return false;
	}

	

	private void incrementRefCount(List<V5BoundModelIdentifier> calcOrFilterIdentifiers) 
	{
		for (V5BoundModelIdentifier identifier : calcOrFilterIdentifiers)
		{
			RMQueryItem rmQueryItem = getRMQueryItem(identifier);
			if (rmQueryItem != null)
			{
				rmQueryItem.incrementCount();
			}
		}
	}

	
	private List<V5BoundModelIdentifier> collectCalcOrFilterIdentifiers(IXQEQueryNode node) 
	{
		// mTypes is passed as the third argument, alongside the identifier type and false, when
		// collecting the descendants.
		IXQEQueryNode[] identifiers = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER,
																false,
																mTypes);
		
		List<V5BoundModelIdentifier> calcOrFilterIdentifiers = new ArrayList<V5BoundModelIdentifier>();																
		for (IXQEQueryNode id : identifiers)
		{
			V5BoundModelIdentifier identifier = (V5BoundModelIdentifier)id;
			if (isQueryItemHasExpression (identifier))
			{
				RMQueryItem queryItem = getRMQueryItem(identifier);
				RMQueryItem parentQueryItem = (RMQueryItem)identifier.getAncestorOfType(RQPNodeTypeEnum.RMQUERYITEM);										
				
				// An identifier is kept only if it refers to the same query subject, its own item
				// is already referenced, and any enclosing item is itself referenced.
				if ( referencesSameQuerySubject(identifier) &&
					 queryItem != null &&
					 queryItem.getCount() > 0 &&
					 (parentQueryItem == null || parentQueryItem.getCount() > 0) )
				{
					calcOrFilterIdentifiers.add(identifier);
				}								
			}
		}
		
		return calcOrFilterIdentifiers;
	}
}

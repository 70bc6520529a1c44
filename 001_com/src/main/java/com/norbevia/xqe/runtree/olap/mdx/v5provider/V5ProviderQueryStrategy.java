/*
 * Splits query combinations so that measures carrying FIRST, LAST or CURRENTPERIOD aggregate rules
 * are fetched apart from ordinary measures, while subclasses do the actual fetch through
 * executeAndFetchFromStore. buildFLAggregatesRulesMap must run first: it clears and rebuilds the
 * two per-measure maps from the selected measures, and the later steps read only those maps.
 * handleFirstLastAggregatesInCombinations then passes combinations without such measures through
 * unchanged. For each combination that has them, it asks buildCombinations for a reduced
 * combination holding the remaining measures and an aggregate combination holding the rule
 * measure, with its rule selections decomposed or kept. The index-map helpers give positions of
 * dimensions and hierarchies in cube order.
 */
package com.norbevia.xqe.runtree.olap.mdx.v5provider;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.SetSelections;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.primitive.HashMapObjectInt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

abstract public class V5ProviderQueryStrategy extends QueryStrategy
{


	/**
	 * Measure to the set of dimensions named by its FIRST, LAST or CURRENTPERIOD rules; a measure
	 * with several such rules on one dimension still lists that dimension once.
	 */
	protected Map<IMeasure, HashSet<IDimension> > firstLastAggregatesMeasureMap = new HashMap<IMeasure, HashSet<IDimension>>();

	/**
	 * Measure to one combination rule per FIRST, LAST or CURRENTPERIOD rule, in the order
	 * getAggregateRules returned them; its keys decide which combinations
	 * handleFirstLastAggregatesInCombinations splits.
	 */
	protected Map<IMeasure, List<V5ProviderAggregateCombinationRule>> firstLastAggregateRules = new HashMap<IMeasure, List<V5ProviderAggregateCombinationRule>>();

	public V5ProviderQueryStrategy()
	{
		super();
	}

	@Override
	public void execute(CrossJoinedSet cjs, IResultSet resultSet) throws InterpreterException
	{		
		executeAndFetchFromStore(cjs, resultSet, getCube());
	}

	protected abstract void executeAndFetchFromStore(CrossJoinedSet cjs, IResultSet resultSet, ICube cube) throws InterpreterException;

	public abstract V5ProviderQuery combinationToV5ProviderQuery(int combinationCount, List<V5ProviderSelection> combination, boolean withAggregates, boolean isFirst, boolean isLast);

	/**
	 * Maps each cube dimension to its position in getDimensions order, so a cube with three
	 * dimensions yields 0, 1 and 2.
	 */
	protected Map<IDimension, Integer> getDimToIndexMap()
	{
		Map<IDimension, Integer> dimToIndex = new HashMap<IDimension, Integer>();

		List<IDimension> dimensions = getCube().getDimensions();
		dimToIndex = new HashMap<IDimension, Integer>();

		int idx = 0;
		for (IDimension dimension : dimensions)
		{
			dimToIndex.put(dimension, new Integer(idx++));
		}
		return dimToIndex;
	}

	/**
	 * Maps each hierarchy unique name to its position in the cube's hierarchy list; getCube must
	 * return a Cube and every hierarchy must be a Hierarchy, or the casts throw
	 * ClassCastException.
	 */
	public HashMapObjectInt<String> getHierToIndexMap()
	{
		Hierarchy hier;
		HashMapObjectInt<String> hierToIndex = null;

		List<IHierarchy> cubeHierarchies = ((Cube) getCube()).getHierarchies();
		hierToIndex = new HashMapObjectInt<String>();
		for (int i = 0; i < cubeHierarchies.size(); i++)
		{
			hier = (Hierarchy) cubeHierarchies.get(i);
			hierToIndex.put(hier.getUniqueName(), i);
		}

		return hierToIndex;
	}

	/**
	 * Compares by identity against the measure of every stored combination rule, across all
	 * measures, so a member with no FIRST, LAST or CURRENTPERIOD rule, or an equal but distinct
	 * instance, gives false.
	 */
	boolean measureHasAggregateRule(IMember measure)
	{
		for (List<V5ProviderAggregateCombinationRule> aggregateRules : firstLastAggregateRules.values())
		{
			for (V5ProviderAggregateCombinationRule rule: aggregateRules)
			{
				if (rule.getMeasure() == measure)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns zero, one or two combinations, reduced first: the reduced one is absent when every
	 * measure in the base has such a rule, and the aggregate one is absent when a measure
	 * selection lacks the first rule's measure. aggregateRules must be non-empty because
	 * buildAggregateCombinations reads its first entry.
	 */
	protected List<V5ProviderCombination> buildCombinations(V5ProviderCombination baseCombination, List<V5ProviderAggregateCombinationRule> aggregateRules)
	{
		List<V5ProviderCombination> aggregatedCombinations = new ArrayList<V5ProviderCombination>();
		
		V5ProviderCombination reducedCombination = buildReducedCombination(baseCombination);
		if (reducedCombination != null)
			aggregatedCombinations.add(reducedCombination);
		
		V5ProviderCombination aggregateCombination = buildAggregateCombinations(baseCombination, aggregateRules);
		if (aggregateCombination != null)
			aggregatedCombinations.add(aggregateCombination);
		
		return aggregatedCombinations;
	}
	
	/**
	 * The passed list is changed in place: combinations holding none of the rule measures are
	 * removed from it and copied to the result unchanged, so the second pass sees only
	 * combinations that need splitting.
	 */
	protected List<V5ProviderCombination> handleFirstLastAggregatesInCombinations(List<V5ProviderCombination> combinations, int hierCount)
	{

		if (ROLAPLog.isOn("ROLAPQuery", LogLevel.TRACE))
			ROLAPLog.logTrace("ROLAPQuery", "handleFirstLastAggregatesInCombinations original combinations: " + combinations.toString());
		
		List<V5ProviderCombination> combinationList = new ArrayList<V5ProviderCombination>();
		Iterator it=combinations.iterator();
		while(it.hasNext())
		{
			V5ProviderCombination com1=(V5ProviderCombination)it.next();
	
			boolean containsSemiAggMeas = false;
		
			// One matching rule measure is enough to send the combination to the splitting pass
			// below.
			for (IMeasure meas : firstLastAggregateRules.keySet())
			{
				if(com1.containsMeasure(meas))
				{
					containsSemiAggMeas = true;
					break;
				}
			}
		
		
			if(!containsSemiAggMeas)
			{
				combinationList.add(com1);
				it.remove();
			}
		}
		
		
		List<V5ProviderCombination> combList = combinations;
		// The outer loop is per rule measure, so a combination holding two such measures is split
		// once for each, adding a reduced and an aggregate combination each time.
		for (List<V5ProviderAggregateCombinationRule> aggregateRules: firstLastAggregateRules.values())
		{
			for (V5ProviderCombination eCombination : combList) {
				
				// Each list was filled for a single measure in buildFLAggregatesRulesMap, so its
				// first rule's measure decides whether the list applies to this combination; the
				// isEmpty check protects that get(0).
				if (!aggregateRules.isEmpty() && eCombination.containsMeasure(aggregateRules.get(0).getMeasure())) {
					
					List<V5ProviderCombination> v5Combinations = buildCombinations(eCombination, aggregateRules);
					if (!v5Combinations.isEmpty())
					{
						combinationList.addAll(v5Combinations);
					}
					
					if (ROLAPLog.isOn("ROLAPQuery", LogLevel.TRACE))
						ROLAPLog.logTrace("ROLAPQuery", 
							"\nFor rules: " + aggregateRules + 
							",\nAdding combinations: " + v5Combinations);
				}
			}
		}	

		return combinationList;
	}
	
	/**
	 * Must run before the splitting methods, since it clears and rebuilds both maps; measuresIndex
	 * is the position of the measures hierarchy in the selections returned for hierarchies, and
	 * every member there must be an IMeasure or the cast throws.
	 */
	protected void buildFLAggregatesRulesMap(SetSelections setSel, Hierarchy[] hierarchies, int measuresIndex) throws InterpreterException
	{

		firstLastAggregatesMeasureMap.clear();
		firstLastAggregateRules.clear();

		Collection<IMember> measureSelections = setSel.getSelections(hierarchies)[measuresIndex];

		Iterator<IMember> members = measureSelections.iterator();
		while (members.hasNext())
		{
			IMeasure measure = (IMeasure) members.next();
			IAggregateRule[] aggregateRules = measure.getAggregateRules();
			for (IAggregateRule rule : aggregateRules)
			{
				// Only these three aggregate types produce entries; a measure whose rules are all
				// of other types gets no key in either map, and its combinations pass through
				// unchanged.
				if (rule.getAggregate() == AggregateTypeEnum.FIRST 
						|| rule.getAggregate() == AggregateTypeEnum.LAST 
						|| rule.getAggregate() == AggregateTypeEnum.CURRENTPERIOD)
				{
					List<V5ProviderAggregateCombinationRule> combinationRules = firstLastAggregateRules.get(measure);
					if (combinationRules == null)
					{
						combinationRules = new ArrayList<V5ProviderAggregateCombinationRule>();
						firstLastAggregateRules.put(measure, combinationRules);
					}
					V5ProviderAggregateCombinationRule combinationRule = new V5ProviderAggregateCombinationRule(rule,measure);					
					// The rule's dimension reference is resolved on the cube, and that dimension
					// is both attached to the combination rule and recorded in the measure's
					// dimension set.
					IDimension dim = getCube().getDimension(rule.getDimensionRef());
					
					combinationRule.add(dim);
					combinationRules.add(combinationRule);
					
					HashSet<IDimension> aggregateFirstLastDimension = firstLastAggregatesMeasureMap.get(measure);
					if (aggregateFirstLastDimension == null)
					{
						aggregateFirstLastDimension = new HashSet<IDimension>();
						firstLastAggregatesMeasureMap.put(measure, aggregateFirstLastDimension);
					}
					aggregateFirstLastDimension.add(dim);
				}
			}
		}
	}

	/**
	 * Builds one combination for the rule measure: measure selections are narrowed to that
	 * measure, rule selections are either decomposed into plain selections or kept with their
	 * target members, and other selections are decomposed with no rule. Returns null when a
	 * measure selection lacks the rule measure, and throws XQERuntimeException when a rule
	 * selection's dimension matches no rule.
	 */
	private V5ProviderCombination buildAggregateCombinations(V5ProviderCombination baseCombination, List<V5ProviderAggregateCombinationRule> aggregateRules)
	{
		HashSet<IDimension> dimSet = new HashSet<IDimension>();
		IDimension multiHierarchyRuleDim = null;
		
		// First pass finds a dimension shared by two rule selections, that is two hierarchies of
		// one dimension; only the first such dimension is recorded, and selections on it always
		// keep their rule below.
		for (V5ProviderSelection sel : baseCombination.getSelections())
		{
			if (sel instanceof V5ProviderAggregateSelection == false)
				continue;
			IDimension dim = sel.getFirstMember().getDimension();
			if (dimSet.add(dim) == false)
			{
				multiHierarchyRuleDim = dim;
				break;
			}
		}
		
		List<V5ProviderSelection> resultSelections = new ArrayList<V5ProviderSelection>();
		List<V5ProviderAggregateCombination.AggregateRuleTargetMemberList> membersWithRule = new ArrayList<V5ProviderAggregateCombination.AggregateRuleTargetMemberList>();
		for (V5ProviderSelection sel : baseCombination.getSelections())
		{
			V5ProviderAggregateCombinationRule rule = null;
			if (sel instanceof V5ProviderAggregateSelection)
			{
				//Find the rule for this selection
				rule = null;
				IDimension selectionDim = sel.getFirstMember().getDimension();
				// Picks the first rule, in list order, whose dimensions include the selection's
				// dimension.
				for (V5ProviderAggregateCombinationRule aRule: aggregateRules)
				{
					for(IDimension aRefDim : aRule.getDimensions())
					{
						if (aRefDim.equals(selectionDim))
						{
							rule = aRule;
							break;
						}
					}
					if (rule != null)
						break;
				}
				if (rule == null)
				{
					throw new XQERuntimeException();
				}
				List<V5ProviderSelection> decomposedSelections = ((V5ProviderAggregateSelection)sel).decomposeSelection(rule);
				// A selection is flattened only when decomposition yields exactly one selection,
				// its dimension is not the repeated one and its first member is on a leaf level; a
				// single leaf member under a LAST rule becomes a plain selection, while a non-leaf
				// member keeps the rule.
				if (decomposedSelections.size() == 1 && !sel.getFirstMember().getDimension().equals(multiHierarchyRuleDim) && sel.getFirstMember().getLevel().isLeafLevel())
				{
					//This selection is simple, remove the rule from the combination.
					resultSelections.addAll(decomposedSelections);
				} else
				{
					//This is a selection of non-leaf members, or a member that has a reference to a different hierarchy in its rule. 
					//Keep the rule on the combination.
					resultSelections.add(sel);
					List<IMember> membersWithRuleInSel = new ArrayList<IMember>();
					for (V5ProviderSelection s : decomposedSelections)
						membersWithRuleInSel.addAll(s.getMembersList());
					// Records the rule with every member produced by decomposition, so the
					// aggregate combination knows which members the rule targets.
					membersWithRule.add(new V5ProviderAggregateCombination.AggregateRuleTargetMemberList(rule, membersWithRuleInSel));
				}
			} else if (sel.getFirstMember() instanceof IMeasure)
			{
				// Only the rule measure survives, matched by identity; for measures Sales and
				// Stock under a rule on Stock, the new selection holds just Stock.
				List<V5ProviderSelection> measureSelectionsOfTheRule = sel.decomposeMeasureSelection(aggregateRules.get(0));
				if (measureSelectionsOfTheRule.size() == 0)
				{
					// A measure selection without the rule measure means this combination cannot
					// carry the rule, so no aggregate combination is built.
					return null;
				} else
				{
					List<IMember> measures = new ArrayList<IMember>();
					for(V5ProviderSelection aMeasureSelection : measureSelectionsOfTheRule)
					{
						measures.addAll(aMeasureSelection.getMembersList());
					}
					V5ProviderSelection resultMeasureSelection = new V5ProviderSelection(measures);
					resultSelections.add(resultMeasureSelection);
				}
			} else
			{
				resultSelections.addAll(sel.decomposeSelection(null));
			}
		}
		
		V5ProviderCombination resultCombination = null;
		// The aggregate subclass is used only when at least one selection kept its rule; otherwise
		// every rule selection was flattened and a plain combination is enough.
		if (!membersWithRule.isEmpty())
			resultCombination = new V5ProviderAggregateCombination(membersWithRule);
		else
			resultCombination = new V5ProviderCombination();

		for(V5ProviderSelection sel : resultSelections)
			resultCombination.addSelection(sel);
		
		return resultCombination;
	}
	
	/**
	 * Copies the combination without any measure that has a FIRST, LAST or CURRENTPERIOD rule; for
	 * measures Sales and Stock with a rule only on Stock the copy keeps Sales, and for Stock alone
	 * it returns null. Non-measure selections are shared with the base, not copied.
	 */
	private V5ProviderCombination buildReducedCombination(V5ProviderCombination baseCombination)
	{
		V5ProviderCombination reducedCombination = new V5ProviderCombination();		
		
		for (V5ProviderSelection selection : baseCombination.getSelections())
		{
			// A selection counts as a measure selection when its first member is an IMeasure.
			if (selection.getFirstMember() instanceof IMeasure)
			{
				//reduce on a copy of the measures, not the original list.
				List<IMember> mems = new ArrayList<IMember>();
				for (IMember m : selection.getMembersList())
				{
					if (!measureHasAggregateRule(m))
						mems.add(m);
				}
				if (mems.isEmpty())
					return null;
				V5ProviderSelection measureSel = new V5ProviderSelection(mems);
				reducedCombination.addSelection(measureSel);
			} else
			{
				reducedCombination.addSelection(selection);
			}
		}
		return reducedCombination;
	}
}

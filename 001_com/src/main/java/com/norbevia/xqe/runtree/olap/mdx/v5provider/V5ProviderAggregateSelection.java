/*
 * Holds the members selected on one dimension and splits them per aggregate rule.
 * decomposeSelection returns an empty list for a rule that does not cover this dimension.
 * Otherwise it returns one selection per non-leaf member, plus one shared selection for all
 * leaf-level members. decomposeMeasureSelection keeps only the rule's own measure.
 */
package com.norbevia.xqe.runtree.olap.mdx.v5provider;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMember;

import java.util.ArrayList;
import java.util.List;

public class V5ProviderAggregateSelection extends V5ProviderSelection
{
	V5ProviderAggregateSelection(List<IMember> mems, IDimension dim)
	{
		super(mems);
		dimension = dim;
	}

	@SuppressWarnings("unchecked")
	public V5ProviderAggregateSelection(Object mems, IDimension dim)
	{
		super(mems);
		// A one-element list is stored as its lone element, so members holds either one member or
		// a list of several.
		if(mems instanceof List<?>)
		    if(((List)mems).size()==1)
		        this.members = ((List)mems).get(0);
		    else
		        this.members = mems;
		else
		    this.members = (IMember)mems;
		dimension = dim;
	}

	private IDimension getDimension()
	{
		return dimension;
	}
	
	@Override
	public List<V5ProviderSelection> decomposeSelection(V5ProviderAggregateCombinationRule rule)
	{
		if (!rule.containsDimension(getDimension()))
		{
			return new ArrayList<V5ProviderSelection>();
		}

		List<V5ProviderSelection> selections = new ArrayList<V5ProviderSelection>(size());
		
		List<IMember> leafLevelMembers = new ArrayList<IMember>();
		
		// Example: members Q1 (not leaf), Jan and Feb (leaf) give [selection(Q1), selection([Jan,
		// Feb])]. The leaf group, when present, always comes last.
		for (IMember m : getMembersList())
		{
			if(m.getLevel().isLeafLevel())
				leafLevelMembers.add(m);
			else
				selections.add(new V5ProviderSelection(m));
		}
				
		if (!leafLevelMembers.isEmpty())
			selections.add(new V5ProviderSelection(leafLevelMembers));
		
		return selections;
	}
	
	@Override
	public List<V5ProviderSelection> decomposeMeasureSelection(V5ProviderAggregateCombinationRule rule)
	{
		List<V5ProviderSelection> selection = new ArrayList<V5ProviderSelection>(size());
		
		for (IMember m : getMembersList())
		{ 
			// Compares by reference, so only the very measure object held by the rule matches. A
			// matching member listed twice yields two selections.
			if (rule.getMeasure() == m)
			{
				selection.add(new V5ProviderSelection(m));
			}
		}
		return selection;
	}
	
 	IDimension dimension;
}

/*
 * Keeps an ordered list of member selections that together form one combination. getSelectionList
 * exposes each selection's members in the same order. containsMeasure finds the measures
 * selection, the first one whose first member is a measure, and caches its position.
 */
package com.norbevia.xqe.runtree.olap.mdx.v5provider;

import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;

import java.util.ArrayList;
import java.util.List;

public class V5ProviderCombination
{
	public V5ProviderCombination()
	{
		selections = new ArrayList<V5ProviderSelection>();
	}

	public V5ProviderCombination(List<V5ProviderSelection> sels)
	{
		// The given list is used as is, so later addSelection calls also change the caller's list.
		selections = sels;
	}
	
	public V5ProviderCombination copy()
	{
		// The copy is shallow: it gets a new list holding the same selection objects. It does not
		// take over the cached index and finds its measures position afresh.
		V5ProviderCombination copy = new V5ProviderCombination();
		for (V5ProviderSelection sel : selections)
		{
			copy.addSelection(sel);
		}
		return copy;
	}
	
	public void addSelection(V5ProviderSelection selection) 
	{
		selections.add(selection);
	}
	
	public List<V5ProviderSelection> getSelections() 
	{
		return selections;
	}
	
	public List<Object> getSelectionList()
	{
		List<Object> list = new ArrayList<Object>();
		for(V5ProviderSelection sel: selections)
		{
		    list.add(sel.getMembers());
		}
		
		return list;
		
	}
	
	public boolean containsMeasure(IMeasure m)
	{
		int mIndex = getMeasuresIndex();
		
		if (mIndex != -1)
		{
			V5ProviderSelection sel = selections.get(mIndex);
			
			List<IMember> measures = sel.getMembersList();
			
			return measures.contains(m);
		}
		
		return false;
	}
	
	private int getMeasuresIndex()
	{
		// Once a position is found it is kept and never searched again. While none is found the
		// value stays -1, so every call rescans.
		if (measuresIndex == -1)
		{
			int i = 0;
			for (V5ProviderSelection sel : selections)
			{
				if (sel.getFirstMember() instanceof IMeasure)
				{
					measuresIndex = i;
					break;
				}
				i++;
			}
		}
		return measuresIndex;
	}
	
	@Override
	public String toString()
	{
	    return "V5ProviderCombination: "+selections;
	}

	int measuresIndex = -1;
	protected List<V5ProviderSelection> selections;
}

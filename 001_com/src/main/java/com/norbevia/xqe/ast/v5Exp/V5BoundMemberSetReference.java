/*
 * Marks a member-set reference in the query tree and keeps its data in the node's generic property
 * map. The main entry maps each reference data item to a set of value-set names; capture can fill
 * it with empty sets through setRefDataItems. A separate Boolean property records that the
 * value-set association was applied, and nothing here clears it.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.v5.query.V5DataItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class V5BoundMemberSetReference extends V5BoundMultiPartIdentifier
{
	public final static String NODE_TYPE_NAME = "V5MemberSetReference";
	
	// refDataItemToValueSets is a mapping of the reference data item to the names of their value sets.
	public final static String PROP_OBJECT_REF_DATAITEMS_VALUESETS = "refDataItemsToValueSets";
	/**
	 * Only Boolean.TRUE counts as applied, so an unset property reads as false.
	 */
	private final static String PROP_OBJECT_VALUESET_ASSOCIATION = "valuesetAssociation";
	

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#isOfCategory(int)
	 */
	@Override
	public boolean isOfCategory(int category)
	{
		if (category == V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBERSET_REFERENCE)
		{
			return true;
		}
		return super.isOfCategory(category);
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.xqe.ast.v5Exp.V5SimpleNode#getType()
	 */
	@Override
	public int getType()
	{
		return V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBERSET_REFERENCE;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.xqe.ast.v5Exp.V5SimpleNode#getNodeTypeName()
	 */
	@Override
	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}	

	
	public HashMap<V5DataItem, HashSet<String>> getRefDataItemsToValueSets()
	{
		// Unchecked cast: a different object stored under this key fails here with
		// ClassCastException.
		return (HashMap<V5DataItem, HashSet<String>>)getPropertyValue( PROP_OBJECT_REF_DATAITEMS_VALUESETS );
	}
	
	
	public void setRefDataItemsToValueSets( 
			HashMap<V5DataItem, HashSet<String>> 	map )
	{
		setPropertyValue( PROP_OBJECT_REF_DATAITEMS_VALUESETS, map );
	}
	
	
	public V5DataItem getFirstRefDataItemByName()
	{
		V5DataItem rtItem = null;
		String itemName = null;
		
		HashMap<V5DataItem, HashSet<String>> items = getRefDataItemsToValueSets();
		if (items != null)
		{
			Set<Map.Entry<V5DataItem, HashSet<String>>> entries = items.entrySet();
			Iterator<Map.Entry<V5DataItem, HashSet<String>>> iter = entries.iterator();
			while (iter.hasNext())
			{
				Map.Entry<V5DataItem, HashSet<String>> e = iter.next();
				V5DataItem aItem = e.getKey();
				String name = aItem.getNameProperty();
				// Keeps the item whose name sorts lowest by String.compareTo; for names "b", "a",
				// "c" the result is "a". Ties keep whichever came first in HashMap order. With two
				// or more items, any null name throws NullPointerException here.
				if (rtItem == null || (itemName.compareTo(name) > 0))
				{
					rtItem = aItem;
					itemName = name;
				}
			}
		}
		
		// Null when the map is unset or empty.
		return rtItem;
	}


	/**
	 * Used during query capture to set the Reference data items, but with no valueset.  
	 * @param refDataItems
	 */
	public void setRefDataItems(ArrayList<V5DataItem> refDataItems)
	{
		// Replaces the whole map, so value-set names assigned earlier are lost; repeated items
		// become a single key.
		HashMap<V5DataItem, HashSet<String>> items = new HashMap<V5DataItem, HashSet<String>>();
		for (V5DataItem aItem : refDataItems)
		{
			items.put(aItem, new HashSet<String>());
		}
		setPropertyValue( PROP_OBJECT_REF_DATAITEMS_VALUESETS, items );
	}


	public boolean isValueSetAssociationApplied()
	{
		return Boolean.TRUE == getPropertyValue( PROP_OBJECT_VALUESET_ASSOCIATION );
	}
	
	public void setValueSetAssociationApplied()
	{
		setPropertyValue( PROP_OBJECT_VALUESET_ASSOCIATION, Boolean.TRUE);
	}
}

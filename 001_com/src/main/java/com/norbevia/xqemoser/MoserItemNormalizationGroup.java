/*
 * Models one normalization group: its query items, an optional key item, per-item SQL operators
 * and parent groups that lead on towards further keys. The constructor sets only the name, and
 * setMoserItemNormalizationGroup fills in the rest. The getters report whether the group is a
 * measure scope (no key), whether it follows its parents, and whether it is a unique key.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.metadata.IMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class	MoserItemNormalizationGroup	{
	protected	ArrayList<MoserQueryItem> itemRef = new ArrayList<MoserQueryItem>();
	protected	HashMap<MoserQueryItem,String>	sqlOperator = new HashMap<MoserQueryItem,String>();
	
	protected	MoserQueryItem	keyRef;
	protected	boolean		bUseParent = true;
	private		boolean		bUniqueKey = false;
	protected	boolean		bLeaf = true;
	protected	ArrayList<MoserItemNormalizationGroup> parentGroupRef = new ArrayList<MoserItemNormalizationGroup>();
	protected	String name;
	
	public	MoserItemNormalizationGroup(String id){name = id;}
	public	String	getName(){return name;}
	/**
	 * Appends to the existing lists instead of replacing them, so a second call adds duplicate
	 * items and parents; a null sqlOP leaves the operators unchanged.
	 */
	public	void	setMoserItemNormalizationGroup(MoserQueryItem key,
												boolean useP,
												List<MoserQueryItem> items,
												List<MoserItemNormalizationGroup> parents,
												boolean bPK,//unique key
												HashMap<MoserQueryItem,String> sqlOP
												){ 
		keyRef = key;
		bUseParent = useP;
		itemRef.addAll(items);
		parentGroupRef.addAll(parents);
		bUniqueKey = bPK;
		if (sqlOP != null)
			sqlOperator.putAll(sqlOP);
	}
	public   List<IMetadata>   getQueryItems(){return new ArrayList<IMetadata>(itemRef);}
	public	boolean	containsQueryItem(MoserQueryItem qi){return itemRef.contains(qi);}
	
	/**
	 * Returns true once any one of usedQIs is in this group, so all of them need not be; an empty
	 * set gives false.
	 */
	public	boolean	containsQueryItemSet(Set<IMetadata> usedQIs){
		for (IMetadata md : usedQIs)
			if (itemRef.contains(md))
				return true;
		return false;
	}
	public	boolean	isMeasureScope(){return keyRef == null;}
	public	List<MoserItemNormalizationGroup>	getParentGroups(){return new ArrayList<MoserItemNormalizationGroup>(parentGroupRef);}
	public	boolean		useParent(){return bUseParent;}
	public	MoserQueryItem getKeyItem(){return keyRef;}
	/**
	 * Both flags must hold; bUniqueKey is set only from the bPK argument.
	 */
	public	boolean isUniqueKey(){return bUniqueKey && bLeaf;}
}

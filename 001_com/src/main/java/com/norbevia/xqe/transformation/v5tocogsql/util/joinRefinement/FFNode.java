package com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement;

import com.norbevia.xqe.metadata.IMetadata;

import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Fact Finder node 
 */
public class FFNode implements Comparable<FFNode>
{
	// Parent join Node
	// This is intended to be opposite to the references to child nodes (with the joins joining the two node) 
	TreeSet<FFNode> mParents = new TreeSet<FFNode>();
	
	// List of Alias ids active on this node
	TreeSet<IMetadata> mAliasIds = new TreeSet<IMetadata>();
	
	// List of Alias joins referencing the branch table
	TreeSet<IMetadata> mAliasJoins = new TreeSet<IMetadata>();
	
	// Branches/Children nodes and their joins sorted by name of alias
	TreeMap<FFNode, TreeSet<IMetadata>> mBranches = new TreeMap<FFNode, TreeSet<IMetadata>>();
	
	// Placeholder for node alias name or id
	private int mId = 0;
	
	//Placeholder for who asks for this node
	private boolean mIsForDetQS = false;
	
	public FFNode(
		IMetadata entity,
		int id)
	{
		// A node never has an empty alias set, which getEntity relies on.
		mAliasIds.add(entity);
		mId = id;
		mIsForDetQS = false;
	}
	
	/**
	 * Nodes are ordered and deduplicated by mId alone, so two nodes with the same id are the same
	 * key in every TreeSet and TreeMap here, whatever their aliases.
	 */
	@Override
	public int compareTo(
		FFNode that)
	{
		if (this.mId < that.mId)
		{
			return -1;
		}	
		if (this.mId > that.mId)
		{
			return 1;
		}
		return 0;
	}
	
	public void addAlias(
		IMetadata entity,
		IMetadata join)
	{
		mAliasIds.add(entity);
		mAliasJoins.add(join);
	}
	
	/**
	 * Walks all descendants depth first; nodes already in the set are still visited again, so a
	 * shared subtree is walked once per path to it.
	 */
	public void getBranches(
			TreeSet<FFNode> branches)
	{
		Set<FFNode> branchKeySet = mBranches.keySet();
		for (FFNode branchKey : branchKeySet)
		{
			branches.add(branchKey);
			branchKey.getBranches(branches);
		}
	}
	
	public TreeMap<FFNode, TreeSet<IMetadata>> getDirectBranches() 
	{
	    return mBranches;
	}

	public void getParents(
			TreeSet<FFNode> parents)
	{
		for (FFNode parent: mParents)
		{
			parents.add(parent);
			parent.getParents(parents);		// recursively go up to get all ancestors
		}
	}
	
	/**
	 * Only direct children are read; unlike getBranchesInfo there is no recursion.
	 */
	public void getBranchesInfoForTheBridge(
			TreeSet<IMetadata> aliases)
	{
		Set<FFNode> branchKeySet = mBranches.keySet();
		for (FFNode branchKey : branchKeySet)
		{
			aliases.addAll(branchKey.mAliasIds); 		
		}
	}
	
	public void getBranchesInfo(
			TreeSet<IMetadata> aliases)
	{
		Set<FFNode> branchKeySet = mBranches.keySet();
		for (FFNode branchKey : branchKeySet)
		{
			aliases.addAll(branchKey.mAliasIds); 
			branchKey.getBranchesInfo(aliases);
		}
	}
	
	public void getAliasIds(
			TreeSet<IMetadata> aliases)
	{
		aliases.addAll(mAliasIds); 
	}
	
	public boolean isParentsEmpty() 
	{
		return mParents.isEmpty();
	}
	
	
	/**
	 * Returns null if child is not a direct branch of this node.
	 */
	public TreeSet<IMetadata> getJoinsForChild(
				FFNode child) 
	{
		return mBranches.get(child);
	}
	
	
	public void getAllJoinsForTheBridge(
			List<IMetadata> allJoins)
	{
		// Add Alias joins on this node
		allJoins.addAll(mAliasJoins); 
		
		// Add joins on branches to get all joins involving the bridge node
		for (FFNode branch: mBranches.keySet())
		{
			TreeSet<IMetadata> joinsToBranch= getJoinsForChild(branch);
			allJoins.addAll(joinsToBranch); 
		}
	}
	
	
	public void getAllJoins(
			List<IMetadata> allJoins)
	{
		// Add Alias joins on this node
		allJoins.addAll(mAliasJoins); 
		
		// Add joins on branches to get all joins involving this node
		for (FFNode branch: mBranches.keySet())
		{
			TreeSet<IMetadata> joinsToBranch= getJoinsForChild(branch);
			allJoins.addAll(joinsToBranch); 
			branch.getAllJoins(allJoins);
		}
	}
	
	public IMetadata getEntity()
	{
		// Throws NoSuchElementException when no alias is held; the constructor always adds one, so
		// this is the entity it was built with only if that entity sorts first.
		return mAliasIds.first();
	}
	
	public void  setIsForDetQS (boolean isForDetQS) 
	{
		mIsForDetQS = isForDetQS; 
	}
	
	public boolean getIsForDetQS()
	{
		return mIsForDetQS; 
	}
	
	public String getNodeName()
	{
		// Node can have multiple names (for each alias) 
		// to avoid name ambiguity pick alphabetically the 1st one
		String name= null;
		// The test compares unique names but stores the plain name, so later comparisons mix the
		// two kinds of string.
		for (IMetadata id : mAliasIds)
		{
			if(name == null || name.compareTo(id.getV5UniqueName()) > 0)
			{
				name = id.getName();
			}
		}
		return name;
		
	}
}

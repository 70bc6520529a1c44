package com.norbevia.xqe.transformation.v5tocogmdx.querynormalization;

import java.util.ArrayList;

/**
 * 
 * Edge group (and its relationship) information in tree form
 */
public final class ReformTreeNode
{
	protected ArrayList<ReformTreeNode> mChildren = new ArrayList<ReformTreeNode>();
	protected ReformEdgeGroupInfo mGrpInfo;
	
	public ReformTreeNode(ReformEdgeGroupInfo grpInfo)
	{		
		mGrpInfo = grpInfo;
	}
	
	@Override
	public boolean equals(Object obj) 
	{
	    if(!(obj instanceof ReformTreeNode))
	    {
	        return false;
	    }
	        
	    ReformTreeNode node = (ReformTreeNode)obj;
	   
	    // Equality is by identity of the wrapped V5 edge group, so two info objects for the same
	    // group count as one node.
	    return (node.mGrpInfo.mV5EdgeGroup == mGrpInfo.mV5EdgeGroup);
	}

	@Override
	public int hashCode() 
	{
		return mGrpInfo.mV5EdgeGroup.hashCode();
	}
	
	/**
	 * Insert a child unless an equal child already exists
	 * @param aNode the child to insert
	 * @return the inserted node, or the existing equal child
	 */
	public ReformTreeNode insertChild(ReformTreeNode aNode)
	{
		// indexOf uses equals, so a node for an edge group already present is not added twice;
		// callers should continue with the returned node.
		int idx = mChildren.indexOf(aNode);
		if (idx == -1)
		{
			mChildren.add(aNode);
			return aNode;
		}
		else
		{
			ReformTreeNode aExistingNode = mChildren.get(idx);
			return aExistingNode;
		}
	}
}

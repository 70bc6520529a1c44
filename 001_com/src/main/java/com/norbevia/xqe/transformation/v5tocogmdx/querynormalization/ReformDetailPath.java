/*
 * Builds a tree of named nodes in which each parent keeps at most one child per name, so repeated
 * paths share their nodes. addChildInTree returns an existing child or creates one with a back
 * link to its parent. toString flattens the subtree in depth-first order, separating names with
 * "|".
 */
package com.norbevia.xqe.transformation.v5tocogmdx.querynormalization;

import java.util.ArrayList;
import java.util.List;

/**
 * A named node in a tree of reform detail paths.
 */
public final class ReformDetailPath
{
    protected String mName;
    
    /*Reference to the parent node*/
    ReformDetailPath mParent = null;

    /*Collection of direct children of this node*/
    protected ArrayList<ReformDetailPath> mChildren = new ArrayList<ReformDetailPath>();
    
    public String getName ( ) {
        return mName;
    }

    public List<ReformDetailPath> getChildren ( ) {
        return mChildren;
    }
    
    /**
     * Linear search by exact name; a node returned from an earlier call is reused, so adding the
     * same name twice still leaves one child.
     */
    protected ReformDetailPath addChildInTree(String aChild)
    {
        int size = mChildren.size();
    	String name = null;
        ReformDetailPath aNode = null;
        for (int i = 0; i< size; i++)
        {
        	aNode = mChildren.get(i);
        	name = aNode.mName;
        	if (name.equals(aChild))
        	{
        		return aNode;
        	}
        }
        
        // New children keep their insertion order, and toString follows that order.
        aNode = new ReformDetailPath();
        aNode.mName = aChild;
        aNode.mParent = this;
        mChildren.add(aNode);
        
        return aNode;
    }

    protected boolean hasChildren()
    {
    	return (!mChildren.isEmpty());
    }
    
    @Override
    public String toString()
    {
    	// For a node "a" with children "b" (which has child "c") and "d", the result is "a|b|c|d".
    	StringBuilder r = new StringBuilder();
        r.append(mName);
        for(int i=0; i< mChildren.size(); i++)
        {
        	r.append("|");
        	r.append(mChildren.get(i).toString());
        }
        return r.toString();
    }
}

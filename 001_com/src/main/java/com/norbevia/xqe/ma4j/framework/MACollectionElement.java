/*
 * Tree node wrapping an MFWInfo, with a parent link, children kept unique by RID, and self and
 * processed flags that callers set and read. Adding a child does not set its parent.
 */
package com.norbevia.xqe.ma4j.framework;

import com.norbevia.mfw4j.framework.MFWInfo;

import java.util.ArrayList;

public class MACollectionElement
{
	/**
	 * getName and getRid read through info, so a null info makes them throw.
	 */
	public MACollectionElement(MFWInfo info)
	{
		mInfo = info; 
	}
	
	public void setSelf(boolean self)
	{
		mSelf = self;
	}
	
	public boolean getSelf()
	{
		return mSelf;
	}
	
	public String getName()
	{
		return mInfo.getName();
	}
	
	public short getRid()
	{
		return mInfo.getRID();
	}
	
	public void setParent(MACollectionElement parent)
	{
		mParent = parent;
	}
	
	public MACollectionElement getParent()
	{
		return mParent;
	}
	
	/**
	 * Matches on RID alone, so a different element with an equal RID counts as found.
	 */
	public boolean findChild(MACollectionElement childToFind)
	{
		short ridToFind = childToFind.getRid();
		int size = mChildren.size();
		for(int k=0;k<size;k++)
		{
			MACollectionElement child = mChildren.get(k);
			if(child.getRid() == ridToFind)
				return true;
		}
		return false;
	}
	
	/**
	 * A child whose RID is already present is dropped, and the first one added stays.
	 */
	public void addChild(MACollectionElement child)
	{
		if(!findChild(child))
			mChildren.add(child);
	}
	
	/**
	 * Returns the live list, so changes made through it skip the RID check.
	 */
	public ArrayList<MACollectionElement> getChildren()
	{
		return mChildren;
	}
	
	/**
	 * Each element goes through addChild, so RID duplicates within the argument are dropped too.
	 */
	public void addChildrren(ArrayList<MACollectionElement> children)
	{
		int size = children.size();
		for(int k=0;k<size;k++)
		{
			this.addChild(children.get(k));
		}
	}
	
	public boolean hasChildren()
	{
		boolean result = false;
		if(mChildren.size()>0)
			result = true;
		return result;
	}
	
	public void setProcessed(boolean processed)
	{
		mProcessed = processed;
	}
	
	public boolean isProcessed()
	{
		return mProcessed;
	}
	
	public MFWInfo getInfo()
	{
		return mInfo;
	}
	private boolean mSelf = false;
	private MFWInfo mInfo = null;
	private ArrayList<MACollectionElement> mChildren = new ArrayList<MACollectionElement>();
	private MACollectionElement mParent = null;
	private boolean mProcessed = false;
}

package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.utilities.MFWException;

/**
 * Base class for nodes in the model tree. A node's name, resource ID and kind all come from the
 * MFWInfo returned by getInfo().
 */
public abstract class MFWNode implements MFWNodeHandle
{
	public abstract MFWNodeObject getParentObject(); // gets the parent as a MFWNodeObject rather than a handle.

	public abstract MFWCluster getCluster();

	//the parent of this node, as a handle
	public MFWNodeHandle getParent(){
		// The handle form of the parent is the parent object itself, so walking up by handle and
		// walking up by object visit the same nodes.
		return getParentObject();
	}
	
	//Return this node as an MFWNode.
	public  MFWNode getNode(){
		return this;
	}

	public String getName(){
		return getInfo().getName();
	}
	
	public short getNameRID(){
		return getInfo().getRID();
	}
	
	public boolean isObject(){
		// Node type 2 marks an object node.
		return getInfo().getNodeType()==MFWInfo.NODE_TYPE_OBJECT;
	}
	
	public boolean isProperty(){
		// Node type 1 marks a property node. A node with any other type is neither an object nor a
		// property.
		return getInfo().getNodeType()==MFWInfo.NODE_TYPE_PROPERTY;
	}
	
	//Construction/destruction
	protected MFWNode(){
	}
	
	//walk up the tree to find the root.
	public static MFWNodeObjectRoot walkupToRoot(MFWNode aNode) 
	{
		// Stops at the first node whose parent is null. That top node must be an
		// MFWNodeObjectRoot, or the ASSERT below is triggered.
		while (aNode.getParent() != null) 
		{
			aNode =  aNode.getParentObject();
		}

	    MFWException.ASSERT(aNode instanceof MFWNodeObjectRoot,"Expecting a valid root object node for a node of type:",aNode.getName());
	    return (MFWNodeObjectRoot)aNode;
	}
	
	public void destroy(){}

	public String getPath()
	{
	    // The path text is built entirely by MFWActionLogHelper.BuildIDPath.
	    return MFWActionLogHelper.BuildIDPath(this);
	}

}

package com.norbevia.mfw4j.framework;

/**
 * Common view of object and property nodes. Callers tell the two kinds apart with isObject() and
 * isProperty(), not by class.
 */
public interface MFWNodeHandle 
{
	//lookup the node information parameters
	//The type in the MFWInfo object tells whether the handle is an object node or a property node.
    public MFWInfo getInfo();

    //get the name of the object
    public String getName();
    
    //get the resource ID of the name, for comparisons.
    public short getNameRID();
	
	//return true if an object node, return false if not.
	public boolean isObject();
	
	//return true if a property node, return false if not.
	public boolean isProperty();
	
	//get the parent of the MFWNodeHandle
	public MFWNodeHandle getParent();
	
	//the identifier path to this node.
	public String getPath();

	/**
	 * Declared here so that implementations of the handle state their own equality. Handles are
	 * compared through equals, not by reference.
	 */
	@Override
	public boolean equals(Object obj);

	/**
	 * Must stay consistent with equals so that handles behave correctly as hash keys.
	 */
	@Override
	public int hashCode();
}

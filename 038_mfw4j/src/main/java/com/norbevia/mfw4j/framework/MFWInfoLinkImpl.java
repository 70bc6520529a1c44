package com.norbevia.mfw4j.framework;

/**
 * Represents a metadata description of a model object or property link
 */
public final class MFWInfoLinkImpl extends MFWInfo
{
	//
	//constructor
	//
	MFWInfoLinkImpl(String aName, short aGUID)
	{
		// Link infos add no state of their own, and the node type is their only distinguishing
		// feature.
		super( aName, aGUID );
	}

	//
	//getters
	//
	public short getNodeType() { return NODE_TYPE_LINK; }

	//
	//destructor
	//
	void destroy()
	{
		// There is no link-specific state to release, so this only clears the parent list.
		super.destroy();
	}
}

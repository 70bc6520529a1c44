/*
 * Abstract metadata for object nodes. It fixes the node type to NODE_TYPE_OBJECT and makes
 * subclasses supply child lookup by name, RID or GUID, child multiplicity, the full list of child
 * infos and whether the object is indexed.
 */
package com.norbevia.mfw4j.framework;

/**
 * Represents a metadata description of a model object
 */
abstract public class MFWInfoObject extends MFWInfo
{
	//
	//mfw supported child 'multiplicity'
	//
	public static final short CHILD_MULTIPLICITY_UNKNOWN 	=	0;
	/**
	 * Codes returned by findChildMultiplicity, where 0 means the multiplicity is unknown.
	 */
	public static final short CHILD_MULTIPLICITY_ONE 		= 	1;
	public static final short CHILD_MULTIPLICITY_ZERO_ONE	= 	2;
	public static final short CHILD_MULTIPLICITY_ZERO_MANY	= 	3;
	public static final short CHILD_MULTIPLICITY_ONE_MANY	= 	4;

	//
	//constructor
	//
	protected MFWInfoObject(String aName, short aGUID)
	{
		super( aName, aGUID );
	}

	//
	//getters
	//
	public short getNodeType() { return NODE_TYPE_OBJECT; }
	abstract public boolean isIndexed();

	/**
	 * These are redeclared abstract, so every concrete subclass must replace the MFWInfo versions,
	 * which return null.
	 */
	public abstract MFWInfo findChildInfo(String childName);
	public abstract MFWInfo findChildInfo(short childRid);
	//
	public abstract short findChildMultiplicity( short childRID );

	public abstract MFWInfo[] getChildrenInfo();
	public abstract MFWInfo findChildInfoByGUID( short childGUID );

	//
	//destructor
	//
	void destroy()
	{
		super.destroy();
	}
}

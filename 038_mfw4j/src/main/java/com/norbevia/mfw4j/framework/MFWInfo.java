/*
 * Base for metadata entries. Each holds an interned name, a short GUID, and an RID obtained by
 * registering the name with the MFWModelRes singleton during construction. Subclasses report their
 * node type. Parents are added one at a time and returned as a fresh array. The static
 * getInfoForGUID resolves a GUID through the MFWModel singleton and checks the node type of the
 * result.
 */
package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.utilities.MFWException;

import java.util.ArrayList;

/**
 * Contains static metadata about MFW4J model objects, relationships, and
 * properties.
 */
public abstract class MFWInfo
{
	private String                   mName       = null;
	private short                    mGUID;
	private short                    mRID;
	private ArrayList<MFWInfoObject>	mParents = null;

	//
	//node type
	//
	public static final short NODE_TYPE_UNKNOWN		= 0;
	public static final short NODE_TYPE_PROPERTY		= 1;
	public static final short NODE_TYPE_OBJECT		    = 2;
	public static final short NODE_TYPE_LINK			= 3;

	//
	//constructor
	//
	protected MFWInfo(String aName, short aGUID)
	{
		// intern() lets equal names share one String instance. A null aName throws
		// NullPointerException here, before the GUID or RID is set.
		mName	 = aName.intern();
		mGUID	 = aGUID;
		// Every construction calls addResource, so two infos with the same name register it twice.
		// The RID each one gets is decided by MFWModelRes.
		mRID	 = MFWModelRes.getInstance().addResource(aName);
	}

	//
	//getters
	//
	public abstract short getNodeType();
	public final String getName() { return mName; }

	public MFWInfo findChildInfo(String childName) { return null; }
	public MFWInfo findChildInfo(short childRID) { return null; }
	//
	public final short getGUID() { return mGUID; }
	public final MFWInfoObject[] getParents()
	{
		// When there are no parents this returns null rather than an empty array, so callers must
		// check for null.
		if( mParents == null || mParents.size() == 0 )
			return null;

		MFWInfoObject[] outParents = new MFWInfoObject[ mParents.size() ];
		for( int idx = 0; idx < mParents.size(); idx ++ )
		{
			MFWInfoObject anInfo = mParents.get( idx );
			outParents[ idx ] = anInfo;
		}

		return outParents;
	}
	public final short getRID() { return mRID; }

	final protected void addParent( MFWInfoObject pParentInfo )
	{
		if( mParents == null )
			mParents = new ArrayList<>();

		mParents.add( pParentInfo );
	}

	//
	//destructor
	//
	void destroy()
	{
		if( mParents != null )
			mParents.clear();
	}

	//
	//static functions
	//
	public static MFWInfo getInfoForGUID( short guid, short eNodeType )
	{
		MFWInfo anInfo = MFWModel.getInstance().findInfoByGUID( guid );
		if( anInfo == null )
		{
			StringBuffer sMsg1 = new StringBuffer( "Unable to find a valid info for GUID '" );
			sMsg1.append( Integer.toString(guid) );
			sMsg1.append( "'." );

			MFWException.ASSERT( false, sMsg1.toString() );
		}
		// Passing NODE_TYPE_UNKNOWN (0) skips the type check. For example, passing
		// NODE_TYPE_OBJECT (2) for a GUID whose info is an MFWInfoLinkImpl, which reports 3, fails
		// the check.
		if( eNodeType != NODE_TYPE_UNKNOWN && anInfo.getNodeType() != eNodeType )
		{
			StringBuffer sMsg2 = new StringBuffer( "Unexpected info type for GUID '" );
			sMsg2.append( Integer.toString(guid) );
			sMsg2.append( "' (" );
			sMsg2.append( anInfo.getName() );
			sMsg2.append( ")." );

			MFWException.ASSERT( false, sMsg2.toString() );
		}

		return anInfo;
	}
}

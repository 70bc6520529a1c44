/*
 * Stores an object node of the model as a fixed-layout record inside the cluster's persistent
 * store and answers the node API by reading and appending to that record. The record at mPosition
 * holds a type GUID, the parent position, pointers to an all-children list and a links list, then
 * one int slot per declared child type. Property values are kept as ints (enum codes, 0/1 booleans
 * or string-pool ids); object and link children are separate records found through proxies from
 * mPMC. Children are only ever appended: there is no removal, and slots and lists are created
 * lazily on the first add.
 */
package com.norbevia.mfw4j.framework.implPersistence;

import com.norbevia.mfw4j.framework.MFWCluster;
import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWInfoObject;
import com.norbevia.mfw4j.framework.MFWInfoObjectImpl;
import com.norbevia.mfw4j.framework.MFWInfoProperty;
import com.norbevia.mfw4j.framework.MFWInfoPropertyImpl;
import com.norbevia.mfw4j.framework.MFWModel;
import com.norbevia.mfw4j.framework.MFWNode;
import com.norbevia.mfw4j.framework.MFWNodeLink;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWNodeProperty;
import com.norbevia.mfw4j.framework.MFWNodePropertyDynamic;
import com.norbevia.mfw4j.framework.MFWNodePropertyInt;
import com.norbevia.mfw4j.framework.MFWNodePropertyString;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.persistence.MFWPElementInt;
import com.norbevia.mfw4j.persistence.MFWPList;
import com.norbevia.mfw4j.persistence.MFWPStore;
import com.norbevia.mfw4j.utilities.MFWConfiguration;
import com.norbevia.mfw4j.utilities.MFWException;

import java.util.ArrayList;
import java.util.List;

//##########################################################################
// MFWNodeObjectPrst
//
class MFWNodeObjectPrst extends MFWNodeObject 
{
	/**
	 * Marks an empty per-type child slot and an unset position; the all-children and links
	 * pointers use 0 instead, so each reader tests its field against the matching sentinel.
	 */
	private static final int UNINITIALIZED = -1;

	/**
	 * Offsets are in bytes: a short at 0 takes 2 bytes, then 4-byte ints at 2, 6 and 10. For a
	 * record at 100 the GUID is at 100, the parent at 102, the all-children pointer at 106 and the
	 * links pointer at 110.
	 */
	private static final int LAYOUT_OFFSET_GUID = 0;                  // ridInfo as short
	private static final int LAYOUT_OFFSET_PARENT = 2;                // Position in PrstStore as int
	private static final int LAYOUT_OFFSET_CHILDREN_ALL_LIST = 6;     // Position of PMC list of all object and link children; int
	private static final int LAYOUT_OFFSET_LINKS_LIST = 10;           // Position of PMC list for all Link nodes; int
	/**
	 * Per-type slots start here in the index order of getDetailedChildrenInfo; each holds -1, a
	 * direct value for single multiplicity, or the position of a list for multi-valued children.
	 */
	private static final int LAYOUT_OFFSET_CHILDREN_BY_TYPE_LIST = 14;                  // Layout:  (Position in PrstStore in a PMC.List int)*  - Multiplicity 0..N or Position in PrstStore of Prst Node int.
    
    // Instance Data
    //---------------
    private int mPosition = UNINITIALIZED;
    
    /**
     * Owning cluster that supplies the store, proxies, string pool and index manager; destroy sets
     * it to null, so no store access works afterwards.
     */
    protected MFWPersistentMetadataCluster mPMC = null;
   
    /**
     * Filled lazily by getObjectInfo from the GUID stored at offset 0.
     */
    private MFWInfoObjectImpl mObjInfo = null;

	//-- Static BEGIN --
	//------------------
	private static int create(MFWNodeObjectPrst objParent, MFWInfoObjectImpl objInfo)
	{
		// The new record takes the parent's own position as its parent field and lives in the
		// parent's store.
		MFWPStore aStore = objParent.getPMC().getPMCStore();
		return initalizePrstObject(aStore, objParent.getPosition(), objInfo);
	}
	
	/**
	 * The position returned for the GUID short becomes the record position, and the following puts
	 * must land right after it for the LAYOUT_OFFSET constants to match the written fields.
	 */
	protected static int initalizePrstObject(MFWPStore aStore, int parentPos, MFWInfoObjectImpl objInfo)
	{
		int objPos = aStore.putShort(objInfo.getGUID());
		
		aStore.putInt(parentPos);
		// Both list pointers start at 0, which every reader treats as "no list yet".
		aStore.putInt(0);
		aStore.putInt(0);
		// Writes one empty slot per child type, so the slot count equals the size of
		// getDetailedChildrenInfo that calculateChildEntryPosition later indexes into.
		for(int idx=0;idx < objInfo.getDetailedChildrenInfo().size();idx++)
			aStore.putInt(UNINITIALIZED);
		
		return objPos;
	}
	//-- Static END --
	//-----------------
    
    MFWNodeObjectPrst(MFWPersistentMetadataCluster myPMC, int position)
    {
		mPMC = myPMC;
		mPosition = position;
	}

	int getPosition()
	{
		return mPosition;
	}
	
	MFWPersistentMetadataCluster getPMC()
	{
		return mPMC;
	}
	
	/**
	 * Equal nodes share a position, so hashing on the position agrees with equals even though
	 * equals also compares the cluster.
	 */
	public int hashCode()
	{
		return mPosition;
	}

	/**
	 * Two proxies for the same record in the same cluster are equal; the cluster is compared by
	 * identity.
	 */
	public boolean equals(Object that)
	{
		if( that instanceof MFWNodeObjectPrst  )
			return (mPosition == ((MFWNodeObjectPrst)that).mPosition && mPMC == ((MFWNodeObjectPrst)that).mPMC);
		
		return false;
	}

	public void destroy()
	{
		// Cleared before the superclass runs its own teardown.
		mPMC = null;
		
		super.destroy();
	}

	public MFWNodeObject getParentObject()
	{
    	// The parent field is resolved through the cluster's proxy lookup and cast to an object
    	// node.
    	int parentPos = mPMC.getPMCStore().getInt(mPosition + LAYOUT_OFFSET_PARENT);
    	return (MFWNodeObject)mPMC.getProxyFor(parentPos);
	}

	public MFWCluster getCluster()
	{ return mPMC.getCluster(); }
	
    /**
     * Slots are 4 bytes apart, so the slot for index 3 sits at mPosition + 14 + 12 = mPosition +
     * 26.
     */
    private int calculateChildEntryPosition(MFWInfoObjectImpl.ChildInfo childInfo)
    {
    	int childEntry = mPosition+LAYOUT_OFFSET_CHILDREN_BY_TYPE_LIST + (childInfo.getIndex() * 4);
		return childEntry;
    }
    
	/**
	 * Preallocates the list for a multi-valued child type with room for initialSize entries; it
	 * does nothing for a non-positive size, for single multiplicity, or when a list already
	 * exists.
	 */
	public void reserveChildren(short ridChildName, int initialSize)
	{
		if( initialSize <= 0 )
			return ;
		
		MFWInfoObjectImpl objInfo = (MFWInfoObjectImpl)getObjectInfo();

		// Find child info
	  	MFWInfoObjectImpl.ChildInfo childInfo = objInfo.findDetailedChildInfo(ridChildName);

		int childEntryPos = mPMC.getPMCStore().getInt(calculateChildEntryPosition(childInfo));
		if( childEntryPos == UNINITIALIZED && !childInfo.hasSingleMultiplicity() )
		{
			// Persist in a list (create if needed)
			MFWPElementInt myValue = new MFWPElementInt();
			
			// initialSize is narrowed to short here, so values above 32767 wrap.
			final MFWPList<MFWPElementInt> myList = MFWPList.create(mPMC.getPMCStore(), (short)initialSize, myValue);
			
			mPMC.getPMCStore().updateInt(calculateChildEntryPosition(childInfo), myList.getPosition());
		}
	}
	
	public MFWInfoObject getObjectInfo()
	{
		if( mObjInfo == null )
		{
			// Resolved once and cached, since the GUID at offset 0 is written only at creation.
			short aGUID = mPMC.getPMCStore().getShort(mPosition + LAYOUT_OFFSET_GUID);
			mObjInfo = (MFWInfoObjectImpl)MFWInfo.getInfoForGUID(aGUID, (short)2);		// object element
		}
		
		return mObjInfo;
	}
	
	/**
	 * Returns property nodes first, in child-type order, then object and link nodes in the order
	 * they were added; link children come back as link nodes, not as their targets.
	 */
	public final List<MFWNode> getChildNodes()
	{
    	int outSize = 0;
       	MFWPList<MFWPElementInt> objChildren = null;
       	
    	// A value of 0 means no object or link child was ever added to this record.
    	int allList = mPMC.getPMCStore().getInt(mPosition + LAYOUT_OFFSET_CHILDREN_ALL_LIST);
    	if( allList != 0 )
    	{
           	objChildren = MFWPList.open(mPMC.getPMCStore(), allList);
           	outSize = objChildren.size();
    	}

    	// Add property nodes
		MFWInfoObjectImpl myInfo = (MFWInfoObjectImpl)getObjectInfo();
		// The capacity is an estimate: multi-valued properties can add more nodes than one per
		// type.
		outSize += myInfo.getDetailedChildrenInfo().size();
		final java.util.ArrayList<MFWNode> outList = new java.util.ArrayList<MFWNode>(outSize);
		for( MFWInfoObjectImpl.ChildInfo aChildInfo : myInfo.getDetailedChildrenInfo() )
		{
			// Object children are skipped here because they are appended later from the
			// all-children list.
			if( aChildInfo.getInfo().getNodeType() != MFWInfo.NODE_TYPE_PROPERTY )		// property nodes only
				continue;
			
			// Calculate string values and generate nodes
			int[] pValues = retrieveProperties(aChildInfo,false);
			if( pValues != null )
			{
				for(int idx=0;idx < pValues.length;idx++)
					outList.add(makePropertyNode(aChildInfo, pValues[idx]));
			}
		}
		
		// Add object or link nodes
    	if( objChildren != null )
    	{
			MFWPElementInt aValue = new MFWPElementInt();
			  	
			final MFWPList<MFWPElementInt>.Iterator itr = objChildren.getIterator();
			while( itr.hasNext() )
			{
				itr.next(aValue);
				outList.add( mPMC.getProxyFor(aValue.getValue()) );
			}
	    }
	    
		return outList;
	}
	
	/**
	 * Returns null, not an empty list, when the property slot was never set; each stored int is
	 * turned back into text by calculateStringValue.
	 */
	public final List<String> getPropertyValues(short ridPropName)
	{
		java.util.ArrayList<String> outValues = null;
		
		MFWInfoObjectImpl.ChildInfo childInfo = validateChild(ridPropName, (short)1);
		int[] pValues = retrieveProperties(childInfo,false);
		if( pValues == null )
			return null;
		
		outValues = new java.util.ArrayList<String>(pValues.length);
		
		for(int idx=0;idx<pValues.length;idx++)
		{
			// Add to output values for get property transform
			String aValue = calculateStringValue((MFWInfoPropertyImpl)childInfo.getInfo(), pValues[idx]);
			outValues.add(aValue);
		}
		
		return outValues;
	}

	/**
	 * Only the first stored value is read; null when the slot is empty.
	 */
	public final String getPropertyValue(short ridPropName)
	{
		MFWInfoObjectImpl.ChildInfo childInfo = validateChild(ridPropName, (short)1);
		
		int[] pValues = retrieveProperties(childInfo, true);
		if( pValues == null )
			return null;
			
		return calculateStringValue((MFWInfoPropertyImpl)childInfo.getInfo(), pValues[0]);
	}

	/**
	 * Booleans are stored as 1 or 0, so any other stored value reads as false, and an empty slot
	 * also gives false.
	 */
	public final boolean getBooleanPropertyValue(short ridPropName)
	{
		MFWInfoObjectImpl.ChildInfo childInfo = validateChild(ridPropName, (short)1);
		MFWException.ASSERT(((MFWInfoProperty)childInfo.getInfo()).getDataType() == MFWInfoProperty.DATA_TYPE_BOOLEAN, "adding boolean Value is supported only for boolean properties");

		int[] pValues = retrieveProperties(childInfo, true);
		if( pValues == null )
			return false;
			
		return (pValues[0] == 1);
	}

	/**
	 * An empty slot returns 0, which cannot be told apart from a stored enum code of 0.
	 */
	public final int getEnumPropertyValue(short ridPropName)
	{
		MFWInfoObjectImpl.ChildInfo childInfo = validateChild(ridPropName, (short)1);
		MFWException.ASSERT(((MFWInfoProperty)childInfo.getInfo()).getDataType() == MFWInfoProperty.DATA_TYPE_ENUM, "adding enum Value is supported only for enumerated properties");

		int[] pValues = retrieveProperties(childInfo, true);
		if( pValues == null )
			return 0;
			
		return pValues[0];
	}
	
	/**
	 * For single multiplicity the new value replaces the old one; for multi-valued properties it
	 * is appended, duplicates included.
	 */
	public final void addProperty(short ridPropName, String sValue)
	{
		MFWInfoObjectImpl.ChildInfo childInfo = validateChild(ridPropName, (short)1);
		
		int propValue = calculatePersistentValue((MFWInfoPropertyImpl)childInfo.getInfo(), sValue);
		
		persistProperty(childInfo, propValue);
	}	

	public final void addProperty(short ridPropName, boolean bValue)
	{
		MFWInfoObjectImpl.ChildInfo childInfo = validateChild(ridPropName, (short)1);
		MFWException.ASSERT(((MFWInfoProperty)childInfo.getInfo()).getDataType() == MFWInfoProperty.DATA_TYPE_BOOLEAN, "adding boolean Value is supported only for boolean properties");

		// Stores 1 for true and 0 for false, matching the == 1 test in getBooleanPropertyValue and
		// calculateStringValue.
		persistProperty(childInfo, (bValue ? 1 : 0));
	}
	
	public final void addProperty(short ridPropName, int iValue)
	{
		MFWInfoObjectImpl.ChildInfo childInfo = validateChild(ridPropName, (short)1);
		MFWException.ASSERT(((MFWInfoProperty)childInfo.getInfo()).getDataType() == MFWInfoProperty.DATA_TYPE_ENUM, "adding enum Value is supported only for enumerated properties");

		// The int is stored as given; it is not checked against the enum codes here.
		persistProperty(childInfo, iValue);
	}
	
	/**
	 * Returns an empty list when there are no children of this type, unlike getLinkNodes, which
	 * returns null.
	 */
	public final List<MFWNode> getObjectNodes(short ridObjName)
	{
		MFWInfoObjectImpl.ChildInfo detailedInfo = validateChild(ridObjName, (short)2);
		ArrayList<MFWNode> outResults = new ArrayList<MFWNode>();
		
		getChildObjects(detailedInfo, outResults);
		
		return outResults;
	}
	
	/**
	 * Gives the first child of the type, or null when the slot is empty.
	 */
	public final MFWNodeObject getObjectNode(short ridObjName)
	{
		MFWInfoObjectImpl.ChildInfo detailedInfo = validateChild(ridObjName, (short)2);
		
		return (MFWNodeObject)getFirstChildObject(detailedInfo);
	}
	
	/**
	 * Writes the new record, then appends it to the all-children list and the by-type slot. For a
	 * single-multiplicity type a second add replaces the slot while the all-children list keeps
	 * both entries.
	 */
	public final MFWNodeObject addObjectNode(short ridObjName)
	{
		MFWInfoObjectImpl.ChildInfo childInfo = validateChild(ridObjName, (short)2);
		MFWInfoObjectImpl objInfo = (MFWInfoObjectImpl)childInfo.getInfo();

		int newObjPos = MFWNodeObjectPrst.create(this, objInfo);
		final MFWNodeObject newObj = (MFWNodeObject)mPMC.getProxyFor(newObjPos, objInfo);
		
		// Add to list of all children (get all nodes from Parent)
		updateAllChildrenList(newObjPos);
		
		// Add to array of children (map from type to Element)
		updateChildrenByTypeList(childInfo, newObjPos);
		
		// Only indexed child types are handed to the index manager, after the record is linked
		// into both lists.
		if( objInfo.isIndexed() )
			mPMC.getIndexManager().indexObject(newObj);
		
		return newObj;		
	}

	public final MFWNodeObject addExpandableObjectNode(short ridObjName)
	{
		// Persistent nodes are never expandable
		return addObjectNode(ridObjName);
	}

	/**
	 * validateChild with 0 accepts an object or property name. The link record goes into the
	 * all-children and links lists but not into any per-type slot, so only the query paths reach
	 * it, through queryLinkNodes.
	 */
	public final void addLinkNode(short ridChildName, short idLinkSrc, String queryPath)
	{
		validateChild(ridChildName, (short)0);		// Object or Property

		// Create link node 
		int newLinkPos = MFWNodeLinkPrst.create(this, ridChildName, idLinkSrc, queryPath);
		
		// Add to list of all children (get all nodes from Parent)
		updateAllChildrenList(newLinkPos);
		
		// Add to Link Only List
		updateLinkList(newLinkPos);
	}
	
	/**
	 * Returns null when no link was ever added; otherwise one link proxy per entry, in insertion
	 * order.
	 */
	public List<MFWNodeLink> getLinkNodes()
	{
    	int linkListPos = mPMC.getPMCStore().getInt( mPosition+LAYOUT_OFFSET_LINKS_LIST );
    	if( linkListPos == 0 )
    		return null;		// No links are defined
    		
       	MFWPList<MFWPElementInt> linkList = MFWPList.open(mPMC.getPMCStore(), linkListPos);
       	ArrayList<MFWNodeLink> outLinks = new ArrayList<MFWNodeLink>( linkList.size() );

		MFWPElementInt aValue = new MFWPElementInt();
		  	
		final MFWPList<MFWPElementInt>.Iterator itr = linkList.getIterator();
		while( itr.hasNext() )
		{
			itr.next(aValue);
			MFWNodeLink aLinkNode = (MFWNodeLink)mPMC.getProxyFor(aValue.getValue(), MFWModel.getInstance().getLinkNodeInfo() );
			outLinks.add(aLinkNode);
		}
		
		return outLinks;
	}

	/**
	 * Removal is always rejected through MFWException.ASSERT with a false condition.
	 */
	public final void removeChildNode(MFWNode childNode)
	{
		MFWException.ASSERT(false, "Removing nodes is not supported for persistent implementation of MFW objects");		
	}

	// Expandable Node Protocol
	public byte getExpandStatus(short ridChildName)
		{ return 1; }
	
	/**
	 * The stored state never changes, so the status passed in is ignored.
	 */
	public void setExpandStatus(short ridChildName, byte expandStat)
		{ return; }
	
	/**
	 * No lock is given because expand status is fixed.
	 */
	public Object getExpandLock()
		{ return null; }
	
	/**
	 * Only the current step's child name is used here; the spec is passed on so that link targets
	 * can apply it.
	 */
	protected void queryChild(MFWRequestContextUser aContext, MFWQuerySpec aQuerySpec, List<MFWNode> outResults)
	{
		short ridChildName = aQuerySpec.getCurrentStepPatternRID();
		
		final MFWInfoObjectImpl.ChildInfo detailedInfo = validateChild(ridChildName, (short)0);

		queryChildInstances(aContext, detailedInfo, aQuerySpec, outResults);
	}
	
	/**
	 * Same as the spec-based overload, but links are resolved with a null spec.
	 */
	protected void queryChild(MFWRequestContextUser aContext, short ridChildName,	List<MFWNode> outResults)
	{
		final MFWInfoObjectImpl.ChildInfo detailedInfo = validateChild(ridChildName, (short)0);

		queryChildInstances(aContext, detailedInfo, null, outResults);
	}
	
	/**
	 * The rest of the spec is ignored; only the current step's child name selects the child.
	 */
	protected MFWNode querySingleChild(MFWRequestContextUser aContext, MFWQuerySpec aQuerySpec)
	{
		short ridChildName = aQuerySpec.getCurrentStepPatternRID();
		return querySingleChild(aContext, ridChildName);
	}
	
	protected MFWNode querySingleChild(MFWRequestContextUser aContext, short ridChildName)
	{
		MFWNode outNode = null;
		
		final MFWInfoObjectImpl.ChildInfo detailedInfo = validateChild(ridChildName, (short)0);

		outNode = querySingleChildInstance(aContext, detailedInfo);
		
		return outNode;
	
	}

	/**
	 * The spec is ignored; every child is returned.
	 */
	protected void queryAllChildren(MFWRequestContextUser aContext, MFWQuerySpec aQuerySpec, List<MFWNode> outResults)
	{
		queryAllChildren(aContext, outResults);
	}
	
	/**
	 * Unlike getChildNodes, link children are replaced by their targets, one level deep, while
	 * property and object children are added as nodes.
	 */
	protected void queryAllChildren(MFWRequestContextUser aContext, List<MFWNode> outResults)
	{
		final MFWInfoObjectImpl myInfo = (MFWInfoObjectImpl)getObjectInfo();
		
		// Add property nodes
		for(MFWInfoObjectImpl.ChildInfo aChildInfo : myInfo.getDetailedChildrenInfo() )
		{
			if( aChildInfo.getInfo().getNodeType() != MFWInfo.NODE_TYPE_PROPERTY )		// property nodes only
				continue;
			
			// Calculate string values and generate nodes
			int[] pValues = retrieveProperties(aChildInfo,false);
			if( pValues != null )
			{
				for(int idx=0;idx < pValues.length;idx++)
					outResults.add(makePropertyNode(aChildInfo, pValues[idx]));
			}
		}
		
		// Add object nodes
    	int allList = mPMC.getPMCStore().getInt( mPosition+LAYOUT_OFFSET_CHILDREN_ALL_LIST );
    	if( allList == 0 )
    		return;		// Object has only property nodes
    		
    	// Process all children list
       	MFWPList<MFWPElementInt> myChildren = MFWPList.open(mPMC.getPMCStore(), allList);
       	
       	// Link records are told apart from object records by comparing the GUID short at offset 0
       	// of each child record with the link node's GUID.
       	final MFWInfo linkInfo = MFWModel.getInstance().getLinkNodeInfo();

		MFWPElementInt aValue = new MFWPElementInt();
		
		final MFWPList<MFWPElementInt>.Iterator itr = myChildren.getIterator();
		while( itr.hasNext() )
		{
			itr.next(aValue);
			
			// This relies on link records also starting with their GUID at offset 0.
			short childGUID = mPMC.getPMCStore().getShort(aValue.getValue());
			if( childGUID == linkInfo.getGUID() )
			{
				// Link children = links to one level deep
				MFWNodeLinkPrst aChildLinkNode = (MFWNodeLinkPrst)mPMC.getProxyFor(aValue.getValue(), linkInfo);
				// A RuntimeException whose message is a configured known error code is dropped, so
				// that link adds nothing and the loop goes on; any other exception is rethrown.
				try {
					aChildLinkNode.getLinkedNodes( mPMC.getCluster(), aContext, null, outResults);
				}
				catch(RuntimeException ex)
				{
					String errorCode = ex.getMessage();
			    	final MFWConfiguration config = MFWConfiguration.getInstance();
	    	
			    	boolean knownErrorCode = config.isKnownErrorCode(errorCode);
			    	if(!knownErrorCode)
			    		throw ex;
				}
			}
			else
				outResults.add(mPMC.getProxyFor(aValue.getValue()));
		}			
	}
	
	/**
	 * Dynamic properties give one dynamic node whatever is stored; other properties give one node
	 * per stored value, or a default node when none is stored. Objects give the stored children
	 * followed by the targets of links whose child name matches.
	 */
	private void queryChildInstances(MFWRequestContextUser aContext, MFWInfoObjectImpl.ChildInfo childInfo, MFWQuerySpec aQuerySpec, List<MFWNode> outResults)
	{
		if( childInfo.getInfo().getNodeType() == MFWInfo.NODE_TYPE_PROPERTY )		// property node
		{
			if( ((MFWInfoProperty)childInfo.getInfo()).isDynamic() )
			{
				outResults.add( new MFWNodePropertyDynamic(this, (MFWInfoPropertyImpl)childInfo.getInfo(), aContext, getCluster().getConnection()) );
				return;
			}
			
			int[] pValues = retrieveProperties(childInfo,false);
			if( pValues == null )
			{
				// Add default instance  (could be null for output)
				MFWNodeProperty defNode = MFWNodeProperty.makeDefaultPropertyNode(this, childInfo);
				if( defNode != null )
					outResults.add(defNode);
				return;
			}
				
			for(int idx=0;idx<pValues.length;idx++)
			{
				// Add to output values for get property transform
				outResults.add(makePropertyNode(childInfo, pValues[idx]));
			}
		}
		else
		{
			// Object or Link
			getChildObjects(childInfo, outResults);
			queryLinkNodes(aContext, aQuerySpec, childInfo, outResults, false);	
		}
	}
	
	//-- Private Methods --
	//---------------------
	protected final MFWNode querySingleChildInstance(MFWRequestContextUser aContext, MFWInfoObjectImpl.ChildInfo childInfo)
	{
		if( childInfo.getInfo().getNodeType() == MFWInfo.NODE_TYPE_PROPERTY )		// property node
		{
			if( ((MFWInfoProperty)childInfo.getInfo()).isDynamic() )
				return new MFWNodePropertyDynamic(this, (MFWInfoPropertyImpl)childInfo.getInfo(), aContext, getCluster().getConnection());
			
			int[] pValues = retrieveProperties(childInfo,true);
			if( pValues == null )
			{
				// Add default instance  (could be null for output)
				return MFWNodeProperty.makeDefaultPropertyNode(this, childInfo);
			}
				
			// Add to output values for get property transform
			return makePropertyNode(childInfo, pValues[0]);
		}
		
		MFWNode outNode = getFirstChildObject(childInfo);
		if( outNode != null )
			return (MFWNodeObject)outNode;
		
		ArrayList<MFWNode> outResults = new ArrayList<MFWNode>();
		// bOnlyFirst makes queryLinkNodes stop at the first link that yields a result, and the
		// fresh list makes that test count only link targets.
		queryLinkNodes(aContext, null, childInfo, outResults, true);
		
		if( outResults.size() > 0 )
			return outResults.get(0);
		
		return null;
	}
	
	/**
	 * Inverse of calculatePersistentValue: enum codes go through validateEnumeratedValue, 1
	 * becomes "true" and anything else "false", and all other types are string-pool ids.
	 */
	private String calculateStringValue(MFWInfoPropertyImpl propInfo, int prstValue)
	{
		String sValue = null;
		
		switch(propInfo.getDataType() )
		{
		case MFWInfoProperty.DATA_TYPE_ENUM:		// enumerated
			sValue = propInfo.validateEnumeratedValue(prstValue);
			break;
			
		case MFWInfoProperty.DATA_TYPE_BOOLEAN:		// boolean
			sValue = ((prstValue == 1) ? "true" : "false");
			break;
			
		default:
			sValue = mPMC.getStringPool().getString(prstValue);
			break;
		}					

		return sValue;
	}
	
	/**
	 * Returns null for an empty slot, a one-element array holding the slot value for single
	 * multiplicity, or the list entries in order. With bOnlyFirst the array has length 1, so an
	 * empty list leaves it holding 0.
	 */
	private int[] retrieveProperties(MFWInfoObjectImpl.ChildInfo childInfo, boolean bOnlyFirst)
	{
		int[] outValues = null;
		
    	MFWPStore aStore = mPMC.getPMCStore();

		int childSlotValue = aStore.getInt(calculateChildEntryPosition(childInfo));
		// A single-multiplicity value of -1 reads back as an empty slot.
		if( childSlotValue == UNINITIALIZED )
			return null;
		
		if( childInfo.hasSingleMultiplicity() )
			outValues = new int[] { childSlotValue };
		else
		{
			MFWPList<MFWPElementInt> propInstances = MFWPList.open(aStore, childSlotValue);
			outValues = new int[ (bOnlyFirst ? 1 : propInstances.size()) ];
		
			// Add to output values for get property transform
			final MFWPList<MFWPElementInt>.Iterator itr = propInstances.getIterator();
			MFWPElementInt aValue = new MFWPElementInt();
			for(int idx=0;idx < outValues.length && itr.hasNext();idx++ )
			{
				itr.next(aValue);
				outValues[idx] = aValue.getValue();
			}
		}
		return outValues;
	}

	/**
	 * Only the exact string "true" maps to 1; null, "TRUE" and every other string map to 0.
	 */
	private int calculatePersistentValue(MFWInfoPropertyImpl propInfo, String sValue)
	{
		int pValue = 0;
		
		switch(propInfo.getDataType() )
		{
		case MFWInfoProperty.DATA_TYPE_ENUM:		// enumerated
			pValue = propInfo.getEnumCode(sValue);
			break;
			
		case MFWInfoProperty.DATA_TYPE_BOOLEAN:		// boolean
			pValue = ("true".equals(sValue) ? 1 : 0);
			break;
			
		default:
			// String-typed values are stored as pool ids. Non-empty values of indexed properties
			// are indexed here, before persistProperty writes the id.
			pValue = mPMC.getStringPool().poolString(sValue);
				
			// Add to index if needed
			if( propInfo.isIndexed() && sValue != null && sValue.length() > 0 )
				mPMC.getIndexManager().addToIndex(propInfo, this, pValue);

			break;
		}					

		return pValue;
	}
	
	/**
	 * For single multiplicity the slot is overwritten; otherwise a list with room for 4 is created
	 * the first time and the value is appended.
	 */
	private void persistProperty(MFWInfoObjectImpl.ChildInfo childInfo, int propPrstValue)
	{
    	MFWPStore aStore = mPMC.getPMCStore();
    	int childSlot = calculateChildEntryPosition(childInfo);
    	
    	if( childInfo.hasSingleMultiplicity() )
    		aStore.updateInt(childSlot, propPrstValue);
		else
		{
			MFWPElementInt childValue = new MFWPElementInt(propPrstValue);
			MFWPList<MFWPElementInt> childList = null;
			
			int childPropPos = aStore.getInt(childSlot);
			if( childPropPos == UNINITIALIZED )
			{
				// Persist in a list (create if needed)
				childList = MFWPList.create(aStore, (short)4, childValue);
				aStore.updateInt(childSlot, childList.getPosition());
			}
			else
				childList = MFWPList.open(aStore, childPropPos);
			
			childList.add(childValue);
		}
	}
	
	/**
	 * Enum and boolean nodes keep the raw int; other types get their string resolved from the pool
	 * when the node is built.
	 */
	private MFWNodeProperty makePropertyNode(MFWInfoObjectImpl.ChildInfo childInfo, int pValue)
	{
		MFWInfoPropertyImpl propInfo = (MFWInfoPropertyImpl)childInfo.getInfo();
		
		// Enumerated and boolean values are kept as ints
		if( propInfo.getDataType() == MFWInfoProperty.DATA_TYPE_ENUM || propInfo.getDataType() == MFWInfoProperty.DATA_TYPE_BOOLEAN )
			return new MFWNodePropertyInt(this, propInfo, pValue);
					
		return new MFWNodePropertyString(this, propInfo, calculateStringValue(propInfo, pValue));
	}

	/**
	 * Walks the links list in insertion order and resolves only links whose child RID equals the
	 * requested child type. When bOnlyFirst is set it returns as soon as outResults is non-empty.
	 */
	private void queryLinkNodes(MFWRequestContextUser aContext, MFWQuerySpec aQuerySpec, MFWInfoObjectImpl.ChildInfo childInfo, List<MFWNode> outResults, boolean bOnlyFirst)
	{
    	int linksListPos = mPMC.getPMCStore().getInt(mPosition + LAYOUT_OFFSET_LINKS_LIST);
    	if( linksListPos != 0 )
    	{
    		MFWCluster ownerCluster = getCluster();

			// process list of links children
			MFWPList<MFWPElementInt> myChildren = MFWPList.open(mPMC.getPMCStore(), linksListPos);
		  	
			MFWPElementInt aValue = new MFWPElementInt();
			  	
			final MFWPList<MFWPElementInt>.Iterator itr = myChildren.getIterator();
			while( itr.hasNext() )
			{
				itr.next(aValue);
				MFWNodeLink aChildLinkNode = (MFWNodeLink)mPMC.getProxyFor(aValue.getValue(), MFWModel.getInstance().getLinkNodeInfo() );
				
				// only process links that have a matching child name
				if( childInfo.getInfo().getRID() != aChildLinkNode.getLinkChildRID() )
					continue;
				
				// Known error codes are swallowed as in queryAllChildren, so a failing link just
				// adds nothing.
				try {
					aChildLinkNode.getLinkedNodes(ownerCluster, aContext, aQuerySpec, outResults);
				}
				catch(RuntimeException ex)
				{
					String errorCode = ex.getMessage();
			    	final MFWConfiguration config = MFWConfiguration.getInstance();
	    	
			    	boolean knownErrorCode = config.isKnownErrorCode(errorCode);
			    	if(!knownErrorCode)
			    		throw ex;
				}
			
				if( bOnlyFirst && outResults.size() > 0 )
					return;
			}
    	}
	
	}
	
	/**
	 * Appends a proxy for each stored child of one type, typed with the child info, and adds
	 * nothing when the slot is empty.
	 */
	private void getChildObjects(MFWInfoObjectImpl.ChildInfo childInfo, List<MFWNode> outResults)
	{
    	int childPropPos = mPMC.getPMCStore().getInt(calculateChildEntryPosition(childInfo));
		if( childPropPos != UNINITIALIZED )
		{
			if( childInfo.hasSingleMultiplicity() )
				outResults.add(mPMC.getProxyFor(childPropPos, childInfo.getInfo()));
			else
			{
				MFWPList<MFWPElementInt> myChildren = MFWPList.open(mPMC.getPMCStore(), childPropPos);
			  	
				MFWPElementInt aValue = new MFWPElementInt();
				  	
				final MFWPList<MFWPElementInt>.Iterator itr = myChildren.getIterator();
				while( itr.hasNext() )
				{
					itr.next(aValue);
					outResults.add(mPMC.getProxyFor(aValue.getValue(), childInfo.getInfo()));
				}						
			}
		}
	}
	
	/**
	 * Returns the single stored child or the head of the list, or null when the slot is empty or
	 * the list has no entries.
	 */
	private MFWNode getFirstChildObject(MFWInfoObjectImpl.ChildInfo childInfo)
	{
		MFWNode outNode = null;
		
    	int childPropPos = mPMC.getPMCStore().getInt(calculateChildEntryPosition(childInfo));
		if( childPropPos != UNINITIALIZED )
		{
			if( childInfo.hasSingleMultiplicity() )
				outNode = mPMC.getProxyFor(childPropPos, childInfo.getInfo());
			else
			{
				MFWPList<MFWPElementInt> myChildren = MFWPList.open(mPMC.getPMCStore(), childPropPos);
			  	
				final MFWPList<MFWPElementInt>.Iterator itr = myChildren.getIterator();
				if( itr.hasNext() )
				{
					MFWPElementInt aValue = new MFWPElementInt();
					itr.next(aValue);
					outNode = mPMC.getProxyFor(aValue.getValue(), childInfo.getInfo());
				}						
			}
		}
		
		return outNode;
	}
	
	/**
	 * Creates the all-children list on first use, sized from the object info's initial size or 4
	 * when that is not positive, then appends the child position.
	 */
	private void updateAllChildrenList(int childPos)
	{
		MFWPElementInt childValue = new MFWPElementInt(childPos);
		MFWPList<MFWPElementInt> allChildren = null;
		
		int allListPos = mPMC.getPMCStore().getInt(mPosition+LAYOUT_OFFSET_CHILDREN_ALL_LIST);
		if( allListPos == 0 )
		{
			short initialSize = ((MFWInfoObjectImpl)getObjectInfo()).getInitialChildrenListSize();
			
			allChildren = MFWPList.create(mPMC.getPMCStore(), (initialSize > 0) ? initialSize : (short)4, childValue);
			mPMC.getPMCStore().updateInt(mPosition+LAYOUT_OFFSET_CHILDREN_ALL_LIST, allChildren.getPosition());
		}
		else
			allChildren = MFWPList.open(mPMC.getPMCStore(), allListPos);
		
		allChildren.add(childValue);
	}

	/**
	 * Same slot rule as persistProperty, but it stores child record positions instead of property
	 * values.
	 */
	private void updateChildrenByTypeList(MFWInfoObjectImpl.ChildInfo childInfo, int childPos)
	{
    	MFWPStore aStore = mPMC.getPMCStore();
    	if( childInfo.hasSingleMultiplicity() )
    		aStore.updateInt(calculateChildEntryPosition(childInfo), childPos);
		else
		{
			MFWPElementInt childValue = new MFWPElementInt(childPos);
			MFWPList<MFWPElementInt> childList = null;
			
			int childPropPos = aStore.getInt(calculateChildEntryPosition(childInfo));
			if( childPropPos == UNINITIALIZED )
			{
				// Persist in a list (create if needed)
				childList = MFWPList.create(aStore, (short)4, childValue);
				aStore.updateInt(calculateChildEntryPosition(childInfo), childList.getPosition());
			}
			else
				childList = MFWPList.open(aStore, childPropPos);
			
			childList.add(childValue);
		}
	}

	/**
	 * Unlike the per-type slots, the links pointer uses 0 as "absent"; the list starts with room
	 * for 4 entries.
	 */
	private void updateLinkList(int childPos)
	{
		MFWPElementInt childValue = new MFWPElementInt(childPos);
		MFWPList<MFWPElementInt> linkList = null;
		
    	int linkListPos = mPMC.getPMCStore().getInt(mPosition+LAYOUT_OFFSET_LINKS_LIST);
		if( linkListPos == 0 )
		{
			linkList = MFWPList.create(mPMC.getPMCStore(), (short)4, childValue);
			mPMC.getPMCStore().updateInt(mPosition+LAYOUT_OFFSET_LINKS_LIST, linkList.getPosition());
		}
		else
			linkList = MFWPList.open(mPMC.getPMCStore(), linkListPos);
		
		linkList.add(childValue);
	}
	
}

/*
 * Builds and serves a lazily populated model of one cube's metadata: dimensions, hierarchies,
 * levels, query items, measures, calculations and the cube's default measure. On first use,
 * initialSetup creates the project, locales, root namespace and data source nodes and reads cube
 * properties. After that, children are fetched only when a query step or an ID lookup reaches a
 * node. expandAll walks the whole tree at once, and mExpandMode records its progress.
 * expandChildren is the single point that validates a parent/child pair, issues metadata requests
 * through mMDRequest, and hands the records to mObjLoader. Each parent node records, per child
 * type, whether it has been expanded, and this stops repeated requests.
 */
package com.norbevia.mfwa4j.adaptorDim;

import com.norbevia.mfw4j.framework.MFWCluster;
import com.norbevia.mfw4j.framework.MFWConnection;
import com.norbevia.mfw4j.framework.MFWCrnIDAdvancedLookup;
import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWInfoProperty;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNode;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.framework.log.MFWLogRuntimeIndicators;
import com.norbevia.mfw4j.utilities.MFWConnectionStringParser;
import com.norbevia.mfw4j.utilities.MFWCrnIDHelper;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWStringHelper;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.metadata.record.PropertyRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jaxen.expr.NameStep;
import org.jaxen.expr.Step;

/** A connection to a single cube */
public final class MFWDimConnection extends MFWConnection
{
	/**
	 * Tracks whether namespace objects are expanded on demand, are being fully
	 * expanded, or have all been populated already.
	 */
	enum EExpandMode {eExpandOnDemand, eExpandAllStarted, eExpandAllDone};

	/**
	 * Set by initialSetup or reconstructSetup. It receives the cube properties and the
	 * cubeDefaultMeasure property.
	 */
	private MFWNodeObject			mDataSourceNode = null;	//Node representing the cube in the MDR
	/**
	 * Start point for every ID lookup. Its name children must match the first entry of a looked-up
	 * ID.
	 */
	private MFWNodeObject			mRootNamespace = null;	//Node representing the root namespace in LWM model
	/**
	 * Prefix of every partial ID that lookup builds while it walks down the tree.
	 */
	private String					mRootNamespaceID = null;//String ID of the root namespace
	
	/**
	 * Created in the constructor because initialSetup and reconstructSetup both need it before any
	 * other helper exists.
	 */
	private MFWDimLocaleHelper		mHlprLocale = null;
	/**
	 * Created in initialSetup or reconstructSetup, not in the constructor, so it is null until one
	 * of them runs.
	 */
	private MFWDimObjectLoader		mObjLoader = null;		//A helper class for populating the model objects
	/**
	 * Built from the design locale, so it can only be created after mHlprLocale.setupLocales has
	 * run.
	 */
	private MFWMetadataRequest		mMDRequest = null;		//A helper class for issuing metadata requests

	/**
	 * Each LWM object we create is shadowed by an OLAP type.
	 */
	private MFWOLAPSchema			mOlapSchema=null;

	/** Indicates whether all namespace objects are already populated. */
	private EExpandMode				mExpandMode=EExpandMode.eExpandOnDemand;

	/**
	 * Constructor. Shouldn't be called directly by adaptor code.
	 * 
	 * @param aReuseInfo Info saved inside a connection reuse map.
	 * @param anAdaptor The runtime object for the type of adaptor we're dealing with.
	 */
	MFWDimConnection (MFWDimConnectionReuseInfo aReuseInfo, MFWDimAdaptor anAdaptor)
	{
		// The source must be set up by the superclass first, because the locale helper on the next
		// lines reads getSource().
		super (aReuseInfo, anAdaptor);
		
		MFWDimAdaptor.debugTrace ("----------- Constructing a new connection:", this);
		
		mHlprLocale = new MFWDimLocaleHelper(getSource());
		mOlapSchema = new MFWOLAPSchema ();
	}

	/**
	 * Releases the helpers held by this connection.
	 */
	@Override
	public void destroy()
	{
		MFWDimAdaptor.debugTrace ("----------- destroying connection:", this);
		
		// The superclass is destroyed last, after the helpers that reference its source and
		// cluster.
		mHlprLocale.destroy();
		mObjLoader.destroy();
		mMDRequest.destroy();
		
		super.destroy();
	}
	
	/**
	 * Returns eExpandOnDemand until expandAll starts. It returns eExpandAllDone after expandAll
	 * finishes, and right away for a connection restored by reconstructSetup.
	 */
	EExpandMode getExpandMode ()
	{
		return mExpandMode;
	}


	/* Interface overrides*/
	/**
	 *  {@inheritDoc}
	 */
	protected void initialSetup (MFWRequestContextUser aContext, MFWNodeObject aLinkNodeParent)
	{
		// The order below is required: the loader creates the project node, locales hang off it,
		// the metadata request needs the design locale, and the root namespace needs the resolved
		// cube name.
		MFWModelRes gModelRes = MFWModelRes.getInstance();

		mObjLoader = new MFWDimObjectLoader(this, mHlprLocale);
		MFWNodeObject projNode = mObjLoader.setupProject(getCluster().getRootNode(), getSource());

		//Create design and object locales
		mHlprLocale.setupLocales (aContext,projNode, aLinkNodeParent, true);

		// The per-request context is passed here, and the request object keeps it for the requests
		// made during setup.
		mMDRequest = new MFWMetadataRequest (getSource(), mHlprLocale.getDesignLocale(), aContext);

		//Find out the name of the cube being connected to and update the source
		String sCubeName = (String)getSource().getScope("cube");
		// With no "cube" scope, the provider's default cube is asked for, and its name is written
		// back into the source scope and the request. Later code then always sees a non-empty cube
		// name.
		if (sCubeName==null || sCubeName.length()==0)
		{
			CubeRecord cubeResponse = mMDRequest.doCubeRequest (aContext, getSource(), null);
			sCubeName = cubeResponse.getName();
			getSource().addScope("cube", sCubeName);
			mMDRequest.setCubeName (sCubeName);
		}

		//Create the root namespace of the project
		mRootNamespace = mObjLoader.setupRootNamespace(projNode, aLinkNodeParent, sCubeName);
		// Every partial ID in lookup is built from this value, so a missing ID property would
		// break all lookups. This is why it is asserted.
		mRootNamespaceID = mRootNamespace.getPropertyValue(gModelRes.RID_ID);
		MFWException.ASSERT(mRootNamespaceID!=null, "Expecting an ID property for root LWM namespace");

		// The data source must exist before queryCubeInfo, which writes the cube properties into
		// mDataSourceNode.
		mDataSourceNode = mObjLoader.setupDataSource(aContext, projNode, getSource(), sCubeName);

		//Get cube properties from cube record
		queryCubeInfo(aContext);

		//Eveything under namespace was manually created. Set correct status for its children.
		projNode.setExpandStatus(gModelRes.RID_namespace, (byte) 1);
		// A status of 1 makes the private expand return at once for these child types, so the
		// nodes created by hand are never fetched again from the provider.
		projNode.setExpandStatus(gModelRes.RID_dataSource, (byte) 1);		

		//Mark current user as the most recent(at the back of list) to use this
		//connection.
		((MFWDimConnectionReuseInfo)getReuseInfo()).addRecentUser(aContext);
	}

	/**
	 *  {@inheritDoc}
	 */
	protected void reconstructSetup (MFWRequestContextUser aContext, MFWNodeObject aLinkNodeParent)
	{
		// The restored model is already fully populated. Setting Done first means expandChildren
		// returns early wherever a node's status is 1, and lookup uses the advanced, brute-force
		// path.
		mExpandMode=EExpandMode.eExpandAllDone;

		//Locate the project node restored from disk
		MFWModelRes gModelRes = MFWModelRes.getInstance();
		// The project node is read from the restored cluster instead of being created, and its
		// absence is fatal.
		MFWNodeObject aProjNode = getCluster().getRootNode().getObjectNode(gModelRes.RID_project);
		MFWException.ASSERT(aProjNode!=null, "Failed to locate the project node in DimConnection::reconstructSetup");

		//Recreate the locales used before the connection was persisted to disk
		mHlprLocale.setupLocales(aContext,aProjNode, aLinkNodeParent, false);
		// The helpers are recreated after the locales, and the metadata request is bound to the
		// restored design locale.
		mObjLoader = new MFWDimObjectLoader(this, mHlprLocale);
		mMDRequest = new MFWMetadataRequest (getSource(), mHlprLocale.getDesignLocale(), aContext);

		//Now other useful pointers to model objects.
		mRootNamespace = aProjNode.getObjectNode(gModelRes.RID_namespace);
		MFWException.ASSERT(mRootNamespace != null, "Failed to locate the root namespace node in DimConnection::reconstructSetup");
		mRootNamespaceID = mRootNamespace.getPropertyValue(gModelRes.RID_ID);
		MFWException.ASSERT(mRootNamespaceID!=null, "Expecting an ID property for root LWM namespace in DimConnection::reconstructSetup");
		// The data source node is found again inside the restored project rather than built from
		// cube records.
		mDataSourceNode = mObjLoader.reconstructDataSource(aProjNode);

		//Mark current user as the most recent(at the back of list)
		((MFWDimConnectionReuseInfo)getReuseInfo()).addRecentUser(aContext);
	}

	/**
	 * Called for one query step on objNode. The step must be a NameStep, because only its local
	 * name is inspected.
	 */
	protected void expand (MFWRequestContextUser aContext, MFWQuerySpec aQuerySpec, MFWNodeObject objNode)
	{
		Step currStep = aQuerySpec.getCurrentStepPattern();
		MFWException.ASSERT(currStep instanceof NameStep, "Expecting a NameStep to expand");

		// A named step expands only the child type it resolves to.
		if ((!"*".equals(((NameStep)currStep).getLocalName())))
		{
			expand (aContext, aQuerySpec, aQuerySpec.getCurrentStepPatternRID(), objNode);
		}
		else //"*"  was the step pattern
		{
			// A "*" step expands every child type that the object's type information declares, one
			// after another. Types already marked expanded return early inside the private expand.
			MFWInfo[] vChildren = objNode.getObjectInfo().getChildrenInfo();
			for (int idx=0; idx<vChildren.length; ++idx)
			{
				expand (aContext, aQuerySpec, vChildren[idx].getRID(), objNode);
			}
		}
	}

	/**
	 * Loads the whole model with eager, nested expansions. While the mode is eExpandAllStarted,
	 * expandChildren ignores existing expand statuses, so every type is requested again.
	 */
	protected void expandAll (MFWRequestContextUser aContext, MFWNodeObject aLinkNodeParent)
	{
		mExpandMode=EExpandMode.eExpandAllStarted;

		MFWModelRes gModelRes = MFWModelRes.getInstance();

		// The runtime indicator is tagged with the namespace ID and closed by logEnd after the
		// default measure is populated.
		StringBuilder dbgHint = new StringBuilder("Fully expanding LWM cube -namespace ID:");
		dbgHint.append(mRootNamespaceID);
		MFWLogRuntimeIndicators dbg = new MFWLogRuntimeIndicators(dbgHint.toString());

		// A single "*" query spec is shared by every expansion below, so all of them use its
		// retrieval start and count.
		MFWQuerySpec aQuerySpec = MFWQuerySpec.create("*");

		//Get the top level dimensions under the namespace
		expandChildren (aContext, aQuerySpec, mRootNamespace, gModelRes.RID_dimension);
		ArrayList<MFWNodeObject> childDims = new ArrayList<MFWNodeObject>();
		// Collects dimensions under the namespace, including those nested in folders.
		mRootNamespace.findObjectNodesRecursively(gModelRes.RID_dimension, gModelRes.RID_folder,
												  (short) -1, null,
												  false, childDims);

		MFWNodeObject objMrsDim = null;	//Measure dimension
		//Get the hierarchies underneath them
		for (MFWNodeObject objDim: childDims)
		{
			// A measure-type dimension has no hierarchies here. Its measures and folders are
			// expanded recursively instead, and it is kept for the default-measure step.
			if ("measure".equals(objDim.getPropertyValue(gModelRes.RID_type)))
			{
				//Expand the measures and the folders
				expandAllMeasures (aContext, aQuerySpec, objDim);
				objMrsDim = objDim;
				continue;
			}

			ArrayList<MFWNodeObject> childHiers = new ArrayList<MFWNodeObject>();
			// Collects hierarchies under the dimension, including those nested in hierarchy
			// folders.
			objDim.findObjectNodesRecursively(gModelRes.RID_hierarchy, gModelRes.RID_hierarchyFolder,
											  (short) -1, null, false, childHiers);

			//Get hierarchy's level/queryItem objects under dimension
			for (MFWNodeObject objHrchy: childHiers)
			{
				// validateRequest returns false for parent-child hierarchies, so no levels are
				// added for them and childLevels stays empty.
				expandChildren (aContext, aQuerySpec, objHrchy, gModelRes.RID_level);
				ArrayList<MFWNodeObject> childLevels = new ArrayList<MFWNodeObject>();
				objHrchy.findObjectNodes(gModelRes.RID_level, (short) -1, null, childLevels);
				for (MFWNodeObject objLevel: childLevels)
				{	//Expand the queryItems under each level
					expandChildren (aContext, aQuerySpec, objLevel, gModelRes.RID_queryItem);
				}
				// With no levels (for example a parent-child hierarchy), query items are expanded
				// directly under the hierarchy. validateRequest allows this only when the
				// hierarchy is parent-child and visible.
				if (childLevels.size() == 0)
				{ //HACK: Expand the queryItems that appear right under hierarchies
					expandChildren (aContext, aQuerySpec, objHrchy, gModelRes.RID_queryItem);
				}
				expandChildren (aContext, aQuerySpec, objHrchy, gModelRes.RID_rootCaption);
				// Calculated members are only expanded when the source type is "RO", and named
				// sets only when it is "TMR".
				if ("RO".equals(getSource().getType()))
				{ //Expand calculated members under  dimension hierarchies
					expandChildren (aContext, aQuerySpec, objHrchy, gModelRes.RID_calculatedMember);
				}
			    if ("TMR".equals(getSource().getType()) )
			    { //Expand named sets under each hierarchy
			    	expandChildren (aContext, aQuerySpec, objHrchy, gModelRes.RID_hierarchyNamedSet);
			    }
			}
		}
		//Expand the namespace level calculations		
		expandChildren (aContext, aQuerySpec, mRootNamespace, gModelRes.RID_calculation);
		
		//Create the measure for cube default (if any).
		mExpandMode=EExpandMode.eExpandAllDone;

		// The mode is already Done at this point, so any expandChildren call made while the
		// default measure is populated skips child types marked as expanded. For "TMR" sources the
		// empty alias tables of each locale are passed in.
		Map<String, Object> aliasInfo = null;
		if ("TMR".equals(getSource().getType()))
		{
			aliasInfo = mHlprLocale.getEmptyAliasTablesForLocales ();
		}
		// objMrsDim is still null if no measure dimension was found. populateCubeDefaultMeasure
		// then searches for one itself, but only when the provider returns a default measure name.
		populateCubeDefaultMeasure (aContext, aQuerySpec, mDataSourceNode, objMrsDim, aliasInfo);
		dbg.logEnd();

		//Metadata request cleanup
		mMDRequest.destroy();
	}

	/**
	 * Overriden here to take the visible property from the node itself.
	 * 
	 * @param aContext Thread specific context.
	 * @param ridDynProp Id of the property to evaluate.
	 * @param parentNode The object where the property needs to be assigned.
	 */
	@Override
	protected String	evaluateDynamicProperty (MFWRequestContextUser aContext, short ridDynProp, MFWNodeObject parentNode)
	{
		// Only RID_visible is answered from the node's own stored property; a missing property
		// gives null. Every other dynamic property goes to the superclass.
		String outValue=null;
		if (ridDynProp == MFWModelRes.getInstance().RID_visible)
		{
			outValue=parentNode.getPropertyValue(MFWModelRes.getInstance().RID_visible);
		}
		else
		{
			outValue=super.evaluateDynamicProperty(aContext, ridDynProp, parentNode);
		}
		return outValue;
	}

	/**
	 * Resolves an ID to a node, expanding the tree one ID entry at a time. It returns null when
	 * the ID is empty, names a different cube, or any entry cannot be found.
	 */
	protected MFWNodeObject lookup (MFWRequestContextUser aContext,
									MFWInfoProperty indexProp,
									String indexValue,
									MFWNodeObject rootNode,
									List<MFWNodeObject> ancestorsChain)
	{
		// Name matching is needed when there is more than one locale or the source is "TMR",
		// because IDs can then differ from node names.
		boolean bNameMatchupIsNeeded =	mHlprLocale.getAllLocales().size() > 1 ||
										"TMR".equals(getSource().getType());

		ArrayList<String> vIDEntries = new ArrayList<String>();
		MFWCrnIDHelper.parseID(indexValue, vIDEntries);

		// An ID with no entries cannot name any node.
		if (vIDEntries.isEmpty())
			return null;

		//Check if new ID contains a different namespace (cube) hint
		if (!doesNameMatch (mRootNamespace, vIDEntries.get(0)))
			return null;

		// Once everything is expanded, a missing index entry cannot be fixed by expanding more.
		// Only the advanced lookup, which starts from the root namespace's parent, can still
		// resolve the ID.
		if (mExpandMode == EExpandMode.eExpandAllDone)
		{	//No multiple locales and not TMR models yield expected ID results. So the lookup fails.
			if (!bNameMatchupIsNeeded)
				return null;

			//Lookups need to succeed despite locales. Use brute force
			MFWNodeObject objNode=null;
			MFWCrnIDAdvancedLookup myLookup = new MFWCrnIDAdvancedLookup (mRootNamespace.getParentObject(), mObjLoader.getIDGenerator(), aContext);
	    	objNode = myLookup.lookup (indexValue, ancestorsChain);
	    	// On failure the caller's chain is cleared, so a failed lookup does not leave a
	    	// partial ancestry behind.
	    	if (objNode==null && ancestorsChain!=null)
	    	{
	    		ancestorsChain.clear();
	    	}
	    	return objNode;
		}

		//Start expanding to find the node matching the ID.
		MFWNodeObject lookedNode = null;
		// Example: for entries [Cube, D, H], the first pass looks up the root ID extended by D,
		// and the second pass looks up that ID extended by H. Each hit becomes the parent for the
		// next entry.
		String sPartialID = mRootNamespaceID;
		MFWNodeObject parentNode = mRootNamespace;
		MFWCluster aCluster = mRootNamespace.getCluster();
		for (int idx=1; idx<vIDEntries.size(); ++idx)
		{
			sPartialID = MFWCrnIDHelper.addEntryToID(sPartialID, vIDEntries.get(idx));

			// node is looked up using ID in the index
			lookedNode = aCluster.getIndexManager().lookup (indexProp, sPartialID);
			if (lookedNode==null)
			{
				//Node not there yet. Expand the parent node for each of its possible child types
		    	short[] childRIDs = mOlapSchema.getChildTypes (parentNode.getNameRID());
		    	if (childRIDs==null)
		    		return null;

				// Holding the parent's expand lock means concurrent lookups do not expand the same
				// parent at the same time. Each thread looks up the index again after each
				// expansion.
				synchronized (parentNode.getExpandLock())
				{
					// Child types are tried in schema order, and the loop stops at the first type
					// whose expansion produces a match.
					for (int i=0; lookedNode==null && i < childRIDs.length; ++i)
					{
						MFWQuerySpec aQuerySpec = MFWQuerySpec.create(MFWModelRes.getInstance().getResource(childRIDs[i]));
						expandChildren (aContext, aQuerySpec, parentNode, childRIDs[i]);
						lookedNode = aCluster.getIndexManager().lookup (indexProp, sPartialID);

						//Match by name if no id match was found and names may differ from IDs (multiple locales or TMR)
						if (lookedNode==null && bNameMatchupIsNeeded)
						{
							// Falls back to matching the entry against the localized names of the
							// children just expanded.
							lookedNode = lookChildrenByName(parentNode, childRIDs[i], vIDEntries.get(idx));
						}
					}
				}
			}

			if (lookedNode==null)
			{
				return null;
			}

			parentNode = lookedNode;
		}

		// The chain is filled only after the last entry resolves, from lookedNode up to the root
		// namespace. With a single-entry ID the loop never runs, lookedNode stays null, and null
		// is returned.
		if (lookedNode!=null && ancestorsChain!=null)
		{
			MFWCrnIDAdvancedLookup.addToAncestorsChain (lookedNode, mRootNamespace, ancestorsChain);
		}

		return lookedNode;
	}

	/**
	 * Only the metadata request resources are released. The model nodes remain.
	 */
	protected void notifyLinkSourceClosing (MFWCluster aSourceCluster, MFWRequestContextUser aContext)
	{
		//Metadata request cleanup
		mMDRequest.destroy();
	}

	/* Private implementation*/
	private void expand (MFWRequestContextUser aContext, MFWQuerySpec querySpec, short ridChild, MFWNodeObject objNode)
	{
		//Check to see if the object was expanded for child type already
		if (objNode.getExpandStatus(ridChild) == 1)
			return;

		// Three steps are tried in order: a direct expansion of the child type, then the folder
		// types that can hold it, then the superclass default. Each step runs only if the previous
		// one returned false.
		boolean bFound=expandChildren (aContext, querySpec, objNode, ridChild);
		//Expand folders in the hierarchy to find the requested object
		if (!bFound)
			bFound=expandFolders (aContext, querySpec, ridChild, objNode);

		if (!bFound)
			super.defaultExpand(aContext, ridChild, objNode);
	}

	/**
	 * Returns false when the parent cannot hold ridChild or the schema has no OLAP spec for it.
	 * Otherwise it returns true, including for RID_rootMember, which is never populated here.
	 */
	@SuppressWarnings("null")
	final boolean expandChildren (MFWRequestContextUser aContext, MFWQuerySpec aQuerySpec, MFWNodeObject parentNode, short ridChild)
	{
		if (!validateRequest(ridChild, parentNode))
			return false;

		if (ridChild == MFWModelRes.getInstance().RID_rootMember)
			return true;

		// Already expanded types are skipped, except during expandAll, when everything is fetched
		// again.
		if (parentNode.getExpandStatus(ridChild)==1 &&
			mExpandMode != MFWDimConnection.EExpandMode.eExpandAllStarted)
			return true; //Nothing new to add

		// One model type can map to several OLAP specs, and each one gets its own request.
		// populateCluster then marks the parent as expanded for that spec's RID.
		ArrayList<MFWOLAPSchema.DimObjectSpec> olapTypes = mOlapSchema.getObjectSpecs(ridChild);
		if (olapTypes.size()==0)
			return false;

		for (int idx=0; idx<olapTypes.size(); ++idx)
		{
			MFWOLAPSchema.DimObjectSpec olapType = olapTypes.get(idx);

			// For a spec with OLAP type 12, no metadata request is made; the default-measure path
			// runs instead, with alias tables only for "TMR" sources.
			if (olapType.mObjOLAPType != 12)
			{  //Issue a metadata request
				Map<String, ? extends Object> aliasInfo = mHlprLocale.getAliasTables(olapType.mObjRID, getSource(), parentNode);
				// The retrieval start index and count of the query spec limit how many records are
				// requested.
				List<? extends MetadataRecord> queryResponse = mMDRequest.doMetadataRequest(parentNode, olapType.mObjOLAPType, aliasInfo,
																							aQuerySpec.getRetrievalStartIndex(), aQuerySpec.getRetrievalCount(), aContext);
				populateCluster (aContext, aQuerySpec, parentNode, olapType, queryResponse);
			}
			else
			{  //Issue some special request to get the cube's defaultMeasure.
				Map<String, ? extends Object> aliasInfo = null;
				if ("TMR".equals(getSource().getType()))
				{
					aliasInfo = mHlprLocale.getAliasTables(olapType.mObjRID, getSource(), parentNode);
				}
				populateCubeDefaultMeasure (aContext, aQuerySpec, parentNode, null, aliasInfo);
			}
		}
		return true;
	}

	/**
	 * Folder child types are never fetched directly. They appear as a side effect of expanding the
	 * object types that live inside them, and only when the source config enables the matching
	 * capability.
	 */
	private boolean expandFolders (MFWRequestContextUser aContext, MFWQuerySpec aQuerySpec, short ridPattern, MFWNodeObject objParent)
	{
		boolean	bFound=false;

		MFWModelRes gModelRes = MFWModelRes.getInstance();

		String sConfigSetting = getAdaptor().getSourceConfig().getCapability("Display_Path");
		// A capability counts as enabled only when its value is exactly "true". A missing or
		// differently spelled value turns it off.
		boolean bSupportsDisplayPath = sConfigSetting!=null &&
									   "true".equals(sConfigSetting);
		sConfigSetting = getAdaptor().getSourceConfig().getCapability("dimensionGroup");
		boolean bSupportsDimGroup = sConfigSetting!=null &&
									"true".equals(sConfigSetting);

		// Namespace folders come from dimension expansion when dimensionGroup is set, and from
		// calculation expansion when Display_Path is set.
		if (ridPattern == gModelRes.RID_folder &&
			objParent.getNameRID() == gModelRes.RID_namespace)
		{	//Looks like "folders" need expansion under namespace
			if (bSupportsDimGroup)
				bFound = expandChildren (aContext, aQuerySpec, objParent, gModelRes.RID_dimension);
			if (bSupportsDisplayPath)
				bFound = expandChildren (aContext, aQuerySpec, objParent, gModelRes.RID_calculation);
		}
		else if (bSupportsDisplayPath &&
				 ridPattern == gModelRes.RID_hierarchyFolder &&
				 objParent.getNameRID() == gModelRes.RID_dimension)
		{  //Looks like "folders" need expansion under dimension
			bFound = expandChildren (aContext, aQuerySpec, objParent, gModelRes.RID_hierarchy);
		}
		else if (bSupportsDisplayPath &&
				 ridPattern == gModelRes.RID_measureFolder &&
				 (objParent.getNameRID() == gModelRes.RID_dimension ||
				  objParent.getNameRID() == gModelRes.RID_measure))
		{  //Looks like "folders" need expansion under dimension or under other folders
			bFound = expandChildren (aContext, aQuerySpec, objParent, gModelRes.RID_measure);
		}
		return bFound;
	}

	/**
	 * Decides whether ridChild may exist under objParent, using the parent's type and its
	 * properties. Child types not checked here are always allowed.
	 */
	@SuppressWarnings("null")
	private boolean validateRequest (short ridChild, MFWNodeObject objParent)
	{
		MFWModelRes gModelRes = MFWModelRes.getInstance();

		// If this is a measure dimension, then RIDMeasure & RIDMeasureFolder are legal children.
		if (ridChild==gModelRes.RID_measure ||
			ridChild==gModelRes.RID_measureFolder)
		{
			// Measures may sit in nested folders, so the walk goes up to the nearest dimension.
			// For example, a measure folder under a dimension whose type is "measure" passes,
			// while one under any other dimension type fails.
			MFWNodeObject parent=objParent;
			while (parent != null && parent.getNameRID() != gModelRes.RID_dimension)
				parent = parent.getParentObject();
			MFWException.ASSERT(parent!=null, "Expecting a valid dimension in measure/measureFolder ancestry");

	    	String aProp = parent.getPropertyValue(gModelRes.RID_type);
	    	if (aProp != null &&
	    		"measure".equals(aProp))
	    		return true;
	    	return false;
		}
		else if (ridChild == gModelRes.RID_dimension ||
				 ridChild == gModelRes.RID_calculation)
		{
			return objParent.getNameRID() == gModelRes.RID_namespace;
		}
		else if (ridChild == gModelRes.RID_hierarchy)
		{
			if (objParent.getNameRID() != gModelRes.RID_dimension)
	    		return false;

	    	// A hierarchy needs a dimension parent with a type set that is not "measure".
	    	String aProp = objParent.getPropertyValue(gModelRes.RID_type);
	    	if (aProp==null || "measure".equals(aProp))
	    		return false;

			return true;
		}
		else if (ridChild == gModelRes.RID_level)
		{
	    	if (objParent.getNameRID() != gModelRes.RID_hierarchy)
	    		return false;
	    	// Parent-child hierarchies get no levels. Their query items hang directly under the
	    	// hierarchy.
	    	boolean aProp = objParent.getBooleanPropertyValue(gModelRes.RID_parentChild);
	    	if (aProp)
	    		return false;
			return true;
		}
		else if (ridChild == gModelRes.RID_hierarchyNamedSet)
		{
			return objParent.getNameRID() == gModelRes.RID_hierarchy;
		}
		else if (ridChild == gModelRes.RID_queryItem)
		{
			if (!(objParent.getNameRID() == gModelRes.RID_level ||
				  objParent.getNameRID() == gModelRes.RID_hierarchy))
			{
				return false;
			}

	    	// Hidden parents ("hidden" or "hiddenAndAccessible") never get query items.
	    	String aProp = objParent.getPropertyValue(gModelRes.RID_visible);
	    	if (aProp != null && ("hidden".equals(aProp) ||
	    						  "hiddenAndAccessible".equals(aProp)))
	    	{
	    		return false;
	    	}

	    	// Under a hierarchy, query items are allowed only when it is parent-child. A visible
	    	// level that passes these checks falls through to the final true.
	    	if (objParent.getNameRID() == gModelRes.RID_hierarchy)
	    	{
		    	boolean aBoolProp = objParent.getBooleanPropertyValue(gModelRes.RID_parentChild);
		    	if (!aBoolProp)
		    	{
		    		return false;
		    	}
	    	}
		}
		else if (ridChild == gModelRes.RID_rootMember)
		{
	    	// A missing visible property counts as visible.
	    	String aProp = objParent.getPropertyValue(gModelRes.RID_visible);
	    	return !("hidden".equals(aProp) ||
					 "hiddenAndAccessible".equals(aProp));
		}
		else if (ridChild == gModelRes.RID_rootCaption ||
				 ridChild == gModelRes.RID_rootMUN ||
				 ridChild == gModelRes.RID_rootMemberRollup ||
				 ridChild == gModelRes.RID_multiRoot)
		{
			// Root caption, root MUN, root member rollup and multi-root apply only to visible
			// hierarchies.
			if (objParent.getNameRID() != gModelRes.RID_hierarchy)
			{
				return false;
			}
	    	String aProp = objParent.getPropertyValue(gModelRes.RID_visible);
	    	return !("hidden".equals(aProp) ||
	    			 "hiddenAndAccessible".equals(aProp));
		}
		else if (ridChild == gModelRes.RID_cubeDefaultMeasure)
		{
			// The default measure can only be attached to the data source node.
			return objParent.getNameRID()==gModelRes.RID_dataSource;
		}
		return true;
	}

	private void populateCluster (MFWRequestContextUser aContext,
								  MFWQuerySpec aQuerySpec,
								  MFWNodeObject objParent,
								  MFWOLAPSchema.DimObjectSpec dimObjSpec,
								  List<? extends MetadataRecord> response)
	{
		// The expand status is set after the loader has populated the nodes, so the parent is
		// marked for the spec's RID even when the response is empty.
		mObjLoader.populateCluster(aContext, aQuerySpec, dimObjSpec.mObjOLAPType, objParent, response);
		objParent.setExpandStatus(dimObjSpec.mObjRID, (byte) 1);
	}

	private void populateCubeDefaultMeasure (MFWRequestContextUser aContext,
											 MFWQuerySpec aQuerySpec,
											 MFWNodeObject objDataSource,
											 MFWNodeObject objMeasureDim,
											 Map<String, ? extends Object> aliasInfo)
	{
		MFWModelRes gModelRes = MFWModelRes.getInstance();

		//Ask the provider for the external name of the cube's default measure
		String defMsrExtName = mMDRequest.queryCubeDefaultMeasure(aContext, aliasInfo);

		// An empty or null answer still marks the type as expanded, so expandChildren does not ask
		// again.
		if (defMsrExtName == null || defMsrExtName.length() == 0)
		{	//Mark default measure so it's not looked up again in the future
			objDataSource.setExpandStatus(gModelRes.RID_cubeDefaultMeasure, (byte) 1);
			return;
		}

		if (objMeasureDim==null)
		{
			// With no measure dimension given, dimensions are expanded and exactly one node of
			// type "measure" is expected. Any other count fails the assert.
			expandChildren(aContext, aQuerySpec, mRootNamespace, gModelRes.RID_dimension);
			ArrayList<MFWNodeObject> childDims = new ArrayList<MFWNodeObject> (2);
			mRootNamespace.findObjectNodesRecursively(gModelRes.RID_dimension, gModelRes.RID_folder,
											  gModelRes.RID_type, "measure",
											  true, childDims);
			MFWException.ASSERT(childDims.size()==1,"Expecting one measure dimension when populating cubeDefaultMeasure");
			objMeasureDim = childDims.get(0);
		}

		//Need to recurse and find the measure with this extName
		MFWNodeObject objDefMsr = findMeasureWithMatchingExtName (aContext, aQuerySpec, objMeasureDim, defMsrExtName);
		MFWException.ASSERT(objDefMsr!=null, "Unable to find a measure correspondng to cube's default measure=", defMsrExtName);

		// The data source stores the ID of the measure, not its name, as the cubeDefaultMeasure
		// value.
		objDataSource.addProperty(gModelRes.RID_cubeDefaultMeasure, objDefMsr.getPropertyValue(gModelRes.RID_ID));
	}

	/**
	 * Does a depth-first search for a measure whose externalName equals the name given, expanding
	 * measure children on the way. It returns null if none match.
	 */
	MFWNodeObject findMeasureWithMatchingExtName (MFWRequestContextUser aContext,
												   MFWQuerySpec aQuerySpec,
	                    						   MFWNodeObject objParent,
	                    						   String defMeasureExtName)
	{
		MFWModelRes gModelRes = MFWModelRes.getInstance();
		expandChildren(aContext, aQuerySpec, objParent, gModelRes.RID_measure);

		ArrayList<MFWNodeObject> childMsrs = new ArrayList<MFWNodeObject>();
		objParent.findObjectNodesRecursively(gModelRes.RID_measure, gModelRes.RID_measureFolder,
		                               (short) -1, null, false, childMsrs);
		// All nodes at this level are checked first, so a direct match is returned before any
		// nested folder is expanded.
		for (MFWNodeObject objMsr: childMsrs)
		{
			if (defMeasureExtName.equals(objMsr.getPropertyValue(gModelRes.RID_externalName)))
			{
				return objMsr;
			}
		}
		for (MFWNodeObject objMsr: childMsrs)
		{	//Empty folders might need expansion
			// Each measure node is searched recursively in turn, because its own children appear
			// only after expansion.
			MFWNodeObject outMsr = findMeasureWithMatchingExtName(aContext, aQuerySpec, objMsr, defMeasureExtName);
			if (outMsr != null)
				return outMsr;
		}
		return null;
	}

	/**
	 * Expands measures under objParent, then repeats for every measure node found, so nested
	 * measures and folders are fully loaded.
	 */
	private void expandAllMeasures (MFWRequestContextUser aContext,
									MFWQuerySpec aQuerySpec,
									MFWNodeObject objParent)
	{
		MFWModelRes gModelRes = MFWModelRes.getInstance();

		expandChildren(aContext, aQuerySpec, objParent, gModelRes.RID_measure);

		ArrayList<MFWNodeObject> childMsrs = new ArrayList<MFWNodeObject>();
		objParent.findObjectNodesRecursively(gModelRes.RID_measure, gModelRes.RID_measureFolder,
										(short) -1, null, false, childMsrs);
		for (MFWNodeObject objMsr: childMsrs)
		{
			expandAllMeasures (aContext, aQuerySpec, objMsr);
		}

		// RO providers also need the measures inside their measure folders expanded
		if ("RO".equals(getSource().getType()) &&
			(objParent.getNameRID()==gModelRes.RID_dimension || objParent.getNameRID()==gModelRes.RID_measureFolder) )
		{
			expandAllMeasureFolders (aContext, aQuerySpec, objParent);
		}
	}

	private void expandAllMeasureFolders (MFWRequestContextUser aContext,
											MFWQuerySpec aQuerySpec,
											MFWNodeObject objParent)
	{
		MFWModelRes gModelRes = MFWModelRes.getInstance();

		// Nodes of the measure folder type are cast to MFWNodeObject before recursing.
		List<MFWNode> measureFolders = objParent.getObjectNodes(gModelRes.RID_measureFolder);
		for (int idx=0; idx<measureFolders.size(); ++idx)
		{
			MFWNodeObject measureFolder = (MFWNodeObject)measureFolders.get(idx);
			expandAllMeasures (aContext, aQuerySpec, measureFolder);
		}
	}

	private String queryCubeInfo(MFWRequestContextUser aContext)
	{
		String outLastSchemaUpdate=null;
		Map<String, ? extends Object> aliasInfo = null;
		// Alias tables are passed for the cube request only for "TMR" and "TM" sources. Otherwise
		// aliasInfo stays null.
		if ("TMR".equals(getSource().getType()) || "TM".equals(getSource().getType()))
		{
			//Alias tables for the cube
			aliasInfo = mHlprLocale.getAliasTables(MFWModelRes.getInstance().RID_cube, getSource(), null);
		}
		//Query the cube object itself
		CubeRecord cubeResponse = mMDRequest.doCubeRequest (aContext, getSource(), aliasInfo);

		DateTimeValue dtValue = cubeResponse.getSchemaUpdateDate();
		// The schema update date is converted to model text and returned. The cube record is what
		// populateCubeProps uses.
		outLastSchemaUpdate = MFWMetadataResponse.toModelString(dtValue);

		String cubePath=null;
		if ("PC".equals(getSource().getType()))
		{
			//Get path attribute from PC connection string for the current platform
			MFWConnectionStringParser myConnParser = new MFWConnectionStringParser(mMDRequest.getResolvedConnectionStr());
			// For "PC" sources the cube path comes from the resolved connection string: UNIX_PATH
			// when the file separator is "/", otherwise WIN_PATH.
			cubePath = "/".equals(System.getProperty("file.separator")) ?
					   myConnParser.getValue("UNIX_PATH") :
					   myConnParser.getValue("WIN_PATH");
		}

		mObjLoader.populateCubeProps(mDataSourceNode, cubePath, cubeResponse);

		return outLastSchemaUpdate;
	}

	/**
	 * Returns XML listing each level of the hierarchy with its attributes, such as
	 * "<levels><level><externalName>L</externalName><attribute>…</attribute></level></levels>". It
	 * returns "<levels></levels>" when there are no level records.
	 */
	String getParentChildLevelInfo (	MFWNodeObject hierarchyNode,
										MFWRequestContextUser aContext)
	{
		StringBuilder outInfo = new StringBuilder("<levels>");
		Map<String, ? extends Object> aliasInfo = mHlprLocale.getAliasTables(MFWModelRes.getInstance().RID_level, getSource(), hierarchyNode);

		MetadataRestriction lvlRest = mMDRequest.makeQueryConstraints(hierarchyNode, MFWOLAPSchema.OLAP_TYPE_LEVEL, aliasInfo, 0, 0);
		List<? extends MetadataRecord> levelRecords = mMDRequest.doMetadataRequest (MFWOLAPSchema.OLAP_TYPE_LEVEL, lvlRest, aContext);
		for (MetadataRecord aRecord : levelRecords)
		{
			LevelRecord lvlRecord = (LevelRecord)aRecord;
			outInfo.append("<level>");
			outInfo.append("<externalName>");
			// Unique names are XML-escaped, so characters such as "<" or "&" cannot break the
			// output.
			outInfo.append( MFWStringHelper.escapeXMLChars(lvlRecord.getUniqueName()) );
			outInfo.append("</externalName>");
			// The level's unique name is added to the same restriction object before the attribute
			// request, so that request is scoped by it.
			lvlRest.add(RestrictionType.LEVEL_UNIQUE_NAME, lvlRecord.getUniqueName());
			List<? extends MetadataRecord> attributeRecords = mMDRequest.doMetadataRequest (MFWOLAPSchema.OLAP_TYPE_ATTRIBUTE, lvlRest, aContext);
			for (MetadataRecord myRecord : attributeRecords)
			{
				PropertyRecord attrRecord = (PropertyRecord)myRecord;
				outInfo.append("<attribute>");
				outInfo.append("<externalName>");
				outInfo.append( MFWStringHelper.escapeXMLChars(attrRecord.getUniqueName()) );
				outInfo.append("</externalName>");
				outInfo.append("</attribute>");
			}
			outInfo.append("</level>");
		}
		outInfo.append("</levels>");
		return outInfo.toString();
	}

	/**
	 * Returns XML listing each hierarchy of the measure dimension and its levels. The result is
	 * "<hierarchies></hierarchies>" when none are returned.
	 */
	String getMeasureHierarchyInfo (	MFWNodeObject measureDimNode,
										MFWRequestContextUser aContext)
	{
		StringBuilder outInfo = new StringBuilder("<hierarchies>");
		Map<String, ? extends Object> aliasInfo = mHlprLocale.getAliasTables(MFWModelRes.getInstance().RID_measure, getSource(), measureDimNode);

		MetadataRestriction hrchyRest = mMDRequest.makeQueryConstraints(measureDimNode, MFWOLAPSchema.OLAP_TYPE_HIERARCHY, aliasInfo, 0, 0);
		List<? extends MetadataRecord> hierarchyRecords = mMDRequest.doMetadataRequest (MFWOLAPSchema.OLAP_TYPE_HIERARCHY, hrchyRest, aContext);
		for (MetadataRecord aRecord : hierarchyRecords)
		{
			HierarchyRecord hrchyRecord = (HierarchyRecord)aRecord;
			outInfo.append("<hierarchy>");
			outInfo.append("<externalName>");
			outInfo.append( MFWStringHelper.escapeXMLChars(hrchyRecord.getUniqueName()) );
			outInfo.append("</externalName>");
			// The hierarchy's unique name is added to hrchyRest before the level request, so the
			// levels are scoped by it.
			hrchyRest.add(RestrictionType.HIERARCHY_UNIQUE_NAME, hrchyRecord.getUniqueName());
			List<? extends MetadataRecord> levelRecords = mMDRequest.doMetadataRequest (MFWOLAPSchema.OLAP_TYPE_LEVEL, hrchyRest, aContext);
			for (MetadataRecord myRecord : levelRecords)
			{
				LevelRecord lvlRecord = (LevelRecord)myRecord;
				outInfo.append("<level>");
				outInfo.append("<externalName>");
				outInfo.append( MFWStringHelper.escapeXMLChars(lvlRecord.getUniqueName()) );
				outInfo.append("</externalName>");
				outInfo.append("</level>");
			}
			outInfo.append("</hierarchy>");
		}
		outInfo.append("</hierarchies>");
		return outInfo.toString();
	}

	/**
	 * Returns the first named-set member record, or null when the request returns null or no
	 * records.
	 */
	MemberRecord getFirstNamedSetMember (	MFWNodeObject calcNode,
											MFWRequestContextUser aContext)
	{
		MetadataRestriction memRest = mMDRequest.makeQueryConstraints(calcNode, MFWOLAPSchema.OLAP_TYPE_NAMED_SET_MEMBER, null, 0, 1);
		List<? extends MetadataRecord> memRecords = mMDRequest.doMetadataRequest (MFWOLAPSchema.OLAP_TYPE_NAMED_SET_MEMBER, memRest, aContext);
		if (memRecords!=null && memRecords.size()>0)
		{
			return (MemberRecord)memRecords.get(0);
		}
		return null;
	}

	/**
	 * Returns an empty string, not an empty "<levels>" element, when the provider gives no level
	 * names.
	 */
	String getNamedSetLevels (	MFWNodeObject namedSetNode,
								MFWRequestContextUser aContext)
	{
		StringBuilder outInfo = new StringBuilder();
		List<String> vNames = mMDRequest.queryNamedSetLevelNames (aContext, namedSetNode);
		if (vNames != null && vNames.size() >0)
		{
			outInfo.append("<levels>");
			for (String aLevelUName : vNames)
			{
				outInfo.append("<level>");
				outInfo.append("<externalName>");
				outInfo.append( MFWStringHelper.escapeXMLChars(aLevelUName) );
				outInfo.append("</externalName>");
				outInfo.append("</level>");
			}
			outInfo.append("</levels>");
		}
		return outInfo.toString();
	}

	/**
	 * Returns true if any RID_name child of the node has a _Value exactly equal to sName; the
	 * comparison is case-sensitive. A node with no name children never matches.
	 */
	private boolean doesNameMatch (MFWNodeObject objNode, String sName)
	{
		MFWModelRes gModelRes = MFWModelRes.getInstance();

		List<MFWNode> vNames = objNode.getObjectNodes( MFWModelRes.getInstance().RID_name );
		for (int idx=0; idx<vNames.size(); ++idx)
		{
			String value = ((MFWNodeObject)vNames.get(idx)).getPropertyValue(gModelRes.RID__Value);
			if (value!=null && sName.equals(value))
				return true;
		}
		return false;
	}

	/**
	 * Returns the first child of the given type whose name, in any locale, equals sName, or null
	 * when none does.
	 */
	private MFWNodeObject lookChildrenByName (MFWNodeObject objNode, short ridChildName, String sName)
	{
		List<MFWNode> vChildren = objNode.getObjectNodes(ridChildName);
		for (int idx=0; idx<vChildren.size(); ++idx)
		{
			if (doesNameMatch((MFWNodeObject)vChildren.get(idx), sName))
				return (MFWNodeObject)vChildren.get(idx);
		}
		return null;
	}
}

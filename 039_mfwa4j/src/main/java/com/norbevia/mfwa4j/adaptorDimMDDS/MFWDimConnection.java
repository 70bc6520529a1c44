package com.norbevia.mfwa4j.adaptorDimMDDS;

import com.norbevia.mfw4j.framework.MFWCluster;
import com.norbevia.mfw4j.framework.MFWConnection;
import com.norbevia.mfw4j.framework.MFWCrnIDAdvancedLookup;
import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWInfoProperty;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNode;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.utilities.MFWConfiguration;
import com.norbevia.mfw4j.utilities.MFWContentHelper;
import com.norbevia.mfw4j.utilities.MFWCrnIDHelper;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfwa4j.v5Bridge.MFWV5Bridge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;
import org.jaxen.expr.NameStep;
import org.jaxen.expr.Step;

public final class MFWDimConnection extends MFWConnection
{
	/** The data source node for the root project.
	 */
	private MFWNodeObject			 mDataSourceNode			 = null;
	
	/** A reference to the LWM namespace node.
	 */
	private MFWNodeObject			 mRootNamespace 			 = null;
	
	/** A cache copy of the ID string of the mRootNamespace node.
	 */
	private String					 mRootNamespaceID			 = null;
	
	/** The locale helper for this object. Contrary to LWMConnection,
	 * this object exists for the life of the connection.
	 */
	private MFWDimLocaleHelper		 mHlprLocale 				 = null;

	/** An instance of the object loader.
	 */
	private MFWDimObjectLoader		 mObjLoader					 = null;
	
	/** An instance of the V5 bridge.
	 */
	private MFWV5Bridge 		     mV5Bridge					 = null;
	
	/** The OLAP schema mapping model types to OLAP object specs.
	 */
	private MFWOLAPSchema			 mOlapSchema 				 = null;
	
	
	MFWDimConnection(MFWDimConnectionReuseInfo aReuseInfo, MFWDimAdaptor anAdaptor)
	{
		super(aReuseInfo, anAdaptor);
		
		MFWDimAdaptor.debugTrace("----------- Constructing a new connection:", this);
		
		mHlprLocale = new MFWDimLocaleHelper(getSource());

		mOlapSchema = new MFWOLAPSchema();
	}
	
	@Override
	public void destroy() 
	{
		MFWDimAdaptor.debugTrace("----------- destroying connection:", this);
		// Assumes one of the setup methods has run. Otherwise mObjLoader is still null here.
		mHlprLocale.destroy();
		mObjLoader.destroy();
		mOlapSchema = null;
		
		if (mV5Bridge != null)
			mV5Bridge.terminate();		
	}

	/** Obtain a V5Bridge object, keeping one around for the life of the connection.
	 * @return MFWV5Bridge
	 */
	private MFWV5Bridge getV5Bridge(MFWRequestContextUser aContext)
	{
		// Created lazily on first use and then reused for every request on this connection. It is
		// terminated in destroy().
		if (mV5Bridge == null)
			mV5Bridge = MFWV5Bridge.create(aContext);
		
		return mV5Bridge;
	}
	
	protected void initialSetup(MFWRequestContextUser aContext, MFWNodeObject aLinkNodeParent)
	{
		MFWModelRes gModelRes = MFWModelRes.getInstance();
		
		// The loader must exist before any setup call below, and destroy() relies on it being set.
		mObjLoader = new MFWDimObjectLoader(this, mHlprLocale);

		// project
		MFWNodeObject projNode = mObjLoader.setupProject(getCluster().getRootNode(), getSource());
		
		// Locales
		mHlprLocale.setupLocales(aContext, projNode, aLinkNodeParent, true);

		// 'cube name' query
		String sCubeName = (String) getSource().getScope("cube");
		// A cube given in the source scope skips the metadata query. Otherwise the queried name is
		// stored back into scope so that later setup and display can use it.
		if (sCubeName == null || sCubeName.length() == 0) {	// no user-specified cube
			sCubeName = queryCubeName(aContext);
			getSource().addScope("cube", sCubeName);	// helpful for display purpose later on
		}
		
		// LWM namespace
		mRootNamespace = mObjLoader.setupRootNamespace(projNode, aLinkNodeParent, sCubeName);
		mRootNamespaceID = mRootNamespace.getPropertyValue(gModelRes.RID_ID);
		MFWException.ASSERT(mRootNamespaceID != null, "Expecting an ID property for root LWM namespace");
		
		// Data Source Property
		mDataSourceNode = mObjLoader.setupDataSource(aContext, projNode, getSource(), sCubeName);
		
		// Query cube properties
		queryCubeInfo(aContext, true);	// gather last_schema_update and augment model
		
		// Set the expand status
		projNode.setExpandStatus(gModelRes.RID_namespace, (byte)1);
		projNode.setExpandStatus(gModelRes.RID_dataSource, (byte)1);

		// Add the user to the reuse information
		((MFWDimConnectionReuseInfo)getReuseInfo()).addRecentUser(aContext);
	}

	protected void reconstructSetup(MFWRequestContextUser aContext, MFWNodeObject aLinkNodeParent)
	{
		MFWModelRes gModelRes = MFWModelRes.getInstance();
		
		// Retrieve the project node
		MFWNodeObject aProjNode = getCluster().getRootNode().getObjectNode(gModelRes.RID_project);
		MFWException.ASSERT(aProjNode != null ,  	"Failed to locate the project node in DimConnection::reconstructSetup");
		// On reconstruction, locales are set up before the loader is created, which is the reverse
		// of initialSetup, and the final argument is false.
		mHlprLocale.setupLocales(aContext, aProjNode, aLinkNodeParent, false);
		
		// Recreate the object loader
		mObjLoader = new MFWDimObjectLoader(this, mHlprLocale);
		
		// Retrieve the root namespace node and cache it's ID
		mRootNamespace = aProjNode.getObjectNode(gModelRes.RID_namespace);
		MFWException.ASSERT(mRootNamespace != null,  "Failed to locate the root namespace node in DimConnection::reconstructSetup");
		mRootNamespaceID = mRootNamespace.getPropertyValue(gModelRes.RID_ID);
		MFWException.ASSERT(mRootNamespaceID != null, "Expecting an ID property for root LWM namespace in DimConnection::reconstructSetup");
		
		// Retrieve the data source node
		mDataSourceNode = mObjLoader.reconstructDataSource(aProjNode);
		
		// Add the user to the reuse information
		((MFWDimConnectionReuseInfo)getReuseInfo()).addRecentUser(aContext);
	}

	protected void notifyLinkSourceClosing(MFWCluster aSourceCluster, MFWRequestContextUser aContext)
	{
		// not used in DimModel
	}


	protected void expand(MFWRequestContextUser aContext, MFWQuerySpec aQuerySpec, MFWNodeObject objNode)
	{       
		Step currStep = aQuerySpec.getCurrentStepPattern();
		MFWException.ASSERT(currStep instanceof NameStep, "Expecting a NameStep to expand");
		
		// A named step expands one child type. The "*" wildcard expands every child type the
		// parent declares.
		if (!"*".equals(((NameStep) currStep).getLocalName()))
		{
			expand(aContext, aQuerySpec, aQuerySpec.getCurrentStepPatternRID(), objNode);
		}
		else // multiple expands
		{
			MFWInfo[] vChildren = objNode.getObjectInfo().getChildrenInfo();

			for (int idx = 0; idx < vChildren.length; idx ++)
			{
				expand(aContext, aQuerySpec, vChildren[idx].getRID(), objNode);
			}
		}
	}
	
	@Override
	protected String evaluateDynamicProperty(MFWRequestContextUser aContext, short ridDynProp, MFWNodeObject parentNode)
	{
		String outValue = null;
		
		// RID_visible is read straight from the stored property, without the base class
		// evaluation.
		if (ridDynProp == MFWModelRes.getInstance().RID_visible) {
			// visible is read straight from the node's own property
			outValue = parentNode.getPropertyValue(MFWModelRes.getInstance().RID_visible);
			
		} else
			outValue = super.evaluateDynamicProperty(aContext, ridDynProp, parentNode);
		
		return outValue;
	}
	
	protected MFWNodeObject lookup(MFWRequestContextUser aContext, MFWInfoProperty indexProp, String indexValue, MFWNodeObject rootNode, List<MFWNodeObject> ancestorsChain)
	{
		// with more than one locale, nodes may also have to be matched by their localized names
		boolean		 bNameMatchupIsNeeded 	 = mHlprLocale.getAllLocales().size() > 1;
		
		// parse the crn ID into individual entries
		ArrayList<String> vIDEntries = new ArrayList<String>();
		MFWCrnIDHelper.parseID(indexValue, vIDEntries);
		// An ID that parses to no entries never matches anything.
		if (vIDEntries.isEmpty())
			return null;

		// check to see if the root namespace is the same
		if (doesNameMatch(mRootNamespace, vIDEntries.get(0)) == false)
			return null;

		// we can do the look-up -- initialize
		MFWNodeObject lookedNode = null;
		// The ID is rebuilt one entry at a time from the root namespace's own ID. This lets each
		// partial ID be looked up in the index as it is built.
		String sPartialID = mRootNamespaceID;
		MFWNodeObject parentNode = mRootNamespace;
		MFWCluster aCluster = mRootNamespace.getCluster();

		// go through the rest of the entries one at a time
		for (int idx = 1; idx < vIDEntries.size(); idx ++)
		{
			// build the partial ID
			sPartialID = MFWCrnIDHelper.addEntryToID(sPartialID, vIDEntries.get(idx));
			
			// query the index manager for said node
			lookedNode = aCluster.getIndexManager().lookup(indexProp, sPartialID);
			// The index only knows nodes that are already loaded. On a miss, the parent's children
			// are loaded on demand, and then the lookup is retried.
			if (lookedNode == null)
			{
				// try to find this node by expanding the parent
				short[] childRIDs = mOlapSchema.getChildTypes(parentNode.getNameRID());
				// A parent type with no OLAP child types cannot contain the next ID entry, so the
				// whole ID is rejected.
				if (childRIDs == null) // invalid ID
					return null;
				
				// expand the parent (lookedNode == null)
				synchronized(parentNode.getExpandLock())
				{
					// Child types are tried in schema order, and the loop stops at the first one
					// that yields the node. Each attempt expands one more child type of the
					// parent, and the expansion stays cached through its expand-status bit.
					for (int i = 0; lookedNode == null && i < childRIDs.length; i++)
					{
						MFWQuerySpec aQuerySpec = MFWQuerySpec.create(MFWModelRes.getInstance().getResource(childRIDs[i]));
						expandChildren(aContext, aQuerySpec, parentNode, childRIDs[i]);
						
						// look-up again
						lookedNode = aCluster.getIndexManager().lookup(indexProp, sPartialID);
						
						// we have to look through the children by name?
						if (lookedNode == null && bNameMatchupIsNeeded)
							lookedNode = lookChildrenByName(parentNode, childRIDs[i], vIDEntries.get(idx));
					}
				}
			}
						
			// still failed?
			if (lookedNode == null)
				return null;
			
			// bump
			parentNode = lookedNode;
		}

		// if we have the node, then return the ancestor chain
		if (lookedNode != null && ancestorsChain != null)
			MFWCrnIDAdvancedLookup.addToAncestorsChain(lookedNode, mRootNamespace, ancestorsChain);
		
		// leave as is
		return lookedNode;
	}
	
	/** Expands the children of the ridChild type specified.
	 * For example, if ridChild = measure... then look for measure of measures, measure folders
	 * and measures of dimension of namespace nodes.
	 * @param aContext The execution context 
	 * @param querySpec The query spec used by the browser driver
	 * @param ridChild The rid of the child type to expand
	 * @param objNode The parent node
	 *
	 */
	void expand(MFWRequestContextUser aContext, MFWQuerySpec querySpec, short ridChild, MFWNodeObject objNode)
	{
		// is the ridChild already expanded for this current node?
		if (objNode.getExpandStatus(ridChild) == 1)
			return;
		
		// expand the children
		boolean bFound = expandChildren(aContext, querySpec, objNode, ridChild);
		
		// There are two possible cases:  1) this cluster is at the literal folder or 2) the
		// lwmbrowser crossed the literal folder boundary.  If case 1 is true, then
		// we need to simulate the literal folders that are present in LWM.
		if (!bFound)
			bFound = expandFolders(aContext, querySpec, ridChild, objNode);
		
		if (!bFound)
			super.defaultExpand(aContext, ridChild, objNode);
	}
	
	///////////////////////
	// Private Methods
	
	/** Expand the children of the parentNode node.
	 * @param aContext The calling context
	 * @param aQuerySpec The query spec created by the browser.
	 * @param parentNode The parent node that is to be expanded.
	 * @param ridChild The RID of the child node to query for
	 * @return TRUE if an expansion was performed successfully.
	 */
	private boolean expandChildren(MFWRequestContextUser aContext, MFWQuerySpec aQuerySpec, MFWNodeObject parentNode, short ridChild)
	{
		// This check runs before the expand-status check, so a disallowed child type reports false
		// even when its bit is already set.
		if (validateRequest(ridChild, parentNode) == false)
			return false;	// can't make that type of a request
		
		// A root member is not queried here. Returning true only tells the callers not to fall
		// back to folder or default expansion.
		if (ridChild == MFWModelRes.getInstance().RID_rootMember) {
			return true;	// simply eligible for this request -- it has to be dealt with at a different level
		}
		
		// Do we already have this type expanded?
		if (parentNode.getExpandStatus(ridChild) == 1)
			return true;
		
		// Retrieve the OLAP type spec array
		ArrayList<MFWOLAPSchema.DimObjectSpec> olapTypes = mOlapSchema.getObjectSpecs(ridChild);
		// False lets the caller try folder simulation and then default expansion.
		if (olapTypes.size() == 0)
			return false;	// the type requested doesn't have OLAP child types
		
		// loop through the olap types and query for the children
		for (int idx = 0; idx < olapTypes.size(); idx++)
		{
			MFWOLAPSchema.DimObjectSpec olapType = olapTypes.get(idx);

			// Create the query
			MFWMetadataRequest qfRequest = makeRequest(aContext, parentNode, olapType, aQuerySpec.getRetrievalDepth(), aQuerySpec.getRetrievalStartIndex(), aQuerySpec.getRetrievalCount());

			// Post the query
			MFWMetadataResponse qfResponse = MFWMetadataRequest.doMetadataRequest(aContext.getContentLocale(), getSource(), qfRequest, getV5Bridge(aContext));

			// Populate the Cluster
			populateCluster(aContext, aQuerySpec, parentNode, olapType, qfResponse);
		}
		
		return true;
	}
	
	/** Expand special folders that are specific to LWM and not Dimlevel drivers.  The special
	 * folders are automatically added in the context menu
	 * @param aContext The execution context
	 * @param aQuerySpec The query spec provided by the LWM browser
	 * @param ridPattern The RID of the requested folder type
	 * @param objParent The parent node being expanded
	 * @return true if this was a 'literal folder' boundary request
	 */
	private boolean expandFolders(MFWRequestContextUser aContext, MFWQuerySpec aQuerySpec, short ridPattern, MFWNodeObject objParent)
	{
		boolean			 bFound 				= false;
		MFWModelRes gModelRes 				= MFWModelRes.getInstance();
		
		// define if we support 'display_path' & 'dimension groups' folders
		String sConfigSetting = getAdaptor().getSourceConfig().getCapability("Display_Path");
		// A capability counts as on only when it is exactly "true". A missing value means off.
		boolean bSupportsDisplayPath = (sConfigSetting != null && "true".equals(sConfigSetting));
		sConfigSetting = getAdaptor().getSourceConfig().getCapability("dimensionGroup");
		boolean bSupportsDimGroup   = (sConfigSetting != null && "true".equals(sConfigSetting));
		
		// A folder request under the namespace stands for the folders that are simulated.
		// Display_Path has the last word, so its result overwrites the dimension-group result.
		if (ridPattern == gModelRes.RID_folder && objParent.getNameRID() == gModelRes.RID_namespace)
		{
			// we have weaseled into this cluster
			if (bSupportsDimGroup) 
				bFound = expandChildren(aContext, aQuerySpec, objParent, gModelRes.RID_dimension);
			
			if (bSupportsDisplayPath)
				bFound = expandChildren(aContext, aQuerySpec, objParent, gModelRes.RID_calculation);
			
		} else if (bSupportsDisplayPath && ridPattern == gModelRes.RID_hierarchyFolder && objParent.getNameRID() == gModelRes.RID_dimension)
		{
			bFound = expandChildren(aContext, aQuerySpec, objParent, gModelRes.RID_hierarchy);
			
		} else if (bSupportsDisplayPath && ridPattern == gModelRes.RID_measureFolder && (objParent.getNameRID() == gModelRes.RID_dimension || objParent.getNameRID() == gModelRes.RID_measure))
		{
			bFound = expandChildren(aContext, aQuerySpec, objParent, gModelRes.RID_measure);
		}
		
		return bFound;
	}

	/** The root member query is the result of a formal request to below
	 * a "hierarchy" node. The query should only return a root member info.
	 * @param hierarchyObj
	 * @return MFWMetadataResponse The response
	 */
	MFWMetadataResponse queryHierarchyRootMember(MFWRequestContextUser aContext, MFWNodeObject hierarchyObj)
	{
		// hunt down the root member specs
		ArrayList<MFWOLAPSchema.DimObjectSpec> olapTypes = mOlapSchema.getObjectSpecs(MFWModelRes.getInstance().RID_rootMember);
		// Only two entries are asked for, at depth 0 starting at 0. The level-0 constraint added
		// in makeRequest narrows the result to the root member.
		MFWException.ASSERT(olapTypes.size() == 1,  "Expecting exactly one OLAP type specification for root member");
		
		// Create the query
		MFWMetadataRequest rootMemRequest = makeRequest(aContext, hierarchyObj, olapTypes.get(0), 0, 0, 2);

		// Post the query
		return MFWMetadataRequest.doMetadataRequest(aContext.getContentLocale(), getSource(), rootMemRequest, getV5Bridge(aContext));
	}
	
	/** Create the query with the necessary connection information
	 * @param aContext The execution context
	 * @param objParent The parent node to the query
	 * @param olapTypeInfo The constraint type information
	 * @param retrievalDepth The retrieval depth
	 * @param startIndex The start index
	 * @param retrievalCount The retrieval count
	 */
	private MFWMetadataRequest makeRequest(MFWRequestContextUser aContext, MFWNodeObject objParent, MFWOLAPSchema.DimObjectSpec olapTypeInfo, int retrievalDepth, int startIndex, int retrievalCount)
	{
		MFWMetadataRequest outRequest = new MFWMetadataRequest(olapTypeInfo.getOLAPMetadataClass(), retrievalDepth, startIndex, retrievalCount);
		MFWModelRes gModelRes = MFWModelRes.getInstance();
		
		// Put the connection entries
		makeConnection(aContext, outRequest, getSource(), mHlprLocale.getDesignLocale(), getAdaptor().getSourceConfig());
		
		// Add the OLAP properties
		for (int idx = 0; idx < olapTypeInfo.getOLAPProperties().length; idx++)
			outRequest.addProperty(olapTypeInfo.getOLAPProperties()[idx]);
		
		// Add the constraint list
		addConstraint(mDataSourceNode, outRequest);
		
		// Add alias table entries -- these are relative
		mHlprLocale.addAliasTables(getSource(), objParent, outRequest);
		
		// Switch on the object type
		switch(olapTypeInfo.getOLAPType()) {
		
			// Intentional fall-through: the root-member query keeps only level 0 and then also
			// gets every ancestor's constraint from the default branch below.
			case MFWOLAPSchema.OLAP_TYPE_MEMBER:	// root member
					// we should only return the root member key
					outRequest.addConstraint(".[@Level_Number='0']");
					// !! goes thru default processing as well
		
			default:
					// Add the constraints
					while (objParent.getNameRID() != gModelRes.RID_namespace) 
					{
						addConstraint(objParent, outRequest);
						objParent = (MFWNodeObject) objParent.getParent();
					}				
					break;

			// Placed after default's break, so it is reached only by its own case label. A measure
			// request never walks the whole ancestor chain; it is constrained by the immediate
			// parent alone.
			case MFWOLAPSchema.OLAP_TYPE_MEASURE:	// measures
					if (objParent.getNameRID() == gModelRes.RID_dimension)
					{
						// this is a dimension of measures/measureFolder request
						addConstraint(objParent, outRequest);

						// The level of measures directly under a measure dimension depends on the
						// source type: "DO" and "EB" sources put them at level 1, all others at
						// level 0.
						if (!"DO".equals(getSource().getType()) &&
							!"EB".equals(getSource().getType()))
							outRequest.addConstraint(".[@Level_Number='0']");
						else
							outRequest.addConstraint(".[@Level_Number='1']");
						break;
					}
					
					// Only measure or measureFolder parents are valid here. After the assertion
					// the request is returned with no parent constraint.
					if (objParent.getNameRID() != gModelRes.RID_measure && objParent.getNameRID() != gModelRes.RID_measureFolder) {
						MFWException.ASSERT(false, "Unexpected parent object when querying measures");
						break;
					}
					
					// add the parent constraint -- followed by the request
					// Add the tree operator
					addConstraint(objParent, outRequest);
					// Children of a measure or measure folder are asked for with the CHILDREN tree
					// operator, relative to the parent constraint added just above.
					outRequest.addConstraint(".[@Tree_Operator='CHILDREN']");
					break;
		}
		
		return outRequest;
	}
	
	/** Populate the outRequest with a connection entry.
	 * @param aContext The execution context
	 * @param myReqHlpr The V5 requestor
	 */
	public final static void makeConnection(MFWRequestContextUser aContext, MFWMetadataRequest myReqHlpr, MFWMetadataSource aSource, String sDesignLocale, MFWConfiguration.MFWConfigSource srcConfig)
	{
		// what type??
		myReqHlpr.addConnectionEntry("dataSourceType", srcConfig.getQFWProviderName());
		
		// what is the security passport for this request?
		myReqHlpr.addConnectionEntry("CAMPassport", aContext.getUserPassport());

		// what is the CM URI?
		myReqHlpr.addConnectionEntry("contentManagerURI", MFWContentHelper.getCMDispatcherURI());

		// get the requestID for request tracking
		String requestID = getConnectionValueFor(aContext.getConnectionSpec(), "requestID");
		// getConnectionValueFor returns "" when there is no connection element and can pass back
		// null for a missing attribute. Both cases are skipped.
		if (requestID != null && requestID.length() > 0) {
			myReqHlpr.addConnectionEntry("requestID", requestID);
		}

		// add the service ID
		myReqHlpr.addConnectionEntry("serviceID", "MFWA4J");

		myReqHlpr.addConnectionEntry("productLocale", aContext.getProductLocale());
		
		// what is the run locale
		String sRunLocale = (String)aSource.getConnectionItem("runLocale");
		// A run locale set on the source takes precedence, and it also arrives through the
		// connection copy below. The design locale is added only when the source sets none.
		if (sRunLocale == null || sRunLocale.length() == 0)
			myReqHlpr.addConnectionEntry("runLocale", sDesignLocale);

		// now copy the connection, scope and signon entries of aSource
		Iterator connItr = aSource.getConnectionInfo().entrySet().iterator();
		while (connItr.hasNext()) {
			Map.Entry aPair = (Map.Entry)connItr.next();
			myReqHlpr.addConnectionEntry((String)aPair.getKey(), (String)aPair.getValue());
		}
		Iterator scopeItr = aSource.getScopeInfo().entrySet().iterator();
		while (scopeItr.hasNext()) {
			Map.Entry aPair = (Map.Entry)scopeItr.next();
			myReqHlpr.addConnectionEntry((String)aPair.getKey(), (String)aPair.getValue());
		}
		Iterator signonItr = aSource.getSignonInfo().entrySet().iterator();
		while (signonItr.hasNext()) {
			Map.Entry aPair = (Map.Entry)signonItr.next();
			myReqHlpr.addConnectionEntry((String)aPair.getKey(), (String)aPair.getValue());
		}
	}
	
	/** Validate the type of child that is to be queried from this parent type.
	 * For example.  It would not make sense to query for measures under a hierarchy.
	 * This helper validates the types
	 * @param ridChild The node child's rid
	 * @param objParent The parent node object
	 * @return FALSE if the validation failed.
	 */
	private boolean validateRequest(short ridChild, MFWNodeObject objParent)
	{
		MFWModelRes gModelRes = MFWModelRes.getInstance();
	
		if (ridChild == gModelRes.RID_measure || ridChild == gModelRes.RID_measureFolder)
		{
			// the request is only allowed when the nearest dimension ancestor
			// is a measure dimension
			MFWNodeObject parent = objParent;
			// Walks up to the nearest dimension ancestor. A measure request is allowed only when
			// that dimension's type is "measure".
			while (parent != null && parent.getNameRID() != gModelRes.RID_dimension) {
				// get the parent
				parent = parent.getParentObject();
			}
			
			MFWException.ASSERT(parent != null, "Expecting a valid dimension in measure/measureFolder ancestry");
			String aProp = parent.getPropertyValue(gModelRes.RID_type);
			if (aProp != null && "measure".equals(aProp))
				// It is okay to go ahead allow the request.
				return true;
			
			return false;
	
		} else if (ridChild == gModelRes.RID_dimension || ridChild == gModelRes.RID_calculation) {
			// can only be under the namespace
			return (objParent.getNameRID() == gModelRes.RID_namespace);
			
		} else if (ridChild == gModelRes.RID_hierarchy) {
			// hierarchy of dimension only
			if (objParent.getNameRID() != gModelRes.RID_dimension)
				return false;
			
			// measures and standard measures have no hierarchies
			String aProp = objParent.getPropertyValue(gModelRes.RID_type);
			// A dimension with no type property is treated like a measure dimension and gets no
			// hierarchies.
			if (aProp == null || "measure".equals(aProp))
				return false;
			
			return true;	// otherwise, it's a go
			
		} else if (ridChild == gModelRes.RID_queryItem) {
			// queryItem children are only allowed under a Level/Hierarchy
			if (objParent.getNameRID() != gModelRes.RID_level &&
				objParent.getNameRID() != gModelRes.RID_hierarchy)
				return false;
			
			// does not have queryItem child if hiddenAndAccessible
			String aProp = objParent.getPropertyValue(gModelRes.RID_visible);
			if (aProp != null && "hiddenAndAccessible".equals( aProp )) {
				return false;
			}
			
			// a hierarchy needs to be parent-child
			if (objParent.getNameRID() == gModelRes.RID_hierarchy) {
				aProp = objParent.getPropertyValue(gModelRes.RID_parentChild);
				// A hierarchy has queryItem children only when parentChild is exactly "true".
				return aProp != null && ( "true".equals(aProp) );
			}
			
			 return true;	// otherwise, it's a go

		} else if (ridChild == gModelRes.RID_rootMember) {
				
			// If the level/hierarchy is hidden and accessible, there is no root member
			String aProp = objParent.getPropertyValue(gModelRes.RID_visible);
			// Every other child type, and a root member that is not hiddenAndAccessible, falls
			// through to allowed.
			if (aProp != null && "hiddenAndAccessible".equals(aProp))
				return false;
		}

		// still here, then we say "all is good"
		return true;
	}
	
	/** Query the cube name
	 */
	private String queryCubeName(MFWRequestContextUser aContext)
	{
		MFWMetadataRequest cubeReq = new MFWMetadataRequest("Cube", 0, 0, 0);
		makeConnection(aContext, cubeReq, getSource(), mHlprLocale.getDesignLocale(), getAdaptor().getSourceConfig());
		
		// the only property
		cubeReq.addProperty("Cube_Name");
		
		// query
		MFWMetadataResponse cubeResp = MFWMetadataRequest.doMetadataRequest(aContext.getContentLocale(), getSource(), cubeReq, getV5Bridge(aContext));
		
		// access the entry
		Element firstEntry = cubeResp.getFirstEntity();
		MFWException.ASSERT(firstEntry != null, "Expecting a response entry in response to a cube name query");

		return MFWMetadataResponse.getPropertyValue(firstEntry, "Cube_Name");
	}
	
	/** Populates the cluster with the OLAP property elements returned in the response
	 * @param aContext The execution context
	 * @param aQuerySpec The query specification provided by the Browser
	 * @param objParent The cluster parent 
	 * @param dimObjSpec The constraint spec used to determine the type of object(s) being fetched
	 * @param response The response retrieved from the server
	 */
	private void populateCluster(MFWRequestContextUser aContext, MFWQuerySpec aQuerySpec, MFWNodeObject objParent, MFWOLAPSchema.DimObjectSpec dimObjSpec, MFWMetadataResponse response)
	{
		mObjLoader.populateCluster(aContext, aQuerySpec, dimObjSpec.getOLAPType(), objParent, response);
		
		// Set the expandStatus bit for the item
		objParent.setExpandStatus(dimObjSpec.getObjRID(), (byte)1);
	}
	
	
	/** Query the cube info -- (1) last schema update, and (2) all the data source properties
	 */
	private String queryCubeInfo(MFWRequestContextUser aContext, boolean doPopulateDataSrcInfo)
	{
		String outLastSchemaUpdate = null;
		
		// first, retrieve the data source spec
		ArrayList specs = mOlapSchema.getObjectSpecs(MFWModelRes.getInstance().RID_dataSource);
		MFWException.ASSERT(specs.size() == 1, "Expecting exactly one OLAP object spec for 'data source'");
		MFWOLAPSchema.DimObjectSpec cubeSpec = (MFWOLAPSchema.DimObjectSpec) specs.get(0);

		MFWMetadataRequest cubeReq = new MFWMetadataRequest(cubeSpec.getOLAPMetadataClass(), 0, 0, 0);
		makeConnection(aContext, cubeReq, getSource(), mHlprLocale.getDesignLocale(), getAdaptor().getSourceConfig());
		
		// add the properties required
		for (int idx = 0; idx < cubeSpec.getOLAPProperties().length; idx ++)
			cubeReq.addProperty(cubeSpec.getOLAPProperties()[idx]);

		// add the constraint -- we may not be necessarily into a cube yet
		addConstraint(mDataSourceNode, cubeReq);
		
		// query
		MFWMetadataResponse cubeResp = MFWMetadataRequest.doMetadataRequest(aContext.getContentLocale(), getSource(), cubeReq, getV5Bridge(aContext));

		// access the entry
		Element firstEntry = cubeResp.getFirstEntity();
		MFWException.ASSERT(firstEntry != null, "Expecting a response entry in response to a cube properties");
		outLastSchemaUpdate = MFWMetadataResponse.getPropertyValue(firstEntry, "Last_Schema_Update");
		
		if (doPopulateDataSrcInfo)
			mObjLoader.populateCubeProps(mDataSourceNode, getSource(), firstEntry);
		
		return outLastSchemaUpdate;
	}
	
	/** A constraint is added based on the external name/unique name of the object node
	 * @param objNode The node to add the constraint from
	 * @param myReqHlpr The request destination of the constraint
	 */
	private void addConstraint(MFWNodeObject objNode, MFWMetadataRequest myReqHlpr)
	{
		MFWModelRes gModelRes = MFWModelRes.getInstance();
	
		// Folder nodes are synthetic, so they add no constraint. For that reason the measureFolder
		// branch below is never reached.
		if (objNode.getNameRID() == gModelRes.RID_folder || objNode.getNameRID() == gModelRes.RID_hierarchyFolder || objNode.getNameRID() == gModelRes.RID_measureFolder)
		{
			// fake objects have no constraint of their own
			return;

		} else if (objNode.getNameRID() == gModelRes.RID_dataSource) { 
			// for data source -- are only there with on or mroe of catalog/schema/cube ... if any, they exist
			String scopeDataSrc = objNode.getPropertyValue(gModelRes.RID_catalog);
			if (scopeDataSrc != null) {
				myReqHlpr.addConstraint("Catalog_Name", scopeDataSrc);
			}
			scopeDataSrc = objNode.getPropertyValue(gModelRes.RID_schema);
			if (scopeDataSrc != null) {
				myReqHlpr.addConstraint("Schema_Name", scopeDataSrc);
			}
			scopeDataSrc = objNode.getPropertyValue(gModelRes.RID_cube);
			if (scopeDataSrc != null) {
				myReqHlpr.addConstraint("Cube_Name", scopeDataSrc);
			}
			
			return;
			
		} else { // all others -- these use the unique name
			// obtain the extermal name
			String extName = objNode.getPropertyValue(gModelRes.RID_externalName);
			MFWException.ASSERT(extName != null, "An externalName is expected -- AddConstraint");
			
			// the object node determines the constraint name
			if (objNode.getNameRID() == gModelRes.RID_measureFolder) {
				myReqHlpr.addConstraint("Measure_Unique_Name", extName);
			} else {
				// Derive the constraint name from the node name, e.g. "Level_Unique_Name"
				StringBuffer sConstName = new StringBuffer(objNode.getName().substring(0,1).toUpperCase());
				sConstName.append(objNode.getName().substring(1));
				sConstName.append("_Unique_Name");

				// build the string
				myReqHlpr.addConstraint(sConstName.toString(), extName);
			}
		}
	}
	
	
	//  ****    Statics / Private                *****
	
	/** Obtain the specific property value from a connection string
	 * @param elmConn The DOM4J element node containing the connection information.
	 * @param sPropName The property name
	 * @return The value of the property.  The empty string is returned when there is no connection element.
	 */
	private static String getConnectionValueFor(Element elmConn, String sPropName) 
	{
		String sPropValue = "";
		
		if ( null == elmConn )	// if there is no connection element
			return sPropValue;	// return nothing
		
		Node nodeProp = elmConn.selectSingleNode( sPropName );
		
		// The value comes from the "value" attribute of the child element named sPropName.
		if ( nodeProp != null && nodeProp instanceof Element)
			sPropValue = ((Element)nodeProp).attributeValue( "value" );
		
		return sPropValue;
	}
	
	/** Does the node name match the arg name.  It's a simple locale thing.
	 * @param objNode
	 * @param sName
	 * @return
	 */
	private boolean doesNameMatch(MFWNodeObject objNode, String sName)
	{
		List<MFWNode> vNames = objNode.getObjectNodes(MFWModelRes.getInstance().RID_name);
		
		// iterate through the names
		for (int idx = 0; idx < vNames.size(); idx ++)
		{
			String value = ((MFWNodeObject) vNames.get(idx)).getPropertyValue(MFWModelRes.getInstance().RID__Value);
			// Comparison is exact and case-sensitive against every localized name node.
			if (value != null && sName.equals(value))
				return true;
		}
		
		return false;
	}
	
	/** look through the children by name
	 * @param objNode
	 * @param ridChildName
	 * @param sName
	 * @return
	 */
	private MFWNodeObject lookChildrenByName(MFWNodeObject objNode, short ridChildName, String sName)
	{
		// obtain all the children
		List<MFWNode> vChildren = objNode.getObjectNodes(ridChildName);
		
		// iterate through the vector
		for (int idx = 0; idx < vChildren.size(); idx ++)
		{
			if (doesNameMatch((MFWNodeObject)vChildren.get(idx), sName))
				return (MFWNodeObject)vChildren.get(idx);
		}
		
		return null;
	}
}

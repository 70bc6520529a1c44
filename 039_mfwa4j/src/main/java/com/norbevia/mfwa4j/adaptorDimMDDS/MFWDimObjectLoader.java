/*
 * Builds the model tree for a multidimensional data source. It adds a project, its root namespace
 * and its dataSource, then fills in dimensions, hierarchies, levels, attributes, measures, named
 * sets and macros from the entities of a metadata response. setupDataSource or
 * reconstructDataSource must run before populateCluster, because mDataSourceId stays null until
 * one of them has run, and dimensions, named sets and macros copy it as their data source
 * reference. populateCluster hands each response to one populate method. That method walks the
 * entities with getFirstEntity/getNextEntity and adds child nodes, naming them through the ID
 * generator and the locale helper. Two source-config capabilities, dimensionGroup and
 * Display_Path, decide whether objects are placed in folders. Populating dimensions and named sets
 * calls back into the connection to expand hierarchies and dimensions.
 */
package com.norbevia.mfwa4j.adaptorDimMDDS;

import com.norbevia.mfw4j.framework.MFWCluster;
import com.norbevia.mfw4j.framework.MFWCrnIDGenerator;
import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWInfoObject;
import com.norbevia.mfw4j.framework.MFWInfoProperty;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNode;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWStringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;

/**
 * Holds the state that every populate call on one connection shares: the connection used to expand
 * children and query root members, an ID generator bound to the connection's cluster, the locale
 * helper, the remembered data source ID and the OLAP schema type maps.
 */
final class MFWDimObjectLoader
{
private MFWDimConnection		mDimConnection;
/**
 * Produces the names for new nodes and gives them their ID property; callers always store the name
 * that generate returns, not the one they asked for.
 */
private MFWCrnIDGenerator		mIDGenerator;
MFWDimLocaleHelper	mHlprLocale;
/**
 * ID of the project's dataSource node, set by setupDataSource or reconstructDataSource; it is
 * copied as dataSourceRef into dimensions, named sets and macros, so those populate calls need it
 * set first.
 */
String				mDataSourceId;

/**
 * True only when the source capability Display_Path is exactly "true"; then hierarchies, measures
 * and named sets are placed in folders built from each entity's Display_Path.
 */
private boolean					mSupportsDisplayPath;

/**
 * Provides the maps that translate provider values for dimension types, data types and aggregators
 * through mapType.
 */
private MFWOLAPSchema			mOlapSchema;

MFWDimObjectLoader(MFWDimConnection dimConnection, MFWDimLocaleHelper hlprLocale)
	{
	mDimConnection = dimConnection;
	mIDGenerator = new MFWCrnIDGenerator(dimConnection.getCluster());
	mHlprLocale = hlprLocale;
	mDataSourceId = null;
	
	// The capability is read once here, so the folder behaviour for display paths is fixed for the
	// lifetime of this loader.
	String sDispPath = mDimConnection.getAdaptor().getSourceConfig().getCapability("Display_Path");
	// Comparing the constant with the value keeps a missing capability (null) as false instead of
	// throwing.
	mSupportsDisplayPath = "true".equals(sDispPath);
	
	mOlapSchema = new MFWOLAPSchema();
	}


/**
 * Releases the references and destroys the ID generator; the loader cannot be used afterwards,
 * since mDimConnection and mOlapSchema are null and every populate path dereferences them.
 */
void destroy()
	{
	mDimConnection = null;
	mIDGenerator.destroy();
	mHlprLocale = null;
	mOlapSchema = null;
	}


/**
 * Routes one metadata response to the populate method for its OLAP type, adding the new nodes
 * under objNode; any other type fails the assertion, with the numeric type in the message.
 */
void populateCluster(MFWRequestContextUser aContext, MFWQuerySpec querySpec, short olapType, MFWNodeObject objNode, MFWMetadataResponse response)
	{
	switch (olapType)
		{
		case MFWOLAPSchema.OLAP_TYPE_DIMENSION: 	populateDimensions(aContext, querySpec, objNode, response); break;
		case MFWOLAPSchema.OLAP_TYPE_HIERARCHY: 	populateHierarchies(aContext, querySpec, objNode, response); break;
		case MFWOLAPSchema.OLAP_TYPE_LEVEL: 	populateLevels(aContext, querySpec, objNode, response); break;
		case MFWOLAPSchema.OLAP_TYPE_ATTRIBUTE: 	populateAttributes(aContext, querySpec, objNode, response); break;
		case MFWOLAPSchema.OLAP_TYPE_MEASURE: 	populateMeasures(aContext, querySpec, objNode, response); break;
		case MFWOLAPSchema.OLAP_TYPE_NAMED_SET: 	populateNamedSets(aContext, querySpec, objNode, response); break;
		case MFWOLAPSchema.OLAP_TYPE_MACRO: 	populateMacros(aContext, querySpec, objNode, response); break;
		default:
			MFWException.ASSERT(false, "Unexpected olap object type:", Integer.toString(olapType)); 
		}
	}


/**
 * Adds the project node under the root and names it directly, without the ID generator, after the
 * cmDataSource connection item; for example a missing or empty item gives the name "olapProj".
 */
MFWNodeObject setupProject(MFWNodeObject rootNode, MFWMetadataSource aMetadataSrc)
	{
	MFWModelRes	gModelRes = MFWModelRes.getInstance();
	String		sCmDataSrcName = (String) aMetadataSrc.getConnectionItem("cmDataSource");
		
	MFWNodeObject projNode = rootNode.addObjectNode(gModelRes.RID_project);
	MFWException.ASSERT(projNode != null, "Failed to create the project node");
	
	String sUsedName = ((sCmDataSrcName != null) && (sCmDataSrcName.length() != 0)) ? sCmDataSrcName : "olapProj";
	projNode.addProperty(gModelRes.RID_name, sUsedName);

	return projNode;
	}


/**
 * Creates the expandable root namespace. When it is linked under a parent cluster, it takes the
 * parent's localized name in each locale so that both sides match; otherwise it is named after the
 * cube.
 */
MFWNodeObject setupRootNamespace(MFWNodeObject projNode, MFWNodeObject linkParent, String sCubeName)
	{
	MFWModelRes	gModelRes = MFWModelRes.getInstance();

	MFWNodeObject nsNode = projNode.addExpandableObjectNode(gModelRes.RID_namespace);

	if (linkParent != null)
		{
		
		String sNSName = MFWDimLocaleHelper.getLocalizedName(linkParent, mHlprLocale.getDesignLocale());

		// the generated name is expected to match the name of the link parent
		//
		String sUsedName = mIDGenerator.generate(nsNode, sNSName, true);

		MFWException.ASSERT(sUsedName.equals(sNSName), "The name of the OLAP root namespace must be the same as the name in the parent cluster");
		
		// The design-locale name is the generated one, which the assertion above has tied to the
		// parent's name; the loop below starts at index 1 and adds the parent's name for each
		// later locale.
		mHlprLocale.addLocalizedProp(nsNode, gModelRes.RID_name, sUsedName, mHlprLocale.getDesignLocale());

		ArrayList<String> vAltLocales = mHlprLocale.getAllLocales();
		for (int lIdx = 1; lIdx < vAltLocales.size(); lIdx++)
			{
			sNSName = MFWDimLocaleHelper.getLocalizedName(linkParent, vAltLocales.get(lIdx));
			mHlprLocale.addLocalizedProp(nsNode, gModelRes.RID_name, sNSName, vAltLocales.get(lIdx));
			}
		}
	else
		{
		// Without a link parent the cube name is requested, and the locale helper gets no entity
		// or property name, unlike the metadata-driven calls in genObjectProperties.
		String sUsedName = mIDGenerator.generate(nsNode, sCubeName, true);
		mHlprLocale.addLocalizedProperties(nsNode, gModelRes.RID_name, sUsedName, null, null);
		}
	
	return nsNode;
	}


/**
 * Recovers mDataSourceId from an existing dataSource node instead of creating one, so later
 * populate calls can reference it; a project without a dataSource, or a dataSource without an ID,
 * fails the assertions.
 */
MFWNodeObject reconstructDataSource(MFWNodeObject projNode)
	{
	MFWModelRes	gModelRes = MFWModelRes.getInstance();
	
	MFWNodeObject dsNode = projNode.getObjectNode(gModelRes.RID_dataSource);
	MFWException.ASSERT(dsNode != null, "Expecting a valid data source object --- DimObjectLoader::reconstructDataSource");
	
	mDataSourceId = dsNode.getPropertyValue(gModelRes.RID_ID);
	MFWException.ASSERT(mDataSourceId != null, "Failed to generate an ID property");
	
	return dsNode;
	}


// --------------------------------------------------------------------------------------------------------------------
// creates the dataSource object of the project and remembers its ID
//
MFWNodeObject setupDataSource(MFWRequestContextUser aContext, MFWNodeObject projNode, MFWMetadataSource aMetadataSrc, String sCubeName)
	{
	MFWModelRes	gModelRes = MFWModelRes.getInstance();
	
	MFWNodeObject dsNode = projNode.addObjectNode(gModelRes.RID_dataSource);
	
	String sCmDataSrcName = (String) aMetadataSrc.getConnectionItem("cmDataSource");
	// The cmDataSource item is first made unique against the data source names of all clusters
	// linked to the gateway; if the result is null or empty, the cube name is requested from the
	// generator instead.
	String sCmDataSrcUniqueName = makeDatasourceNameUnique(aContext, sCmDataSrcName);
	
	String sUsedName = (sCmDataSrcUniqueName != null && sCmDataSrcUniqueName.length() > 0) ?
		mIDGenerator.generate(dsNode, sCmDataSrcUniqueName, true) :
		mIDGenerator.generate(dsNode, sCubeName, true);

	// The ID is read after generate has run on the node; genObjectProperties depends on the same
	// order when it asserts the ID.
	mDataSourceId = dsNode.getPropertyValue(gModelRes.RID_ID);
	MFWException.ASSERT(mDataSourceId != null, "Failed to generate an ID property");

	// The name property holds the generated name, while cmDataSource below keeps the raw
	// connection item; only a null item falls back to the cube name, so an empty item is stored as
	// an empty string.
	dsNode.addProperty(gModelRes.RID_name, sUsedName);
	String temp = (String) aMetadataSrc.getConnectionItem("cmDataSource");
	if (temp != null)
		{
		dsNode.addProperty(gModelRes.RID_cmDataSource, temp);
		}
	else
		{
		dsNode.addProperty(gModelRes.RID_cmDataSource, sCubeName);
		}
	// catalog and schema come from the metadata source scope and are left unset when null; cube,
	// queryType and interface are always written.
	temp = (String) aMetadataSrc.getScope("catalog");
	if (temp != null)
		{
		dsNode.addProperty(gModelRes.RID_catalog, temp);
		}
	temp = (String) aMetadataSrc.getScope("schema");
	if (temp != null)
		{
		dsNode.addProperty(gModelRes.RID_schema, temp);
		}
	dsNode.addProperty(gModelRes.RID_cube, sCubeName);
	dsNode.addProperty(gModelRes.RID_queryType, "multidimensional");

	dsNode.addProperty(gModelRes.RID_interface, aMetadataSrc.getType());
	
	String tempValue = (String)  aMetadataSrc.getConnectionItem ("attribute");	
	// Only the exact value "dimension" adds attributeDimensionsAsProperties = "false"; any other
	// value, or a missing item, leaves that property unset.
	if ( "dimension".equals (tempValue) ) {
		dsNode.addProperty(gModelRes.getResourceID("attributeDimensionsAsProperties"), "false");
	}
	
	// Receives the project and dataSource nodes after both are built, and the generated name
	// sUsedName rather than the raw cmDataSource item.
	mHlprLocale.setupAlaisParamMaps(aMetadataSrc, mIDGenerator, projNode, dsNode, sUsedName);

	return dsNode;
	}

// copies the cube properties onto the dataSource object
//
void populateCubeProps(MFWNodeObject dataSourceNode, MFWMetadataSource aMetadataSrc, Element cubeEntity)
	{
	MFWModelRes gModelRes = MFWModelRes.getInstance();
	
	// The response must contain a cube entity; each cube property below is copied only when it is
	// present and non-empty, so an absent value leaves the model property unset rather than empty.
	MFWException.ASSERT(cubeEntity != null, "Expecting at least one entry in response to Cube properties query");
	
	String sTemp = null;
	
	sTemp = MFWMetadataResponse.getPropertyValue (cubeEntity, "Description");
	if(sTemp != null && sTemp.length() > 0) 
		{
		dataSourceNode.addProperty(gModelRes.RID_cubeDescription, sTemp);
		}
	
	// The platform is inferred from the JVM file separator: "/" selects the unixDataSource
	// connection item as cubePath, and any other separator selects winDataSource.
	boolean isUnix = false;
	if ("/".equals (System.getProperty ("file.separator")))
		{
		isUnix = true;
		}
	
	if (!isUnix)
		{
		sTemp = (String)aMetadataSrc.getConnectionItem ("winDataSource");
		}
	else
		{
		sTemp = (String)aMetadataSrc.getConnectionItem ("unixDataSource");
		}
	
	if(sTemp != null && sTemp.length() > 0) 
		{
		dataSourceNode.addProperty(gModelRes.RID_cubePath, sTemp);
		}
	
	sTemp = MFWMetadataResponse.getPropertyValue (cubeEntity,"Created_On");
	if(sTemp != null && sTemp.length() > 0) 
		{
		dataSourceNode.addProperty(gModelRes.RID_cubeCreatedOn, sTemp);
		}
	
	sTemp = MFWMetadataResponse.getPropertyValue (cubeEntity,"Last_Data_Update");
	if(sTemp != null && sTemp.length() > 0) 
		{
		dataSourceNode.addProperty(gModelRes.RID_cubeDataUpdatedOn, sTemp);
		}

	sTemp = MFWMetadataResponse.getPropertyValue (cubeEntity,"Last_Schema_Update");
	if(sTemp != null && sTemp.length() > 0) 
		{
		dataSourceNode.addProperty(gModelRes.RID_cubeSchemaUpdatedOn, sTemp);
		}
	
	sTemp = MFWMetadataResponse.getPropertyValue (cubeEntity,"Is_Optimized");
	if(sTemp != null && sTemp.length() > 0) 
		{
		dataSourceNode.addProperty(gModelRes.RID_cubeIsOptimized, sTemp);
		}
	
	sTemp = MFWMetadataResponse.getPropertyValue (cubeEntity,"Default_Measure");
	if(sTemp != null && sTemp.length() > 0) 
		{
		dataSourceNode.addProperty(gModelRes.RID_cubeDefaultMeasure, sTemp);
		}
	
	sTemp = MFWMetadataResponse.getPropertyValue (cubeEntity,"Current_Period");
	if(sTemp != null && sTemp.length() > 0) 
		{
		dataSourceNode.addProperty(gModelRes.RID_cubeCurrentPeriod, sTemp);
		}
	
	sTemp = MFWMetadataResponse.getPropertyValue (cubeEntity,"Suppression");
	if(sTemp != null && sTemp.length() > 0) 
		{
		dataSourceNode.addProperty(gModelRes.RID_suppression, sTemp);
		}
	
	return;
	}

// --------------------------------------------------------------------------------------------------------------------
// sets the localized name, description and visibility of an object from its metadata entity
// and returns the ID of the object
//
private String genObjectProperties(Element anEntity, MFWNodeObject objNode, String nameProp)
	{
	MFWModelRes	gModelRes = MFWModelRes.getInstance();
	
	String sCaption = MFWMetadataResponse.getPropertyValue(anEntity, nameProp);
	String sDescription = MFWMetadataResponse.getPropertyValue(anEntity, "Description");
	// The requested name comes from nameProp, which is Caption or, for macros, Macro_Name, but the
	// locale helper is always given the Caption property when it adds localized names.
	String sUsedName = mIDGenerator.generate(objNode, sCaption, true);
	mHlprLocale.addLocalizedProperties(objNode, gModelRes.RID_name, sUsedName, anEntity, "Caption");
	
	if (sDescription != null && sDescription.length() > 0)
		mHlprLocale.addLocalizedProperties(objNode, gModelRes.RID_description, sDescription, anEntity, "Description");

	// Only the exact string "true" hides the object, as hiddenAndAccessible; populateAttributes,
	// populatePreDefinedAttributes and addHierarchy test that value to skip work for hidden
	// objects.
	String sIsHidden = MFWMetadataResponse.getPropertyValue(anEntity, "Is_Hidden");
	if (sIsHidden != null && "true".equals(sIsHidden))
		objNode.addProperty(gModelRes.RID_visible, "hiddenAndAccessible");
	
	String idNode = objNode.getPropertyValue(gModelRes.RID_ID);
	// Fails if naming did not leave an ID property on the node.
	MFWException.ASSERT(idNode != null, "Expecting a valid ID property");
	return idNode;
	}


// --------------------------------------------------------------------------------------------------------------------
// sets the name and description of an object from plain strings and returns the ID of the object
//
private String genObjectProperties(String sCaption, String sDescription, MFWNodeObject objNode)
	{
	MFWModelRes	gModelRes = MFWModelRes.getInstance();
	
	String sUsedName = mIDGenerator.generate(objNode, sCaption, true);
	// No entity is passed, so only the given strings are used; this serves folders and predefined
	// attributes, whose names come from display paths, group names or the schema table.
	mHlprLocale.addLocalizedProperties(objNode, gModelRes.RID_name, sUsedName, null, null);
	
	if (sDescription != null && sDescription.length() > 0)
		mHlprLocale.addLocalizedProperties(objNode, gModelRes.RID_description, sDescription, null, null);
	
	String idNode = objNode.getPropertyValue(gModelRes.RID_ID);
	MFWException.ASSERT(idNode != null, "Expecting a valid ID property");
	return idNode;
	}


// --------------------------------------------------------------------------------------------------------------------
// adds the dimensions, optionally grouped in folders by dimension group, and relates
// the regular dimensions to the measure dimensions
//
private void populateDimensions(MFWRequestContextUser aContext, MFWQuerySpec querySpec, MFWNodeObject objNode, MFWMetadataResponse response)
	{
	// Measure and regular dimensions are kept apart so that, after the loop,
	// populateScopeRelations can relate every regular dimension to every measure dimension.
	ArrayList<MFWNodeObject> vMsrDims = new ArrayList<MFWNodeObject>();
	ArrayList<MFWNodeObject> vRegDims = new ArrayList<MFWNodeObject>();

	MFWModelRes	gModelRes = MFWModelRes.getInstance();
	
	String sDimGrp = mDimConnection.getAdaptor().getSourceConfig().getCapability("dimensionGroup");
	// Dimension groups apply only when the dimensionGroup capability is exactly "true"; otherwise
	// Dimension_Group_Name is never read and every dimension goes directly under objNode.
	boolean bSupportsDimGroup = "true".equals(sDimGrp);
	
	// a dimension group folder whose name equals a dimension caption
	// will be preceded with a '*'
	//
	ArrayList<String> vDuplicateNames = new ArrayList<String>();
	if (bSupportsDimGroup)
		{
		collectConflictingFolderNames(response, vDuplicateNames);
		}

	// an object to keep track of the folders
	//
	HashMap<String, MFWNodeObject> mapDim2Folders = new HashMap<String, MFWNodeObject>();
	
	// getFirstEntity restarts the walk, which collectConflictingFolderNames has already taken
	// through the same response.
	Element anEntity = response.getFirstEntity();
	while (anEntity != null)
		{
		String sDimGroupName = null;
		if (bSupportsDimGroup)
			{
			sDimGroupName = MFWMetadataResponse.getPropertyValue(anEntity, "Dimension_Group_Name");
			}

		MFWNodeObject dimObj = null;
		if (sDimGroupName != null && sDimGroupName.length() > 0)
			{
			dimObj = addDimensionToFolder(objNode, sDimGroupName, vDuplicateNames, mapDim2Folders);
			}
		else
			{
			dimObj = objNode.addExpandableObjectNode(gModelRes.RID_dimension);
			}
		
		String sTemp = null;

		// Naming runs first, so the dimension already has its name child and ID when the
		// default-hierarchy lookup and populateScopeRelations read them.
		genObjectProperties(anEntity, dimObj, "Caption");

		sTemp = MFWMetadataResponse.getPropertyValue(anEntity, "PPDS_CODE");
		// PPDS_CODE and Dimension_Unique_Name are copied as read, without the empty check used for
		// optional properties.
		dimObj.addProperty(gModelRes.RID_PPDS_CODE, sTemp);

		dimObj.addProperty(gModelRes.RID_definitionType, "mdQuery");
		
		// Links the dimension to the project's dataSource through the ID that setupDataSource or
		// reconstructDataSource remembered.
		dimObj.addProperty(gModelRes.RID_dataSourceRef, mDataSourceId);

		sTemp = MFWMetadataResponse.getPropertyValue(anEntity, "Dimension_Unique_Name");
		dimObj.addProperty(gModelRes.RID_externalName, sTemp);
		// associate aliases and aliases table for this dimension
		mHlprLocale.setAialsTableMapRefForDimension(dimObj, sTemp);
		
		String sType = MFWMetadataResponse.getPropertyValue(anEntity, "Type");
		// The provider type is stored after mapping through the dimension type table, while the
		// raw provider type drives the rollup rule and the measure/regular split.
		dimObj.addProperty(gModelRes.RID_type, mOlapSchema.mapType(sType, MFWOLAPSchema.mDimensionTypes));
		
		determineMembersRollup(dimObj, sType);

		// Only the exact type "Measure" marks a measure dimension, and measure dimensions get no
		// defaultHierarchy.
		if ("Measure".equals(sType))
			vMsrDims.add(dimObj);
		else
			{
			vRegDims.add(dimObj);
			
			sTemp = MFWMetadataResponse.getPropertyValue(anEntity, "Default_Hierarchy");
			
			// expand the hierarchies so that the default hierarchy can be
			// found by its external name
			mDimConnection.expand(aContext, querySpec, gModelRes.RID_hierarchy, dimObj);
			
			ArrayList<MFWNodeObject> childObjects = new ArrayList<MFWNodeObject>();
			// The search goes down through hierarchy folders, where display paths may have placed
			// hierarchies, and matches externalName against the Default_Hierarchy value.
			dimObj.findObjectNodesRecursively(gModelRes.RID_hierarchy, gModelRes.RID_hierarchyFolder, gModelRes.RID_externalName, sTemp, true, childObjects);
			
			// Exactly one hierarchy node must carry that external name, or the assertion fails.
			MFWException.ASSERT(childObjects.size() == 1, "Expecting one hierarchy object for dimension's specified default hierarchy:", sTemp);
			
			String propId = childObjects.get(0).getPropertyValue(gModelRes.RID_ID);
			MFWException.ASSERT(propId != null, "Expecting an ID property for the default hierarchy");
			
			// defaultHierarchy stores the hierarchy's ID, not its unique name.
			dimObj.addProperty(gModelRes.RID_defaultHierarchy, propId);
			}
		
		anEntity = response.getNextEntity();
		}
															 
	// Runs after the loop, once both lists hold every dimension of the response.
	populateScopeRelations(objNode, vMsrDims, vRegDims);
	}


// --------------------------------------------------------
// adds a dimension under the folder of its dimension group,
// creating the folder on first use
//
private MFWNodeObject addDimensionToFolder(
	MFWNodeObject 			parentObj,
	String 					sDimGroupName,
	ArrayList<String> 	 	vConflictingNames,
	HashMap<String,MFWNodeObject> 	mapDimGroups)
	{
	MFWModelRes	gModelRes = MFWModelRes.getInstance();

	StringBuffer sModifiedName = new StringBuffer("");
	// A group name that equals a dimension caption gets a "*" prefix: for example, group "Time" on
	// a dimension captioned "Time" gives the folder "*Time". The map is keyed by this modified
	// name, so all dimensions of that group share one folder.
	if (vConflictingNames.contains(sDimGroupName))
		sModifiedName.append("*");
	sModifiedName.append(sDimGroupName);

	String nameModified = sModifiedName.toString();
	
	MFWNodeObject objDimFolder = mapDimGroups.get(nameModified);
	if (objDimFolder == null)
		{
		// The folder is created once for each modified name in this response, with an empty
		// description, and is remembered in the caller's map for later entities.
		objDimFolder = parentObj.addObjectNode(gModelRes.RID_folder);
		genObjectProperties(nameModified, "", objDimFolder);
		mapDimGroups.put(nameModified, objDimFolder);
		}
	
	MFWNodeObject dimObj = objDimFolder.addExpandableObjectNode(gModelRes.RID_dimension); 
	return dimObj;
	}


// --------------------------------------------------------
// members roll up for all except account, scenario,
// and PC time dimensions
//
private void determineMembersRollup(MFWNodeObject objDim, String sDimType)
	{
	// For example, "Account" gives false, "Time" on a source of type "PC" gives false, "Time" on
	// any other source gives true, and a null or unknown type gives true.
	boolean bMembersRolledUp = true;
	if ("Account".equals(sDimType) ||
		"Scenario".equals(sDimType) ||
		("Time".equals(sDimType) && "PC".equals(mDimConnection.getSource().getType())))
		bMembersRolledUp = false;
		
	objDim.addProperty(MFWModelRes.getInstance().RID_membersRollup, (bMembersRolledUp) ? "true" : "false");
	}


// --------------------------------------------------------------------------------------------------------------------
// adds the hierarchies, placing them in folders following their display path if supported
//
private void populateHierarchies(MFWRequestContextUser aContext, MFWQuerySpec querySpec, MFWNodeObject objNode, MFWMetadataResponse response)
	{		
	MFWModelRes	gModelRes = MFWModelRes.getInstance();
	
	// The folder map is keyed by the partial display path, such as \Folder\Sub, so hierarchies of
	// this response that share a path reuse the same folders.
	HashMap<String,MFWNodeObject> 	mDispFolders = new HashMap<String,MFWNodeObject>();
	ArrayList<String> 		vDimCaptions = new ArrayList<String>();
	
	if (mSupportsDisplayPath)
		{
		// All hierarchy captions are gathered before any folder is made, so that new folder names
		// can be made unique against them.
		collectObjectCaptions(response, vDimCaptions);
		}
	
	Element anEntity = response.getFirstEntity();
	while (anEntity != null)
		{
		String sDispPath = null;
		if (mSupportsDisplayPath)
			{
			sDispPath = MFWMetadataResponse.getPropertyValue(anEntity, "Display_Path");
			}
		
		// A path that is exactly one backslash is handled like a null or empty path, and the
		// hierarchy goes directly under objNode.
		if (sDispPath != null && sDispPath.length() > 0 && !"\\".equals(sDispPath))
			{
			// the display path may hold several ';' delimited paths,
			// the object is added to each of them
			//
			ArrayList<MFWNodeObject> vHierFolders = addOrFindFoldersForPath(objNode, sDispPath, vDimCaptions, gModelRes.RID_hierarchyFolder, mDispFolders);
			// A hierarchy whose display path lists several paths gets a separate hierarchy node in
			// each resulting folder.
			for (int idx = 0; idx < vHierFolders.size(); idx++)	
				addHierarchy(aContext, querySpec, vHierFolders.get(idx), anEntity);
			}
		else
			{
			addHierarchy(aContext, querySpec, objNode, anEntity);
			}
		
		anEntity = response.getNextEntity();
		}
	}


/**
 * Creates one hierarchy node under parentObj, which is either the dimension or a display-path
 * folder. For a visible hierarchy it queries the root members through the connection to decide
 * multiRoot and, when there is exactly one root, to record its rollup, MUN and caption. A
 * parent-child hierarchy also receives the predefined attributes.
 */
private void addHierarchy(
	MFWRequestContextUser	aContext, 
	MFWQuerySpec 			querySpec, 
	MFWNodeObject 			parentObj, 
	Element 				anEntity)
	{
	MFWModelRes gModelRes = MFWModelRes.getInstance();

	MFWNodeObject hierObj = parentObj.addExpandableObjectNode(gModelRes.RID_hierarchy);

	String sTemp = null;

	genObjectProperties(anEntity, hierObj, "Caption");

	sTemp = MFWMetadataResponse.getPropertyValue(anEntity, "PPDS_CODE");
	hierObj.addProperty(gModelRes.RID_PPDS_CODE, sTemp);

	sTemp = MFWMetadataResponse.getPropertyValue(anEntity, "Hierarchy_Unique_Name");
	hierObj.addProperty(gModelRes.RID_externalName, sTemp);
	
	// the root member is only queried for visible hierarchies
	boolean bIsSingleRoot = false;
	boolean bVisible = true;
	
	// When parentObj is a display-path folder, it is the folder's visible property that is read
	// here.
	String visibleDimProp = parentObj.getPropertyValue(gModelRes.RID_visible);
	String visibleHierProp = hierObj.getPropertyValue(gModelRes.RID_visible);
	// The hierarchy is visible unless the parent or the hierarchy itself is hiddenAndAccessible; a
	// hidden hierarchy skips the root-member query and is recorded with multiRoot "true".
	bVisible = (visibleDimProp == null || (!"hiddenAndAccessible".equals(visibleDimProp))) &&
			   (visibleHierProp == null || (!"hiddenAndAccessible".equals(visibleHierProp)));
	
	MFWMetadataResponse hlprRootMember = null;
	Element singleRootMemEntity = null;

	if (bVisible)
		{
		hlprRootMember = mDimConnection.queryHierarchyRootMember(aContext, hierObj);

		singleRootMemEntity = hlprRootMember.getFirstEntity();
		// Single root means a first entity and no second one: zero roots, or two or more, leave
		// bIsSingleRoot false, which gives multiRoot "true".
		bIsSingleRoot = (singleRootMemEntity != null && // at least one entry
						 hlprRootMember.getNextEntity() == null);	// only one entry
		}
	
	hierObj.addProperty(gModelRes.RID_multiRoot, (bIsSingleRoot == true) ? "false" : "true");

	sTemp = MFWMetadataResponse.getPropertyValue(anEntity, "Balanced_Hierarchy");
	hierObj.addProperty(gModelRes.RID_balanced, sTemp);
	
	sTemp = MFWMetadataResponse.getPropertyValue(anEntity, "Ragged_Hierarchy");
	hierObj.addProperty(gModelRes.RID_ragged, sTemp);
	
	// rootMember
	if (bIsSingleRoot)
		{
		sTemp = MFWMetadataResponse.getPropertyValue(singleRootMemEntity, "_rollupType");
		hierObj.addProperty(gModelRes.RID_rootMemberRollup, sTemp);
		
		sTemp = MFWMetadataResponse.getPropertyValue(singleRootMemEntity, "Member_Unique_Name");
		// The provider's member unique name is converted for the source type before it is stored,
		// here for the root member and further down for the default member.
		String modifiedMUN = MFWMUNTransformations.providerMUNToNorbeviaMUN(mDimConnection.getSource().getType(), sTemp);
		hierObj.addProperty(gModelRes.RID_rootMUN, modifiedMUN);
		
		String sCaption = MFWMetadataResponse.getPropertyValue(singleRootMemEntity, "Caption");
		mHlprLocale.addLocalizedProperties(hierObj, gModelRes.RID_rootCaption, sCaption, singleRootMemEntity, "Caption");
		}
	
	// sortedHierarchy
	//
	hierObj.addProperty(gModelRes.RID_sortedHierarchy, "none");

	// parentChild
	//
	String sParentChild = MFWMetadataResponse.getPropertyValue(anEntity, "Parent_Child_Hierarchy");
	hierObj.addProperty(gModelRes.RID_parentChild, sParentChild);

	// SSAS_Attribute_Hierarchy
	//
	sTemp = MFWMetadataResponse.getPropertyValue(anEntity, "SSAS_Attribute_Hierarchy");
	// Only the exact value "true" adds the hidden attributeHierarchy custom property, whose value
	// is that same string.
	if ("true".equals(sTemp))
		{
		MFWNodeObject pCustProp = hierObj.addObjectNode(gModelRes.RID_property);
		pCustProp.addProperty(gModelRes.RID_name, "attributeHierarchy");  
		pCustProp.addProperty(gModelRes.RID_type, "hidden");
		pCustProp.addProperty(gModelRes.RID__Value, sTemp);
		}
	
	// default member
	//
	String sDefaultMem = MFWMetadataResponse.getPropertyValue(anEntity, "Default_Member");
	String modifiedMUN = MFWMUNTransformations.providerMUNToNorbeviaMUN(mDimConnection.getSource().getType(), sDefaultMem);
	// The resource ID is looked up by name, and the converted default member MUN is stored as
	// defaultMemberExternalName.
	hierObj.addProperty(gModelRes.getResourceID("defaultMemberExternalName"), modifiedMUN);
	
	// parent-child hierarchies get the predefined attributes
	//
	if ("true".equals(sParentChild))
		populatePreDefinedAttributes(hierObj);
	}


// --------------------------------------------------------------------------------------------------------------------
// adds the levels, each with its predefined attributes
//
private void populateLevels(MFWRequestContextUser aContext, MFWQuerySpec querySpec, MFWNodeObject objNode, MFWMetadataResponse response)
	{
	MFWModelRes gModelRes = MFWModelRes.getInstance();

	Element anEntity = response.getFirstEntity();
	while (anEntity != null)
		{
		// Levels are added in response order; populatePreDefinedAttributes finds a level by its
		// index among its sibling levels, so this order decides which level counts as higher.
		MFWNodeObject objLevel = objNode.addExpandableObjectNode(gModelRes.RID_level);
		String sTemp = null;
		
		genObjectProperties(anEntity, objLevel, "Caption");

		sTemp = MFWMetadataResponse.getPropertyValue(anEntity, "PPDS_CODE");
		objLevel.addProperty(gModelRes.RID_PPDS_CODE, sTemp);
		
		sTemp = MFWMetadataResponse.getPropertyValue(anEntity, "Is_Unique");
		objLevel.addProperty(gModelRes.RID_isUnique, sTemp);
		
		sTemp = MFWMetadataResponse.getPropertyValue(anEntity, "Level_Unique_Name");
		objLevel.addProperty(gModelRes.RID_externalName, sTemp);
		
		sTemp = MFWMetadataResponse.getPropertyValue(anEntity, "Level_Number");
		// Level_Number is stored as read in externalOrdinal.
		objLevel.addProperty(gModelRes.RID_externalOrdinal, sTemp);

		sTemp = MFWMetadataResponse.getPropertyValue(anEntity, "Base_Attribute_Hierarchy");
		// The hidden baseAttributeHierarchyRef property is added only when
		// Base_Attribute_Hierarchy is present and non-empty.
		if (sTemp != null && sTemp.length() > 0)
			{
			MFWNodeObject pCustProp = objLevel.addObjectNode(gModelRes.RID_property);
			pCustProp.addProperty(gModelRes.RID_name, "baseAttributeHierarchyRef");  
			pCustProp.addProperty(gModelRes.RID_type, "hidden");
			pCustProp.addProperty(gModelRes.RID__Value, sTemp);
			}
		
		// Runs after the level has its name, because the Caption predefined attribute copies the
		// level's name value, and after earlier levels are complete, because the cascade lookup
		// reads their query items.
		populatePreDefinedAttributes(objLevel);
		
		anEntity = response.getNextEntity();
		}
	}


// --------------------------------------------------------------------------------------------------------------------
// adds the attributes as query items, unless the parent is hidden
//
private void populateAttributes(MFWRequestContextUser aContext, MFWQuerySpec querySpec, MFWNodeObject objNode, MFWMetadataResponse response)
	{
	MFWModelRes gModelRes = MFWModelRes.getInstance();
	
	// if the parent is hidden -> don't even bother to populate
	String visibleProp = objNode.getPropertyValue(gModelRes.RID_visible);
	if (visibleProp != null && "hiddenAndAccessible".equals(visibleProp))
		return;
	
	Element anEntity = response.getFirstEntity();
	while (anEntity != null)
		{
		// Each attribute becomes a query item with usage "attribute" and its data type mapped
		// through the schema's data type table.
		MFWNodeObject pQIObj = objNode.addObjectNode(gModelRes.RID_queryItem);
		String sTemp = null;

		genObjectProperties(anEntity, pQIObj, "Caption");

		sTemp = MFWMetadataResponse.getPropertyValue(anEntity, "Attribute_Unique_Name");
		pQIObj.addProperty(gModelRes.RID_externalName, sTemp);
		
		pQIObj.addProperty(gModelRes.RID_usage, "attribute");
		
		sTemp = MFWMetadataResponse.getPropertyValue(anEntity, "Data_Type");
		pQIObj.addProperty(gModelRes.RID_datatype, mOlapSchema.mapType(sTemp, MFWOLAPSchema.mDataTypes));
		
		sTemp = MFWMetadataResponse.getPropertyValue(anEntity, "Role");
		// Role is optional. When present it becomes a role child named by the role value; for
		// example, "_multiPartBusinessKey" becomes the role "_businessKey" plus a hidden
		// multiPartKey = "true" property.
		if (sTemp != null && sTemp.length() > 0)
			{
			// a multi-part business key is mapped to a business key
			// flagged with a hidden multiPartKey property
			//
			if ("_multiPartBusinessKey".equals(sTemp))
				{
				sTemp = "_businessKey";
				MFWNodeObject pCustProp = pQIObj.addObjectNode(gModelRes.RID_property);
				pCustProp.addProperty(gModelRes.RID_name, "multiPartKey");  
				pCustProp.addProperty(gModelRes.RID_type, "hidden");
				pCustProp.addProperty(gModelRes.RID__Value, "true");
				}

			MFWNodeObject pRoleObj = pQIObj.addObjectNode(gModelRes.RID_role);
			mHlprLocale.addLocalizedProperties(pRoleObj, gModelRes.RID_name, sTemp, null, null);
			}

		// The remaining query-item properties take the defaults that the object's model info
		// declares for them.
		addPropertyWithDefaultValue(pQIObj, gModelRes.RID_format);
		addPropertyWithDefaultValue(pQIObj, gModelRes.RID_scale);
		addPropertyWithDefaultValue(pQIObj, gModelRes.RID_precision);
		addPropertyWithDefaultValue(pQIObj, gModelRes.RID_size);
		addPropertyWithDefaultValue(pQIObj, gModelRes.RID_nullable);
		addPropertyWithDefaultValue(pQIObj, gModelRes.RID_regularAggregate);
		addPropertyWithDefaultValue(pQIObj, gModelRes.RID_semiAggregate);

		anEntity = response.getNextEntity();
		}
	}


// ----------------------------------------------------------------------------------
// adds the predefined attributes of a level or hierarchy as query items;
// the member unique name of a level cascades on the nearest visible higher level
//
private void populatePreDefinedAttributes(MFWNodeObject objNode)
	{
	MFWModelRes gModelRes = MFWModelRes.getInstance();

	// A hidden level or hierarchy gets no predefined attributes, and because of this early return
	// its query-item expand status is not set either.
	String visibleProp = objNode.getPropertyValue(gModelRes.RID_visible);
	if (visibleProp != null && "hiddenAndAccessible".equals(visibleProp))
		return;

	// Adds one query item for each entry of the schema's predefined attribute table, in table
	// order.
	for (int idx = 0; idx < MFWOLAPSchema.mPredefinedAttributes.length; idx++)
		{
		MFWOLAPSchema.PredefinedAttribute predefAttr = MFWOLAPSchema.mPredefinedAttributes[idx];
		MFWNodeObject objAttr = objNode.addObjectNode(gModelRes.RID_queryItem);

		String sCaption = null;
		// For example, for a level named "Year", the entry named Caption asks for a query item
		// named "Year"; every other entry uses its own mName.
		if ("Caption".equals(predefAttr.mName))
			{
			// the caption attribute takes the name of its parent
			MFWNodeObject nameObj = objNode.getObjectNode(gModelRes.RID_name);
			MFWException.ASSERT(nameObj != null, "Expecting a name object for parent of Caption attribute");
			sCaption = nameObj.getPropertyValue(gModelRes.RID__Value);
			MFWException.ASSERT(sCaption != null, "Expecting a name value for parent of Caption attribute");
			}
		else
			sCaption = predefAttr.mName;

		genObjectProperties(sCaption, predefAttr.mDescription, objAttr);

		objAttr.addProperty(gModelRes.RID_externalName, predefAttr.mExternalName);
		objAttr.addProperty(gModelRes.RID_usage, "attribute");
		objAttr.addProperty(gModelRes.RID_datatype, predefAttr.mDatatype);

		// Only levels get cascading prompts, not hierarchies, and only on the entry whose role is
		// "_memberUniqueName".
		if (objNode.getNameRID() == gModelRes.RID_level && "_memberUniqueName".equals(predefAttr.mRole))
			{
			List<MFWNode> vLevels = objNode.getParentObject().getObjectNodes(gModelRes.RID_level);
			int parentIndex = vLevels.indexOf(objNode);
			MFWException.ASSERT(parentIndex >= 0, "The parent level must appear among the hierarchy's levels");

			// The level at index 0 has nothing above it, so it gets no cascade.
			if (parentIndex != 0)
				{
				// find the nearest visible higher level
				int higherIter = parentIndex - 1;
				boolean bHighLevelFound = false;
				while (true)
					{
					String viProp = ((MFWNodeObject) vLevels.get(higherIter)).getPropertyValue(gModelRes.RID_visible);
					bHighLevelFound = viProp == null || !"hiddenAndAccessible".equals(viProp);
					if (bHighLevelFound || higherIter == 0)
						break;
					higherIter--;
					}

				if (bHighLevelFound)
					{
					ArrayList<MFWNodeObject> vMUNQItems = new ArrayList<MFWNodeObject>();
					((MFWNodeObject) vLevels.get(higherIter)).findObjectNodes(gModelRes.RID_queryItem, gModelRes.RID_externalName, "memberUniqueName", vMUNQItems);
					MFWException.ASSERT(vMUNQItems.size() == 1, "Expecting one and only one MUN qItem");
					String pMunID = vMUNQItems.get(0).getPropertyValue(gModelRes.RID_ID);
					MFWException.ASSERT(pMunID != null, "Expecting an ID property for MUN qItem");

					ArrayList<MFWNodeObject> vCapQItems = new ArrayList<MFWNodeObject>();
					((MFWNodeObject) vLevels.get(higherIter)).findObjectNodes(gModelRes.RID_queryItem, gModelRes.RID_externalName, "memberCaption", vCapQItems);
					MFWException.ASSERT(vCapQItems.size() == 1, "Expecting one and only one Caption qItem");
					String pCapID = vCapQItems.get(0).getPropertyValue(gModelRes.RID_ID);
					MFWException.ASSERT(pCapID != null, "Expecting an ID property for Caption qItem");

					// The cascade properties store the IDs of the higher level's
					// member-unique-name and caption query items.
					objAttr.addProperty(gModelRes.RID_promptType, "serverDetermined");
					objAttr.addProperty(gModelRes.RID_promptCascadeOnRef, pMunID);
					objAttr.addProperty(gModelRes.RID_promptDisplayItemRef, pCapID);
					}
				}
			}

		// The role child is named after the table entry's mRole.
		MFWNodeObject objRole = objAttr.addObjectNode(gModelRes.RID_role);
		mHlprLocale.addLocalizedProperties(objRole, gModelRes.RID_name, predefAttr.mRole, null, null);

		addPropertyWithDefaultValue(objAttr, gModelRes.RID_format);
		addPropertyWithDefaultValue(objAttr, gModelRes.RID_scale);
		addPropertyWithDefaultValue(objAttr, gModelRes.RID_precision);
		addPropertyWithDefaultValue(objAttr, gModelRes.RID_size);
		addPropertyWithDefaultValue(objAttr, gModelRes.RID_nullable);
		addPropertyWithDefaultValue(objAttr, gModelRes.RID_regularAggregate);
		addPropertyWithDefaultValue(objAttr, gModelRes.RID_semiAggregate);
		}

	objNode.setExpandStatus(gModelRes.RID_queryItem, (byte) 2);
	}


// --------------------------------------------------------------------------------------------------------------------
// adds the measures, placing them in folders following their display path if supported
//
private void populateMeasures(MFWRequestContextUser aContext, MFWQuerySpec querySpec, MFWNodeObject objNode, MFWMetadataResponse response)
	{
	MFWModelRes gModelRes = MFWModelRes.getInstance();

	// This method follows the same folder scheme as populateHierarchies, but creates measureFolder
	// nodes and makes folder names unique against the measure captions.
	HashMap<String,MFWNodeObject>  mDispFolders   = new HashMap<String,MFWNodeObject>();
	ArrayList<String>       vMsrCaptions = new ArrayList<String>();
	if (mSupportsDisplayPath)
		{
		collectObjectCaptions(response, vMsrCaptions);
		}
	
	Element anEntity = response.getFirstEntity();
	while (anEntity != null)
		{
		String sDispPath = null;
		
		if (mSupportsDisplayPath)
			{
			sDispPath = MFWMetadataResponse.getPropertyValue(anEntity, "Display_Path");
			}
		
		if (sDispPath != null && sDispPath.length() > 0 && !"\\".equals(sDispPath))
			{
			// the display path may hold several ';' delimited paths,
			// the object is added to each of them
			//
			ArrayList<MFWNodeObject> vMsrFolders = addOrFindFoldersForPath(objNode, sDispPath, vMsrCaptions, gModelRes.RID_measureFolder, mDispFolders);
			// Each folder on the path list gets its own measure node, so a measure with two
			// display paths appears twice.
			for (int idx = 0; idx < vMsrFolders.size(); idx++)	
				addMeasure(vMsrFolders.get(idx), anEntity);
			}
		else
			{
			addMeasure(objNode, anEntity);
			}
		
		anEntity = response.getNextEntity();
		}
	}


/**
 * Creates one fact measure under parentObj from a measure entity, mapping its data type and
 * aggregators through the schema tables.
 */
private void addMeasure(MFWNodeObject parentObj, Element anEntity)
	{
	String 				sTemp = null;
	
	MFWModelRes			gModelRes = MFWModelRes.getInstance();
	MFWNodeObject		pMsrObj = parentObj.addExpandableObjectNode(gModelRes.RID_measure);
	
	genObjectProperties(anEntity, pMsrObj, "Caption");
	
	String sMsrFolder = MFWMetadataResponse.getPropertyValue(anEntity, "Measure_Folder");
	// Only the exact value "true" adds the hidden Measure_Folder custom property.
	if ("true".equals(sMsrFolder))
		{
		MFWNodeObject pCustProp = pMsrObj.addObjectNode(gModelRes.RID_property);
		pCustProp.addProperty(gModelRes.RID_name, "Measure_Folder");  
		pCustProp.addProperty(gModelRes.RID_type, "hidden");
		pCustProp.addProperty(gModelRes.RID__Value, "true");
		}
	
	sTemp = MFWMetadataResponse.getPropertyValue(anEntity, "Measure_Unique_Name");
	pMsrObj.addProperty(gModelRes.RID_externalName, sTemp);
	
	pMsrObj.addProperty(gModelRes.RID_usage, "fact");
	
	sTemp = MFWMetadataResponse.getPropertyValue(anEntity, "Format");
	// a non-empty format is escaped and tagged
	//
	if (sTemp != null && sTemp.length() > 0)
		{
		// A non-empty Format is wrapped by escapeAndTagStr under the tag "format"; a null or empty
		// format is stored as read.
		String sFormatAsText = MFWStringHelper.escapeAndTagStr("format", sTemp);
		pMsrObj.addProperty(gModelRes.RID_format, sFormatAsText);
		}	
	else
		pMsrObj.addProperty(gModelRes.RID_format, sTemp);
	
	sTemp = MFWMetadataResponse.getPropertyValue(anEntity, "Units");
	// Only the units "Currency" add currency = "undefined"; other units add nothing.
	if ("Currency".equals(sTemp))
		pMsrObj.addProperty(gModelRes.RID_currency, "undefined");
	
	sTemp = MFWMetadataResponse.getPropertyValue(anEntity, "Data_Type");
	pMsrObj.addProperty(gModelRes.RID_datatype, mOlapSchema.mapType(sTemp, MFWOLAPSchema.mDataTypes));
	
	sTemp = MFWMetadataResponse.getPropertyValue(anEntity, "Precision");
	// A missing or empty Precision or Scale defaults to "0": for example, Precision "" becomes
	// "0", while Precision "2" stays "2".
	pMsrObj.addProperty(gModelRes.RID_precision, (sTemp != null && sTemp.length() != 0) ? sTemp : "0");
	
	sTemp = MFWMetadataResponse.getPropertyValue(anEntity, "Scale");
	pMsrObj.addProperty(gModelRes.RID_scale, (sTemp != null && sTemp.length() != 0) ? sTemp : "0");
	
	// aggregationRule
	//
	String sAggrVal = MFWMetadataResponse.getPropertyValue(anEntity, "Aggregator");
	// The mapped Aggregator is written as both aggregationRule and regularAggregate, so the two
	// always agree; Timestate_Aggregator is mapped separately into semiAggregate.
	String mfwAggrVal = mOlapSchema.mapType(sAggrVal, MFWOLAPSchema.mAggregateTypes);
	pMsrObj.addProperty(gModelRes.RID_aggregationRule, mfwAggrVal);
	pMsrObj.addProperty(gModelRes.RID_promptType, "serverDetermined");
	pMsrObj.addProperty(gModelRes.RID_regularAggregate, mfwAggrVal);
	
	sTemp = MFWMetadataResponse.getPropertyValue(anEntity, "Timestate_Aggregator");
	pMsrObj.addProperty(gModelRes.RID_semiAggregate, mOlapSchema.mapType(sTemp, MFWOLAPSchema.mAggregateTypes));

	pMsrObj.addProperty(gModelRes.RID_isHierarchical, "true");
	
	addPropertyWithDefaultValue(pMsrObj, gModelRes.RID_expression);
	addPropertyWithDefaultValue(pMsrObj, gModelRes.RID_size);
	addPropertyWithDefaultValue(pMsrObj, gModelRes.RID_nullable);
	}

	
// ------------------------------------------------------------------------------------------------
// adds the named sets as calculations, placing them in folders following their display path if supported
//
private void populateNamedSets(MFWRequestContextUser aContext, MFWQuerySpec querySpec, MFWNodeObject objNode, MFWMetadataResponse response)
	{
	MFWModelRes gModelRes = MFWModelRes.getInstance();
	
	// This method follows the same folder scheme as populateHierarchies, but creates plain folder
	// nodes and makes their names unique against the named-set captions.
	HashMap<String,MFWNodeObject>  mDispFolders = new HashMap<String,MFWNodeObject>();
	ArrayList<String>       vCalcCaptions = new ArrayList<String>();
	if (mSupportsDisplayPath)
		{
		collectObjectCaptions(response, vCalcCaptions);
		}
	
	Element anEntity = response.getFirstEntity();
	while (anEntity != null)
		{
		String sDispPath = null;
		
		if (mSupportsDisplayPath)
			{
			sDispPath = MFWMetadataResponse.getPropertyValue(anEntity, "Display_Path");
			}
		
		if (sDispPath != null && sDispPath.length() > 0 && !"\\".equals(sDispPath))
			{
			// the display path may hold several ';' delimited paths,
			// the object is added to each of them
			//
			ArrayList<MFWNodeObject> vFolders = addOrFindFoldersForPath(objNode, sDispPath, vCalcCaptions, gModelRes.RID_folder, mDispFolders);
			for (int idx = 0; idx < vFolders.size(); idx++)	
				addNamedSet(aContext, querySpec, vFolders.get(idx), anEntity);
			}
		else
			{
			addNamedSet(aContext, querySpec, objNode, anEntity);
			}
		
		anEntity = response.getNextEntity();
		}
	}


// adds a named set calculation, referencing its dimension and hierarchy when they can be resolved
//
private void addNamedSet(
	MFWRequestContextUser 	aContext, 
	MFWQuerySpec 		  	querySpec, 
	MFWNodeObject 		  	parentObj, 
	Element 			  	anEntity)
	{
	MFWModelRes gModelRes = MFWModelRes.getInstance();

	MFWNodeObject objNamedSet = parentObj.addObjectNode(gModelRes.RID_calculation);
	
	genObjectProperties(anEntity, objNamedSet, "Caption");

	String sTemp = MFWMetadataResponse.getPropertyValue(anEntity, "Expression");
	// A non-empty Expression is wrapped by escapeAndTagStr under the tag "expression"; a null or
	// empty one is stored as read.
	if (sTemp != null && sTemp.length() != 0)
		{
		String sExprAsText = MFWStringHelper.escapeAndTagStr("expression", sTemp);
		objNamedSet.addProperty(gModelRes.RID_expression, sExprAsText);
		}
	else
		objNamedSet.addProperty(gModelRes.RID_expression, sTemp);
	
	sTemp = MFWMetadataResponse.getPropertyValue (anEntity,"Named_Set_Name");
	objNamedSet.addProperty (gModelRes.RID_externalName, sTemp);
	objNamedSet.addProperty (gModelRes.RID_calcType, "namedSet");
	
	ArrayList<MFWNodeObject> childDims = new ArrayList<MFWNodeObject>();
	sTemp =  MFWMetadataResponse.getPropertyValue (anEntity, "Dimensions");		
	if (sTemp != null && sTemp.length() > 0)
		{
		// Walks up from parentObj, which may be a display-path folder, to the nearest namespace.
		// It then expands that namespace's dimensions, so the dimension named in Dimensions can be
		// found by external name, including inside folders.
		MFWNodeObject parentNS = parentObj;
		while (parentNS != null && parentNS.getNameRID() != gModelRes.RID_namespace)
			parentNS = parentNS.getParentObject();
		MFWException.ASSERT(parentNS != null, "Calculation for namedSets must appear under a namespace");
		
		mDimConnection.expand(aContext, querySpec, gModelRes.RID_dimension, parentNS);
		String propDimID;
		parentNS.findObjectNodesRecursively(
				gModelRes.RID_dimension, 
				gModelRes.RID_folder,
				gModelRes.RID_externalName, 
				sTemp, 
				true,
				childDims);
		// Exactly one matching dimension gives a dimensions reference by ID; the named hierarchy,
		// if any, is then searched only within that dimension.
		if (childDims.size() == 1)
			{
			MFWNodeObject namedSetDim = childDims.get(0);
			propDimID = namedSetDim.getPropertyValue(gModelRes.RID_ID);
			MFWException.ASSERT (propDimID != null,
								"Proprty ID for namedSet dimension is required.");
			MFWNodeObject pDimensionRefObj = objNamedSet.addObjectNode(gModelRes.RID_dimensions);
			pDimensionRefObj.addProperty(gModelRes.RID_refobj,propDimID);
			ArrayList<MFWNodeObject> childHiers = new ArrayList<MFWNodeObject>();
			sTemp = MFWMetadataResponse.getPropertyValue (anEntity, "Hierarchies");		
			if (sTemp != null && sTemp.length() > 0)
				{
				MFWNodeObject pHierarchyRefObj;
				mDimConnection.expand(aContext, querySpec, gModelRes.RID_hierarchy, namedSetDim);		
				namedSetDim.findObjectNodesRecursively(
						gModelRes.RID_hierarchy,
						gModelRes.RID_hierarchyFolder,
						gModelRes.RID_externalName,
						sTemp, 
						true,
						childHiers);
				
				// An unresolved hierarchy adds no hierarchies reference but leaves the named set
				// visible, whereas an unresolved dimension hides it.
				if (childHiers.size() > 0)
					{
					MFWException.ASSERT(childHiers.size() == 1,
									"Expecting one hierarchy object namedSet's associated hierarchy");
					String propHierID = childHiers.get(0).getPropertyValue(gModelRes.RID_ID);
					MFWException.ASSERT(propHierID != null, 
									"Proprty ID for namedSet hierarchy is required.");
		
					pHierarchyRefObj = objNamedSet.addObjectNode(gModelRes.RID_hierarchies);
					pHierarchyRefObj.addProperty(gModelRes.RID_refobj,propHierID);
					}			
				} // end hierarchies
			} // end one matching dimension
		else
			{
			// if there is no such dimension or if there are more than one dimension
			// matching the dimension name => don't show it
			// 
			objNamedSet.addProperty (gModelRes.RID_visible, "hidden");
			}
		}
	
	// Every named set references the data source, whether or not its dimension was resolved.
	MFWNodeObject pDatasourceRefObj = objNamedSet.addObjectNode(gModelRes.RID_datasources);
	pDatasourceRefObj.addProperty(gModelRes.RID_dataSourceRef,mDataSourceId);	
	}



// adds the macros as calculations with an empty expression
//
private void populateMacros(MFWRequestContextUser aContext, MFWQuerySpec querySpec, MFWNodeObject objNode, MFWMetadataResponse response)
	{
	MFWModelRes gModelRes = MFWModelRes.getInstance();
	
	Element anEntity = response.getFirstEntity();
	while (anEntity != null)
		{
		// Each macro becomes a calculation named from Macro_Name, with an empty expression and
		// calcType "macros"; its data type comes from Macro_Type through the data type table.
		MFWNodeObject calcObj = objNode.addObjectNode (gModelRes.RID_calculation);
		
		genObjectProperties(anEntity, calcObj, "Macro_Name");

		calcObj.addProperty (gModelRes.RID_expression, "");
		
		String sTemp = MFWMetadataResponse.getPropertyValue (anEntity,"Macro_Type");
		calcObj.addProperty (gModelRes.RID_datatype, mOlapSchema.mapType(sTemp, MFWOLAPSchema.mDataTypes));
		
		sTemp = MFWMetadataResponse.getPropertyValue (anEntity, "Macro_Name");
		calcObj.addProperty (gModelRes.RID_externalName, sTemp);
		calcObj.addProperty (gModelRes.RID_calcType, "macros");
		
		MFWNodeObject pDatasourceRefObj = calcObj.addObjectNode(gModelRes.RID_datasources);
		pDatasourceRefObj.addProperty(gModelRes.RID_dataSourceRef,mDataSourceId);

		anEntity = response.getNextEntity();
		}
	}


// --------------------------------------------------------------------------------------------------------------------
// connect regular dimensions with measure dimensions
//
private void populateScopeRelations(MFWNodeObject objNode, ArrayList<MFWNodeObject> vMsrDims, ArrayList<MFWNodeObject> vRegDims)
	{
	MFWModelRes gModelRes = MFWModelRes.getInstance();

	// Adds one scopeRelationship under objNode for each pair of measure and regular dimension; for
	// example, two measure dimensions and three regular ones give six relationships.
	for (int mIdx = 0; mIdx < vMsrDims.size(); mIdx++)
		{
		MFWNodeObject dimMsr = vMsrDims.get(mIdx); 
		// The name is the value of the dimension's name child; a null name or ID becomes an empty
		// string, so the relationship is still created.
		String sMsrDimName = dimMsr.getObjectNode(gModelRes.RID_name).getPropertyValue(gModelRes.RID__Value);
		if (sMsrDimName == null)
			sMsrDimName = "";
	
		String sMsrDimID = dimMsr.getPropertyValue(gModelRes.RID_ID);
		if (sMsrDimID == null)
			sMsrDimID = "";
		
		for (int rIdx = 0; rIdx < vRegDims.size(); rIdx++)
			{
			MFWNodeObject dimReg = vRegDims.get(rIdx); 
			
			// self -> skip
			if (vMsrDims.contains(dimReg))
				continue;
			
			String sRegDimName = dimReg.getObjectNode(gModelRes.RID_name).getPropertyValue(gModelRes.RID__Value); 
			if (sRegDimName == null)
				sRegDimName = "";
			
			String sRegDimID = dimReg.getPropertyValue(gModelRes.RID_ID);
			if (sRegDimID == null)
				sRegDimID = "";
			
			MFWNodeObject pSRObj = objNode.addObjectNode(gModelRes.RID_scopeRelationship);

			// For example, the regular dimension "Products" and the measure dimension "Measures"
			// ask for the name "Products <--> Measures" before the generator returns the name
			// actually used.
			StringBuffer sTemp = new StringBuffer(sRegDimName);
			sTemp.append(" <--> ");
			sTemp.append(sMsrDimName);
			String sUsedName = mIDGenerator.generate(pSRObj, sTemp.toString(), true); 
			pSRObj.addProperty(gModelRes.RID_name, sUsedName);
			
			// The left side is the regular dimension, with cardinality one..one; the right side is
			// the measure dimension, with many..many.
			pSRObj.addProperty(gModelRes.RID_leftrefobj, sRegDimID);
			pSRObj.addProperty(gModelRes.RID_leftmincard, "one");
			pSRObj.addProperty(gModelRes.RID_leftmaxcard, "one");
			pSRObj.addProperty(gModelRes.RID_rightrefobj, sMsrDimID);
			pSRObj.addProperty(gModelRes.RID_rightmincard, "many");
			pSRObj.addProperty(gModelRes.RID_rightmaxcard, "many");
			}
		}
	}


// --------------------------------------------------------------------------------------------------------------------
// handle: "\Columns\Sales"
// handle: "\Measures\Actuals\"
// handle: "\Measures\Actuals\;\Measures\"
//
private ArrayList<MFWNodeObject> addOrFindFoldersForPath(
	MFWNodeObject 					parentObj,
	String 					sDisplayPath,
	ArrayList<String> 		vObjCaptions,
	short 					ridFolder,
	HashMap<String,MFWNodeObject>    mapPath2Objs)
	{
	ArrayList<MFWNodeObject> outFolderObjs = new ArrayList<MFWNodeObject>();

	ArrayList<String> vPaths = new ArrayList<String>();
	// For example, \Measures\Actuals\;\Measures\ splits into two paths. The first creates the
	// folders for \Measures and \Measures\Actuals and returns Actuals; the second finds \Measures
	// in the map and returns it, so the caller adds the object to both folders.
	MFWStringHelper.split(sDisplayPath, ";", vPaths);	

	MFWNodeObject pInnermostFolder;
	for (int pIdx = 0; pIdx < vPaths.size(); pIdx++)
		{
		MFWNodeObject folderParent = parentObj;

		ArrayList<String> vFolders = new ArrayList<String>();
		String  sCurrentPath = vPaths.get(pIdx);
		MFWStringHelper.split(sCurrentPath, "\\", vFolders);
		
		StringBuffer   sPartialPath = new StringBuffer("");
		pInnermostFolder = null;
		for (int fIdx = 0; fIdx < vFolders.size(); fIdx++)
			{
			String  sFolderName = vFolders.get(fIdx);
			// Empty segments from leading, trailing or doubled backslashes are skipped, so
			// \Measures\ and Measures both resolve to the partial path \Measures.
			if (sFolderName.length() == 0)
				continue;
			
			sPartialPath.append("\\");
			sPartialPath.append(sFolderName);
		
			// The lookup uses the whole partial path, so folders with the same name under
			// different parents stay distinct, such as \A\X and \B\X.
			pInnermostFolder = mapPath2Objs.get(sPartialPath.toString());

			// make sure the folder is unique at its level
			if (pInnermostFolder == null)
				{
				// Only the displayed folder name is made unique against the object captions; the
				// map key keeps the original segment, so later paths still find this folder.
				sFolderName = MFWStringHelper.makeUnique(vFolders.get(fIdx), vObjCaptions, false);
							
				// add the specified object type
				MFWNodeObject folderObj = folderParent.addObjectNode(ridFolder);
				genObjectProperties(sFolderName, "", folderObj);
				
				mapPath2Objs.put(sPartialPath.toString(), folderObj);
				
				pInnermostFolder = folderObj;
				}

			// the next folder goes under the last one
			//
			folderParent = pInnermostFolder;
			}
		
		// A path made only of backslashes has no segments and fails this assertion; callers pass
		// on only paths that are not exactly one backslash.
		MFWException.ASSERT(pInnermostFolder != null, "A valid folder parent must have been added");
		
		outFolderObjs.add(pInnermostFolder);
		}
	
	MFWException.ASSERT(outFolderObjs.size() > 0, "At least one folder must exist for the given display path");
	
	return outFolderObjs;
	}



// ===============================================================================================
// sets a property to its default value
//
private void addPropertyWithDefaultValue(MFWNodeObject objNode, short ridPropName)
	{
	// Looks up the property's declaration in the node's model info and adds its declared default:
	// data type 2 takes the enum default, 4 the boolean default, and any other type the generic
	// default value.
	MFWInfoObject objInfo = objNode.getObjectInfo();
	
	MFWInfo childInfo = objInfo.findChildInfo(ridPropName);
	// Fails if the resource ID is not declared as a property of this object's type.
	MFWException.ASSERT(childInfo != null && childInfo.getNodeType() == MFWInfo.NODE_TYPE_PROPERTY, "must be a property");
	
	MFWInfoProperty propInfo = (MFWInfoProperty) (Object) childInfo;
	
	switch (propInfo.getDataType())
		{
		case 2: 
			objNode.addProperty(ridPropName, propInfo.getDefaultEnumValue()); 
			break;
		case 4:
			objNode.addProperty(ridPropName, propInfo.getDefaultBooleanValue());
			break;
		default:
			objNode.addProperty(ridPropName, propInfo.getDefaultValue());
			break;
		}
	}


// -----------------------------------------------------------
// collects the dimension group names that equal a dimension caption
//
private void collectConflictingFolderNames(MFWMetadataResponse respDimensions, ArrayList<String> vConflictingName)
	{
	// Compares each entity's group name only with that same entity's caption; a matching name may
	// be added more than once, which does not change the contains test in addDimensionToFolder.
	Element anEntity = respDimensions.getFirstEntity();
	while (anEntity != null)
		{
		String sDimGroupName = MFWMetadataResponse.getPropertyValue(anEntity, "Dimension_Group_Name");
		String sDimCaption = MFWMetadataResponse.getPropertyValue(anEntity, "Caption");
		
		// add the conflicting dimension group name to the list so we will
		// be sure to rename it
		//
		if ((sDimGroupName != null && sDimGroupName.length() > 0) && (sDimGroupName.equals(sDimCaption)))
			vConflictingName.add(sDimGroupName);
		
		anEntity = respDimensions.getNextEntity();
		}
	}

// -----------------------------------------------------------
// to help with making unique names
//
private void collectObjectCaptions(MFWMetadataResponse respObjects, ArrayList<String> vCaptions)
	{
	Element anEntity = respObjects.getFirstEntity();
	while (anEntity != null)
		{
		// Captions are added as read, including null; the list is only handed to makeUnique when
		// folder names are created.
		String sDimCaption = MFWMetadataResponse.getPropertyValue(anEntity, "Caption");
		vCaptions.add(sDimCaption);
		anEntity = respObjects.getNextEntity();
		}
	}


// ------------------------------------------------------------------------------------------------
// makes the data source name unique among the data source names of all the
// clusters linked to the gateway cluster
//
private String makeDatasourceNameUnique(MFWRequestContextUser aContext, String sCmDataSrcName)
	{
	MFWModelRes	gModelRes = MFWModelRes.getInstance();
	
	ArrayList<String> vDSNames = new ArrayList<String>();
	
	// Without a gateway cluster, the list of names stays empty and the name is passed to
	// makeUnique with nothing to avoid.
	MFWCluster gwCluster = aContext.getGatewayCluster();
	if (gwCluster != null)
		{
		List<MFWCluster> vLinkedClusters = gwCluster.getAllLinkedClustersFor(aContext);
		for (int idx = 0; idx < vLinkedClusters.size(); idx++)
			{
			// get the linked cluster
			MFWCluster pLinkedClstr = vLinkedClusters.get(idx);
			
			// get its root node
			MFWNodeObject pLinkRootNode = pLinkedClstr.getRootNode();
			
			// A linked cluster without a project node adds nothing; every dataSource it holds must
			// have a name, or the assertion fails.
			MFWNodeObject pLinkProjNode = pLinkRootNode.getObjectNode(gModelRes.RID_project);
			if (pLinkProjNode != null)
				{
				List<MFWNode> vDatasources = pLinkProjNode.getObjectNodes(gModelRes.RID_dataSource);
				for (int j = 0; j < vDatasources.size(); j++)
					{
					String dsName = ((MFWNodeObject) vDatasources.get(j)).getPropertyValue(gModelRes.RID_name);
					MFWException.ASSERT(dsName != null, "Expecting a valid name property for linked data source");
					vDSNames.add (dsName);
					}
				}
			}
		}
	
	// setupDataSource uses this result only when it is non-null and non-empty; otherwise it falls
	// back to the cube name.
	return MFWStringHelper.makeUnique(sCmDataSrcName, vDSNames, false);
	}

}

package com.norbevia.mfwa4j.adaptorDim;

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
import com.norbevia.mfw4j.utilities.MFWConfiguration;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWStringHelper;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.HierarchyNamedSetRecord;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MacroRecord;
import com.norbevia.xqe.metadata.record.MeasureRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.metadata.record.NamedSetRecord;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.LocalizedString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An object loader is responsible for storing the objects queried from the dimensional source
 * into the model cluster.
 */

final class MFWDimObjectLoader 
{
	// Static members
	private static final boolean gIncludeCubeNameInDataSourceName = 
			!"false".equals(MFWConfiguration.getInstance().getGeneralCapability("includeCubeNameInDataSourceName"));
	private static MFWModelRes gModelRes = MFWModelRes.getInstance();
	private MFWDimConnection mDimConnection;
	
	/* Model Cluster ID generator */
	private MFWCrnIDGenerator mIDGenerator;
	
	/* Helper Classes */
	MFWDimLocaleHelper mHlprLocale;
	
	/* Member Data */
	String mDataSourceId;
	private boolean mSupportsDisplayPath;
	private boolean mAggregateRules;  /* Does "source" support ability to process aggregation rules */
	
	/**
	 * Default Constructor 
	 */
	MFWDimObjectLoader(MFWDimConnection dimConnection, MFWDimLocaleHelper hlprLocale)
	{
		this.mDimConnection = dimConnection;
		
		/* Setup model cluster ID generator, locale helper, and data source object id */
		mIDGenerator = new MFWCrnIDGenerator(this.mDimConnection.getCluster());
		mHlprLocale = hlprLocale;
		mDataSourceId = null;
		
		/* Initiate capability if the source supports Display_Path property */
		String sDispPath = this.mDimConnection.getAdaptor().getSourceConfig().getCapability("Display_Path");
		// Only the exact value "true" turns the capability on; a missing value leaves it off.
		this.mSupportsDisplayPath = "true".equals(sDispPath);
		
		String sAggrRules = this.mDimConnection.getAdaptor().getSourceConfig().getCapability("aggregateRules");
		this.mAggregateRules = "true".equals(sAggrRules);
	}
	
	void destroy()
	{
		/* Free uninitializable members */
		this.mDimConnection = null;
		// The ID generator cannot be used after this.
		this.mIDGenerator.destroy();
		
		/* Ensure that uninitializable helper classes are invalidated */
		mHlprLocale = null;
	}
	
	/**
	 * 
	 * @return 
	 */
	MFWCrnIDGenerator getIDGenerator()
	{
		return this.mIDGenerator;
	}
	
	/**
	 * Dispatches the response of a metadata query to the populate method of its OLAP object type.
	 * 
	 * @param aContext
	 * @param querySpec
	 * @param olapType
	 * @param objNode
	 * @param response
	 */
	void populateCluster(MFWRequestContextUser aContext, MFWQuerySpec querySpec, 
			short olapType, MFWNodeObject objNode, List<? extends MetadataRecord> response)
	{
		// Each OLAP type code goes to its own populate method; 7 and 14 both go to measures or
		// folders.
		switch(olapType)
		{
		case MFWOLAPSchema.OLAP_TYPE_DIMENSION:
				populateDimensions(aContext, querySpec, objNode, response);
				break;
		case MFWOLAPSchema.OLAP_TYPE_HIERARCHY:
				populateHierarchies(aContext, querySpec, objNode, response);
				break;

		case MFWOLAPSchema.OLAP_TYPE_HIERARCHY_CALCULATED_MEMBER:
				populateHierarchyCalculatedMember(aContext, querySpec, objNode, response);
				break;

		case MFWOLAPSchema.OLAP_TYPE_HIERARCHY_ROOT_MEMBER:
				populateHierarchyRootMember(aContext, querySpec, objNode, response);
				break;

		case MFWOLAPSchema.OLAP_TYPE_LEVEL:
				populateLevels(aContext, querySpec, objNode, response);
				break;

		case MFWOLAPSchema.OLAP_TYPE_ATTRIBUTE:
				populateAttributes(aContext, querySpec, objNode, response);
				break;

		case MFWOLAPSchema.OLAP_TYPE_MEASURE:
		case MFWOLAPSchema.OLAP_TYPE_MEASURE_FOLDER:
				populateMeasuresOrFolders(aContext, querySpec, objNode, response);
				break;

		case MFWOLAPSchema.OLAP_TYPE_NAMED_SET:
				populateNamedSets(aContext, querySpec, objNode, response);
				break;

		case MFWOLAPSchema.OLAP_TYPE_HIERARCHY_NAMED_SET:
				populateHierarchyNamedSets(aContext, querySpec, objNode, response);
				break;

		case MFWOLAPSchema.OLAP_TYPE_MACRO:
				populateMacros(aContext, querySpec, objNode, response);
				break;

		default:
				// An unknown type stops the load; the message shows the type code and its schema
				// name.
				MFWException.ASSERT(false, "Unknown OLAP object type to query:"
						, Integer.toString(olapType) + "=" + MFWOLAPSchema.gOLAPTypeNames[olapType]);
		}
	}
	
	/**
	 * Sets up the root of the model cluster to stare loading OLAP objects, by generating the project node
	 * 
	 * @param rootNode		: Points to root node of the cluster
	 * @param aMetadataSrc
	 * @return
	 */
	MFWNodeObject setupProject(MFWNodeObject rootNode, MFWMetadataSource aMetadataSrc)
	{
		/* Get the project name */
		String sCmDataSrcName = (String)aMetadataSrc.getConnectionItem("cmDataSource");
		
        MFWNodeObject projNode = rootNode.addObjectNode(gModelRes.RID_project);
        MFWException.ASSERT(projNode != null, "Failed to create the project node");
        // The project has the fixed ID "[]" and no generated ID.
        projNode.addProperty(gModelRes.RID_ID, "[]");   /* Generate empty ID for the project manually */
        // An empty or missing data source name falls back to "olapProj".
        String sUsedName = (sCmDataSrcName == null || sCmDataSrcName.length() == 0) ? "olapProj" : sCmDataSrcName;
        projNode.addProperty(gModelRes.RID_name, sUsedName);
        projNode.addObjectNode(gModelRes.RID_parameterMaps);
        projNode.addObjectNode(gModelRes.RID_securityViews);
	    return projNode;		
	}

	MFWNodeObject setupRootNamespace(MFWNodeObject projNode, MFWNodeObject linkParent, String sCubeName)
	{
        MFWNodeObject nsNode = projNode.addExpandableObjectNode(gModelRes.RID_namespace);
        if(linkParent!=null)
        {
        	String sNSName = MFWDimLocaleHelper.getLocalizedName(linkParent, mHlprLocale.getDesignLocale());
        	String sUsedName = mIDGenerator.generate(nsNode, sNSName, true);
        	// The root namespace name must not be renamed for uniqueness, or links to the parent
        	// cluster would break.
        	MFWException.ASSERT(sUsedName.equals(sNSName), "The name of the OLAP root namespace must be the same as the name in the parent cluster");
        	mHlprLocale.addLocalizedProp(nsNode, gModelRes.RID_name, sUsedName, mHlprLocale.getDesignLocale());

        	ArrayList<String> vAltLocales = mHlprLocale.getAllLocales();
        	for(int lIdx=0; lIdx<vAltLocales.size(); lIdx++)
        	{
        		sNSName = MFWDimLocaleHelper.getLocalizedName(linkParent, vAltLocales.get(lIdx));
        		// The first alternate locale is skipped when its name equals the design-locale
        		// name already added.
        		if( 0==lIdx && sUsedName.equals(sNSName) )
        			continue;
            	mHlprLocale.addLocalizedProp(nsNode, gModelRes.RID_name, sNSName, vAltLocales.get(lIdx));
        	}
        }
        else
        {
        	// Without a link parent the namespace is named after the cube, made unique.
        	String sUsedName = mIDGenerator.generate(nsNode, sCubeName, true);
        	mHlprLocale.addLocalizedProperties(nsNode, gModelRes.RID_name, sUsedName, null, MFWDimLocaleHelper.ELocalizedProp.ePropertyUnknown);
        }

        return nsNode;
	}
	
	/**
	 * Reconstructs the data source ID from an existing data source object under the project.
	 * @param projNode
	 * @return
	 */
	MFWNodeObject reconstructDataSource(MFWNodeObject projNode)
	{
        MFWNodeObject dsNode = projNode.getObjectNode(gModelRes.RID_dataSource);
		MFWException.ASSERT(dsNode != null, "Expecting a valid data source object --- DimObjectLoader::reconstructDataSource") ;
		// Restores the data source ID that later objects use as their data source reference.
		mDataSourceId = dsNode.getPropertyValue(gModelRes.RID_ID);
		MFWException.ASSERT( mDataSourceId != null, "Failed to query an ID property");
		return dsNode;
	}
	
	/**
	 * Sets up the data source information needed by the dimensional query specifications.
	 * @param aMetadataSrc
	 * @return
	 */
	MFWNodeObject setupDataSource(MFWRequestContextUser aContext, MFWNodeObject projNode, 
			MFWMetadataSource aMetadataSrc, String sCubeName)
	{
        MFWNodeObject dsNode = projNode.addExpandableObjectNode(gModelRes.RID_dataSource);
        
        /* Compute the data source name in a manner that ensures uniqueness among various linked models */
        String sCmDataSrc = (String)aMetadataSrc.getConnectionItem("cmDataSource");
        StringBuilder sDataSrcName = new StringBuilder( sCmDataSrc==null ? "" : sCmDataSrc );
        // The cube name is added when the setting asks for it, or when the data source name is
        // empty; "-" separates the two, as in "Sales-Cube1".
        if( (MFWDimObjectLoader.gIncludeCubeNameInDataSourceName || sDataSrcName.length()==0) && sCubeName!=null )
        {
            sDataSrcName.append("-");
            sDataSrcName.append(sCubeName);
        }
        
        // Made unique against the data source names of all linked clusters, then again against
        // siblings by the ID generator.
        String sCmDataSrcUniqueName = makeDatasourceNameUnique(aContext, sDataSrcName.toString());
        String sUsedName = mIDGenerator.generate(dsNode, sCmDataSrcUniqueName, true);
        // The ID is kept for later use as the data source reference of dimensions, named sets and
        // macros, so this must run before they are loaded.
        mDataSourceId = dsNode.getPropertyValue(gModelRes.RID_ID);
		MFWException.ASSERT(mDataSourceId != null, "Failed to generate an ID property");
        dsNode.addProperty(gModelRes.RID_name, sUsedName);
        
        // Without a data source name in the connection, the cube name is stored instead.
        String temp = (String)aMetadataSrc.getConnectionItem("cmDataSource");
        if (temp != null)
        	dsNode.addProperty(gModelRes.RID_cmDataSource, temp);
        else
        	dsNode.addProperty(gModelRes.RID_cmDataSource, sCubeName);
        
        temp = (String)aMetadataSrc.getScope("catalog");
        if (temp != null)
        	dsNode.addProperty(gModelRes.RID_catalog, temp);
        
        temp = (String)aMetadataSrc.getScope("schema");
        if (temp != null)
        	dsNode.addProperty(gModelRes.RID_schema, temp);

        dsNode.addProperty(gModelRes.RID_cube, sCubeName);
        dsNode.addProperty(gModelRes.RID_queryType, "multidimensional");
        dsNode.addProperty(gModelRes.RID_interface, aMetadataSrc.getType() );

        String tempValue = (String)aMetadataSrc.getConnectionItem("attribute");
        if("dimension".equals(tempValue))
        	dsNode.addProperty(gModelRes.getResourceID("attributeDimensionsAsProperties"), "false");
        
        /* Populate alias/parameter mappings with localized strings info */
        mHlprLocale.setupAlaisParamMaps(aMetadataSrc, mIDGenerator, projNode, dsNode, sUsedName);
	    return dsNode;
	}
	
	/**
	 * Populates additional properties under data source object based on cube properties.
	 * @param dataSourceNode
	 * @param cubePath
	 * @param cubeEntity
	 */
	void populateCubeProps(MFWNodeObject dataSourceNode, String cubePath, CubeRecord cubeEntity)
	{
		MFWException.ASSERT(cubeEntity != null, "Expecting at least one entry in response to Cube properties query");
		String sTemp = null;  // Standard String, we have no need for the localized string now

        sTemp = cubeEntity.getDescription();
		if(sTemp!=null && sTemp.length()>0)
			dataSourceNode.addProperty(gModelRes.RID_cubeDescription, sTemp);

		if(cubePath!=null && cubePath.length()>0)
			dataSourceNode.addProperty(gModelRes.RID_cubePath, cubePath);

		sTemp = MFWMetadataResponse.toModelString(cubeEntity.getCreatedDate());
		if(sTemp!=null && sTemp.length()>0)
			dataSourceNode.addProperty(gModelRes.RID_cubeCreatedOn, sTemp);

		sTemp = MFWMetadataResponse.toModelString(cubeEntity.getDataUpdateDate());
		if(sTemp!=null && sTemp.length()>0)
			dataSourceNode.addProperty(gModelRes.RID_cubeDataUpdatedOn, sTemp);

		sTemp = MFWMetadataResponse.toModelString(cubeEntity.getSchemaUpdateDate());
		if(sTemp!=null && sTemp.length()>0)
			dataSourceNode.addProperty(gModelRes.RID_cubeSchemaUpdatedOn, sTemp);

		sTemp = MFWMetadataResponse.toModelString(cubeEntity.getIsOptimized());
		if(sTemp!=null && sTemp.length()>0)
			dataSourceNode.addProperty(gModelRes.RID_cubeIsOptimized, sTemp);

		sTemp = cubeEntity.getCurrentPeriod();
		if(sTemp!=null && sTemp.length()>0)
			dataSourceNode.addProperty(gModelRes.RID_cubeCurrentPeriod, sTemp);

        sTemp = MFWMetadataResponse.toModelString(cubeEntity.getSuppressionType());
		if(sTemp!=null && sTemp.length()>0)
			dataSourceNode.addProperty(gModelRes.RID_suppression, sTemp);
	}
	
	/**
	 * Adds common properties for a provider object as common parent of all resulting objects from 
	 * metadata providers.
	 * @param anEntity
	 * @param objNode
	 * @param eNameProp
	 * @return objID
	 */
	private String genObjectProperties(MetadataRecord anEntity, MFWNodeObject objNode, 
			MFWDimLocaleHelper.ELocalizedProp eNameProp, boolean isHidden, boolean isNotAccessible)
	{
		// Only caption and macro-name properties may serve as the object name.
		MFWException.ASSERT( (eNameProp == MFWDimLocaleHelper.ELocalizedProp.ePropertyCaption) 
				|| (eNameProp == MFWDimLocaleHelper.ELocalizedProp.ePropertyMacroName), "Unexpected name property");
		
		// Macros are named by their name, every other object by its caption.
		String sCaption = (eNameProp == MFWDimLocaleHelper.ELocalizedProp.ePropertyCaption 
				? anEntity.getCaption().toString() 
				: anEntity.getName());
		String sDescription = anEntity.getDescription();

		/* Add name and description properties */
		String sUsedName = mIDGenerator.generate(objNode, sCaption, true);
		mHlprLocale.addLocalizedProperties(objNode, gModelRes.RID_name, sUsedName, anEntity, eNameProp);
		if(sDescription!=null && sDescription.length()>0)
			mHlprLocale.addLocalizedProperties(objNode, gModelRes.RID_description, sDescription, anEntity, MFWDimLocaleHelper.ELocalizedProp.ePropertyDescription);
		
		// Mapping: hidden and not accessible gives "hidden", hidden only gives
		// "hiddenAndAccessible", not accessible only gives "visible", and neither flag adds no
		// property.
		if( isHidden ){
			if(isNotAccessible)
				objNode.addProperty(gModelRes.RID_visible, "hidden");
			else
				objNode.addProperty(gModelRes.RID_visible, "hiddenAndAccessible");
		}
		else if(isNotAccessible)
			objNode.addProperty(gModelRes.RID_visible, "visible");
		
		// The ID generator is expected to set the ID, so it is read back here.
		String objID = objNode.getPropertyValue(gModelRes.RID_ID);
		MFWException.ASSERT(objID != null, "Expecting a valid ID property");
		return objID;
	}
	
	/**
	 * Use this method to generate properties based on structure other than metadata providers
	 * @param sCaption
	 * @param sDescription
	 * @param objNode
	 * @return
	 */
	private String genObjectProperties(String sCaption, String sDescription, MFWNodeObject objNode)
	{
		String sUsedName = mIDGenerator.generate(objNode, sCaption, true);
		mHlprLocale.addLocalizedProperties(objNode, gModelRes.RID_name, sUsedName, null, MFWDimLocaleHelper.ELocalizedProp.ePropertyUnknown);
		if(sDescription!=null && sDescription.length()>0)
			mHlprLocale.addLocalizedProperties(objNode, gModelRes.RID_description, sDescription, null, MFWDimLocaleHelper.ELocalizedProp.ePropertyUnknown);
		
		String objID = objNode.getPropertyValue(gModelRes.RID_ID);
		MFWException.ASSERT(objID != null, "Expecting a valid ID property");
		return objID;
	}
	
	/**
	 * Use this method to generate properties for structure that has a localized string as an object name
	 * @param sCaption
	 * @param sLocCaption
	 * @param sDescription
	 * @param objNode
	 * @return
	 */
	private String genObjectProperties(String sCaption, ILocalizedString sLocCaption, String sDescription, 
			MFWNodeObject objNode)
	{
		String sUsedName = mIDGenerator.generate(objNode, sCaption, true);
		mHlprLocale.addLocalizedProperties(objNode, gModelRes.RID_name, sUsedName, sLocCaption);
		if(sDescription!=null && sDescription.length()>0)
			mHlprLocale.addLocalizedProperties(objNode, gModelRes.RID_description, sDescription, null, MFWDimLocaleHelper.ELocalizedProp.ePropertyUnknown);
		
		String objID = objNode.getPropertyValue(gModelRes.RID_ID);
		MFWException.ASSERT(objID != null, "Expecting a valid ID property");
		return objID;
	}

	/**
	 * Populates the response of a Dimension metadata query into the cluster.
	 * <p>
	 * The method handles both regular/role-playing dimensions and measure dimensions.
	 * 
	 * @param aContext
	 * @param querySpec
	 * @param objNode
	 * @param response
	 */
	private void populateDimensions(MFWRequestContextUser aContext, MFWQuerySpec querySpec, 
			MFWNodeObject objNode, List<? extends MetadataRecord> response)
    {
		/* Collect the measure and regular dimension lists, which are subsequently used during scope relations population */
		ArrayList<MFWNodeObject> vMsrDims = new ArrayList<MFWNodeObject>();
		ArrayList<MFWNodeObject> vRegDims = new ArrayList<MFWNodeObject>();

		/* Check if the dimensional source supports folder */
		String sDimGrp = mDimConnection.getAdaptor().getSourceConfig().getCapability("dimensionGroup");
		boolean bSupportsDimGroup = "true".equals(sDimGrp);

		ArrayList<String> vDuplicateNames = new ArrayList<String>();
		
		// populate the list with any conflicting names created from DimensionGroups
		if( bSupportsDimGroup )
			collectConflictingFolderNames(response, vDuplicateNames);
		
		/* Cycle through the returned entries */
		HashMap<String,MFWNodeObject> mapDim2Folders = new HashMap<String,MFWNodeObject>();
		for (MetadataRecord aRecord : response)
		{
			DimensionRecord dimRecord = (DimensionRecord)aRecord;
			String sDimGroupName = null;

			if( bSupportsDimGroup )
				sDimGroupName = dimRecord.getDimensionGroupName();
			
			MFWNodeObject dimObj = null;
			if( sDimGroupName!=null && sDimGroupName.length()>0 )
				dimObj = addDimensionToFolder(objNode, sDimGroupName, vDuplicateNames, mapDim2Folders);
			else				
				dimObj = objNode.addExpandableObjectNode(gModelRes.RID_dimension);
			
			genObjectProperties(dimRecord, dimObj, MFWDimLocaleHelper.ELocalizedProp.ePropertyCaption, 
					dimRecord.isHidden(), dimRecord.isNotAccessible());
		
			/* Unique id of the dimension (PPDS_CODE) */
			String sTemp = dimRecord.getUniqueId();
			dimObj.addProperty(gModelRes.RID_PPDS_CODE, sTemp);
			dimObj.addProperty(gModelRes.RID_definitionType, "mdQuery");
	        dimObj.addProperty(gModelRes.RID_dataSourceRef, mDataSourceId);

	        sTemp = dimRecord.getUniqueName();
	        dimObj.addProperty(gModelRes.RID_externalName, sTemp);

	        mHlprLocale.setAialsTableMapRefForDimension(dimObj, sTemp);

	        /* Set the FM dimension type */
	        dimObj.addProperty(gModelRes.RID_type, dimRecord.getType().toFMType());
			  
	        /* Add MDDS type property */
	        MFWNodeObject objMDDS = dimObj.addObjectNode(gModelRes.RID_property);
	        objMDDS.addProperty(gModelRes.RID_name, "MDDSType");
	        objMDDS.addProperty(gModelRes.RID__Value, dimRecord.getType().toMDDSType());
			  
	        MFWNodeObject objAttributeDim = dimObj.addObjectNode(gModelRes.RID_property);
	        objAttributeDim.addProperty(gModelRes.RID_name, "isAttributeDimension");
	        // A missing attribute-dimension flag is written as "false".
	        if (dimRecord.getIsAttributeDimension()==null) // Default to false if not set
	        	objAttributeDim.addProperty(gModelRes.RID__Value, "false");
	        else
	        	objAttributeDim.addProperty(gModelRes.RID__Value, Boolean.toString(dimRecord.getIsAttributeDimension()));
			  
	        dimObj.addProperty(gModelRes.RID_membersRollup, dimRecord.getMembersRollup());


	        if ( dimRecord.getType() == DimensionTypeEnum.MEASURE )
	        {
	        	vMsrDims.add(dimObj);
	        	
				String sLevelInfo = mDimConnection.getMeasureHierarchyInfo(dimObj, aContext);
				MFWNodeObject hierarchyProp = dimObj.addObjectNode(gModelRes.RID_property);
				hierarchyProp.addProperty(gModelRes.RID_name, "measureHierarchyInfo");
				hierarchyProp.addProperty(gModelRes.RID__Value, sLevelInfo);
	        }
	        else
	        {
	        	vRegDims.add(dimObj);
	        
	        	/* Get the dimension's default hierarchy */
	        	sTemp = dimRecord.getDefaultHierarchyUniqueName();
	        	// The hierarchies must be loaded before the default hierarchy can be found by
	        	// external name.
	        	mDimConnection.expandChildren(aContext, querySpec, dimObj, gModelRes.RID_hierarchy);
	        	
	        	ArrayList<MFWNodeObject> childObjects = new ArrayList<MFWNodeObject>();
	        	dimObj.findObjectNodesRecursively(gModelRes.RID_hierarchy, 
	        		gModelRes.RID_hierarchyFolder, gModelRes.RID_externalName, sTemp, true, childObjects);
	        	// The default hierarchy must match exactly one hierarchy, searched through
	        	// hierarchy folders as well.
	        	MFWException.ASSERT(childObjects.size()==1, "Expecting one hierarchy object for dimension's specified default hierarchy:", sTemp);
	        	
	            String anID = childObjects.get(0).getPropertyValue(gModelRes.RID_ID);
	            MFWException.ASSERT(anID!=null, "Expecting an ID property for the default hierarchy");
	        	dimObj.addProperty(gModelRes.RID_defaultHierarchy, anID);
	        }
		}
		
		/* Add the scope relations */
		populateScopeRelations(objNode, vMsrDims, vRegDims);
    }
	
	/**
	 * Adds a dimension to its containing folder, given the dimensional group name (i.e. business name)
	 * @param parentObj
	 * @param sDimGroupName
	 * @param vConflictingNames
	 * @param mapDimGroups
	 * @return
	 */
	private MFWNodeObject addDimensionToFolder(MFWNodeObject parentObj, String sDimGroupName, 
		ArrayList<String> vConflictingNames, HashMap<String,MFWNodeObject> mapDimGroups)
	{
		/* Add folder for the dimension to be contained in */
		StringBuilder sModifiedName = new StringBuilder("");
		// A group name equal to a dimension caption gets a "*" prefix so the folder and the
		// dimension do not share a name; "Time" becomes "*Time".
		if( vConflictingNames.contains(sDimGroupName) )
			sModifiedName.append("*");
		sModifiedName.append(sDimGroupName);
		
		String nameModified = sModifiedName.toString();
		
		// Dimensions with the same group name share one folder for this response.
		MFWNodeObject objDimFolder = mapDimGroups.get(nameModified);
		if(objDimFolder==null)
		{
			objDimFolder = parentObj.addObjectNode(gModelRes.RID_folder);
			genObjectProperties(nameModified, "", objDimFolder);
			mapDimGroups.put(nameModified, objDimFolder);
		}
		
		MFWNodeObject dimObj = objDimFolder.addExpandableObjectNode(gModelRes.RID_dimension);
		return dimObj;
	}
	
	/**
	 * Populates the response of a hierarchies metadata query into the cluster.
	 * The method sorts the hierarchies into hierarchy folders, if the data provider implements
	 * display paths, which are used to hold the hierarchies.
	 * 
	 * @param aContext
	 * @param querySpec
	 * @param objNode
	 * @param response
	 */
	private void populateHierarchies(MFWRequestContextUser aContext, MFWQuerySpec querySpec, 
			MFWNodeObject objNode, List<? extends MetadataRecord> response)
	{
		/* Collect folders into a hashtable to avoid repeated traversals */
		HashMap<String,MFWNodeObject> mDispFolders = new HashMap<String,MFWNodeObject>();

		/* Populate a vector of captions if the data source supports display paths */
		ArrayList<String> vDimCaptions = new ArrayList<String>();
		if( mSupportsDisplayPath )
			collectObjectCaptions(response, vDimCaptions);
		
		/* Cycle through entries */
		for (MetadataRecord aRecord : response)
		{
			HierarchyRecord hryRecord = (HierarchyRecord)aRecord;
			String sDispPath = null;

			/*
			 * For data providers that support display paths, put hierarchies inside folders corresponding
			 * to the specified paths.
			 */
			if( mSupportsDisplayPath )
				sDispPath = hryRecord.getDisplayPath();

			if( sDispPath!=null && sDispPath.length()>0 && !"\\".equals(sDispPath) )
			{
				/* Add the hierarchy folders for the the object */
				ArrayList<MFWNodeObject> vHierFolders = 
					addOrFindFoldersForPath(objNode, sDispPath, vDimCaptions, gModelRes.RID_hierarchyFolder, mDispFolders);

				/* Add the hierarchies to all their destination objects/folders */
				for(int idx=0; idx<vHierFolders.size(); idx++)
					addHierarchy(aContext, querySpec, vHierFolders.get(idx), hryRecord);
			}
			else
				addHierarchy(aContext, querySpec, objNode, hryRecord);
		}
	}
	
	/**
	 * Adds a hierarchy to its parent object or folder.
	 * 
	 * @param aContext
	 * @param querySpec
	 * @param parentObj
	 * @param anEntity
	 */
	private void addHierarchy(MFWRequestContextUser aContext, MFWQuerySpec querySpec, 
			MFWNodeObject parentObj, HierarchyRecord anEntity)
	{
		MFWNodeObject hierObj = parentObj.addExpandableObjectNode(gModelRes.RID_hierarchy);
		String sTemp = null;

    	genObjectProperties(anEntity, hierObj, MFWDimLocaleHelper.ELocalizedProp.ePropertyCaption, 
    		anEntity.isHidden(), anEntity.isNotAccessible());

    	sTemp = anEntity.getUniqueId();
        hierObj.addProperty(gModelRes.RID_PPDS_CODE, sTemp);

        sTemp = anEntity.getUniqueName();
        hierObj.addProperty(gModelRes.RID_externalName, sTemp);

        hierObj.addProperty(gModelRes.RID_cardinality, Integer.toString(anEntity.getCardinality()));
        hierObj.addProperty(gModelRes.RID_balanced, MFWMetadataResponse.toModelString(anEntity.isBalanced()));
        hierObj.addProperty(gModelRes.RID_ragged, MFWMetadataResponse.toModelString(anEntity.isRagged()));

        /* Sorting is always set to none */
        hierObj.addProperty(gModelRes.RID_sortedHierarchy, "none"); 

        String sParentChild = MFWMetadataResponse.toModelString(anEntity.isParentChild());
        hierObj.addProperty(gModelRes.RID_parentChild, sParentChild);

        sTemp = MFWMetadataResponse.toModelString(anEntity.getAttributeHierarchy());
    	if("true".equals(sTemp)){
	    	MFWNodeObject pCustProp = hierObj.addObjectNode(gModelRes.RID_property);
	    	pCustProp.addProperty(gModelRes.RID_name, "attributeHierarchy");    	
	    	pCustProp.addProperty(gModelRes.RID_type, "hidden");      	
	    	pCustProp.addProperty(gModelRes.RID__Value, sTemp);
    	}
    	
        /* Add member property for unique name of the hierarchy default member */
        String sDefaultMem = anEntity.getDefaultMemberUniqueName();
        // The default member name is changed from the provider form to the model form for this
        // source type.
        String modifiedMUN = MFWMUNTransformations.providerMUNToNorbeviaMUN(mDimConnection.getSource().getType(), sDefaultMem);
        hierObj.addProperty(gModelRes.getResourceID("defaultMemberExternalName"), modifiedMUN);

        // Only parent-child hierarchies get level info and predefined attributes; for others these
        // come with their levels.
        if( anEntity.isParentChild() )
        {
			String sLevelInfo = mDimConnection.getParentChildLevelInfo(hierObj, aContext);
			MFWNodeObject levelsProp = hierObj.addObjectNode(gModelRes.RID_property);
			levelsProp.addProperty(gModelRes.RID_name, "parentChildLevelInfo");
			levelsProp.addProperty(gModelRes.RID__Value, sLevelInfo);
    			        	
           this.populatePreDefinedAttributes(hierObj);
        }
	}

	/**
	 * Populates the hierarchy's root member into hierarchy's properties.
	 * <p>
	 * The method expects a single result, extracts the needed info into the hierarchy.
	 * 
	 * @param aContext
	 * @param querySpec
	 * @param objNode
	 * @param response
	 */
	private void populateHierarchyRootMember(MFWRequestContextUser aContext, MFWQuerySpec querySpec, 
		MFWNodeObject objNode, List<? extends MetadataRecord> response)
	{
		/* Does the hierarchy has more than one root */
		boolean bIsSingleRoot = response.size()==1;
		objNode.addProperty(gModelRes.RID_multiRoot, bIsSingleRoot ? "false" : "true");
		
		/* Add only the root member's information */
        if( bIsSingleRoot )
        {
        	MemberRecord memRecord = (MemberRecord)response.get(0);

        	/* Add root rollup value (addtive, etc..) into the hierarchy */
        	objNode.addProperty(gModelRes.RID_rootMemberRollup, MFWMetadataResponse.toModelString(memRecord.getRollupType()));
        	
			/* Add the root's unique name into the hierarchy */
        	String sTemp = memRecord.getUniqueName();
        	String modifiedMUN = MFWMUNTransformations.providerMUNToNorbeviaMUN(mDimConnection.getSource().getType(), sTemp);
        	objNode.addProperty(gModelRes.RID_rootMUN, modifiedMUN);
			
			/* Add root's caption */
			String sCaption = memRecord.getCaption().toString();
			mHlprLocale.addLocalizedProperties(objNode, gModelRes.RID_rootCaption, sCaption, memRecord, MFWDimLocaleHelper.ELocalizedProp.ePropertyCaption);
        }
	}
	
	/**
	 * Populates the information related to the calculated members defined on certain levels of a hierarchy.
	 * 
	 * @param aContext
	 * @param querySpec
	 * @param objHrchy
	 * @param response
	 */
	private void populateHierarchyCalculatedMember(MFWRequestContextUser aContext, MFWQuerySpec querySpec, 
			MFWNodeObject objHrchy, List<? extends MetadataRecord> response)
	{
		/* Iterate the response and extract info for each calculated member individually */
		for (MetadataRecord aRecord : response)
		{
			MemberRecord memRecord = (MemberRecord)aRecord;

			/* Populate basic info for the calculated member */
			MFWNodeObject objCalcMem = objHrchy.addObjectNode(gModelRes.RID_calculatedMember);
			objCalcMem.addProperty(gModelRes.RID_externalName, memRecord.getUniqueName());
			// The ID is set directly and not generated, so it keys on the cube and member unique
			// name.
			objCalcMem.addProperty(gModelRes.RID_ID, generateUniqueNameForCalculatedMember(memRecord));
			String memExpr = memRecord.getDynamicFieldAsString("calculatedMemberExpression");
			// An empty or missing expression falls back to the model default for the property.
			if (memExpr != null && memExpr.length() > 0) {
				String sExprAsText = MFWStringHelper.escapeAndTagStr("expression", memExpr);
				objCalcMem.addProperty(gModelRes.RID_expression, sExprAsText);
			} else {
				addPropertyWithDefaultValue(objCalcMem, gModelRes.RID_expression);
			}

			String solveOrder = memRecord.getDynamicFieldAsString("calculatedMemberSolveOrder");
			if(solveOrder!=null && solveOrder.length()>0)
				objCalcMem.addProperty(gModelRes.RID_solveOrder, solveOrder);

			String extendedCalculatedMember = memRecord.getDynamicFieldAsString("extendedCalculatedMember");
			if(extendedCalculatedMember!=null && extendedCalculatedMember.length()>0)
				objCalcMem.addProperty(gModelRes.RID_extendedCalculatedMember, extendedCalculatedMember);
		}
	}

	/**
	 * Helper function that generates a qualifying unique name for the calculated member <pre>memRecord</pre>.
	 * 
	 * @param memRecord
	 * @return
	 */
    private String generateUniqueNameForCalculatedMember(MemberRecord memRecord)
    {
    	StringBuffer buf = new StringBuffer();
    	buf.append("[calculated member ");
    	// Doubles each ']' in the cube name so it stays inside the bracketed part; cube "A]B"
    	// gives "[calculated member A]]B].<member unique name>".
    	buf.append(memRecord.getCubeName().replaceAll(Character.toString(']'), "]]"));
    	buf.append("].");
    	buf.append(memRecord.getUniqueName());
    	return buf.toString();
    }
    
	/**
	 * Populates levels for each hierarchy
	 * @param aContext
	 * @param querySpec
	 * @param objNode
	 * @param response
	 */
	private void populateLevels(MFWRequestContextUser aContext, MFWQuerySpec querySpec, 
			MFWNodeObject objNode, List<? extends MetadataRecord> response)
	{
		for (MetadataRecord aRecord : response)
		{
			LevelRecord lvlRecord = (LevelRecord)aRecord;

			MFWNodeObject objLevel = objNode.addExpandableObjectNode(gModelRes.RID_level);

			genObjectProperties(lvlRecord, objLevel, MFWDimLocaleHelper.ELocalizedProp.ePropertyCaption, 
				lvlRecord.isHidden(), lvlRecord.isNotAccessible());
			
	    	objLevel.addProperty(gModelRes.RID_PPDS_CODE, lvlRecord.getUniqueId());
	        objLevel.addProperty(gModelRes.RID_isUnique, MFWMetadataResponse.toModelString(lvlRecord.hasUniqueMemberNames()));
	        objLevel.addProperty(gModelRes.RID_externalName, lvlRecord.getUniqueName());
	        objLevel.addProperty(gModelRes.RID_externalOrdinal, Integer.toString( lvlRecord.getLevelNumber() ));

	        String sTemp = lvlRecord.getAttributeHierarchyName();
	        if(sTemp!=null && sTemp.length()>0){
		    	MFWNodeObject pCustProp = objLevel.addObjectNode(gModelRes.RID_property);
		    	pCustProp.addProperty(gModelRes.RID_name, "baseAttributeHierarchyRef");    	
		    	pCustProp.addProperty(gModelRes.RID_type, "hidden");      	
		    	pCustProp.addProperty(gModelRes.RID__Value, sTemp);
	        }

	    	MFWNodeObject pCustProp = objLevel.addObjectNode(gModelRes.RID_property);
	    	pCustProp.addProperty(gModelRes.RID_name, "levelCardinality");    	
	    	pCustProp.addProperty(gModelRes.RID_type, "hidden");      	
	    	pCustProp.addProperty(gModelRes.RID__Value, Integer.toString(lvlRecord.getCardinality()));
	    	
	    	populatePreDefinedAttributes(objLevel);
		}

	}

	/**
	 * Populates query items under each level.
	 * 
	 * @param aContext
	 * @param querySpec
	 * @param objNode
	 * @param response
	 */
	private void populateAttributes(MFWRequestContextUser aContext, MFWQuerySpec querySpec, 
			MFWNodeObject objNode, List<? extends MetadataRecord> response){

        /* If the level is hidden don't generate attributes */
        String visibleProp = objNode.getPropertyValue( gModelRes.RID_visible );
        if(visibleProp!=null && ("hidden".equals(visibleProp)
        	|| "hiddenAndAccessible".equals(visibleProp)))
        	return;
        
		for (MetadataRecord aRecord : response)
		{
			PropertyRecord attrRecord = (PropertyRecord)aRecord;

			MFWNodeObject pQIObj = objNode.addObjectNode(gModelRes.RID_queryItem);
        	genObjectProperties(attrRecord, pQIObj, MFWDimLocaleHelper.ELocalizedProp.ePropertyCaption, false, false);
        	pQIObj.addProperty(gModelRes.RID_externalName, attrRecord.getUniqueName());
	        pQIObj.addProperty(gModelRes.RID_usage, "attribute");
	        
	        setDataTypeProperties(gModelRes, pQIObj, attrRecord.getDataType());
	        
	        String sTemp = MFWMetadataResponse.toModelString(attrRecord.getRoleType());
	        if(sTemp!=null && sTemp.length()>0)
	        {
	        	// A multi-part business key is stored as a business key role plus a hidden
	        	// "multiPartKey" property.
	        	if("_multiPartBusinessKey".equals(sTemp))
	        	{
	        		/* Setup compound role keys */
	        		sTemp = "_businessKey";
	            	MFWNodeObject pCustProp = pQIObj.addObjectNode(gModelRes.RID_property);
	            	pCustProp.addProperty(gModelRes.RID_name, "multiPartKey");    	
	            	pCustProp.addProperty(gModelRes.RID_type, "hidden");      	
	            	pCustProp.addProperty(gModelRes.RID__Value, "true");
	        	}
	        	
		        MFWNodeObject pRoleObj = pQIObj.addObjectNode(gModelRes.RID_role);
		        mHlprLocale.addLocalizedProperties(pRoleObj, gModelRes.RID_name, sTemp, null, MFWDimLocaleHelper.ELocalizedProp.ePropertyUnknown);
		    }
	        
			addPropertyWithDefaultValue(pQIObj, gModelRes.RID_format);
			addPropertyWithDefaultValue(pQIObj, gModelRes.RID_size);
			addPropertyWithDefaultValue(pQIObj, gModelRes.RID_nullable);
			addPropertyWithDefaultValue(pQIObj, gModelRes.RID_regularAggregate);
			addPropertyWithDefaultValue(pQIObj, gModelRes.RID_semiAggregate);
		}
		
	}
	
	/**
	 * Sets up the dataType object for a query item
	 * @param gModelRes
	 * @param objItem
	 * @param dataType
	 */
	private static void setDataTypeProperties(MFWModelRes gModelRes, MFWNodeObject objItem, IDataType dataType)
	{
        objItem.addProperty(gModelRes.RID_datatype, MFWMetadataResponse.toModelString(dataType));
        
        /* Setting precision, or 0 if the data type has none */
        if( dataType.hasPrecision() )
        	objItem.addProperty(gModelRes.RID_precision, Integer.toString(dataType.getPrecision()));
        else
        	objItem.addProperty(gModelRes.RID_precision, "0");
        
        /* Setting the scale */
        if( dataType.hasScale() )
        	objItem.addProperty(gModelRes.RID_scale, Integer.toString(dataType.getScale()));
        else
        	objItem.addProperty(gModelRes.RID_scale, "0");
	}
	
	/**
	 * Adds the predefined query items under a level or a parent-child hierarchy.
	 * 
	 * @param objNode
	 */
	private void populatePreDefinedAttributes(MFWNodeObject objNode)
	{
        /* If the level is hidden don't generate pre defined attributes */
        String visibleProp = objNode.getPropertyValue( gModelRes.RID_visible );
        if(visibleProp!=null && ("hidden".equals(visibleProp) 
        	|| "hiddenAndAccessible".equals(visibleProp)))
        	return;
        
        ArrayList<String> projectLocales = mHlprLocale.getAllLocales();
        
		for(int idx=0; idx<MFWOLAPSchema.gPredefinedAttributes.length; idx++)
		{
			MFWOLAPSchema.PredefinedAttribute predefAttr = MFWOLAPSchema.gPredefinedAttributes[idx];
			MFWNodeObject objAttr = objNode.addObjectNode(gModelRes.RID_queryItem);
			// The caption attribute gets one fixed base name in every locale, while the others use
			// the rendered message per locale; the ID is generated from the design-locale name
			// only.
			if ("DIM_UI_CAPTION_NAME".equals(predefAttr.mNameMsg.getMessageKey())) {
				String sUsedName = mIDGenerator.generate(objAttr, "Member Caption_", true);
				for (String aLocale : projectLocales){
					mHlprLocale.addLocalizedProp(objAttr, gModelRes.RID_name, sUsedName, aLocale);
				}
			}
			else {
				mIDGenerator.generate(objAttr, predefAttr.mNameMsg.render(mHlprLocale.getDesignLocale()), true);
				for (String aLocale : projectLocales){
					mHlprLocale.addLocalizedProp(objAttr, gModelRes.RID_name, predefAttr.mNameMsg.render(aLocale), aLocale);
				}
			}

			for (String aLocale : projectLocales){
				mHlprLocale.addLocalizedProp(objAttr, gModelRes.RID_description, predefAttr.mDescriptionMsg.render(aLocale), aLocale);
			}
			

			objAttr.addProperty(gModelRes.RID_externalName, predefAttr.mExternalName);
	        objAttr.addProperty(gModelRes.RID_usage, "attribute");
	        objAttr.addProperty(gModelRes.RID_datatype, predefAttr.mDatatype);
	        objAttr.addProperty(gModelRes.RID_precision, predefAttr.mPrecision );
	        
			/* Any parent level that is the lowest visible level must be configured for member unique name attribute for server determined prompts */
	        if( objNode.getNameRID()==gModelRes.RID_level && "_memberUniqueName".equals(predefAttr.mRole))
	        {
	        	/* The lowest visible level above this one must be used, since hidden levels get no query items */
	        	List<MFWNode> vLevels = objNode.getParentObject().getObjectNodes(gModelRes.RID_level);
	        	int parentIndex = vLevels.indexOf(objNode);
	        	MFWException.ASSERT(parentIndex>=0, "The parent level must appear among the hierarchy's levels");
	        	
	        	/* The top level has no level above it to prompt on */
	        	if(parentIndex!=0)
	        	{
		        	/* Scan for the lowest visible level, which is at the highest index possible, but less than the parent index tested against */
		        	int higherIter = parentIndex - 1; // Point to the level above (i.e. closer to root, and therefore in a hiearhcy with more members)
		        	boolean bHighLevelFound = false;
		        	while(true)
		        	{
		        		/* Is the level at hand visible */
		        		String  viProp = ((MFWNodeObject)vLevels.get(higherIter)).getPropertyValue( gModelRes.RID_visible );
		        		bHighLevelFound = ( viProp == null 
		        			|| !("hidden".equals(viProp) || "hiddenAndAccessible".equals(viProp)) );
		        		
		        		// Stopping at index 0 keeps higherIter in range; bHighLevelFound tells
		        		// whether that last level was actually visible.
		        		if( bHighLevelFound || higherIter==0 )
		        			break;
		        		
		        		/* If not, go back again by one level */
		        		higherIter--;
		        	}
		        	
		        	/* Only if there is a higher visible level that we can give prompts for */
		        	if( bHighLevelFound )
		        	{
			    		/* Find the MUN attribute under this level */
			        	ArrayList<MFWNodeObject> vMUNQItems = new ArrayList<MFWNodeObject>();
			        	((MFWNodeObject)vLevels.get(higherIter)).findObjectNodes(gModelRes.RID_queryItem, 
								gModelRes.RID_externalName, 
								"memberUniqueName", 
								vMUNQItems);
			        		
			        	// Relies on the higher level already having its predefined attributes;
			        	// levels are populated in order, so a higher level is processed before
			        	// this one.
			        	MFWException.ASSERT( vMUNQItems.size()==1, "Expecting one and only one MUN qItem");
			        	String aMunID = vMUNQItems.get(0).getPropertyValue( gModelRes.RID_ID );
			        	MFWException.ASSERT(aMunID != null, "Expecting an ID property for MUN qItem");

			        	ArrayList<MFWNodeObject> vCapQItems = new ArrayList<MFWNodeObject>();
			        	((MFWNodeObject)vLevels.get(higherIter)).findObjectNodes(gModelRes.RID_queryItem, 
								gModelRes.RID_externalName, 
								"memberCaption", 
								vCapQItems);
			        		
			        	MFWException.ASSERT( vCapQItems.size()==1, "Expecting one and only one Caption qItem");
			        	String aCapID = vCapQItems.get(0).getPropertyValue( gModelRes.RID_ID );
			        	MFWException.ASSERT(aCapID != null, "Expecting an ID property for Caption qItem");

			    		/* Now that we have the attribute, name it as being the prompt to use */
			        	objAttr.addProperty(gModelRes.RID_promptType, "serverDetermined" );
			        	objAttr.addProperty(gModelRes.RID_promptCascadeOnRef, aMunID);
			        	objAttr.addProperty(gModelRes.RID_promptDisplayItemRef, aCapID);
		        	}
	        	}
	        }
	        
	        /* Setup role */
	        MFWNodeObject objRole = objAttr.addObjectNode(gModelRes.RID_role);
	        mHlprLocale.addLocalizedProperties(objRole, gModelRes.RID_name, predefAttr.mRole, null, MFWDimLocaleHelper.ELocalizedProp.ePropertyUnknown);

			addPropertyWithDefaultValue(objAttr, gModelRes.RID_format);
			addPropertyWithDefaultValue(objAttr, gModelRes.RID_scale);
			addPropertyWithDefaultValue(objAttr, gModelRes.RID_size);
			addPropertyWithDefaultValue(objAttr, gModelRes.RID_nullable);
			addPropertyWithDefaultValue(objAttr, gModelRes.RID_regularAggregate);
			addPropertyWithDefaultValue(objAttr, gModelRes.RID_semiAggregate);
		}
        
        // Marks query items as already expanded so they are not queried again from the source.
        objNode.setExpandStatus( gModelRes.RID_queryItem, (byte) 2 );
	}
	
	/**
	 * Populates the response of a measures or measure folders metadata query into the cluster.
	 * <p>
	 * The method places measures inside measure folders, if display path info is available.
	 * 
	 * @param aContext
	 * @param querySpec
	 * @param objNode
	 * @param response
	 */
	private void populateMeasuresOrFolders(MFWRequestContextUser aContext, MFWQuerySpec querySpec, 
			MFWNodeObject objNode, List<? extends MetadataRecord> response)
	{
		/* Collect folders into a hashtable to avoid repeated traversals */
		HashMap<String,MFWNodeObject> mDispFolders = new HashMap<String,MFWNodeObject>();

		/* Populate a vector of captions if the data source supports display paths */
		ArrayList<String> vMsrCaptions = new ArrayList<String>();
		if( mSupportsDisplayPath )
			collectObjectCaptions(response, vMsrCaptions);
		
		for (MetadataRecord aRecord : response)
		{
			MeasureRecord msrRecord = (MeasureRecord)aRecord;
			
			// check if measure folder of an RO source
			if("RO".equals(mDimConnection.getSource().getType()) && msrRecord.getMeasureFolder()){
				addMeasureFolder(objNode, msrRecord);				
				continue;
			}

			String sDispPath = null;
			
			/* For data providers that support display paths, put measures inside folders corresponding
			 * to the specified paths.
			 */
			if( this.mSupportsDisplayPath )
				sDispPath = msrRecord.getDisplayPath();
	
			if( sDispPath!=null && sDispPath.length()>0 && !"\\".equals(sDispPath) )
			{
				/* Add the measure folders for the the object */
				ArrayList<MFWNodeObject> vMsrFolders = 
					addOrFindFoldersForPath(objNode, sDispPath, vMsrCaptions, gModelRes.RID_measureFolder, mDispFolders);

				/* Add the measures to all their destination objects/folders */
				for(int idx=0; idx<vMsrFolders.size(); idx++)
					addMeasure(vMsrFolders.get(idx), msrRecord);
			}
			else
				addMeasure(objNode, msrRecord);
		}
	}
	
	private void addMeasure(MFWNodeObject parentObj, MeasureRecord msrRecord){
		MFWNodeObject pMsrObj = parentObj.addExpandableObjectNode(gModelRes.RID_measure);
		
		/* Populate basic properties */
		boolean isHidden = false;  // Only RO sources take the hidden flag of the measure
		if("RO".equals(mDimConnection.getSource().getType()))
			isHidden = msrRecord.isHidden();
    	genObjectProperties(msrRecord, pMsrObj, MFWDimLocaleHelper.ELocalizedProp.ePropertyCaption, isHidden, false);
    	
		/* Is this a measure folder*/
		if(msrRecord.getMeasureFolder()){
        	MFWNodeObject pCustProp = pMsrObj.addObjectNode(gModelRes.RID_property);
        	pCustProp.addProperty(gModelRes.RID_name, "Measure_Folder");    	
        	pCustProp.addProperty(gModelRes.RID_type, "hidden");      	
        	pCustProp.addProperty(gModelRes.RID__Value, "true");
		}
    	
        pMsrObj.addProperty(gModelRes.RID_externalName, msrRecord.getUniqueName());
    	
        String msrExpr = msrRecord.getDynamicFieldAsString("calculatedMeasureExpression");
		if (msrExpr != null && msrExpr.length() > 0) {
			String sExprAsText = MFWStringHelper.escapeAndTagStr("expression", msrExpr);
			pMsrObj.addProperty(gModelRes.RID_expression, sExprAsText);
		} else {
			addPropertyWithDefaultValue(pMsrObj, gModelRes.RID_expression);
		}
	
		String solveOrder = msrRecord.getDynamicFieldAsString("calculatedMeasureSolveOrder");
		if(solveOrder!=null && solveOrder.length()>0)
			pMsrObj.addProperty(gModelRes.RID_calculatedMeasureSolveOrder, solveOrder);
		
        pMsrObj.addProperty(gModelRes.RID_usage, "fact");
        
        String sTemp = msrRecord.getDynamicFieldAsString("format");
		if (sTemp != null && sTemp.length() > 0) {
			String sFormatAsText = MFWStringHelper.escapeAndTagStr("format", sTemp);
			pMsrObj.addProperty(gModelRes.RID_format, sFormatAsText);
		} else
			pMsrObj.addProperty(gModelRes.RID_format, sTemp);

		/* Add the currency property with its value if the unit indicates measure is a currency unit */
		sTemp = msrRecord.getUnits();
		if("Currency".equals(sTemp))
			pMsrObj.addProperty(gModelRes.RID_currency, "undefined");
		
		setDataTypeProperties(gModelRes, pMsrObj, msrRecord.getDataType());

        /* The regular aggregate also serves as aggregation rule; prompt type is server determined */
        String mfwAggrVal = MFWMetadataResponse.toModelString(msrRecord.getRegularAggregate()); 
        // The regular aggregate is written as both the aggregation rule and the regular aggregate.
        pMsrObj.addProperty(gModelRes.RID_aggregationRule, mfwAggrVal);
        pMsrObj.addProperty(gModelRes.RID_promptType, "serverDetermined" );
        pMsrObj.addProperty(gModelRes.RID_regularAggregate, mfwAggrVal);
        pMsrObj.addProperty(gModelRes.RID_semiAggregate, MFWMetadataResponse.toModelString(msrRecord.getSemiAggregate()));
        pMsrObj.addProperty(gModelRes.RID_isHierarchical, "true");
        
		this.addPropertyWithDefaultValue(pMsrObj, gModelRes.RID_size);
		this.addPropertyWithDefaultValue(pMsrObj, gModelRes.RID_nullable);
		
        if( this.mAggregateRules )
        	populateAggrgationRules(parentObj, pMsrObj, msrRecord);  // Pass parentObj to handle measure folders
	}
	
	private void addMeasureFolder(MFWNodeObject parentObj, MeasureRecord msrRecord){
		MFWNodeObject folderObj = parentObj.addObjectNode(gModelRes.RID_measureFolder);
		// Put the measure caption in folder name
		boolean isHidden = false;  // Only RO sources take the hidden flag of the measure
		if("RO".equals(mDimConnection.getSource().getType()))
			isHidden = msrRecord.isHidden();
    	genObjectProperties(msrRecord, folderObj, MFWDimLocaleHelper.ELocalizedProp.ePropertyCaption, isHidden, false);
		folderObj.addProperty(gModelRes.RID_externalName, msrRecord.getUniqueName());
	
	}

	/**
	 * Adds aggregation rules, if any is available, to a measure.
	 * 
	 * @param parentObj		: parent object of measure, which is needed for measure folders
	 * @param pMsrObj
	 * @param msrRecord
	 */
	private void populateAggrgationRules(MFWNodeObject parentObj, MFWNodeObject pMsrObj, MeasureRecord msrRecord)
	{
    	IAggregateRule[] vAggrRules = msrRecord.getAggregateRules();
    	
    	/* Are there aggregation rules to represent */
    	if( vAggrRules!=null && vAggrRules.length>0 )
    	{
    		MFWNodeObject parentNS = parentObj; // This may be the measure or its folder
    		// Climbs past any measure folders to the enclosing namespace, where the referenced
    		// dimensions live.
    		while(parentNS!=null && parentNS.getNameRID()!=gModelRes.RID_namespace) {
				parentNS = parentNS.getParentObject();
			}
    		MFWException.ASSERT(parentNS!=null, "Failed to locate the container namespace when loading measure");
    		
    		for(int idx=0; idx<vAggrRules.length; idx++)
    		{
    			MFWNodeObject objAggrRule = pMsrObj.addObjectNode(gModelRes.RID_aggregateRule);
    			
    			/* Populate the dimension reference in the aggregation rule, which requires
    			 * looking up the dimension in the parent namespace
    			 */
        		ArrayList<MFWNodeObject> childDims = new ArrayList<MFWNodeObject>(2);
        		parentNS.findObjectNodesRecursively(gModelRes.RID_dimension, 
        			gModelRes.RID_folder, gModelRes.RID_externalName, vAggrRules[idx].getDimensionRef(), true, childDims);
        		// Each rule must resolve to exactly one dimension by external name; zero or
        		// several matches stop the load.
        		MFWException.ASSERT(childDims.size()==1, "Aggregate rule's referenced dimension cannot be found:", vAggrRules[idx].getDimensionRef());
        		
        		/* Now that the dimensions are located, and ID can be obtained for it for filling in the aggregation rule */
        		String aggVal = MFWMetadataResponse.toModelString(vAggrRules[idx].getAggregate()); 
                objAggrRule.addProperty(gModelRes.RID_applyAggregate, aggVal);
                objAggrRule.addProperty(gModelRes.RID_dimensionRef, childDims.get(0).getPropertyValue( gModelRes.RID_ID ));
    		}
    	}
		
	}
	
	/**
	 * Populates the response of namedSet calculations metadata query into the cluster.
	 * <p>
	 * The method places namedSets inside folders, if display path info is available.
	 * 
	 * @param aContext
	 * @param querySpec
	 * @param objNode
	 * @param response
	 */
	private void populateNamedSets(MFWRequestContextUser aContext, MFWQuerySpec querySpec, 
			MFWNodeObject objNode, List<? extends MetadataRecord> response){
		
		/* Collect folders into a hashtable to avoid repeated traversals */
		HashMap<String,MFWNodeObject> mDispFolders = new HashMap<String,MFWNodeObject>();

		/* Populate a vector of captions if the data source supports display paths */
		ArrayList<String> vCalcCaptions = new ArrayList<String>();
		if( mSupportsDisplayPath )
			collectObjectCaptions(response, vCalcCaptions);
		
		for (MetadataRecord aRecord : response)
		{
			NamedSetRecord nmsRecord = (NamedSetRecord)aRecord;

			ILocalizedString sLocDispPath = null;
			String sDispPath = null;
			
			/* For data providers that support display paths, put named sets inside folders corresponding
			 * to the specified paths.
			 */
			if( mSupportsDisplayPath )
			{
				sLocDispPath = nmsRecord.getLocalizedDisplayPath();
				sDispPath = nmsRecord.getDisplayPath();
			}
			
			boolean useDispPath = false;

			
			if( sDispPath!=null && sDispPath.length()>0 && !"\\".equals(sDispPath) )
			{
				useDispPath = true;
			}
			
			boolean useLocDispPath = false;

			// A path that is empty or only a single backslash counts as no folder.
			if( sLocDispPath != null && sLocDispPath.toString().length()>0 && !"\\".equals(sLocDispPath.toString()) ){
				useLocDispPath = true;
			}
			
			if( useDispPath || useLocDispPath ){
			
				ArrayList<MFWNodeObject> vFolders;
				// The localized path takes precedence; the plain path is used only when no usable
				// localized one exists.
				if( useLocDispPath ){

					/* Add the localized calculation folders for the the object */
					vFolders = 
						addOrFindFoldersForPath(objNode, sLocDispPath, vCalcCaptions, gModelRes.RID_folder, mDispFolders);	
								
				} else {
	
					/* Add the calculation folders for the the object */
					vFolders = 
						addOrFindFoldersForPath(objNode, sDispPath, vCalcCaptions, gModelRes.RID_folder, mDispFolders);
					
				}

				/* Add the namedsets to all their destination folders */
				for(int idx=0; idx<vFolders.size(); idx++)
					addNamedSet(aContext, querySpec, vFolders.get(idx), nmsRecord);
				
			} else{

				addNamedSet(aContext, querySpec, objNode, nmsRecord);
					
			}
		}
		
	}
	
	private void addNamedSet(MFWRequestContextUser aContext, MFWQuerySpec querySpec, 
			MFWNodeObject parentObj, NamedSetRecord nmsRecord)
	{
		MFWNodeObject objNamedSet = parentObj.addObjectNode(gModelRes.RID_calculation);

		/* Populate localized properties */
        genObjectProperties(nmsRecord, objNamedSet, MFWDimLocaleHelper.ELocalizedProp.ePropertyCaption, false, false);
		String sTemp = nmsRecord.getExpression();
		if (sTemp != null && sTemp.length() != 0) {
			String sExprAsText = MFWStringHelper.escapeAndTagStr("expression", sTemp);
			objNamedSet.addProperty(gModelRes.RID_expression, sExprAsText);
		} else {
			objNamedSet.addProperty(gModelRes.RID_expression, sTemp);
		}

		objNamedSet.addProperty(gModelRes.RID_externalName, nmsRecord.getName());
		objNamedSet.addProperty(gModelRes.RID_calcType, "namedSet");
		
    	/* The first member of the named set is used to determine its dimension and
    	 * hierarchy, which are recorded as references
    	 */
		MemberRecord firstNamedSetMem = mDimConnection.getFirstNamedSetMember(objNamedSet, aContext);
		// Without a first member no dimension, hierarchy or levels are recorded, but the data
		// source reference is still added.
		if( firstNamedSetMem!=null )
		{
			sTemp = firstNamedSetMem.getDimensionUniqueName();
			if( sTemp!=null && sTemp.length()>0 )
			{
				MFWNodeObject parentNS = parentObj;  // For nested folder let's find the nearest namespace
				while(parentNS!=null && parentNS.getNameRID()!=gModelRes.RID_namespace)
					parentNS = parentNS.getParentObject();
	    		MFWException.ASSERT(parentNS!=null, "Calculation for namedSets must appear under a namespace");

	    		/* Expand the dimensions so that "findObjectNodesRecursively" is able to find them */
	    		if(mDimConnection.getExpandMode() == MFWDimConnection.EExpandMode.eExpandOnDemand){
	        		mDimConnection.expandChildren(aContext, querySpec, parentNS, gModelRes.RID_dimension);
	    		}
	    		
	        	ArrayList<MFWNodeObject> childDims = new ArrayList<MFWNodeObject>(2);
		    	parentNS.findObjectNodesRecursively(gModelRes.RID_dimension, 
		           	gModelRes.RID_folder, gModelRes.RID_externalName, sTemp, true, childDims);

		    	if( childDims.size() == 1){
		    		
			    	MFWNodeObject namedSetDim = childDims.get(0);
			    	String propDimID = namedSetDim.getPropertyValue( gModelRes.RID_ID );
			    	MFWException.ASSERT(propDimID != null, "Proprty ID for namedSet dimension is required.");
	
					MFWNodeObject pDimensionRefObj = objNamedSet.addObjectNode(gModelRes.RID_dimensions);
					pDimensionRefObj.addProperty(gModelRes.RID_refobj, propDimID);
	
					/* Now that the dimension is known, the attached hierarchy must be determined */
					sTemp = firstNamedSetMem.getHierarchyUniqueName();
					if( sTemp!=null && sTemp.length()>0 )
					{
						if(mDimConnection.getExpandMode() == MFWDimConnection.EExpandMode.eExpandOnDemand){
			        		mDimConnection.expandChildren(aContext, querySpec, namedSetDim, gModelRes.RID_hierarchy);
			    		}
	
						ArrayList<MFWNodeObject> childHiers = new ArrayList<MFWNodeObject>(2);
						namedSetDim.findObjectNodesRecursively(gModelRes.RID_hierarchy, 
								gModelRes.RID_hierarchyFolder, gModelRes.RID_externalName, sTemp, true, childHiers);
						
						/* Validate that there is a hierarchy that matches the given hierarchy name */
						if( childHiers.size()>0 )
						{
							MFWException.ASSERT(childHiers.size()==1, "Expecting one hierarchy object namedSet's associated hierarchy");
							String propHierID = childHiers.get(0).getPropertyValue( gModelRes.RID_ID );
							MFWException.ASSERT(propHierID != null, "Proprty ID for namedSet hierarchy is required.");
	
							MFWNodeObject pHierarchyRefObj = objNamedSet.addObjectNode(gModelRes.RID_hierarchies);
							pHierarchyRefObj.addProperty(gModelRes.RID_refobj, propHierID);
						}
					}
		    	} 
		    	else
		    	{
		    		/* Hide, since the set is probably based on a measure */
		    		objNamedSet.addProperty(gModelRes.RID_visible, "hidden");
		    	}
			
			}

			String sLevels = mDimConnection.getNamedSetLevels(objNamedSet, aContext);
			if(sLevels!=null && sLevels.length()>0)
			{
				MFWNodeObject objLevels = objNamedSet.addObjectNode(gModelRes.RID_property);
				objLevels.addProperty(gModelRes.RID_name, "levels");
				objLevels.addProperty(gModelRes.RID__Value, sLevels);
			}
		}
		
		MFWNodeObject pDatasourceRefObj = objNamedSet.addObjectNode(gModelRes.RID_datasources);
		pDatasourceRefObj.addProperty(gModelRes.RID_dataSourceRef, mDataSourceId);
		
	}	

	/**
	 * Populates the response of hierarchy namedSet calculations metadata query into the cluster.
	 * <p>
	 * The method places hierarchy namedSets inside folders, if display path info is available.
	 * 
	 * @param aContext
	 * @param querySpec
	 * @param objNode
	 * @param response
	 */
	private void populateHierarchyNamedSets(MFWRequestContextUser aContext, MFWQuerySpec querySpec, 
			MFWNodeObject objNode, List<? extends MetadataRecord> response){
		
		/* Collect folders into a hashtable to avoid repeated traversals */
		HashMap<String,MFWNodeObject> mDispFolders = new HashMap<String,MFWNodeObject>();

		/* Populate a vector of captions if the data source supports display paths */
		ArrayList<String> vCalcCaptions = new ArrayList<String>();
		if( mSupportsDisplayPath )
			collectObjectCaptions(response, vCalcCaptions);
		
		for (MetadataRecord aRecord : response)
		{
			HierarchyNamedSetRecord hnmsRecord = (HierarchyNamedSetRecord)aRecord;

			ILocalizedString sLocDispPath = null;
			String sDispPath = null;
			
			/* For data providers that support display paths, put hierarchy namedSets inside 
			 * folders corresponding to the specified paths.
			 */
			if( mSupportsDisplayPath )
			{
				sLocDispPath = hnmsRecord.getLocalizedDisplayPath();
				sDispPath = hnmsRecord.getDisplayPath();
			}
			
			boolean useDispPath = false;
			if( sDispPath!=null && sDispPath.length()>0 && !"\\".equals(sDispPath) )
			{
				useDispPath = true;
			}
			
			boolean useLocDispPath = false;
			if( sLocDispPath != null && sLocDispPath.toString().length()>0 && !"\\".equals(sLocDispPath.toString()) ){
				useLocDispPath = true;
			}
			
			if( useDispPath || useLocDispPath ){
			
				ArrayList<MFWNodeObject> vFolders;
				if( useLocDispPath ){

					/* Add the localized calculation folders for the the object */
					vFolders = 
						addOrFindFoldersForPath(objNode, sLocDispPath, vCalcCaptions, gModelRes.RID_folder, mDispFolders);	
								
				} else {
	
					/* Add the calculation folders for the the object */
					vFolders = 
						addOrFindFoldersForPath(objNode, sDispPath, vCalcCaptions, gModelRes.RID_folder, mDispFolders);
					
				}

				/* Add the namedsets to all their destination folders */
				for(int idx=0; idx<vFolders.size(); idx++)
					addHierarchyNamedSet(aContext, querySpec, vFolders.get(idx), hnmsRecord);
				
			} else{

				addHierarchyNamedSet(aContext, querySpec, objNode, hnmsRecord);
					
			}
		}
		
	}
	
	private void addHierarchyNamedSet(MFWRequestContextUser aContext, MFWQuerySpec querySpec, 
			MFWNodeObject parentObj, HierarchyNamedSetRecord hnmsRecord)
	{
		MFWNodeObject objHierNamedSet = parentObj.addObjectNode(gModelRes.RID_hierarchyNamedSet);

		/* Populate localized properties */
        genObjectProperties(hnmsRecord, objHierNamedSet, MFWDimLocaleHelper.ELocalizedProp.ePropertyCaption, false, false);
		String sTemp = hnmsRecord.getExpression();
		if (sTemp != null && sTemp.length() != 0) {
			String sExprAsText = MFWStringHelper.escapeAndTagStr("expression", sTemp);
			objHierNamedSet.addProperty(gModelRes.RID_expression, sExprAsText);
		} else {
			objHierNamedSet.addProperty(gModelRes.RID_expression, sTemp);
		}

		objHierNamedSet.addProperty(gModelRes.RID_externalName, hnmsRecord.getName());
		
		String dimName = hnmsRecord.getDimensionName();
		if(dimName!=null && !dimName.isEmpty()){
			MFWNodeObject parentNS = parentObj;  // Skip nested folders up to the hierarchy, then find the nearest namespace
			// First skips folders; the first non-folder ancestor has to be the hierarchy, then the
			// search continues up to the namespace.
			while(parentNS!=null && parentNS.getNameRID()==gModelRes.RID_folder)
				parentNS = parentNS.getParentObject();
    		MFWException.ASSERT(parentNS!=null && parentNS.getNameRID()==gModelRes.RID_hierarchy, 
    				"Hierarchy named sets must appear under a hierarchy.");
    		while(parentNS!=null && parentNS.getNameRID()!=gModelRes.RID_namespace)
    			parentNS = parentNS.getParentObject();
    		MFWException.ASSERT(parentNS!=null, "Could not find a namespace above the hiearchy named set.");
    		
    		// In on-demand mode the dimensions may not be loaded yet, and the recursive search
    		// below would miss them.
    		if(mDimConnection.getExpandMode() == MFWDimConnection.EExpandMode.eExpandOnDemand){
        		mDimConnection.expandChildren(aContext, querySpec, parentNS, gModelRes.RID_dimension);
    		}
    		
        	ArrayList<MFWNodeObject> childDims = new ArrayList<MFWNodeObject>(2);
	    	parentNS.findObjectNodesRecursively(gModelRes.RID_dimension, 
	           	gModelRes.RID_folder, gModelRes.RID_externalName, dimName, true, childDims);

	    	// When the dimension is not found exactly once, for example because it is a measure
	    	// dimension, the set is kept but hidden.
	    	if( childDims.size() == 1){
	    		
		    	MFWNodeObject namedSetDim = childDims.get(0);
		    	String propDimID = namedSetDim.getPropertyValue( gModelRes.RID_ID );
		    	MFWException.ASSERT(propDimID != null, "Proprty ID for namedSet dimension is required.");

				MFWNodeObject pDimensionRefObj = objHierNamedSet.addObjectNode(gModelRes.RID_dimensions);
				pDimensionRefObj.addProperty(gModelRes.RID_refobj, propDimID);

				String hierName = hnmsRecord.getHierarchyName();
				if( hierName!=null && !hierName.isEmpty()){
					if(mDimConnection.getExpandMode() == MFWDimConnection.EExpandMode.eExpandOnDemand){
		        		mDimConnection.expandChildren(aContext, querySpec, namedSetDim, gModelRes.RID_hierarchy);
		    		}
					ArrayList<MFWNodeObject> childHiers = new ArrayList<MFWNodeObject>(2);
					namedSetDim.findObjectNodesRecursively(gModelRes.RID_hierarchy, 
							gModelRes.RID_hierarchyFolder, gModelRes.RID_externalName, hierName, true, childHiers);
					
					// Unlike regular named sets, a named hierarchy that cannot be found stops the
					// load.
					MFWException.ASSERT(childHiers.size()==1, "Could not find named set's associated hierarchy");
					String propHierID = childHiers.get(0).getPropertyValue( gModelRes.RID_ID );
					MFWException.ASSERT(propHierID != null, "Proprty ID for namedSet hierarchy is required.");

					MFWNodeObject pHierarchyRefObj = objHierNamedSet.addObjectNode(gModelRes.RID_hierarchies);
					pHierarchyRefObj.addProperty(gModelRes.RID_refobj, propHierID);
				}

	    	} else {
	    		/* Hide, since the dimension is probably based on a measure. */
	    		objHierNamedSet.addProperty(gModelRes.RID_visible, "hidden");
	    	}
		}
		
		MFWNodeObject pDatasourceRefObj = objHierNamedSet.addObjectNode(gModelRes.RID_datasources);
		pDatasourceRefObj.addProperty(gModelRes.RID_dataSourceRef, mDataSourceId);
	}
	
	
	/**
	 * Populates the response of macroes metadata query into the cluster.
	 * 
	 * @param aContext
	 * @param querySpec
	 * @param objNode
	 * @param response
	 */
	private void populateMacros(MFWRequestContextUser aContext, MFWQuerySpec querySpec, 
			MFWNodeObject objNode, List<? extends MetadataRecord> response)
	{
		for (MetadataRecord aRecord : response)
		{
			MacroRecord mcrRecord = (MacroRecord)aRecord;

			MFWNodeObject calcObj = objNode.addObjectNode(gModelRes.RID_calculation);
			genObjectProperties(mcrRecord, calcObj, MFWDimLocaleHelper.ELocalizedProp.ePropertyMacroName, false, false);
            
			String sTemp = mcrRecord.getExpression();
			// A macro may have no expression; an empty one is used then
			if (sTemp != null && sTemp.length() != 0) {
				String sExprAsText = MFWStringHelper.escapeAndTagStr("expression", sTemp);
				calcObj.addProperty(gModelRes.RID_expression,
						sExprAsText);
			} else {
				// A missing expression is stored as an empty string.
				calcObj.addProperty(gModelRes.RID_expression, "");
			}
            calcObj.addProperty(gModelRes.RID_datatype, MFWMetadataResponse.toModelString(mcrRecord.getDataType()));
            calcObj.addProperty(gModelRes.RID_externalName, mcrRecord.getName());
            calcObj.addProperty(gModelRes.RID_calcType, "macros");

    		MFWNodeObject pDatasourceRefObj = calcObj.addObjectNode(gModelRes.RID_datasources);
    		pDatasourceRefObj.addProperty(gModelRes.RID_dataSourceRef, mDataSourceId);
		}
	}

	/**
	 * Scope relationships must be added to measure dimensions. This method is called only after 
	 * regular/role-playing dimensions have been added, so we know all possible dimensions.
	 * 
	 * @param objNode
	 * @param vMsrDims
	 * @param vRegDims
	 */
	private void populateScopeRelations(MFWNodeObject objNode, 
			ArrayList<MFWNodeObject> vMsrDims, ArrayList<MFWNodeObject> vRegDims)
	{
		String propVal;
		String propID;

		/* Add scope relations between every pair of regular and measure dimensions */
		for(int mIdx=0; mIdx<vMsrDims.size(); mIdx++)
		{
			MFWNodeObject dimMsr = vMsrDims.get(mIdx);

			/* Combine left and right dimension names to form the scoping relation name */
			MFWNodeObject nameObj = dimMsr.getObjectNode(gModelRes.RID_name);
			propVal = nameObj.getPropertyValue( gModelRes.RID__Value );
			// A missing name or ID becomes an empty string instead of null in the relationship.
			String sMsrDimName = (propVal==null ? "" : propVal);
			propID = dimMsr.getPropertyValue( gModelRes.RID_ID );
			String sMsrDimID = (propID==null ? "" : propID);
			
			for(int rIdx=0; rIdx<vRegDims.size(); rIdx++)
			{
				MFWNodeObject dimReg = vRegDims.get(rIdx);
				// A dimension in both lists never gets a relationship with itself.
				if( vMsrDims.contains(dimReg) )
					continue;

				nameObj = dimReg.getObjectNode(gModelRes.RID_name);
				propVal = nameObj.getPropertyValue( gModelRes.RID__Value );
				String sRegDimName = (propVal==null ? "" : propVal);
				propID = dimReg.getPropertyValue( gModelRes.RID_ID );
				String sRegDimID = (propID==null ? "" : propID);
				
				// One relationship per regular and measure dimension pair: 3 regular and 2 measure
				// dimensions give 6 relationships, named like "Time <--> Measures".
				MFWNodeObject pSRObj = objNode.addObjectNode(gModelRes.RID_scopeRelationship);
				StringBuilder sTemp = new StringBuilder(sRegDimName);
				sTemp.append(" <--> ");
				sTemp.append(sMsrDimName);
				String sUsedName = mIDGenerator.generate(pSRObj, sTemp.toString(), true);
				pSRObj.addProperty(gModelRes.RID_name, sUsedName);

				pSRObj.addProperty(gModelRes.RID_leftrefobj, sRegDimID);
				// The regular dimension is the "one" side and the measure dimension the "many"
				// side.
				pSRObj.addProperty(gModelRes.RID_leftmincard, "one");
				pSRObj.addProperty(gModelRes.RID_leftmaxcard, "one");
				
				pSRObj.addProperty(gModelRes.RID_rightrefobj, sMsrDimID);
				pSRObj.addProperty(gModelRes.RID_rightmincard, "many");
				pSRObj.addProperty(gModelRes.RID_rightmaxcard, "many");
			}
		}
	}
	
	/**
	 * Adds folders in model based on a semi-colon-separated list contained in a single 
	 * DisplayPath attribute. This method may need to create a number of folders.
	 * 
	 * @param parentObj   		: Parent object for the folders
	 * @param sDisplayPath		: The folder location string
	 * @param vObjCaptions		: Captions for the objects, which the folderName may not collide with
	 * @param ridFolder			: Resource ID of the folder object type to add
	 * @param mapPath2Objs		: Maps partial paths to the folders already added
	 * @return	Array of MFWNodeObjects pointing to the folders, because multiple paths can be returned and we
	 * 			must add the object for each folder found.
	 */
	private ArrayList<MFWNodeObject> addOrFindFoldersForPath(
		MFWNodeObject parentObj, String sDisplayPath, ArrayList<String> vObjCaptions,
		short ridFolder, HashMap<String,MFWNodeObject> mapPath2Objs)
	{
		/* Output object to return folders */
		ArrayList<MFWNodeObject> outFolderObjs = new ArrayList<MFWNodeObject>();
		
		/* Break the filter spec into a vector of semi-colon separated filters */
		ArrayList<String> vPaths = new ArrayList<String>();
		// A display path may list several locations separated by ";"; the object is added once
		// under each, so "A\B;C" returns two folders.
		MFWStringHelper.split(sDisplayPath, ";", vPaths);
		
		/*
		 * Create and add folders that are not previously existing based on the given paths from the
		 * original mapPath2Objs hashtable at the beginning of the call.
		 */
		for(int pIdx=0; pIdx<vPaths.size(); pIdx++)
		{
			MFWNodeObject folderParent = parentObj;
			ArrayList<String> vFolders = new ArrayList<String>();
			
			/* Split that path into a verctor of strings based on backslash (\) */
			MFWStringHelper.split(vPaths.get(pIdx), "\\", vFolders);
					
			StringBuilder sPartialPath = new StringBuilder("");
			MFWNodeObject pInnermostFolder = null;
			
			/* Traverse path parts and add needed folders */
			for(int fIdx=0; fIdx<vFolders.size(); fIdx++)
			{
				String sFolderName = vFolders.get(fIdx);

				/*
				 * Ignore empty string, because it can only happen if we have 2 back-slashes (\\) in the spec
				 */
				if( sFolderName.length()==0 )
					continue;

				/* Add part name to partial path and look up existing mapping */
				sPartialPath.append("\\");
				sPartialPath.append(sFolderName);
				// The map key is the accumulated path, for example "\Sales\West" for folder "West"
				// under "Sales", so equal folder names under different parents map to different
				// folders.
				pInnermostFolder = mapPath2Objs.get(sPartialPath.toString());
				
				/* Add the object to reduce reductancy and clutter */
				if( pInnermostFolder==null )
				{
					/* Need to generate a unique folder name, to be different from all object names @ current level */
					sFolderName = MFWStringHelper.makeUnique(vFolders.get(fIdx), vObjCaptions, false);
					MFWNodeObject folderObj = folderParent.addObjectNode(ridFolder);
					genObjectProperties(sFolderName, "", folderObj); // Use property method without localization
					// The map is keyed by the original partial path, not the uniquified name, so
					// later records with the same display path reuse this folder.
					mapPath2Objs.put(sPartialPath.toString(), folderObj);

					/* Set the parent object of next iteration to the newly added object */
					pInnermostFolder = folderObj;
				}
				
				folderParent = pInnermostFolder;
			}
			
			// A path made only of backslashes yields no folder parts and trips this assertion.
			MFWException.ASSERT(pInnermostFolder!=null, "A valid folder parent must have been added");
			outFolderObjs.add(pInnermostFolder);
			
		}
		
		MFWException.ASSERT(outFolderObjs.size()>0, "At least one folder must exist for the given display path");
		return outFolderObjs;
	}
	
	/**
	 * Adds localized folders in model based on a semi-colon-separated list 
	 * in a single LocalizedDisplayPath attribute. 
	 * This method may need to create a number of folders.
	 * 
	 * @param parentObj   		: Parent object for the folders
	 * @param sLocDisplayPath	: The localized folder location string
	 * @param vObjCaptions		: Captions for the objects, which the folderName may not collide with
	 * @param ridFolder			: Resource ID of the folder object type to add
	 * @param mapPath2Objs		: Maps partial paths to the folders already added
	 * @return	Array of MFWNodeObjects pointing to the folders, because multiple paths can be returned and we
	 * 			must add the object for each folder found.
	 */
	private ArrayList<MFWNodeObject> addOrFindFoldersForPath(
		MFWNodeObject parentObj, ILocalizedString sLocDisplayPath, ArrayList<String> vObjCaptions,
		short ridFolder, HashMap<String,MFWNodeObject> mapPath2Objs)
	{
		/* Output object to return folders */
		ArrayList<MFWNodeObject> outFolderObjs = new ArrayList<MFWNodeObject>();
		
		ArrayList<ArrayList<ILocalizedString>> locPaths = extractLocalizedPaths(sLocDisplayPath);
		
		/*
		 * Create and add folders that are not previously existing based on the given paths from the
		 * original mapPath2Objs hashtable at the beginning of the call.
		 */
		for(int pIdx=0; pIdx<locPaths.size(); pIdx++)
		{
			MFWNodeObject folderParent = parentObj;
			ArrayList<ILocalizedString> path = locPaths.get(pIdx);

			StringBuilder sPartialPath = new StringBuilder("");
			MFWNodeObject pInnermostFolder = null;
			
			/* Traverse path parts and add needed folders */
			for(int fIdx=0; fIdx<path.size(); fIdx++)
			{

				ILocalizedString folderName = path.get(fIdx);

				/*
				 * Ignore empty string, because it can only happen if we have 2 back-slashes (\\) in the spec
				 */
				if( folderName.toString().length()==0 )
					continue;

				/* Add part name to partial path and look up existing mapping */
				sPartialPath.append("\\");
				// Appends the default-locale text of the folder name, so the map key matches the
				// one built from a plain display path with the same text.
				sPartialPath.append(folderName);
				pInnermostFolder = mapPath2Objs.get(sPartialPath.toString());
				
				/* Add the object to reduce reductancy and clutter */
				if( pInnermostFolder==null )
				{
					/* Need to generate a unique folder name, to be different from all object names @ current level */
					String sUniqueFolderName = MFWStringHelper.makeUnique(folderName.toString(), vObjCaptions, false);
					MFWNodeObject folderObj = folderParent.addObjectNode(ridFolder);
					// Unlike the plain-path overload, this one keeps the per-locale names of the
					// folder.
					genObjectProperties(sUniqueFolderName, folderName, "", folderObj);
					mapPath2Objs.put(sPartialPath.toString(), folderObj);

					/* Set the parent object of next iteration to the newly added object */
					pInnermostFolder = folderObj;
				}
				
				folderParent = pInnermostFolder;
			}
			
			MFWException.ASSERT(pInnermostFolder!=null, "A valid folder parent must have been added");
			outFolderObjs.add(pInnermostFolder);
			
		}
		
		MFWException.ASSERT(outFolderObjs.size()>0, "At least one folder must exist for the given display path");
		return outFolderObjs;
	}
	
	/**
	 * Extracts a vector of paths from the localized display paths given in <pre>locDisplayPath</pre>.
	 * The returned vector contains an element per path, where this element is an array of locale strings
	 * of that path.
	 * 
	 * @param locDisplayPath : The localized display path string, which can contain multiple paths separated by ;
	 * @return	Array of a vector of path strings
	 */
	private ArrayList<ArrayList<ILocalizedString>> extractLocalizedPaths(ILocalizedString locDisplayPath) 
	{
		ArrayList<ArrayList<ILocalizedString>> paths = new ArrayList<ArrayList<ILocalizedString>>();
		
		String path = locDisplayPath.toString();
				
		/* Break the filter spec into a vector of semi-colon separated filters */
		ArrayList<String> vPaths = new ArrayList<String>();
		MFWStringHelper.split(path, ";", vPaths);
		
		for(int pIdx=0; pIdx<vPaths.size(); pIdx++){
			ArrayList<String> vFolders = new ArrayList<String>();
			
			/* Split that path into a verctor of strings based on backslash (\) */
			MFWStringHelper.split(vPaths.get(pIdx), "\\", vFolders);
			
			ArrayList<ILocalizedString> folders = new ArrayList<ILocalizedString>();
			for(int fIdx=0; fIdx<vFolders.size(); fIdx++){
				
				String sFolderName = vFolders.get(fIdx);
			
				// The default-locale pass creates one LocalizedString per folder; the other-locale
				// pass below only adds translations to these same objects, so path and folder
				// counts must match across locales or get(pIdx)/get(fIdx) fail.
				folders.add(new LocalizedString(locDisplayPath.getDefaultLocale(), sFolderName));
				
			}
			
			paths.add(folders);
		}

		/* Iterate all other languages, and get their folders */
		String[] locales = locDisplayPath.getSupportedLocales();
		for(int lIdx=0; lIdx<locales.length; lIdx++) {
			
			// The default locale was already split above; processing it again would overwrite
			// identical values.
			if( locales[lIdx].equals(locDisplayPath.getDefaultLocale()) )
				continue;
			
			path = locDisplayPath.toString(locales[lIdx]);
			
			/* Break the filter spec into a vector of semi-colon separated filters */
			vPaths = new ArrayList<String>();
			MFWStringHelper.split(path, ";", vPaths);

			/* pIdx is expected to be less than the number of paths */
			for(int pIdx=0; pIdx<vPaths.size(); pIdx++){	
				ArrayList<String> vFolders = new ArrayList<String>();
				
				/* Split that path into a verctor of strings based on backslash (\) */
				MFWStringHelper.split(vPaths.get(pIdx), "\\", vFolders);
				
				/* paths.get(pIdx).size() is expected to equal vFolders.size() */
				ArrayList<ILocalizedString> folders = paths.get(pIdx);
				
				/* Populate the localized string for the localed folder name */
				for(int fIdx=0; fIdx<vFolders.size(); fIdx++){
					
					String sFolderName = vFolders.get(fIdx);
					ILocalizedString sLocFolderName = folders.get(fIdx);
					
					// Index-aligned: folder fIdx of path pIdx in this locale is taken as the
					// translation of folder fIdx of path pIdx in the default locale, so folder
					// order must agree across locales.
					sLocFolderName.put(locales[lIdx], sFolderName);
				}
			}
		}
		
		return paths;	
	}
	
	private void addPropertyWithDefaultValue(MFWNodeObject objNode, short ridPropName)
	{
		MFWInfoObject objInfo = objNode.getObjectInfo();
		MFWInfo childInfo = objInfo.findChildInfo(ridPropName);
		// The node's schema must list the property, or the default cannot be found.
		MFWException.ASSERT(childInfo!=null && childInfo.getNodeType()==MFWInfo.NODE_TYPE_PROPERTY, "must be a property");
		
		MFWInfoProperty propInfo = (MFWInfoProperty)childInfo;
		/* Data type 2 is an enumeration, 4 a boolean */
		switch (propInfo.getDataType())
		{
			case 2 :
				objNode.addProperty(ridPropName, propInfo.getDefaultEnumValue());
				break;
			case 4 :
				objNode.addProperty(ridPropName, propInfo.getDefaultBooleanValue());
				break;
			default:
				objNode.addProperty(ridPropName, propInfo.getDefaultValue());
				break;
		}

	}
	
	/**
	 * Determine any folder name (DimensionGroupName) that conflicts with a dimension 
	 * while creating folders.
	 * @param respDimensions
	 * @param vConflictingName : the vector filled with any conflicting folder names
	 */
	private void collectConflictingFolderNames(List<? extends MetadataRecord> respDimensions,
			ArrayList<String> vConflictingName)
	{
		for (MetadataRecord aRecord : respDimensions)
		{
			DimensionRecord dimRecord = (DimensionRecord)aRecord;
			String sDimGroupName = dimRecord.getDimensionGroupName();
			String sDimCaption = dimRecord.getCaption().toString();

			/* If the group name and dim caption are identical, this leads to a conflict */
			if( sDimGroupName!=null && sDimGroupName.length()>0 && sDimGroupName.equals(sDimCaption) )
				vConflictingName.add(sDimGroupName);
		}
	}
	
	/**
	 * Collects object captions into a vector, e.g. dimensions or calcs
	 * 
	 * @param respObjects
	 * @param vCaptions
	 */
	private void collectObjectCaptions(List<? extends MetadataRecord> respObjects,
			ArrayList<String> vCaptions)
	{
		for (MetadataRecord aRecord : respObjects)
		{
			String sDimCaption = aRecord.getCaption().toString();
			vCaptions.add(sDimCaption);
		}
	}
	
	/**
	 * Modify given data source name to make sure it is unique over data sources under the cluster hierarchy.
	 * @param aContext
	 * @param sCmDataSrcName
	 * @return
	 */
	private String makeDatasourceNameUnique(MFWRequestContextUser aContext, String sCmDataSrcName)
	{
		ArrayList<String> vDSNames = new ArrayList<String>();
		MFWCluster gwCluster = aContext.getGatewayCluster();
		if(gwCluster!=null)
		{
			// Names are gathered from every linked cluster's project so this data source name does
			// not clash with any of them.
			List<MFWCluster> vLinkedClusters = gwCluster.getAllLinkedClustersFor(aContext);
			for(int idx=0; idx<vLinkedClusters.size(); idx++)
			{
		        MFWNodeObject pLinkProjNode = 
		        	vLinkedClusters.get(idx).getRootNode().getObjectNode(gModelRes.RID_project);
		        if(pLinkProjNode!=null)
		        {
			        List<MFWNode> vDatasources = pLinkProjNode.getObjectNodes(gModelRes.RID_dataSource);
			        for(int j=0; j<vDatasources.size(); j++)
			        {
			        	String dsName = ((MFWNodeObject)vDatasources.get(j)).getPropertyValue(gModelRes.RID_name);
					    // Every linked data source must have a name.
					    MFWException.ASSERT(dsName!=null, "Expecting a valid name property for linked data source");
			        	vDSNames.add(dsName);
			        }
		        }
			}
		}
		
		// With no gateway cluster the list is empty and the name is kept unchanged.
		return MFWStringHelper.makeUnique(sCmDataSrcName, vDSNames, false);
	}
}

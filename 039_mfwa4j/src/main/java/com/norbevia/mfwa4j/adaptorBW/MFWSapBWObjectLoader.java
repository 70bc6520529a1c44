/*
 * Builds the metadata tree of an SAP BW cube, filling MFWNodeObject nodes with project, data
 * source, dimension, hierarchy, level, attribute, measure and variable objects read from server
 * query responses. populateCluster is the per-type entry point: each populate method walks an
 * MFWMetadataXQEResponse entity by entity, adds child nodes under the given parent and sets their
 * properties. Several methods ask mSapBWConnection to expand child objects or query root members
 * partway through a pass, so one population step leads into the next. State is shared between
 * calls. mDataSourceId must be set by setupDataSource or reconstructDataSource before dimensions
 * are populated. vSAPTimeDimensions is filled while dimensions are populated and read while
 * attributes are populated. mExternalNrOfLevels is reset and counted while levels are populated,
 * and populateHierarchies reads it right after its level expand.
 */
package com.norbevia.mfwa4j.adaptorBW;

import com.norbevia.mfw4j.framework.MFWCluster;
import com.norbevia.mfw4j.framework.MFWCrnIDGenerator;
import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWInfoObject;
import com.norbevia.mfw4j.framework.MFWInfoProperty;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWMessage;
import com.norbevia.mfw4j.utilities.MFWStringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Instances keep state between calls (data source ID, recorded SAP time dimensions, level count),
 * so the methods of one loader depend on the order in which they run.
 */
final class MFWSapBWObjectLoader
{
	//member variables
	private MFWSapBWConnection     mSapBWConnection;
	/**
	 * Produces the unique names and ID properties of new nodes within the connection's cluster;
	 * destroy() releases it.
	 */
	private MFWCrnIDGenerator      mIDGenerator;
	/**
	 * Supplies the list of content locales and writes localized name, description and screen tip
	 * properties.
	 */
	MFWSapBWLocaleHelper   mHlprLocale;
	/**
	 * ID of the data source node, null until setupDataSource or reconstructDataSource runs; every
	 * dimension gets it as its dataSourceRef.
	 */
	String                 mDataSourceId;
	/**
	 * Used only by populateMeasures, to map server aggregator names through mapType.
	 */
	private MFWOLAPSchema          mOlapSchema;
	
	private static final int nKeyNameLength = 32;
	/**
	 * Start offset into the right part of a member unique name from which the dimension string is
	 * cut. It is used only when that part is longer than 34 characters, and the final character is
	 * dropped as well.
	 */
	private static final int nCombinedDimensionPos = 33;

	/**
	 * Level names are compared with the part of a level unique name from its last "]." onwards, so
	 * the leading '[' is part of the match.
	 */
	private static final String SAPBW_Level00   = "[LEVEL00]";
	private static final String SAPBW_Level01   = "[LEVEL01]";
	private static final String SAPBW_Level02   = "[LEVEL02]";
	private static final String SAPBW_Level03   = "[LEVEL03]";
	/**
	 * A variable on either of these dimensions can become a date variable in populateVariables.
	 */
	private static final String SAPBW_CalDay1   = "[0CALDAY]";
	private static final String SAPBW_CalDay2   = "[0DATE]";
	/**
	 * Compared with the left part of a level unique name, which ends with ']'; see
	 * rectifyLevelName.
	 */
	private static final String SAPBW_UnitOfMeasure = "[0UNIT]";
	private static final String SAPBW_Currency  = "[0CURRENCY]";
	/**
	 * A dimension string equal to this marks a hierarchy of type "text".
	 */
	private static final String SAPBW_0HierNode = "0HIER_NODE";	
	/**
	 * Validity dates equal to these bounds are treated as unbounded and blanked in
	 * populateHierarchies.
	 */
	private static final String SAPBW_kDateMinDefault = "1000-01-01 00:00:00.0";
	private static final String SAPBW_kDateMaxDefault = "9999-12-31 00:00:00.0";
	
	/**
	 * A root member whose right part equals this string does not end the root member scan of a
	 * non-default hierarchy.
	 */
	private static final String SAPBW_RestOfHierarchy = "[REST_H                          1HIER_REST]";
	/**
	 * External name given to the business key query item of every level.
	 */
	private static final String SAPBW_MemberUniqueName = "[MEMBER_UNIQUE_NAME]";
	
	/**
	 * Unique names of dimensions typed "SAPTime", added in populateDimensions and searched by
	 * isDimensionTypeSAPTime; nothing here clears it, so it grows across calls on one instance.
	 */
	ArrayList vSAPTimeDimensions;
	
	/**
	 * Number of level entities seen by the last populateLevels call; populateHierarchies copies it
	 * into externalNumberOfLevels.
	 */
	int mExternalNrOfLevels = 0;

	//internal enum
    private enum ESignatureType {eSignatureUnknown, eSignatureKey, eSignatureLongName, eSignatureMediumName, eSignatureName}
    
	/**
	 * Builds the ID generator from the connection's cluster, so the connection must already have
	 * one; mDataSourceId stays null until a data source is set up or reconstructed.
	 */
	MFWSapBWObjectLoader( MFWSapBWConnection dimConnection, MFWSapBWLocaleHelper hlprLocale)
	{
		mSapBWConnection    = dimConnection;
		mIDGenerator          = new MFWCrnIDGenerator( mSapBWConnection.getCluster());
		mHlprLocale           = hlprLocale;
		mDataSourceId         = null;
		mOlapSchema             = new MFWOLAPSchema();
		vSAPTimeDimensions      = new ArrayList();
	}

	/**
	 * Releases the ID generator and drops the connection, locale helper and schema references;
	 * vSAPTimeDimensions is kept. After this call the loader cannot populate anything, because
	 * mSapBWConnection and mOlapSchema are null.
	 */
	void destroy() 
	{
		mSapBWConnection  = null;
		mIDGenerator.destroy();
		mHlprLocale       = null;
		mOlapSchema       = null;
	}

	/**
	 * Dispatches on olapType to the matching populate method; an unknown type adds nothing to
	 * objNode and raises no error.
	 */
	void populateCluster( MFWRequestContextUser aContext, MFWQuerySpec querySpec, short olapType, MFWNodeObject objNode, MFWMetadataXQEResponse response)
	{
		switch( olapType) {			
			case MFWOLAPSchema.OLAP_TYPE_DIMENSION:		// population of a "Project" node/object can populate only first level dimensions (axis), filter dimension
			                // slicer dimensions are not returned because they do not provide "DISPLAY_H column"
				populateDimensions( aContext, querySpec, objNode, response);
				break;
			case MFWOLAPSchema.OLAP_TYPE_HIERARCHY:
				populateHierarchies( aContext, querySpec, objNode, response);
				break;
			case MFWOLAPSchema.OLAP_TYPE_LEVEL:
				populateLevels( aContext, querySpec, objNode, response);
				break;
			case MFWOLAPSchema.OLAP_TYPE_ATTRIBUTE:      // Member properties/attributes can only be requested by the Levels, not by Dimensions
				populateAttributes( aContext, querySpec, objNode, response);
				break;
			case MFWOLAPSchema.OLAP_TYPE_MEASURE:
				populateMeasures( aContext, querySpec, objNode, response);
				break;
			case MFWOLAPSchema.OLAP_TYPE_VARIABLES:
				populateVariables( aContext, querySpec, objNode, response);
				break;
			default:
				break;
		}
	}
		
	/**
	 * Adds a project node under rootNode. It is named from the cmDataSource connection item, or
	 * "olapProj" when that item is missing or empty, and gets empty parameterMaps and
	 * securityViews collections.
	 */
	MFWNodeObject setupProject( MFWNodeObject rootNode, MFWMetadataSource aMetadataSrc)
	{
		MFWModelRes gModelRes                 = MFWModelRes.getInstance();
		String sCmDataSrcName = (String)aMetadataSrc.getConnectionItem("cmDataSource");		
		//create a project object
		MFWNodeObject projNode = rootNode.addObjectNode( gModelRes.RID_project);
		MFWException.ASSERT( projNode != null, "Failed to create the project node");
		
		// Use a default name if there is none
		String sUsedName = (sCmDataSrcName == null ||sCmDataSrcName.length()==0)?"olapProj":sCmDataSrcName;
		projNode.addProperty( gModelRes.RID_name, sUsedName);
		//add collections and collection objects
		projNode.addObjectNode( gModelRes.RID_parameterMaps);
		projNode.addObjectNode( gModelRes.RID_securityViews);
		return projNode;
	}

	/**
	 * Names the namespace through generateSAPBWNames, passing the cube description as both caption
	 * and description and the cube name as unique name. With nameTypes "technical" the name is the
	 * cleaned cube name, e.g. "$ZCUBE" gives "ZCUBE". The raw cube name is kept in a hidden
	 * uniqueName property.
	 */
	MFWNodeObject setupRootNamespace( MFWNodeObject nsNode, String sCubeName, String sCubeDescription) 
	{
		MFWModelRes gModelRes      = MFWModelRes.getInstance();
		
		StringBuffer sOutName        = new StringBuffer();
		StringBuffer sOutDescription = new StringBuffer();
		StringBuffer sOutScreenTip   = new StringBuffer();
		
		generateSAPBWNames( sCubeDescription, sCubeDescription, sCubeName, sOutName, sOutDescription, sOutScreenTip);
		genObjectProperties( sOutName.toString(), sOutDescription.toString(), sOutScreenTip.toString(), nsNode);
		
		addCustomProperty( nsNode, gModelRes, "uniqueName", "hidden", sCubeName);
		return nsNode;
	}
	/**
	 * Names a folder node and marks it with a hidden uniqueName whose value is the literal
	 * "folder"; no description or screen tip is written because both arguments are null.
	 */
	void setupFolder( MFWNodeObject nsNode, String sName) {
		MFWModelRes gModelRes                = MFWModelRes.getInstance();
		genObjectProperties( sName, null, null, nsNode);
		addCustomProperty( nsNode, gModelRes, "uniqueName", "hidden", "folder" );
	}
	
	/**
	 * Restores mDataSourceId from a project that already holds a data source node, asserting that
	 * both the node and its ID exist; it is the counterpart of setupDataSource for such a project.
	 */
	MFWNodeObject reconstructDataSource( MFWNodeObject projNode)
	{
		MFWModelRes gModelRes           = MFWModelRes.getInstance();
		// retrieve data source definition and set mDataSource
		MFWNodeObject dsNode = projNode.getObjectNode( gModelRes.RID_dataSource);
		MFWException.ASSERT( dsNode != null, "Expecting a valid data source object --- DimObjectLoader::reconstructDataSource");

		mDataSourceId = dsNode.getPropertyValue( gModelRes.RID_ID);
		MFWException.ASSERT( mDataSourceId != null, "Failed to generate an ID property");
		return dsNode;
	}
	
	/**
	 * Adds the data source node that every dimension refers to and sets mDataSourceId from the ID
	 * that the generator gives it; the remaining properties describe the cube connection.
	 */
	MFWNodeObject setupDataSource( MFWRequestContextUser aContext, MFWNodeObject projNode, MFWMetadataSource aMetadataSrc, String sCatalogName, String sCubeName )
	{
		MFWModelRes gModelRes                 = MFWModelRes.getInstance();
		//add data source obj
		MFWNodeObject dsNode = projNode.addExpandableObjectNode( gModelRes.RID_dataSource);

		//add properties to data source
		String sCmDataSrcName = (String)aMetadataSrc.getConnectionItem("cmDataSource");
		// The name is made unique against the data source names in linked clusters; when the
		// result is null or empty, the cube name is used as the base name instead.
		String sCmDataSrcUniqueName = makeDatasourceNameUnique(aContext,sCmDataSrcName);
		// generate returns the name actually used and gives dsNode its ID property, which the next
		// line reads.
		String sUsedName = mIDGenerator.generate(dsNode, ((sCmDataSrcUniqueName != null && sCmDataSrcUniqueName.length() > 0)?sCmDataSrcUniqueName:sCubeName), true);
		mDataSourceId = dsNode.getPropertyValue( gModelRes.RID_ID);
		MFWException.ASSERT( mDataSourceId != null, "Failed to generate an ID property");
		dsNode.addProperty( gModelRes.RID_name, sUsedName);

		//add extractSize property node
		MFWNodeObject objExtractSize = dsNode.addObjectNode( gModelRes.RID_property);
		objExtractSize.addProperty( gModelRes.RID_name, "extractSize");
		objExtractSize.addProperty( gModelRes.RID_type, "number");
		objExtractSize.addProperty( gModelRes.RID__Value, "10");

		// cmDataSource is read again here, and the raw value (not the uniqued name) is stored,
		// with the cube name as fallback when the item is absent.
		String temp = (String)aMetadataSrc.getConnectionItem("cmDataSource");
		
		if (temp != null) {
			dsNode.addProperty(gModelRes.RID_cmDataSource, temp);
		} else {
			dsNode.addProperty(gModelRes.RID_cmDataSource, sCubeName);
		}

		if (sCatalogName != null && sCatalogName.length() > 0)
		{
			// For the "$INFOCUBE" catalog the catalog becomes the cube name without its first
			// character, e.g. cube "$ZSALES" gives catalog "ZSALES"; a null or empty catalog adds
			// no property.
			if ("$INFOCUBE".equals(sCatalogName)) {
				dsNode.addProperty(gModelRes.RID_catalog, sCubeName.substring(1));
			} else {
				dsNode.addProperty( gModelRes.RID_catalog, sCatalogName);
			}
		}

        
		// The cube is stored in brackets, e.g. "ZSALES" becomes "[ZSALES]".
		dsNode.addProperty( gModelRes.RID_cube, "[" + sCubeName + "]");
		dsNode.addProperty( gModelRes.RID_schema, "SAP_BW");
		dsNode.addProperty( gModelRes.RID_queryType, "multidimensional");
		dsNode.addProperty( gModelRes.RID_interface, aMetadataSrc.getType());
		dsNode.addProperty( gModelRes.RID_functionSetID, "V_SAPBW");
		// Only the value "dimension" adds attributeDimensionsAsProperties as "false"; any other
		// value leaves the property out.
		String tempValue = (String)aMetadataSrc.getConnectionItem("attribute");
		if ("dimension".equals(tempValue)) {
			dsNode.addProperty(gModelRes.getResourceID("attributeDimensionsAsProperties"), "false" );
		}
	
		return dsNode;
	}
	
	/**
	 * Copies cube-level facts from cubeEntity onto the data source node; each one is added only
	 * when it is non-null and non-empty, so absent values leave no property behind.
	 */
	void populateCubeProps( MFWNodeObject dataSourceNode, MFWMetadataSource aMetadataSrc, MFWMetadataXQEResponseEntity cubeEntity)
	{
		MFWModelRes gModelRes           = MFWModelRes.getInstance();
		
		//add cube attributes
		MFWException.ASSERT( cubeEntity != null, "Expecting at least one entry in response to Cube properties query");
				
		String sTemp = null;
		
		sTemp = cubeEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Description);
		if( sTemp != null && sTemp.length() > 0)
			dataSourceNode.addProperty( gModelRes.RID_cubeDescription, sTemp);
		
		// The platform is chosen from the file separator: "/" reads unixDataSource and anything
		// else reads winDataSource as the cube path.
		boolean isUnix = "/".equals( System.getProperty( "file.separator"));
		
		if (!isUnix) {
		    sTemp = (String)aMetadataSrc.getConnectionItem("winDataSource");
		}

		else {
		   sTemp = (String)aMetadataSrc.getConnectionItem("unixDataSource");			
		}
		if( sTemp != null && sTemp.length() > 0)		
			dataSourceNode.addProperty( gModelRes.RID_cubePath, sTemp);
		
		// data version
		sTemp = cubeEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Created_On);
		if( sTemp != null && sTemp.length() > 0)
			dataSourceNode.addProperty( gModelRes.RID_cubeCreatedOn, sTemp);
		
		sTemp = cubeEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Last_Data_Update);
		if( sTemp != null && sTemp.length() > 0)
			dataSourceNode.addProperty( gModelRes.RID_cubeDataUpdatedOn, sTemp);

		sTemp = cubeEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Last_Schema_Update);
		if( sTemp != null && sTemp.length() > 0)
			dataSourceNode.addProperty( gModelRes.RID_cubeSchemaUpdatedOn, sTemp);
		
		// is optimized		
		sTemp = cubeEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Is_Optimized);
		if( sTemp != null && sTemp.length() > 0)
			dataSourceNode.addProperty( gModelRes.RID_cubeIsOptimized, sTemp);

		// current period		
		sTemp = cubeEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Current_Period);
		if( sTemp != null && sTemp.length() > 0)
			dataSourceNode.addProperty( gModelRes.RID_cubeCurrentPeriod, sTemp);
	}

	/**
	 * Adds one composite "SAP BW Variables" property, only when the response has at least one
	 * entity, and under it one composite property per variable holding its name, captions,
	 * dimension, hierarchy, data type, defaults and prompt settings.
	 */
	void populateVariables( MFWRequestContextUser aContext, MFWQuerySpec querySpec, MFWNodeObject objNode, MFWMetadataXQEResponse response)
	{
		MFWModelRes gModelRes               				= MFWModelRes.getInstance();
		
		MFWMetadataXQEResponseEntity anEntity = response.getFirstEntity();
			
		MFWNodeObject objVariablesSAPBW = null;
		if (anEntity != null) {			
			objVariablesSAPBW = addCustomProperty( objNode, gModelRes,"SAP BW Variables", "composite", null);
		}

		while( anEntity != null) {
								
			String sCaption = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Caption);
			String sVariableUniqueName = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Variable_Unique_Name);
			// The property name is the cleaned unique name, with the caption appended in
			// parentheses when it differs, e.g. "[ZVAR]" with caption "Year" gives "ZVAR(Year)".
			String sVariableName = CleanupName( sVariableUniqueName);
			
			if(sCaption != null && sCaption.length() != 0 && !sCaption.equals( sVariableName))				
				sVariableName = sVariableName + "(" + sCaption + ")";
					
		  MFWNodeObject objVariable = addCustomProperty( objVariablesSAPBW, gModelRes, sVariableName, "composite", null);				

			addCustomProperty( objVariable, gModelRes, "name", "readOnly", sVariableUniqueName);			
			
			MFWNodeObject objCaption =  addCustomProperty( objVariable, gModelRes, "caption","composite",null);
			addLocalizedCaptionsForVariables( anEntity, objCaption, gModelRes);
			
			// Dimension and hierarchy are kept as hidden properties; comparing them below
			// separates variables on a characteristic from variables on hierarchy nodes.
			String sDimension = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Dimension);
			addCustomProperty( objVariable, gModelRes, gModelRes.getResource( gModelRes.RID_dimension), "hidden", sDimension);

			String sHierarchy = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Hierarchy);
			addCustomProperty( objVariable, gModelRes, gModelRes.getResource( gModelRes.RID_hierarchy), "hidden", sHierarchy);
			
			String sTemp = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Selection_Type);
			addCustomProperty( objVariable, gModelRes, "selectionType", "readOnly", sTemp);
			
			sTemp = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Entry_Type);
			addCustomProperty( objVariable, gModelRes, "entryType", "readOnly", sTemp);
			
			
			// A date variable must be on 0CALDAY or 0DATE, have a type other than NUMERIC or
			// HIERARCHY, and use the dimension itself as its hierarchy; such variables get xsdDate
			// without consulting Data_Type.
			String sType = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Type);
			boolean bDateVariable = ((SAPBW_CalDay1.equals( sDimension) || SAPBW_CalDay2.equals( sDimension)) && !"NUMERIC".equals( sType) && !"HIERARCHY".equals( sType)) && 
				                                    sHierarchy.equals(sDimension);

			if (bDateVariable) {
				addCustomProperty( objVariable, gModelRes, gModelRes.getResource(gModelRes.RID_datatype),"hidden","xsdDate");				
			} else {				

				// Maps the server data type name to a datatype value; "date" also turns on
				// bDateVariable so its defaults are reformatted, and any unmatched name becomes
				// "unsupported".
				sTemp = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Data_Type);
				if ("character".equals( sTemp))
				{
					addCustomProperty( objVariable, gModelRes, gModelRes.getResource( gModelRes.RID_datatype), "hidden", "xsdString");
				}
				else if( "float64".equals( sTemp))
				{
					addCustomProperty( objVariable, gModelRes, gModelRes.getResource( gModelRes.RID_datatype), "hidden", "xsdFloat");
				}
				else if( "int64".equals( sTemp))
				{
					addCustomProperty( objVariable, gModelRes, gModelRes.getResource( gModelRes.RID_datatype), "hidden", "xsdInt");
				}
				else if( "int32".equals( sTemp))
				{
					addCustomProperty( objVariable, gModelRes, gModelRes.getResource( gModelRes.RID_datatype), "hidden", "xsdLong");
				}
				else if( "dateTime".equals( sTemp))
				{
					addCustomProperty( objVariable, gModelRes, gModelRes.getResource( gModelRes.RID_datatype), "hidden", "xsdDatetime");				
				}
				else if( "date".equals( sTemp))
				{
					addCustomProperty( objVariable, gModelRes, gModelRes.getResource( gModelRes.RID_datatype), "hidden", "xsdDate");									
					bDateVariable = true;
				}
			  else if("memberUniqueName".equals(sTemp)) {
					addCustomProperty( objVariable, gModelRes, gModelRes.getResource( gModelRes.RID_datatype), "hidden", "memberUniqueName");
			  }
				else
				{
					addCustomProperty( objVariable, gModelRes, gModelRes.getResource( gModelRes.RID_datatype), "hidden", "unsupported");
				}
			}
			
			String sDefLow  = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Default_Low);
			String sDefHigh = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Default_High);
			
			// Defaults of date variables are cleaned and rewritten with dashes, e.g. "[YYYYMMDD]"
			// becomes "YYYY-MM-DD"; a non-empty cleaned value needs at least eight characters for
			// the substrings.
			if (bDateVariable) {
				String sLowHigh = CleanupName( sDefLow);
				if( sLowHigh.length() != 0){
					sDefLow = sLowHigh.substring( 0, 4) + "-" + sLowHigh.substring( 4, 6) + "-" + sLowHigh.substring( 6, 8);					
				}				
				
				sLowHigh = CleanupName( sDefHigh);
				if( sLowHigh.length() != 0){
					sDefHigh = sLowHigh.substring( 0, 4) + "-" + sLowHigh.substring( 4, 6) + "-" + sLowHigh.substring( 6, 8);	
				}
			}

			
			addCustomProperty( objVariable, gModelRes, "defaultLow", "string", sDefLow);
			addCustomProperty( objVariable, gModelRes, "defaultHigh", "string", sDefHigh);
			
			sTemp = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Description);
			addCustomProperty( objVariable, gModelRes, "description", "string", sTemp);

			// Ensures numPickListValues is added once: the hierarchical node branch writes it
			// itself and sets this flag, and every other path adds it after the type branches.
			boolean bNumPickListValuesIsSet = false;			
			// NUMERIC variables are typed in, HIERARCHY variables get no prompt, and all other
			// types become characteristic or hierarchical node variables.
			if( "NUMERIC".equals( sType)) {
				addCustomProperty( objVariable, gModelRes, "type", "readOnly", "numeric");				
				addCustomProperty( objVariable, gModelRes, "promptType", "readOnly", "typeIn");								
				addCustomProperty( objVariable, gModelRes, "fixedValue", "string", "false");				   

			} else if( "HIERARCHY".equals( sType)) {
				addCustomProperty( objVariable, gModelRes, "type", "readOnly", "hierarchy");				
				addCustomProperty( objVariable, gModelRes, "promptType", "readOnly", "notApplicable");
				
			} else {
			  // Called for every characteristic or hierarchical node variable, and each call
			  // expands the dimensions of the root namespace again.
			  boolean bIsLowCardinality = isLowCardinality(aContext,querySpec,gModelRes,sDimension);
			  			  	
				// A hierarchy equal to the dimension means a plain characteristic, which prompts
				// with a calendar for dates, a pick list for low cardinality, or otherwise a typed
				// value.
				if(sHierarchy.equals(sDimension)) {
					addCustomProperty( objVariable, gModelRes, "type", "readOnly", "characteristic");
					if(bDateVariable)
					addCustomProperty( objVariable, gModelRes, "promptType", "readOnly", "calendar");	
					else if (bIsLowCardinality) {
							addCustomProperty( objVariable, gModelRes, "promptType", "string", "pickList");
					} else
						addCustomProperty( objVariable, gModelRes, "promptType", "string", "typeIn");
				}
				else {
					// Variables on a real hierarchy become hierarchicalNode variables and also get
					// trimLevels and numPickListValues of "0".
					addCustomProperty( objVariable, gModelRes, "type", "readOnly", "hierarchicalNode");

					if (bIsLowCardinality) {
						addCustomProperty( objVariable, gModelRes, "promptType", "string", "pickList");
					} else
					addCustomProperty( objVariable, gModelRes, "promptType", "string", "typeIn");					
					
					addCustomProperty( objVariable, gModelRes, "trimLevels", "string", "0");
					addCustomProperty( objVariable, gModelRes, "numPickListValues", "number", "0");					
					bNumPickListValuesIsSet = true;					
				}
				addCustomProperty( objVariable, gModelRes, "showKeyAndCaption", "boolean", "false");
				addCustomProperty( objVariable, gModelRes, "fixedValue", "string", "false");
			}
			
			if (!bNumPickListValuesIsSet)
				addCustomProperty( objVariable, gModelRes, "numPickListValues", "number", "0");								
			
			// isKeyDate is always written as "false".
			addCustomProperty( objVariable, gModelRes, "isKeyDate", "boolean", "false");

			anEntity = response.getNextEntity();
		}	
	}
	
	/**
	 * Adds one string property per locale, named by the locale and holding the variable caption
	 * for that locale.
	 */
	void addLocalizedCaptionsForVariables( MFWMetadataXQEResponseEntity anEntity, MFWNodeObject objCaption, MFWModelRes gModelRes)
	{
      ArrayList vLocales = mHlprLocale.getAllLocales();
      for (int idx = 0; idx < vLocales.size(); idx++)
      {
        String sCaption = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Caption, vLocales.get( idx).toString());
				addCustomProperty( objCaption, gModelRes, vLocales.get( idx).toString(), "string", sCaption);        
      }
	}
	
	/**
	 * Returns true only when exactly one dimension in the root namespace (searched through
	 * folders) has external name sDimension and its cardinality property is below 1000. For
	 * example "999" gives true and "1000" false. No match, several matches or no cardinality
	 * property all give false.
	 */
	boolean isLowCardinality(MFWRequestContextUser aContext,MFWQuerySpec querySpec,MFWModelRes gModelRes, String sDimension){
		
			boolean bIsLowCardinality = false;
			ArrayList childDims = new ArrayList();
			mSapBWConnection.expand( aContext, querySpec, gModelRes.RID_dimension, mSapBWConnection.getRootNamespace());
			mSapBWConnection.getRootNamespace().findObjectNodesRecursively( gModelRes.RID_dimension, gModelRes.RID_folder, gModelRes.RID_externalName, sDimension, true, childDims);
			if (childDims.size() == 1) {
		      	List vPropNodes = ((MFWNodeObject)childDims.get( 0)).getObjectNodes( gModelRes.RID_property);
		      	for( int idx = 0; idx < vPropNodes.size(); idx++)
		      	{
		        	MFWNodeObject propNodeObj = (MFWNodeObject)vPropNodes.get( idx);
		        	String propName = propNodeObj.getPropertyValue( gModelRes.RID_name);
		        	if( (gModelRes.getResource( gModelRes.RID_cardinality)).equals( propName))
		        	{
			          	// The value is parsed as an integer, so a non-numeric cardinality throws
			          	// NumberFormatException.
			          	bIsLowCardinality = (new Integer( propNodeObj.getPropertyValue( gModelRes.RID__Value)).intValue() < 1000);
			          	return bIsLowCardinality;
		        	}
		      	}
					return bIsLowCardinality;
			}
			
			return bIsLowCardinality;
	  }	

	/**
	 * Names objNode through the ID generator from entity property propID, writes localized name
	 * and description from the entity, marks it hiddenAndAccessible when Is_Hidden is "true", and
	 * returns the node's ID.
	 */
	private String genObjectProperties( MFWMetadataXQEResponseEntity anEntity, MFWNodeObject objNode, int propID)
	{
		MFWModelRes gModelRes = MFWModelRes.getInstance();
		String sCaption = anEntity.getPropertyValue( propID);
		String sDescription = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Description);
	  String sUsedName = mIDGenerator.generate( objNode, sCaption, true);
	  //name properties
	  mHlprLocale.addLocalizedProperties( objNode, gModelRes.RID_name, sUsedName, anEntity, MFWOLAPSchema.OLAPProperty.Caption);
	  if( sDescription != null && sDescription.length() > 0)
	    mHlprLocale.addLocalizedProperties( objNode, gModelRes.RID_description, sDescription, anEntity, MFWOLAPSchema.OLAPProperty.Description);
	  //hidden property
	  String sIsHidden = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Is_Hidden);
	  if( sIsHidden != null && "true".equals( sIsHidden))
	  	objNode.addProperty( gModelRes.RID_visible, "hiddenAndAccessible");
	  //populate object ID
	  String idNode = objNode.getPropertyValue( gModelRes.RID_ID);
	  MFWException.ASSERT( idNode != null, "Expecting a valid ID property");
	  return idNode;
	}

	/**
	 * Writes name, description and screen tip with no source entity (null, -1), so no per-locale
	 * server values are used; an empty description or screen tip is skipped. Returns the ID that
	 * the generator set.
	 */
	private String genObjectProperties( String sCaption, String sDescription, String sScreenTip, MFWNodeObject objNode)
	{
		MFWModelRes gModelRes = MFWModelRes.getInstance();
  	String sUsedName = mIDGenerator.generate( objNode, sCaption, true);
  	
  	//name properties
  	mHlprLocale.addLocalizedProperties( objNode, gModelRes.RID_name, sUsedName, null, -1);
    if( sDescription != null && sDescription.length() > 0)
      mHlprLocale.addLocalizedProperties( objNode, gModelRes.RID_description, sDescription, null, -1);    
    if( sScreenTip != null && sScreenTip.length() > 0)
      mHlprLocale.addLocalizedProperties( objNode, gModelRes.RID_screenTip, sScreenTip, null, -1);
	  //populate object ID
	  String idNode = objNode.getPropertyValue( gModelRes.RID_ID);
	  MFWException.ASSERT( idNode != null, "Expecting a valid ID property");
	  return idNode;
	}
	
	
	/**
	 * Adds one dimension node per entity, either directly under objNode or inside a dimension
	 * group folder. Each node gets names, cardinality, type, rollup and data source reference.
	 * Regular dimensions resolve their default hierarchy by expanding hierarchies. Scope
	 * relationships then link every measure dimension with every regular dimension.
	 */
	private void populateDimensions( MFWRequestContextUser aContext, MFWQuerySpec querySpec, MFWNodeObject objNode, MFWMetadataXQEResponse response)
	{
		ArrayList vMsrDims = new ArrayList(); 
		ArrayList vRegDims = new ArrayList();
		MFWModelRes gModelRes                     = MFWModelRes.getInstance();
    // Dimension group folders are used only when the objectLayout scope is "sapBW"; with any other
    // layout every dimension is added directly under objNode.
    String sObjLayout							= mSapBWConnection.getSource().getScope( "objectLayout").toString();

    // collect all conflicting folder name (dimension groups names) so that wildcard can be checked before making a new dimension group name
    ArrayList vDuplicateNames = new ArrayList();
    if( "sapBW".equals( sObjLayout))
    	collectConflictingFolderNames( response, vDuplicateNames);
    HashMap mapDim2Folders = new HashMap();    
		MFWMetadataXQEResponseEntity anEntity = response.getFirstEntity();
		while( anEntity != null)
		{
			String sDimGroupName = null;
			String sDimGroupDesc = null;
			String sCubeName = null;
			if( "sapBW".equals( sObjLayout) )
			{
				sDimGroupName = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Dimension_Group_Name);
				sCubeName = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Cube_Name);
				sDimGroupDesc = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Dimension_Group_Desc);
			}
			MFWNodeObject dimObj = null;
			// A dimension with a non-empty group name goes into its group folder, which is created
			// on first use and reused through mapDim2Folders.
			if (sDimGroupName != null && sDimGroupName.length() > 0) {
				dimObj = addDimensionToFolder(objNode, sDimGroupDesc, sCubeName, sDimGroupName, vDuplicateNames, mapDim2Folders );
			} else {
			  //create dimension node
			  dimObj = objNode.addExpandableObjectNode( gModelRes.RID_dimension);
			}
      String sCaption = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Caption);
			String sDescription = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Description);
			String sTechnicalName = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Dimension_Unique_Name);			
	  	
			StringBuffer sOutName        = new StringBuffer();
		  StringBuffer sOutDescription = new StringBuffer();
		  StringBuffer sOutScreenTip   = new StringBuffer();
		  
		  generateSAPBWNames(sCaption, sDescription, sTechnicalName, sOutName, sOutDescription, sOutScreenTip);			  
			  
			String sType = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Type);
						
			// The measure dimension takes a fixed localized caption from message RPT_OLP_OLAP_FACT
			// instead of its server caption, and records the dualStructures scope setting as a
			// hidden property.
			if( "Measure".equalsIgnoreCase( sType))
			{	   
				MFWMessage keyFigures = new MFWMessage( "mfwa4j", "RPT_OLP_OLAP_FACT", null);
			genObjectProperties( keyFigures.render( aContext.getContentLocale()), sOutDescription.toString(), sOutScreenTip.toString(),dimObj);
			
       	MFWNodeObject objDualStructuresProp = dimObj.addObjectNode( gModelRes.RID_property);
       	objDualStructuresProp.addProperty( gModelRes.RID_name, "dualStructures");
       	objDualStructuresProp.addProperty( gModelRes.RID_type, "hidden");
       	objDualStructuresProp.addProperty( gModelRes.RID__Value, mSapBWConnection.getSource().getScope( "dualStructures").toString());
      } else {
			   generateLocalizedObjectProperties( anEntity,dimObj,sTechnicalName,null,null,false,false);    
      }
       	
      //cardinality
      String sTemp = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Cardinality);
      addCustomProperty( dimObj, gModelRes, gModelRes.getResource( gModelRes.RID_cardinality), "hidden", sTemp);
      //PPDS_CODE
      sTemp = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.PPDS_CODE);
      dimObj.addProperty( gModelRes.RID_PPDS_CODE, sTemp);
      //definition type, datasource ref, external name
      dimObj.addProperty( gModelRes.RID_definitionType, "mdQuery");
      dimObj.addProperty( gModelRes.RID_dataSourceRef, mDataSourceId);
      dimObj.addProperty( gModelRes.RID_externalName, sTechnicalName);
      // A dimension that holds only structures is typed "regular" whatever its server type, so it
      // is handled below as a regular dimension.
      String sIsStructure = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Only_Structures);
      if( sIsStructure.equalsIgnoreCase("true"))
        sType = "regular";   		  
      
      dimObj.addProperty( gModelRes.RID_type, sType);
      // Recording SAPTime dimensions here lets populateAttributes later give the business key of
      // their last level a date type.
      if ("SAPTime".equals(sType)) {
      	vSAPTimeDimensions.add(sTechnicalName);
      }
      determineMembersRollup( dimObj, sType);
      
      // Measure dimensions are collected apart because populateScopeRelations pairs each of them
      // with every regular dimension.
      if( "Measure".equalsIgnoreCase( sType))
      {
      	//store all measure type dimensions because measures must be linked to all possible dimensions in their scoperelationships
      	vMsrDims.add( dimObj);
      }
      else
      {
        vRegDims.add( dimObj);
	   		//default hierarchy name, we need to expand children to find the default hierarchy id
				sTemp = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Default_Hierarchy);
				dimObj.addProperty( gModelRes.RID_defaultHierarchy, sTemp);
	  		//try to reference the default hierarchy
	  		mSapBWConnection.expand( aContext, querySpec, gModelRes.RID_hierarchy, dimObj);
	  		ArrayList childObjects = new ArrayList();
	  		// Hierarchies are searched through hierarchy folders by external name, and exactly one
	  		// match is asserted.
	  		dimObj.findObjectNodesRecursively( gModelRes.RID_hierarchy, gModelRes.RID_hierarchyFolder, gModelRes.RID_externalName, sTemp, true, childObjects);	//only one defaultHierarchyTechName can exist
	   		MFWException.ASSERT( childObjects.size() == 1, "Expecting one hierarchy object for dimension's specified default hierarchy:", sTemp);
				String propId = ((MFWNodeObject)childObjects.get( 0)).getPropertyValue( gModelRes.RID_ID);
				MFWException.ASSERT( propId != null, "Expecting an ID property for the default hierarchy");
	   		dimObj.addProperty( gModelRes.RID_defaultHierarchy, propId);
      }
 			anEntity = response.getNextEntity();
		}
		//dimension scope relationships (etc.: m*n, "Measure" and "Regular" will be added)
		populateScopeRelations( objNode, vMsrDims, vRegDims);
	}
	
	// this function read in one dimension and link it to proper dimension folder.
	// sDimGroupName: the dimension group caption used for the folder name
	// sCubeName: the cube caption, used to provide unique info cube name for the all dimension folder. 
	// sDimGroupUniqueName: the dimension group unique name
	// vConflictingNames: the conflicting dimension folder name list. used to append wildcard 
	// mapDimGroups: a map for fast id-dim folder map
	private MFWNodeObject addDimensionToFolder(MFWNodeObject parentObj, String sDimGroupName, String sCubeName, String sDimGroupUniqueName, ArrayList vConflictingNames, HashMap mapDimGroups )
	{
		MFWModelRes gModelRes          = MFWModelRes.getInstance();
		StringBuffer sModifiedName = new StringBuffer("");
		// A folder name found in vConflictingNames gets a leading "*", e.g. "Customer" becomes
		// "*Customer". The map is keyed by this modified name, so all dimensions of one group
		// share a single folder.
		if (vConflictingNames.contains(sDimGroupName)) {
      sModifiedName.append("*");
    }
		sModifiedName.append(sDimGroupName);
		
		String nameModified = sModifiedName.toString();		
		MFWNodeObject objDimFolder = (MFWNodeObject)mapDimGroups.get(nameModified);
		if (objDimFolder == null) {
			objDimFolder = parentObj.addObjectNode( gModelRes.RID_folder);

			StringBuffer sOutName        = new StringBuffer();
		  StringBuffer sOutDescription = new StringBuffer();
		  StringBuffer sOutScreenTip   = new StringBuffer();
			generateSAPBWNames(nameModified, nameModified, sDimGroupUniqueName, sOutName, sOutDescription, sOutScreenTip);			  

			genObjectProperties( sOutName.toString(), sOutDescription.toString(), sOutScreenTip.toString(), objDimFolder);
			
			MFWNodeObject objUniqueNameProp = objDimFolder.addObjectNode( gModelRes.RID_property);
		  objUniqueNameProp.addProperty( gModelRes.RID_name, "uniqueName");
		  objUniqueNameProp.addProperty( gModelRes.RID_type, "hidden");
		  // The hidden uniqueName joins cube name and group unique name, e.g. "ZSALES" and "GRP1"
		  // give "ZSALES_GRP1".
		  objUniqueNameProp.addProperty( gModelRes.RID__Value, sCubeName + "_" + sDimGroupUniqueName);			
			
			MFWNodeObject objDimGroupProp = objDimFolder.addObjectNode( gModelRes.RID_property);
			objDimGroupProp.addProperty( gModelRes.RID_name, "type");
			objDimGroupProp.addProperty( gModelRes.RID_type, "hidden");
			objDimGroupProp.addProperty( gModelRes.RID__Value, "dimensionGroup");
			
			mapDimGroups.put(nameModified, objDimFolder);
		}
		
		MFWNodeObject dimObj = objDimFolder.addExpandableObjectNode( gModelRes.RID_dimension);
		return dimObj;
	}
	
	/**
	 * The nameTypes scope (case-insensitive) picks the scheme. "technical" names by cleaned unique
	 * name with the caption as screen tip. "long" names by description, or by caption when the
	 * description is empty. Any other value names by caption, or by description when the caption
	 * is empty. The latter two use the cleaned unique name as screen tip. Example in the default
	 * mode: caption "Sales", empty description and "[ZSALES]" give name "Sales", description
	 * "Sales", screen tip "ZSALES". sDescription must not be null.
	 */
	private void generateSAPBWNames(String sCaption, String sDescription, String sUniqueName, StringBuffer sOutName, StringBuffer sOutDescription, StringBuffer sOutScreenTip)	
	{
		String sNameType = mSapBWConnection.getSource().getScope( "nameTypes").toString();
		 if (sNameType.equalsIgnoreCase("technical")) {
			 sOutName.append(CleanupName(sUniqueName));
			 sOutScreenTip.append(sCaption);
			 sOutDescription.append(((sDescription.length() == 0)?sCaption:sDescription));		
		 } else if (sNameType.equalsIgnoreCase("long")) {
			 sOutScreenTip.append(CleanupName(sUniqueName));
			 sOutName.append(((sDescription.length() == 0)?sCaption:sDescription));		 			 
			 sOutDescription.append(((sDescription.length() == 0)?(CharSequence)sOutName:(CharSequence)sDescription));			 
		 } else {
			 // default to short names
			 sOutScreenTip.append(CleanupName(sUniqueName));
			 sOutName.append(((sCaption.length() == 0)?sDescription:sCaption));			
			 sOutDescription.append(((sDescription.length() == 0)?(CharSequence)sOutName:(CharSequence)sDescription));
		 } 
	}
	 
	/**
	 * Reduces a bracketed unique name to its last segment: a leading '$' or '[' is dropped, the
	 * text after the last "].[" (or else "]..[") is kept, and one trailing ']' is removed. For
	 * example "[0CALDAY].[LEVEL01]" gives "LEVEL01". Null or empty input is returned unchanged.
	 */
	private String CleanupName(String sOutName) {
		if( sOutName == null || sOutName.length() == 0)
		{
			return sOutName;
		}

	 	String sTemp = sOutName;
	  if( sOutName.charAt(0) == '$' || sOutName.charAt(0) == '[') {
	  	sTemp = sOutName.substring(1); 	
	  }		
	  
  	int nIdx = 0;
  	if( (nIdx = sOutName.lastIndexOf( "].[")) > 0)
    {
      sTemp = sOutName.substring( nIdx + 3);
      if("]".equals( sTemp))
      {
        sTemp = sOutName.substring( 0, nIdx + 1);
        if( (nIdx = sOutName.lastIndexOf( "].[")) > 0)
          sTemp = sOutName.substring( nIdx + 3);
      }
    }
    else if( (nIdx = sOutName.lastIndexOf( "]..[")) > 0)
    {
      sTemp = sOutName.substring( nIdx + 4);
    }
    
    // The trailing ']' is removed only when more text remains, so a lone "]" is returned as is.
    int nStrLength = sTemp.length();
    if( nStrLength > 1 && "]".equals( sTemp.substring( nStrLength-1)))
	  	sOutName = sTemp.substring( 0, nStrLength-1);
	  else
	  	sOutName = sTemp;
	  
	  return sOutName;
		
	}
	
	/**
	 * The type strings are compared case-sensitively, exactly as populateDimensions stored them,
	 * and the result is written as the text "true" or "false".
	 */
	private void determineMembersRollup( MFWNodeObject objDim, String sDimType)
	{//only Scenario, Account and "Time with PC" dimensions do not roll up
		boolean bMembersRolledUp = true;
		if( "Account".equals( sDimType)  || "Scenario".equals( sDimType) || 
		    ("Time".equals( sDimType) && "PC".equals( mSapBWConnection.getSource().getType())) )
			bMembersRolledUp = false;
		
		objDim.addProperty( MFWModelRes.getInstance().RID_membersRollup, bMembersRolledUp ? "true" : "false");
	}
	
	/**
	 * Adds one hierarchy node per entity with names, validity range, type, root member data and
	 * balance and cardinality flags, then expands its levels and records how many there are.
	 */
	private void populateHierarchies( MFWRequestContextUser aContext, MFWQuerySpec querySpec, MFWNodeObject objNode, MFWMetadataXQEResponse response)
	{	
		MFWModelRes gModelRes    = MFWModelRes.getInstance();		
		MFWMetadataXQEResponseEntity anEntity = response.getFirstEntity();
		while( anEntity != null)
		{
			MFWNodeObject hierObj = objNode.addExpandableObjectNode( gModelRes.RID_hierarchy);
			
			String sTemp = null;
			//valid from/to
			String sValidFrom = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Valid_From);
			// Server default bounds become empty strings, so a hierarchy valid for all time gets
			// neither Valid_From nor Valid_To and no caption suffix.
			if( SAPBW_kDateMinDefault.equals( sValidFrom))
				sValidFrom = "";

			String sValidTo = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Valid_To);
			if( SAPBW_kDateMaxDefault.equals( sValidTo))
				sValidTo = "";
			String sTechnicalName = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Hierarchy_Unique_Name);				
			
			
			String sPostCaption = null;
			
      // A bounded validity is appended to the caption as "(from-to)", using the first ten
      // characters of each date and "..." for an open side.
      if( sValidFrom.length() != 0  ||  sValidTo.length() != 0){

      	String sFrom = sValidFrom.length()==0?"...":sValidFrom.substring( 0, 10);
        String sTo = sValidTo.length()==0?"...":sValidTo.substring( 0, 10);
       	sPostCaption = "(" + sFrom + "-" + sTo + ")";
      }
      
	    generateLocalizedObjectProperties( anEntity,hierObj,sTechnicalName,null,sPostCaption,false,false);

      if( sValidFrom != null && sValidFrom.length() > 0)
 	      addCustomProperty( hierObj, gModelRes, "Valid_From", "dateTime", sValidFrom);
      if( sValidTo != null && sValidTo.length() > 0)
 	      addCustomProperty( hierObj, gModelRes, "Valid_To", "dateTime", sValidTo);
      
	    boolean bIsSingleRoot = false;
	    MFWMetadataXQEResponse hlprRootMember = null;
	    MFWMetadataXQEResponseEntity singleRootMemEntity = null;
	    
	    String sHierarchyType = "";
	    String sDimensionString = "";
	    
      //root member, root caption, qualification of "single" vs "multiroot" hierarchies
      String sDefaultHierarchyUniqueName = objNode.getPropertyValue( gModelRes.RID_defaultHierarchy);
      String sHierarchyUniqueName = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Hierarchy_Unique_Name);

      hierObj.addProperty( gModelRes.RID_externalName, sHierarchyUniqueName);      
      // The default hierarchy counts as single-rooted only when the root member query returns
      // exactly one entity, and its hierarchy type is "default" with an empty dimension string.
      if( sDefaultHierarchyUniqueName.equals( sHierarchyUniqueName) )
      {           
        hlprRootMember = mSapBWConnection.queryObjectRootMember( aContext, hierObj, 2);
        singleRootMemEntity = hlprRootMember.getFirstEntity();
        bIsSingleRoot = singleRootMemEntity != null && (hlprRootMember.getNextEntity() == null);
        sHierarchyType = "default";
      }
      else
      {
        // Root members are scanned until one is not the rest-of-hierarchy member. The first member
        // becomes the root, and bIsSingleRoot is set when at least one member exists. sRightPart
        // keeps the right part of the last member scanned.
        hlprRootMember = mSapBWConnection.queryObjectRootMember( aContext, hierObj, 2);
        MFWMetadataXQEResponseEntity memEntity = hlprRootMember.getFirstEntity();
        
        boolean bRegularMember = false;
        StringBuffer sLeftPart  = new StringBuffer();
      	StringBuffer sRightPart = new StringBuffer();
      	int nMemberCount = 0;
      	
        while( !bRegularMember && memEntity != null)
        {
          String sUniqueName = memEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Member_Unique_Name);
          
       	  splitMUN( sUniqueName, sLeftPart, sRightPart);
          bRegularMember = !( SAPBW_RestOfHierarchy.equals( sRightPart.toString()) );
          if(nMemberCount == 0) {
          	bIsSingleRoot = true;
          	singleRootMemEntity = memEntity;
          }
         	memEntity = hlprRootMember.getNextEntity();
         	nMemberCount++;
        }

				String sRightPartStr = sRightPart.toString();

        // The dimension string is cut from that right part only when it is longer than 34
        // characters; otherwise it stays empty.
        if(sRightPartStr.length() > 34 ) {
         sDimensionString = sRightPart.toString().substring(nCombinedDimensionPos, sRightPartStr.length() -1);
       }

        String sDimensionUN = objNode.getPropertyValue( gModelRes.RID_externalName);
        // The hierarchy type is chosen in order: "time" when the dimension type is "time",
        // "recursive" when the dimension string equals the dimension's external name, "text" for
        // 0HIER_NODE, else "characteristic".
        if ("time".equals(objNode.getPropertyValue( gModelRes.RID_type))) {
        	sHierarchyType = "time";
        } else if( sDimensionUN.equals( sDimensionString) ) {        	
             	sHierarchyType = "recursive";
        } else if(SAPBW_0HierNode.equals(sDimensionString)) {
        	      	sHierarchyType = "text";        	
        } else {
        	      	sHierarchyType = "characteristic";
        }        
      }
        
      addCustomProperty( hierObj, gModelRes, "dimensionString", "hidden", sDimensionString);
      addCustomProperty( hierObj, gModelRes, "hierarchyType", "hidden", sHierarchyType);		            	
            
      //PPDS code
      sTemp = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.PPDS_CODE);
      hierObj.addProperty( gModelRes.RID_PPDS_CODE, sTemp);
      // multiRoot is the inverse of bIsSingleRoot.
      hierObj.addProperty( gModelRes.RID_multiRoot, (bIsSingleRoot) ? "false" : "true");
      	
			
			// is balanced
      sTemp = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Balanced_Hierarchy);
      hierObj.addProperty( gModelRes.RID_balanced, sTemp);
      
      // is ragged
      sTemp = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Ragged_Hierarchy);
      hierObj.addProperty( gModelRes.RID_ragged, sTemp);

      // Root member, root MUN and localized root caption are written only for single-rooted
      // hierarchies; an empty unique name or caption skips the matching property.
      if( bIsSingleRoot && singleRootMemEntity != null)
      {
      	// get root member
				sTemp = singleRootMemEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Member_Unique_Name);
	     	hierObj.addProperty( gModelRes.RID_rootMember, sTemp);
	     	if( sTemp.length() != 0){
	     		hierObj.addProperty( gModelRes.RID_rootMUN, providerMUNToNorbeviaMUN(sTemp) );
	     	}
				
	      //generate root caption from root member(MUN) and its caption
	      sTemp = singleRootMemEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Caption);
	      if( sTemp.length() != 0 )
	        mHlprLocale.addLocalizedProperties( hierObj, gModelRes.RID_rootCaption, sTemp, singleRootMemEntity, MFWOLAPSchema.OLAPProperty.Caption);
	     }

      // sort hierarchy
      hierObj.addProperty( gModelRes.RID_sortedHierarchy, "none");
      
      // cardinality
      sTemp = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Cardinality);
      hierObj.addProperty( gModelRes.RID_cardinality, sTemp);
      
      // is parent child
      sTemp = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Parent_Child_Hierarchy);
      hierObj.addProperty( gModelRes.RID_parentChild, sTemp);
      
      //retrieve levels
      mSapBWConnection.expand( aContext, querySpec, gModelRes.RID_level, hierObj);
      hierObj.addProperty( gModelRes.RID_externalNumberOfLevels, new Integer(mExternalNrOfLevels).toString());
      
      

			anEntity = response.getNextEntity();
		}
	}
	
	/**
	 * Prefixes the provider MUN, e.g. "[0CALDAY].[X]" becomes ":[BW].[0CALDAY].[X]".
	 */
	private String providerMUNToNorbeviaMUN(String sProviderMun) {

		return ":[BW]."+sProviderMun;	
	}
	/**
	 * Adds one level node per entity, with names, dateFormatLength, dimensionString, cardinality
	 * and ordinal, counting the levels in mExternalNrOfLevels.
	 */
	private void populateLevels( MFWRequestContextUser aContext, MFWQuerySpec querySpec, MFWNodeObject objNode, MFWMetadataXQEResponse response)
	{		
		// The counter is reset on every call so that it holds this hierarchy's level count only.
		mExternalNrOfLevels = 0;
		MFWModelRes gModelRes                 = MFWModelRes.getInstance();	
		MFWMetadataXQEResponseEntity anEntity = response.getFirstEntity();
		
		// level captions are rectified only for the default hierarchy
		boolean bIsForDefaultHierarchy = false;
		
	  // Whether the levels belong to the default hierarchy is decided once, from the first entity,
	  // by comparing with the dimension's defaultHierarchy property (the parent of objNode).
	  if(anEntity != null) {
	  String sDefaultHierarchyUniqueName = objNode.getParentObject().getPropertyValue(gModelRes.RID_defaultHierarchy);
	  String sHierarchyUniqueName = anEntity.getPropertyValue(MFWOLAPSchema.OLAPProperty.Hierarchy_Unique_Name);
	        
	    	if( sHierarchyUniqueName.equals( sDefaultHierarchyUniqueName) ) 
	    	 		bIsForDefaultHierarchy = true;
	    	}
		while( anEntity != null)
		{
			// Level counting starts at 1, so the test below for the first level compares with 1.
			mExternalNrOfLevels++;
			MFWNodeObject objLevel = objNode.addExpandableObjectNode( gModelRes.RID_level);		
			String sTechnicalName = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Level_Unique_Name);
			
			//add level unique name as external name
			generateLocalizedObjectProperties( anEntity,objLevel,sTechnicalName,null,null,bIsForDefaultHierarchy,false);
			objLevel.addProperty( gModelRes.RID_externalName, sTechnicalName);
			
			//population of dateFormatLength property
	      	Integer nDateFormatLength = 0;
	      	String sDimensionType = objNode.getParentObject().getPropertyValue(gModelRes.RID_type);
	      	StringBuffer sLeftPart  = new StringBuffer();
			StringBuffer sRightPart = new StringBuffer();
	      	if("time".equals(sDimensionType)){
	      		getSplitMUN(aContext, objLevel, sLeftPart, sRightPart);
	      		if(sRightPart.length() > 34){
	        		nDateFormatLength = sRightPart.indexOf(" ") - 1;
	        }else nDateFormatLength = sRightPart.length() - 2;
	      	}
			addCustomProperty( objLevel, gModelRes, "dateFormatLength", "number", nDateFormatLength.toString()); // none for non-time dimensions			

			//populatin of dimensionString property
			String sDimensionString = "";
			
			// On non-default hierarchies the first level takes over the dimensionString property
			// of its hierarchy and removes it there, and later levels cut their own from the root
			// member; default hierarchy levels keep an empty string.
			if(!bIsForDefaultHierarchy){
				if (mExternalNrOfLevels == 1) {
					            	
					List vPropNodes = objNode.getObjectNodes( gModelRes.RID_property);        
					for( int idx = 0; idx < vPropNodes.size(); idx++)
        			{
        				MFWNodeObject propNodeObj = (MFWNodeObject)vPropNodes.get( idx);
        				String propName = propNodeObj.getPropertyValue( gModelRes.RID_name);
        				if("dimensionString".equals(propName))
        				{        					
        					sDimensionString = propNodeObj.getPropertyValue( gModelRes.RID__Value);
        					objNode.removeChildNode(propNodeObj);
        					break;
        				}
        			}
 			 } else {				
        //only the first(hidden) level has a custom DimensionString property
				if(!"time".equals(sDimensionType))
					getSplitMUN( aContext, objLevel, sLeftPart, sRightPart);

        if(sRightPart.length() > 34){
	  		
		  		sDimensionString = sRightPart.substring(nCombinedDimensionPos, sRightPart.length() - 1);
		  }
			} 
		}			
		    						
			addCustomProperty( objLevel, gModelRes, "dimensionString", "hidden", sDimensionString);
			
			//level cardinality
			String sLevelCardinality = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Cardinality);
      // populateAttributes and populatePreDefinedAttributes later read levelCardinality back
      // through getLevelCardinality to choose prompt types.
      addCustomProperty( objLevel, gModelRes, "levelCardinality", "hidden", sLevelCardinality);	

            
      String sTemp = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.PPDS_CODE);
      objLevel.addProperty( gModelRes.RID_PPDS_CODE, sTemp);	          	
            	
      // isUnique
      sTemp = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Is_Unique);
      objLevel.addProperty( gModelRes.RID_isUnique, sTemp);
            	
      // externalOrdinal
			sTemp = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Level_Number);
			// Level_Number is stored as externalOrdinal; populateAttributes adds one to it and
			// compares the sum with the level count to find the last level.
			objLevel.addProperty( gModelRes.RID_externalOrdinal, sTemp);

			anEntity = response.getNextEntity();
		}
	}
	
	/**
	 * Cleans generated default-hierarchy level captions. For "[LEVEL00]" with "Level 00" after the
	 * start, "Customer Level 00" becomes "Customer (All)". For "[LEVEL01]" (or a 0CURRENCY or
	 * 0UNIT left part) with "Level 01", "Customer Level 01" becomes "Customer". Other captions are
	 * returned unchanged.
	 */
	private String rectifyLevelName( String sUniqueName, String sCaption)
	{ 			
		int nIdx = sUniqueName.lastIndexOf( "].[");
  	String sLeftPart = sUniqueName.substring( 0, nIdx + 1);
  	String sRightPart = sUniqueName.substring( nIdx + 2);
  	if( SAPBW_Level00.equals( sRightPart) && sCaption.indexOf( "Level 00") > 0)
  		return sCaption.substring( 0, sCaption.indexOf( "Level 00")) + "(All)";
  	if( (SAPBW_Level01.equals( sRightPart) || SAPBW_Currency.equals( sLeftPart) || SAPBW_UnitOfMeasure.equals( sLeftPart)) && sCaption.indexOf( "Level 01") > 0)
  		return sCaption.substring( 0, sCaption.indexOf( "Level 01")-1);
  	return sCaption;
	}
	
	/**
	 * Adds a generic property node; a null name, type or value is simply omitted, and the node is
	 * returned so composite properties can receive children.
	 */
	private MFWNodeObject addCustomProperty( MFWNodeObject objParentNode, MFWModelRes gModelRes, String sName, String sType, String sValue)
	{
		MFWNodeObject pCustProp = objParentNode.addObjectNode( gModelRes.RID_property);
	  if (sName != null) pCustProp.addProperty( gModelRes.RID_name, sName);
	  if (sType != null) pCustProp.addProperty( gModelRes.RID_type, sType);
	  if (sValue != null) pCustProp.addProperty( gModelRes.RID__Value, sValue);
	  return pCustProp;
	}



	
	
	/**
	 * Fills the buffers from the first root member of the level; when there is none they are left
	 * as they were.
	 */
	private void getSplitMUN(MFWRequestContextUser aContext, MFWNodeObject objLevel, StringBuffer sLeftPart, StringBuffer sRightPart)
	{		
		MFWMetadataXQEResponse hlprRootMember = mSapBWConnection.queryObjectRootMember( aContext, objLevel, 2);
		MFWMetadataXQEResponseEntity memEntity = hlprRootMember.getFirstEntity();
		if(memEntity != null)
		{
			String sMUN = memEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Member_Unique_Name);
			splitMUN( sMUN, sLeftPart, sRightPart);
		}
	}
	
	/**
	 * Splits at the first '.', e.g. "[0CALDAY].[X]" gives "[0CALDAY]" and "[X]"; both buffers are
	 * cleared first, and sMUN must contain a dot.
	 */
	void splitMUN(String sMUN, StringBuffer sLeftPart, StringBuffer sRightPart)
	{
		int nIdx = sMUN.indexOf(".");

		sLeftPart. delete(0,sLeftPart.length());
		sRightPart.delete(0, sRightPart.length());
		
		sLeftPart.append(sMUN.substring(0,  nIdx));
		sRightPart.append(sMUN.substring(nIdx + 1, sMUN.length()));
	}

	/**
	 * Adds a business key query item, the predefined attributes and one query item per server
	 * attribute to a level, and fills the business key last because it needs the result of the
	 * signature scan.
	 */
	private void populateAttributes( MFWRequestContextUser aContext, MFWQuerySpec querySpec, MFWNodeObject objNode, MFWMetadataXQEResponse response)
	{
		MFWModelRes gModelRes = MFWModelRes.getInstance();		
		
		//don't add big numbers of attributes to "hierarchies" since we are unable to use them in norbevia
		String visibleProp = objNode.getPropertyValue( gModelRes.RID_visible);
		if (visibleProp != null && "hiddenAndAccessible".equals(visibleProp)) return;
		
		MFWNodeObject objQIKey = null;
		String sPromptFilterName = null;
		ESignatureType eMaxSigniture = ESignatureType.eSignatureUnknown;
		MFWMetadataXQEResponseEntity anEntity = response.getFirstEntity();
		
		boolean bIsSAPTime = false;
		int nLevelCardinality = 0;
		boolean bIsLastLevel = false;		
		
		// A level is the last one when Level_Number plus one equals the hierarchy's
		// externalNumberOfLevels, e.g. ordinal 2 of 3 levels; the cardinality and the SAP time
		// flag are read only when there are entities.
		if( anEntity != null) {
			bIsSAPTime = isDimensionTypeSAPTime(anEntity, gModelRes);
			
			nLevelCardinality = getLevelCardinality(objNode, gModelRes);
			Integer nLevelNr = new Integer(objNode.getPropertyValue( gModelRes.RID_externalOrdinal)); 
			String propNrOfLevels = objNode.getParentObject().getPropertyValue( gModelRes.RID_externalNumberOfLevels);
			Integer nTotalNrOfLevels = new Integer(propNrOfLevels);
			if((nLevelNr.intValue() + 1) == nTotalNrOfLevels.intValue()) {
				bIsLastLevel = true;				
			}
		}
		
		
		//looks like this is a good place to add 0_BUSINESS_KEY member
		MFWNodeObject pBusinessKeyObj = objNode.addObjectNode( gModelRes.RID_queryItem);

		// Predefined attributes follow the still empty business key item, which is completed after
		// the loop.
		populatePreDefinedAttributes(objNode);

		while( anEntity != null) {

			MFWNodeObject pQIObj = objNode.addObjectNode( gModelRes.RID_queryItem);
			MFWNodeObject objName = objNode.getObjectNode( gModelRes.RID_name);				
			String sLevelName = objName.getPropertyValue( gModelRes.RID__Value);						
			// Attribute captions are prefixed with the level name, e.g. level "City" and attribute
			// "Population" give "City - Population".
			String sTemp = sLevelName + " - ";
      
      String sTechnicalName = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Attribute_Unique_Name);
      generateLocalizedObjectProperties( anEntity,pQIObj,sTechnicalName,sTemp,null,false,false);    
      
      //external name
      pQIObj.addProperty( gModelRes.RID_externalName, sTechnicalName);      			
			
      //usage
      pQIObj.addProperty( gModelRes.RID_usage, "attribute");
      
      //datatype
			sTemp = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Data_Type);
			pQIObj.addProperty( gModelRes.RID_datatype, sTemp);

			
			// The reference is built from the level ID and the level name, which is also the name
			// the business key item receives below.
			String sKeyID = objNode.getPropertyValue( gModelRes.RID_ID) +".[" + sLevelName + "]";      
			            
      pQIObj.addProperty( gModelRes.RID_promptType, getPromptType( objNode, gModelRes, nLevelCardinality, bIsLastLevel,sTemp));
      // display item ref, last signature is always displayed
	    int nIdx = (sTechnicalName.lastIndexOf( "].[") == -1)?-1:sTechnicalName.lastIndexOf( "].[");           	
      // Only attributes whose segment after the last "].[" starts with 1, 2, 4 or 5 get the key
      // reference as promptFilterItemRef and take part in the signature ranking.
      if( nIdx != -1 && ( sTechnicalName.charAt(nIdx+3) == '1' || sTechnicalName.charAt(nIdx+3) == '2' || sTechnicalName.charAt(nIdx+3) == '4' || sTechnicalName.charAt(nIdx+3) == '5'))
      {          	  
        pQIObj.addProperty( gModelRes.RID_promptFilterItemRef, sKeyID);          	
        //find highest signature to determine prompt display item ref
	    if( getCurrentSignature(sTechnicalName.charAt(nIdx+3)).compareTo( eMaxSigniture) > 0)
	    {
	    	MFWNodeObject attributeName = pQIObj.getObjectNode( gModelRes.RID_name);
	    	String sName = attributeName.getPropertyValue( gModelRes.RID__Value);						
	      	sPromptFilterName = objNode.getPropertyValue( gModelRes.RID_ID) +".[" + sName.toString() + "]";              	
	        eMaxSigniture = getCurrentSignature(sTechnicalName.charAt(nIdx+3));            		
	      }
      }
			            
	  		//sort on ref
      sTemp = objNode.getParentObject().getParentObject().getPropertyValue( gModelRes.RID_type);
	  		if( "date".equals( sTemp))
			    pQIObj.addProperty( gModelRes.RID_sortOnRef, sKeyID);
      
			//roles
			sTemp = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Role);
			// The "_businessKey" role is skipped here because the business key item receives it
			// after the loop.
			if (sTemp != null && sTemp.length() > 0 && !"_businessKey".equals( sTemp) )
			  mHlprLocale.addLocalizedProperties( pQIObj.addObjectNode( gModelRes.RID_role), gModelRes.RID_name, sTemp, null, -1);		  
			  
			anEntity = response.getNextEntity();
		}
		
		//create  a 0_BUSINESS_KEY attribute object and complete its properties
			
		  MFWNodeObject objLevelProp = objNode.getObjectNode( gModelRes.RID_name);
			String sName = objLevelProp.getPropertyValue( gModelRes.RID__Value);
			 
			objLevelProp = objNode.getObjectNode( gModelRes.RID_description);
			String sDescription = objLevelProp.getPropertyValue( gModelRes.RID__Value);
			
			objLevelProp = objNode.getObjectNode( gModelRes.RID_screenTip);
			String sScreenTip = objLevelProp.getPropertyValue( gModelRes.RID__Value);

					  
			genObjectProperties( sName,sDescription,sScreenTip,pBusinessKeyObj);

		pBusinessKeyObj.addProperty( gModelRes.RID_externalName, SAPBW_MemberUniqueName);
    pBusinessKeyObj.addProperty( gModelRes.RID_usage, "identifier");
    //last level should be date obj
    String sTemp = (bIsSAPTime && bIsLastLevel)?"date":"character";
    pBusinessKeyObj.addProperty( gModelRes.RID_datatype, sTemp);
    
    // datatype promptType
    pBusinessKeyObj.addProperty( gModelRes.RID_promptType, getPromptType(objNode, gModelRes,nLevelCardinality,bIsLastLevel, sTemp));
    // A display reference is added only when some attribute had a ranked signature, and never for
    // the date-typed last SAP time level.
    if(sPromptFilterName != null && (!bIsSAPTime || !bIsLastLevel))
       	pBusinessKeyObj.addProperty( gModelRes.RID_promptDisplayItemRef, sPromptFilterName);
    mHlprLocale.addLocalizedProperties( pBusinessKeyObj.addObjectNode( gModelRes.RID_role), gModelRes.RID_name, "_businessKey", null, -1);					
	}
	
	/**
	 * Adds one query item per entry of MFWOLAPSchema.mPredefinedAttributes, named through
	 * generateSAPBWNames, with the entry's external name, datatype and role; the "_rollupType"
	 * item is hidden.
	 */
	private void populatePreDefinedAttributes(MFWNodeObject objNode) {
		
		MFWModelRes gModelRes = MFWModelRes.getInstance();
		
		String visibleProp = objNode.getPropertyValue( gModelRes.RID_visible);
		if (visibleProp != null && "hiddenAndAccessible".equals(visibleProp)) return;

		
		int nLevelCardinality = getLevelCardinality(objNode, gModelRes);		
		
		for( int idx = 0; idx < MFWOLAPSchema.mPredefinedAttributes.length; idx++)
		{
			MFWOLAPSchema.PredefinedAttribute predefAttr = MFWOLAPSchema.mPredefinedAttributes[idx];
			MFWNodeObject objAttr = objNode.addObjectNode( gModelRes.RID_queryItem);
										
		  String sCaption = predefAttr.mName;
		  
			StringBuffer sOutName        = new StringBuffer();
		  StringBuffer sOutDescription = new StringBuffer();
		  StringBuffer sOutScreenTip   = new StringBuffer();
		  
		  generateSAPBWNames(sCaption, predefAttr.mDescription, predefAttr.mExternalName, sOutName, sOutDescription, sOutScreenTip);			  
		  
		  genObjectProperties( sOutName.toString(), sOutDescription.toString(), sOutScreenTip.toString(), objAttr);				    

		  		  
			//external name
			objAttr.addProperty( gModelRes.RID_externalName, predefAttr.mExternalName);
			//usage
			objAttr.addProperty( gModelRes.RID_usage, "attribute");
			//datatype
			objAttr.addProperty( gModelRes.RID_datatype, predefAttr.mDatatype);

			objAttr.addProperty( gModelRes.RID_promptType, getPromptType(objNode, gModelRes,nLevelCardinality,false, predefAttr.mDatatype));

			if ("_rollupType".equals(sCaption)) {
				objAttr.addProperty(gModelRes.RID_hidden,"true");								
			}
							
			MFWNodeObject objName = objNode.getObjectNode( gModelRes.RID_name);
			String sLevelName = objName.getPropertyValue( gModelRes.RID__Value);
			//sort on ref
      String sTemp = objNode.getParentObject().getParentObject().getPropertyValue( gModelRes.RID_type);
	  		if( "date".equals( sTemp))
			   objAttr.addProperty( gModelRes.RID_sortOnRef, objNode.getPropertyValue( gModelRes.RID_ID) + ".[" + sLevelName + "]");
      
			//roles
      MFWNodeObject objRole = objAttr.addObjectNode( gModelRes.RID_role);
			mHlprLocale.addLocalizedProperties( objRole, gModelRes.RID_name, predefAttr.mRole, null, -1);			
		} 
		// The query item collection's expand status is set only after all predefined items are
		// added.
		objNode.setExpandStatus( gModelRes.RID_queryItem, (byte) 2);
	} 

	/**
	 * Maps a signature digit to its enum value; populateAttributes ranks attributes by this enum's
	 * declaration order.
	 */
	private ESignatureType getCurrentSignature( char cIdxNr)
	{
	  switch( cIdxNr) 
	  {
        case '2': return ESignatureType.eSignatureKey;
        case '4': return ESignatureType.eSignatureLongName;
        case '5': return ESignatureType.eSignatureMediumName;
        case '1': return ESignatureType.eSignatureName;
        default:  return ESignatureType.eSignatureUnknown;
      }
	}
	
	/**
	 * True when the entity's Dimension equals a unique name recorded by populateDimensions; it
	 * depends on dimensions having been populated by this same loader.
	 */
	private boolean isDimensionTypeSAPTime(MFWMetadataXQEResponseEntity anEntity, MFWModelRes gModelRes)
	{

		String sDimensionUN = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Dimension);		
		for (int idx = 0; idx < vSAPTimeDimensions.size(); idx++) {
			if(sDimensionUN.equals(vSAPTimeDimensions.get(idx).toString())) {
			  return true;
			}
	  }
	  return false;
	}
	
	/**
	 * Returns the parsed levelCardinality property of the level, or 0 when the level has none.
	 */
	private int getLevelCardinality(MFWNodeObject objNode, MFWModelRes gModelRes) {
			List vPropNodes = objNode.getObjectNodes( gModelRes.RID_property);        
	      	for( int idx = 0; idx < vPropNodes.size(); idx++)
	      	{
		        MFWNodeObject propNodeObj = (MFWNodeObject)vPropNodes.get( idx);
		        String propName = propNodeObj.getPropertyValue( gModelRes.RID_name);
		        if("levelCardinality".equals(propName))
		        {        					
		        	return new Integer(propNodeObj.getPropertyValue( gModelRes.RID__Value)).intValue();
		        }
	      	}
			return 0;
	}
	/**
	 * Date items on the last level get "selectDate"; otherwise a cardinality above 1000 gives
	 * "editBox" and anything up to 1000 gives "selectValue", e.g. 1000 gives selectValue and 1001
	 * gives editBox.
	 */
	private String getPromptType(MFWNodeObject objNode, MFWModelRes gModelRes, int nLevelCardinality, boolean bIsLastLevel, String sDataType)
	{

		if (( bIsLastLevel && "date".equals(sDataType) )) {
			return "selectDate";			
		}

		if (nLevelCardinality > 1000) {
			return "editBox";
		} else {
		  return "selectValue";
		}			
	}
	/**
	 * Adds one measure node per entity with names, usage "fact", datatype, precision, scale and
	 * aggregation rules mapped through mOlapSchema.
	 */
	private void populateMeasures( MFWRequestContextUser aContext, MFWQuerySpec querySpec, MFWNodeObject objNode, MFWMetadataXQEResponse response)
	{
		MFWModelRes gModelRes                 = MFWModelRes.getInstance();
		MFWMetadataXQEResponseEntity anEntity = response.getFirstEntity();
	
		while( anEntity != null)
		{
			MFWNodeObject pMsrObj = objNode.addExpandableObjectNode( gModelRes.RID_measure);
			
			String sTechnicalName = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Measure_Unique_Name);
			generateLocalizedObjectProperties( anEntity,pMsrObj,sTechnicalName,null,null,false,true);		

      //external name
      pMsrObj.addProperty( gModelRes.RID_externalName, sTechnicalName);      			

			//usage
            pMsrObj.addProperty( gModelRes.RID_usage, "fact");
            
       // nominal format
			pMsrObj.addProperty( gModelRes.RID_format,"");

			//currency
			String sTemp = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Units);
			// Currency measures get currency "undefined"; any other Units value adds no currency
			// property.
			if( "Currency".equals( sTemp))
       	pMsrObj.addProperty( gModelRes.RID_currency, "undefined");
			
			//datatype
			sTemp = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Data_Type);
			pMsrObj.addProperty( gModelRes.RID_datatype, sTemp);
      
      //precision
			sTemp = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Precision);
			// A missing or empty precision or scale is written as "ZERO".
			pMsrObj.addProperty( gModelRes.RID_precision, (sTemp==null || sTemp.length() == 0)?"ZERO":sTemp);
      
      //scale
			sTemp = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Scale);
			pMsrObj.addProperty( gModelRes.RID_scale,(sTemp==null || sTemp.length() == 0)?"ZERO":sTemp);

			//aggregation rule
			String sAggrVal = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Aggregator);
			// The mapped aggregator is used both as aggregationRule and as regularAggregate.
			String mfwAggrVal = mOlapSchema.mapType( sAggrVal, MFWOLAPSchema.mAggregateTypes);
			
			pMsrObj.addProperty( gModelRes.RID_aggregationRule, mfwAggrVal);
            
            // datatype promptType
            pMsrObj.addProperty( gModelRes.RID_promptType, "serverDetermined");
            
			//regular aggregate
			pMsrObj.addProperty( gModelRes.RID_regularAggregate, mfwAggrVal);
			//semi additive aggregation rule is derived from semi aggregate
			String sSemiAggregate = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Timestate_Aggregator);
			pMsrObj.addProperty( gModelRes.RID_semiAggregate, mOlapSchema.mapType( sSemiAggregate, MFWOLAPSchema.mAggregateTypes) );
			
			//aggregation rule
			sTemp = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Timestate_Aggregator_Dim);
			// When a semi-additive dimension is given, an extra aggregationRule node applies the
			// mapped semi aggregate to that dimension.
			if( sTemp != null && sTemp.length() > 0)
			{
				MFWNodeObject objDimGroupProp = pMsrObj.addObjectNode( gModelRes.RID_aggregationRule);
				objDimGroupProp.addProperty( gModelRes.RID_dimensionRef, sTemp);
				objDimGroupProp.addProperty( gModelRes.RID_applyAggregate, mOlapSchema.mapType( sSemiAggregate, MFWOLAPSchema.mAggregateTypes));
			}
			//hierarchical measures
			pMsrObj.addProperty( gModelRes.RID_isHierarchical, "true");
			
			anEntity = response.getNextEntity();
		}
	}
	
	/**
	 * Creates one scopeRelationship per measure dimension and regular dimension pair, named
	 * "Measure <--> Region"-style from their names; e.g. 1 measure dimension and 5 regular ones
	 * give 5 relationships. Regular sits on the one-one left side and measure on the many-many
	 * right side, and null names or IDs become empty strings.
	 */
	private void populateScopeRelations( MFWNodeObject objNode, ArrayList vMsrDims, ArrayList vRegDims)
	{
		MFWModelRes gModelRes = MFWModelRes.getInstance();
		for( int mIdx = 0; mIdx < vMsrDims.size(); mIdx++)
		{
			MFWNodeObject dimMsr = (MFWNodeObject)vMsrDims.get( mIdx);
			MFWNodeObject nameObj1 = dimMsr.getObjectNode( gModelRes.RID_name);
			String propVal1 = nameObj1.getPropertyValue( gModelRes.RID__Value);
			String sMsrDimName = propVal1 == null ? "" : propVal1;
			String propID1 = dimMsr.getPropertyValue( gModelRes.RID_ID);
			String sMsrDimID = propID1 == null ? "" : propID1;
			for( int rIdx = 0; rIdx < vRegDims.size(); rIdx++)
			{
				MFWNodeObject dimReg = (MFWNodeObject)vRegDims.get( rIdx);
				// A dimension that also appears in the measure list is skipped, so a dimension is
				// never related to itself.
				if( !vMsrDims.contains( dimReg))
				{
	
        	MFWNodeObject nameObj = dimReg.getObjectNode( gModelRes.RID_name);
        	String propVal = nameObj.getPropertyValue( gModelRes.RID__Value);
        	String sRegDimName = propVal == null ? "" : propVal;
        	String propID = dimReg.getPropertyValue( gModelRes.RID_ID);
        	String sRegDimID = propID == null ? "" : propID;
			
					MFWNodeObject pSRObj = objNode.addObjectNode( gModelRes.RID_scopeRelationship);
					StringBuffer sTemp = new StringBuffer( sMsrDimName);
					sTemp.append( " <--> ");
					sTemp.append( sRegDimName);
					String sUsedName = mIDGenerator.generate( pSRObj, sTemp.toString(), true);
					pSRObj.addProperty( gModelRes.RID_name, sUsedName);
					pSRObj.addProperty( gModelRes.RID_leftrefobj, sRegDimID);
					pSRObj.addProperty( gModelRes.RID_leftmincard, "one");
					pSRObj.addProperty( gModelRes.RID_leftmaxcard, "one");
					pSRObj.addProperty( gModelRes.RID_rightrefobj, sMsrDimID);
					pSRObj.addProperty( gModelRes.RID_rightmincard, "many");
					pSRObj.addProperty( gModelRes.RID_rightmaxcard, "many");
				}
			}
		}
	}
	
	/**
	 * Splits the display path by ';' into alternative paths and each path by '\' into folder
	 * names, creating or reusing folders keyed by their cumulative path in mapPath2Objs. For
	 * example "A\B;C" creates \A, \A\B and \C and returns [B, C]. Empty segments are skipped, and
	 * each path must yield a folder.
	 */
	private ArrayList addOrFindFoldersForPath( MFWNodeObject parentObj, String sDisplayPath, ArrayList vObjCaptions, short ridFolder, HashMap mapPath2Objs)
	{
		ArrayList outFolderObjs = new ArrayList();
		ArrayList vPaths = new ArrayList();
		MFWStringHelper.split( sDisplayPath, ";", vPaths);	//paths of possible multiple parent paths for some dimensions
		for( int pIdx = 0; pIdx < vPaths.size(); pIdx++)
		{
			MFWNodeObject folderParent = parentObj;
			ArrayList vFolders = new ArrayList();
			MFWStringHelper.split( (String)vPaths.get( pIdx), "\\", vFolders);
			StringBuffer sPartialPath = new StringBuffer( "");
			MFWNodeObject pInnermostFolder = null;
			for( int fIdx = 0; fIdx < vFolders.size(); fIdx++)
			{
				//register the folder object in the map
				String sFolderName = (String)vFolders.get( fIdx);
				if( sFolderName.length() != 0)
				{
					sPartialPath.append( "\\");
					sPartialPath.append( sFolderName);
					pInnermostFolder = (MFWNodeObject)mapPath2Objs.get( sPartialPath.toString());
					if( pInnermostFolder == null)
					{
						// New folder names are made unique against vObjCaptions, but the map key
						// keeps the original path text.
						sFolderName = MFWStringHelper.makeUnique( (String)vFolders.get( fIdx), vObjCaptions, false);
						MFWNodeObject folderObj = folderParent.addObjectNode( ridFolder);
						genObjectProperties( sFolderName, "", "", folderObj);						
						mapPath2Objs.put( sPartialPath.toString(), folderObj);
						pInnermostFolder = folderObj;
					}
					folderParent = pInnermostFolder;
				}
			}//for( fIdx...)
			MFWException.ASSERT( pInnermostFolder != null, "A valid folder parent must have been added");
			outFolderObjs.add( pInnermostFolder);
		}//for( pIdx...)
		MFWException.ASSERT( outFolderObjs.size() > 0, "At least one folder must exist for the given display path");
		return outFolderObjs;
	}

	/**
	 * Adds a property set to its schema default. The code calls getDefaultBooleanValue for data
	 * type 4, getDefaultEnumValue for 2 and getDefaultValue otherwise, and asserts that the name
	 * refers to a property.
	 */
	private void addPropertyWithDefaultValue( MFWNodeObject objNode, short ridPropName)
	{
		MFWInfoObject objInfo  = objNode.getObjectInfo();
		MFWInfo childInfo  = objInfo.findChildInfo( ridPropName);
		MFWException.ASSERT( childInfo != null && childInfo.getNodeType() == MFWInfo.NODE_TYPE_PROPERTY, "must be a property");
		
		MFWInfoProperty propInfo = (MFWInfoProperty)(Object)childInfo;
		switch( propInfo.getDataType())
		{			
			case 4:    objNode.addProperty( ridPropName, propInfo.getDefaultBooleanValue()); break;
			case 2:    objNode.addProperty( ridPropName, propInfo.getDefaultEnumValue()); break;
			default:   objNode.addProperty( ridPropName, propInfo.getDefaultValue()); break;
		}
	}
	
	/**
	 * Collects dimension group names that equal their dimension's caption; populateDimensions
	 * checks folder names against this list before it creates folders.
	 */
	private void collectConflictingFolderNames( MFWMetadataXQEResponse respDimensions, ArrayList vConflictingName)
	{
		MFWMetadataXQEResponseEntity anEntity = respDimensions.getFirstEntity();
		while( anEntity != null)
		{
			String sDimGroupName = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Dimension_Group_Name);	//path usually is a single folder(group) name
			//there will be conflict if a localized dim group name is exactly the same as its corresponding dimension caption
			String sDimCaption = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Caption);			//there is only one dimension caption
			//build a list of dimension folder names conflicting with the dimension names
			if( sDimGroupName != null && sDimGroupName.length()>0 && sDimGroupName.equals( sDimCaption) )
				vConflictingName.add( sDimGroupName);
			anEntity = respDimensions.getNextEntity();
		}
	}
	
	/**
	 * Appends every entity's caption to vCaptions in response order; null captions are appended as
	 * well.
	 */
	private void collectObjectCaptions( MFWMetadataXQEResponse respObjects, ArrayList vCaptions)
	{
		MFWMetadataXQEResponseEntity anEntity = respObjects.getFirstEntity();
		while( anEntity != null)
		{
			String sDimCaption = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Caption);			//there is only one dimension caption
			//register dimension name
			vCaptions.add( sDimCaption);
			anEntity = respObjects.getNextEntity();
		}
	}

	/**
	 * Gathers data source names from the projects of all clusters linked to the gateway cluster
	 * (none when there is no gateway cluster) and makes sCmDataSrcName unique against them.
	 */
	private String makeDatasourceNameUnique(MFWRequestContextUser aContext,String sCmDataSrcName) {
		MFWModelRes gModelRes = MFWModelRes.getInstance();
		ArrayList vDSNames = new ArrayList();
		MFWCluster gwCluster = aContext.getGatewayCluster();
		if( gwCluster != null)
		{
			List vLinkedClusters = gwCluster.getAllLinkedClustersFor( aContext); 
			for (int idx = 0; idx < vLinkedClusters.size(); idx++)
			{
				MFWNodeObject pLinkProjNode = ((MFWCluster)vLinkedClusters.get( idx)).getRootNode().getObjectNode( gModelRes.RID_project);
				List vDatasources = pLinkProjNode.getObjectNodes( gModelRes.RID_dataSource);
				for( int j = 0; j < vDatasources.size(); j++)
				{
					String dsName = ((MFWNodeObject)vDatasources.get( j)).getPropertyValue( gModelRes.RID_name);
					MFWException.ASSERT( dsName != null, "Expecting a valid name property for linked data source");
					vDSNames.add( dsName);
				}
			} 
		}
		return MFWStringHelper.makeUnique( sCmDataSrcName, vDSNames, false);
	}
	
	/**
	 * For each locale, takes the server caption (with sPreCaption in front) and description and
	 * names them through generateSAPBWNames. It appends sPostCaption, rectifies default-hierarchy
	 * level captions and clears the screen tip for measures. The three lists stay in locale order
	 * for genObjectProperty. E.g. prefix "City - " and caption "Population" give "City -
	 * Population".
	 */
	private void generateLocalizedObjectProperties( MFWMetadataXQEResponseEntity anEntity,MFWNodeObject pNodeObj,String sTechnicalName,String sPreCaption,String sPostCaption,boolean bIsForDefaultHierarchy,boolean bIsMeasure)
	{

		//generate localized names for locales from captions and descriptions proposed by server
		ArrayList listCaptions      = new ArrayList();
		ArrayList listDescriptions  = new ArrayList();
		ArrayList listScreentips    = new ArrayList();

		// The locale list is read by index here and again in genObjectProperty, so both must see
		// the same list for the entries to line up.
		for (int idx = 0; idx < mHlprLocale.getAllLocales().size(); idx++)
	   	  {

			String sLocale = (String)mHlprLocale.getAllLocales().get(idx);
			String sCaption      = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Caption,sLocale);
			if(sPreCaption != null) {
				sCaption = sPreCaption + sCaption;
			}
			String sDescription  = anEntity.getPropertyValue( MFWOLAPSchema.OLAPProperty.Description,sLocale);
		  StringBuffer sOutName        = new StringBuffer();
		  StringBuffer sOutDescription = new StringBuffer();
		  StringBuffer sOutScreenTip   = new StringBuffer();
		  			  
		  generateSAPBWNames( sCaption, sDescription, sTechnicalName, sOutName, sOutDescription, sOutScreenTip);		  
		  sCaption = sOutName.toString();
		  if(sPostCaption != null) {
		  	sCaption = sCaption + sPostCaption;
		  }
		  
		  if(bIsForDefaultHierarchy) {
		  	 sCaption = rectifyLevelName(sTechnicalName,sCaption);
		  }
		  
		  if(bIsMeasure) sOutScreenTip.delete(0,sOutScreenTip.length());
		  listCaptions.add( sCaption);
		  listDescriptions.add( sOutDescription.toString());
		  listScreentips.add( sOutScreenTip.toString());
		  
		}
		genObjectProperty( listCaptions,listDescriptions,listScreentips,pNodeObj);		
		
	}
	
	/**
	 * Writes localized names, descriptions and screen tips, one per locale by index, so the three
	 * lists must be at least as long as the locale list. The node's unique name and ID come from
	 * the first locale's caption, and with no locales nothing is generated.
	 */
	private void genObjectProperty( ArrayList sCaptions, ArrayList sDescriptions, ArrayList sScreenTips, MFWNodeObject objNode)
	{
		MFWModelRes gModelRes = MFWModelRes.getInstance();
	  //name properties
		ArrayList sLocales = mHlprLocale.getAllLocales(); 
		for (int idx = 0; idx < sLocales.size(); idx++) {
		  mHlprLocale.addLocalizedProp( objNode, gModelRes.RID_name, (String)sCaptions.get( idx),(String)sLocales.get(idx));
		}

		// generate unique name from first caption title
		if (sLocales.size() > 0) {
				mIDGenerator.generate( objNode,(String)sCaptions.get(0), true);	
		}
					
		// descriptions for all locales
		for (int idx = 0; idx < sLocales.size(); idx++) {
			  mHlprLocale.addLocalizedProp( objNode, gModelRes.RID_description, (String)sDescriptions.get( idx),(String)sLocales.get(idx) );
		}
		
		// screentips for all locales
		for (int idx = 0; idx < sLocales.size(); idx++) {
			 mHlprLocale.addLocalizedProp( objNode, gModelRes.RID_screenTip, (String)sScreenTips.get( idx),(String)sLocales.get(idx) );
		}
	}
}

/*
 * Interns model resource strings into one shared list, so each distinct string gets a short ID
 * equal to its list index and callers can compare IDs instead of strings. Package code fills the
 * list through addResource, which reuses the index of a string already present. It then calls
 * setupCommonRIDs to copy the IDs of a fixed set of names into the public RID_ fields.
 * getResourceID and getResource translate in each direction between string and ID. All state lives
 * in the single instance created when the class is initialized, and destroy empties the list
 * without resetting the RID_ fields.
 */
package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.utilities.MFWException;

import java.util.ArrayList;

/**
 * This class is used to implement a singular point of access for resources
 * common to the client model. Each resource is encoded at runtime by mapping
 * the string onto an array index, so resources can be compared by their
 * index instead of by their string.
 */
public final class MFWModelRes
{
	// Construction and Singleton
	private static MFWModelRes gSingleton = new MFWModelRes();
	/**
	 * Returns the instance built by the static initializer; there is no lazy creation, so every
	 * caller shares the same string list and the same RID_ fields from the moment the class is
	 * loaded.
	 */
	public static MFWModelRes getInstance()
	{
		// The field is private and the private constructor runs only from the static initializer,
		// so this returns the same object on every call.
		return gSingleton;
	}
	
	// Members
	private ArrayList<String> mResources = new ArrayList<String>(MODEL_RES_COUNT);

	/**
	 * Equals what getResourceID returns for a string not in the list, since indexOf yields -1 and
	 * the cast to short keeps it at -1. Every RID_ field starts at this value and keeps it if its
	 * name is never added.
	 */
	public static final short UNKNOWN_RESOURCE_ID = -1;
	/**
	 * Used only as the starting capacity of mResources; the list still grows past it when more
	 * strings are added, so it does not limit how many IDs can exist.
	 */
	public static final short MODEL_RES_COUNT = 401;
	
// Resource IDs of common names, resolved by setupCommonRIDs
public short RID__Value = UNKNOWN_RESOURCE_ID, RID_aggregateRule=UNKNOWN_RESOURCE_ID,
RID_aggregationRule=UNKNOWN_RESOURCE_ID, RID_aliasTableMapRef=UNKNOWN_RESOURCE_ID,
RID_application=UNKNOWN_RESOURCE_ID, RID_apply=UNKNOWN_RESOURCE_ID,
RID_applyAggregate=UNKNOWN_RESOURCE_ID, RID_attributes=UNKNOWN_RESOURCE_ID,
RID_autoSummary=UNKNOWN_RESOURCE_ID, RID_balanced=UNKNOWN_RESOURCE_ID,
RID_basedOn=UNKNOWN_RESOURCE_ID, RID_calcType=UNKNOWN_RESOURCE_ID,
RID_calculatedMeasureSolveOrder=UNKNOWN_RESOURCE_ID,
RID_calculatedMember=UNKNOWN_RESOURCE_ID, RID_calculation=UNKNOWN_RESOURCE_ID,
RID_canGroup=UNKNOWN_RESOURCE_ID, RID_canonicalName=UNKNOWN_RESOURCE_ID,
RID_cardinality=UNKNOWN_RESOURCE_ID, RID_catalog=UNKNOWN_RESOURCE_ID,
RID_cmDataSource=UNKNOWN_RESOURCE_ID, RID_cmSearchPath=UNKNOWN_RESOURCE_ID,
RID_collationSequenceLevel=UNKNOWN_RESOURCE_ID,
RID_collationSequenceName=UNKNOWN_RESOURCE_ID,
RID_columnDependency=UNKNOWN_RESOURCE_ID,
RID_columnDependencyKeyRef=UNKNOWN_RESOURCE_ID,
RID_columnDependencyOperator=UNKNOWN_RESOURCE_ID,
RID_columnDependencyRef=UNKNOWN_RESOURCE_ID, RID_comment=UNKNOWN_RESOURCE_ID,
RID_connectionString=UNKNOWN_RESOURCE_ID, RID_cube=UNKNOWN_RESOURCE_ID,
RID_cubeCreatedOn=UNKNOWN_RESOURCE_ID, RID_cubeCurrentPeriod=UNKNOWN_RESOURCE_ID,
RID_cubeDataUpdatedOn=UNKNOWN_RESOURCE_ID, RID_cubeDefaultMeasure=UNKNOWN_RESOURCE_ID,
RID_cubeDescription=UNKNOWN_RESOURCE_ID, RID_cubeIsOptimized=UNKNOWN_RESOURCE_ID,
RID_cubePath=UNKNOWN_RESOURCE_ID, RID_cubeSchemaUpdatedOn=UNKNOWN_RESOURCE_ID,
RID_currency=UNKNOWN_RESOURCE_ID, RID_dataSourceRef=UNKNOWN_RESOURCE_ID,
RID_dataSource=UNKNOWN_RESOURCE_ID, RID_datasources=UNKNOWN_RESOURCE_ID,
RID_datatype=UNKNOWN_RESOURCE_ID, RID_defaultHierarchy=UNKNOWN_RESOURCE_ID,
RID_defaultLocale=UNKNOWN_RESOURCE_ID, RID_defaultValue=UNKNOWN_RESOURCE_ID,
RID_definitionType=UNKNOWN_RESOURCE_ID, RID_description=UNKNOWN_RESOURCE_ID,
RID_detail=UNKNOWN_RESOURCE_ID, RID_determinant=UNKNOWN_RESOURCE_ID,
RID_dimension=UNKNOWN_RESOURCE_ID, RID_dimensionRef=UNKNOWN_RESOURCE_ID,
RID_dimensions=UNKNOWN_RESOURCE_ID, RID_displayType=UNKNOWN_RESOURCE_ID,
RID_duplicates=UNKNOWN_RESOURCE_ID, RID_excluded=UNKNOWN_RESOURCE_ID,
RID_expression=UNKNOWN_RESOURCE_ID, RID_extendedCalculatedMember=UNKNOWN_RESOURCE_ID,
RID_externalName=UNKNOWN_RESOURCE_ID, RID_externalNumberOfLevels=UNKNOWN_RESOURCE_ID,
RID_externalOrdinal=UNKNOWN_RESOURCE_ID, RID_filter=UNKNOWN_RESOURCE_ID,
RID_filterDefinition=UNKNOWN_RESOURCE_ID,
RID_filterExpression=UNKNOWN_RESOURCE_ID, RID_fjoAdvanced=UNKNOWN_RESOURCE_ID,
RID_folder=UNKNOWN_RESOURCE_ID,
RID_format=UNKNOWN_RESOURCE_ID, RID_freshness=UNKNOWN_RESOURCE_ID,
RID_function=UNKNOWN_RESOURCE_ID, RID_functionId=UNKNOWN_RESOURCE_ID,
RID_functionSet=UNKNOWN_RESOURCE_ID, RID_functionSetID=UNKNOWN_RESOURCE_ID,
RID_generateSQL=UNKNOWN_RESOURCE_ID, RID_guid=UNKNOWN_RESOURCE_ID,
RID_hidden=UNKNOWN_RESOURCE_ID, RID_hierarchyFolder=UNKNOWN_RESOURCE_ID,
RID_hierarchies=UNKNOWN_RESOURCE_ID, RID_hierarchy=UNKNOWN_RESOURCE_ID,
RID_hierarchyNamedSet=UNKNOWN_RESOURCE_ID, RID_identifiesRow=UNKNOWN_RESOURCE_ID,
RID_ID=UNKNOWN_RESOURCE_ID, RID_includeRule=UNKNOWN_RESOURCE_ID,
RID_index=UNKNOWN_RESOURCE_ID, RID_interface=UNKNOWN_RESOURCE_ID,
RID_intrinsic=UNKNOWN_RESOURCE_ID, RID_isCube=UNKNOWN_RESOURCE_ID,
RID_isFromLinkedSource=UNKNOWN_RESOURCE_ID, RID_isHierarchical=UNKNOWN_RESOURCE_ID,
RID_isManual=UNKNOWN_RESOURCE_ID, RID_isRoleBased=UNKNOWN_RESOURCE_ID,
RID_isViewBased=UNKNOWN_RESOURCE_ID, RID_isUnique=UNKNOWN_RESOURCE_ID,
RID_isWideFan=UNKNOWN_RESOURCE_ID, RID_joinFilterType=UNKNOWN_RESOURCE_ID,
RID_key=UNKNOWN_RESOURCE_ID, RID_keyRef=UNKNOWN_RESOURCE_ID,
RID_lastChanged=UNKNOWN_RESOURCE_ID, RID_lastChangedBy=UNKNOWN_RESOURCE_ID,
RID_leftmaxcard=UNKNOWN_RESOURCE_ID, RID_leftmincard=UNKNOWN_RESOURCE_ID,
RID_leftrefobj=UNKNOWN_RESOURCE_ID, RID_level=UNKNOWN_RESOURCE_ID,
RID_levelRef=UNKNOWN_RESOURCE_ID, RID_limitedLocalScope=UNKNOWN_RESOURCE_ID,
RID_locale=UNKNOWN_RESOURCE_ID, RID_measure=UNKNOWN_RESOURCE_ID,
RID_measureFolder=UNKNOWN_RESOURCE_ID, RID_measureScope=UNKNOWN_RESOURCE_ID,
RID_member=UNKNOWN_RESOURCE_ID, RID_membersRollup=UNKNOWN_RESOURCE_ID,
RID_MIMEType=UNKNOWN_RESOURCE_ID, RID_modelDataSecurityObjects=UNKNOWN_RESOURCE_ID,
RID_modelDataViewrefObjects=UNKNOWN_RESOURCE_ID, RID_multiRoot=UNKNOWN_RESOURCE_ID,
RID_naInCalcMemberContext=UNKNOWN_RESOURCE_ID, RID_name=UNKNOWN_RESOURCE_ID,
RID_namespace=UNKNOWN_RESOURCE_ID, RID_nullable=UNKNOWN_RESOURCE_ID,
RID_numberOfRows=UNKNOWN_RESOURCE_ID, RID_onInaccessibleMember=UNKNOWN_RESOURCE_ID,
RID_originalCollationSequenceName=UNKNOWN_RESOURCE_ID,
RID_originalEncodingName=UNKNOWN_RESOURCE_ID,
RID_parameterMap=UNKNOWN_RESOURCE_ID, RID_parameterMapEntry=UNKNOWN_RESOURCE_ID,
RID_parameterMaps=UNKNOWN_RESOURCE_ID, RID_parameterName=UNKNOWN_RESOURCE_ID,
RID_parentChild=UNKNOWN_RESOURCE_ID, RID_postAutoAggregation=UNKNOWN_RESOURCE_ID,
RID_PPDS_CODE=UNKNOWN_RESOURCE_ID, RID_precision=UNKNOWN_RESOURCE_ID,
RID_previewFilter=UNKNOWN_RESOURCE_ID, RID_procParameter=UNKNOWN_RESOURCE_ID,
RID_project=UNKNOWN_RESOURCE_ID, RID_promptCascadeOnRef=UNKNOWN_RESOURCE_ID,
RID_promptDisplayItemRef=UNKNOWN_RESOURCE_ID, RID_promptFilterItemRef=UNKNOWN_RESOURCE_ID,
RID_promptType=UNKNOWN_RESOURCE_ID, RID_promptUseItemRef=UNKNOWN_RESOURCE_ID,
RID_property=UNKNOWN_RESOURCE_ID, RID_qosLevel=UNKNOWN_RESOURCE_ID,
RID_qosOverride=UNKNOWN_RESOURCE_ID, RID_queryItem=UNKNOWN_RESOURCE_ID,
RID_queryItemFolder=UNKNOWN_RESOURCE_ID, RID_queryItemMap=UNKNOWN_RESOURCE_ID,
RID_queryProcessing=UNKNOWN_RESOURCE_ID, RID_querySubject=UNKNOWN_RESOURCE_ID,
RID_querySubjectRefs=UNKNOWN_RESOURCE_ID, RID_querySubjectUsage=UNKNOWN_RESOURCE_ID,
RID_queryType=UNKNOWN_RESOURCE_ID, RID_ragged=UNKNOWN_RESOURCE_ID,
RID_refobj=UNKNOWN_RESOURCE_ID, RID_regularAggregate=UNKNOWN_RESOURCE_ID,
RID_relationship=UNKNOWN_RESOURCE_ID, RID_relationshipRef=UNKNOWN_RESOURCE_ID,
RID_relationshipShortcut=UNKNOWN_RESOURCE_ID, RID_result=UNKNOWN_RESOURCE_ID,
RID_rightmaxcard=UNKNOWN_RESOURCE_ID, RID_rightmincard=UNKNOWN_RESOURCE_ID,
RID_rightrefobj=UNKNOWN_RESOURCE_ID, RID_role=UNKNOWN_RESOURCE_ID,
RID_rollupAggregate=UNKNOWN_RESOURCE_ID, RID_rollupProcessing=UNKNOWN_RESOURCE_ID,
RID_rollupType=UNKNOWN_RESOURCE_ID, RID_rootCaption=UNKNOWN_RESOURCE_ID,
RID_rootMember=UNKNOWN_RESOURCE_ID, RID_rootMemberRollup=UNKNOWN_RESOURCE_ID,
RID_rootMUN=UNKNOWN_RESOURCE_ID, RID_scale=UNKNOWN_RESOURCE_ID,
RID_schema=UNKNOWN_RESOURCE_ID, RID_scope=UNKNOWN_RESOURCE_ID,
RID_scopeRelationship=UNKNOWN_RESOURCE_ID, RID_screenTip=UNKNOWN_RESOURCE_ID,
RID_semiAggregate=UNKNOWN_RESOURCE_ID, RID_securityFilterDefinition=UNKNOWN_RESOURCE_ID,
RID_securityObject=UNKNOWN_RESOURCE_ID, RID_securityView=UNKNOWN_RESOURCE_ID,
RID_securityViews=UNKNOWN_RESOURCE_ID, RID_set=UNKNOWN_RESOURCE_ID,
RID_setOperation=UNKNOWN_RESOURCE_ID, RID_shortcut=UNKNOWN_RESOURCE_ID,
RID_size=UNKNOWN_RESOURCE_ID, RID_slicerMemberSet=UNKNOWN_RESOURCE_ID,
RID_solveOrder=UNKNOWN_RESOURCE_ID, RID_sort=UNKNOWN_RESOURCE_ID,
RID_sortedHierarchy=UNKNOWN_RESOURCE_ID, RID_sortItem=UNKNOWN_RESOURCE_ID,
RID_sortOnRef=UNKNOWN_RESOURCE_ID, RID_sql=UNKNOWN_RESOURCE_ID,
RID_summaryFilter=UNKNOWN_RESOURCE_ID, RID_summaryFilterLevel=UNKNOWN_RESOURCE_ID,
RID_suppression=UNKNOWN_RESOURCE_ID, RID_syntaxTip=UNKNOWN_RESOURCE_ID,
RID_tableType=UNKNOWN_RESOURCE_ID, RID_targetType=UNKNOWN_RESOURCE_ID,
RID_transactionAccessMode=UNKNOWN_RESOURCE_ID,
RID_transactionStatementMode=UNKNOWN_RESOURCE_ID,
RID_nullValueSorting=UNKNOWN_RESOURCE_ID, RID_type=UNKNOWN_RESOURCE_ID,
RID_unTaggedExpression=UNKNOWN_RESOURCE_ID, RID_updateSubject=UNKNOWN_RESOURCE_ID,
RID_usage=UNKNOWN_RESOURCE_ID, RID_use=UNKNOWN_RESOURCE_ID,
RID_useLocalCache=UNKNOWN_RESOURCE_ID, RID_value=UNKNOWN_RESOURCE_ID,
RID_valueRef=UNKNOWN_RESOURCE_ID, RID_viewref=UNKNOWN_RESOURCE_ID,
RID_visible=UNKNOWN_RESOURCE_ID, RID_column=UNKNOWN_RESOURCE_ID,
RID_invocationType=UNKNOWN_RESOURCE_ID, RID_mode=UNKNOWN_RESOURCE_ID,
RID_physicalSource=UNKNOWN_RESOURCE_ID, RID_physicalSources=UNKNOWN_RESOURCE_ID,
RID_procArgument=UNKNOWN_RESOURCE_ID, RID_procResult=UNKNOWN_RESOURCE_ID,
RID_subroutine=UNKNOWN_RESOURCE_ID, RID_table=UNKNOWN_RESOURCE_ID,
RID_appliesTo=UNKNOWN_RESOURCE_ID, RID_physMDExtractFeedback=UNKNOWN_RESOURCE_ID;
///////////////////////////////////////////////////////////////////////////////
	public short getResourceID( String aModelRes )
	{
		// indexOf compares with equals from the front, so the lookup is case-sensitive and takes
		// time linear in the list size, and a null argument matches only a null entry. Because
		// addResource never stores a string twice, the first match is the only match.
		int idx = mResources.indexOf(aModelRes);
		// A missing string gives -1, which is UNKNOWN_RESOURCE_ID. The narrowing cast keeps only
		// the low 16 bits, so indexes come back unchanged only up to 32767; index 32768 would be
		// returned as -32768.
		return (short) idx;
	}
	
	///////////////////////////////////////////////////////////////////////////////
	public String getResource( short aRID )
	{
    	// The ASSERT accepts only IDs from 0 to size()-1. UNKNOWN_RESOURCE_ID (-1) and any ID at
    	// or beyond the current size are rejected here.
    	MFWException.ASSERT(aRID>=0 && aRID<mResources.size(), "Trying to look up an invalid resource ID",Integer.toString(aRID));
        // The short is widened to int for get. With the assert holding, the result is the very
        // string that was passed to addResource when this ID was issued. If the assert does not
        // end the call, get itself throws IndexOutOfBoundsException for a negative or too-large
        // ID.
        String outStr = mResources.get(aRID);
        
        return outStr;
	}
	
	///////////////////////////////////////////////////////////////////////////////
	short addResource( String aModelRes ) // package level access
	{
		// Looks for an existing entry first so that one string always maps to one ID; without this
		// check, adding the same name twice would produce two IDs, and comparing IDs would no
		// longer agree with comparing strings.
		int idx = mResources.indexOf(aModelRes);
		// -1 is indexOf's not-found result, and it is the only case in which the list grows.
		if( idx==-1 )
		{
			// New strings are appended and never inserted, so IDs handed out earlier keep pointing
			// at the same strings. Example: on an empty list, adding "name" gives 0, adding "type"
			// gives 1, and adding "name" again returns 0 without growing the list.
			mResources.add( aModelRes );
			// After the append the new string is the last entry, so its index is the size minus
			// one.
			idx = mResources.size()-1;
		}
		// The same 16-bit cast as in getResourceID applies, so IDs stay distinct only while the
		// list holds at most 32768 entries.
		return (short) idx;
	}

	///////////////////////////////////////////////////////////////////////////////
	void destroy()
	{
		// Only the string list is emptied; the RID_ fields keep the IDs they held, and getResource
		// fails its assert for those IDs until the list is filled again. Refilling the list and
		// then calling setupCommonRIDs again brings the fields back in line with the new indexes,
		// even if the strings were added in a different order.
		mResources.clear();
	}
	
	///////////////////////////////////////////////////////////////////////////////
	private MFWModelRes()
	{
		// Assigned before MFW.getInstance() runs, so if that call reaches getInstance() on this
		// class while the static initializer is still in progress, it gets this object instead of
		// null. The static field assignment that completes afterwards stores the same object.
		gSingleton = this;
		// mResources already exists at this point, because instance field initializers run before
		// the constructor body.
		MFW.getInstance(); // touch MFW instance to ensure that the MFW instance has created itself.
	}
	
	///////////////////////////////////////////////////////////////////////////////
	void setupCommonRIDs() // looks up the IDs of the common resources
	{
		// Each assignment uses getResourceID rather than addResource, so this method adds nothing
		// to the list. A name that was never passed to addResource leaves its field at
		// UNKNOWN_RESOURCE_ID, and a field that already held an ID is overwritten with -1 if its
		// name is no longer present. The method therefore has to run after the model's strings are
		// loaded. Example: if "__Value" was the first string added, RID__Value becomes 0.
		RID__Value = getResourceID("__Value");
		RID_aggregateRule = getResourceID("aggregateRule");
		RID_aggregationRule = getResourceID("aggregationRule");
		RID_aliasTableMapRef = getResourceID("aliasTableMapRef");
		RID_application = getResourceID("application");
		RID_apply = getResourceID("apply");
		RID_applyAggregate = getResourceID("applyAggregate");
		RID_attributes = getResourceID("attributes");
		RID_autoSummary = getResourceID("autoSummary");
		RID_balanced = getResourceID("balanced");
		RID_basedOn = getResourceID("basedOn");
		RID_calcType = getResourceID("calcType");
		RID_calculatedMember = getResourceID("calculatedMember");
		RID_calculatedMeasureSolveOrder = getResourceID("calculatedMeasureSolveOrder");
		RID_calculation = getResourceID("calculation");
		RID_canGroup = getResourceID("canGroup");
		RID_canonicalName = getResourceID("canonicalName");
		RID_cardinality = getResourceID("cardinality");
		RID_catalog = getResourceID("catalog");
		RID_cmDataSource = getResourceID("cmDataSource");
		RID_cmSearchPath = getResourceID("cmSearchPath");
		RID_collationSequenceLevel = getResourceID("collationSequenceLevel");
		RID_collationSequenceName = getResourceID("collationSequenceName");
		RID_columnDependency = getResourceID("columnDependency");
		RID_columnDependencyKeyRef = getResourceID("columnDependencyKeyRef");
		RID_columnDependencyOperator = getResourceID("columnDependencyOperator");
		RID_columnDependencyRef = getResourceID("columnDependencyRef");
		RID_comment = getResourceID("comment");
		RID_connectionString = getResourceID("connectionString");
		RID_cube = getResourceID("cube");
		RID_cubeCreatedOn = getResourceID("cubeCreatedOn");
		RID_cubeCurrentPeriod = getResourceID("cubeCurrentPeriod");
		RID_cubeDataUpdatedOn = getResourceID("cubeDataUpdatedOn");
		RID_cubeDefaultMeasure = getResourceID("cubeDefaultMeasure");
		RID_cubeDescription = getResourceID("cubeDescription");
		RID_cubeIsOptimized = getResourceID("cubeIsOptimized");
		RID_cubePath = getResourceID("cubePath");
		RID_cubeSchemaUpdatedOn = getResourceID("cubeSchemaUpdatedOn");
		RID_currency = getResourceID("currency");
		RID_dataSourceRef = getResourceID("dataSourceRef");
		RID_dataSource = getResourceID("dataSource");
		// dataSourceRef, dataSource and datasources map to three different IDs, because the lookup
		// matches the whole string and is case-sensitive.
		RID_datasources = getResourceID("datasources");
		RID_datatype = getResourceID("datatype");
		RID_defaultHierarchy = getResourceID("defaultHierarchy");
		RID_defaultLocale = getResourceID("defaultLocale");
		RID_defaultValue = getResourceID("defaultValue");
		RID_definitionType = getResourceID("definitionType");
		RID_description = getResourceID("description");
		RID_detail = getResourceID("detail");
		RID_determinant = getResourceID("determinant");
		RID_dimension = getResourceID("dimension");
		RID_dimensionRef = getResourceID("dimensionRef");
		RID_dimensions = getResourceID("dimensions");
		RID_displayType = getResourceID("displayType");
		RID_duplicates = getResourceID("duplicates");
		RID_excluded = getResourceID("excluded");
		RID_expression = getResourceID("expression");
		RID_extendedCalculatedMember = getResourceID("extendedCalculatedMember");
		RID_externalName = getResourceID("externalName");
		RID_externalNumberOfLevels = getResourceID("externalNumberOfLevels");
		RID_externalOrdinal = getResourceID("externalOrdinal");
		RID_filter = getResourceID("filter");
		RID_filterDefinition = getResourceID("filterDefinition");
		RID_filterExpression = getResourceID("filterExpression");
		RID_folder = getResourceID("folder");
		RID_format = getResourceID("format");
		RID_freshness = getResourceID("freshness");
		RID_function = getResourceID("function");
		RID_functionId = getResourceID("functionId");
		RID_functionSet = getResourceID("functionSet");
		RID_functionSetID = getResourceID("functionSetID");
		RID_generateSQL = getResourceID("generateSQL");
		RID_guid = getResourceID("guid");
		RID_hidden = getResourceID("hidden");
		RID_hierarchyFolder = getResourceID("hierarchyFolder");
		RID_hierarchies = getResourceID("hierarchies");
		RID_hierarchy = getResourceID("hierarchy");
		RID_hierarchyNamedSet = getResourceID("hierarchyNamedSet");
		RID_identifiesRow = getResourceID("identifiesRow");
		// The match is exact, so this field receives the ID of "ID" only, not of "id" or of
		// "guid"; every lookup in this method follows the same rule.
		RID_ID = getResourceID("ID");
		RID_includeRule = getResourceID("includeRule");
		RID_index = getResourceID("index");
		RID_interface = getResourceID("interface");
		RID_intrinsic = getResourceID("intrinsic");
		RID_isFromLinkedSource = getResourceID("isFromLinkedSource");
		RID_isHierarchical = getResourceID("isHierarchical");
		RID_isManual = getResourceID("isManual");
		RID_isRoleBased = getResourceID("isRoleBased");
		RID_isUnique = getResourceID("isUnique");
		RID_isWideFan = getResourceID("isWideFan");
		RID_joinFilterType = getResourceID("joinFilterType");
		RID_key = getResourceID("key");
		RID_keyRef = getResourceID("keyRef");
		RID_lastChanged = getResourceID("lastChanged");
		RID_lastChangedBy = getResourceID("lastChangedBy");
		RID_leftmaxcard = getResourceID("leftmaxcard");
		RID_leftmincard = getResourceID("leftmincard");
		RID_leftrefobj = getResourceID("leftrefobj");
		RID_level = getResourceID("level");
		RID_levelRef = getResourceID("levelRef");
		RID_limitedLocalScope = getResourceID("limitedLocalScope");
		RID_locale = getResourceID("locale");
		RID_measure = getResourceID("measure");
		RID_measureFolder = getResourceID("measureFolder");
		RID_measureScope = getResourceID("measureScope");
		RID_member = getResourceID("member");
		RID_membersRollup = getResourceID("membersRollup");
		RID_MIMEType = getResourceID("MIMEType");
		RID_modelDataSecurityObjects = getResourceID("modelDataSecurityObjects");
		RID_modelDataViewrefObjects = getResourceID("modelDataViewrefObjects");
		RID_multiRoot = getResourceID("multiRoot");
		RID_naInCalcMemberContext = getResourceID("naInCalcMemberContext");
		// Each field receives whatever index its name happened to get when it was added, so the
		// numeric values depend on load order. Code should compare a field with an ID from
		// getResourceID or addResource, not with a fixed number.
		RID_name = getResourceID("name");
		RID_namespace = getResourceID("namespace");
		RID_nullable = getResourceID("nullable");
		RID_numberOfRows = getResourceID("numberOfRows");
		RID_onInaccessibleMember = getResourceID("onInaccessibleMember");
		RID_originalCollationSequenceName = getResourceID("originalCollationSequenceName");
		RID_originalEncodingName = getResourceID("originalEncodingName");
		RID_parameterMap = getResourceID("parameterMap");
		RID_parameterMapEntry = getResourceID("parameterMapEntry");
		RID_parameterMaps = getResourceID("parameterMaps");
		RID_parameterName = getResourceID("parameterName");
		RID_parentChild = getResourceID("parentChild");
		RID_postAutoAggregation = getResourceID("postAutoAggregation");
		RID_PPDS_CODE = getResourceID("PPDS_CODE");
		RID_precision = getResourceID("precision");
		RID_previewFilter = getResourceID("previewFilter");
		RID_procParameter = getResourceID("procParameter");
		RID_project = getResourceID("project");
		RID_promptCascadeOnRef = getResourceID("promptCascadeOnRef");
		RID_promptDisplayItemRef = getResourceID("promptDisplayItemRef");
		RID_promptFilterItemRef = getResourceID("promptFilterItemRef");
		RID_promptType = getResourceID("promptType");
		RID_promptUseItemRef = getResourceID("promptUseItemRef");
		RID_property = getResourceID("property");
		RID_qosLevel = getResourceID("qosLevel");
		RID_qosOverride = getResourceID("qosOverride");
		RID_queryItem = getResourceID("queryItem");
		RID_queryItemFolder = getResourceID("queryItemFolder");
		RID_queryItemMap = getResourceID("queryItemMap");
		RID_queryProcessing = getResourceID("queryProcessing");
		RID_querySubject = getResourceID("querySubject");
		RID_querySubjectRefs = getResourceID("querySubjectRefs");
		RID_querySubjectUsage = getResourceID("querySubjectUsage");
		RID_queryType = getResourceID("queryType");
		RID_ragged = getResourceID("ragged");
		RID_refobj = getResourceID("refobj");
		RID_regularAggregate = getResourceID("regularAggregate");
		RID_relationship = getResourceID("relationship");
		RID_relationshipRef = getResourceID("relationshipRef");
		RID_relationshipShortcut = getResourceID("relationshipShortcut");
		RID_result = getResourceID("result");
		RID_rightmaxcard = getResourceID("rightmaxcard");
		RID_rightmincard = getResourceID("rightmincard");
		RID_rightrefobj = getResourceID("rightrefobj");
		RID_role = getResourceID("role");
		RID_rollupAggregate = getResourceID("rollupAggregate");
		RID_rollupProcessing = getResourceID("rollupProcessing");
		RID_rollupType = getResourceID("rollupType");
		RID_rootCaption = getResourceID("rootCaption");
		RID_rootMember = getResourceID("rootMember");
		RID_rootMemberRollup = getResourceID("rootMemberRollup");
		RID_rootMUN = getResourceID("rootMUN");
		RID_scale = getResourceID("scale");
		RID_schema = getResourceID("schema");
		RID_scope = getResourceID("scope");
		RID_scopeRelationship = getResourceID("scopeRelationship");
		RID_screenTip = getResourceID("screenTip");
		RID_semiAggregate = getResourceID("semiAggregate");
		RID_securityFilterDefinition = getResourceID("securityFilterDefinition");
		RID_securityObject = getResourceID("securityObject");
		RID_securityView = getResourceID("securityView");
		RID_securityViews = getResourceID("securityViews");
		RID_set = getResourceID("set");
		RID_setOperation = getResourceID("setOperation");
		RID_shortcut = getResourceID("shortcut");
		RID_size = getResourceID("size");
		RID_slicerMemberSet = getResourceID("slicerMemberSet");
		RID_solveOrder = getResourceID("solveOrder");
		RID_sort = getResourceID("sort");
		RID_sortedHierarchy = getResourceID("sortedHierarchy");
		RID_sortItem = getResourceID("sortItem");
		RID_sortOnRef = getResourceID("sortOnRef");
		RID_sql = getResourceID("sql");
		RID_summaryFilter = getResourceID("summaryFilter");
		RID_summaryFilterLevel = getResourceID("summaryFilterLevel");
		RID_suppression = getResourceID("suppression");
		RID_syntaxTip = getResourceID("syntaxTip");
		RID_tableType = getResourceID("tableType");
		RID_targetType = getResourceID("targetType");
		RID_transactionAccessMode = getResourceID("transactionAccessMode");
		RID_transactionStatementMode = getResourceID("transactionStatementMode");
		RID_nullValueSorting = getResourceID("nullValueSorting");
		RID_type = getResourceID("type");
		RID_unTaggedExpression = getResourceID("unTaggedExpression");
		RID_updateSubject = getResourceID("updateSubject");
		RID_usage = getResourceID("usage");
		RID_use = getResourceID("use");
		RID_useLocalCache = getResourceID("useLocalCache");
		RID_value = getResourceID("value");
		RID_valueRef = getResourceID("valueRef");
		RID_viewref = getResourceID("viewref");
		RID_visible = getResourceID("visible");
		RID_column = getResourceID("column");
		RID_invocationType = getResourceID("invocationType");
		RID_mode = getResourceID("mode");
		RID_physicalSource = getResourceID("physicalSource");
		RID_physicalSources = getResourceID("physicalSources");
		RID_procArgument = getResourceID("procArgument");
		RID_procResult = getResourceID("procResult");
		RID_subroutine = getResourceID("subroutine");
		RID_table = getResourceID("table");
		RID_appliesTo = getResourceID("appliesTo");
		RID_physMDExtractFeedback = getResourceID("physMDExtractFeedback");
		// These three lookups are placed apart from the declaration order. That has no effect,
		// because each assignment reads the list independently of the others. A declared RID_
		// field only gets an ID if it has a lookup here; without one it stays at
		// UNKNOWN_RESOURCE_ID.
		RID_isViewBased = getResourceID("isViewBased");
		RID_fjoAdvanced = getResourceID("fjoAdvanced");
		// isCube and cube get separate IDs even though one name contains the other, because
		// indexOf matches whole strings rather than prefixes.
		RID_isCube = getResourceID("isCube");
	}
	
}

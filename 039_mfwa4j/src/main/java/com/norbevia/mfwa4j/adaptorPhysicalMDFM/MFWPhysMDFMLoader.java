/*
 * Builds physical metadata under the physical-sources node from a project model's data sources,
 * query subjects and update subjects. The nesting is physical source, then catalog, then schema,
 * then table/column or subroutine nodes. Callers construct it, call extractMetadata, then destroy.
 * extractMetadata first maps each qualifying data-source ID to a schema node in
 * mDataSrcRef2Schema, the state shared by both later phases. Tables are then loaded from query
 * subjects that pass several checks, but only when the governor allows it and the request is not
 * describeDataSourceQuery; subroutines are always loaded. Within each schema, subjects with the
 * same name are grouped by NameObjects and only consistent groups are loaded, with feedback nodes
 * recording the outcomes.
 */
package com.norbevia.mfwa4j.adaptorPhysicalMDFM;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNode;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.utilities.MFWCrnIDHelper;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities.FmCclDataTypes;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MFWPhysMDFMLoader {
	/**
	 * Reason codes that addExtractFeedback stores as the type property of each feedback node; 1
	 * marks a loaded table or subroutine and 2 to 5 mark why a query subject was not loaded as a
	 * table.
	 */
	private static final int Extract_Success = 1;
	private static final int Extract_Failure_notDbQuerySubject = 2;
	private static final int Extract_Failure_sqlNotSelectAll = 3;
	private static final int Extract_Failure_incorrectTableType = 4;
	private static final int Extract_Failure_duplicateInconsistentQuerySubjects = 5;
	
	// default used when comparing precision and scale that may be unset
	private static String DEFAULT_VALUE_ZERO = "0";
	
    /**
     * Null-aware comparison: each null operand is first replaced by sDefValue when one is given,
     * then the strings are equal if both are non-null and equal, or both are still null. Example:
     * (null, "0", "0") gives true, (null, "0", null) gives false, (null, null, null) gives true.
     */
    static boolean areEqual(final String s1, final String s2, final String sDefValue) {
        String theS1 = s1, theS2 = s2;
        if(theS1 == null && sDefValue != null)
            theS1 = sDefValue;

        if(theS2 == null && sDefValue != null)
            theS2 = sDefValue;

        if(theS1 != null && theS2!=null)
            return theS1.equals(theS2);
        else if(theS1 == null && theS2 == null)
            return true;

        return false;
    }
	
	/**
	 * Shared resource-ID table used for every property and node-type lookup below.
	 */
	private static MFWModelRes gModelRes = MFWModelRes.getInstance();

	/**
	 * With flags i, m and s the match is case-insensitive and the trailing .* also spans newlines;
	 * matches() must cover the whole SQL text, so leading whitespace and the sql tag are part of
	 * each pattern.
	 */
	private static final Pattern gPatternSELECTALL1 = Pattern.compile("(?ims)\\s*<sql.*?>\\s*SELECT\\s*<column>\\s*\\*\\s*</column>\\s*FROM\\s*<table>.*");
    private static final Pattern gPatternSELECTALL2 = Pattern.compile("(?ims)\\s*<sql.*?>\\s*SELECT\\s*\\*\\s*FROM\\s*.*");
	
    /**
     * Accepts the SQL if either the tagged form (star wrapped in a column tag, followed by a table
     * tag) or the plain "SELECT * FROM" form matches; the second pattern is only tried when the
     * first fails.
     */
    private static boolean isSelectAllSql(final MFWNodeObject objQSubj)
    {
        final String sSQL = objQSubj.getPropertyValue(gModelRes.RID_sql);
        
        final Matcher myMatcher1 = gPatternSELECTALL1.matcher(sSQL);
        boolean bUsingSelectALL = myMatcher1.matches();
        if(!bUsingSelectALL)
        {
            final Matcher myMatcher2 = gPatternSELECTALL2.matcher(sSQL);
            bUsingSelectALL = myMatcher2.matches();
        }
    	return bUsingSelectALL;
    }
    
	/**
	 * The first subject seen under a name, plus a flag that stays true only while every later
	 * same-named subject matched it.
	 */
	private static class ConsistentSubj {
		
		MFWNodeObject mBaseSubj;
		boolean mIsConsistent;
		ConsistentSubj(MFWNodeObject anObj)
		{
			mBaseSubj = anObj;
			mIsConsistent = true;
		}
	}
    
	/**
	 * Per-schema grouping of subjects by name; the LinkedHashMap keeps first-seen order, so
	 * loading and feedback follow the order in which subjects were tracked.
	 */
	private class NameObjects {
		
		LinkedHashMap<String , ConsistentSubj> mName2Objects;
		// <name, consistent query subject>
		NameObjects()
		{
			mName2Objects = new LinkedHashMap<String, ConsistentSubj>(100);
		}
		
		/**
		 * The first subject with a name becomes the base and later ones are compared only against
		 * it; once the flag turns false no further comparisons run, and duplicates never add a
		 * second entry.
		 */
		void trackObject(final MFWNodeObject inQSubj, final String sName)
		{
			final ConsistentSubj consQSubj = mName2Objects.get(sName);
			if(consQSubj == null)
			{
				mName2Objects.put(sName, new ConsistentSubj(inQSubj));
			}
			else if(consQSubj.mIsConsistent)
			{
				consQSubj.mIsConsistent = areConsistent(consQSubj.mBaseSubj, inQSubj);
			}
		}

        /**
         * Collects query items of both subjects recursively through folders and compares them
         * pairwise by position. A count mismatch fails at once; otherwise each pair must agree on
         * external name, datatype enum, size, precision and scale. Only precision and scale
         * default to "0", so precision null against "0" passes while size null against "0" fails.
         * The same items in a different order count as inconsistent.
         */
        private boolean areConsistent(final MFWNodeObject baseObj, final MFWNodeObject targetObj)
        {
            final ArrayList<MFWNodeObject> sourceQItems = new ArrayList<MFWNodeObject>(20);
            baseObj.findObjectNodesRecursively(gModelRes.RID_queryItem, gModelRes.RID_queryItemFolder, (short)-1, null, false, sourceQItems);
            
            final ArrayList<MFWNodeObject> targetQItems = new ArrayList<MFWNodeObject>(20);
            targetObj.findObjectNodesRecursively(gModelRes.RID_queryItem, gModelRes.RID_queryItemFolder, (short)-1, null, false, targetQItems);
            
            if(sourceQItems.size() != targetQItems.size()) return false;
            
            for(int idx=0; idx<sourceQItems.size(); ++idx)
            {
                final MFWNodeObject qItem1 = sourceQItems.get(idx);
                final MFWNodeObject qItem2 = targetQItems.get(idx);
                        
                if(!areEqual(qItem1.getPropertyValue(gModelRes.RID_externalName), qItem2.getPropertyValue(gModelRes.RID_externalName), null))
                {
                    return false;
                }
                //compare the datatypes
                if (qItem1.getEnumPropertyValue(gModelRes.RID_datatype)
                        != qItem2.getEnumPropertyValue(gModelRes.RID_datatype))
                {
                    return false;
                }
                //compare the sizes
                if (!areEqual(qItem1.getPropertyValue(gModelRes.RID_size),qItem2.getPropertyValue(gModelRes.RID_size),null))
                {
                    return false;
                }
                
                if (!areEqual(qItem1.getPropertyValue(gModelRes.RID_externalName),qItem2.getPropertyValue(gModelRes.RID_externalName),null))
                {
                    return false;
                }
                
                if (!areEqual(qItem1.getPropertyValue(gModelRes.RID_precision),qItem2.getPropertyValue(gModelRes.RID_precision),DEFAULT_VALUE_ZERO))
                {
                	return false;
                }
                if (!areEqual(qItem1.getPropertyValue(gModelRes.RID_scale),qItem2.getPropertyValue(gModelRes.RID_scale),DEFAULT_VALUE_ZERO))
                {
                	return false;
                }
            }
            
            return true;
        }
	}
	
	private MFWPhysMDIDGenerator mIDGenerator = null;
	private MFWNodeObject mFmProjectNode = null;
	private String mDefaultLocale = null;
	private MFWNodeObject mObjPhysSources = null;
	/**
	 * Data-source ID to schema node; several IDs can share one schema node when they resolve to
	 * the same key in collectModelDataSources.
	 */
	private LinkedHashMap<String, MFWNodeObject> mDataSrcRef2Schema = null;

	// reference to user context
	private MFWRequestContextUser   mUserContext;
	
	MFWPhysMDFMLoader(final MFWPhysMDIDGenerator anIDGenerator, 
					 final MFWNodeObject objPhysSources, 
					 final MFWNodeObject fmProjectNode,
					 final MFWRequestContextUser aContext)
	{
		mIDGenerator = anIDGenerator;
		mObjPhysSources = objPhysSources;
		mFmProjectNode = fmProjectNode;
		mDataSrcRef2Schema = new LinkedHashMap<String,MFWNodeObject>();
		// Read once here; getObjectName uses it to pick the localized name of each subject.
		mDefaultLocale = mFmProjectNode.getPropertyValue(gModelRes.RID_defaultLocale);	

		mUserContext = aContext;
	}
	
	/**
	 * Drops the node references and clears the map; extractMetadata must not run afterwards
	 * because mFmProjectNode is then null.
	 */
	void destroy()
	{
		mObjPhysSources = null;
		mFmProjectNode = null;
		mDataSrcRef2Schema.clear();
	}

	/**
	 * Order matters: the governor is read and data sources are collected before either phase,
	 * since both phases find their schema through mDataSrcRef2Schema.
	 */
	void extractMetadata()
	{
		final boolean bAllowMetadataCallback = checkMetadataCallbackGovernor();
		
		collectModelDataSources();
		
		final ArrayList<MFWNodeObject> vQuerySubjs = new ArrayList<MFWNodeObject>(100);
		// The same list of indexed objects feeds both the table phase and the stored-procedure
		// part of the subroutine phase.
		mFmProjectNode.getCluster().getIndexManager().lookupObjectsByType((short)238, vQuerySubjs);
		
		// Table extraction is skipped when the governor entry is "false" or the request is
		// describeDataSourceQuery; subroutine extraction below runs in every case.
		if(bAllowMetadataCallback && !isDescribeDatasourceQueryOrValidateFromFM(mUserContext))
		{
			extractTableMetadata(vQuerySubjs);
		}
		
		extractSubRoutineMetadata(vQuerySubjs);
	}

	// true when the current request is a describeDataSourceQuery operation
	private boolean isDescribeDatasourceQueryOrValidateFromFM(final MFWRequestContextUser userContext) {
		// Returns true only when the context, an ExecutionEnvironment and its request environment
		// are all present and the operation name equals "describeDataSourceQuery"; any missing
		// link gives false.
		if (userContext != null && 
			userContext.getXQEExecutionEnvironment() != null &&
			userContext.getXQEExecutionEnvironment() instanceof ExecutionEnvironment)
		{
			  ExecutionEnvironment exeEnv = null;
			  exeEnv = (ExecutionEnvironment)userContext.getXQEExecutionEnvironment();
			  if (exeEnv != null && exeEnv.getRequestEnvironment() != null) {
				  if ("describeDataSourceQuery".equals(((RequestEnvironment)(Object)exeEnv.getRequestEnvironment()).getOperationName())) {
					  return true;
				  }
			  }
		}
		return false;

	}

	/**
	 * Keeps data sources with a non-empty cmDataSource and query type 0, and keys them as
	 * cmDataSource||catalog||schema with null parts turned into "". Example: two data sources on
	 * "DS1" with catalog null and schema "dbo" both get key "DS1||||dbo", so addSchema runs once
	 * and both IDs map to the same schema node.
	 */
	private void collectModelDataSources()
	{
		final HashMap<String, MFWNodeObject> vUnqiueDataSrc2Schema = new HashMap<String, MFWNodeObject>();
		for(final MFWNode nodeDataSrc : mFmProjectNode.getObjectNodes(gModelRes.RID_dataSource))
		{
			final MFWNodeObject objDataSrc = (MFWNodeObject)nodeDataSrc;
			final String sCmDataSource = objDataSrc.getPropertyValue(gModelRes.RID_cmDataSource);
			if(sCmDataSource == null || sCmDataSource.length() == 0)
			{
				// skip data sources without cm data source
				continue;
			}
			
			
			final int iQueryType = objDataSrc.getEnumPropertyValue(gModelRes.RID_queryType);
			if(iQueryType != 0)
			{
				// only log metadata callback for vanilla SQL queries
				continue;	
			}

			String sCatalog = objDataSrc.getPropertyValue(gModelRes.RID_catalog);
			if(sCatalog == null)
			{
				sCatalog = "";
			}
			String sSchema = objDataSrc.getPropertyValue(gModelRes.RID_schema);				
			if(sSchema == null)
			{
				sSchema = "";
			}
			
			final StringBuilder myKey = new StringBuilder(sCmDataSource);
			myKey.append("||");
			myKey.append(sCatalog);
			myKey.append("||");
			myKey.append(sSchema);
			final String combinedKey = myKey.toString();
			
			MFWNodeObject objSchema = vUnqiueDataSrc2Schema.get(combinedKey);
			if(objSchema == null)
			{
				objSchema = addSchema(sCmDataSource, sCatalog, sSchema);
				vUnqiueDataSrc2Schema.put(combinedKey, objSchema);
			}
			
			final String dataSrcID = objDataSrc.getPropertyValue(gModelRes.RID_ID);
			// The ID is the key later matched against each subject's dataSourceRef, so an empty
			// one could never be matched.
			MFWException.ASSERT((dataSrcID!=null && dataSrcID.length()>0), "Expecting a valid data source ID for data source whose cmDataSource is:", sCmDataSource);
			mDataSrcRef2Schema.put(dataSrcID, objSchema);
		}	
	}
	
	/**
	 * Walks physical source, catalog and schema by name and creates whatever is missing. Once a
	 * level has to be created, every level below it is created fresh without lookup, since a new
	 * node has no children yet. Each lookup asserts at most one match, so existing nodes are
	 * reused rather than duplicated.
	 */
	private MFWNodeObject addSchema(final String aCMDataSrc, final String aCatalog, final String aSchema)
	{
		MFWNodeObject objSchema=null;
		final ArrayList<MFWNodeObject> vOutValues = new ArrayList<MFWNodeObject>(2);
		mObjPhysSources.findObjectNodes(gModelRes.RID_physicalSource, gModelRes.RID_name, aCMDataSrc, vOutValues);
		MFWException.ASSERT((vOutValues.size() <= 1), "Expecting at most one physical source node corresponding to cmDataSource", aCMDataSrc);
		
		MFWNodeObject objPhysSrc = null;
		if(vOutValues.size() == 0)
		{
			objPhysSrc = addObject(mObjPhysSources, gModelRes.RID_physicalSource, aCMDataSrc, true);
			final MFWNodeObject objCatalog = addObject(objPhysSrc, gModelRes.RID_catalog, aCatalog, true);
			objSchema = addObject(objCatalog, gModelRes.RID_schema, aSchema, true);
			return objSchema;
		}
		else
		{
			objPhysSrc = vOutValues.get(0);
		}
		
		vOutValues.clear();
		objPhysSrc.findObjectNodes(gModelRes.RID_catalog, gModelRes.RID_name, aCatalog, vOutValues);
		MFWException.ASSERT((vOutValues.size() <= 1), "Expecting at most one catalog node corresponding to catalog", aCatalog);
		
		MFWNodeObject objCatalog = null;
		if(vOutValues.size() == 0)
		{
			objCatalog = addObject(objPhysSrc, gModelRes.RID_catalog, aCatalog, true);
			objSchema = addObject(objCatalog, gModelRes.RID_schema, aSchema, true);
			return objSchema;
		}
		else
		{
			objCatalog = vOutValues.get(0);
		}
		
		
		vOutValues.clear();
		objCatalog.findObjectNodes(gModelRes.RID_schema, gModelRes.RID_name, aSchema, vOutValues);
		MFWException.ASSERT((vOutValues.size() <= 1), "Expecting at most one schema node corresponding to schema", aSchema);
		
		if(vOutValues.size() == 0)
		{
			objSchema = addObject(objCatalog, gModelRes.RID_schema, aSchema, true);
		}
		else
		{
			objSchema = vOutValues.get(0);
		}
		
		return objSchema;
	}
		
	/**
	 * Creates the child and sets its name; when bGenerateID is set the ID generator assigns an ID
	 * derived from that name. Procedure arguments and subroutine result columns pass false.
	 */
	private MFWNodeObject addObject(final MFWNodeObject objParent, final short ridChild, final String name, final boolean bGenerateID)
	{
		final MFWNodeObject newObj = objParent.addObjectNode(ridChild);
		newObj.addProperty(gModelRes.RID_name, name);
		
		if(bGenerateID)
		{
			mIDGenerator.generate(newObj, name);
		}
		return newObj;
	}
	
	/**
	 * Follows the first parameterMaps node, then the map named "_governor", then the entry keyed
	 * "useMetadataCallback". Any missing level gives true, and only the exact, case-sensitive
	 * value "false" gives false; "FALSE" or a null value still allows the callback.
	 */
	private boolean checkMetadataCallbackGovernor()
	{
		boolean outValue = true;
		
		List<MFWNode> listParamMaps = mFmProjectNode.getObjectNodes(gModelRes.RID_parameterMaps);
		if (listParamMaps.size() == 0)
		{
			return outValue;
		}
		MFWNodeObject objParamMaps = (MFWNodeObject)listParamMaps.get(0);
		
		ArrayList<MFWNodeObject> vFoundObjs = new ArrayList<MFWNodeObject>();
		objParamMaps.findObjectNodes(gModelRes.RID_parameterMap, gModelRes.RID_name, "_governor", vFoundObjs);
		
		if (vFoundObjs.size() == 0)
		{
			return outValue;
		}
		MFWNodeObject objGovMap = vFoundObjs.get(0);
		
		vFoundObjs.clear();
		objGovMap.findObjectNodes(gModelRes.RID_parameterMapEntry, gModelRes.RID_key, "useMetadataCallback", vFoundObjs);
		if (vFoundObjs.size() == 0)
		{
			return outValue;
		}
		MFWNodeObject govEntry = vFoundObjs.get(0);
		
		outValue = !"false".equals(govEntry.getPropertyValue(gModelRes.RID_value));
		
		return outValue;
	}
	/**
	 * Uses the _Value of the first name child whose locale equals the default locale, else falls
	 * back to the ID; the result can be null, and callers skip such subjects.
	 */
	private String getObjectName(final MFWNodeObject objNode)
	{
		final List<MFWNodeObject> vNames = new ArrayList<MFWNodeObject>(1);
		objNode.findObjectNodes(gModelRes.RID_name, gModelRes.RID_locale, mDefaultLocale, vNames);
		if(vNames.size() > 0)
		{
			return vNames.get(0).getPropertyValue(gModelRes.RID__Value);
		}
		else
		{
			return objNode.getPropertyValue(gModelRes.RID_ID);
		}
	}
		
	/**
	 * Pre-seeds a NameObjects for every schema so the lookup when tracking never returns null. A
	 * subject is skipped silently when it has no schema or no name. It gets failure feedback when
	 * its definition type is not 1, its table type is not 1 or 2, or its SQL is not a select-all,
	 * checked in that order. Tracked groups are then loaded with success feedback or reported as
	 * inconsistent duplicates, one feedback per name group rather than per subject.
	 */
	private void extractTableMetadata(ArrayList<MFWNodeObject> vQuerySubjs)
	{
		final LinkedHashMap<MFWNodeObject, NameObjects> mapSchema2QuerySubjs = new LinkedHashMap<MFWNodeObject,NameObjects>(mDataSrcRef2Schema.size());

		for(final MFWNodeObject aSchema : mDataSrcRef2Schema.values())
        {
            mapSchema2QuerySubjs.put(aSchema, new NameObjects());
        }
		
		
		for(final MFWNodeObject objQS : vQuerySubjs)
		{
			final String sDataSrcRef = objQS.getPropertyValue(gModelRes.RID_dataSourceRef);
			// A null reference would otherwise be looked up directly; guarding it keeps such
			// subjects on the silent-skip path.
			final MFWNodeObject objSchema = sDataSrcRef!=null?mDataSrcRef2Schema.get(sDataSrcRef):null;
			if(objSchema == null)
			{
				// query subject does not have an equivalent schema node
				// the db source may have no cmDataSource
				continue;
			}
			
			int iDefType = objQS.getEnumPropertyValue(gModelRes.RID_definitionType);
			if(iDefType != 1)
			{
				addExtractFeedback(Extract_Failure_notDbQuerySubject, objSchema, objQS);
				continue;
			}
			
			int iTableType = objQS.getEnumPropertyValue(gModelRes.RID_tableType);
			if(iTableType != 1 && iTableType != 2)
			{
				addExtractFeedback(Extract_Failure_incorrectTableType, objSchema, objQS);
				continue;
			}
			
			if(!isSelectAllSql(objQS))
			{
				addExtractFeedback(Extract_Failure_sqlNotSelectAll, objSchema, objQS);
				continue;
			}
			
			final String sName = getObjectName(objQS);
			if(sName == null)
			{
				// extract failed
				continue;
			}
			
			// Grouping by name here is what makes same-named subjects in one schema load as a
			// single table.
			mapSchema2QuerySubjs.get(objSchema).trackObject(objQS, sName);
		}
				
		final Iterator<Map.Entry<MFWNodeObject,NameObjects>> itrSchema = mapSchema2QuerySubjs.entrySet().iterator();
		
		while(itrSchema.hasNext())
		{	
			final Map.Entry<MFWNodeObject,NameObjects> entry1 = itrSchema.next();
	        final MFWNodeObject objSchema = entry1.getKey();
	        final NameObjects namedObjects = entry1.getValue();
			
	        for(Map.Entry<String,ConsistentSubj> entry2: namedObjects.mName2Objects.entrySet()){
	        	final String qSubjName = entry2.getKey();
	        	final ConsistentSubj qSubjConst = entry2.getValue();	
	        	
	        	if(qSubjConst.mIsConsistent)
				{
					loadTable(objSchema, qSubjName, qSubjConst.mBaseSubj);
					
					addExtractFeedback(Extract_Success, objSchema, qSubjConst.mBaseSubj);
				}
				else
				{
					// Feedback is attached to the base subject only; the later subjects that broke
					// consistency get no node of their own.
					addExtractFeedback(Extract_Failure_duplicateInconsistentQuerySubjects, objSchema, qSubjConst.mBaseSubj);
				}
	        }
		}
		
	}
	
	/**
	 * Feedback nodes go directly under the physical-sources root; appliesTo is the schema ID
	 * extended with the subject's name, or its ID when getObjectName falls back, and type holds
	 * the reason code.
	 */
	private MFWNodeObject addExtractFeedback(int eReason, MFWNodeObject objSchema, MFWNodeObject objQSubj)
	{
		final MFWNodeObject objFeedback = mObjPhysSources.addObjectNode(gModelRes.RID_physMDExtractFeedback);
		final String anID = MFWCrnIDHelper.addEntryToID(objSchema.getPropertyValue(gModelRes.RID_ID), getObjectName(objQSubj));
		objFeedback.addProperty(gModelRes.RID_appliesTo, anID);
		objFeedback.addProperty(gModelRes.RID_type, eReason);
		
		return objFeedback;
	}
	
	/**
	 * Creates an ID-bearing table named after the subject and copies its table type. numberOfRows
	 * is copied only when non-empty, and each property child is copied as a name/_Value pair.
	 * Columns are then built from the subject's query items with IDs generated.
	 */
	private void loadTable(final MFWNodeObject objSchema, 
						   final String sQSubjName, 
						   final MFWNodeObject objQSubj)
	{
        MFWNodeObject objTable = addObject(objSchema, gModelRes.RID_table, sQSubjName, true);
		objTable.addProperty(gModelRes.RID_type, objQSubj.getPropertyValue(gModelRes.RID_tableType));
		
		final String sNumRows = objQSubj.getPropertyValue(gModelRes.RID_numberOfRows);
		if(sNumRows != null && sNumRows.length()>0)
		{
			objTable.addProperty(gModelRes.RID_numberOfRows, sNumRows);
		}
		
		final List<MFWNode> properties = objQSubj.getObjectNodes(gModelRes.RID_property);
		for(final MFWNode property : properties)
		{
			final MFWNodeObject objProp = (MFWNodeObject)property;
			MFWNodeObject uriObj = objTable.addObjectNode(gModelRes.RID_property);
            uriObj.addProperty(gModelRes.RID_name, objProp.getPropertyValue(gModelRes.RID_name));
            uriObj.addProperty(gModelRes.RID__Value, objProp.getPropertyValue(gModelRes.RID__Value));
		}
		
		loadQueryItems(objTable, objQSubj.getChildNodes(), gModelRes.RID_column, true);
	}
	
	/**
	 * Only query items and query item folders are handled, recursing through folders; any other
	 * child node kind is ignored.
	 */
	private void loadQueryItems(final MFWNodeObject objParent, final List<MFWNode> nodes, final short fmScalarID, final boolean generateId)
	{
		for(final MFWNode node : nodes)
		{
			if(node.getNameRID() == gModelRes.RID_queryItem)
			{
				loadQueryItem(objParent, (MFWNodeObject)node, fmScalarID, generateId);
			}
			else if(node.getNameRID() == gModelRes.RID_queryItemFolder)
			{
				loadQueryItemFolder(objParent, (MFWNodeObject)node, fmScalarID, generateId);
			}
		}
	}
	
	/**
	 * Items without an external name are skipped along with any nested item. The column is named
	 * by the external name.
	 */
	private void loadQueryItem(final MFWNodeObject objParent, final MFWNodeObject qItem, final short objectType, final boolean generateId)
	{
        String sExtName = qItem.getPropertyValue(gModelRes.RID_externalName);
		if(sExtName == null || sExtName.length()==0)
		{
			return;
		}
		
        MFWNodeObject objColumn = addObject(objParent, objectType, sExtName, generateId);
        // Must run before the array check below, because that check reads the datatype set here.
        addScalarAttributes(objColumn, qItem);    
        
        // an array column carries its element item as a nested column
        MFWNodeObject childNode = qItem.getObjectNode(gModelRes.RID_queryItem);
       // For an array column, the nested query item is loaded recursively with the array column as
       // parent, giving a nested column.
       if (objColumn.getPropertyValue(gModelRes.RID_datatype).equals("cclDTypeArray") && childNode != null ) { 
        	loadQueryItem(objColumn, childNode, objectType, generateId);
        }
		
	}
	
	/**
	 * A folder with a datatype becomes a column named from its name child's _Value, carrying only
	 * the converted datatype; its contents then nest under that column. A folder without a
	 * datatype is transparent. Example: folder addr holding street and city gives column addr with
	 * child columns street and city if typed, otherwise street and city directly under the parent.
	 */
	private void loadQueryItemFolder(MFWNodeObject objParent, final MFWNodeObject qItemFolder,  final short objectType, final boolean generateId)
	{
        MFWNodeObject nameObj = qItemFolder.getObjectNode(gModelRes.RID_name);        
		String sExtName = nameObj.getPropertyValue(gModelRes.RID__Value);
		String sFmDataType = qItemFolder.getPropertyValue(gModelRes.RID_datatype);
		if(sFmDataType != null)
		{
		    String sCclDataType = FmCclDataTypes.convertToCCL(sFmDataType);
			MFWNodeObject objColumn = addObject(objParent, objectType, sExtName, generateId);
			objColumn.addProperty(gModelRes.RID_datatype, sCclDataType);
			
			// columns corresponding to folder should be created at the parent level
			// the sub-elements of folder will become children of this folder node
			// so change objParent to point to the above created objColumn
			objParent = objColumn;
		}
		
		loadQueryItems(objParent, qItemFolder.getChildNodes(), objectType, generateId);
	}
	
    /**
     * The converted datatype must exist (asserted). Size, precision and scale are copied only when
     * non-empty, and nullable only when non-empty and not "false", so a "false" value leaves the
     * property absent.
     */
    private void addScalarAttributes(final MFWNodeObject objScalar, final MFWNodeObject objBaseItem)
    {
        String sFmDataType = objBaseItem.getPropertyValue(gModelRes.RID_datatype);
        final String sCclDataType = FmCclDataTypes.convertToCCL(sFmDataType);
        MFWException.ASSERT((sCclDataType!=null), "Missing CCL data type for FM data type:", sFmDataType);
        objScalar.addProperty(gModelRes.RID_datatype, sCclDataType);

        String sSize = objBaseItem.getPropertyValue(gModelRes.RID_size);
        if(sSize != null && sSize.length()>0)
        {
            objScalar.addProperty(gModelRes.RID_size, sSize);
        }
        
        String sPrecs = objBaseItem.getPropertyValue(gModelRes.RID_precision);
        if(sPrecs != null && sPrecs.length()>0)
        {
            objScalar.addProperty(gModelRes.RID_precision, sPrecs);
        }

        String sScale = objBaseItem.getPropertyValue(gModelRes.RID_scale);
        if(sScale != null && sScale.length()>0)
        {
            objScalar.addProperty(gModelRes.RID_scale, sScale);
        }

        String sNullable = objBaseItem.getPropertyValue(gModelRes.RID_nullable);
        if(sNullable != null && sNullable.length()>0 && !sNullable.equals("false"))
        {
            objScalar.addProperty(gModelRes.RID_nullable, sNullable);
        }
    }

	/**
	 * Stored procedures are collected before update subjects into the same per-schema maps. A
	 * procedure and an update subject with the same name in one schema are therefore compared, and
	 * the procedure, tracked first, is the base. Inconsistent groups are dropped with no feedback,
	 * unlike in the table phase.
	 */
	private void extractSubRoutineMetadata(ArrayList<MFWNodeObject> vQuerySubjs)
	{
		final LinkedHashMap<MFWNodeObject, NameObjects> mapSchema2QuerySubjs = new LinkedHashMap<MFWNodeObject,NameObjects>(mDataSrcRef2Schema.size());

		for(final MFWNodeObject aSchema : mDataSrcRef2Schema.values())
        {
            mapSchema2QuerySubjs.put(aSchema, new NameObjects());
        }
		
		collectStoredProcedures(mapSchema2QuerySubjs, vQuerySubjs);
		collectUpdateSubjects(mapSchema2QuerySubjs);
		
		for(Map.Entry<MFWNodeObject,NameObjects> entry1: mapSchema2QuerySubjs.entrySet())
		{
	        final MFWNodeObject objSchema = entry1.getKey();
	        final NameObjects namedObjects = entry1.getValue();
		
	        for(Map.Entry<String,ConsistentSubj> entry2: namedObjects.mName2Objects.entrySet()){
	        	final String qSubjName = entry2.getKey();
	        	final ConsistentSubj qSubjConst = entry2.getValue();
	        	
	        	if(qSubjConst.mIsConsistent)
					{
					    loadSubroutine(objSchema, qSubjName, qSubjConst.mBaseSubj);
						addExtractFeedback(Extract_Success, objSchema, qSubjConst.mBaseSubj);
					}	
	        }
		}
		
	}
	
	/**
	 * Keeps only subjects with definition type 3, a schema, a non-empty canonical name and a
	 * resolvable name; rejected subjects get no feedback.
	 */
	private void collectStoredProcedures(final Map<MFWNodeObject,NameObjects> mapSchema2QuerySubjs, ArrayList<MFWNodeObject> vQuerySubjs)
    {
        for(final MFWNodeObject objQS : vQuerySubjs)
        {
            final int iDefType = objQS.getEnumPropertyValue(gModelRes.RID_definitionType);
            if(iDefType != 3)
            {
                continue;
            }
            
            final String sDataSrcRef = objQS.getPropertyValue(gModelRes.RID_dataSourceRef);
            final MFWNodeObject objSchema = mDataSrcRef2Schema.get(sDataSrcRef);
            if(objSchema == null)
            {
                // query/update subject does not have an equivalent schema node
                // the db source may have no cmDataSource
                continue;
            }

            final String sCanName = objQS.getPropertyValue(gModelRes.RID_canonicalName);
            if(sCanName == null || sCanName.length() ==0)
            {
            	continue;
            }
            
            final String sName = getObjectName(objQS);
            if(sName == null)
            {
                // object invalid
                continue;
            }
            
            mapSchema2QuerySubjs.get(objSchema).trackObject(objQS, sName);
        }
    }

    /**
     * Applies the same filters as collectStoredProcedures to objects of type code 242 from the
     * index, but without any definition-type check.
     */
    private void collectUpdateSubjects(final Map<MFWNodeObject,NameObjects> mapSchema2QuerySubjs)
    {
        final ArrayList<MFWNodeObject> vUpdateSubjs = new ArrayList<MFWNodeObject>(100);
        mFmProjectNode.getCluster().getIndexManager().lookupObjectsByType((short)242, vUpdateSubjs);

        for(final MFWNodeObject objUS : vUpdateSubjs)
        {
            final String sDataSrcRef = objUS.getPropertyValue(gModelRes.RID_dataSourceRef);
            final MFWNodeObject objSchema = mDataSrcRef2Schema.get(sDataSrcRef);
            if(objSchema == null)
            {
                // query/update subject does not have an equivalent schema node
                // the db source may have no cmDataSource
                continue;
            }
            
            final String sCanName = objUS.getPropertyValue(gModelRes.RID_canonicalName);
            if(sCanName == null || sCanName.length()==0)
            {
                // skip subjects without a canonical name
                continue;
            }
            
            final String sName = getObjectName(objUS);
            if(sName == null)
            {
                // object invalid
                continue;
            }
            
            mapSchema2QuerySubjs.get(objSchema).trackObject(objUS, sName);
        }
    }
    
	/**
	 * Both stored procedures and update subjects become subroutines with invocation type
	 * "procedure". The canonical name is non-empty because the collectors filtered on it. Each
	 * procedure parameter becomes an argument without an ID, named by its parameterName property,
	 * and the result columns become procResult nodes, also without IDs.
	 */
	private void loadSubroutine(final MFWNodeObject objSchema, 
							    final String sBaseSubjName, 
                                final MFWNodeObject objBaseSubj)
	{		
        MFWNodeObject objSubroutine = addObject(objSchema, gModelRes.RID_subroutine, sBaseSubjName, true);
		objSubroutine.addProperty(gModelRes.RID_invocationType, "procedure");
		
		final String firstPropValue = objBaseSubj.getPropertyValue(gModelRes.RID_canonicalName);
		objSubroutine.addProperty(gModelRes.RID_canonicalName, firstPropValue);

		final List<MFWNode> procParams = objBaseSubj.getObjectNodes(gModelRes.RID_procParameter);
		
		for(final MFWNode aNode : procParams) 
		{
			final MFWNodeObject objProcParam = (MFWNodeObject)aNode;
			
			// parameterName is resolved through getResourceID by string rather than through a
			// predefined constant.
			final String sParameterName = objProcParam.getPropertyValue(gModelRes.getResourceID("parameterName"));
			final MFWNodeObject objSubProcArg = addObject(objSubroutine, gModelRes.RID_procArgument, sParameterName, false);
			addScalarAttributes(objSubProcArg, objProcParam);
		}
		
		loadQueryItems(objSubroutine, objBaseSubj.getChildNodes(), gModelRes.RID_procResult, false);
	}
}

/*
 * Loads the members of one hierarchy from a relational query into the member cache storage, then
 * primes the levels and adds calculated, relative-time and measure-folder members. execute()
 * drives the load. Parent-child hierarchies are read into key maps and cached one generation at a
 * time, and measure hierarchies only list their members. Other hierarchies stream sorted rows
 * through a Pipe filled by a background fetch task, while insertRow walks each row from the top
 * level down and reuses or creates members. Child lists gathered in memberChildMap and
 * levelChildMap are pushed to storage afterwards, and a cancelled request surfaces as
 * OperationCanceledException from isCancelled.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.ICacheableObject;
import com.norbevia.xqe.cache.util.CacheableNameValueBasedArrayImmutableKeys;
import com.norbevia.xqe.cache.util.ICacheableNameValueBasedContent;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPVirtualCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCacheBase;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCacheEngine;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAttribute;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaObject;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaOrderAttributeRef;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.AbstractSingleLocaleString;
import com.norbevia.xqe.util.DefaultENUSLocaleString;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.Pipe;
import com.norbevia.xqe.util.PipeConsumerEndedException;
import com.norbevia.xqe.util.concurrent.UnboundedThreadPool;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Loads members for a hierarchy in a dimension.
 */
public class ROLAPHierarchyMemberLoader 
{
    /**
     * Prefix for names for dynamically created recursive 
     * level objects (eg. Level 1, Level 2, ...)
     */
	public static final String RECURSIVEHIER_LEVEL_NAME_PREFIX = "Level ";

	// This flag is used to switch from real caching to bulk caching
	//  for production code.
	//  It can also be used to switch to old style caching for debugging
	//  problems with this optimization.
	private static boolean useBulkCaching = true;
	/**
	 * Default flush threshold for the pending bulk map; the static block below may replace
	 * maxBulkListSize with the MAX_BULK_LIST_SIZE system property.
	 */
	private static final int ONE_THOUSAND = 1000;
	/**
	 * When membersToCache reaches this size, insertRow hands all pending members to storage in one
	 * bulkCacheMembers call and clears the map. With the default of 1000, the 1000th pending
	 * member triggers the flush.
	 */
	private static int maxBulkListSize = ONE_THOUSAND;
	
	/**
	 * Per level, maps each level-key tuple to the cache key of the member created for it.
	 * insertRow uses it to reuse a member seen on an earlier row and to detect duplicate keys.
	 * Inner maps are created lazily by getLevelKeysToMemberKeyMap.
	 */
	Map<ILevel, Map<ROLAPMember.LevelKeys, ICacheKey>> levelToLevelKeysToMemberKeyMap = 
		new HashMap<ILevel, Map<ROLAPMember.LevelKeys, ICacheKey>>();
    /**
     * Reverse of the per-level key maps: member cache key to level keys. The constructor allocates
     * it only when priming is requested, and primeLevelMembers lends it to the hierarchy. When it
     * stays null, prepareMemberProperties stores LEVEL_KEYS in each member instead, so one of the
     * two sources is always available to the data-member code in addMembersToCache.
     */
    Map<ICacheKey, ROLAPMember.LevelKeys> cacheKeyToLevelKeyMap;
    /**
     * Memoized property id arrays per level, filled on first use by
     * getLevelMemberCachedPropertyIds and passed to every cache object built for that level.
     */
    Map<ILevel, int[]> levelToLevelMemberCachedPropertyIds = new HashMap<ILevel, int[]>();
    
	/**
	 * First component of member cache keys for non-shareable dimensions; createKey uses 0 instead
	 * when the dimension is shareable.
	 */
	private final int mDimensionIndexInCube;
	
    /**
     * Current hierarchy being loaded
     */
	private final ROLAPHierarchy mHierarchy;
    
	/**
	 * The constructor casts the passed ROLAPCube to ROLAPBaseCube, so a cube of any other class
	 * fails at construction with ClassCastException.
	 */
	private final ROLAPBaseCube mCube;
    
	/**
	 * Storage that receives members, child lists, level member lists and ordinals; also read back
	 * for captions, names and properties of members already cached.
	 */
	private final ROLAPCacheEngine mStorage;

    /**
     * Counts created members, including data members and, from the constructor, the all member;
     * used only for the log line written by logNumberOfMembersLoadedMsg.
     */
    private int numOfMembersLoaded = 0;

    /**
     * Shared across every createCalculatedMember call made by loadCalculatedMembers for this
     * loader.
     */
    private final Set<String> existingCalcMembers = new HashSet<String>();

	// handle data
	private final ROLAPQueryAttributesToColumnsHandler queryAttributesColumn;

	/**
	 * Parent member cache key to child cache keys, in the order createCacheObject was called. The
	 * last entry serves as the last sibling in insertRow, setMemberOrdinalProp walks it
	 * depth-first, and populateParents copies it to storage.
	 */
	private final Map<ICacheKey, List<ICacheKey>> memberChildMap = new HashMap<ICacheKey, List<ICacheKey>>();
	
	/**
	 * Level cache key to the keys of that level's members in creation order; addMembersToCache
	 * reads it for the previous generation and assignMemberOrdinals for the top level.
	 */
	private final Map<ICacheKey, List<ICacheKey>> levelChildMap = new HashMap<ICacheKey, List<ICacheKey>>();
    
    /**
     * This member is used to adjust members to balance the hierarchy
     */
	private final ROLAPHierarchyBalancer mBalancer;
 
	/**
	 * When true, the constructor builds cacheKeyToLevelKeyMap, prepareMemberProperties leaves out
	 * LEVEL_KEYS, and primeLevelMembers runs.
	 */
	private final boolean mPrimeLevelMembers;
	/**
	 * Per level, one map per member property from a string to itself, so equal property strings
	 * across members share one instance. prepareMemberProperties fills it only when
	 * AbstractSingleLocaleString.hasInternString() is false; execute logs each map's size.
	 */
	private Map<ILevel, List<HashMap<String, String>>> levelToAttributeStringCache = 
		new HashMap<ILevel, List<HashMap<String, String>>>();
	
	/**
	 * A handle to cancel manager to check if transaction is cancelled.
	 */
    private CancelManager cancelManager;
	
	/**
	 * Detect Duplicate Members Option via system property.
	 * If set, a repeated level key is not checked for having the same parent.
	 */
	private static boolean disableDuplicateLevelCheck = false;

	static {
		// All three properties are read once at class initialization, so changing them later has
		// no effect on this class. A value of MAX_BULK_LIST_SIZE that Integer.parseInt rejects
		// throws NumberFormatException during initialization.
		String bulkProperty = System.getProperty("CACHE_USE_BULK");
		if (bulkProperty != null) {
			useBulkCaching = Boolean.parseBoolean(bulkProperty);
		}
		bulkProperty = System.getProperty("MAX_BULK_LIST_SIZE");
		if (bulkProperty != null) {
			maxBulkListSize = Integer.parseInt(bulkProperty);
		}
		String disableDuplicateLevelCheckProperty = System.getProperty("disableDuplicateLevelCheck");
		if (disableDuplicateLevelCheckProperty != null) {
			disableDuplicateLevelCheck = Boolean.parseBoolean(disableDuplicateLevelCheckProperty);
		}
	}
	

	/**
	 * Reads the cancel manager from the execution environment current on the constructing thread;
	 * every later isCancelled check uses that manager, even if the loader runs elsewhere.
	 */
	public ROLAPHierarchyMemberLoader(
			ROLAPCube cube,
			ROLAPHierarchy hier,
			ROLAPCacheEngine memberStorage,
			boolean primeLevelMembers
    		)
	{
		IExecutionEnvironment execEnv = ExecutionEnvironmentContext.getExecutionEnvironment();
		
		cancelManager = execEnv.getCancelManager();

		mHierarchy = hier;
		mPrimeLevelMembers = primeLevelMembers;
		// Both flags are declared further down and are volatile; a fresh loader is neither done
		// nor completed.
		mDoneFlag = completed = false;
				
		IDimension dim = hier.getDimension();
		// Stored for createKey, which uses the dimension's position in this cube as the first part
		// of each member key when the dimension is not shareable.
		mDimensionIndexInCube = cube.getDimensionIndex(dim);

		mStorage = memberStorage;
		mCube = (ROLAPBaseCube) cube;

	    // balancer needs the cube associated with hier
	    mBalancer = new ROLAPHierarchyBalancer(mHierarchy, mCube);
	    // A hierarchy with an all level starts the count at 1, so the logged total includes the
	    // all member that this loader never creates itself.
	    if (mHierarchy != null && mHierarchy.metaHierarchy != null && mHierarchy.metaHierarchy.hasAllLevel()) {
	        numOfMembersLoaded++;
	    }
	    // The column handler records which result column holds each attribute per level. Its
	    // default locale, taken from the model cube, decides in readParentChildHierarchyMembers
	    // which rows are default-locale rows.
	    queryAttributesColumn = new ROLAPQueryAttributesToColumnsHandler(mCube.getModelCube().getDefaultLocale());

		if (mPrimeLevelMembers)
		{
			// Allocated only when priming; the null check before each put elsewhere relies on
			// this.
			cacheKeyToLevelKeyMap = new HashMap<ICacheKey, ROLAPMember.LevelKeys>();
		}
	}

    /**
     * Builds the ORDER BY for the single-level parent-child query. A localized query item goes
     * first when localization is by row; then come explicit sort attributes, each also selected,
     * and otherwise the caption or, without a caption, the last level key.
     */
    private void addSortAttributes(IROLAPQuery query, ROLAPMetaLevel metaLevel) {
        
    	//If it is individual alias, then always at the first position to be queried out.
    	ROLAPMetaAttribute localizedQueryItem = metaLevel.getLocaleQueryItem();
        boolean bByRow = ((ROLAPDimension) mHierarchy.getDimension())
				.isLocalizationMethodByRow();
        
        if (bByRow && localizedQueryItem != null) {
			query.addSortAttribute(localizedQueryItem);
		}
        
        List<ROLAPMetaOrderAttributeRef> sortAttribs = metaLevel.getSortAttributes();
        if (sortAttribs != null && sortAttribs.size() > 0) {
            // use the given sort attributes
            for (int ix = 0; ix < sortAttribs.size(); ix++) {
                ROLAPMetaOrderAttributeRef sortAttrib = sortAttribs.get(ix);
                query.addSortAttribute(sortAttrib);
                // The sort reference is resolved against the level's parent object so the same
                // attribute can also be added as a selected column.
                ROLAPMetaAttribute attribute = sortAttrib.getAttribute(metaLevel.getParent());
                ((ROLAPMemberQuery) query).addAttribute(attribute);
            }
        }
        else {
            ROLAPMetaAttribute caption = metaLevel.getCaption();
            if (caption != null){
                query.addSortAttribute(caption);
            }
            else{
                query.addSortAttribute(metaLevel.getLastLevelKey());
            }
        }
    }

	/**
	 * metaLevelsToQuery is bottom-up, as built by getLevelsToQuery, so iterating from the last
	 * index adds the top level's sort items first. For [Month, Quarter, Year] the order is Year's
	 * sort item and keys, then Quarter's, then Month's. Rows sharing ancestors therefore arrive
	 * together, which the previous-row comparisons in the insert methods depend on.
	 */
	private void addSortAttributes(IROLAPQuery query, List<ROLAPMetaLevel> metaLevelsToQuery) {
		int numLevels = metaLevelsToQuery.size();

		for (int i = numLevels - 1; i >= 0; i--) {
			ROLAPMetaLevel metaLevel = metaLevelsToQuery.get(i);
			List<ROLAPMetaOrderAttributeRef> sortAttribs = metaLevel
					.getSortAttributes();
			if (sortAttribs != null && sortAttribs.size() > 0) {
				// use the given sort properties
				for (int ix = 0; ix < sortAttribs.size(); ix++) {
                    ROLAPMetaOrderAttributeRef sortAttrib = sortAttribs.get(ix);
                    query.addSortAttribute(sortAttrib);
                    ROLAPMetaAttribute attribute = sortAttrib.getAttribute(metaLevel.getParent());
                    // Unlike the single-level variant, this avoids selecting the same attribute
                    // twice when several levels sort on it.
                    query.addAttributeAvoidingDuplicates(attribute, IROLAPQuery.QueryTarget.COMMON);
				}
			} else {
				// use the caption, or the last level key if there is none
				ROLAPMetaAttribute caption = metaLevel.getCaption();
				if (caption != null)
					query.addSortAttribute(caption);
				else {
					query.addSortAttribute(metaLevel.getLastLevelKey());
				}
			}


            // Appending every level key after the level's caption makes rows with equal captions
            // but different keys come out in a stable order.
            List<ROLAPMetaAttribute> levelKeys = metaLevel.getLevelKeys();
			int numKeys = levelKeys.size();
			// add all the level key expressions as sort attributes
			for (int keyIdx = 0; keyIdx < numKeys; keyIdx++) {
				ROLAPMetaAttribute keyExpr = levelKeys.get(keyIdx);
				query.addSortAttribute(keyExpr);
			}
		}
	}
	
	/**
	 * Parent-child hierarchies resolve every level; other hierarchies resolve only the non-all
	 * levels collected by getLevelsToQuery.
	 */
	public void resolveAttributeDataTypes(ROLAPHierarchy hierarchy) {
	    
	    if (hierarchy.isRecursive())
	        resolveAttributeDataTypesForPCH(hierarchy);
	    else {
    	    ArrayList<ROLAPLevel> levelsToQuery = new ArrayList<ROLAPLevel>();
    	    ArrayList<ROLAPMetaLevel> metaLevelsToQuery = new ArrayList<ROLAPMetaLevel>();
    	    
    	    getLevelsToQuery(hierarchy,  levelsToQuery,  metaLevelsToQuery,  "Loading attribute data types for level called ");
    	    
    	    resolveAttributeDataTypes(levelsToQuery, metaLevelsToQuery);
	    }
	}
	
	/**
	 * The metadata connection comes from the first level. With an empty level list it stays null
	 * and every attribute visited falls back to the string type.
	 */
	private void resolveAttributeDataTypes(List<ROLAPLevel> levelsToQuery,  List<ROLAPMetaLevel> metaLevelsToQuery) {
	    MetadataConnection mdConnection;

	    if (levelsToQuery.size() > 0)
	        mdConnection = levelsToQuery.get(0).getConnection();
	    else
	        mdConnection = null;
	    
	    // For each level, resolves the business key, caption, level keys and related attributes,
	    // skipping null meta levels and missing optional attributes.
	    for (ROLAPMetaLevel metaLevel : metaLevelsToQuery) {
	        if (null != metaLevel) {
	            if (null != metaLevel.getBusinessKey())
	                resolveAttributeDataType(metaLevel.getBusinessKey(),  mdConnection);
	            
	            if (null != metaLevel.getCaption())
	                resolveAttributeDataType(metaLevel.getCaption(),  mdConnection);
	            
	            List<ROLAPMetaAttribute> levelKeys = metaLevel.getLevelKeys();
	            for (int index=0;  index<levelKeys.size();  index++)
	                resolveAttributeDataType(levelKeys.get(index),  mdConnection);
	            
                List<ROLAPMetaAttribute> relatedAttributes = metaLevel.getRelatedAttributes();
                for (int index=0;  index<relatedAttributes.size();  index++)
                    resolveAttributeDataType(relatedAttributes.get(index),  mdConnection);
	        }
	    }
    }

    /**
     * Sets a data type on an attribute that has none, so after this call the attribute's type is
     * never null. Attributes that already have a type are left alone, which makes repeated
     * resolution passes cheap.
     */
    private void resolveAttributeDataType(ROLAPMetaAttribute metaAttr, MetadataConnection mdConnection) {
        
        if (null != metaAttr.getDataType())
            return;
        
        IDataType dataType = null;

        if (mdConnection != null) {
            IMetadata metadata = mdConnection.bindMetadataReference(metaAttr.getQueryItem());
            if (metadata != null) {
                dataType = metadata.getDataType();
                // Every text type is collapsed to the generic string type.
                if (dataType != null && dataType.isTextType())
                    dataType = DataTypeFactory.getStringType();
            }
        }
        
        // The string type is the fallback when there is no connection, the query item does not
        // bind, or the bound metadata reports no type.
        if (null != dataType)
            metaAttr.setDataType(dataType);
        else 
            metaAttr.setDataType(DataTypeFactory.getStringType());
    }

    /**
     * Every related attribute of the parent-child query is registered at level index 0, because
     * that query has one level of columns.
     */
    private void addRelatedAttributesRecursive(
			IROLAPQuery query, 
			ROLAPMetaLevel levelToQuery) {
		List<ROLAPMetaAttribute> relatedAttributes = levelToQuery.getRelatedAttributes();
		int numRelatedAttributes = relatedAttributes.size();

		// add all the related attributes to the query
		 for (int propIdx = 0; propIdx < numRelatedAttributes; propIdx++) {

             ROLAPMetaAttribute keyExpr = relatedAttributes.get(propIdx);
             queryAttributesColumn.addPropertyColumn(query, keyExpr, 0);
         }
	}
	
	/**
	 * levelIdx turns the bottom-up list index into a top-down level index; with 3 levels, list
	 * index 2 (the top level) becomes level 0 and list index 0 becomes level 2.
	 */
	private void addRelatedAttributesStandard(
			IROLAPQuery query, 
			List<ROLAPMetaLevel> metaLevelsToQuery) {
		int numLevels = metaLevelsToQuery.size();

		int levelIdx;

		// NOTE: the order of adding expressions to the query is relied
		// on during column evaluation, so be careful when rewriting this code

		// Related Attributes
		for (int levelToQueryIdx = numLevels - 1; levelToQueryIdx >= 0; levelToQueryIdx--) {
			levelIdx = numLevels - 1 - levelToQueryIdx;
			ROLAPMetaLevel rolapMetaLevel = metaLevelsToQuery.get(levelToQueryIdx);
			List<ROLAPMetaAttribute> relatedAttributes = rolapMetaLevel.getRelatedAttributes();
			 for (ROLAPMetaAttribute attribute : relatedAttributes) {
	                            queryAttributesColumn.addPropertyColumn(query, attribute, levelIdx);
			 }
		}
	}
	
	/**
	 * Registers per level, top-down, the name, caption, description, business key, level key and
	 * locale columns. Missing optional attributes are registered with column -1, so later lookups
	 * such as getAttributeColumn("description", i) return -1 and prepareMemberProperties skips
	 * them.
	 */
	private void addLevelExpressions(IROLAPQuery query, List<ROLAPMetaLevel> metaLevelsToQuery) {
		int numLevels = metaLevelsToQuery.size();

		int levelIdx;

		// NOTE: the order of adding expressions to the query is relied
		// on during column evaluation, so be careful when rewriting this code

		for (int levelToQueryIdx = numLevels - 1; levelToQueryIdx >= 0; levelToQueryIdx--) {
			levelIdx = numLevels - 1 - levelToQueryIdx;
			ROLAPMetaLevel level = metaLevelsToQuery.get(levelToQueryIdx);
			ROLAPMetaAttribute nameExpr = level.getCaption();
			if (nameExpr == null) {
				nameExpr = level.getLastLevelKey();
			}
			// The name column falls back to the last level key, so every level has a name column
			// even without a caption.
			queryAttributesColumn.addNameColumn(query, nameExpr, levelIdx);

			// If there is no localized name, use internal name.  This can occur
			//  with half localized metadata. 
			ROLAPMetaAttribute caption = level.getCaption();
			if (caption != null){
				queryAttributesColumn.addCaptionColumn(query, caption, levelIdx);
			}
			else {
			    // Without a caption, the default mode reuses the name expression as caption, while
			    // cubing-services compatible mode records no caption column.
			    if (!isCubingServicesCompatible()) {
			        queryAttributesColumn.addCaptionColumn(query, nameExpr, levelIdx);
			    }
			    else {
			        queryAttributesColumn.addAttributeColumn("caption", levelIdx, -1);
			    }
			}

			ROLAPMetaAttribute description = level.getDescription();
			if (description != null) {
				queryAttributesColumn.addDescriptionColumn(query, description,
						levelIdx);
			}
			else {
			    queryAttributesColumn.addAttributeColumn("description", levelIdx, -1);
			}

			ROLAPMetaAttribute businessKey = level.getBusinessKey();
			if (businessKey != null) {
				queryAttributesColumn.addBusinessKeyColumn(query, businessKey,
						levelIdx);
			}
			else {
			    queryAttributesColumn.addAttributeColumn("business_key", levelIdx, -1);
			}

            List<ROLAPMetaAttribute> levelKeys = level.getLevelKeys();
			int numKeys = levelKeys.size();
			// add all the level key expressions to the query
			for (int keyIdx = 0; keyIdx < numKeys; keyIdx++) {
				ROLAPMetaAttribute keyExpr = levelKeys.get(keyIdx);
				// All level keys of a level are registered under "level_key" for that level;
				// insertRow reads them together with getAttributeColumns to build the member's
				// LevelKeys.
				queryAttributesColumn.addLevelKeyColumn(query, keyExpr, levelIdx);
			}

			ROLAPMetaAttribute localeQueryItem = level.getLocaleQueryItem();
			if (localeQueryItem != null) {
				queryAttributesColumn.addLocaleLookupColumn(query, localeQueryItem,
						levelIdx);
			}
			else {
			    queryAttributesColumn.addAttributeColumn("localeQueryItem", levelIdx, -1);
			}

		}
	}
	
	/**
	 * Loads a parent-child hierarchy in three passes: read rows into a member-key map, derive
	 * parent-to-children lists, then cache members generation by generation. The temporary maps
	 * and localized row lists are emptied afterwards so the row arrays can be released before data
	 * types are resolved.
	 */
	private void buildRecursive() {
	    ROLAPLog.logOpStart(LogLevel.TRACE,
	    	     "ROLAPCubes.Loader",
	    	     "Started populating level members for parent-child hierarchy " + mHierarchy.getUniqueName()
	    	);

        Map<IValue, List<IValue[]>> localizedMemberRecord = new HashMap<IValue, List<IValue[]>>();
        Map<IValue, IValue[]> memberKeyToMemberValueMap = readParentChildHierarchyMembers(localizedMemberRecord);
        Map<IValue, List<IValue>> parentToChildMap = createParentToChildrenMap(memberKeyToMemberValueMap);
        addMembersToCache(memberKeyToMemberValueMap, parentToChildMap, localizedMemberRecord);
        parentToChildMap.clear();
        memberKeyToMemberValueMap.clear();
        for (List<IValue[]> values : localizedMemberRecord.values()) {
            values.clear();
        }
        localizedMemberRecord.clear();

        parentToChildMap = null;
        memberKeyToMemberValueMap = null;
        localizedMemberRecord = null;

        // Here data types are resolved after the members are cached, whereas buildStandard
        // resolves them before building the query.
        resolveAttributeDataTypesForPCH(mHierarchy);
	    ROLAPLog.logOpEnd(LogLevel.TRACE,
	    	     "ROLAPCubes.Loader",
	    	     "Finished populating level members for parent-child hierarchy " + mHierarchy.getUniqueName()
	    	);
	}
	
	private void resolveAttributeDataTypesForPCH(ROLAPHierarchy hierarchy) {
	    ArrayList<ROLAPLevel> levelsToQuery = new ArrayList<ROLAPLevel>();
	    ArrayList<ROLAPMetaLevel> metaLevelsToQuery = new ArrayList<ROLAPMetaLevel>();
	    
	    for (ILevel level : hierarchy.getLevels()) {
	        levelsToQuery.add((ROLAPLevel)level);
	        metaLevelsToQuery.add(((ROLAPLevel)level).getMetaLevel());
	    }

	    resolveAttributeDataTypes(levelsToQuery, metaLevelsToQuery);
	}
	
	/**
	 * Runs the parent-child query and returns member key to row, in query order. Rows of other
	 * locales go to a separate map and are merged afterwards. A repeated member key throws unless
	 * the allowNetworkPCH system property is exactly "true".
	 */
	private HashMap<IValue, IValue[]> readParentChildHierarchyMembers(Map<IValue, List<IValue[]>> localizedMemberRecords) {
        String allowNetworkPCHStr = System.getProperty("allowNetworkPCH");
        boolean allowNetworkPCH = allowNetworkPCHStr != null && allowNetworkPCHStr.equals("true");
	    // LinkedHashMap keeps the sorted query order, which addMembersToCache later follows when
	    // creating siblings.
	    LinkedHashMap<IValue, IValue[]> memberKeyToMemberValueMap = new LinkedHashMap<IValue, IValue[]>();
	    LinkedHashMap<IValue, IValue[]> localizedMemberKeyToMemberValueMap = new LinkedHashMap<IValue, IValue[]>();
		final ROLAPMemberQuery query = (ROLAPMemberQuery)getQuery();
	    generateQueryToReadParentChildHierarchyMembers(query);
	    IROLAPQueryResultIterator resultIterator = null;
	    try {
            resultIterator = query.execute();
    
            FormatId[] formatIds = resultIterator.getColumnFormat();
            int numCols = formatIds.length;
            int rowCounter = 0;
            
            // isCancelled throws instead of returning true, so a cancelled request leaves this
            // loop through OperationCanceledException; the finally block still closes the
            // iterator.
            while (resultIterator.hasNext() && !isCancelled()) {
                IValue[] values = resultIterator.next().getColumns();
                IValue[] row = new IValue[numCols];
                
                if (values.length > 0) {
                    for (int j=0; j < numCols; j++) {
                        IValue v = values[j];
                        // Each column is stored as its copy() rather than the iterator's own value
                        // object.
                        row[j] = (IValue) v.copy();
                        
                        // To resolve a performance issue:
                        // Using global collator may cause bad performance. To workaround
                        // it, set a null collator. As the result, the default collator is
                        // used.
                        if (row[j] instanceof TextValue) {
                            ((TextValue) row[j]).setCollator(null);
                        }
                   }
                }
                // Passing the query lets getMemberKey compute the member key column from the row
                // width and attribute count.
                IValue memberKey = getMemberKey(row, query);
                boolean bByRow = ((ROLAPDimension) mHierarchy.getDimension())
                        .isLocalizationMethodByRow();
                
                if (bByRow) {
                    // The locale column is looked up at level 0, the only level registered by
                    // generateQueryToReadParentChildHierarchyMembers.
                    IValue localeValue = queryAttributesColumn.getLocaleQueryItemValue(0, row);
                    String locale = null;
                    if (localeValue.getDataType().isTextType()) {
                        locale = localeValue.toString();
                    }
                    
                    // Only a text locale equal to the model's default locale, ignoring case,
                    // counts as a default-locale row; a null or non-text locale sends the row to
                    // the localized map.
                    if (locale != null && locale.equalsIgnoreCase(queryAttributesColumn.getDefaultLocale())) {
                        checkForDuplicateMemberKey(
                                memberKeyToMemberValueMap,
                                row,
                                memberKey,
                                rowCounter,
                                allowNetworkPCH
                        );
                    }
                    else {
                        checkForDuplicateMemberKey(
                                localizedMemberKeyToMemberValueMap,
                                row,
                                memberKey,
                                rowCounter,
                                allowNetworkPCH
                        );
                    }
                } else {
                    checkForDuplicateMemberKey(
                            memberKeyToMemberValueMap,
                            row,
                            memberKey,
                            rowCounter,
                            allowNetworkPCH
                    );
                }
                rowCounter++;
            }
            // An empty result only adds a message to the cube; the empty map leads
            // addMembersToCache to create no members.
            if (rowCounter == 0) {
	            mCube.getMessages().addMessage(
	                    XQEMessageKeys.RLU_HierarchyLoadNoRows,
	                    mHierarchy.getUniqueName()
	            );
	        } 
            
            // A localized row whose key also has a default-locale row becomes an extra record for
            // merging captions and properties. A key seen only in another locale is promoted into
            // the main map so the member is not lost.
            for (Map.Entry<IValue, IValue[]> entry : localizedMemberKeyToMemberValueMap.entrySet()) {
                if (memberKeyToMemberValueMap.containsKey(entry.getKey())) {
                    List<IValue[]> memberRecords = null;
                    if (localizedMemberRecords.containsKey(entry.getKey())) {
                        memberRecords = localizedMemberRecords.get(entry.getKey());
                        memberRecords.add(entry.getValue());
                    } else {
                        memberRecords = new ArrayList<IValue[]>();
                        memberRecords.add(entry.getValue());
                        localizedMemberRecords.put(entry.getKey(), memberRecords);
                    }
                    
                } else {
                    memberKeyToMemberValueMap.put(entry.getKey(), entry.getValue());
                }
            }

	    } finally {
	        if( resultIterator != null ) {
	           resultIterator.close();
	           resultIterator = null;
            }
	    }
	    return memberKeyToMemberValueMap;
    }
	
	/**
	 * Computes the member key column as 2 plus the difference between row width and the number of
	 * attribute selections. For example, 8 columns with 6 selections gives index 4, and equal
	 * counts give index 2; the member key is the third attribute added by the query builder.
	 */
	private IValue getMemberKey(IValue[] row, ROLAPMemberQuery query) {
	    int memberKeyIndex = 2 + (row.length - query.getAttributeSelections().size());
        return row[memberKeyIndex];
    }

    /**
     * The row is put before the duplicate test, so with network hierarchies allowed the later row
     * replaces the earlier one. LinkedHashMap keeps the first row's position. Otherwise the error
     * reports the row's second column, the hierarchy name and the zero-based row counter.
     */
    private void checkForDuplicateMemberKey(
            LinkedHashMap<IValue, IValue[]> memberKeyToMemberValueMap, 
            IValue[] row, 
            IValue memberKey,
            int rowCounter,
            boolean allowNetworkPCH) {

	    IValue[] previousRow = memberKeyToMemberValueMap.put(memberKey, row);
	    if (!allowNetworkPCH && previousRow != null) {
	      throw new XQERuntimeException(
	                                    XQEMessageKeys.ROL_NetworkHierarchyNotSupported,
	                                    row[1].toString(),
	                                    mHierarchy.getName(),
	                                    Integer.valueOf(rowCounter)
	                                   );
	      }
    }

    /**
     * Builds the parent-child query. The attribute order is fixed: parent level's first key, then
     * caption or last level key, then member level's first key, which is marked as member key.
     * Rows read back use index 0 as parent key and index 1 as member name. Every handler column is
     * registered at level index 0.
     */
    void generateQueryToReadParentChildHierarchyMembers(final ROLAPMemberQuery query) {
          ROLAPMetaAttribute key = null;
          List<ROLAPMetaAttribute> levelKeys = null;
	
          // Only the first level key of the parent level and of the member level take part;
          // further level keys are ignored here.
          ROLAPMetaLevel parentLevel = mHierarchy.getRecursiveParentMetaLevel();
          levelKeys = parentLevel.getLevelKeys();
          key = levelKeys.get(0);
          query.addAttribute(key);
          query.addParentKey(key);
	
          ROLAPMetaLevel memberMetaLevel = mHierarchy.getRecursiveMemberMetaLevel();
	
          key = memberMetaLevel.getCaption();
	
          if (key != null) {
            query.addAttribute(key);
          } else {
            query.addAttribute(memberMetaLevel.getLastLevelKey());
          }

          levelKeys = memberMetaLevel.getLevelKeys();
          key = levelKeys.get(0);
          query.addAttribute(key);
          query.addMemberKey(key);

          addRelatedAttributesRecursive(query, memberMetaLevel);
          addSortAttributes(query, memberMetaLevel);

          int levelIdx = 0;
          

          ROLAPMetaAttribute caption = memberMetaLevel.getCaption();
          if (caption != null){
              queryAttributesColumn.addCaptionColumn(query, caption, levelIdx);
          }
          else { 
              if (!isCubingServicesCompatible()) {
                  // Inside this branch the caption was null, so nameExpr resolves to the last
                  // level key.
                  ROLAPMetaAttribute nameExpr = memberMetaLevel.getCaption();
                  if (nameExpr == null) {
                      nameExpr = memberMetaLevel.getLastLevelKey();
                  }
                  queryAttributesColumn.addCaptionColumn(query, nameExpr, levelIdx);
              }
              else {
                  queryAttributesColumn.addAttributeColumn("caption", levelIdx, -1);
              }
          }

          ROLAPMetaAttribute description = memberMetaLevel.getDescription();
          if (description != null) {
                  queryAttributesColumn.addDescriptionColumn(query, description, levelIdx);
          }
          else {
              queryAttributesColumn.addAttributeColumn("description", levelIdx, -1);
          }

          ROLAPMetaAttribute businessKey = memberMetaLevel.getBusinessKey();
          if (businessKey != null) {
                  queryAttributesColumn.addBusinessKeyColumn(query, businessKey, levelIdx);
          }
          else {
              queryAttributesColumn.addAttributeColumn("business_key", levelIdx, -1);
          }
          
          // The locale column exists only when localization is by row and the level has a locale
          // item; readParentChildHierarchyMembers reads it only in the by-row case.
          boolean bByRow = ((ROLAPDimension) mHierarchy.getDimension())
			.isLocalizationMethodByRow();
          ROLAPMetaAttribute localeQueryItem = memberMetaLevel.getLocaleQueryItem();
          if (bByRow && localeQueryItem != null) {
              queryAttributesColumn.addLocaleLookupColumn(query, localeQueryItem, levelIdx);
          } else {
              queryAttributesColumn.addAttributeColumn(
					"localeQueryItem",
					levelIdx, -1);
          }
    }

    /**
     * Creates the recursive levels: pass n caches every member whose parent was cached in pass
     * n-1, on a new level named "Level n". With keys A (no parent), B (parent A) and C (parent B),
     * pass 1 caches A, pass 2 caches B, and pass 3 caches C on a leaf level. Members not reachable
     * from a top member, such as a parent cycle, are never cached.
     */
    private void addMembersToCache(Map<IValue, IValue[]> memberKeyToMemberValueMap,
            Map<IValue, List<IValue>> parentToChildMap,
            Map<IValue, List<IValue[]>> localizedMemberRecords) {
        ROLAPMemberProxy rootParentMember = null;
        ROLAPLevel prevLevel = null;
        Level rootLevel = (Level)mHierarchy.getLevel(0);
        // When the root level already holds exactly one member, that member becomes the parent of
        // the top-generation members and the root level becomes the first previous level.
        if ((rootLevel != null) && rootLevel.hasGotAllMembers()) {
            if (rootLevel.getMembers().size() == 1) {
                rootParentMember = (ROLAPMemberProxy)rootLevel.getMembers().get(0);
                prevLevel = (ROLAPLevel)rootLevel;
            }
        }

        ROLAPMetaLevel memberMetaLevel = mHierarchy.getRecursiveMemberMetaLevel();
        final Map<ROLAPMember.LevelKeys, ICacheKey> recursiveLevelKeysToMemberMap = new HashMap<ROLAPMember.LevelKeys, ICacheKey>();

        final HashSet<IValue> currentParents = getTopLevelMemberKeys(memberKeyToMemberValueMap);

        // One-element array set as MUN keys on every generated level; prepareMemberProperties
        // passes it to getMUNKeyIdentifier.
        final boolean[] bKeys = new boolean[1];
        bKeys[0] = true;
        
        int levelIdx = 0;
        while (currentParents.size() > 0 && !isCancelled()) {
            levelIdx++;
            final HashSet<IValue> children = new HashSet<IValue>();
            children.addAll(getChildren(parentToChildMap, currentParents));
            
            // A level is marked leaf when the current generation has no children.
            final ROLAPLevel rolapLevel = new ROLAPLevel(RECURSIVEHIER_LEVEL_NAME_PREFIX + levelIdx, mHierarchy, memberMetaLevel, mCube.getName(), children.size() == 0);
            rolapLevel.setMUNKeys(bKeys);

            ICacheKey currentCachedParent = null;
            // Iterating the whole key map, instead of currentParents, keeps the query's sort order
            // among siblings. The cost is one pass over all members per generation.
            for (IValue memberKey : memberKeyToMemberValueMap.keySet()) {
            	if (currentParents.contains(memberKey)) {
                    MetadataCacheKey currentCachedMember = null;
                    IValue[] values = memberKeyToMemberValueMap.get(memberKey);
                    IValue parentKey = values[0];
                    IValue memberName = values[1];
                    final ROLAPMember.LevelKeys parentLevelKey = 
                        new ROLAPMember.LevelKeys(new IValue[] {parentKey}, rolapLevel);
                    final ROLAPMember.LevelKeys memberLevelKey =
                        new ROLAPMember.LevelKeys(new IValue[] {memberKey}, rolapLevel);
                    Map<String, Object> memberProperties =
                        prepareMemberProperties(memberName.toString(), memberName, memberLevelKey, values, 0, rolapLevel, memberMetaLevel, false);
                    // Extra rows from other locales are merged into this member's localized
                    // caption and properties before caching.
                    if (localizedMemberRecords.containsKey(memberKey)) {
                    	updateMemberProperties(localizedMemberRecords.get(memberKey), 
                    			memberProperties, 0, rolapLevel, memberMetaLevel);
                    }
                    if (levelIdx == 1) {
                        if (rootParentMember != null) {
                            currentCachedParent = rootParentMember.getCacheKey();
                        }
                    } else {
                        // From the second generation on, the parent's cache key comes from the key
                        // map filled in the previous pass.
                        currentCachedParent = recursiveLevelKeysToMemberMap.get(parentLevelKey);
                    }
                    
                    // The member is cached before the duplicate test, so the error thrown by
                    // reportDuplicateKeys leaves it in storage.
                    currentCachedMember = cacheMember(memberProperties, currentCachedParent, rolapLevel);
                    
                    if (recursiveLevelKeysToMemberMap.get(memberLevelKey) != null) {
                        reportDuplicateKeys(rolapLevel, memberLevelKey);
                    } else {
                        recursiveLevelKeysToMemberMap.put(memberLevelKey, currentCachedMember);
                        if (cacheKeyToLevelKeyMap != null) {
                            cacheKeyToLevelKeyMap.put(currentCachedMember, memberLevelKey);
                        }
                    }
                    numOfMembersLoaded++;
            	}
            }
            // Unless data members are hidden, each previous-generation member that now has
            // children gets a data-member child on the new level. With A and child B, pass 2 adds
            // a data member of A beside B.
            if (!this.mHierarchy.isDataMemberHidden()) {
                if (prevLevel != null) {
                    List<ICacheKey> prevMembers = this.levelChildMap.get(prevLevel.getCacheKey());
                    if (prevMembers != null) {
                        for (int i=0; i<prevMembers.size(); i++) {
                            MetadataCacheKey prevMemberKey = (MetadataCacheKey)prevMembers.get(i);
                            Object isDataMember;
                            try {
                                isDataMember = mStorage.getMemberPropValueFromCache(prevMemberKey, "IS_DATA_MEMBER");
                                // Members already flagged IS_DATA_MEMBER are skipped. Only members
                                // with children get a data member, and never in the first pass, so
                                // the root member gets none.
                                if (levelIdx > 1 && isDataMember == null) {
                                    List<ICacheKey> memberChildren = this.memberChildMap.get(prevMemberKey);
                                    if (memberChildren != null && memberChildren.size() > 0) {
                                        String dmName = "";
                                        // The data member's name is the parent's name in
                                        // compatible mode; otherwise it is the parent's caption,
                                        // falling back to its name and then to an empty string,
                                        // with a log line for each fallback.
                                        if (isCubingServicesCompatible()) {
                                            dmName = mStorage.getMemberNameFromCache(prevMemberKey);
                                        } else {
                                            Object caption = mStorage.getMemberPropValueFromCache(prevMemberKey, "CAPTION");
                                            if (caption == null) {
                                                caption = mStorage.getMemberNameFromCache(prevMemberKey);
                                                if (caption != null) {
                                                    ROLAPLog.log(
                                                            "ROLAPCubes.Loader", 
                                                            "Member caption has null value, using member name '" + caption.toString() + "' for data member");
                                                }
                                            }
                                            if(caption instanceof ILocalizedString) {
                                                dmName = ((ILocalizedString)caption).toString();
                                            } else if(caption == null) {
                                                dmName = "";
                                                ROLAPLog.log(
                                                        "ROLAPCubes.Loader", 
                                                        "Both member caption and member name are null, using empty string for data member");
                                            } else {
                                                dmName = caption.toString();
                                            }
                                        }
                                        ROLAPMember.LevelKeys dmLevelKeys;
                                        if (cacheKeyToLevelKeyMap != null) {
                                            dmLevelKeys = cacheKeyToLevelKeyMap.get(prevMemberKey);
                                        } else {
                                            // LEVEL_KEYS is present here because
                                            // prepareMemberProperties stores it exactly when
                                            // priming is off, which is when the reverse map is
                                            // null.
                                            dmLevelKeys = new ROLAPMember.LevelKeys(((List<IValue>) mStorage.getMemberPropValueFromCache(prevMemberKey, "LEVEL_KEYS")).toArray(new IValue[0]), rolapLevel);
                                        }
                                        IValue dmBusinessKey  = (IValue)mStorage.getMemberPropValueFromCache(prevMemberKey, "BUSINESS_KEY");
                                        // No row values are passed, so only the name, level keys,
                                        // generated caption and business key are set for the data
                                        // member.
                                        Map<String, Object> props = prepareMemberProperties(dmName, dmBusinessKey,  dmLevelKeys, null, 0, rolapLevel, memberMetaLevel,  true);
                                        cacheMember(props, prevMemberKey, rolapLevel);
                                        numOfMembersLoaded++;
                                    }
                                }
                            } catch (CacheException e) {
                            	ROLAPCacheBase.throwCacheGetException(e, mCube.getName(), 
                            			mHierarchy.getDimension().getName());
                            }
                        }
                    }
                }
            }
            currentParents.clear();
            currentParents.addAll(children);
            prevLevel = rolapLevel;
        }
        currentParents.clear();
        
        logNumberOfMembersLoadedMsg(mHierarchy, numOfMembersLoaded, true);
        // Ordinals can only be assigned once every generation and data member is in
        // memberChildMap.
        assignMemberOrdinals(rootLevel);
    }
    
    /**
     * Groups member keys by their row's parent key, keeping key-map order within each list.
     * Members with a null parent share the list stored under that null value.
     */
    Map<IValue, List<IValue>> createParentToChildrenMap(Map<IValue, IValue[]> memberKeyToMemberValueMap) {
        HashMap<IValue, List<IValue>> parentToChildrenMap = new HashMap<IValue, List<IValue>>();
        for (IValue member : memberKeyToMemberValueMap.keySet()) {
            IValue parent = memberKeyToMemberValueMap.get(member)[0];
            if (parentToChildrenMap.containsKey(parent)) {
                List<IValue> children = parentToChildrenMap.get(parent);
                children.add(member);
                parentToChildrenMap.put(parent, children);
            } else {
                List<IValue> children = new ArrayList<IValue>();
                children.add(member);
                parentToChildrenMap.put(parent, children);
            }
            
        }
        return parentToChildrenMap;
    }

    /**
     * Collects all children of the given parents into a set; order is lost, but callers use it
     * only for membership and the next generation.
     */
    HashSet<IValue> getChildren(Map<IValue, List<IValue>> parentToChildMap, HashSet<IValue> parents) {
        HashSet<IValue> children = new HashSet<IValue>();  
        for (IValue parent : parents) {
            List<IValue> parentChildren = parentToChildMap.get(parent);
            if (parentChildren != null) {
                for (IValue child : parentChildren)
                    children.add(child);
            }
        }
        return children;
    }
    
    /**
     * A member is top-level when its parent key is null or names no loaded member. For rows X
     * (parent null) and Y (parent Q, with no Q row), both X and Y are returned.
     */
    public static HashSet<IValue> getTopLevelMemberKeys(
                               Map<IValue, IValue[]> memberKeyToMemberValueMap) {

      HashSet<IValue> topMemberKeys = new HashSet<IValue>();
	
      for (final Map.Entry<IValue, IValue[]> entry : memberKeyToMemberValueMap.entrySet()) {
            IValue parent = entry.getValue()[0];
            if (parent.isNull() || !memberKeyToMemberValueMap.containsKey(parent)) {
                topMemberKeys.add(entry.getKey());
            }
        }
        return topMemberKeys;
    }


	/**
	 * Numbers members in depth-first preorder, starting from the first top member's metadata child
	 * id. For a root with id 10 and children P (child R) and S: root 10, P 11, R 12, S 13. Without
	 * a root level, the top level's members from levelChildMap are the starting points.
	 */
	private void assignMemberOrdinals(Level rootLevel) {
        if (rootLevel == null) {
            ROLAPLevel topLevel = (ROLAPLevel)mHierarchy.getLevel(0);
            final List<ICacheKey> topMembersCacheKeys = levelChildMap.get(topLevel.getCacheKey());
    		if (topMembersCacheKeys.size() > 0) {
        	    int currentOrdinal = ((MetadataCacheKey)topMembersCacheKeys.get(0)).getMetadataChildId();
        		for (final ICacheKey cacheKey : topMembersCacheKeys) {
                    currentOrdinal = setMemberOrdinalProp (cacheKey, currentOrdinal);
        		}
            }
        } else {
            IMember[] rootMembers = rootLevel.getMembers().toArray(new IMember[0]);
            if (rootMembers.length > 0) {
                int currentOrdinal = ((MetadataCacheKey)((ROLAPMemberProxy)rootMembers[0]).getCacheKey()).getMetadataChildId();
        	    for (int i = 0; i < rootMembers.length; i++) {
        	        ICacheKey cacheKey = ((ROLAPMemberProxy)rootMembers[i]).getCacheKey();                
                    currentOrdinal = setMemberOrdinalProp (cacheKey, currentOrdinal);
                }
            }
        }
    }

	/**
	 * @param memberCacheKey ICacheKey 
	 * @param memberOrdinal int 
	 * @return int the current ordinal after adding children to the member whose id is memberCacheKey
	 */
	private int setMemberOrdinalProp(ICacheKey memberCacheKey, int memberOrdinal) {
		int currentOrdinal = memberOrdinal;
		mStorage.setPropValueInCache(memberCacheKey, "MEMBER_ORDINAL", currentOrdinal++, mHierarchy.getDimension(), mCube);
        final List<ICacheKey> cachedChildren = memberChildMap.get(memberCacheKey);
		if (cachedChildren != null) {
			for (int i = 0; i < cachedChildren.size(); ++i) {
			    ICacheKey childMemberCacheKey = cachedChildren.get(i);
				currentOrdinal = setMemberOrdinalProp (childMemberCacheKey, currentOrdinal);
			}
		}
		return currentOrdinal;
	}

    
    /**
     * Merges one extra-locale row into a member that already exists. The pending bulk map is read
     * before storage because the member may not have been flushed yet. A locale is added only when
     * absent, so the first row seen for a locale wins. The ILocalizedString objects found are
     * modified in place and nothing is written back.
     */
    private void updateMemberPropertiesInBulk(ICacheKey memberKey,  ROLAPLevel currentLevel,
                                              ROLAPMetaLevel currentMetaLevel,  int levelIdx,  IValue[] row) {
        
        Map<String, Object> cacheMap = null;
        try {
            // Look in the members still waiting for bulk caching first, then in the cache.
            ICacheableNameValueBasedContent memberCache = (ICacheableNameValueBasedContent) membersToCache.get(memberKey);
            if (memberCache != null)
                cacheMap = memberCache.getContent();
            
            Object value = null;
            if (cacheMap != null)
                value = cacheMap.get("CAPTION");
            if (value == null)
                value = mStorage.getMemberPropValueFromCache(memberKey, "CAPTION");
            ILocalizedString caption = null;
            if (value != null && value instanceof ILocalizedString) {
                caption = (ILocalizedString) value;
            }
            // The row's caption is taken from the caption column of this level in the current row.
            Object rowValue = queryAttributesColumn.getCaptionValue(currentMetaLevel, levelIdx, row);
            ILocalizedString rowCaption = null;
            if (rowValue != null && rowValue instanceof ILocalizedString) {
                rowCaption = (ILocalizedString) rowValue;
            }
            if (caption != null && rowCaption != null && !caption.isLocaleExist(rowCaption.getDefaultLocale())) {
                caption.put(rowCaption.getDefaultLocale(), rowCaption.toString());
            }
    
            // Properties are matched to row values by their position in the level's property list.
            List<IProperty> memberProperties = currentLevel.getMemberProperties();
            for (int propIdx = 0; propIdx < memberProperties.size(); propIdx++) {
                ROLAPProperty property = (ROLAPProperty) memberProperties.get(propIdx);
                value = null;
                if (cacheMap != null)
                    value = cacheMap.get(property.getName());
                if (value == null)
                    value = mStorage.getMemberPropValueFromCache(memberKey, property.getName());
                ILocalizedString propValue = null;
                if (value != null && value instanceof ILocalizedString) {
                    propValue = (ILocalizedString) value;
                }
                Object rowProp = queryAttributesColumn.getPropertyValue(property, levelIdx, propIdx, row);
                ILocalizedString rowPropValue = null;
                if (rowProp != null && rowProp instanceof ILocalizedString) {
                    rowPropValue = (ILocalizedString) rowProp;
                }
    
                if (propValue != null && rowPropValue != null &&
                    !propValue.isLocaleExist(rowPropValue.getDefaultLocale()))
                    propValue.put(rowPropValue.getDefaultLocale(), rowPropValue.toString());
            }
        } catch (CacheException e) {
        	ROLAPCacheBase.throwCacheGetException(e, mCube.getName(),
        			mHierarchy.getDimension().getName());
        }
    }

    /**
     * Merges extra-locale rows for a parent-child member before it is cached. Properties are
     * merged only when the caption itself is localized, because the whole per-row body sits inside
     * that test.
     */
    private void updateMemberProperties(List<IValue[]> rows, Map<String, Object> memberProperties, int leveIdx, ROLAPLevel level, ROLAPMetaLevel metaLevel) {
		Object value = memberProperties.get("CAPTION");
        ILocalizedString localizedCaption = null;
        if (value != null && value instanceof ILocalizedString) {
        	localizedCaption = (ILocalizedString) value;
        }
    	for (IValue[] rowValues : rows) {
    	    if (localizedCaption != null) {
    	        Object captionObject = queryAttributesColumn.getCaptionValue(metaLevel, leveIdx,rowValues);
    	        if (captionObject != null && captionObject instanceof ILocalizedString) {
        	    	ILocalizedString caption = (ILocalizedString) captionObject;
    	        	if (localizedCaption != null && !localizedCaption.isLocaleExist(caption.getDefaultLocale())){
        	    		localizedCaption.put(caption.getDefaultLocale(), caption.toString());
        	        }
        	    }
                List<IProperty> properties = level.getMemberProperties();
                for (int propIdx = 0; propIdx < properties.size(); propIdx++) {
                    ROLAPProperty property = (ROLAPProperty) properties.get(propIdx);
                    Object propObject = memberProperties.get(property.getName());
                    ILocalizedString propValue = null;
                    if (propObject != null && propObject instanceof ILocalizedString) {
                        propValue = (ILocalizedString) propObject;
                    }
                    Object rowPropObject = queryAttributesColumn.getPropertyValue(property, leveIdx, propIdx, rowValues);
                    ILocalizedString rowPropValue = null;
                    if (rowPropObject != null && rowPropObject instanceof ILocalizedString) {
                        rowPropValue = (ILocalizedString) rowPropObject;
                        
                        if (propValue != null) {
                        	if(!propValue.isLocaleExist(rowPropValue.getDefaultLocale()))
                        		propValue.put(rowPropValue.getDefaultLocale(), rowPropValue.toString());
                        }
                    }
                }
    	    }
    	}
    }
    
    /**
     * Non-bulk counterpart of updateMemberPropertiesInBulk, reading only from storage because
     * members are cached as soon as they are created.
     */
    private void updateMemberProperties(ICacheKey memberKey, ROLAPLevel currentLevel,
                                        ROLAPMetaLevel currentMetaLevel,  int levelIdx,  IValue[] row) {
    	
        try {
            Object value = mStorage.getMemberPropValueFromCache(memberKey, "CAPTION");
            ILocalizedString caption = null;
            if (value != null && value instanceof ILocalizedString) {
                caption = (ILocalizedString) value;
            }
            Object rowValue = queryAttributesColumn.getCaptionValue(currentMetaLevel, levelIdx, row);
            ILocalizedString rowCaption = null;
            if (rowValue != null &&  rowValue instanceof ILocalizedString) {
                rowCaption = (ILocalizedString) rowValue;
            }
            if (caption != null && rowCaption != null &&
                !caption.isLocaleExist(rowCaption.getDefaultLocale())) {
                caption.put(rowCaption.getDefaultLocale(), rowCaption.toString());
            }
    
            List<IProperty> memberProperties = currentLevel.getMemberProperties();
            for (int propIdx = 0; propIdx < memberProperties.size(); propIdx++) {
                ROLAPProperty property = (ROLAPProperty) memberProperties.get(propIdx);
                Object prop = mStorage.getMemberPropValueFromCache(memberKey, property.getName());
                ILocalizedString propValue = null;
                if (prop != null && prop instanceof ILocalizedString) {
                    propValue = (ILocalizedString) prop;
                }
                Object rowProp = queryAttributesColumn.getPropertyValue(property, levelIdx, propIdx, row);
                ILocalizedString rowPropValue = null;
                if (rowProp != null && rowProp instanceof ILocalizedString) {
                    rowPropValue = (ILocalizedString) rowProp;
                }
    
                if (propValue != null && rowPropValue != null
                    && !propValue.isLocaleExist(rowPropValue.getDefaultLocale()))
                    propValue.put(rowPropValue.getDefaultLocale(), rowPropValue.toString());
            }
        } catch (CacheException e) {
            // A cache failure is rethrown through throwCacheGetException with the cube and
            // dimension names.
            ROLAPCacheBase.throwCacheGetException(e, mCube.getName(),
                    currentLevel.getDimension().getName());
        }
    }
    
    /**
     * Builds a member's property map. NAME is the plain name in compatible mode, or the MUN key
     * identifier of the level keys otherwise. MEMBER_UNIQUE_NAME and, for recursive hierarchies,
     * MEMBER_ORDINAL are added as null entries; the ordinal is filled later by
     * setMemberOrdinalProp. Row-based caption, description, properties and business key are added
     * only when rowValues is given.
     */
    private Map<String, Object> prepareMemberProperties(String name, IValue defaultBusinessKey,  
                                                          ROLAPMember.LevelKeys levKeys,  IValue[] rowValues,
                                                          int levelIndex, ROLAPLevel level,
                                                          ROLAPMetaLevel metaLevel,  boolean isDataMember) {

        Map<String, Object> props = new HashMap<String, Object>();

        if (isCubingServicesCompatible()) {
            if (name != null) {
                props.put("NAME", level.cacheObjectString(name));
            }
        } else {
            String munKeyIdentifier = levKeys.getMUNKeyIdentifier(level.getMUNKeys());
            if (munKeyIdentifier != null) {
                // Data members derive their identifier from the parent's, so they do not collide
                // with the parent's name on the same keys.
                if (isDataMember) {
                    munKeyIdentifier = ROLAPDataMember.generateMUNKeyIdentifier(munKeyIdentifier);
                }
                props.put("NAME", level.cacheObjectString(munKeyIdentifier));

            }
        }
    
        // Level keys are kept in the member only without priming; with priming,
        // cacheKeyToLevelKeyMap holds them instead.
        if (levKeys != null && !mPrimeLevelMembers) {
            props.put("LEVEL_KEYS",  Arrays.asList(levKeys.mKeyValues));
        }
        
        // A data member's caption is generated from the name and the hierarchy's filler caption
        // type. It stays a plain cached string when the cube's default locale equals the static
        // en-US locale, and is otherwise wrapped as a single-locale string.
        if (isDataMember) {
            props.put("IS_DATA_MEMBER", 1);

            String caption = 
                ROLAPDataMember.generateCaption(name, mHierarchy.getFillerCaptionType());
            String locale = mCube.getDefaultLocale();
            if (locale.equals(DefaultENUSLocaleString.getStaticLocale())) {
                props.put("CAPTION", level.cacheObjectString(caption));
            }
            else {
                ILocalizedString localizedCaption = 
                    AbstractSingleLocaleString.getSingleLocaleString(locale, caption);					
                props.put("CAPTION", localizedCaption);
            }
            props.put("BUSINESS_KEY", level.cacheObjectString(defaultBusinessKey));
        }
        
        props.put("MEMBER_UNIQUE_NAME", null);
        
        if (mHierarchy.isRecursive()) {
            props.put("MEMBER_ORDINAL", null);
        }

        if (rowValues != null) {
            List<IProperty> memberProperties = level.getMemberProperties();
            List<HashMap<String, String>> stringCaches = levelToAttributeStringCache.get(level);
            // The per-property string maps are created on the first member of a level, one per
            // member property, and only when interned strings are not in use.
            if (stringCaches == null && !AbstractSingleLocaleString.hasInternString()){
                stringCaches = new ArrayList<HashMap<String, String>> (memberProperties.size());
                for (int i=0; i<memberProperties.size(); i++) {
                    stringCaches.add(new HashMap());
                }
                levelToAttributeStringCache.put(level, stringCaches);
            }
            for (int propIdx = 0; propIdx < memberProperties.size(); propIdx++) {
                ROLAPProperty property = (ROLAPProperty) memberProperties.get(propIdx);
                final Object propValue = queryAttributesColumn.getPropertyValue(property, levelIndex, propIdx, rowValues);

                if (propValue != null) {
                    // Only values whose class is exactly String go through the shared map; other
                    // values, including localized strings, go through cacheObjectString.
                    if (propValue.getClass() == String.class && !AbstractSingleLocaleString.hasInternString()) {
                        // Equal strings are stored once per property. With 10,000 members whose
                        // region is "East", every map entry points at the first "East" instance.
                        String cachedString = stringCaches.get(propIdx).get(propValue);
                        if (cachedString == null) {
                            cachedString = propValue.toString();
                            stringCaches.get(propIdx).put(cachedString, cachedString);
                        }
                        props.put(property.getName(), cachedString);
                    }
                    else {
                        props.put(property.getName(), level.cacheObjectString(propValue));
                    }
                }
            }
            
            // A row caption replaces any caption set above; for data members rowValues is null, so
            // their generated caption stays.
            Object caption = queryAttributesColumn.getCaptionValue(metaLevel, levelIndex, rowValues);
            if ( caption != null ) {
                    props.put("CAPTION", level.cacheObjectString(caption));
            }
            // Description and business key are read only when addLevelExpressions registered a
            // real column, not -1.
            final int descColIdx = queryAttributesColumn.getAttributeColumn("description", levelIndex);
            if( descColIdx != -1 ) {
              final IValue descValue = rowValues[descColIdx];
              if( descValue != null && !descValue.isNull() ) {
                props.put("DESCRIPTION", level.cacheObjectString(descValue));
              }
            }
            final int businessKeyColIdx = queryAttributesColumn.getAttributeColumn("business_key", levelIndex);
            IValue businessKeyValue;
            if( businessKeyColIdx != -1 ) {
                businessKeyValue = rowValues[businessKeyColIdx];
            } else {
                businessKeyValue = defaultBusinessKey; // default business key does not handle alternative locale
            }
            if( businessKeyValue != null ) {
                props.put("BUSINESS_KEY", level.cacheObjectString(businessKeyValue));
            }
        }
        return props;
    }
    
	public boolean hasRecursiveHierarchy() {
	    return mHierarchy.isRecursive();
	}

    /**
	 * This map identifies the newly discovered members.  Keeping these 
	 *  separate from the member map was a way to handle queued loads of members
	 *  that are emptied in batches. Could avoid the use of this map if one
	 *  could ensure the batches are final contents are loaded before any
	 *  other persistence could occur.
     * */ 
    Map<ICacheKey, ICacheableObject> membersToCache = null;

    /**
     * Public constants for building member unique names outside this class; the loader itself does
     * not use them.
     */
    public static final String DOT_LEFT_BRACKET = ".[";
    public static final String RIGHT_BRACKET = "]";
    public static final int MIN_PARENT_NAME_PARTS = 2;
    private static final String DUMMY = "Dummy";
    
    /**
     * Inserts one sorted row, from the top level down. path[0] holds the all member or null, and
     * path[i+1] holds the member this row maps to at level i, so each level's parent is
     * path[levelIdx]. A member with existing level keys is reused; otherwise a new one is created.
     * Returns false only when there is no ancestor and no level-0 name column, and then the caller
     * keeps its previous row.
     */
    private boolean insertRow(IValue[] row, IValue[] prevRow, ICacheKey[] path,
							  List<ROLAPLevel> levelsToQuery, List<ROLAPMetaLevel> metaLevelsToQuery) {

        // Without an ancestor member the row is only inserted if there is a name column
        if (path[0] == null) {
        	if(queryAttributesColumn.getAttributeColumn(
                    "name", 0) == -1)
        		return false;
        }
        if (mCube.isCubingServicesCompatible()) {
            return processCSCompatibleInsertRow(
                       row,
                       prevRow,
                       path,
                       levelsToQuery,
                       metaLevelsToQuery
                   );
        }

        IValue colValue = null;
        int numLevels = levelsToQuery.size();

        int levelIdx;
        ROLAPMember.LevelKeys thisRowKeys = null;
        ROLAPMember.LevelKeys prevRowKeys = null;
        
        // Go from the top level of the hierarchy down. If this is an existing
        // member, it is reused, and any new members for that part of the
        // subtree are added further down each level.

        for (int levelToQueryIdx = numLevels - 1; levelToQueryIdx >= 0; levelToQueryIdx--) {
            // True when this row's level keys equal the previous row's keys at the same level.
            boolean gotDuplicateValue = false;
            levelIdx = numLevels - 1 - levelToQueryIdx;

            ROLAPLevel currentLevel = levelsToQuery.get(levelToQueryIdx);
            ROLAPMetaLevel currentMetaLevel = metaLevelsToQuery.get(levelToQueryIdx);
            Map<ROLAPMember.LevelKeys, ICacheKey> currentLevelKeysToMemberKeyMap = getLevelKeysToMemberKeyMap(currentLevel);

            String memberName;
            IValue businessKey;
            
			// The member's identity is the tuple of all level-key columns registered for this
			// level.
			thisRowKeys = 
                currentLevel.getMemberKeys(row, queryAttributesColumn.getAttributeColumns(
                        "level_key", levelIdx));
                
            if (prevRow != null) {
                prevRowKeys = currentLevel.getMemberKeys(
                    prevRow, queryAttributesColumn.getAttributeColumns("level_key", levelIdx));
                if (thisRowKeys.equals(prevRowKeys)) {
                    gotDuplicateValue = true;
                }
            }
            final ICacheKey iCacheKey = currentLevelKeysToMemberKeyMap.get(thisRowKeys);

            // An existing member is reused unless the balancer reports that a padding member is
            // needed between it and the current parent.
            if (iCacheKey != null && !mBalancer.needsPaddingMember(thisRowKeys, path[levelIdx])) {
                // The parent check can only see members still pending in membersToCache. Once a
                // flush has cleared the map, get returns null and the check does not run. Setting
                // disableDuplicateLevelCheck turns it off entirely.
                if (iCacheKey !=null && !disableDuplicateLevelCheck && membersToCache != null) {
                    // check if this is really a duplicate. Need to look into in-memory map
                    ICacheKey parentMemberKey = path[levelIdx];
                    ICacheableNameValueBasedContent iCacheableNameValueBasedContent = 
                        (ICacheableNameValueBasedContent) membersToCache.get(iCacheKey);
                    if (iCacheableNameValueBasedContent != null) {
                        ICacheKey parentMemberKeyFromCacheKey = (ICacheKey)
                            iCacheableNameValueBasedContent.get("PARENT_MEMBER_CACHE_KEY");
                        if (parentMemberKey != null) {
                            // The same keys under a different parent are an error; for example,
                            // month key 1 under year 2023 and again under 2024 when the month keys
                            // do not include the year.
                            if (parentMemberKey.compareTo(parentMemberKeyFromCacheKey) != 0) {
                                // parents are not the same.. this is a duplicate.. throw exception
                                reportDuplicateKeys(currentLevel, thisRowKeys);
                            }
                        } else {
                            if (parentMemberKeyFromCacheKey != null) {
                                // one parent key is non-null other is null ... throw exception
                                reportDuplicateKeys(currentLevel, thisRowKeys);
                            }
                        }
                    }
                }
                
                path[levelIdx + 1] = iCacheKey;
                ROLAPDimension dimension = (ROLAPDimension) mHierarchy.getDimension();
                // With localization by row, repeated rows of a member carry other locales, so
                // their captions and properties are merged into the reused member.
                if (dimension.isLocalizationMethodByRow()) {
                    final ICacheKey memberKey = currentLevelKeysToMemberKeyMap
                            .get(thisRowKeys);
                    // Both branches move path down to the reused member.
                    path[levelIdx + 1] = memberKey;
                    if (useBulkCaching)
                        updateMemberPropertiesInBulk(memberKey, currentLevel, currentMetaLevel,
                            levelIdx, row);
                    else
                        updateMemberProperties(memberKey, currentLevel, currentMetaLevel,
                            levelIdx, row);
                }
            } else {
                // A new member's last sibling is looked up under its parent or, at the top without
                // an ancestor, among the level's members; it is used only by the non-bulk
                // duplicate-row test.
                numOfMembersLoaded++;
                businessKey = null;
                ICacheKey cachedParentMemberKey = path[levelIdx];
                ICacheKey lastCachedSiblingMemberKey = null;

                List<ICacheKey> cachedSiblings = null;
                if (cachedParentMemberKey != null) {
                    cachedSiblings = memberChildMap.get(cachedParentMemberKey);
                    if (cachedSiblings != null && cachedSiblings.size() > 0) {
                        lastCachedSiblingMemberKey = cachedSiblings.get(cachedSiblings.size()-1);
                    }
                }
                else {
                    cachedSiblings = levelChildMap.get(currentLevel.getCacheKey());
                    if (cachedSiblings != null && cachedSiblings.size() > 0) {
                        lastCachedSiblingMemberKey = cachedSiblings.get(cachedSiblings.size()-1);
                    }
                }
                
                colValue = queryAttributesColumn.getNameValue(levelIdx, row);

                if ( colValue instanceof Value && ((Value) colValue).isNull()) {
                    colValue = null;
                }

                // A missing name gives an empty name and no business key; a present name is also
                // the default business key.
                if( colValue == null ) {
                    memberName = "";
                    businessKey = null;
                } else {
                    if (colValue instanceof IValue && colValue.isNull()) {
                        memberName = "";
                    } else {
                        memberName = colValue.toString();
                    }
                    businessKey = colValue;
                    
                    // This test reads the last sibling's name from storage, so it runs only when
                    // members are cached one at a time. It throws when the keys equal the previous
                    // row's keys and the name repeats the last sibling's.
                    if (!useBulkCaching) {
                    	try {
                            if (lastCachedSiblingMemberKey != null &&
                                memberName.equals(mStorage.getMemberNameFromCache(lastCachedSiblingMemberKey))) {
                                if (gotDuplicateValue) {
                                    reportDuplicateRow(row, levelIdx, queryAttributesColumn, levelsToQuery.get(levelToQueryIdx).getName());
                                }
                            }
                        } catch (CacheException e) {
                        	ROLAPCacheBase.throwCacheGetException(e, mCube.getName(),
                        			mHierarchy.getDimension().getName());
                        }
                    }
                }

                Map<String, Object> props = prepareMemberProperties(
                    memberName,
                    businessKey,
                    thisRowKeys,
                    row,
                    levelIdx,
                    currentLevel,
                    currentMetaLevel,
                    false
                );

                MetadataCacheKey currentCachedMemberKey = null;
                if (useBulkCaching) {
                    // In bulk mode the key is made up front and the member waits in
                    // membersToCache. The balancer receives a snapshot of path, because path
                    // changes for deeper levels and later rows.
                    currentCachedMemberKey = createKey();
                    path[levelIdx + 1] = currentCachedMemberKey;
                    mBalancer.collectHierarchyPaddingMembers(currentCachedMemberKey, props, currentLevel, path.clone(), levelIdx);

                    // Add member to be cached to map
                    membersToCache.put(currentCachedMemberKey, 
                            createCacheObject(currentCachedMemberKey, props, cachedParentMemberKey, currentLevel));
                    
                    if (membersToCache.size() >= maxBulkListSize) {
                        bulkCacheMembers(membersToCache);
                        membersToCache.clear();
                    }
                }
                else {
                    currentCachedMemberKey = cacheMember(props, cachedParentMemberKey, currentLevel);
                    path[levelIdx + 1] = currentCachedMemberKey;
                    mBalancer.collectHierarchyPaddingMembers(currentCachedMemberKey, props, currentLevel, path.clone(), levelIdx);
                }
                // Keys already mapped at this level, including a member for which the balancer
                // asked for padding, end in reportDuplicateKeys, which throws.
                if (currentLevelKeysToMemberKeyMap.get(thisRowKeys) != null) {
                    reportDuplicateKeys(currentLevel, thisRowKeys);
                }
                currentLevelKeysToMemberKeyMap.put(thisRowKeys, currentCachedMemberKey);
                if (cacheKeyToLevelKeyMap != null) {
                    cacheKeyToLevelKeyMap.put(currentCachedMemberKey, thisRowKeys);
                }
            }
        }
        return true;
    }
    
    /**
     * Insert path for cubing-services compatible mode, which compares each level's name and keys
     * with the previous row instead of the key map. Once a level differs, every deeper level gets
     * a new member, because newMember is never reset inside the loop. For previous row [2023, Q1,
     * Jan] and row [2023, Q2, Apr], the year is reused and Q2 and Apr are created.
     */
    private boolean processCSCompatibleInsertRow(
                               IValue[] row,
                               IValue[] prevRow,
                               ICacheKey[] path,
                               List<ROLAPLevel> levelsToQuery,
                               List<ROLAPMetaLevel> metaLevelsToQuery) {
                           
        IValue colValue = null;
        boolean newMember = false;
        int numLevels = levelsToQuery.size();
        int levelIdx;

        ROLAPMember.LevelKeys thisRowKeys = null;
        ROLAPMember.LevelKeys prevRowKeys = null;
        // Go from the top level of the hierarchy down. Once a level differs
        // from the previous row, every level below it gets a new member.

        for (int levelToQueryIdx = numLevels - 1; levelToQueryIdx >= 0; levelToQueryIdx--) {
            boolean memberKeyCreated = false;
            boolean gotDuplicateValue = false;
            levelIdx = numLevels - 1 - levelToQueryIdx;

            ROLAPLevel currentLevel = levelsToQuery.get(levelToQueryIdx);
            ROLAPMetaLevel currentMetaLevel = metaLevelsToQuery.get(levelToQueryIdx);
           
            colValue = queryAttributesColumn.getNameValue(levelIdx, row);

            if ( colValue instanceof Value && ((Value) colValue).isNull()) {
                colValue = null;
            }
            
            // A reused level leaves path untouched, so path still holds the previous row's member
            // for it; this is why the caller only advances prevRow past inserted rows.
            if (!newMember) {
                
                if (prevRow == null) {
    
                    newMember = true;
                    
                } else {
                    
                    // The previous row's name is read from this level's name column.
                    int column = queryAttributesColumn.getAttributeColumn(
                            "name", levelIdx);
                    
                    IValue prevColValue = prevRow[column];
                    if ( prevColValue instanceof Value && ((Value) prevColValue).isNull()) {
                        prevColValue = null;
                    }
                    
                    if (prevColValue == null) {
    
                        if (colValue != null) {
                            newMember = true;
                        }
    
                    } else if (colValue == null) {
    
                        newMember = true;
    
                    } else if (!colValue.equals(prevColValue)){

                        newMember = true;

                    } else {
            			thisRowKeys = 
                            currentLevel.getMemberKeys(row, queryAttributesColumn.getAttributeColumns(
                                    "level_key", levelIdx));
                        // Remembers that the keys were already computed, so the creation step
                        // below does not read them again.
                        memberKeyCreated = true;
                        prevRowKeys = currentLevel.getMemberKeys(
                            prevRow, queryAttributesColumn.getAttributeColumns("level_key", levelIdx));
    
                        if (!thisRowKeys.equals(prevRowKeys)) {
    
                            newMember = true;

                        } else {
                            
                            gotDuplicateValue = true;
                        }
                    }
                }                   
            }
            
            if (newMember) {

                numOfMembersLoaded++;
                String memberName = null;
                IValue businessKey = null;
                ICacheKey cachedParentMemberKey = path[levelIdx];
                ICacheKey lastCachedSiblingMemberKey = null;
                List<ICacheKey> cachedSiblings = null;
                
                if (cachedParentMemberKey != null) {
                    cachedSiblings = memberChildMap.get(cachedParentMemberKey);
                    if (cachedSiblings != null && cachedSiblings.size() > 0) {
                        lastCachedSiblingMemberKey = cachedSiblings.get(cachedSiblings.size()-1);
                    }
                }
                else {
                    cachedSiblings = levelChildMap.get(currentLevel.getCacheKey());
                    if (cachedSiblings != null && cachedSiblings.size() > 0) {
                        // get the member spec of the last sibling
                        lastCachedSiblingMemberKey = cachedSiblings.get(cachedSiblings.size()-1);
                    }
                }
                
                if( colValue == null ) {

                    memberName = "";
                    businessKey = null;

                } else {

                    if (colValue instanceof IValue && colValue.isNull()) {
                        memberName = "";
                    } else {
                        memberName = colValue.toString();
                    }

                    businessKey = colValue;
                    
                    if (!useBulkCaching) {
                        try {
                            if (lastCachedSiblingMemberKey != null &&
                                memberName.equals(mStorage.getMemberNameFromCache(lastCachedSiblingMemberKey))) {
                                if (gotDuplicateValue) {
                                    reportDuplicateRow(row, levelIdx, queryAttributesColumn, levelsToQuery.get(levelToQueryIdx).getName());
                                }
                            }
                        } catch (CacheException e) {
                        	ROLAPCacheBase.throwCacheGetException(e, mCube.getName(),
                        			mHierarchy.getDimension().getName());
                        }
                    }
                } 
                
                if (!memberKeyCreated) {
                    thisRowKeys = currentLevel.getMemberKeys(row, queryAttributesColumn.getAttributeColumns(
                            "level_key", levelIdx));
                }                    

                Map<String, Object> props = prepareMemberProperties(
                                                memberName,
                                                businessKey,
                                                thisRowKeys,
                                                row,
                                                levelIdx,
                                                currentLevel,
                                                currentMetaLevel,
                                                false
                                            );
                MetadataCacheKey currentCachedMemberKey = null;
                
                if (useBulkCaching) {
                    currentCachedMemberKey = createKey();
                    path[levelIdx + 1] = currentCachedMemberKey;
                    mBalancer.collectHierarchyPaddingMembers(currentCachedMemberKey, props, currentLevel, path.clone(), levelIdx);

                    // Add member to be cached to map
                    membersToCache.put(currentCachedMemberKey, 
                            createCacheObject(currentCachedMemberKey, props, cachedParentMemberKey, currentLevel));
                    
                    if (membersToCache.size() >= maxBulkListSize) {
                        bulkCacheMembers(membersToCache);
                        membersToCache.clear();
                    }
                }
                else {
                    currentCachedMemberKey = cacheMember(props, cachedParentMemberKey, currentLevel);
                    path[levelIdx + 1] = currentCachedMemberKey;
                    mBalancer.collectHierarchyPaddingMembers(currentCachedMemberKey, props, currentLevel, path.clone(), levelIdx);
                }

                // The key map is consulted only after creation, so equal keys that reappear later
                // under a differing ancestor raise the duplicate-keys error.
                Map<ROLAPMember.LevelKeys, ICacheKey> currentLevelKeysToMemberKeyMap = getLevelKeysToMemberKeyMap(currentLevel);
                if (currentLevelKeysToMemberKeyMap.get(thisRowKeys) != null) {
                    reportDuplicateKeys(currentLevel, thisRowKeys);
                }
                currentLevelKeysToMemberKeyMap.put(thisRowKeys, currentCachedMemberKey);
                if (cacheKeyToLevelKeyMap != null) {
                    cacheKeyToLevelKeyMap.put(currentCachedMemberKey, thisRowKeys);
                }
            }
        }
        return true;
    }

	private boolean isCubingServicesCompatible() {
		return mCube.isCubingServicesCompatible();
	}

	/**
	 * Each call builds a new member query for this cube's schema, bound to the loaded hierarchy.
	 */
	protected IROLAPQuery getQuery(){
		IROLAPQuery query = new ROLAPMemberQuery(mCube.getSchema(), mCube);
		if (query instanceof ROLAPMemberQuery) {
			((ROLAPMemberQuery)query).setHierarchy(mHierarchy);
		}
		return query;
	}

    /**
     * Wraps the population pass in a named timer; stop is called only when startTimer returned a
     * timer.
     */
    private void populateLevelMembers(IROLAPQueryResultIterator resultIterator,
                                      List<ROLAPLevel> levelsToQuery,
                                      List<ROLAPMetaLevel> metaLevelsToQuery,
                                      ICacheKey[] path) {
	    ZipiTimer zipiTimer = ZipiBridge.startTimer("DCPopulatingLevelMembersForHierarchy");
	    try {
	    	tryToPopulateLevelMembers(resultIterator, levelsToQuery, metaLevelsToQuery, path);
	    } finally {
	        if (zipiTimer != null) zipiTimer.stop();
	    }
    }

	/**
	 * Consumer side of a producer-consumer pair. A fetch task on the unbounded pool copies result
	 * rows into a Pipe while this thread inserts them with one row of look-ahead. If the loop ends
	 * early, an error is pushed into the pipe so the producer stops, and the task is always
	 * awaited. Only the first failure is rethrown: cancellation as is, anything else wrapped in
	 * XQERuntimeException.
	 */
	private void tryToPopulateLevelMembers(IROLAPQueryResultIterator resultIterator,
			List<ROLAPLevel> levelsToQuery, List<ROLAPMetaLevel> metaLevelsToQuery, ICacheKey[] path) {
	    ROLAPLog.logOpStart(LogLevel.TRACE,
	    	     "ROLAPCubes.Loader",
	    	     "Started populating level members for hierarchy " + mHierarchy.getUniqueName()
	    	);

	    Future<Void> rowFetchTaskResult = null;
	    Pipe<IValue[]> rowQueue = null;
	    boolean operationCancelExceptionThrown = false;
	    Exception exception = null;
	    try {
            boolean moreRows = false;
            FormatId[] formatIds = resultIterator.getColumnFormat();
            int numCols = formatIds.length;
    
            // The rows flow through a pipe. This requires fetching
            //  rows in a separate thread. These rows are clones of the ones returned
            //  from the query iterator.
            rowQueue = new Pipe<IValue[]>(NUM_ROWS_IN_ONE_BLOCK, NUM_BLOCKS_IN_QUEUE);
            final HierarchyIteratorFetchTask fetchTask = new HierarchyIteratorFetchTask(mCube, mHierarchy, rowQueue, resultIterator);
            final Callable<Void> wrappedTask = ROLAPCallable.decorateCallable(fetchTask);
            // The task is decorated by ROLAPCallable.decorateCallable before it is submitted to
            // the thread pool.
            rowFetchTaskResult = UnboundedThreadPool.getThreadPool().submit(wrappedTask);
            final Iterator<IValue[]> rowIterator = rowQueue.iterator();
    
            IValue[] row = new IValue[numCols];
            IValue[] prevRow = null;
            IValue[] nextRow = null;
    
	        int counter = 0;
	
	        if (rowIterator.hasNext()) {
	            row = rowIterator.next();
	            moreRows = true;
	        }
	
	        if( !moreRows ) {
	            mCube.getMessages().addMessage(
	                    XQEMessageKeys.RLU_HierarchyLoadNoRows,
	                    mHierarchy.getUniqueName()
	            );
	        } 
	        
		    // The pending map must exist before the first insert, because insertRow's bulk branch
		    // puts into it without a null check.
		    if (useBulkCaching) {
		        membersToCache = new HashMap<ICacheKey, ICacheableObject>();
		    }

		    // Stop early when the load is marked done or the request is cancelled.
            while (moreRows && !getDone()) {
		        boolean inserted = insertRow(row, prevRow, path, levelsToQuery, metaLevelsToQuery);

	            counter++;
	
	            if (rowIterator.hasNext()) {
	                nextRow = rowIterator.next();
	            } else {
	                nextRow = null;
	                moreRows = false;
	            }
	
	            if (moreRows) {
	                // An uninserted row is skipped as the comparison row, so prevRow always refers
	                // to the last row that updated path.
	                if( inserted ) {
	                    prevRow = row;
	                }
	                row = nextRow;
	            }
	        }

            // Rows are still left only when the loop stopped because the load was marked done. The
            // error lets the producer, possibly blocked on a full pipe, stop adding rows.
            if (moreRows) {
                rowQueue.setError(new PipeConsumerEndedException());
            }
            // Waits for the producer; a failure in the fetch task arrives here as
            // ExecutionException.
            rowFetchTaskResult.get();

		    if (useBulkCaching) {
                // Flushes the members left below the bulk threshold, then drops the map so later
                // code does not see stale pending entries.
                if (membersToCache != null && !membersToCache.isEmpty()) {
                    bulkCacheMembers(membersToCache);
                    membersToCache.clear();
                    membersToCache = null;
                }
		    }

	        logNumberOfMembersLoadedMsg(mHierarchy, numOfMembersLoaded, true);
	        
	        ROLAPLog.log("ROLAPCubes.Loader", String.format(
	                         "%,d enqueues when pipe full out of %,d total enqueues for hier %s.",
	                         rowQueue.getNumEnquesWhenFull(), rowQueue.getNumEnques(), mHierarchy.getName()));
	    } catch (final InterruptedException e) {
	        exception = new XQERuntimeException(e);
	    } catch (final ExecutionException e) {
            exception = new XQERuntimeException(e);
        } catch( final OperationCanceledException e ) {
    	    operationCancelExceptionThrown = true;
            exception = e;
        } finally {
            //     If there was an exception, we need to make sure we have the fetch task thread catch the
            //    exit and doesn't hang on the queue.
            if( rowFetchTaskResult != null && !rowFetchTaskResult.isDone() ) {
                rowQueue.setError(new PipeConsumerEndedException());
                // Fetch task could be hung trying to put an item into the queue just to get ended
                //   by the exception we pushed in.
                try {
                    rowFetchTaskResult.get();
                } catch (final ExecutionException e) {
                    // The PipeConsumerEndedException pushed above is expected from the producer
                    // and is not treated as a new failure.
                    if (exception == null && !(e.getCause() instanceof PipeConsumerEndedException)) {
                        exception = new XQERuntimeException(e);
                    }
                } catch (Throwable e) {
                    if (exception == null) {
                        exception = new XQERuntimeException(e);
                    }
                }
            }
		    ROLAPLog.logOpEnd(LogLevel.TRACE, "ROLAPCubes.Loader",
    		     "Finished populating level members for hierarchy " + mHierarchy.getUniqueName()
            );
		}
        // Only the caught types are stored in exception, so the cast is either
        // OperationCanceledException or XQERuntimeException; other runtime exceptions propagate
        // directly after the finally block.
        if( exception != null ) {
	        if( operationCancelExceptionThrown ) {
		        throw (OperationCanceledException) exception;
		    } else {
		        throw (XQERuntimeException) exception;
		    }
		}
    }

    /**
     * Writes the member count to both the debug log and the loader log; cached=false adds a note
     * that the members are not in the member cache.
     */
    public static void logNumberOfMembersLoadedMsg(ROLAPHierarchy hier,  int numberOfMembers, boolean cached) {

        String msg = hier.getUniqueName() + " loaded " + numberOfMembers + " members";
        if( !cached ) {
        	msg += " (not in member cache)";
        }
        XQEDebugLog.out.println(msg);
        ROLAPLog.log("ROLAPCubes.Loader", msg);
    }

	/**
	 * Rows per block and number of blocks passed to the Pipe constructor in
	 * tryToPopulateLevelMembers.
	 */
	private static final int NUM_ROWS_IN_ONE_BLOCK = 500;
	private static final int NUM_BLOCKS_IN_QUEUE = 30;
	private static final int CAPACITY = 100;

	/**
	 * Standard load: resolves attribute types, then registers level columns, related attributes
	 * and sort items in that order, because the column handler relies on it. Then it executes the
	 * query and streams rows starting from the all member, or from no ancestor, at path[0]. The
	 * iterator is closed even on failure, and afterwards the balancer prunes and re-captions
	 * padding members using the child maps.
	 */
	private void buildStandard(List<ROLAPLevel> levelsToQuery, List<ROLAPMetaLevel> metaLevelsToQuery) {
		IROLAPQuery query = getQuery();
		
		resolveAttributeDataTypes(levelsToQuery, metaLevelsToQuery);
		
		addLevelExpressions(query, metaLevelsToQuery);
		addRelatedAttributesStandard(query, metaLevelsToQuery);
		addSortAttributes(query, metaLevelsToQuery);

		IROLAPQueryResultIterator resultIterator = query.execute();
        try {
            // path holds one slot per queried level plus the ancestor slot at index 0.
            ICacheKey[] path = new ICacheKey[levelsToQuery.size()+1];
            Level rootLevel = (Level) mHierarchy.getLevel(0);
            if (rootLevel instanceof ROLAPAllLevel) {
                MemberProxy allMember = (MemberProxy)((ROLAPAllLevel)rootLevel).getAllMember();
                path[0] = allMember.getCacheKey();
            } else
                path[0] = null;
            populateLevelMembers(resultIterator, levelsToQuery, metaLevelsToQuery, path);
        } finally {
            resultIterator.close();
        }
        // Padding cleanup must see the final child maps, before populateParents copies them to
        // storage.
        mBalancer.removeExtraneousPaddingMembers(memberChildMap, levelChildMap, mStorage);
        mBalancer.adjustPaddingMemberCaption();
}
	
	/**
	 * Runs only when priming was requested and the dimension is not the measures dimension. The
	 * reverse key map is lent to the hierarchy just for initializeLevelMembers. Then each level
	 * builds its level-key lookup, and the level member key lists are cleared in storage because
	 * the hierarchy now holds those members.
	 */
	private void primeLevelMembers() {
		if (mPrimeLevelMembers && !mHierarchy.getDimension().isMeasuresDimension()) {
			if (ROLAPLog.isOn("ROLAPCubes.Loader", LogLevel.TRACE)) {
				ROLAPLog.logOpStart(LogLevel.TRACE,
					     "ROLAPCubes.Loader",
					     "Started priming level members for hierarchy " + mHierarchy.getUniqueName()
				);
			}
			mHierarchy.setCacheKeyToLevelKeyMap(cacheKeyToLevelKeyMap);
			mHierarchy.initializeLevelMembers();
			mHierarchy.setCacheKeyToLevelKeyMap(null);
			if (ROLAPLog.isOn("ROLAPCubes.Loader", LogLevel.TRACE)) {
				ROLAPLog.logOpEnd(LogLevel.TRACE,
					     "ROLAPCubes.Loader",
					     "Finished priming level members for hierarchy " + mHierarchy.getUniqueName()
				);
			}
	        
			if (ROLAPLog.isOn("ROLAPCubes.Loader", LogLevel.TRACE)) {
				ROLAPLog.logOpStart(LogLevel.TRACE,
					     "ROLAPCubes.Loader",
					     "Started builing level keys to member map for hierarchy " + mHierarchy.getUniqueName()
				);
			}
	        for (ILevel level : mHierarchy.getLevels()) {
	            ((ROLAPLevel)level).getMember(new ROLAPMember.LevelKeys(null), false);
	        }
			if (ROLAPLog.isOn("ROLAPCubes.Loader", LogLevel.TRACE)) {
				ROLAPLog.logOpEnd(LogLevel.TRACE,
					     "ROLAPCubes.Loader",
					     "Finished builing level keys to member map for hierarchy " + mHierarchy.getUniqueName()
				);
			}
			// for performance reasons, remove level members from the level cache,
			// since they have been primed in the hierarchy
	        for (ILevel level : mHierarchy.getLevels()) {
	            mStorage.setPropValueInCache(((ROLAPLevel)level).getCacheKey(), "LEVEL_MEMBERS_CACHE_KEYS", null, mHierarchy.getDimension(), mCube);
	        }
		}
	}

	/**
	 * Throws a duplicate-member error naming the row's values for every level above the given one,
	 * joined as a quoted identifier with "NULL" for a missing value; for level 0 the qualifier
	 * list is empty.
	 */
	private void reportDuplicateRow(IValue[] row, int level,
			ROLAPQueryAttributesToColumnsHandler queryColumnHandler, String levelName) {
		String[] qualifiers = new String[level];
		IValue colValue = null;
		for (int i = 0; i < level; i++) {
			colValue = queryColumnHandler.getNameValue(i, row);
			if (colValue == null) {
				qualifiers[i] = "NULL";
			}
			else {
				qualifiers[i] = colValue.toString();
			}
		}
    	throw new XQERuntimeException(
		 	XQEMessageKeys.ROL_DimHierAddMemberDuplicateMemberException, 
		 	quoteIdentifier(qualifiers),
		 	levelName);
	}

	/**
	 * Returns the level's key map, creating and registering an empty one on first use.
	 */
	private Map<ROLAPMember.LevelKeys, ICacheKey> getLevelKeysToMemberKeyMap(ILevel level) {
	    Map<ROLAPMember.LevelKeys, ICacheKey> levelKeysToMemberKeyMap = levelToLevelKeysToMemberKeyMap.get(level);
	    if (levelKeysToMemberKeyMap == null) {
	        levelKeysToMemberKeyMap = new HashMap<ROLAPMember.LevelKeys, ICacheKey>();
	        levelToLevelKeysToMemberKeyMap.put(level, levelKeysToMemberKeyMap);
	    }
	    return levelKeysToMemberKeyMap;
    }

    /**
     * Translates the level's cached property names into ids once per level and keeps them for
     * later members.
     */
    private int[] getLevelMemberCachedPropertyIds(ILevel level) {
        int[] levelMemberCachedPropertyIds = levelToLevelMemberCachedPropertyIds.get(level);
        if (levelMemberCachedPropertyIds == null) {
            String[] levelMemberCachedProperties = ((ROLAPLevel)level).getLevelMemberCachedProperties();
            levelMemberCachedPropertyIds = CacheableNameValueBasedArrayImmutableKeys.getIdsForProps(levelMemberCachedProperties);
            levelToLevelMemberCachedPropertyIds.put(level, levelMemberCachedPropertyIds);
        }
        return levelMemberCachedPropertyIds;
    }
    
    /**
     * Always throws. The message names the conflicting keys, the level, and the parent of the
     * member already mapped to those keys; the parent name stays empty when there is no mapped
     * member or no parent. A cache read failure is rethrown as a cache-get error instead.
     */
    private void reportDuplicateKeys(ROLAPLevel level, ROLAPMember.LevelKeys keys) {
        String parentMemberName = "";
        ICacheKey cacheKey = getLevelKeysToMemberKeyMap(level).get(keys);
        try {
            if (mCube != null && cacheKey != null) {
                final ICacheKey parentKey = mStorage.getMemberParentFromCache(cacheKey);
                if (parentKey != null) {
                    parentMemberName = mStorage.getMemberNameFromCache(parentKey);
                }
            }
        } catch (CacheException e) {
        	ROLAPCacheBase.throwCacheGetException(e, mCube.getName(), 
        			mHierarchy.getDimension().getName());
        }
        throw new XQERuntimeException(
                XQEMessageKeys.ROL_DimLevelAddMemberDuplicateMemberKeysException,
                quoteIdentifier(keys.getStringValues()),
                level.getUniqueName(),
                quoteIdentifier(parentMemberName)
        );
    }
    
    /**
     * Chooses the recursive, measures, validation or standard load; all four end in
     * populateParents, which for measures pushes empty maps.
     */
    private void loadLevelMembers()
    {
        if (mHierarchy.isRecursive()) {
            buildRecursive();
        }
        else if (mHierarchy.getDimension().isMeasuresDimension()) {
			List<IMember> measuresList =
                ((ROLAPLevel) mHierarchy.getLevel(0)).getMembers(false, true);
            logNumberOfMembersLoadedMsg(mHierarchy, measuresList.size(), false);
        }
        else {
            ArrayList<ROLAPLevel> levelsToQuery = new ArrayList<ROLAPLevel>();
            ArrayList<ROLAPMetaLevel> metaLevelsToQuery = new ArrayList<ROLAPMetaLevel>();
            
            // The lists come back bottom-up, which the level-index arithmetic in the query
            // builders and insert methods depends on.
            getLevelsToQuery(mHierarchy, levelsToQuery, metaLevelsToQuery, "Loading level members for ");
            
            if (mCube.isValidateCube())
                buildValidate(levelsToQuery,  metaLevelsToQuery);
            else
                buildStandard(levelsToQuery,  metaLevelsToQuery);
        }
        populateParents();
    } 
    
    /**
     * Walks from the lowest level up through getPreviousLevel until it reaches a null level, a
     * level without meta level, or the all level. For All, Year, Quarter the result is [Quarter,
     * Year].
     */
    private void getLevelsToQuery(ROLAPHierarchy hierarchy, ArrayList<ROLAPLevel> levelsToQuery, ArrayList<ROLAPMetaLevel> metaLevelsToQuery, String msgHead) {
        ROLAPLevel currentLevel = (ROLAPLevel)hierarchy.getLevels().get(hierarchy.getLevelCount()-1);
        ROLAPMetaLevel currentMetaLevel = currentLevel.getMetaLevel();
        while (currentLevel != null && currentMetaLevel != null &&
                !currentLevel.isAllLevel()) {
            levelsToQuery.add(currentLevel);
            metaLevelsToQuery.add(currentLevel.getMetaLevel());
            final String levelMsg = msgHead + currentLevel.getUniqueName();
            ROLAPLog.log("ROLAPCubes.Loader", levelMsg);
            currentLevel = (ROLAPLevel) currentLevel.getPreviousLevel();
        }
    }

	/**
	 * Copies the gathered child lists into storage, first member children, then level members; any
	 * cache failure is rethrown as a cache-put error.
	 */
	private void populateParents() {
	    try {
            for (java.util.Map.Entry<ICacheKey, List<ICacheKey>> entry : memberChildMap.entrySet()) {
                mStorage.addChildrenToCachedParent(entry.getKey(), entry.getValue());
            }
            for (java.util.Map.Entry<ICacheKey, List<ICacheKey>> entry : levelChildMap.entrySet()) {
                mStorage.addMembersToCachedLevel(mHierarchy, entry.getKey(), entry.getValue());
            }
        } catch (CacheException e) {
        	ROLAPCacheBase.throwCachePutException(e, mCube.getName(), 
        			mHierarchy.getDimension().getName());
        }
    }

	/**
	 * This method will add an alldimension member and populate all the child level members.
	 */
	public void execute() {
		// If the loader is already marked done, execute returns at once; the finally block then
		// marks the hierarchy finished_failure because success was never set.
		try {
			mHierarchy.setLoadStatus(ROLAPHierarchy.LoadStatusEnum.started);

			if (getDone())
				return;		
				
			// Members must be loaded before priming, which reads cacheKeyToLevelKeyMap, and before
			// calculated and relative-time members are added.
			loadLevelMembers();
	        primeLevelMembers();
	        loadCalculatedMembers(mHierarchy.getMetaHierarchy());
			mHierarchy.createRelativeTimeMembers(mCube);
			
			//Load measure folder for outline-level hierarchies
			mHierarchy.loadMeasureFolders();
			// completed is set before the success status; any exception before this point leaves
			// the status to be set to finished_failure in the finally block.
			completed = true;

			mHierarchy.setLoadStatus(ROLAPHierarchy.LoadStatusEnum.finished_success);
			// Logs, per level, how many distinct strings each member property's map holds.
			StringBuilder sb = new StringBuilder("Hier cache info for " + mHierarchy.getName() + "\n");
			for (final Map.Entry<ILevel, List<HashMap<String, String>>> entries : this.levelToAttributeStringCache
					.entrySet()) {
				sb.append("  Level " + entries.getKey().getName() + ":  ");
				List<HashMap<String, String>> attributeCacheList = entries
						.getValue();
				for (int i = 0; i < attributeCacheList.size(); ++i) {
					sb.append("#" + i + ": ");
					sb.append(attributeCacheList.get(i).size() + " entries,  ");
				}
				sb.append('\n');
			}
			ROLAPLog.log("ROLAPCubes.Loader", sb.toString());
		} finally {
		    // Mark the hier as failed if it never succeeded.
		    if (mHierarchy.getLoadStatus() != ROLAPHierarchy.LoadStatusEnum.finished_success)
		        mHierarchy.setLoadStatus(ROLAPHierarchy.LoadStatusEnum.finished_failure);
		}
	}
	
	/**
	 * Only direct children of the meta hierarchy that are calculated members are added; a null
	 * meta hierarchy adds nothing.
	 */
	public void loadCalculatedMembers(ROLAPMetaHierarchy metaHierarchy) {
	    if (metaHierarchy != null) {
    	    int ct = metaHierarchy.getChildCount();
    	    for (int i=0; i< ct; i++) {
    	        ROLAPMetaObject obj = metaHierarchy.getChild(i);
    	        if (obj instanceof ROLAPMetaCalculatedMember)
    	            addModelDefinedCalculation(mCube, (ROLAPMetaCalculatedMember)obj);
    	    }
	    }
	}
	
	private void addModelDefinedCalculation(ROLAPCube cube, ROLAPMetaCalculatedMember metaCalcMember) {
	        String name = metaCalcMember.getName();
	        String expression = metaCalcMember.getV5Expression();
	        
	        // A calculated member without a name or expression is skipped without a message.
	        if (name != null && expression != null) { // TODO: error if no name or formula??
	            mHierarchy.createCalculatedMember(cube, name, null, 0, null, null, metaCalcMember, existingCalcMembers);
	        }
	}
	
	/**
	 * Logs an invalid calculated member and records it on the cube. The root error key is reported
	 * with the member's name and every other key with the parent's name; the overload below does
	 * the same for virtual cubes.
	 */
	public static void logInvalidCalculatedMemberError(ROLAPCube rolapCube,
			IROLAPHierarchy rolapHierarchy, String memberName, String parentName,
			IMessageKey.Param1 errorKey) {
		String errorMessage = XQEMessages
				.getMessage(XQEMessageKeys.ROL_InvalidCalculatedMemberDefinition,
						XQEMessages.getCurrProductLocale(), memberName,
						rolapHierarchy.getUniqueName());
		if (errorKey == XQEMessageKeys.ROL_InvalidRootCalculatedMember) {
			ROLAPLog.logError("ROLAPCubes.Loader", errorMessage,
					new XQERuntimeException(errorKey, memberName));
		} else {
			ROLAPLog.logError("ROLAPCubes.Loader", errorMessage,
					new XQERuntimeException(errorKey, parentName));
		}
		rolapCube.addInvalidCalculatedMember(rolapHierarchy, memberName);
	}
	
	public static void logInvalidCalculatedMemberError(IROLAPVirtualCube rolapCube,
			IROLAPHierarchy rolapHierarchy, String memberName, String parentName,
			IMessageKey.Param1 errorKey) {
		String errorMessage = XQEMessages
				.getMessage(XQEMessageKeys.ROL_InvalidCalculatedMemberDefinition,
						XQEMessages.getCurrProductLocale(), memberName,
						rolapHierarchy.getUniqueName());
		if (errorKey == XQEMessageKeys.ROL_InvalidRootCalculatedMember) {
			ROLAPLog.logError("ROLAPCubes.Loader", errorMessage,
					new XQERuntimeException(errorKey, memberName));
		} else {
			ROLAPLog.logError("ROLAPCubes.Loader", errorMessage,
					new XQERuntimeException(errorKey, parentName));
		}
		rolapCube.addInvalidCalculatedMember(rolapHierarchy, memberName);
	}
 
	/**
	 * Volatile so a setDone call from another thread is seen by the loading loop.
	 */
	private volatile boolean mDoneFlag;
	private volatile boolean completed;
	/**
	 * Also consults the cancel manager, so calling it may throw OperationCanceledException.
	 */
	public boolean getDone() {
		return mDoneFlag || isCancelled();
	}
	public void setDone(boolean flag) {
		mDoneFlag = flag;
	}
	
	public boolean isCompleted() {
		return completed;
	}

	/**
	 * Never returns true: a cancelled request throws, and otherwise the result is false, including
	 * when there is no cancel manager.
	 */
	public boolean isCancelled() {
        if (cancelManager != null && cancelManager.isRequestCancelled()) {
            throw new OperationCanceledException();
        }
        return false;
    }	

    /**
     * Shareable dimensions key members under 0 instead of the dimension's index in this cube; the
     * second part comes from the dimension's getmaxMemberId.
     */
    private MetadataCacheKey createKey() {
        ROLAPDimension d =  (ROLAPDimension) (mHierarchy.getROLAPDimension());
    	if ( d.isShareable()) {
    		return new MetadataCacheKey(0, d.getmaxMemberId());
    	} else {
        	return new MetadataCacheKey(mDimensionIndexInCube, d.getmaxMemberId());
    		
    	}		
	}
	
    /**
     * Besides building the cache object, records the member in memberChildMap under its parent and
     * in levelChildMap under its level, and stores the parent key in props. The member therefore
     * counts as a sibling even before it reaches storage, and child order is call order.
     */
    private ICacheableObject createCacheObject(MetadataCacheKey cachedMemberKey, Map<String, Object> props, ICacheKey cachedParentMemberKey, ROLAPLevel level) {
        if (cachedParentMemberKey != null) {
            props.put("PARENT_MEMBER_CACHE_KEY", cachedParentMemberKey);
            addChildToParentList(memberChildMap, cachedMemberKey, cachedParentMemberKey);
        } 
        addChildToParentList(levelChildMap, cachedMemberKey, level.getCacheKey());
        // it is important to use the layered key for putting in keys
        return new CacheableNameValueBasedArrayImmutableKeys(cachedMemberKey, getLevelMemberCachedPropertyIds(level), props);    
    }
	
	/**
	 * Sends all pending members to storage in one call; the caller clears the map afterwards.
	 */
	private void bulkCacheMembers(Map<ICacheKey, ICacheableObject> members) {
        try {
            List<ICacheableObject> bulkMemberCache = new ArrayList<ICacheableObject>(members.values());
            mStorage.bulkCacheMembers(bulkMemberCache);
        } catch (CacheException e) {
        	ROLAPCacheBase.throwCachePutException(e, mCube.getName(), 
        			mHierarchy.getDimension().getName());
        }
	}
	
    /**
     * Builds the cache object and stores it at once, returning the new key so the caller can
     * continue the path.
     */
    private MetadataCacheKey cacheMember(Map<String, Object> props, ICacheKey cachedParentMemberKey, ROLAPLevel level) {
        MetadataCacheKey cachedMemberKey = createKey();
        ICacheableObject cachedMemberContent = createCacheObject(cachedMemberKey, props, cachedParentMemberKey, level);
        try {
            mStorage.cacheMember(cachedMemberContent);
        } catch (CacheException e) {
        	ROLAPCacheBase.throwCachePutException(e, mCube.getName(), 
        			mHierarchy.getDimension().getName());
        }
        return cachedMemberKey;
    }
	
	/**
	 * Appends the child to the parent's list, creating the list on the first child.
	 */
	private void addChildToParentList(Map<ICacheKey, List<ICacheKey>> parentChildMap, ICacheKey child, ICacheKey parent) {
		List<ICacheKey> children = parentChildMap.get(parent);
		if (children == null) {
			children = new ArrayList<ICacheKey>();
			children.add(child);
			parentChildMap.put(parent, children);
		}
		else {
			children.add(child);
		}
	}
	
	public ROLAPHierarchy getLoadedHierarchy(){
		return mHierarchy;
	}
	
	/**
	 * Creates a quoted identifier from an array of strings
	 * by joining them together with dots
	 *
	 * For example,
	 *
	 * <pre> {"foo", "bar"} -&gt; "[foo].[bar]" </pre>
	 */
	public static String quoteIdentifier(String[] ident) {
		StringBuilder sb = new StringBuilder(100);
		quoteIdentifier(ident, sb);
		return sb.toString();
	}

	/**
	 * Appends the quoted identifiers, joined together with dots,
	 * to a StringBuilder.
	 */
	public static void quoteIdentifier(String[] ident, StringBuilder sb) {
		for (int idx = 0; idx < ident.length; idx++) {
			quoteIdentifier(ident[idx], sb);
			if (idx < ident.length - 1) {
				sb.append('.');
			}
		}
	}

	/**
	 * Creates the quoted representation of an identifier.
	 * For example, "San Francisco" becomes "[San Francisco]".
	 */
	public static String quoteIdentifier(String ident) {
		// The capacity covers the two brackets; doubled closing brackets simply grow the builder.
		int identlen = ident.length();
		
		//assume, at most, only 2 quotes are needed along ident's length
		StringBuilder sb = new StringBuilder(identlen + 2);
		quoteIdentifier(ident, sb);
		return sb.toString();
	}

	/**
	 * Creates the quoted representation of an identifier,
	 * appending it to a StringBuilder.
	 *
	 */
	public static void quoteIdentifier(String ident, StringBuilder sb) {
		//assume that some characters may need quoting.
		sb.append('[');
		for (int idx = 0; idx < ident.length(); idx++) {
			char ch = ident.charAt(idx);
			if (ch == ']') {
				sb.append(']');
			}
			sb.append(ch);
		}
		sb.append(']');
	}
	
	/**
	 * The function is for debug purpose.  Implemented simply
	 * by using the iteration toString of the given values.  Surrounded
	 * by brakets []. 
	 */
	private String valuesToString(IValue[] values) {
		String str = "";
		str += '[';
		for(IValue value : values) {
			if ( str.length() > 1) {
				str += ", ";
			}
			str += value;
		}
		str += ']';
		return str;
	}
	

	/**
	 * Producer for tryToPopulateLevelMembers: reads the result iterator on a pool thread and adds
	 * a fresh copy of each row to the pipe.
	 */
	private static class HierarchyIteratorFetchTask extends ROLAPCallable<Void> {
	    private final Pipe<IValue[]> pipe;
	    private final IROLAPQueryResultIterator resultIterator;
	    private final ROLAPHierarchy hier;

	    HierarchyIteratorFetchTask(final ROLAPCube cube, final ROLAPHierarchy hierarchy, final Pipe<IValue[]> thePipe,
	                               final IROLAPQueryResultIterator theResultIterator) {
	        super(cube);
	        pipe = thePipe;
	        resultIterator = theResultIterator;
	        hier = hierarchy;
	    }

	    /**
	     * Copies each row's columns into a new array and clears text collators, as the loading
	     * loop does. A PipeConsumerEndedException from the consumer ends the task quietly, and
	     * other failures are rethrown with the 1-based column and row numbers when row data is at
	     * hand. producerFinished runs in every case so the consumer's iterator can end.
	     */
	    @Override
	    public Void callImpl() throws Exception {
    	    int rowCount = 0;
    	    int colNumber = -1;
	        IValue[] values = null;
	        try {
	            FormatId[] formatIds = resultIterator.getColumnFormat();
	            int numCols = formatIds.length;
	            while (resultIterator.hasNext()) {
	                rowCount++;
	                IValue[] row = new IValue[numCols];
	                values = resultIterator.next().getColumns();
	                if (values.length > 0) {
	                    for (colNumber=0; colNumber < numCols; colNumber++) {
	                        IValue v = values[colNumber];
	                        row[colNumber] = (IValue) v.copy();
	                        // Using global collator may cause bad performance. To workaround
	                        // it, set a null collator. As the result, the default collator is
	                        // used.
	                        if (row[colNumber] instanceof TextValue) {
	                            ((TextValue) row[colNumber]).setCollator(null);
	                        }
	                   }
	                }
	                // Cleared before handing the row off, so a failure after this point is
	                // reported without that row's data.
	                values = null;
	                pipe.add(row);
	            }
	            return null;
	        } catch (final PipeConsumerEndedException e) {
	            // Probably due to some exception in the loading thread not this one.
	            // So ignore and just bail.
	        } catch( Throwable ex ) {
	            if (values != null) {
	                final String rowData = formatValues(values);
	                throw new XQERuntimeException(XQEMessageKeys.ROL_HierarchyLoadErrorAccessingValues, ex,
	                        hier.getName(), Integer.valueOf(colNumber+1), Integer.valueOf(rowCount), rowData);
	            } else {
	                throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, ex);
	            }
	        } finally {
	            // The equivalent of closing the pipe.
	            pipe.producerFinished();
	        }
	        return null;
	    }
	    
	    /**
	     * Joins each value's text followed by a comma, including after the last one; a value whose
	     * toString throws appears as "<?>".
	     */
	    private String formatValues(IValue[] values) {
	    	final StringBuilder sb = new StringBuilder();
	    	if (values != null){
	    		for (int i = 0; i < values.length; i++) {
	    			try{
	    				sb.append(values[i].toString());
	    			}catch(Throwable t){
	    				sb.append("<?>");
	    			}
	    			sb.append(',');
	    		}
	    	}
	    	return sb.toString();
	    }
	}
	
	
	/**
	 * Validation load: builds and executes the same query as buildStandard, but reads no rows.
	 * Instead it caches one member named DUMMY per level, each the child of the one above,
	 * starting under the all member when there is one.
	 */
	private void buildValidate(List<ROLAPLevel> levelsToQuery, List<ROLAPMetaLevel> metaLevelsToQuery) {
	    IROLAPQuery query = getQuery();
	    
	    resolveAttributeDataTypes(levelsToQuery, metaLevelsToQuery);
	    
	    addLevelExpressions(query, metaLevelsToQuery);
	    addRelatedAttributesStandard(query, metaLevelsToQuery);
	    addSortAttributes(query, metaLevelsToQuery);

	    final IROLAPQueryResultIterator resultIterator = query.execute();
	    try {
	        final ICacheKey[] path = new ICacheKey[levelsToQuery.size()+1];
	        Level rootLevel = (Level) mHierarchy.getLevel(0);
	        if (rootLevel instanceof ROLAPAllLevel) {
	            MemberProxy allMember = (MemberProxy)((ROLAPAllLevel)rootLevel).getAllMember();
	            path[0] = allMember.getCacheKey();
	        } else
	            path[0] = null;
	        final int numLevels = levelsToQuery.size();
	        int levelIdx;

	        String memberName = DUMMY;

	        for (int levelToQueryIdx = numLevels - 1; levelToQueryIdx >= 0; levelToQueryIdx--) {
	            levelIdx = numLevels - 1 - levelToQueryIdx;

	            ROLAPLevel currentLevel = levelsToQuery.get(levelToQueryIdx);
	            ICacheKey cachedParentMemberKey = path[levelIdx];

	            // This key is overwritten by cacheMember, which creates its own key.
	            MetadataCacheKey currentCachedMemberKey = createKey();
	            HashMap<String, Object> props = new HashMap<String, Object>();
	            props.put("NAME", memberName);
	            props.put("MEMBER_UNIQUE_NAME", null);
	            if (mHierarchy.isRecursive()) {
	                props.put("MEMBER_ORDINAL", null);
	            }
	            currentCachedMemberKey = cacheMember(props, cachedParentMemberKey, currentLevel);
	            path[levelIdx + 1] = currentCachedMemberKey;
	        }
	    } finally {
	        resultIterator.close();
	    }
	}
}

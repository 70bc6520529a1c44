package com.norbevia.xqe.data.providers.olap.securecache;

import com.norbevia.xqe.ast.ma.MARequestedPropertiesEnum;
import com.norbevia.xqe.ast.maExp.MABlockConstraint;
import com.norbevia.xqe.ast.olap.util.DescendantsRangeFlagEnum;
import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.PPDSCodeTypeEnum;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.SecurityContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.transformation.ma.provider.MASearchCriteria;
import com.norbevia.xqe.util.FileHandler;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

/**
 * Wrapper class for secure member storage.
 *
 */
public final class SecurityAwareLayer
{
    private static final String DIM_PROPERTY_DELIMITER = ",";

    private IOLAPMetadataProvider olapMetadataProvider = null;

    // Secure member storage
    private MemberStorage storage;
    
    protected static final String NO_SECURITY_CONTEXT = "secCtx=NO_SEC_CTX";
    private static final String SEC_CTX_PREFIX = "secCtx=";
    protected static final String QUERY_CONTEXT_PREFIX = "queryCtx=";
    protected static final String QUERY_CONTEXT_SEPARATOR= ",  ";
    protected static final String NO_QUERY_CONTEXT = "queryCtx=NO_QUERY_CTX";
    private static final String KEY_DATE_RANGE_PREFIX = " keyDateRange=";
    
    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", 
                "MemberStorage", LogLevel.ERROR);
    
    // Security context mode
    short securityContextMode;
    
    private LOLAPCube lolapCube = null;
    
    private boolean mThrowInvalidMemberUniqueName = true;

    private IDataSource mDataSource = null;
    
    private List<String> mProjectLocales = null;
    
    public SecurityAwareLayer(IDataSource dataSource, String catalogName, String cubeName, 
            String modelName, String runLocale, IOLAPMetadataProvider metadataProvider)
    {
        // Only the types EB, BW, TM and TMR are accepted.
        String datasourceType = dataSource.getType();
        if ( !( datasourceType.equals("EB") || 
                datasourceType.equals("BW") ||
                datasourceType.equals("TM") ||
                datasourceType.equals("TMR")))
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_InternalException);
        }  
        mDataSource = dataSource;
        mProjectLocales = getProjectLocales(dataSource);
        storage = MemberStorage.getMemberStorage(dataSource, getDataSourceName(dataSource), 
                catalogName, runLocale, cubeName, modelName);
        mThrowInvalidMemberUniqueName = dataSource.getCapabilities().getBooleanValue("md.throwInvalidMemberUniqueName.multipleParents", true);
        olapMetadataProvider = metadataProvider;
        // Get security context mode
        securityContextMode = storage.getStorageConfig().getSecurityContextMode();
    }
    
    /**
     * Construct a SecurityAwareLayer based on the given model data sources.
     * 
     * @param modelDatasources the model datasources
     * @param modelName the model name
     * @param packageName the package name
     * @param runLocale Locale used for this SAL
     * @param metadataProvider the metadata provider
     * @param securityContext the security context
     */
    public SecurityAwareLayer(List<IModelDataSource> modelDatasources, String modelName, String packageName, 
            String runLocale, IOLAPMetadataProvider metadataProvider, SecurityContext securityContext)
    {
        storage = DMRMemberStorage.getMemberStorage(modelDatasources, runLocale, modelName, packageName, securityContext);
        olapMetadataProvider = metadataProvider;
        // Get security context mode
        securityContextMode = storage.getStorageConfig().getSecurityContextMode();
    }
    
    /**
     * @return Returns the member storage.
     */
    public MemberStorage getMemberStorage()
    {
        return storage;
    }

    /**
     * Allows the secure member storage to be set.
     * 
     * @param store the member storage to set
     */
    public void setMemberStorage(MemberStorage store) {

        storage = store;
    }

    
    /**
     * Utility function that tries several methods to determine a name for
     * IDataSource that is needed for MemberStorage.
     * 
     * @param dataSource data source to get a name for.
     * @return String name of given data source.
     */
    private String getDataSourceName(IDataSource dataSource)
    {
        String dataSourceName = dataSource.getCMDataSourceName();

        if (dataSourceName == null)
        {
            dataSourceName = dataSource.getName();
            if (dataSourceName == null)
            {
                dataSourceName = dataSource.getDataSourceConnection().getConnectionString(null);
            }
        }
        return dataSourceName;
    }
    
    /**
     * Retrieve a Member reference
     * @param restrictions Restriction to be used to search for the member
     * @return the retrieved member reference
     */
    private MemberStorageKey getMember(String userId, IRestrictions restrictions, EnumSet<TreeOperatorEnum> origTreeOpSet)  
    {
        // The tree operator is set to SELF while the single member is fetched. Every path ends in
        // resetTreeOpRestriction, which restores the caller's operators, because the restrictions
        // object is shared with the caller.
        restrictions.add(RestrictionType.TREEOP, MetadataUtil.TREEOPENUMSELF);
        // Member reference that gets returned
        MemberStorageKey memberReferencenceKey = null;
        
        // Obtain the security/query context for this member;
        SALContext salContext = getMemberRetrievalContext(userId, restrictions);
        String contextId = getContextId(salContext);
        String queryContext = getQueryContextId(salContext);
        
        String memUName = restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME, null);

        MemberStorageKey ctxCacheKey = getContextCacheKey(storage, contextId);
        // The key to look for in the cache
        MemberStorageKey memRefKey = storage.createMemberReferenceCacheKey(ctxCacheKey, memUName);

        boolean retrieveFromMetadataProvider = true;
        // A member reference that is already fully cached in this query context is used as it
        // stands. Only properties that were requested but never cached are then fetched.
        if ( storage.memberRefIsFullyCachedInContext(queryContext, memRefKey, ctxCacheKey) )
        {
            retrieveFromMetadataProvider = false;
        }
        if (retrieveFromMetadataProvider)
        {
                List<ICacheKey> memberReferenceList = 
                    retrieveMembersFromProvider(ctxCacheKey, queryContext, restrictions, false, null);
    
                // The member is used only when the provider returns exactly one record. No match,
                // or several matches, leaves the result null.
                if (memberReferenceList.size() == 1)
                {
                    memberReferencenceKey = (MemberStorageKey) memberReferenceList.get(0);
                }
        }
        else
        {
            String theDimensionProperties = restrictions.getValueOf(RestrictionType.DIMENSION_PROPERTIES, null);
            if ( theDimensionProperties != null )
            {
                TreeSet<String> propertyNames = getProperties(theDimensionProperties);
                TreeSet<String> missingProperties = new TreeSet<String>();
                populateMissingProperties(propertyNames, missingProperties, memRefKey);

                // Check to see if one or more properties have not been requested previously, to determine
                // whether we need to use PROPERTY restrictions or not.
                if ( missingProperties.size() > 0 )
                {
                    retrieveMemberPropertiesFromProvider(memRefKey, missingProperties, TreeOperatorEnum.SELF, restrictions);
                }                    
            }
            memberReferencenceKey = memRefKey;
        }
        resetTreeOpRestriction(restrictions, origTreeOpSet);
        return memberReferencenceKey;
    }

    /**
     * 
     * @param ctxKey
     * @param queryContext
     * @param restrictions
     * @param updateCachedOrdinals flag indicating whether ordinals, stored in cache, of retrieved members need to be updated
     * @param qryCtxOrdListPropName
     */
    private List<ICacheKey> retrieveMembersFromProvider(MemberStorageKey ctxKey, 
            String queryContext, 
            IRestrictions restrictions,
            boolean updateCachedOrdinals,
            String qryCtxOrdListPropName)
    {
        // store memberReference keys to return later
        List<ICacheKey> memberReferenceList = new ArrayList<ICacheKey>();

        if ( storage.getSupportedLocales() != null 
        		&& !storage.getSupportedLocales().isEmpty() )
        {
            restrictions.add(RestrictionType.ALIASES, storage.getSupportedLocales());
        }
        restrictions.add(RestrictionType.DATA_QUERY, true);
        addProjectLocalesRestriction(restrictions);
        
        List<MemberRecord> records = olapMetadataProvider.getMembers(restrictions);

        // check to see if the DIMENSION_PROPERTIES was specified as a restriction, in which
        // case we need to do special processing as the returned properties may not match what
        // was requested
        String retrievedDimProperties = restrictions.getValueOf(RestrictionType.DIMENSION_PROPERTIES, null);
        TreeSet<String> retrievedPropNames = null;
        if ( retrievedDimProperties != null )
        {
            retrievedPropNames = getProperties(retrievedDimProperties);
        }
        
        // Caption and description are only cached when no replacement variable
        // is used for these restrictions.
        boolean initCaption = !isReplacementVariableUsedFor(restrictions);
        boolean initDescription = initCaption;
        // When replacement variables are in play, caption and description are kept on the cube as
        // replacement text instead of being cached as standard properties.
        if ( !initCaption && retrievedPropNames != null )
        {
            // remove caption property so we don't cache it as a standard
            // property
            retrievedPropNames.remove("CAPTION"); 
            retrievedPropNames.remove("DESCRIPTION");
        }
        
        // Used to calculate ordinals of members in query context...
        int ordinal = -1;
        
        // Records for a single hierarchy share one hierarchy key, so the key is built once.
        // Without that restriction it is rebuilt for every record.
        boolean singleHierarchy = restrictions.contains(RestrictionType.HIERARCHY_UNIQUE_NAME);
        ICacheKey hierCacheKey = null;
        // Only a plain level request, with no tree operator, is sure to return records of a single
        // level. A tree operator can span several levels, so the level key is then rebuilt for
        // every record.
        boolean singleLevel = restrictions.contains(RestrictionType.LEVEL_UNIQUE_NAME)
            && !restrictions.contains(RestrictionType.TREEOP);
        MemberStorageKey levelCacheKey = null;
        
        CancelManager cancelManager = ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager();
        // The query context index is looked up once, outside the loop, because it is the same for
        // every record.
        int queryContextIndex = storage.getQueryContextIndex(queryContext);
        // Cache all members retrieved from data source.
        for (MemberRecord member : records)
        {
            if (cancelManager != null && cancelManager.isRequestCancelled())
            {
                throw new OperationCanceledException();
            }
            
            String mun = member.getUniqueName();
            MemberStorageKey retrievedMemberKey = storage.createMemberCacheKey(mun);
            if (!singleHierarchy || hierCacheKey == null)
            {
                hierCacheKey = storage.createHierarchyCacheKey(member.getHierarchyUniqueName());
            }
            
            // A member already cached is only refreshed with the requested properties. Its parent
            // name is checked against the cached one first, because for SAP a changed parent
            // raises an error.
            if ( storage.exists(retrievedMemberKey) )
            {
                // Ensure that the parent of the member has not been changed
                throwInvalidMemberUniqueName(member, ctxKey);
                updateCachedMemberProperties(retrievedPropNames, member);
            }
            else
            {
                storage.cacheMember(retrievedMemberKey, hierCacheKey, member, true, 
                    initCaption, initDescription, false, retrievedPropNames);                
            }

            // Update ordinal position in query context
            if ( updateCachedOrdinals )
            {
                ordinal++;
            }
            // Create context-level cache key and cache new context-level into memory under 
            // the context being used for member retrieval.
            if (!singleLevel || levelCacheKey == null)
            {
                levelCacheKey = getContextLevelCacheKey(ctxKey, member.getLevelUniqueName(),
                    member.getLevelNumber());
            }
            
            // Create the member reference key and create its corresponding cache entry
            MemberStorageKey retrievedMemRefKey = createMemberReference(
                ctxKey, queryContext, retrievedMemberKey, levelCacheKey, member);

            // Update the query context to include the retrieved members
            storage.updateMemberRefExistenceInQueryContext(queryContextIndex, retrievedMemRefKey, ctxKey,
                    ordinal, qryCtxOrdListPropName);
            
            memberReferenceList.add(retrievedMemRefKey);
        }

        // Keep the replacement captions and descriptions on the cube
        if ( initCaption == false )
        {
            LOLAPCube cubeObject = getCube();
            if ( cubeObject != null )
            {
                for (MemberRecord member : records)
                {
                    String mun = member.getUniqueName();
                    cubeObject.getReplacementTextCaptions().put(mun, member.getCaption());
                    cubeObject.getReplacementTextDescrips().put(mun, member.getDescription());
                }
            }
        }

        String dimUName = 
            (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
        // The cache miss is recorded under the context id stored on the context key together with
        // the requested dimension, which may be null.
        String contextId = (String) storage.getPropValueFromCache(ctxKey, "CONTEXT_ID");
        recordCacheMiss(contextId, dimUName);

        return memberReferenceList;
    }

    
    /**
     * Retrieve members for Descendants(,CHILDREN) from data provider
     * @param memRefKey          the member reference from where to get descendants
     * @param ctxKey             the member storage context key of this SAL request
     * @param queryContext       the query context of this SAL request
     * @param restrictions       SAL request restrictions
     * @param maxLevelIndex      max level index of descendants, 1000 for all descendants.
     * @return                   the retrieved descendants, without the member itself
     */
    private List<ICacheKey> retrieveMembersFromProviderForDescendantsFunc(MemberStorageKey memRefKey,
            MemberStorageKey ctxKey, String queryContext,
            IRestrictions restrictions, int maxLevelIndex)
    {
        List<ICacheKey> memberReferenceList = new ArrayList<ICacheKey>();
        
        // Unlike retrieveMembersFromProvider, an empty locale map is still passed as ALIASES here.
        if ( storage.getSupportedLocales() != null )
        {
            restrictions.add(RestrictionType.ALIASES, storage.getSupportedLocales());
        }
        addProjectLocalesRestriction(restrictions);
        
        restrictions.add(RestrictionType.DATA_QUERY, true);
        
        // get descendants(include self)
        List<MemberRecord> records = olapMetadataProvider.getMembers(restrictions);

        // check to see if the DIMENSION_PROPERTIES was specified as a restriction, in which
        // case we need to do special processing as the returned properties may not match what
        // was requested
        String retrievedDimProperties = restrictions.getValueOf(RestrictionType.DIMENSION_PROPERTIES, null);
        TreeSet<String> retrievedPropNames = null;
        if ( retrievedDimProperties != null )
        {
            retrievedPropNames = getProperties(retrievedDimProperties);
        }
        
        // Caption and description are only cached when no replacement variable
        // is used for these restrictions.
        boolean initCaption = !isReplacementVariableUsedFor(restrictions);
        boolean initDescription = initCaption;
        if ( !initCaption && retrievedPropNames != null )
        {
            // remove caption property so we don't cache it as a standard
            // property
            retrievedPropNames.remove("CAPTION"); 
            retrievedPropNames.remove("DESCRIPTION");
        }
        
        // Mapping from a parent member reference key to its children member reference keys
        Map<MemberStorageKey, ArrayList<MemberStorageKey>>  parentChildrenMap = new HashMap<MemberStorageKey, ArrayList<MemberStorageKey>>();
        
        // Remember the first parent and push it into the stack so 
        // that its children can be completed when this function reaches its end.
        MemberStorageKey storedParentKey = memRefKey;
        Stack<MemberStorageKey> parents = new Stack<MemberStorageKey>();
        parents.push(storedParentKey);
        
        // cached children of current parent
        ArrayList<MemberStorageKey> cachedChildrenRefKeys = null;
        
        boolean singleHierarchy = restrictions.contains(RestrictionType.HIERARCHY_UNIQUE_NAME);
        ICacheKey hierCacheKey = null;
        
        // Cache all members(including member itself) retrieved from data source.
        CancelManager cancelManager = ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager();
        
        MemberStorageKey retrievedMemRefKey;
        
        int recordsSize = records.size();
        for ( int i = 0; i < recordsSize; i++ )
        {
            if (cancelManager != null && cancelManager.isRequestCancelled())
            {
                throw new OperationCanceledException();
            }
            // get member info
            MemberRecord member = records.get(i);
            String mun = member.getUniqueName();

            // Create the member storage key
            MemberStorageKey retrievedMemberKey = storage.createMemberCacheKey(mun);
            // get hierKey
            if (!singleHierarchy || hierCacheKey == null)
            {
                hierCacheKey = storage.createHierarchyCacheKey(member.getHierarchyUniqueName());
            }
            
            if ( storage.exists(retrievedMemberKey) ) 
            {
                // Ensure that the parent of the member has not been changed
                throwInvalidMemberUniqueName(member, ctxKey);
                
                updateCachedMemberProperties(retrievedPropNames, member);
            }
            else
            {
                storage.cacheMember(retrievedMemberKey, hierCacheKey, member, true, 
                    initCaption, initDescription, false, retrievedPropNames);                
            }
            
            // Create the memberReference for current member and create its corresponding cache entry
            retrievedMemRefKey = createMemberReference(
                ctxKey, queryContext, retrievedMemberKey, null, member);

            // The member whose descendants are requested comes back in the record list as well; it
            // is cached and referenced like the rest but never added to the result or to a
            // parent's children list.
            if ( !retrievedMemRefKey.equals(memRefKey) )
            {
                MemberStorageKey currentParentKey = getParentMemberRefKeyFromCache(retrievedMemRefKey); 
                // if current parent member is not same as stored parent member
                // which means that current parent and its children are all traversed, we need to
                // 1. pop the top parent from parents stack
                // 2.cache its children and make this cache complete
                // until the respective parent is found or all parents have been visited
                while ( currentParentKey != null && !storedParentKey.equals(currentParentKey)
                    && !parents.empty() )
                {
                    // lastElement reads the top without removing it; the matching parent stays on
                    // the stack so later siblings are attached to it as well.
                    storedParentKey = parents.lastElement();
                    if ( !storedParentKey.equals(currentParentKey)  )
                    {
                        // Finishing a parent writes its children's ordinals and marks both its
                        // children and its descendants complete for this query context.
                        storeCachingProperties(parentChildrenMap, storedParentKey, ctxKey, queryContext, maxLevelIndex);
                        parents.pop();
                    }
                }
                
                // construct the parent-children map
                cachedChildrenRefKeys = parentChildrenMap.get(storedParentKey);
                if ( cachedChildrenRefKeys == null )
                {
                    cachedChildrenRefKeys = new ArrayList<MemberStorageKey>();
                    parentChildrenMap.put(storedParentKey, cachedChildrenRefKeys);
                }
                cachedChildrenRefKeys.add(retrievedMemRefKey);
                
                // Push the member into parents stack when the following member
                // does not have the same parent member
                int next = i + 1;
                // A member is pushed as a possible parent only when the next record has a
                // different parent, which is the point where a depth-first list steps down into
                // that member's children. The last record is never pushed.
                if ( (next < recordsSize ) &&
                        !records.get(next).getParentUniqueName().equals(member.getParentUniqueName()) )
                {
                    parents.push(retrievedMemRefKey);
                }
                
                memberReferenceList.add(retrievedMemRefKey);
            }
        }

        // the remaining parents in the parents stack need to be completed when the end of descendants list is reached.
        while ( !parents.empty() )
        {
            storedParentKey = parents.pop();
            storeCachingProperties(parentChildrenMap, storedParentKey, ctxKey, queryContext, maxLevelIndex);
        }
        
        // Keep the replacement captions and descriptions on the cube
        if ( initCaption == false )
        {
            LOLAPCube cubeObject = getCube();
            if ( cubeObject != null )
            {
                for (MemberRecord member : records)
                {
                    String mun = member.getUniqueName();
                    cubeObject.getReplacementTextCaptions().put(mun, member.getCaption());
                    cubeObject.getReplacementTextDescrips().put(mun, member.getDescription());
                }
            }
        }

        String dimUName = 
            (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
        String contextId = (String) storage.getPropValueFromCache(ctxKey, "CONTEXT_ID");
        recordCacheMiss(contextId, dimUName);

        return memberReferenceList;
    }

    private void storeCachingProperties( Map<MemberStorageKey,ArrayList<MemberStorageKey>> parentChildrenMap, MemberStorageKey storedParentKey,
            MemberStorageKey ctxKey, String queryContext, int maxLevelIndex )
    {
        // save children in cache and get chlidren complete
        ArrayList<MemberStorageKey> cachedChildrenRefKeys = parentChildrenMap.get(storedParentKey); 
        // With maxLevelIndex 1000, meaning all levels, a parent that gathered no children is still
        // marked complete, since a full descendant list proves it has none. With a bounded depth,
        // a parent without children stays unmarked.
        if ( cachedChildrenRefKeys != null || maxLevelIndex == 1000 )
        {
            if (  cachedChildrenRefKeys != null )
            {
                // Ordinals start at 0 for each parent, so they give a child's position among its
                // siblings. For three children the values are 0, 1 and 2.
                int ordinal = 0;
                int queryContextIndex = storage.getQueryContextIndex(queryContext);
                // Update the query context to include the retrieved members
                for ( MemberStorageKey childMemberRefKey : cachedChildrenRefKeys )
                {
                    storage.updateMemberRefExistenceInQueryContext(queryContextIndex, childMemberRefKey, ctxKey,
                            ordinal, "QUERY_CTX_PC_ORDINAL_LIST");
                    ordinal += 1;
                }
            }
            storage.setChildrenCompleteStatus(storedParentKey, ctxKey, queryContext, true);
            storage.setTreeOpCompleteForMemberRef(storedParentKey, TreeOperatorEnum.DESCENDANTS, maxLevelIndex, queryContext);
        }
    }
    
    /**
     * Obtain a context level's cache key. If it doesn't exist, it
     * gets created.
     * 
     * @param ctxKey context that level belong to.
     * @param levUName level unique name.
     * @param levelNo level index/number.
     * @return
     */
    private MemberStorageKey getContextLevelCacheKey(MemberStorageKey ctxKey, String levUName, int levelNo) {
        MemberStorageKey levCacheKey = storage.createContextLevelCacheKey(ctxKey, levUName);
        if (!storage.exists(levCacheKey))
        {
            storage.cacheContextLevel(levCacheKey, ctxKey, levUName, levelNo);
        }
        return levCacheKey;
    }
    
    /**
     * 
     * @param ctxKey the context used to create the member reference
     * @param queryContext the query context used to retrieve members
     * @param memberKey the already created member key
     * @param ctxLevelKey the already created context-level key, or null
     * @param memberInfo the member record
     */
    private MemberStorageKey createMemberReference(MemberStorageKey ctxKey, String queryContext,
        MemberStorageKey memberKey, MemberStorageKey ctxLevelKey, MemberRecord memberInfo)
    {
        // Create the member reference key and create its corresponding cache entry
        MemberStorageKey memberRefKey = storage.createMemberReferenceCacheKey(ctxKey, memberKey); 
        // An existing member reference is rebuilt only while it is incomplete, so a complete
        // reference keeps its parent and level links.
        if ( !storage.exists(memberRefKey) || !storage.isMemberRefComplete(memberRefKey) )
        {
            String memParentUName = memberInfo.getParentUniqueName();
            MemberStorageKey parentMemberRefKey = null;
            // A parent level number of -1 marks a top member, which gets no parent reference even
            // when a parent name is present.
            if ( memberInfo.getParentLevelNumber() != -1 
                && memParentUName != null )
            {
                parentMemberRefKey = storage.createMemberReferenceCacheKey(ctxKey, memParentUName);
            }
            
            // Create context-level cache key and cache new context-level into member storage under 
            // the context being used for member retrieval.
            String levUName = memberInfo.getLevelUniqueName();
            int levelNo = memberInfo.getLevelNumber();
            
            // TM providers may return no level unique name; build one from the level number.
            if ( levUName.equals("") && isTMProvider() )
            {
                levUName = memberInfo.getHierarchyUniqueName()
                    + ".[ParentChildHierarchyLevel_" + levelNo + "]";
            }
            
            if ( ctxLevelKey == null ) {
                ctxLevelKey = getContextLevelCacheKey(ctxKey, levUName, levelNo);                 
            }
            
            if (!storage.exists(memberRefKey)) 
            {
                storage.cacheMemberReference(memberRefKey, memberKey, parentMemberRefKey, ctxLevelKey,
                    ctxKey, memberInfo);                
            } 
            else 
            {
                storage.updateIncompleteMemberRef(memberRefKey, memberKey, parentMemberRefKey, ctxLevelKey, ctxKey, memberInfo);
            }
        }        
        return memberRefKey;
    }
    
    /**
     * 
     * @param userId Id of the logged in user for whom the request is being executed.
     * @param restrictions Restrictions to be used to search for the member
     * @return List of record for Parent member
     */
    private List<ICacheKey> getMemberParent(String userId, IRestrictions restrictions, MemberStorageKey memRefKey,
        EnumSet<TreeOperatorEnum> origTreeOpSet)  
    {
        restrictions.add(RestrictionType.TREEOP, MetadataUtil.TREEOPENUMPARENT);
        List<ICacheKey> memberReferenceKeys = new ArrayList<ICacheKey>();

        // Obtain the security/query context for this member's parent;
        SALContext salContext = getMemberRetrievalContext(userId, restrictions);
        String contextId = getContextId(salContext);
        String queryContext = getQueryContextId(salContext);

        // The key to look for in the cache
        MemberStorageKey ctxCacheKey = getContextCacheKey(storage, contextId);

        // get ICacheKey of parent member
        ICacheKey memParentRef = storage.getParentMemberReference(memRefKey);
        
        // With no cached parent reference the member is at the top, and an empty list is returned
        // without contacting the provider.
        if (memParentRef == null)
        {
            return memberReferenceKeys;
        }

        boolean retrieveParentMemberFromDataProvider = true;
        if ( storage.memberRefIsFullyCachedInContext(queryContext, memParentRef, ctxCacheKey) )
        {
            retrieveParentMemberFromDataProvider = false;
            memberReferenceKeys.add(memParentRef);
        }        
        
        if ( retrieveParentMemberFromDataProvider )
        {
            // A parent level number of 0 means the parent is the root member of the cube object.
            Integer parentLevelNumber = (Integer) storage.getPropValueFromCache(memRefKey, "PARENT_LEVEL");
            ICube cubeObject = restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null);
            if ( parentLevelNumber.intValue() == 0 && cubeObject != null )
            {
                ICacheKey rootKey = retrieveRootMemberFromMFWCube(ctxCacheKey, queryContext, restrictions);
                if ( rootKey != null )
                {
                    retrieveParentMemberFromDataProvider = false;
                    memberReferenceKeys.add(rootKey);
                }
            }
        }
        
        // Retrieve from datasource if necessary
        if ( retrieveParentMemberFromDataProvider )
        {
            // Need to go get members from data source.
            List<ICacheKey> memberReferenceList = 
                retrieveMembersFromProvider(ctxCacheKey, queryContext, restrictions, false, null);

            if (memberReferenceList.size() == 1)
            {
                ICacheKey memReferenceKey = memberReferenceList.get(0);
                memberReferenceKeys.add(memReferenceKey);
            }
        }    
        else
        {
            String theDimensionProperties = restrictions.getValueOf(RestrictionType.DIMENSION_PROPERTIES, null);
            if ( theDimensionProperties != null )
            {
                TreeSet<String> propertyNames = getProperties(theDimensionProperties);
                TreeSet<String> missingProperties = new TreeSet<String>();
                
                // get(0) is safe here because this branch is taken only after a key was added,
                // either from the cache check or from the cube root.
                ICacheKey parMemRefKey = memberReferenceKeys.get(0);
                populateMissingProperties(propertyNames, missingProperties, parMemRefKey);

                // Check to see if one or more properties have not been requested previously, to determine
                // whether we need to use PROPERTY restrictions or not.
                if ( missingProperties.size() > 0 )
                {
                    retrieveMemberPropertiesFromProvider(parMemRefKey, missingProperties, TreeOperatorEnum.SELF, restrictions);
                } 
            }
        }
        resetTreeOpRestriction(restrictions, origTreeOpSet);
        // PARENT is recorded as complete for the member even when no parent was found.
        storage.setTreeOpCompleteForMemberRef(memRefKey, TreeOperatorEnum.PARENT, queryContext);
        return memberReferenceKeys;
    }     

    /**
     * Get children of a member
     * @param userId Id of the logged in user for whom the request is being executed.
     * @param restrictions Restrictions to be used to search for the member
     * @param maxLevelIndex The max Level index to be cache for this Children function
     * @return List of record for Children member
     */
    public List<ICacheKey> getMemberChildren(String userId, IRestrictions restrictions, int maxLevelIndex) 
    {
        // store memberReference keys to return later
        List<ICacheKey> memberReferenceKeys = new ArrayList<ICacheKey>();

        // Get memberRefKey for current member
        EnumSet<TreeOperatorEnum> origTreeOpSet = restrictions.getValueOf(RestrictionType.TREEOP, null);
        MemberStorageKey memRefKey = getMember(userId, restrictions, origTreeOpSet);
        
        // Early return if member doesn't exist
        if ( memRefKey == null )
        {
            return memberReferenceKeys;
        }
        // Get children of current member.
        return getMemberChildren( userId, restrictions, maxLevelIndex, memRefKey, origTreeOpSet );
    }
    
    /**
     * Get children of a member
     * @param userId Id of the logged in user for whom the request is being executed.
     * @param restrictions Restrictions to be used to search for the member
     * @param maxLevelIndex The max Level index to be cached for this Children function
     * @param memRefKey Member Reference of current member
     * @return List of record for Children member
     */
    private List<ICacheKey> getMemberChildren( String userId, IRestrictions restrictions, int maxLevelIndex,
        MemberStorageKey memRefKey, EnumSet<TreeOperatorEnum> origTreeOpSet )
    {
        restrictions.add(RestrictionType.TREEOP, MetadataUtil.TREEOPENUMCHILDREN);
        // store memberReference keys to return later
        List<ICacheKey> memberReferenceKeys = new ArrayList<ICacheKey>();
        
        // Obtain the security/query context for child members
        SALContext salContext = getMemberRetrievalContext(userId, restrictions);
        String contextId = getContextId(salContext);
        String queryContext = getQueryContextId(salContext);
        // This remembers the query context that the query context test log writes out.
        this.logQueryContext = queryContext;
        MemberStorageKey ctxCacheKey = getContextCacheKey(storage, contextId);
        
        // Determine whether we need to check the datasource to see if more members
        // may exist
        boolean fetchMemberChildrenFromProvider = false;
        
        // If children are not fully cached, and if we haven't already cached all descendants within
        // the given max level index, retrieve children from data provider.
        if ( !memberRefChildrenComplete(ctxCacheKey, queryContext, restrictions, memRefKey)
                && !haveAlreadyCachedAllRequiredChildren(ctxCacheKey, queryContext, restrictions, memRefKey, maxLevelIndex) )
        {
            fetchMemberChildrenFromProvider = true;
        }
        else
        {
            // Get children member refs for current member reference
            List<ICacheKey> memberReferenceList = storage.getChildMemberRefs(memRefKey, ctxCacheKey, queryContext);
            memberReferenceKeys.addAll(filterRequiredChildren(memberReferenceList, maxLevelIndex));
        }

        // Retrieve from datasource if necessary
        if ( fetchMemberChildrenFromProvider )
        {
            // Need to go get members from data source.
            List<ICacheKey> childMemberReferences = 
                retrieveMembersFromProvider(ctxCacheKey, queryContext, restrictions, true, "QUERY_CTX_PC_ORDINAL_LIST");

            // Mark the original parent as having it's children complete
            storage.setChildrenCompleteStatus(memRefKey, ctxCacheKey, queryContext, true);
            memberReferenceKeys.addAll(filterRequiredChildren(childMemberReferences, maxLevelIndex));
        }    
        else
        {
            String theDimensionProperties = restrictions.getValueOf(RestrictionType.DIMENSION_PROPERTIES, null);
            if ( theDimensionProperties != null )
            {
                TreeSet<String> propertyNames = getProperties(theDimensionProperties);
                TreeSet<String> missingProperties = new TreeSet<String>();
                
                for ( ICacheKey mrefkey : memberReferenceKeys )
                {
                    populateMissingProperties(propertyNames, missingProperties, mrefkey);
                }                    

                // Check to see if one or more properties have not been requested previously, to determine
                // whether we need to use PROPERTY restrictions or not.
                if ( missingProperties.size() > 0 )
                {
                    retrieveMemberPropertiesFromProvider(memRefKey, missingProperties, TreeOperatorEnum.CHILDREN, restrictions);
                }                    
            }
        }
        resetTreeOpRestriction(restrictions, origTreeOpSet);
        storage.setTreeOpCompleteForMemberRef(memRefKey, TreeOperatorEnum.CHILDREN, queryContext);
        return memberReferenceKeys;
    }

    /**
     * Check whether the specified children level is complete. If no children level is specified(upToLevelIndex is -1),
     * return false directly.
     * 
     * @param upToLevelIndex lowest children level index
     * @return
     */
    private boolean haveAlreadyCachedAllRequiredChildren( MemberStorageKey ctxKey, String queryContext,
            IRestrictions restrictions, MemberStorageKey memRefKey, int upToLevelIndex )
    {
        boolean answer = false;
        // -1 means no level bound was given, which never counts as already cached.
        if ( upToLevelIndex != -1 )
        {
            String lowestChildLevelLUN = getLevelUniqueName( restrictions, upToLevelIndex );
            if ( lowestChildLevelLUN != null )
            {
                MemberStorageKey childContextLevelKey = getContextLevelCacheKey(ctxKey, lowestChildLevelLUN, upToLevelIndex);
                answer = storage.isLevelMarkedComplete(childContextLevelKey, queryContext);
            }
        }
        return answer;
    }

    /**
     * Filter out the children, whose level index is greater than upToLevelIndex, from childrenMemberRefKeys.
     * 
     * @param childrenMemberRefKeys
     * @param upToLevelIndex
     * @return
     */
    private List<ICacheKey> filterRequiredChildren(
            List<ICacheKey> childrenMemberRefKeys, int upToLevelIndex )
    {
        // -1 means no bound, so the list is returned as it is and not copied.
        if ( upToLevelIndex == -1 )
        {
            return childrenMemberRefKeys;
        }
        List<ICacheKey> filteredChildren = new ArrayList<ICacheKey>();
        for ( ICacheKey mrefkey : childrenMemberRefKeys )
        {
            // The level index of each child comes from its cached context level, so every key must
            // have one.
            if ( getMemberLevelIndexFromCache(mrefkey) <= upToLevelIndex )
            {
                filteredChildren.add(mrefkey);
            }
        }
        return filteredChildren;
    }

    /**
     * Iterates over the property names and identifies those that have no cached
     * value yet. Each one found is added to the missing properties set.
     * 
     * @param propertyNames
     * @param missingProperties
     * @param mrefkey
     */
    private void populateMissingProperties(TreeSet<String> propertyNames,
        TreeSet<String> missingProperties, ICacheKey mrefkey) {
        
        ICacheKey memKey = (ICacheKey) storage.getPropValueFromCache(mrefkey,
            "MEMBER_CACHE_KEY");

        for (String propName : propertyNames)
        {
            Object cachedProperty;
            // These two names are skipped outright. PARENT_UNIQUE_NAME also appears in the
            // reference list below, but the check there is never reached for it.
            if ( propName.equals("MEMBER_UNIQUE_NAME") ||
                    propName.equals("PARENT_UNIQUE_NAME")) 
            {
                // Two properties that always have values, so treat as 
                // if they were retrieved already.
                continue;
            }
            
            // Member reference specific properties are looked up on the member reference key,
            // all others on the member key.
            if ( propName.equalsIgnoreCase("MEMBER_CACHE_KEY") ||
                 propName.equalsIgnoreCase("CONTEXT_LEVEL_KEY") ||
                 propName.equalsIgnoreCase("PARENT_MEMBER_REF_KEY") ||
                 propName.equalsIgnoreCase("PARENT_COUNT") || 
                 propName.equalsIgnoreCase("PARENT_LEVEL") ||
                 propName.equalsIgnoreCase("PARENT_UNIQUE_NAME") ||
                 propName.equalsIgnoreCase("CHILD_CARDINALITY") )         
            {
                    cachedProperty = storage.getCachedProperty(mrefkey,propName);
            }
            else
            {
                if (propName.equalsIgnoreCase("MEMBER_TYPE") &&
                        !isEssbaseProvider())
                {
                    // MemberType is only requested from Essbase providers.
                    continue;
                }
                cachedProperty = storage.getCachedProperty(memKey,propName);
            }

            if (cachedProperty == null) 
            {
                missingProperties.add(propName);
            }
        }
    }

    /**
     * 
     * @param memRefKey memberReference whose children complete status is gotten
     * @param ctxKey memberCache which memberReference belonged
     * @return
     */
    private boolean memberRefChildrenComplete(MemberStorageKey ctxKey, String queryContext, 
            IRestrictions restrictions, MemberStorageKey memRefKey )
    {
        boolean childrenComplete = storage.memberRefChildrenComplete(memRefKey, queryContext);
        // When childrenComplete is false and the member ref exists in cache,
        // the children may still be complete through the level cache of the child level.
        if ( !childrenComplete && storage.exists(memRefKey) 
                && storage.isMemberRefComplete(memRefKey) )
        {
            ICube cubeObject = restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null);
            if ( cubeObject != null && !isRaggedHierarchy(restrictions) )
            {
                // Get child level
                int levNum = getMemberLevelIndexFromCache(memRefKey);
                if ( levNum != -1 ) 
                {
                    String childLevelLUN = getLevelUniqueName(restrictions, levNum + 1);

                    if ( childLevelLUN != null )
                    {
                        MemberStorageKey childContextLevelKey = getContextLevelCacheKey(ctxKey, childLevelLUN, levNum + 1);
                        childrenComplete = storage.isLevelMarkedComplete(childContextLevelKey, queryContext);
                    }
                }
            }
        }
        
        return childrenComplete;
    }
    
    /**
     * Obtain a context's cache key. If it doesn't exist, it gets created.
     * 
     * @param memStore member storage to use to retrieve key.
     * @param contextId context id to use.
     * @return
     */
    private MemberStorageKey getContextCacheKey(MemberStorage memStore, String contextId) {
        MemberStorageKey ctxCacheKey = memStore.createContextCacheKey(contextId);
        if (!memStore.exists(ctxCacheKey)) 
        {
            memStore.cacheContext(ctxCacheKey, contextId);
        }
        return ctxCacheKey;
    }
    
    /**
     * 
     * @param userId Id of the logged in user for whom the request is being executed.
     * @param restrictions Restrictions to be used to search for the member
     * @param memRefKey that is member reference of given member
     * @return List of records for ancestor members
     */
    private List<ICacheKey> getMemberAncestors(String userId, IRestrictions restrictions, MemberStorageKey memRefKey,
        EnumSet<TreeOperatorEnum> origTreeOpSet)  
    {
        restrictions.add(RestrictionType.TREEOP, MetadataUtil.TREEOPENUMANCESTORS);
        // store memberReference keys to return later
        List<ICacheKey> memberReferenceKeys = new ArrayList<ICacheKey>();

        MemberStorageKey currentKey;
        MemberStorageKey parentMemRefCacheKey;
        boolean propsAlreadyRetrievedForRemainingAncestors = false;
        
        // Obtain the security/query context for this member's ancestors;
        SALContext salContext = getMemberRetrievalContext(userId, restrictions);
        String contextId = getContextId(salContext);
        String queryContext = getQueryContextId(salContext);
        // The key to look for in the cache
        MemberStorageKey ctxCacheKey = getContextCacheKey(storage, contextId);
    
        // get ICacheKey of parent member
        currentKey = memRefKey;
        parentMemRefCacheKey = 
            storage.getParentMemberReference(currentKey);

        String originalMUN = (String)restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME,null);
        String mun = null;
        
        // The loop climbs one parent at a time. A provider call for an uncached ancestor returns
        // the whole chain from that point upward, so the properties of all higher ancestors have
        // already arrived.
        while ( parentMemRefCacheKey != null ) 
        {
            if ( !storage.memberRefIsFullyCachedInContext(queryContext, parentMemRefCacheKey, ctxCacheKey) )
            {
                mun = getMemberUniqueNameFromCache(currentKey);
                
                // Retrieve the ancestors of the current member.
                if ( mun != null && !mun.equals("") && !originalMUN.equals(mun) )
                {
                    restrictions.replace(RestrictionType.MEMBER_UNIQUE_NAME, mun);
                }
                
                List<ICacheKey> memRefs =  
                    retrieveMembersFromProvider(ctxCacheKey, queryContext, restrictions, false, null);
                propsAlreadyRetrievedForRemainingAncestors = true;
                if ( memRefs.size() > 0 ) 
                {
                    // The first record returned is taken as the next parent; an empty result ends
                    // the climb.
                    parentMemRefCacheKey = (MemberStorageKey) memRefs.get(0);
                }
                else 
                {
                    parentMemRefCacheKey = null;
                }
            } 
            else if ( !propsAlreadyRetrievedForRemainingAncestors )
            {
                String theDimensionProperties = restrictions.getValueOf(RestrictionType.DIMENSION_PROPERTIES, null);
                if ( theDimensionProperties != null )
                {
                    TreeSet<String> propertyNames = getProperties(theDimensionProperties);
                    TreeSet<String> missingProperties = new TreeSet<String>();
                    
                    populateMissingProperties(propertyNames, missingProperties, parentMemRefCacheKey);
    
                    // Check to see if one or more properties have not been requested previously, to determine
                    // whether we need to use PROPERTY restrictions or not.
                    if ( missingProperties.size() > 0 )
                    {
                        retrieveMemberPropertiesFromProvider(parentMemRefCacheKey, missingProperties, TreeOperatorEnum.SELF, restrictions);
                    }                    
                }
            }
                
            if ( parentMemRefCacheKey != null ) 
            {
                memberReferenceKeys.add(parentMemRefCacheKey);
                currentKey = parentMemRefCacheKey;
                parentMemRefCacheKey = 
                    storage.getParentMemberReference(currentKey);                
            }
        }
        
        // The original member name is put back, so the caller's restrictions name the same member
        // after the call as before.
        if ( mun != null && !originalMUN.equals(mun) )
        {
            restrictions.add(RestrictionType.MEMBER_UNIQUE_NAME, originalMUN);
        }
        resetTreeOpRestriction(restrictions, origTreeOpSet);
        storage.setTreeOpCompleteForMemberRef(memRefKey, TreeOperatorEnum.ANCESTORS, queryContext);
        return memberReferenceKeys;
    }    
    
    
    /**
     * Get descendants of a member
     * @param userId Id of the logged in user for whom the request is being executed.
     * @param restrictions Restrictions to be used to search for the member
     * @return List of record for Descendant member
     */
    public List<ICacheKey> getMemberDescendants(String userId, IRestrictions restrictions) 
    {
        // store memberReference keys to return later
        List<ICacheKey> memberReferenceKeys = new ArrayList<ICacheKey>();
        
        EnumSet<TreeOperatorEnum> origTreeOpSet = restrictions.getValueOf(RestrictionType.TREEOP, null);
        MemberStorageKey memRefKey = getMember(userId, restrictions, origTreeOpSet);
        // Early return if member doesn't exist
        if ( memRefKey == null )
        {
            return memberReferenceKeys;
        }
        // determine whether to include current member in returned descendants
        boolean includeSelf = false;

        Integer descRangeFlag = restrictions.getValueOf(RestrictionType.DESCENDANTSOPT, null);
        Integer levelDistance = restrictions.getValueOf(RestrictionType.DESCENDANTSLEVELDISTANCE, null);
        // The switch decides only whether the starting member itself joins the result. Both
        // DESCENDANTSOPT and the level distance have to be present, otherwise the member is left
        // out.
        if ( descRangeFlag != null && levelDistance != null )       
        {       
            int depth = levelDistance.intValue();
            switch (descRangeFlag.intValue())
            {
            case DescendantsRangeFlagEnum.BEFORE: 
                if ( depth > 0 )
                {
                    includeSelf = true;
                }
                break;
            case DescendantsRangeFlagEnum.AFTER: 
                if ( depth < 0 )  
                {
                    includeSelf = true;
                }
                break;
            case DescendantsRangeFlagEnum.BEFORE_AND_AFTER: 
                if ( depth != 0 )
                {
                    includeSelf = true;
                }
                break;
            case DescendantsRangeFlagEnum.SELF_AND_AFTER: 
                if ( depth <= 0 )  
                {
                    includeSelf = true;
                }
                break;
            case DescendantsRangeFlagEnum.SELF_AND_BEFORE: 
                if ( depth >= 0 )  
                {
                    includeSelf = true;
                }
                break;
            case DescendantsRangeFlagEnum.SELF_BEFORE_AFTER: 
                includeSelf = true;
                break;
            default: 
                break; 
            }
        }

        return getMemberDescendants(userId, restrictions, includeSelf, memRefKey, origTreeOpSet);
    }    
    
    /**
     * Get descendants of a member
     * @param userId Id of the logged in user for whom the request is being executed.
     * @param restrictions Restrictions to be used to search for the member
     * @param includeSelf boolean value to include current member or not in returned descendants
     * @param memRefKey member cache key that is passed by parent function
     * @return List of record for Descendant member
     */
    private List<ICacheKey> getMemberDescendants(String userId, IRestrictions restrictions, 
        boolean includeSelf, MemberStorageKey memRefKey, EnumSet<TreeOperatorEnum> origTreeOpSet) 
    {
        String optimizeDescendantsFunctionInSAL = "false";
        
        IDataSource dataSource = null;
        
        ExecutionEnvironment execEnv =  (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment(); 
        if ( execEnv != null )
        {
            dataSource = execEnv.getDataSource();
        }

        // Descendants are resolved through repeated children requests unless
        // the data source enables the optimization.
        if ( dataSource != null )
        {
            optimizeDescendantsFunctionInSAL = dataSource.getCapabilities().getStringValue( "OptimizeDescendantsFunctionInSAL", optimizeDescendantsFunctionInSAL );
        }
        
        // Any capability value other than exactly "false" turns on the single-request descendant
        // path below.
        if ( optimizeDescendantsFunctionInSAL.equals( "false" ) )
        {
            return getMemberDescendantsByGetChildren( userId, restrictions, includeSelf, 
                    memRefKey, origTreeOpSet );
        }
        
        restrictions.add(RestrictionType.TREEOP, MetadataUtil.TREEOPENUMDESCENDANTS);
        
        // Obtain the security/query context for child members
        SALContext salContext = getMemberRetrievalContext(userId, restrictions);
        String contextId = getContextId(salContext);
        String queryContext = getQueryContextId(salContext);
        
        // The key to look for in the cache
        MemberStorageKey ctxCacheKey = getContextCacheKey(storage, contextId);
        
        // Check to see if descendants have been retrieved previously for this member.
        EnumSet<TreeOperatorEnum> treeOpSet = restrictions.getValueOf(RestrictionType.TREEOP, null);
        List<ICacheKey> descendantMemberRefs = new ArrayList<ICacheKey>();
        
        // A distance of 1000 means every level below the member.
        int distanceOfDescendantsFunc = MetadataUtil.getLevelDistanceOfDescendantsFunc(restrictions);
        // 1000 stands for all levels
        int maxLevelIndexOfDescendantsFunc = 1000;
        if ( distanceOfDescendantsFunc != 1000 )
        {
            // A bounded depth becomes an absolute level index: a member on level 2 with a distance
            // of 3 gives a maximum level index of 5.
            maxLevelIndexOfDescendantsFunc = getMemberLevelIndexFromCache(memRefKey) + distanceOfDescendantsFunc;
        }
        
        boolean fetchMemberDescendantsFromProvider = false;
        if ( storage.isTreeOpSetCompleteForMemberRef(memRefKey, treeOpSet, maxLevelIndexOfDescendantsFunc, queryContext) )
        {
            getDescendantsMemberRefFromCache(memRefKey, ctxCacheKey, restrictions, includeSelf,
                    queryContext, descendantMemberRefs);
        }
        else if ( distanceOfDescendantsFunc > 0 )
        {
            // If the deepest required level of the cube object is complete, use cache.
            ICube cubeObject = restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null);
            String hierUName = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, null);
            if ( cubeObject != null && hierUName != null )
            {
                IHierarchy hierarchy = cubeObject.getHierarchy(hierUName);
                int levelNumbeOfHier = hierarchy.getLevelCount() ;
                int levelNumber = maxLevelIndexOfDescendantsFunc;
                // An unbounded depth, or one that reaches past the hierarchy, is clamped to the
                // hierarchy's last level. With 4 levels and a maximum index of 7, level 3 is
                // checked.
                if ( levelNumber == 1000 
                        || levelNumber >= levelNumbeOfHier )
                {
                    // all levels are required.
                    levelNumber = levelNumbeOfHier - 1; 
                }
                ILevel maxLevel = hierarchy.getLevel(levelNumber);
                MemberStorageKey levCacheKey = getContextLevelCacheKey(ctxCacheKey, maxLevel.getUniqueName(), levelNumber);
                // When the deepest required level is already complete in this query context, every
                // descendant down to that level is in cache, so no provider call is made.
                if ( storage.isLevelMarkedComplete(levCacheKey, queryContext) )
                {
                    getDescendantsMemberRefFromCache(memRefKey, ctxCacheKey, restrictions, includeSelf,
                            queryContext, descendantMemberRefs);                
                }
                else
                {
                    fetchMemberDescendantsFromProvider = true;
                }
            }
            else
            {
                fetchMemberDescendantsFromProvider = true;
            }
        }
        else
        {
            fetchMemberDescendantsFromProvider = true;
        }
        
        // Retrieve from datasource if necessary
        if ( fetchMemberDescendantsFromProvider )
        {
            if ( includeSelf )
            {
                descendantMemberRefs.add(memRefKey);
            }
            
            // Adjust DESCENDANTSOPT flag for the provider request, restored afterwards.
            Integer descRangeFlag = restrictions.getValueOf(RestrictionType.DESCENDANTSOPT, null);
            if ( descRangeFlag != null )       
            {
                restrictions.add( RestrictionType.DESCENDANTSOPT, 
                        adjustDescFunctionRangeFlag(descRangeFlag) );
            }
            
            // Need to go get members from data source.
            descendantMemberRefs.addAll ( retrieveMembersFromProviderForDescendantsFunc(memRefKey, ctxCacheKey, queryContext, 
                    restrictions, maxLevelIndexOfDescendantsFunc) );
            
            if ( descRangeFlag != null )       
            {
                restrictions.add( RestrictionType.DESCENDANTSOPT, descRangeFlag );
            }

        }
        
        resetTreeOpRestriction(restrictions, origTreeOpSet);
        return descendantMemberRefs;
    }

    /**
     * Convert value of 0, 7 and 8 to 5, and value of 2, 3 and 4 to 6. Other values are kept.
     * @param original
     * @return
     */
    private int adjustDescFunctionRangeFlag(int original) {
        // 0, 7 and 8 become 5; 2, 3 and 4 become 6; 1, 5, 6 and every other value pass through
        // unchanged.
        switch ( original )
        {  
            case DescendantsRangeFlagEnum.SELF : 
            case DescendantsRangeFlagEnum.LEAVES : 
            case DescendantsRangeFlagEnum.LEAVES_ONLY : return DescendantsRangeFlagEnum.SELF_AND_BEFORE;
            case DescendantsRangeFlagEnum.AFTER : 
            case DescendantsRangeFlagEnum.BEFORE_AND_AFTER : 
            case DescendantsRangeFlagEnum.SELF_AND_AFTER : return DescendantsRangeFlagEnum.SELF_BEFORE_AFTER;
            default : return original;
        }
    }

    /**
     * converts DESCENDANTS function to recursive execution of CHILDREN function
     * @param userId original user id of this caller
     * @param restrictions original restrictions of this caller
     * @param includeSelf whether to include current member in returned descendants
     * @param memRefKey member cache key that is passed by parent function
     * @param origTreeOpSet stored tree-ops that will be reset when function is ended
     * @return
     */
    private List<ICacheKey> getMemberDescendantsByGetChildren(
            String userId, IRestrictions restrictions, boolean includeSelf,
            MemberStorageKey memRefKey, EnumSet<TreeOperatorEnum> origTreeOpSet )
        {
            restrictions.add(RestrictionType.TREEOP, MetadataUtil.TREEOPENUMCHILDREN);
            // store memberReference keys to return later
            List<ICacheKey> memberReferenceKeys = new ArrayList<ICacheKey>();
            if ( includeSelf )
            {
                memberReferenceKeys.add(memRefKey);
            }
            
            // Obtain the security/query context for child members
            SALContext salContext = getMemberRetrievalContext(userId, restrictions);
            String contextId = getContextId(salContext);
            String queryContext = getQueryContextId(salContext);
            
            // The key to look for in the cache
            MemberStorageKey ctxCacheKey = getContextCacheKey(storage, contextId);

            // Determine whether we need to check the datasource to see if more members
            // may exist
            boolean fetchMemberChildrenFromProvider = false;
            
            // If children have already been retrieved for this parent, just return cached values.
            List<ICacheKey> childreRefs = null;
            if ( memberRefChildrenComplete(ctxCacheKey, queryContext, restrictions, memRefKey) )
            {
                // Get children memberRefKeys from cache
                childreRefs = storage.getChildMemberRefs(memRefKey, ctxCacheKey, queryContext);
                String theDimensionProperties = restrictions.getValueOf(RestrictionType.DIMENSION_PROPERTIES, null);
                if ( theDimensionProperties != null )
                {
                    TreeSet<String> propertyNames = getProperties(theDimensionProperties);
                    TreeSet<String> missingProperties = new TreeSet<String>();
                    
                    for ( ICacheKey mrefkey : childreRefs )
                    {
                        populateMissingProperties(propertyNames, missingProperties, mrefkey);
                    }                    

                    // Check to see if one or more properties have not been requested previously, to determine
                    // whether we need to use PROPERTY restrictions or not.
                    if ( missingProperties.size() > 0 )
                    {
                        retrieveMemberPropertiesFromProvider(memRefKey, missingProperties, TreeOperatorEnum.CHILDREN, restrictions);
                    }                    
                }
            }
            else
            {
                fetchMemberChildrenFromProvider = true;
            }
            
            if ( fetchMemberChildrenFromProvider )
            {            
                // Get children memberRefKeys 
                childreRefs = 
                    getMemberChildren(userId, restrictions, -1, memRefKey, origTreeOpSet);
            }
            
            // get children memberRecords from children keys
            String hun = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, null);
            ICacheKey hierKey = null;
            if ( hun != null )
            {
                hierKey = storage.createHierarchyCacheKey(hun);
            }
            List<MemberRecord> children = 
                storage.getMemberRecords(childreRefs, hierKey, false);

            // recursive call to getMemberDescendants(...) for all the children
            for ( MemberRecord childRecord : children )
            {
                IRestrictions descendantsRestrictions = createNewMetadataRestriction( restrictions, 
                        childRecord.getLevelUniqueName(), childRecord.getUniqueName() );
                
                // Each child is looked up again through getMember on a copy of the restrictions,
                // so that its own reference, context and missing properties are settled before the
                // recursion goes on.
                MemberStorageKey childRefKey = getMember(userId, descendantsRestrictions, origTreeOpSet);
                if ( childRefKey != null )
                {
                    // includeSelf is true on the way down, so every child is listed ahead of its
                    // own descendants, which gives depth-first pre-order.
                    memberReferenceKeys.addAll( getMemberDescendants(userId, descendantsRestrictions, true,
                        childRefKey, origTreeOpSet) );
                }
            }
            resetTreeOpRestriction(restrictions, origTreeOpSet);
            
            return memberReferenceKeys;
        }
    
    /**
     * Get DESCENDANTS(,CHILDREN) from Cache
     * @param memRefKey the member whose descendants are returned
     * @param ctxCacheKey the context key
     * @param restrictions Restrictions to be used to search for the member
     * @param includeSelf boolean value to include current member or not in returned descendants
     * @param queryContext the query context
     * @param descendantMemberRefs list the descendants are added to
     */
 
    private void getDescendantsMemberRefFromCache(MemberStorageKey memRefKey, MemberStorageKey ctxCacheKey, 
            IRestrictions restrictions, boolean includeSelf, String queryContext, 
            List<ICacheKey> descendantMemberRefs)
    {
        // Get Descendants memberRefKeys for current member reference
        storage.getDescendantMemberRefs(memRefKey, ctxCacheKey, queryContext, descendantMemberRefs, includeSelf);
        String theDimensionProperties = restrictions.getValueOf(RestrictionType.DIMENSION_PROPERTIES, null);
        if ( theDimensionProperties != null )
        {
            TreeSet<String> propertyNames = getProperties(theDimensionProperties);
            TreeSet<String> missingProperties = new TreeSet<String>();
            
            for ( ICacheKey mrefkey : descendantMemberRefs )
            {
                populateMissingProperties(propertyNames, missingProperties, mrefkey);
            }                    

            // Check to see if one or more properties have not been requested previously, to determine
            // whether we need to use PROPERTY restrictions or not.
            if ( missingProperties.size() > 0 )
            {
                retrieveMemberPropertiesFromProvider(memRefKey, missingProperties, TreeOperatorEnum.DESCENDANTS, restrictions);
            }                    
        }
    }
    
    
    /**
     * get siblings of a member
     * @param userId Id of the logged in user for whom the request is being executed.
     * @param restrictions Restrictions to be used to search for the member
     * @param memRefKey 
     * @return List of Member record for sibling
     */
    private List<ICacheKey> getMemberSiblings(String userId, IRestrictions restrictions, MemberStorageKey memRefKey) 
    {
        // store memberReference keys to return later
        List<ICacheKey> siblingsKeys = new ArrayList<ICacheKey>();        
        
        String dimUName = (String)restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);
        String hierUName  = (String)restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, null);
        ICacheKey parentReferencekey = storage.getParentMemberReference(memRefKey);
        ICacheKey hierKey = null;
        if (hierUName != null)
        {
            hierKey = storage.createHierarchyCacheKey(hierUName);       
        }
        MemberRecord memRecord = storage.getMemberFromReference(memRefKey, hierKey, false);
        String levelUName = memRecord.getLevelUniqueName();
        
        if (dimUName == null) 
        {
            dimUName = memRecord.getDimensionUniqueName();
            restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME,dimUName);
        }
        if (hierUName == null) 
        {
            hierUName = memRecord.getHierarchyUniqueName();
            restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME,hierUName);            
        }
      
        // Create the restriction object to list all members of a level(sibling)
        IRestrictions newRestrictions = 
            createNewMetadataRestriction(restrictions, levelUName, null);
        newRestrictions.remove(RestrictionType.MEMBER_UNIQUE_NAME); 
        newRestrictions.remove(RestrictionType.TREEOP);
        
        //get all members for the given level
        List<ICacheKey> records = getMembersForGivenLevel(userId, newRestrictions);
        
        for (ICacheKey memberReferenceKey : records )
        {
            if ( !(memRefKey.equals(memberReferenceKey)) ) 
            {
                // A top member has no parent, so every other member on its level counts as a
                // sibling.
                if (parentReferencekey == null)
                {
                    siblingsKeys.add(memberReferenceKey);
                }
                else
                {
                    ICacheKey memberParentRefKey = storage.getParentMemberReference((MemberStorageKey)memberReferenceKey);
                    // memberParentRefKey is compared without a null check. A level member without
                    // a parent, seen while the current member has one, throws here.
                    if ( memberParentRefKey.equals(parentReferencekey) )
                    {
                        siblingsKeys.add(memberReferenceKey);
                    }
                }
            }
        }

        String theDimensionProperties = restrictions.getValueOf(RestrictionType.DIMENSION_PROPERTIES, null);
        if ( theDimensionProperties != null )
        {
            TreeSet<String> propertyNames = getProperties(theDimensionProperties);
            TreeSet<String> missingProperties = new TreeSet<String>();
            
            for ( ICacheKey mrefkey : siblingsKeys )
            {
                populateMissingProperties(propertyNames, missingProperties, mrefkey);
            }                    

            // Check to see if one or more properties have not been requested previously, to determine
            // whether we need to use PROPERTY restrictions or not.
            if ( missingProperties.size() > 0 )
            {
                retrieveMemberPropertiesFromProvider(memRefKey, missingProperties, TreeOperatorEnum.SIBLINGS, restrictions);
            }                    
        }
        storage.setTreeOpCompleteForMemberRef(memRefKey, TreeOperatorEnum.SIBLINGS, 
            getQueryContextId(getMemberRetrievalContext(userId, restrictions)));        
        return siblingsKeys;
    }
    
        
    /**
     * Get all the members for the given level optimally, check if the members of level are
     * already cached or not. If not then cached all the members. Return all the member
     * records for the given level
     * 
     * @param userId security id.
     * @param restrictions restrictions to use to get member records.
     * @return list of member records
     */
    private List<ICacheKey> getMembersForGivenLevel(String userId, IRestrictions restrictions)  
    {
        // store memberReference keys to return later
        List<ICacheKey> memberReferenceKeys = new ArrayList<ICacheKey>();
        
        // Obtain the security/query context for child members
        // restrictions should have the following props/values
        // 1. dimension unique name
        // 2. hierarchy unique name
        // 3. level unique name
        SALContext salContext = getMemberRetrievalContext(userId, restrictions);
        
        String contextId = getContextId(salContext);        
        String queryContext = getQueryContextId(salContext);
        String dimUName  = (String)restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);
        this.logQueryContext = queryContext;
        // The key to look for in the cache
        MemberStorageKey ctxCacheKey = getContextCacheKey(storage, contextId);

        String levUName = (String)restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME, null);
        int levelNo = getLevelNumber(restrictions, levUName);
        MemberStorageKey levCacheKey = null;
        if ( levelNo != -1 ) 
        {
            // see if level members have been fully retrieved
            List<ICacheKey> levelMemberRefKeys = null;
            
            // Determine whether need to retrieve data from provider.
            boolean retrieveFromProvider = true;
            boolean memsRetrievedFromCache = false;
            boolean updateDimensionInfo = false;
            
            levCacheKey = getContextLevelCacheKey(ctxCacheKey, levUName, levelNo);
            // Retrieve members from cache if level has already been retrieved.
            if ( storage.isLevelMarkedComplete(levCacheKey, queryContext)) 
            {
                levelMemberRefKeys = storage.getLevelMemberRefs(levCacheKey, ctxCacheKey, queryContext);
                // Level 0 of a TMR source is always fetched again, even when the level is marked
                // complete.
                if ( 0 == levelNo && isTMRProvider())
                {
                    // Level 0 of a TMR data source is always retrieved from the provider.
                    retrieveFromProvider = true;
                }
                else
                {
                    retrieveFromProvider = false;
                    memsRetrievedFromCache = true;
                    updateDimensionInfo = true;
                }
            }
            else if ( 0 == levelNo && isTMRProvider())
            {
                // Level 0 of a TMR data source is always retrieved from the provider.
                retrieveFromProvider = true;
            }
            else 
            {
                ICube cubeObject = restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null);
                if ( levelNo == 0 && cubeObject != null )
                {
                    // Retrieve root member from MFW cube
                    ICacheKey memRefKey = retrieveRootMemberFromMFWCube(ctxCacheKey, queryContext, restrictions);
                    if ( memRefKey != null )
                    {
                        // Asked for level 0 on a cube object, the root member comes from the cube
                        // and no provider call is made.
                        levelMemberRefKeys = new ArrayList<ICacheKey>();
                        levelMemberRefKeys.add(memRefKey);
                        retrieveFromProvider = false; 
                    }
                }
                else if ( levelNo == 0 )
                {
                    levelMemberRefKeys = new ArrayList<ICacheKey>();
                    retrieveFromProvider = true;
                }
            }

            // Retrieve from datasource if necessary
            if ( retrieveFromProvider )
            {
                updateDimensionInfo = true;
                // Need to go get members from data provider.
                levelMemberRefKeys = 
                    retrieveMembersFromProvider(ctxCacheKey, queryContext, restrictions, true, "QUERY_CTX_ORDINAL_LIST");
            }
            else
            {
                String theDimensionProperties = restrictions.getValueOf(RestrictionType.DIMENSION_PROPERTIES, null);
                if ( theDimensionProperties != null )
                {
                    TreeSet<String> propertyNames = getProperties(theDimensionProperties);
                    TreeSet<String> missingProperties = new TreeSet<String>();
                    
                    for ( ICacheKey mrefkey : levelMemberRefKeys )
                    {
                        populateMissingProperties(propertyNames, missingProperties, mrefkey);
                    }                    

                    // Check to see if one or more properties have not been requested previously, to determine
                    // whether we need to use PROPERTY restrictions or not.
                    if ( missingProperties.size() > 0 )
                    {
                        // Missing properties for the whole level are requested with a single
                        // SIBLINGS query, anchored on the first member of the level.
                        if ( levelMemberRefKeys.size() > 0 )
                        {
                            updateDimensionInfo = true;
                            retrieveMemberPropertiesFromProvider(levelMemberRefKeys.get(0), missingProperties, TreeOperatorEnum.SIBLINGS, restrictions);
                        }
                    }                    
                }
            }

            // Only a level actually filled by this call is marked complete and linked to its
            // dimension; a level served from cache is left untouched.
            if ( !memsRetrievedFromCache )
            {
                // Mark level complete when it was not served from cache.
                storage.setLevelCompleteStatus(levCacheKey, ctxCacheKey, queryContext, true);
            }
            
            if ( !memsRetrievedFromCache && updateDimensionInfo )
            {
                // Add the Dimension-level link
                storage.updateDimensionInfo(dimUName, levCacheKey);
            }
            else if ( !memsRetrievedFromCache )
            {
                storage.updateDimensionInfo(dimUName, null);
            }
            
            memberReferenceKeys.addAll(levelMemberRefKeys);
            return memberReferenceKeys;
        }
        
        // With no resolvable level number, the level is neither marked nor tracked; the request
        // goes straight to the provider each time.
        return retrieveMembersFromProvider(ctxCacheKey, queryContext, restrictions, true, "QUERY_CTX_ORDINAL_LIST");
    }

    public void loadPropertiesForMembersOnLevel(String userId, IRestrictions restrictions)
    {
        // Derive a level number if only dimension and hierarchy are given.
        String dimUName  = (String)restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);
        String hierUName = (String)restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, null);
        String levName   = (String)restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME, null);
        int levNum       = restrictions.getValueOf(RestrictionType.LEVEL_NUMBER, Integer.valueOf(-1)).intValue();
        if ( levNum == -1 && dimUName != null && hierUName != null 
            && levName == null )
        {
            if ( !isEssbaseProvider() )
            {
                if ( dimUName.equals(hierUName) )
                {
                    // The same top level default as in getMemberReferenceKeys: level 1 when the
                    // dimension and hierarchy names are equal, otherwise 0.
                    restrictions.replace(RestrictionType.LEVEL_NUMBER, 1); 
                    levNum = 1;
                }
                else
                {
                    restrictions.replace(RestrictionType.LEVEL_NUMBER, 0);
                    levNum = 0;
                }   
            }
            restrictions.remove(RestrictionType.TREEOP);
        }
        // Convert the level number into a unique name for non-TM providers.
        if ( !isTMProvider() && levName == null && hierUName != null && levNum != -1 )
        {
            levName = getLevelUniqueName(restrictions, levNum);
            if ( levName != null )
            {
                restrictions.add(RestrictionType.LEVEL_UNIQUE_NAME, levName);
                restrictions.remove(RestrictionType.LEVEL_NUMBER);
            }
        }

        // Obtain the security/query context for child members
        // restrictions should have the following props/values
        // 1. dimension unique name
        // 2. hierarchy unique name
        // 3. level unique name
        SALContext salContext = getMemberRetrievalContext(userId, restrictions);
        
        String contextId = getContextId(salContext);        
        String queryContext = getQueryContextId(salContext);
        this.logQueryContext = queryContext;
        
        // The key to look for in the cache
        MemberStorageKey ctxCacheKey = getContextCacheKey(storage, contextId);

        String levUName = (String)restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME, null);
        int levelNo = getLevelNumber(restrictions, levUName);
        MemberStorageKey levCacheKey = null;
        if ( levelNo != -1 ) 
        {
            levCacheKey = getContextLevelCacheKey(ctxCacheKey, levUName, levelNo);
            
            // If the level has not been retrieved yet, do a normal level retrieval instead.
            if ( storage.isLevelMarkedComplete(levCacheKey, queryContext) ) 
            {
                // Obtain a set of prop names that were requested as dimension properties.
                // If none exist, nothing is retrieved.
                String retrievedDimProperties = restrictions.getValueOf(RestrictionType.DIMENSION_PROPERTIES, null);
                TreeSet<String> propNames = null;
                if ( retrievedDimProperties != null )
                {
                    propNames = getProperties(retrievedDimProperties);
                }

                if ( propNames != null )
                {
                    if ( storage.getSupportedLocales() != null )
                    {
                        Map<String, String> aliasTables = storage.getSupportedLocales();
                        restrictions.add(RestrictionType.ALIASES, storage.getSupportedLocales());
                        if ( aliasTables != null && !aliasTables.isEmpty() )
                        {
                            restrictions.add(RestrictionType.PROJECT_LOCALES, new ArrayList<String>(aliasTables.keySet()));
                        }
                    }
                    
                    restrictions.add(RestrictionType.DATA_QUERY, true);
                            
                    List<MemberRecord> records = olapMetadataProvider.getMembers(restrictions);

                    // Caption and description are only cached when no replacement variable
                    // is used for these restrictions.
                    boolean initCaption = !isReplacementVariableUsedFor(restrictions);
                    if ( propNames != null && !initCaption )
                    {
                        // remove caption property so we don't cache it as a standard
                        // property
                        propNames.remove("CAPTION"); 
                        propNames.remove("DESCRIPTION"); 
                    }

                    for (MemberRecord member : records)
                    {
                        updateCachedMemberProperties(propNames, member);
                    }

                    // Keep the replacement captions and descriptions on the cube
                    if ( initCaption == false )
                    {
                        LOLAPCube cubeObject = getCube();
                        if ( cubeObject != null )
                        {
                            for (MemberRecord member : records)
                            {
                                String mun = member.getUniqueName();
                                cubeObject.getReplacementTextCaptions().put(mun, member.getCaption());
                                cubeObject.getReplacementTextDescrips().put(mun, member.getDescription());
                            }
                        }
                    }
                    
                    recordCacheMiss(contextId, dimUName);
                }
            }
            else
            {
                levCacheKey = null;
            }
        }
        
        // A level not yet complete is loaded in full instead of only having its properties
        // updated.
        if ( levCacheKey == null )
        {
            getMembersForGivenLevel(userId, restrictions);
        }
    }
    
    /**
     * Generate a context key for a given security and query context. 
     * 
     * @param salContext security and query context
     * @return the context key
     */
    private String getContextId(SALContext salContext)
    {
        // The context id holds the security context and the key date range. Member references are
        // cached per context id, so different security contexts never share one.
        StringBuilder contextId = new StringBuilder("");

        String securityContext = salContext.getSecurityContext();
        if ( securityContext != null )
        {
            contextId.append(SEC_CTX_PREFIX);
            contextId.append(securityContext);
        }
        else
        {
            contextId.append(NO_SECURITY_CONTEXT);
        }
        
        String keyDateRange = salContext.getEffectiveKeyDateRange();
        if ( keyDateRange != null )
        {
            contextId.append(KEY_DATE_RANGE_PREFIX);
            contextId.append(keyDateRange);
        }
        return contextId.toString();
    }
    
    /**
     * Generate a context id for a given metadata retrieval. Specifically metadata
     * about the cube item (Dimensions, Hierarchies, Levels).
     * @param userId the user id.
     * @param restrictions the restrictions.
     * @return
     */
    public String getCubeContext(String userId, IRestrictions restrictions) {
        StringBuilder cubeContextId = new StringBuilder("");
        SALContext salCtx = olapMetadataProvider.getMetadataQueryContext(userId, 
            MetadataOperation.DIMENSIONS, securityContextMode, restrictions);
        String securityContext = salCtx.getSecurityContext();
        if ( securityContext != null )
        {
            cubeContextId.append(SEC_CTX_PREFIX);
            cubeContextId.append(securityContext);
        }
        else
        {
            cubeContextId.append(NO_SECURITY_CONTEXT);
        }
        String effectiveKeyDateRange = salCtx.getEffectiveKeyDateRange();
        if ( effectiveKeyDateRange != null )
        {
            cubeContextId.append(KEY_DATE_RANGE_PREFIX);
            cubeContextId.append(effectiveKeyDateRange);
        }
        return cubeContextId.toString();
    }    
    
    /**
     * Generate a query context from a given salContext.
     * @param salContext the SALContext from which to get the query context
     * @return a String representation of the context
     */
    public String getQueryContextId(SALContext salContext)
    {
        // The query context is kept apart from the security context id; it selects which set of
        // member references counts as visible to this query.
        StringBuilder queryContext = new StringBuilder("");

        String additionalContext = salContext.getAdditionalMetadataRetrievalContext();
        if ( additionalContext != null )
        {
            queryContext.append(QUERY_CONTEXT_PREFIX);
            queryContext.append(additionalContext);
        }
        else
        {
            queryContext.append(NO_QUERY_CONTEXT);
        }

        return queryContext.toString();
    }

    
    /**
     * Replaces the level and member unique names, if non-empty ones are
     * specified, on a copy of the restrictions object
     * 
     * @param restrictions object to copy
     * @param level new level unique name
     * @param mun new member unique name
     * @return the new restrictions
     */
    private IRestrictions createNewMetadataRestriction(IRestrictions restrictions,
        String level, String mun) {
        
        // The copy leaves the caller's restrictions unchanged; empty or null names keep the copied
        // values.
        IRestrictions newRestrictions = restrictions.duplicate();
        
        if ( level != null && !level.equals("") )
        {
            newRestrictions.replace(RestrictionType.LEVEL_UNIQUE_NAME, level);
        }
        if ( mun != null && !mun.equals("") )
        {
            newRestrictions.replace(RestrictionType.MEMBER_UNIQUE_NAME, mun);
        }
        return newRestrictions;
    }
    
    /**
     * Get secured member records from cube
     * @param restrictions IRestrictions
     * @return
     */
    public List<MemberRecord> getSecuredMembers(String userId, IRestrictions restrictions)
    {
        String hun = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, null);
        ICacheKey hierKey = null;
        if ( hun != null )
        {
            hierKey = storage.createHierarchyCacheKey(hun);       
        }
        
        if ( hasSearchRestriction(restrictions) )
        {
            return storage.getMemberRecords(
                getMembersBasedOnSearchCriteria(userId, restrictions), null, true);
        }
        else
        {
            List<ICacheKey> memberReferenceKeys = getMemberReferenceKeys(userId, restrictions);
            List<MemberRecord> memberRecords = Collections.emptyList();
            if (memberReferenceKeys.size() > 0)
            {
                memberRecords = storage.getMemberRecords(memberReferenceKeys, hierKey, true);
            }
            return memberRecords;
        }
    }
    /**
     * gets members based on the search criteria added to the restrictions
     * @param userId Id of the logged in user for whom the request is being executed.
     * @param restrictions Restrictions to be used to search for the member
     */
    public List<ICacheKey> getMembersBasedOnSearchCriteria(String userId, IRestrictions restrictions) 
    {
        List<ICacheKey> records = new ArrayList<ICacheKey>();

        String catalogName = (String)restrictions.getValueOf(RestrictionType.CATALOG, null);
        String cubeName = (String)restrictions.getValueOf(RestrictionType.CUBE, null);
        ICube cubeObject = (ICube)restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null);
        String dimUName  = (String)restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);
        String hierUName = (String)restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, null);
        String levName   = (String)restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME, null);
        int levNum       = restrictions.getValueOf(RestrictionType.LEVEL_NUMBER, Integer.valueOf(-1)).intValue();
        String memUName  = (String)restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME, null);
        MASearchCriteria searchCriteria  = (MASearchCriteria)restrictions.getValueOf(RestrictionType.MEMBERSEARCH, null);


        if ( cubeName == null || cubeName.length() == 0 )
        {
            throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionMissing, 
                RestrictionType.CUBE.toString());
        }
        // A request naming a member, or a level of a given hierarchy, skips the walk over every
        // dimension and hierarchy; the search then filters only that result.
        if ( memUName != null )
        {
            restrictions.remove(RestrictionType.MEMBERSEARCH);
            records = getMemberReferenceKeys(userId, restrictions);
        }
        else if ( hierUName != null && (levName != null || levNum != -1))
        {
            restrictions.remove(RestrictionType.MEMBERSEARCH);
            records = getMemberReferenceKeys(userId, restrictions);
        }
        else
        {
            restrictions.remove(RestrictionType.DIMENSION_UNIQUE_NAME);
            restrictions.remove(RestrictionType.HIERARCHY_UNIQUE_NAME);
            restrictions.remove(RestrictionType.MEMBER_UNIQUE_NAME);
            restrictions.remove(RestrictionType.LEVEL_UNIQUE_NAME);
            restrictions.remove(RestrictionType.LEVEL_NUMBER);
            
            List<String> dimensionUniqueNameList = new ArrayList<String>();
            if (dimUName == null) 
            {
                if ( cubeObject != null )
                {
                    List<IDimension> dimensions = cubeObject.getDimensions();
                    Iterator<IDimension> dimIter = dimensions.iterator();
                    IDimension dim;
                    while ( dimIter.hasNext() )
                    {
                        dim = dimIter.next();
                        dimensionUniqueNameList.add(dim.getUniqueName());
                    }
                }
                else 
                {
                    List<DimensionRecord> dimensions = olapMetadataProvider.getDimensions(restrictions);
                    Iterator<DimensionRecord> dimIter = dimensions.iterator();
                    DimensionRecord dimRecord;
                    while ( dimIter.hasNext() )
                    {
                        dimRecord = dimIter.next();                    
                        dimensionUniqueNameList.add(dimRecord.getUniqueName());
                    }
                }
            } 
            else 
            {
                dimensionUniqueNameList.add(dimUName);
            }
            
            // for each dimension, retrieve its hierarchies
            for (String dimName : dimensionUniqueNameList) 
            {
                List<String> hierUniqueNameList = new ArrayList<String>();
                if (hierUName == null)
                {
                    if ( cubeObject != null )
                    {
                        IDimension dimension = cubeObject.getDimension(dimName);
                        if ( dimension != null )
                        {
                            List<IHierarchy> hierarchies = dimension.getHierarchies();
                            Iterator<IHierarchy> hierIter = hierarchies.iterator();
                            IHierarchy hier;
                            while ( hierIter.hasNext() )
                            {
                                hier = hierIter.next();
                                hierUniqueNameList.add(hier.getUniqueName());
                            }
                        }
                    }
                    else 
                    {
                        restrictions.replace(RestrictionType.DIMENSION_UNIQUE_NAME, dimName);
                        List<HierarchyRecord> hierarchies = olapMetadataProvider.getHierarchies(restrictions);
                        Iterator<HierarchyRecord> hierIter = hierarchies.iterator();
                        HierarchyRecord hierRecord;
                        while ( hierIter.hasNext() )
                        {
                            hierRecord = hierIter.next();
                            hierUniqueNameList.add(hierRecord.getUniqueName());
                        }
                    }
                }
                else 
                {
                    hierUniqueNameList.add(hierUName);
                }

                for (String hierName : hierUniqueNameList) 
                {
                    restrictions.replace(RestrictionType.DIMENSION_UNIQUE_NAME, dimName);
                    restrictions.replace(RestrictionType.HIERARCHY_UNIQUE_NAME, hierName);    

                    List<LevelRecord> hierLevels = null;
                    if ( cubeObject != null )
                    {
                        hierLevels = getLevelsFromCubeObject(cubeObject, dimName, hierName);
                    }
                    else
                    {
                          hierLevels = getLevelsFromMetadataProvider(restrictions);
                    }
                    
                    // For each level in a hierarchy, retrieve members
                    for(LevelRecord levelRecord : hierLevels)
                    {
                        String levelUniqueName = levelRecord.getUniqueName();

                        IRestrictions memberRestrictions = new MetadataRestriction();
                        memberRestrictions.add(RestrictionType.CATALOG, catalogName);
                        memberRestrictions.add(RestrictionType.CUBE, cubeName);
                        if ( cubeObject != null )
                        {
                            memberRestrictions.add(RestrictionType.CUBE_OBJECT, cubeObject);
                        }
                        memberRestrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, dimName);
                        memberRestrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, hierName);
                        memberRestrictions.add(RestrictionType.LEVEL_UNIQUE_NAME, levelUniqueName);
                        String variableValue = 
                            (String)restrictions.getValueOf(RestrictionType.VARIABLES_VALUE, null);
                        if ( variableValue != null )
                        {
                            memberRestrictions.add(RestrictionType.VARIABLES_VALUE, variableValue);
                        }
                        Boolean useMetadataCall = 
                            (Boolean)restrictions.getValueOf(RestrictionType.USE_METADATA_CALL_ONLY, null);
                        if ( useMetadataCall != null )
                        {
                            memberRestrictions.add(RestrictionType.USE_METADATA_CALL_ONLY, useMetadataCall);
                        }
                        Boolean supressNulls = restrictions.getValueOf(
                                RestrictionType.SUPRESS_NULLS, Boolean.TRUE);
                        memberRestrictions.add(RestrictionType.SUPRESS_NULLS, supressNulls);
                        
                        records.addAll(getMemberReferenceKeys(userId, memberRestrictions));
                        // The locales are added after the member request has already run, so they
                        // have no effect on it.
                        addProjectLocalesRestriction(memberRestrictions);
                    }
                }
            }
        }
        
        List<ICacheKey> memSearchRecords = new ArrayList<ICacheKey>();
        
        // searchCriteria is read without a null check; callers reach this method only when
        // MEMBERSEARCH is set.
        boolean ignoreCase = searchCriteria.getCaseInsensitive();
        MABlockConstraint.Operation operator = searchCriteria.getOperator();
        MARequestedPropertiesEnum property = searchCriteria.getProperty();
        // Only caption searches are evaluated; any other property yields an empty list.
        if(property == MARequestedPropertiesEnum.CAPTION)
        {
            List<String> searchValues  = new ArrayList<String>(2);
            for(String str : searchCriteria.getSearchValues())
            {
                String seachString = str;
                if(ignoreCase)
                {
                    seachString = seachString.toUpperCase();
                }
                searchValues.add(seachString);
            }
            
            MASearchCriteria.SearchCondition condition = searchCriteria.getSearchCondition();
            
            boolean addRecord = false;
            boolean prevResult = true;
            boolean newResult = true;
            for(ICacheKey key : records)
            {
                // AND starts from true and stops at the first miss; OR starts from false and stops
                // at the first hit.
                if(operator == MABlockConstraint.Operation.AND)
                {
                    prevResult = true;
                }
                else
                {
                    prevResult = false;
                }
                addRecord = false;
                MemberRecord member = storage.getMemberFromReference(key, null, false);
                String caption = member.getCaption().toString();
                if(ignoreCase)
                {
                    caption = caption.toUpperCase();
                }
                
                for(String value :searchValues)
                {
                    if(condition == MASearchCriteria.SearchCondition.EQUALS)
                    {
                        if(caption.equals(value))
                        {
                            newResult = true;
                        }
                        else
                        {
                            newResult = false;
                        }
                    }
                    else if (condition == MASearchCriteria.SearchCondition.STARTS_WITH)
                    {
                        if(caption.startsWith(value))
                        {
                            newResult = true;
                        }
                        else
                        {
                            newResult = false;
                        }
                    }
                    else if (condition == MASearchCriteria.SearchCondition.ENDS_WITH)
                    {
                        if(caption.endsWith(value))
                        {
                            newResult = true;
                        }
                        else
                        {
                            newResult = false;
                        }
                    }                           
                    else if (condition == MASearchCriteria.SearchCondition.CONTAINS)
                    {
                        if(caption.contains(value))
                        {
                            newResult = true;
                        }
                        else
                        {
                            newResult = false;
                        }
                    }
                    if(operator == MABlockConstraint.Operation.AND)
                    {
                        prevResult &= newResult;
                    }
                    else
                    {
                        prevResult |= newResult;
                    }
                    if(!prevResult && operator == MABlockConstraint.Operation.AND)
                    {
                        addRecord = false;
                        break;
                    }
                    else if(prevResult && operator == MABlockConstraint.Operation.OR)
                    {
                        addRecord = true;
                        break;
                    }
                }
                if(prevResult)
                {
                    addRecord = true;
                }
                if(addRecord)
                {
                    memSearchRecords.add(key);
                }
                else
                {
                    // The requested member is kept even when its caption does not match.
                    if(member.getUniqueName().equals(memUName))
                    {
                        memSearchRecords.add(key);
                    }
                    // else this member didn't match the search criteria, do not add it to memSearchRecords
                }
            }
        }
        return memSearchRecords;
    }       
    
    /**
     * Retrieve the member reference keys, based on the restrictions
     * @param userId Id of the logged in user for whom the request is being executed.
     * @param restrictions the restrictions
     * @return List of member reference keys
     */
    private List<ICacheKey> getMemberReferenceKeys(String userId, IRestrictions restrictions)
    {
        List<ICacheKey> memRecords = null;
        ZipiTimer zipiTimer = ZipiBridge.startTimer("DQMetadataFetching");
        try
        {
            // Defined as List<member>, but is really List<MemberReference Key>.
            List<ICacheKey> records = new ArrayList<ICacheKey>();
            
            String cubeName = (String)restrictions.getValueOf(RestrictionType.CUBE, null);
            String dimUName  = (String)restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);
            String hierUName = (String)restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, null);
            String levName   = (String)restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME, null);
            int levNum       = restrictions.getValueOf(RestrictionType.LEVEL_NUMBER, Integer.valueOf(-1)).intValue();
            String memUName  = (String)restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME, null);
            
            int size = -1;
            int from = -1;

            if (restrictions.contains(RestrictionType.SIZE))
            {
                // When SIZE is present but has no value, the default is MAX_VALUE minus 1 rather
                // than MAX_VALUE, which keeps from + size from overflowing when from is 0 or 1.
                size = restrictions.getValueOf(RestrictionType.SIZE, Integer.valueOf(Integer.MAX_VALUE - 1)).intValue();
                restrictions.remove(RestrictionType.SIZE);
            }
            // FROM and SIZE are taken off the restrictions before anything else uses them, so the
            // level and member retrieval further down always fetches the complete list and paging
            // is applied to it afterwards.
            from = restrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0)).intValue();
            if ( from < 0 )
            {
                throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionIllegalValue, 
                    RestrictionType.FROM.toString(), Integer.toString(from));
            }
            restrictions.remove(RestrictionType.FROM);

            if ( cubeName == null || cubeName.length() == 0 )
            {
                throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionMissing, 
                    RestrictionType.CUBE.toString());
            }
            
            // Check if this is looking for members based on PPDSCodes
            Collection<String> resPPDSCodes = 
                (Collection<String>)restrictions.getValueOf(RestrictionType.PPDS_CODES);
            if (resPPDSCodes != null && resPPDSCodes.size() > 0)
            {
                restrictions.remove(RestrictionType.PPDS_CODES);
                return getMembersFromPPDSCodes(userId, restrictions, resPPDSCodes);
            }
            
            // If no level and no member was specified, assume the top level of
            // the hierarchy (not for Essbase).
            if ( levNum == -1 && dimUName != null && hierUName != null && memUName == null &&
                levName == null )
            {
                if ( !isEssbaseProvider() )
                {
                    if ( dimUName.equals(hierUName) )
                    {
                        restrictions.replace(RestrictionType.LEVEL_NUMBER, 1); 
                        levNum = 1;
                    }
                    else
                    {
                        restrictions.replace(RestrictionType.LEVEL_NUMBER, 0);
                        levNum = 0;
                    }   
                }
                restrictions.remove(RestrictionType.TREEOP);
            }     
    
            EnumSet<TreeOperatorEnum> treeOpSet = 
                (EnumSet<TreeOperatorEnum>)restrictions.getValueOf(RestrictionType.TREEOP, null);
            
            // Obtain the security/query context for user
            SALContext salContext = getMemberRetrievalContext(userId, restrictions);
            String contextId = getContextId(salContext);
    
            if ( memUName != null )
            {
                if (zipiTimer != null)
                {
                    zipiTimer.setObjectPath(memUName);
                }
                incrementSALRequestCount(contextId, dimUName);
                
                // Look for specific member
                if ( treeOpSet == null || treeOpSet.size() == 0 ) 
                {
                    ICacheKey memRefKey = getMember(userId, restrictions, treeOpSet);
                    if ( memRefKey != null )
                    {
                        records.add(memRefKey);
                    }
                }
                else
                {
                    records = getMemberReferenceKeyForTreeOpSet(userId, restrictions, treeOpSet, true);
                }
            }
            // Look for all level members
            else 
            {    
                if ( levName == null && levNum == -1 ) 
                {
                    // Look for members of a dimension
                    if (zipiTimer != null)
                    {
                        zipiTimer.setObjectPath(hierUName);
                    }

                    if ( !isEssbaseProvider() )
                    {
                        // All members of a hierarchy are only retrieved for Essbase.
                        throw new XQERuntimeException();
                    }
                    records = getAllMembersInHierarchy(userId, restrictions);
                } 
                else 
                {
                    // Retrieve MFW cube object
                    ICube cubeObject = (ICube)restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null);

                    // Look for members on a specific level
                    String levUName = (String)restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME, null);
                    if (zipiTimer != null)
                    {
                        zipiTimer.setObjectPath(levUName);
                    }
                    int levelNo = getLevelNumber(restrictions, levUName);
                    // A root level request against a cube object is answered from that cube
                    // object, so it is not counted as a request to the data source.
                    if ( levelNo != 0 || cubeObject == null )
                    {
                        // Root level requests against a cube object are not counted.
                        incrementSALRequestCount(contextId, dimUName);
                    }
    
                    // Convert the level number into a unique name for non-TM providers.
                    if ( levName == null && hierUName != null && levNum != -1 && !isTMProvider() )
                    {
                        levName = getLevelUniqueName(restrictions, levNum);
                        if ( levName != null )
                        {
                            restrictions.add(RestrictionType.LEVEL_UNIQUE_NAME, levName);
                            restrictions.remove(RestrictionType.LEVEL_NUMBER);
                        }
                    }
                    
                    records = getMembersForGivenLevel(userId, restrictions);
                }
            }
            
            if ( size > 0 )
            {
                // Build a subset of results based on a FROM/SIZE
                memRecords = new ArrayList<ICacheKey>();
                
                // Both i and counter start at from and advance together. Paging therefore returns
                // records[from, from+size) cut off at the list end: with from 3, size 2 and 4
                // records, only index 3 is returned.
                int i = from;
                for ( int counter = from; ( i < records.size() ) && ( counter < ( from + size ) ); counter++, i++ )
                {
                    memRecords.add(records.get(counter));
                }
            }
            else
            {
                memRecords = records;
            }
            
            if ( storage.isQueryContextTestRunning() )
            {
                logMemberReferenceCount();
            }
        }
        finally
        {
            if (zipiTimer != null)
            {
                zipiTimer.stop();
            }
        }
        return memRecords;
    }
    
    /**
     * Retrieve ONE member reference key, based on the restrictions.
     * @param userId Id of the logged in user for whom the request is being executed.
     * @param restrictions the restrictions
     * @return
     */
    private ICacheKey getSingleMemberReferenceKey( String userId,
            IRestrictions restrictions )
    {
        ZipiTimer zipiTimer = ZipiBridge.startTimer("DQSigleMemberMetadataFetching");
        try
        {
            String cubeName = (String)restrictions.getValueOf(RestrictionType.CUBE, null);
            String dimUName  = (String)restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);
            String memUName  = (String)restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME, null);
            
            if ( cubeName == null || cubeName.length() == 0 )
            {
                throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionMissing, 
                    RestrictionType.CUBE.toString());
            }
            
            // Check if this is looking for members based on PPDSCodes
            Collection<String> resPPDSCodes = 
                (Collection<String>)restrictions.getValueOf(RestrictionType.PPDS_CODES);
            if (resPPDSCodes != null && resPPDSCodes.size() > 0)
            {
                restrictions.remove(RestrictionType.PPDS_CODES);
                List<ICacheKey> records = getMembersFromPPDSCodes(userId, restrictions, resPPDSCodes);
                if ( !records.isEmpty() )
                {
                    return records.get(0);
                }
                return null;
            }
            
            EnumSet<TreeOperatorEnum> treeOpSet = 
                (EnumSet<TreeOperatorEnum>)restrictions.getValueOf(RestrictionType.TREEOP, null);
            
            // Obtain the security/query context for user
            SALContext salContext = getMemberRetrievalContext(userId, restrictions);
            String contextId = getContextId(salContext);
            String queryContext = getQueryContextId(salContext);
    
            if ( memUName != null )
            {
                if (zipiTimer != null)
                {
                    zipiTimer.setObjectPath(memUName);
                }
                incrementSALRequestCount(contextId, dimUName);
                
                // Look for specific member
                if ( treeOpSet == null || treeOpSet.isEmpty() ) 
                {
                    return getMember(userId, restrictions, treeOpSet);
                }
                else
                {
                    MemberStorageKey memRefKey = null;
                    
                    // Only handled when the tree operators include 'SELF'.
                    if ( treeOpSet.contains(TreeOperatorEnum.SELF) )
                    {
                        memRefKey = getMember(userId, restrictions, treeOpSet);
                        if ( memRefKey != null )
                        {
                            int levelDistance = 0;

                            if ( treeOpSet.contains(TreeOperatorEnum.DESCENDANTS) )
                            {
                                levelDistance = MetadataUtil.getLevelDistanceOfDescendantsFunc(restrictions);
                            }
                            // Check to see if tree operators have already been completed
                            if ( storage.isTreeOpSetCompleteForMemberRef(memRefKey, treeOpSet, levelDistance, queryContext) )
                            {
                                return memRefKey;
                            }
                            
                            // Cache the members of the tree operators
                            getMemberReferenceKeyForTreeOpSet(userId, restrictions, treeOpSet, false);
                            return memRefKey;
                        }
                    }
                }
            }
            
            if ( storage.isQueryContextTestRunning() )
            {
                logMemberReferenceCount();
            }
        }
        finally
        {
            if (zipiTimer != null)
            {
                zipiTimer.stop();
            }
        }
        return null;
    }

    /**
     * @param userId
     * @param restrictions
     * @param treeOpSet
     * @param includeSelf
     * @return
     */
    private List<ICacheKey> getMemberReferenceKeyForTreeOpSet( String userId, 
            IRestrictions restrictions,
            EnumSet<TreeOperatorEnum> treeOpSet,
            boolean includeSelf)
    {
        List<ICacheKey> records = new ArrayList<ICacheKey>();
        MemberStorageKey memRefKey = null;

        // If TREEOPENUMSELF exists, current member should be retrieved first.
        if ( includeSelf && treeOpSet != null && treeOpSet.contains(TreeOperatorEnum.SELF) )
        {
            memRefKey = getMember(userId, restrictions, treeOpSet);
            if ( memRefKey != null )
            {
                records.add(memRefKey);
            }
        }
            
        // process 'PARENT'
        if ( treeOpSet != null && treeOpSet.contains(TreeOperatorEnum.PARENT) )
        {
            if ( memRefKey == null )
            {
                memRefKey = getMember(userId, restrictions, treeOpSet);
            }
            if ( memRefKey != null )
            {
                List<ICacheKey> memList = getMemberParent(userId, restrictions, memRefKey, treeOpSet);
                records.addAll(memList);
            }
        }
            
        // Process 'CHILDREN'
        if ( treeOpSet != null && treeOpSet.contains(TreeOperatorEnum.CHILDREN) )
        {
            if ( memRefKey == null )
            {
                memRefKey = getMember(userId, restrictions, treeOpSet);
            }
            if ( memRefKey != null )
            {
                // MaxLevelIndex = -1, fetch all children
                List<ICacheKey> memList = getMemberChildren(userId, restrictions, -1, memRefKey, treeOpSet);
                records.addAll(memList);
            }
        }
            
        // Process 'Ancestors'
        if ( treeOpSet != null && treeOpSet.contains(TreeOperatorEnum.ANCESTORS) )
        {
            if ( memRefKey == null )
            {
                memRefKey = getMember(userId, restrictions, treeOpSet);
            }
            if ( memRefKey != null )
            {
                List<ICacheKey> memList = getMemberAncestors(userId, restrictions, memRefKey, treeOpSet);
                records.addAll(memList);
            }
        }

        // Process 'Descendants'
        if ( treeOpSet != null && treeOpSet.contains(TreeOperatorEnum.DESCENDANTS) )
        {
            if ( memRefKey == null )
            {
                memRefKey = getMember(userId, restrictions, treeOpSet);
            }
            if ( memRefKey != null )
            {
                
                List<ICacheKey> memList = getMemberDescendants(userId, restrictions, false,
                        memRefKey, treeOpSet);
                records.addAll(memList);
            }
        }

        // Process 'Siblings'
        if ( treeOpSet != null && treeOpSet.contains(TreeOperatorEnum.SIBLINGS) )
        {
            if ( memRefKey == null )
            {
                memRefKey = getMember(userId, restrictions, treeOpSet);
            }
            if ( memRefKey != null )
            {
                List<ICacheKey> memList = getMemberSiblings(userId, restrictions, memRefKey);
                records.addAll(memList);
            }
        }

        return records;
    }

    private List<ICacheKey> getAllMembersInHierarchy(String userId,
            IRestrictions restrictions) {
        
        // Work on a copy, as the level number changes for each level.
        IRestrictions levelBasedRestrictions = restrictions.duplicate();

        ICube cubeObject = (ICube)restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null);
        
        List<LevelRecord> levels = null;
        
        if ( cubeObject != null )
        {
            String dimUName = (String)restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);
            String hierUName = (String)restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, null);
            levels = getLevelsFromCubeObject(cubeObject, dimUName, hierUName);
        }
        else
        {
            levels = getLevelsFromMetadataProvider(restrictions);
        }
        
        // Retrieve the members of each level
        for(LevelRecord levelRecord : levels)
        {
            int levelNo = levelRecord.getLevelNumber();
            
            // Every level is loaded first. That fills the level caches so the children lookups in
            // the walk below can be answered from cache.
            levelBasedRestrictions.replace(RestrictionType.LEVEL_NUMBER, levelNo);
           
            getMembersForGivenLevel(userId, levelBasedRestrictions);
        }
        
        // Then retrieve the root members by setting the level restriction to 0
        levelBasedRestrictions.replace(RestrictionType.LEVEL_NUMBER, 0);
        
        List<ICacheKey> roots = getMembersForGivenLevel(userId,levelBasedRestrictions);
        List<ICacheKey> descendants = new ArrayList<ICacheKey>();
        // Only the first root member is walked. Any other root members that level 0 returns are
        // left out of the result.
        if (roots.size()>0) {
            getAllDescendants(descendants,roots.get(0),restrictions,userId);
        }
        return descendants;
    }

    /**
     * The walk adds a member after all its descendants, so the list comes out in depth-first
     * post-order with the root last.
     */
    private void getAllDescendants(
        List<ICacheKey> keys,
        ICacheKey root,
        IRestrictions baseRestrictions, String userId) {
        String rootName = getMemberUniqueNameFromCache(root);
        IRestrictions newRestrictions = baseRestrictions.duplicate();
        newRestrictions.add(RestrictionType.MEMBER_UNIQUE_NAME,rootName);
        List<ICacheKey> childrenRefs = getMemberChildren(userId, newRestrictions, -1);
        for (ICacheKey child : childrenRefs) {
            getAllDescendants(keys, child, baseRestrictions, userId);
        }
        keys.add(root);
    }


    public void incrementSALRequestCount(String contextId, String dimUName)
    {
        // Count number of requests made to a data source
        storage.recordNewRequest(contextId, dimUName);
    }
    
    /**
     * Record a cache miss for the given context and dimension.
     * 
     * @param contextId context being used
     * @param dimUName dimension looked for.
     */
    private void recordCacheMiss(String contextId, String dimUName) 
    {
        storage.recordCacheMiss(contextId, dimUName);
    }

    /**
     * Retrieve the member reference keys, based on the PPDSCodes
     * 
     * @param userId Id of the logged in user for whom the request is being executed.
     * @param restrictions the restrictions
     * @param resPPDSCodes the PPDS codes
     * @return List of member reference keys
     */
    private List<ICacheKey> getMembersFromPPDSCodes( String userId, IRestrictions restrictions,
        Collection<String> resPPDSCodes )
    {
        ICube cubeObject = (ICube)restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null);
        String resMUN  = (String)restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME);
        // ignore paging stuff
        restrictions.remove(RestrictionType.FROM);
        restrictions.remove(RestrictionType.SIZE);
        
        ArrayList<ICacheKey> memberRecords = new ArrayList<ICacheKey>();
        
        for(String ppdsCode : resPPDSCodes)
        {
            if(null != ppdsCode)
            {
                // The first character gives the code type and the rest is the unique name.
                String ppdsCodeType = ppdsCode.substring(0, 1);
                String mun = ppdsCode.substring(1);
                
                // process the PPDSCode type
                String memUName = null;
                
                if (ppdsCodeType.equals(
                    PPDSCodeTypeEnum.DIMENSION.getPPDSCodePrefix()))
                {
                    // get the mun for the default member
                    // of the default hierarchy
                    restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME,mun);
                    if (cubeObject != null)
                    {
                        // With a cube object, the default member of the requested dimension's
                        // default hierarchy is used.
                        IDimension dimension = cubeObject.getDimension(mun);
                        IHierarchy hierarchy = dimension.getDefaultHierarchy();
                        IMember member = hierarchy.getDefaultMember();
                        memUName = member.getUniqueName();
                    }
                    else
                    {
                        List<DimensionRecord> dimRecord = olapMetadataProvider.getDimensions(restrictions);
                        if (dimRecord.size()==0)
                        {
                            // no matching dimension
                            throw new XQERuntimeException();
                        }
                        DimensionRecord dim = dimRecord.get(0);
                        
                        // get the default hierarchy unique name
                        String hierMun = dim.getDefaultHierarchyUniqueName();
                        
                        restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME,hierMun);
                        List<HierarchyRecord> hierRecord = olapMetadataProvider.getHierarchies(restrictions);
                        
                        if (hierRecord.size()==0)
                        {
                            // no matching hierarchy
                            throw new XQERuntimeException();
                        }
                        HierarchyRecord hier = hierRecord.get(0);
                        // get the mun for the default member
                        memUName = hier.getDefaultMemberUniqueName();
                    }
                    restrictions.add(RestrictionType.MEMBER_UNIQUE_NAME,memUName);
                    List<ICacheKey> memRefKeys = getMemberReferenceKeys(userId, restrictions);
                    if (memRefKeys.size() == 0)
                    {
                        // no matching member
                        throw new XQERuntimeException();
                    }
                    memberRecords.add(memRefKeys.get(0));
                }
                else if (ppdsCodeType.equals(
                        PPDSCodeTypeEnum.MEMBER.getPPDSCodePrefix()))
                {
                    // A member code naming a different member from the requested one is skipped.
                    if (null != resMUN && !resMUN.equals(mun))
                    {
                        resMUN.equals(mun);
                    }
                    else
                    {
                        restrictions.add(RestrictionType.MEMBER_UNIQUE_NAME,mun);
                        List<ICacheKey> memRefKeys = getMemberReferenceKeys(userId, restrictions);                        
                        if (memRefKeys.size() == 0)
                        {
                            // no matching member
                            throw new XQERuntimeException();
                        }                        
                        memberRecords.add(memRefKeys.get(0));
                    }                    
                }
            }
        }
        return memberRecords;
    }

    /**
     * Returns true if this restrictions has Member Search restriction. 
     * @param restrictions IRestrictions
     * @return
     */
    private boolean hasSearchRestriction(IRestrictions restrictions) {
        MASearchCriteria strVal = 
            (MASearchCriteria) restrictions.getValueOf(RestrictionType.MEMBERSEARCH, null);
        if ( strVal != null ) {
            return true;
        } else {
            return false;
        } 
    }

    /**
     * Get the level's unique name, or null if not found.
     * @param restrictions the restrictions
     * @return
     */    
    private String getLevelUniqueName(IRestrictions restrictions, int levelNo) {
        String levelUniqueName = null;
        if ( levelNo != -1 ) 
        {
            ICube cubeObject = (ICube)restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null);
            String dun = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);
            if ( cubeObject == null )
            {
                List<LevelRecord> levelRecords = getLevelsFromMetadataProvider(restrictions);
                Iterator<LevelRecord> iter = levelRecords.iterator();
                LevelRecord levRec;
                int adjustedLevelNo ;
                while ( iter.hasNext() ) 
                {
                    levRec = iter.next();
                    adjustedLevelNo = levRec.getLevelNumber() ;
                    // Level numbers from the Essbase measures dimension are shifted down by one
                    // before comparing; getLevelNumber applies the same shift.
                    if ( isEssbaseProvider() && isMeasureDimension(restrictions) )
                    {
                        adjustedLevelNo = adjustedLevelNo - 1;
                    }
                    if ( adjustedLevelNo == levelNo ) 
                    {
                         levelUniqueName = levRec.getUniqueName();
                         break;
                    }
                }
            } 
            else 
            {
                String hierUName = 
                    (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, null);
                IHierarchy hierarchy = cubeObject.getDimension(dun).getHierarchy(hierUName);
                ILevel level = hierarchy.getLevel(levelNo);
                if ( level != null ) {
                    levelUniqueName = level.getUniqueName();
                } 
            }
        }
        
        return levelUniqueName;
    }

    /**
     * Get the level's index/number, or -1 if not defined or does not exist.
     * @param restrictions the restrictions
     * @param lun the level's unique name.
     * @return
     */
    private int getLevelNumber(IRestrictions restrictions, String lun) 
    {
        int levelNo = -1;
        if ( lun != null )
        {
            ICube cubeObject = (ICube)restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null);
            String dun = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);

            if ( cubeObject == null )
            {
                List<LevelRecord> levelRecords = getLevelsFromMetadataProvider(restrictions);
                Iterator<LevelRecord> iter = levelRecords.iterator();
                LevelRecord levRec;
                while ( iter.hasNext() ) 
                {
                    levRec = iter.next();
                    if ( levRec.getUniqueName().equals(lun) ) 
                    {
                        levelNo =  levRec.getLevelNumber();
                        break;
                    }
                }
            } 
            else 
            {
                String hierUName = 
                    (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, null);
                IHierarchy hierarchy = cubeObject.getDimension(dun).getHierarchy(hierUName);
                // Fall back to the default hierarchy if it has the requested name
                if ( hierarchy == null )
                {
                    IHierarchy hier = cubeObject.getDimension(dun).getDefaultHierarchy();
                    if ( hier.getUniqueName().equals(hierUName) )
                    {
                        hierarchy = hier;
                    }
                }
                if ( hierarchy != null )
                {
                    ILevel level = hierarchy.getLevel(lun);
                    if ( level != null ) 
                    {
                        levelNo = level.getIndex();
                    } 
                }
            }
        }
        
        // The shift is applied even when no level was found, so a miss in an Essbase measures
        // dimension returns -2.
        if ( isEssbaseProvider() && isMeasureDimension(restrictions) )
        {
            levelNo = levelNo - 1;
        }

        return levelNo;
    }    
    
    /**
     * Determine whether the given dimension is a measure dimension.
     * 
     * @param restrictions the restrictions.
     * @return
     */
    private boolean isMeasureDimension(IRestrictions restrictions) 
    {
        ICube cubeObject = (ICube)restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null);
        String dimUName = (String)restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);

        if ( cubeObject != null )
        {
            IDimension dimension = cubeObject.getDimension(dimUName);
            if ( dimension.isMeasuresDimension() )
            {
                return true;
            }
        }
        else
        {
            String catalogName = (String)restrictions.getValueOf(RestrictionType.CATALOG, null);
            String cubeName = (String)restrictions.getValueOf(RestrictionType.CUBE, null);

            MetadataRestriction newRestriction = new MetadataRestriction();
            newRestriction.add(RestrictionType.CATALOG, catalogName);
            newRestriction.add(RestrictionType.CUBE, cubeName);
            newRestriction.add(RestrictionType.DIMENSION_UNIQUE_NAME, dimUName);
            List<DimensionRecord> dimRecords = olapMetadataProvider.getDimensions(newRestriction);
            
            // look for a matching measure dimension
            Iterator<DimensionRecord> dimIter = dimRecords.iterator();
            DimensionRecord dimRecord;
            while ( dimIter.hasNext() ) 
            {
                dimRecord =  dimIter.next();
                if ( dimRecord.getUniqueName().equals(dimUName) 
                        && dimRecord.getType() == DimensionTypeEnum.MEASURE ) 
                {
                    return true;
                }
            }
            
            addProjectLocalesRestriction(newRestriction);
        }
        
        return false;
    }

    /**
     * Determine if the provider type is Essbase
     * @return true if the type is Essbase
     */
    private boolean isEssbaseProvider() 
    {
        return storage.getDataSourceType().equals("EB");
    }

    /**
     * Determine if the provider type is SAP.
     * @return true if the type is SAP
     */
    private boolean isSAPProvider() 
    {
        return storage.getDataSourceType().equals("BW");
    }
    
    /**
     * Determine if the data source is a TM1 model.
     * @return true if its TM1.
     */
    private boolean isTM1Provider() {
        return
            storage.getDataSourceType()
                .equals("TM");
    }

    /**
     * Determine if the data source is a TMR model.
     * @return true if its TMR.
     */
    private boolean isTMRProvider() {
        return
            storage.getDataSourceType()
                .equals("TMR");
    }

    /**
     * Determine if the data source is a TM1 or TMR model.
     * @return true if its TM1 or TMR.
     */
    private boolean isTMProvider() {
        return isTM1Provider() || isTMRProvider();
    }
        
    /**
     * Ensures that the parent unique name of this member matches that retrieved
     * from a previous request, for SAP providers only.
     * @param member
     * @param ctxKey context 
     */
    private void throwInvalidMemberUniqueName(MemberRecord member, MemberStorageKey ctxKey) 
    {
        // The check is done only for SAP and only while the capability flag, true by default, is
        // on. Any missing name, cached or new, skips it.
        if ( !isSAPProvider() )
        {
            return;
        }
        if (!mThrowInvalidMemberUniqueName)
        {
            return;
        }
        String mun = member.getUniqueName();
        MemberStorageKey key = storage.createMemberReferenceCacheKey(ctxKey, mun);
        MemberStorage.CachedProperty cachedProperty = storage.getCachedProperty(key,"PARENT_UNIQUE_NAME");
        if ( cachedProperty == null )
        {
            return;
        }
        String cachedParent = (String) cachedProperty.getPropertyValue();
        
        if ( cachedParent == null )
        {
            return;
        }
        String parent = member.getParentUniqueName();
        
        if ( parent == null )
        {
            return;
        }

        if ( !cachedParent.equals(parent) )
        {
            throw new XQERuntimeException(
                XQEMessageKeys.MD_InvalidMemberUniqueName,
                member.getCaption(), cachedParent, parent);
        }
    }

    /**
     * Determine whether a hierarchy is a ragged hierarchy based on the 
     * restrictions, which should have the CUBE_OBJECT, HIER_UNIQUE_NAME,
     * and DIMENSION_UNIQUE_NAME. If the CUBE_OBJECT is null, then the 
     * hierarchy is assumed to not be ragged.
     * @param restrictions restrictions.
     * @return
     */
    private boolean isRaggedHierarchy(IRestrictions restrictions) 
    {
        boolean isRagged = false;
        ICube cubeObject = (ICube)restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null);
        String dun = (String)restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);
        
        IDimension dimension = null;        
        if ( cubeObject != null ) 
        {
            dimension = cubeObject.getDimension(dun);
            String hierUName = 
                    (String)restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, null);
            IHierarchy hierarchy = dimension.getHierarchy(hierUName);
            if ( hierarchy != null )
            {
                isRagged = hierarchy.isRagged();
            }
        }
        return isRagged;
    }

    /**
     * Get the level information from the metadata provider.
     */
    private List<LevelRecord> getLevelsFromMetadataProvider(IRestrictions restrictions) {
        
        String catalogName = (String)restrictions.getValueOf(RestrictionType.CATALOG, null);
        String cubeName = (String)restrictions.getValueOf(RestrictionType.CUBE, null);
        Object cubeObject = restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null);
        String dimUName = (String)restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);
        String hierUName = (String)restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, null);

        IRestrictions newRestrictions = new MetadataRestriction();
        if ( catalogName != null )
        {
            newRestrictions.add(RestrictionType.CATALOG, catalogName);
        }
        if ( cubeName != null )
        {
            newRestrictions.add(RestrictionType.CUBE, cubeName);
        }
        if ( cubeObject != null )
        {
            newRestrictions.add(RestrictionType.CUBE_OBJECT, cubeObject);
        }
        if ( dimUName != null )
        {
            newRestrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, dimUName);
        }
        if ( hierUName != null )
        {
            newRestrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, hierUName);
        }
        
        addProjectLocalesRestriction(newRestrictions);
        
        List<LevelRecord> levelRecords = olapMetadataProvider.getLevels(newRestrictions);
        return levelRecords;
    }

    /**
     * Get the level information from the cube object.
     */
    private List<LevelRecord> getLevelsFromCubeObject(ICube cubeObject,
            String dun, String hun) {

        List<LevelRecord> levelRecords = new ArrayList<LevelRecord>();
        
        IDimension dimension = cubeObject.getDimension(dun);
        if ( dimension != null ) {
            IHierarchy hierarchy = dimension.getHierarchy(hun);
            if ( hierarchy != null ) {
                // Loop through ILevel and put the level unique name
                List<ILevel> levels = hierarchy.getLevels();
                Iterator<ILevel> levIter = levels.iterator();
                ILevel lev;
                LevelRecord levRecord;
                while ( levIter.hasNext() )
                {
                    lev = levIter.next();
                    levRecord = new LevelRecord();
                    levRecord.setUniqueName(lev.getUniqueName());
                    levRecord.setLevelNumber(lev.getIndex());
                    levelRecords.add(levRecord);
                }
            }
        }
        
        return levelRecords;
    }    
    
    public String getMemberNameFromCache(ICacheKey memRefKey, IRestrictions restrictions) 
    {
        return (String)getMemberPropValueFromCache(memRefKey, 
            "MEMBER_NAME", restrictions);
    }

    public String getMemberUniqueNameFromCache(ICacheKey memRefKey) 
    {
        // Get MEMBER_UNIQUE_NAME from member key
        ICacheKey memKey = (ICacheKey) storage.getPropValueFromCache(memRefKey,"MEMBER_CACHE_KEY");
        return (String)storage.getPropValueFromCache(memKey,"MEMBER_UNIQUE_NAME");
    }

    public String getHierarchyUniqueNameFromCache(ICacheKey memRefKey) 
    {
        ICacheKey memKey = (ICacheKey) storage.getPropValueFromCache(memRefKey,"MEMBER_CACHE_KEY");
        ICacheKey hierKey = (ICacheKey) storage.getPropValueFromCache(memKey,"HIERARCHY_CACHE_KEY");
        return (String)storage.getPropValueFromCache(hierKey,"HIERARCHY_UNIQUE_NAME");
    }
        
    public String getDimensionUniqueNameFromCache(ICacheKey memRefKey) 
    {
        ICacheKey memKey = (ICacheKey) storage.getPropValueFromCache(memRefKey,"MEMBER_CACHE_KEY");
        ICacheKey hierKey = (ICacheKey) storage.getPropValueFromCache(memKey,"HIERARCHY_CACHE_KEY");
        return (String)storage.getPropValueFromCache(hierKey,"DIMENSION_UNIQUE_NAME");
    }

    public String getParentUniqueNameFromCache(ICacheKey memRefKey) 
    {
        return (String)storage.getPropValueFromCache(memRefKey,"PARENT_UNIQUE_NAME");
    }

    public int getParentLevelIndexFromCache(ICacheKey memRefKey)
    {
        return (Integer)storage.getPropValueFromCache(memRefKey,"PARENT_LEVEL");
    }
    
    /**
     * Get the parent member reference key for the given memberReference.
     * 
     * @param memRefKey
     * @return the parent member reference, or null if none.
     */
    public MemberStorageKey getParentMemberRefKeyFromCache(ICacheKey memRefKey) 
    {
        return storage.getParentMemberReference((MemberStorageKey)memRefKey);
    }

    /**
     * Construct a new CacheKey for the given id if that key exists in
     * the cache
     * @param memberId int
     * @return The cache key for the given memberId (null if key not in 
     *   cache)
     */
    public ICacheKey getMemberKeyFromId(int memberId)
    {
        ICacheKey memberKey = storage.createMemberCacheKey(memberId);
        if ( storage.exists(memberKey) )
        {
            return memberKey;
        }
        return null;
    }


    /**
     * Return true if the parent member reference of the given memberKey is fully cached, false otherwise.
     * Return false if parent member reference does not exist.
     * @param memRefKey the given member reference key
     * @return
     */
    public boolean isParentMemberRefFullyCached(ICacheKey memRefKey) 
    {
        ICacheKey parentMemRefKey = 
            getParentMemberRefKeyFromCache(memRefKey);
        if ( parentMemRefKey == null )
        {
            return false;
        }
        return storage.isMemberRefComplete(
            (MemberStorageKey)parentMemRefKey);
    }

    /**
     * Return the level index of the current member.
     * 
     * @param memRefKey The member reference
     * @return an integer with the level index
     */
    public int getMemberLevelIndexFromCache(ICacheKey memRefKey) {
        ICacheKey ctxLevelKey = (ICacheKey)storage.getPropValueFromCache(
            memRefKey, "CONTEXT_LEVEL_KEY");
        int value = (Integer)storage.getPropValueFromCache(ctxLevelKey, 
            "LEVEL_NUMBER");
        return value;
    }

    /**
     * Always returns false.
     * 
     * @param memRefKey The member reference
     * @return false
     */
    public boolean isDataMember(ICacheKey memRefKey) 
    {
        return false;
    }

    
    /**
     * Retrieve an attribute value of the given memRefKey. Only works for TM providers,
     * returns null otherwise.
     * @param memRefKey The member reference
     * @param propName the attribute name.
     * @return value of the given property.
     */
    public Object getAttributeValueFromCache(ICacheKey memRefKey, String propName,
        IRestrictions restrictions) {
        
        Object value = null;
        if ( isTMProvider() )
        {
            ICacheKey memKey = 
                (ICacheKey) storage.getPropValueFromCache(memRefKey,"MEMBER_CACHE_KEY");

            String property = propName;
            if ( propName.contains("[") )
            {
                // "[Dim].[Attr]" becomes "Attr", the text between the last "[" and the final
                // character.
                property = propName.substring(propName.lastIndexOf("[")+1, propName.length()-1);
            }
            
            MemberStorage.CachedProperty cachedProperty = storage.getCachedProperty(memKey, property);
            if ( cachedProperty != null )
            {
                value = cachedProperty.getPropertyValue();
            }
            else
            {
                // Need to go get property from provider.
                TreeSet<String> properties = new TreeSet<String>();
                properties.add(propName);
                value = retrieveMemberPropertiesFromProvider(memRefKey, properties, TreeOperatorEnum.SELF, restrictions);
            }
        }
        return value;
    }


    /**
     * Retrieve a member property of the given memRefKey, from cache or from the provider.
     * @param memRefKey The member reference
     * @param propName the property name.
     * @return value of the given property.
     */
    public Object getMemberPropValueFromCache(ICacheKey memRefKey, String propName, IRestrictions restrictions)
    {
        Object value = null;
        
        // Member reference specific properties are read from the member reference key.
        if (propName.equalsIgnoreCase("MEMBER_CACHE_KEY") ||
            propName.equalsIgnoreCase("CONTEXT_LEVEL_KEY") ||
            propName.equalsIgnoreCase("PARENT_MEMBER_REF_KEY") ||
            propName.equalsIgnoreCase("PARENT_COUNT") || 
            propName.equalsIgnoreCase("PARENT_LEVEL") ||
            propName.equalsIgnoreCase("PARENT_UNIQUE_NAME") ||
            propName.equalsIgnoreCase("CHILD_CARDINALITY")      )         
        {
            value = storage.getPropValueFromCache(memRefKey, propName);
        } 
        else if ( propName.equalsIgnoreCase( "MEMBER_UNIQUE_NAME" ) )
        {
            value = getMemberUniqueNameFromCache(memRefKey);
        }
        else
        {
            ICacheKey memKey = 
                (ICacheKey) storage.getPropValueFromCache(memRefKey,"MEMBER_CACHE_KEY");

            MemberStorage.CachedProperty cachedProperty = storage.getCachedProperty(memKey, propName);
            if ( cachedProperty != null )
            {
                value = cachedProperty.getPropertyValue();
            }
            else
            {
                if (propName.equalsIgnoreCase("MEMBER_TYPE") &&
                    !isEssbaseProvider())
                {
                    // MemberType is only requested from Essbase providers.
                    return MemberTypeEnum.REGULAR;
                }
                
                if (storage.getDataSourceType().equals("DMR")) 
                {
                    // Properties are not retrieved from the provider for DMR.
                    value = null;
                } 
                else
                {
                    // Need to go get property from provider.
                    TreeSet<String> properties = new TreeSet<String>();
                    properties.add(propName);
                    value = retrieveMemberPropertiesFromProvider(memRefKey, properties, TreeOperatorEnum.SELF, restrictions);                
                }
            }
        }
        return value;
    }

    /**
     * Method to retrieve member-properties using a single query and update
     * the cached properties of the retrieved members.
     * @param memRefKey
     * @param propNames
     * @param operator
     * @return the property value if a single property of a single member was requested
     */
    private Object retrieveMemberPropertiesFromProvider(ICacheKey memRefKey,
        TreeSet<String> propNames, TreeOperatorEnum operator,
        IRestrictions restrictions) {

        Object value = null;
        ICacheKey memKey = (ICacheKey)storage.getPropValueFromCache(memRefKey,"MEMBER_CACHE_KEY");
        ICacheKey hierarchyCacheKey = 
                (ICacheKey) storage.getPropValueFromCache(memKey,"HIERARCHY_CACHE_KEY");
        ICacheKey ctxLevelKey = (ICacheKey) storage.getPropValueFromCache(memRefKey,"CONTEXT_LEVEL_KEY");
        ICacheKey contextKey = (ICacheKey) storage.getPropValueFromCache(ctxLevelKey,"CONTEXT_KEY");
        String contextId = (String)storage.getPropValueFromCache(contextKey,"CONTEXT_ID");
        
        String catalogName = storage.getCatalogName();
        String cubeName = storage.getCubeName();
        String dun = (String)storage.getPropValueFromCache(hierarchyCacheKey,"DIMENSION_UNIQUE_NAME");
        String hun = (String)storage.getPropValueFromCache(hierarchyCacheKey,"HIERARCHY_UNIQUE_NAME");
        String memberUName = (String) storage.getPropValueFromCache(memKey,"MEMBER_UNIQUE_NAME");
        String lun = (String)storage.getPropValueFromCache(ctxLevelKey,"LEVEL_UNIQUE_NAME");
        
        // Add other properties as appropriate
        IRestrictions newRestrictions = new MetadataRestriction();
        newRestrictions.add(RestrictionType.CATALOG, catalogName);
        newRestrictions.add(RestrictionType.CUBE, cubeName);
        newRestrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, dun);
        newRestrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, hun);

        // Essbase member type is requested as a PROPERTY restriction.
        boolean containsEssbaseMemberType = isEssbaseProvider() &&
            propNames.contains("MEMBER_TYPE");
        if ( containsEssbaseMemberType )
        {
            propNames.remove("MEMBER_TYPE");
            newRestrictions.add(RestrictionType.PROPERTY, 
                "MEMBER_TYPE");
        }        
        
        // Caption is not requested as a dimension property for SAP and TM providers.
        boolean containsSAPorTM1Caption = (isSAPProvider() || isTMProvider()) 
            && propNames.contains("CAPTION");
        if ( containsSAPorTM1Caption )
        {
            propNames.remove("CAPTION");
        }        
                
        String dimProperties = constructDimPropertiesRestriction(propNames);
        if ( dimProperties.length() > 0 )
        {
            newRestrictions.add(RestrictionType.DIMENSION_PROPERTIES, dimProperties);
        }

        // Reset properties after propset is constructed
        if ( containsEssbaseMemberType )
        {
            propNames.add("MEMBER_TYPE");
        }
        if ( containsSAPorTM1Caption )
        {
            // added caption back to properties
            propNames.add("CAPTION");
        }

        if ( storage.getSupportedLocales() != null )
        {
            newRestrictions.add(RestrictionType.ALIASES, storage.getSupportedLocales());
        }
        
        addProjectLocalesRestriction(newRestrictions);
        
        ICube cubeObject = (ICube)restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null);
        if ( cubeObject != null )
        {
            newRestrictions.add(RestrictionType.CUBE_OBJECT, cubeObject);
        }
        String variableValue = 
            (String)restrictions.getValueOf(RestrictionType.VARIABLES_VALUE, null);
        if ( variableValue != null )
        {
            newRestrictions.add(RestrictionType.VARIABLES_VALUE, variableValue);
        }
        Boolean useMetadataCall = 
                (Boolean)restrictions.getValueOf(RestrictionType.USE_METADATA_CALL_ONLY, null);
        if ( useMetadataCall != null )
        {
            newRestrictions.add(RestrictionType.USE_METADATA_CALL_ONLY, useMetadataCall);
        }
        String effectiveDate = 
            (String)restrictions.getValueOf(RestrictionType.KEY_DATE, null);
        if ( effectiveDate != null )
        {
            newRestrictions.add(RestrictionType.KEY_DATE, effectiveDate);
        }
        
        Boolean supressNulls = restrictions.getValueOf(
                RestrictionType.SUPRESS_NULLS, Boolean.TRUE);
        newRestrictions.add(RestrictionType.SUPRESS_NULLS, supressNulls);
        
        if( operator.equals(TreeOperatorEnum.CHILDREN) )
        {
        	newRestrictions.add(RestrictionType.MEMBER_UNIQUE_NAME, memberUName);
        	newRestrictions.add(RestrictionType.TREEOP, MetadataUtil.TREEOPENUMCHILDREN);
        }
        else if ( operator.equals(TreeOperatorEnum.DESCENDANTS) )
        {
        	newRestrictions.add(RestrictionType.MEMBER_UNIQUE_NAME, memberUName);
            newRestrictions.add(RestrictionType.TREEOP, MetadataUtil.TREEOPENUMDESCENDANTS);
            Integer descRangeFlag = (Integer) restrictions.getValueOf(
                RestrictionType.DESCENDANTSOPT, null);
            if ( descRangeFlag != null )
            {
                newRestrictions.add(RestrictionType.DESCENDANTSOPT, descRangeFlag);                
            }
            Integer levelDistance = restrictions.getValueOf(
                RestrictionType.DESCENDANTSLEVELDISTANCE, null);
            if ( levelDistance != null )
            {
                newRestrictions.add(RestrictionType.DESCENDANTSLEVELDISTANCE, levelDistance);
            }
        }
        else if ( operator.equals(TreeOperatorEnum.SELF))
        {
        	newRestrictions.add(RestrictionType.MEMBER_UNIQUE_NAME, memberUName);
        	newRestrictions.add(RestrictionType.TREEOP, MetadataUtil.TREEOPENUMSELF);
        }
        else if (operator.equals(TreeOperatorEnum.SIBLINGS))
        {
            newRestrictions.add(RestrictionType.LEVEL_UNIQUE_NAME, lun);
        }

        newRestrictions.add(RestrictionType.DATA_QUERY, true);
        List<MemberRecord> records = olapMetadataProvider.getMembers(newRestrictions);
        
        // A single value is returned only for one property of one member fetched with SELF; in
        // every other case the return value is null.
        if ( operator.equals(TreeOperatorEnum.SELF) &&
            propNames.size() == 1 && records.size() == 1 )
        {
            List<MemberStorage.CachedProperty> properties = 
                storage.getPropertiesFromMemberRecord(propNames, records.get(0));
            if ( properties.size() > 0 )
            {
                value = properties.get(0).getPropertyValue();
            }
        }

        boolean initCaption = !isReplacementVariableUsedFor(newRestrictions);
        // Name, caption and description are cached together when any of them is requested, unless
        // replacement text applies.
        if ( propNames.contains("MEMBER_NAME") 
            || propNames.contains("CAPTION") 
            || propNames.contains("DESCRIPTION") )
        {
            if ( initCaption  )
            {
                propNames.add("MEMBER_NAME");
                propNames.add("CAPTION");
                propNames.add("DESCRIPTION");
            }
            else
            {
                propNames.remove("CAPTION");
                propNames.remove("DESCRIPTION");
            }
        }
        
        CancelManager cancelManager = ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager();
        for (MemberRecord member : records)
        {
            if (cancelManager != null && cancelManager.isRequestCancelled())
            {
                throw new OperationCanceledException();
            }

            updateCachedMemberProperties(propNames, member);
        }
        
        // Keep the replacement captions and descriptions on the cube
        if ( initCaption == false )
        {
            LOLAPCube cube = getCube();
            if ( cube != null )
            {
                for (MemberRecord member : records)
                {
                    String mun = member.getUniqueName();
                    cube.getReplacementTextCaptions().put(mun, member.getCaption());
                    cube.getReplacementTextDescrips().put(mun, member.getDescription());
                }
            }
        }

        recordCacheMiss(contextId, dun);

        return value;
    }
    
    /**
     * Update and replace cached properties of this specific member.
     * 
     * @param propNames property names
     * @param memberRecord
     */
    public void updateCachedMemberProperties(TreeSet<String> propNames,
        MemberRecord memberRecord) {

        if ( propNames == null )
        {
            return;
        }

        List<MemberStorage.CachedProperty> properties = storage.getPropertiesFromMemberRecord(propNames, memberRecord);

        if ( properties.size() > 0 )
        {
            String mun = memberRecord.getUniqueName();
            ICacheKey memCachekey = storage.createMemberCacheKey(mun);
            
            if ( storage.exists(memCachekey) )
            {
                storage.updateCachedMemberProperties(memCachekey, properties);
            }
        }
    }

    /**
     * @param mun
     */
    public ICacheKey getCachedKey(String mun) 
    {
        ICacheKey memCachekey = storage.createMemberCacheKey(mun);
        
        if ( storage.exists(memCachekey) )
        {
            return memCachekey;
        }
        return null;
    }

    /**
     * An API that can be used to set the dynamic property 
     * @param memRefKey
     * @param propName
     * @param propValue
     */
    public void setDynamicProperty(ICacheKey memRefKey, String propName, Object propValue)
    {
        ICacheKey memKey = 
            (ICacheKey) storage.getPropValueFromCache(memRefKey,"MEMBER_CACHE_KEY");

        List<MemberStorage.CachedProperty> properties = new ArrayList<MemberStorage.CachedProperty>();
        
        MemberStorage.CachedProperty prop = new MemberStorage.CachedProperty();
        prop.setPropertyName(propName);
        prop.setPropertyValue(propValue);
        prop.setDynamic(true);
        properties.add(prop);
        
        storage.updateCachedMemberProperties(memKey, properties);
    }
    
    /**
     * Return the member id of the given member reference key.
     */
    public int getMemberIdFromCache(ICacheKey memRefKey) 
    {
        return(((MemberStorageKey)memRefKey).getMemberId());
    }

    /**
     * Call to gather all the members in the cache based on the restriction. If not fully cached then
     * results will be fetched from provider
     * @param userId
     * @param restrictions
     * @return
     */
    public List<ICacheKey> collectMembersInCache(String userId, IRestrictions restrictions) {
                
        return (getMemberReferenceKeys(userId, restrictions));
    }
    
    /**
     * Call to gather single member in the cache based on the restriction. If already fully cached then
     * will be returned, otherwise will be fetched from provider
     * @param userId
     * @param restrictions
     * @return
     */
    public ICacheKey collectSingleMemberInCache( String userId, IRestrictions restrictions)
    {
        return (getSingleMemberReferenceKey(userId, restrictions));
    }
    
    /**
     * Convert a member object to a member record with only basic properties.
     * @param member IMember
     * @param catalogName String
     * @param cubeName String
     * @return
     */
    private MemberRecord convertMemberOnlyBasicProperty(IMember member, 
        String catalogName, String cubeName) 
    {
        MemberRecord memberRecord = new MemberRecord();
        
            memberRecord.setUniqueName(member.getUniqueName());
            // ID is set from the unique name
            memberRecord.setUniqueId(member.getUniqueName());
            ILevel level = member.getLevel();
            memberRecord.setLevelNumber(level.getIndex());
            memberRecord.setLevelUniqueName(level.getUniqueName());
            if ( memberRecord.getLevelNumber() == 0 ) 
            {
                memberRecord.setParentLevelNumber(-1);
                memberRecord.setParentCount(0);
            } 
            else
            {
                memberRecord.setParentCount(1);
            }
            String dimName = member.getDimension().getUniqueName();
            memberRecord.setHierarchyUniqueName(member.getHierarchy().getUniqueName());
            memberRecord.setDimensionUniqueName(dimName);
            memberRecord.setCubeName(cubeName);
            memberRecord.setCatalogName(catalogName);
        
        return memberRecord;
    }
    
    /**
     * Convert a member object to a member record
     * @param member IMember
     * @param catalogName String
     * @param cubeName String
     * @return
     */
    private MemberRecord convertMember(IMember member, String catalogName, String cubeName)
    {
        MemberRecord memberRecord = convertMemberOnlyBasicProperty(member, 
            catalogName, cubeName);
        String name = member.getName();
        if ( name != null )
        {
        	memberRecord.setName(name);
        	memberRecord.setCaption(member.getCaptionValue().toString());
        	memberRecord.setDescription(member.getDescription());
        }
        memberRecord.setChildCardinality(member.getChildrenCardinality());
        memberRecord.setParentUniqueName(member.getParentUniqueName());
        memberRecord.setParentLevelNumber(member.getParentLevelNumber());
        
        // ID is set from the unique name
        memberRecord.setUniqueId(member.getUniqueName());

        memberRecord.setRollupType(member.getRollupType());
        
        // Add all available properties as dynamic fields.
        Set<String> fieldSet = member.getAvailableProperties();
        for( String fieldName : fieldSet )
        {
        	Object value = member.getProperty(fieldName);
        	if (value != null && value instanceof Value)
            {
        		memberRecord.setDynamicFieldAsValue(fieldName, (Value)value);
            }
        	else
            {
        		memberRecord.setDynamicField(fieldName, value);
            }
        }
        
        return memberRecord;
    }
    
    /**
     * For MFW cube, retrieve root member from cube and cache it
     * @param ctxKey memberKey under which memberRef is created
     * @param queryContext query context that current statement represents
     * @param restrictions SAL request restrictions
     * @return
     */
    private ICacheKey retrieveRootMemberFromMFWCube(MemberStorageKey ctxKey, String queryContext, IRestrictions restrictions) 
    {
        ICube cubeObject = (ICube)restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null);
        String hun = (String)restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, null);
        String dimUName  = (String)restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);
        String cubeName = (String)restrictions.getValueOf(RestrictionType.CUBE, null);
        String catalogName = (String)restrictions.getValueOf(RestrictionType.CATALOG, null);
        
        MemberStorageKey memRefKey = null;
        
        if ( cubeObject != null && hun != null && dimUName != null )
        {
            // Cache root members of MFW cube
            IDimension mfwDim = cubeObject.getDimension(dimUName);
            IHierarchy mfwHier = mfwDim.getHierarchy(hun);
            IMember rootMem = null;
            boolean isDefaultHierarchyNotExistInModel = !mfwDim.isDefaultHierarchyExistInModel();
            if ( mfwHier == null && isDefaultHierarchyNotExistInModel )
            {
                IHierarchy hier = mfwDim.getDefaultHierarchy();
                if ( hier != null && hier.getUniqueName().equals(hun) )
                {
                    mfwHier = hier;
                }
            }
            if ( mfwHier != null )
            {
                rootMem = mfwHier.getRootMember();
            }
            MemberRecord memRecord = null;
            if ( rootMem != null )
            {
                if ( isDefaultHierarchyNotExistInModel )
                {
                    memRecord = convertMemberOnlyBasicProperty(rootMem, catalogName, cubeName);
                }
                else
                {
                    memRecord = convertMember(rootMem, catalogName, cubeName);
                }
            }
            if ( rootMem != null )
            {
                // A child cardinality of 0 from the cube is stored as -1, meaning unknown.
                if ( memRecord.getChildCardinality() == 0 )
                {
                    // Mark child cardinality as unknown
                    memRecord.setChildCardinality(-1);
                }
                String mun = memRecord.getUniqueName();
                MemberStorageKey memberKey = storage.createMemberCacheKey(mun);
                
                if ( !storage.exists(memberKey) ) 
                {
                    boolean initName = true;
                    boolean initCaption = true;
                    boolean initDescription = false;
                    if ( memRecord.getDescription() != null )
                    {
                        initDescription = true;
                    }
                    boolean refreshRootMemberPropsIsRequired = false;
                    if ( rootMem.getName() == null )
                    {
                        // Without a name, the root member properties need to be refreshed
                        refreshRootMemberPropsIsRequired = true;
                        initName = false;
                        initDescription = false;
                        initCaption = false;
                    }
                    
                    // When locales are present, the caption is loaded later, so the root member is
                    // marked for refresh.
                    if ( storage.getSupportedLocales() != null )
                    {
                        initCaption = false;
                        refreshRootMemberPropsIsRequired = true;
                    }
                    if (storage.getDataSourceType().equals("DMR")) 
                    {
                        initName = false;
                    } 
                    else if ( isReplacementVariableUsedFor(restrictions) )
                    {
                        initCaption = false;
                        initDescription = false;
                        refreshRootMemberPropsIsRequired = false;
                    }
                    storage.cacheMember(memberKey, null, memRecord, initName, initCaption, initDescription, refreshRootMemberPropsIsRequired, null);
                }
                if (storage.getDataSourceType().equals("DMR")) 
                {
                    // No member reference is created for DMR.
                } 
                else
                {
                    memRefKey = createMemberReference(
                        ctxKey, queryContext, memberKey, null, memRecord);
                    // Update query context.
                    int queryContextIndex = storage.getQueryContextIndex(queryContext);
                    storage.updateMemberRefExistenceInQueryContext(queryContextIndex, 
                        memRefKey, ctxKey, 0, "QUERY_CTX_ORDINAL_LIST" );
                }
            }
        }
        return memRefKey;
    }

    private void resetTreeOpRestriction(IRestrictions restrictions, EnumSet<TreeOperatorEnum> treeOp)
    {
        if ( treeOp == null || treeOp.size() == 0 )
        { 
            restrictions.remove( RestrictionType.TREEOP );
        }
        else
        {
            restrictions.add( RestrictionType.TREEOP, treeOp );
        }
    }

    /**
     * Given a member object and restrictions, cache it and its member reference.
     * @param member IMember
     * @param memberRecord MemberRecord, or null to convert the member
     * @return the member reference key, or the member key for DMR
     */
    public ICacheKey cacheAlreadyRetrievedMember(IMember member, 
        String userId, IRestrictions restrictions, MemberRecord memberRecord)
    {
        MemberStorageKey memRefKey = null;
        MemberRecord memRecord = memberRecord;
        if ( null == memRecord )
        {
            memRecord = convertMember(member, storage.getCatalogName(), storage.getCubeName());
        }
        
        String mun = memRecord.getUniqueName();
        MemberStorageKey memberKey = storage.createMemberCacheKey(mun);
        if ( !storage.exists(memberKey) ) 
        {
            boolean initCaption = true;
            boolean initName = true;
            boolean initDescription = true;
            boolean refreshMemberPropsIsRequired = false;
            
            // TMR sources keep the caption even when locales are present.
            if ( storage.getSupportedLocales() != null 
            		&& !DataSourceTypeEnum.isTMR(storage.getDataSourceType()) )
            {
                initCaption = false;
                refreshMemberPropsIsRequired = true;
            }
            if (storage.getDataSourceType().equals("DMR")) 
            {
                initName = false;
            } 
            else if ( isReplacementVariableUsedFor(restrictions) )
            {
                initCaption = false;
                initDescription = false;
            }
            storage.cacheMember(memberKey, null, memRecord, 
                initName, initCaption, initDescription, refreshMemberPropsIsRequired, null);
        }
        
        if (storage.getDataSourceType().equals("DMR")) 
        {
            // No member reference is created for DMR, return the member key.
            memRefKey = memberKey;
        } 
        else
        {
            // Obtain the security/query context for this member;
            SALContext salContext = getMemberRetrievalContext(userId, restrictions);
            
            // Get variables from restrictions and set them in the context
            String variables = (String)restrictions.getValueOf(RestrictionType.VARIABLES_VALUE, null);
            if ( variables != null )
            {
                // The variables become the query context, so a member cached with variables is
                // visible only under those variables.
                salContext.setAdditionalMetadataRetrievalContext(variables);
            }
            
            String contextId = getContextId(salContext);
            String queryContext = getQueryContextId(salContext);
    
            // Cache reference
            MemberStorageKey ctxCacheKey = getContextCacheKey(storage, contextId);
            memRefKey = createMemberReference(
                ctxCacheKey, queryContext, memberKey, null, memRecord);
            
            // Update query context.
            int queryContextIndex = storage.getQueryContextIndex(queryContext);
            storage.updateMemberRefExistenceInQueryContext(queryContextIndex, 
                memRefKey, ctxCacheKey, -1, null );
        }
        
        return memRefKey;
    }

    /**
     * Query context of the last member retrieval, used for test logging.
     */
    private String logQueryContext = null;
    
    void logMemberReferenceCount() {
        Writer fw = null;
        try {
            XQEConfiguration config = 
                XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
            
            String outputFilePath = config.getStringProperty("SAL_QEURY_CTX_TEST_OUTPUT", "");
            if ( !outputFilePath.equals("") )
            {
                File f = FileHandler.getFile(outputFilePath, "File not found");
                fw = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(f, true)));
                // The output file is opened in append mode, so every call adds one line to it.
                String msg = "Query Context: [" + sortContexts(logQueryContext) + "] "
                + "Member Reference Count: ["
                + storage.getMemberRefCount() + "] \n";
                fw.append(msg);
                fw.close();
            }
        }
        catch (Exception e) {
            mErrorLogger.log(e);
        }
        finally {
            if ( fw != null ) 
            {
                try {
                    fw.close();
                } 
                catch (IOException e) {
                    mErrorLogger.log(e);
                }
            }
        }
    }

    private static String sortContexts(String input) {
        String result;
        // Only a query context string beginning with the query context prefix is reordered; any
        // other value, including the no-query-context marker, is returned unchanged.
        if ( input.startsWith(SecurityAwareLayer.QUERY_CONTEXT_PREFIX) ) {
            StringBuilder sb = new StringBuilder();
            sb.append(SecurityAwareLayer.QUERY_CONTEXT_PREFIX);
            String contextList = input.substring(SecurityAwareLayer.QUERY_CONTEXT_PREFIX.length());
            // The separator is a comma followed by two spaces, and split treats it as a regular
            // expression, so a list joined with a different amount of spacing stays one element.
            String[] contextArray = contextList.split(SecurityAwareLayer.QUERY_CONTEXT_SEPARATOR);
            // Sorting the individual contexts makes the logged line independent of the order in
            // which they were appended, so two runs with the same contexts produce the same text.
            Arrays.sort(contextArray);
            for ( int i = 0; i < contextArray.length; ++i ) {
                if ( i > 0 ) {
                    sb.append(SecurityAwareLayer.QUERY_CONTEXT_SEPARATOR);
                }
                sb.append(contextArray[i]);
            }
            result = sb.toString();
        }
        else {
            result = input;
        }
        return result;
    }
    
    private SALContext getMemberRetrievalContext(String userId, IRestrictions restrictions)
    {        
        SALContext salCtx = null;
        // Query context tests build the context from the restrictions and do not ask the provider.
        if ( storage.isQueryContextTestRunning() )
        {
            // Query context tests use a context built from the restrictions.
            salCtx = getMockedMemberRetrievalContext(userId, restrictions);
        }
        else
        {
            salCtx = olapMetadataProvider.getMetadataQueryContext(userId, 
                    MetadataOperation.MEMBERS, securityContextMode, restrictions);        
        }
        
        return salCtx;
    }

    private SALContext getMockedMemberRetrievalContext(String userId,
            IRestrictions restrictions) {
        String securityContext = null;
        String effectiveKeyDateRange = null;
        String additionalMetadataRetrievalContext = null;

        String effectiveDate = (String)restrictions.getValueOf(RestrictionType.KEY_DATE, null);
        ICube cube = (ICube) restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null); 
        // Without a cube object the test context carries no security, date or query context at
        // all.
        if ( cube != null )
        {
            securityContext = userId;
            if ( effectiveDate != null )
            {
                effectiveKeyDateRange = effectiveDate;
            }
            String variables = (String)restrictions.getValueOf(RestrictionType.VARIABLES_VALUE, null);
            if ( variables != null && variables.length() != 0 )
            {
                additionalMetadataRetrievalContext = variables;
            }
        }        

        return new SALContext(securityContext, effectiveKeyDateRange, additionalMetadataRetrievalContext);
    }

    /**
     * Utility function that converts a single string of dimension property names into a 
     * set of trimmed names.
     * 
     * @param theDimensionProperties
     * @return
     */
    public TreeSet<String> getProperties(String theDimensionProperties) {
        // Each name is trimmed, and duplicates collapse in the set: "A, B,A" gives {A, B}.
        String[] tokens = theDimensionProperties.split(DIM_PROPERTY_DELIMITER);
        TreeSet<String> properties = new TreeSet<String>();
        for ( String prop : tokens )
        {
            properties.add(prop.trim());
        }
        return properties;
    }
    
    

    /**
     * Construct DIMENSION_PROPERTIES restriction value from properties
     * @param properties TreeSet<String>
     * @return
     */
    private String constructDimPropertiesRestriction(TreeSet<String> properties) 
    {
        StringBuilder sb = new StringBuilder();
        int size = properties.size();
        int i = 0;

        // The set is sorted, so the joined value is stable: {B, A} gives "A,B".
        for ( String propName : properties )
        {
            sb.append(propName);
            if ( i < (size -1) )
            {
                sb.append(DIM_PROPERTY_DELIMITER);
            }
            i++;
        }
        return sb.toString();
    }

    /**
     * Determine if the currently running query uses replacement variables
     * for the given restrictions.
     * 
     * @return true if the query uses replacement variables.
     */
    public boolean isReplacementVariableUsedFor(IRestrictions restrictions)
    {
        return olapMetadataProvider.isReplacementVariableUsedFor(restrictions);
    }

    /**
     * @return the cube
     */
    public LOLAPCube getCube() {
        return lolapCube;
    }

    /**
     * @param cube the cube to set
     */
    public void setCube(LOLAPCube cube) {
        this.lolapCube = cube;
    }
    
    /**
     * Retrieve the root members of a hierarchy from the provider.
     */
    public List<MemberRecord> getHierarchyVisibleRoots(String userId, IRestrictions restrictions) {
        return olapMetadataProvider.getHierarchyRootMembers(restrictions);
    }

    /**
     * Writes the current metadata cube timestamps of the execution environment into member storage.
     */
    public void setMetadataCubeTimestaps(ExecutionEnvironment exeEnvironment)
    {
        // The key is built as "<type>:<cube>" and is also used as a context id.
        StringBuilder key = new StringBuilder(exeEnvironment.getDataSource().getType());
        key.append(":");
        key.append(storage.getCubeName());
        MemberStorageKey memberStorageKey = getContextCacheKey(storage, key.toString());
        storage.setMetadataCubeTimestamps(
                exeEnvironment.getMetadataCubeTimeStamps(key.toString()),
                memberStorageKey);
    }
    
    /**
     * Get the project locales for a given data source, or null if none.
     * 
     * @param dataSource the data source.
     * @return
     */
    @SuppressWarnings("unchecked")
    private List<String> getProjectLocales(IDataSource dataSource)
    {
        if (null == dataSource)
        {
            return null;
        }
        
        Map<String, Object> metadataProperties = dataSource.getMetadataProperties();
        // A value under "project_locales" must be a Set; any other type makes the cast fail.
        Set<String> projectLocales = (Set<String>) metadataProperties.get("project_locales");
        if ( projectLocales != null && !projectLocales.isEmpty() )
        {
            List<String> locales = new ArrayList<String>(projectLocales);
            return locales;
        }
        
        return null;
    }

    /**
     * Add project locales to a restriction set if there are any defined.
     * @param restrictions
     */
    private void addProjectLocalesRestriction(IRestrictions restrictions) 
    {
        if ( null != mProjectLocales && !mProjectLocales.isEmpty() )
        {
            restrictions.add(RestrictionType.PROJECT_LOCALES, mProjectLocales);
        }
    }
}

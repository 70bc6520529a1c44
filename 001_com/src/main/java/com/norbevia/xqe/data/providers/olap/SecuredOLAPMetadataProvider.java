/*
 * Wraps another OLAP metadata provider, forwarding most calls unchanged and routing member
 * retrieval and member-cache calls through a SecurityAwareLayer keyed by a user id. The user id
 * comes from the data source's signon or is passed in directly. The layer is built lazily by the
 * first initSAL call, through a public overload or from the catalog, cube and model cube found in
 * a call's restrictions, and later initSAL calls do nothing until release drops it. Equality and
 * hashing follow the wrapped provider.
 */
package com.norbevia.xqe.data.providers.olap;

import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.data.model.ICombinedSignon;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.model.IUserClassIDSignon;
import com.norbevia.xqe.data.model.IUsernamePasswordSignon;
import com.norbevia.xqe.data.providers.olap.cache.CacheParameters;
import com.norbevia.xqe.data.providers.olap.securecache.SALContext;
import com.norbevia.xqe.data.providers.olap.securecache.SecurityAwareLayer;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.record.ActionRecord;
import com.norbevia.xqe.metadata.record.AliasRecord;
import com.norbevia.xqe.metadata.record.CatalogRecord;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.HierarchyNamedSetRecord;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MacroRecord;
import com.norbevia.xqe.metadata.record.MeasureRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.NamedSetRecord;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.metadata.record.VariableRecord;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.SecurityContext;

import java.util.List;

/**
 * A secured IOLAPMetadataProvider that wraps the underlying provider. Members are
 * retrieved through a security aware layer; all other calls go to the underlying provider.
 */
public final class SecuredOLAPMetadataProvider implements IOLAPMetadataProvider {

	/**
	 * The underlying provider
	 */
	private final  IOLAPMetadataProvider olapMetadataProvider;
	/**
	 * Null when the signon is missing or of an unhandled type; it is passed to every layer call.
	 */
	private String userId;
	
	/**
	 * Null until the first initSAL call, and again after release.
	 */
	private SecurityAwareLayer sal = null;
	private IDataSource dataSource = null;
	
	public SecuredOLAPMetadataProvider(IOLAPMetadataProvider theProvider, 
			                               MetadataQueryArguments theQueryArguments) {
		this.olapMetadataProvider = theProvider;
		this.dataSource = theQueryArguments.getDataSource();
		// Runs after dataSource is set, since the user id is read from its connection signon.
		initUserId();
	}

	/**
	 * Constructor for use without MetadataQueryArguments
	 * @param theProvider the underlying provider
	 * @param ds the datasource info
	 * @param userId
	 */
	public SecuredOLAPMetadataProvider(IOLAPMetadataProvider theProvider, 
            						       IDataSource ds, String userId) {
		this.olapMetadataProvider = theProvider;
		this.dataSource = ds;
		// No signon lookup on this path; the given id, possibly null, is used as is.
		this.userId = userId;
	}

	/**
	 * Init the SAL from the data source
	 * @param catalogName
	 * @param cubeName
	 * @param modelCube
	 * @param localeStr
	 */
	public void initSAL(String catalogName, String cubeName, ICube modelCube, String localeStr) {
		// Only the first initialisation takes effect; its catalog, cube and model name fix the
		// layer for this instance until release.
		if(this.sal == null) {
			String modelName = null;
			if (modelCube != null) {
				// A null model cube leaves the model name null.
				modelName = modelCube.getConnection().getModelName();
			}
			this.sal = new SecurityAwareLayer(this.dataSource, catalogName, cubeName, modelName,
					localeStr, this.olapMetadataProvider);
		}
	}
	
	/**
	 * Init the SAL from the model cube
	 * @param modelCube
	 * @param localeStr
	 * @param securityContext
	 */
	public void initSAL(ICube modelCube, String localeStr, SecurityContext securityContext) {
		if(this.sal == null) {
			String modelId = "";
			String packageName = "";
			// modelCube must be non-null here, and the cast below requires it to be a CubeWrapper.
			MetadataConnection conn = modelCube.getConnection();
			
			modelId = conn.getModelPath();
			// A missing model path or package name becomes an empty string before the layer is
			// built.
			if (modelId == null) {
				modelId = "";
			}
			
			packageName = conn.getPackageName();
			if (packageName == null) {
				packageName = "";
			}			
			
			this.sal = new SecurityAwareLayer(((CubeWrapper)modelCube).getModelDatasources(), modelId, packageName,
			        localeStr, this.olapMetadataProvider, securityContext);
		}
	}
	
	public void setMetadataCubeTimestaps(ExecutionEnvironment exeEnvironment) {
		// Needs a prior initSAL call; with no layer this throws a NullPointerException.
		this.sal.setMetadataCubeTimestaps(exeEnvironment);
	}
	
	public void release() {
		// The wrapped provider is released even when no layer was ever built.
		this.olapMetadataProvider.release();
		
		if(this.sal != null) {
			// Decrements the usage count of the layer's member storage once per release, then
			// drops the layer so the next member call builds a new one.
			this.sal.getMemberStorage().decrementUsageCount();
			this.sal = null;
		}
	}
	
	/**
	 * @return the security aware layer, or null if not initialized
	 */
	public SecurityAwareLayer getSAL() {
		return this.sal;
	}
	
	/**
	 * Cache parameters and invalidation are delegated unchanged, not through the layer.
	 */
	public CacheParameters getCacheParameters(IRestrictions restrictions) {
		return this.olapMetadataProvider.getCacheParameters(restrictions);
	}
 
	/**
	 *  Invalidate metadata caches
	 * @param restrictions
	 */
	public void invalidateCaches(IRestrictions restrictions) {
		this.olapMetadataProvider.invalidateCaches(restrictions);
	}
	
	public SALContext getMetadataQueryContext(String name, 
			                                  MetadataOperation operation, 
			                                  short contextFlags, 
			                                  IRestrictions restrictions) {
		return this.olapMetadataProvider.getMetadataQueryContext(name, operation, contextFlags, restrictions);
	}
	
	public boolean isReplacementVariableUsedFor(IRestrictions restrictions) {
		return this.olapMetadataProvider.isReplacementVariableUsedFor(restrictions);
	}
	
	public boolean isReplacementVariableSpecified() {
		return this.olapMetadataProvider.isReplacementVariableSpecified();
	}	
	
	/**
	 * Actions, aliases, catalogs, cubes and the other non-member lookups below go straight to the
	 * wrapped provider with the same restrictions, without passing the user id.
	 */
	public List<ActionRecord> getActions(IRestrictions restrictions) {
		return this.olapMetadataProvider.getActions(restrictions);
	}

	public List<AliasRecord> getAliases(IRestrictions restrictions) {
		return this.olapMetadataProvider.getAliases(restrictions);
	}

	public List<CatalogRecord> getCatalogs(IRestrictions restrictions) {
		return this.olapMetadataProvider.getCatalogs(restrictions);
	}

	public List<CubeRecord> getCubes(IRestrictions restrictions) {
		return this.olapMetadataProvider.getCubes(restrictions);
	}

	public String getCubeDefaultMeasure(IRestrictions restrictions) {
		return this.olapMetadataProvider.getCubeDefaultMeasure(restrictions);
	}
	public List<String> getDatasourceLocales(IRestrictions restrictions) {
		return this.olapMetadataProvider.getDatasourceLocales(restrictions);
	}

	public List<DimensionRecord> getDimensions(IRestrictions restrictions) {
		return this.olapMetadataProvider.getDimensions(restrictions);
	}

	public List<HierarchyRecord> getHierarchies(IRestrictions restrictions) {
		return this.olapMetadataProvider.getHierarchies(restrictions);
	}

	public List<MemberRecord> getHierarchyRootMembers(IRestrictions restrictions) {
		return this.olapMetadataProvider.getHierarchyRootMembers(restrictions);
	}

	public List<LevelRecord> getLevels(IRestrictions restrictions) {
		return this.olapMetadataProvider.getLevels(restrictions);
	}

	public List<MacroRecord> getMacros(IRestrictions restrictions) {
		return this.olapMetadataProvider.getMacros(restrictions);
	}

	public List<MeasureRecord> getMeasures(IRestrictions restrictions) {
		return this.olapMetadataProvider.getMeasures(restrictions);
	}

	public List<MemberRecord> getMembers(IRestrictions restrictions) {
		// Builds the layer on first use from these restrictions, so the first member call fixes
		// the catalog and cube for all later ones.
		this.initSAL(restrictions);
		return this.sal.getSecuredMembers(this.userId, restrictions);
	}
	
	public List<ICacheKey> collectMembersInCache(IRestrictions restrictions)
	{
		this.initSAL(restrictions);
		// The cache-collection methods share the same lazily built layer and user id as
		// getMembers.
		return this.sal.collectMembersInCache(this.userId, restrictions);
	}
	
	public ICacheKey collectSingleMemberInCache(IRestrictions restrictions)
	{
		this.initSAL(restrictions);
		return this.sal.collectSingleMemberInCache(this.userId, restrictions);
	}
	
	public ICacheKey cacheAlreadyRetrievedMember(IMember member, IRestrictions restrictions, MemberRecord memberRecord)
	{
		this.initSAL(restrictions);
		return this.sal.cacheAlreadyRetrievedMember(member, this.userId, restrictions, memberRecord);
	}
	
	public String getCubeContext(IRestrictions restrictions)
	{
		this.initSAL(restrictions);
		return this.sal.getCubeContext(this.userId, restrictions);
	}	
	
	private void initSAL(IRestrictions restrictions) {
		if( this.sal != null ){
			return;
		}

		//only the catalog, cube and model cube are needed to initialize the SAL
		String catalogName = restrictions.getValueOf(RestrictionType.CATALOG, null);
		String cubeName = restrictions.getValueOf(RestrictionType.CUBE, null);
		ICube modelCube = restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null);

		this.initSAL(catalogName, cubeName, modelCube, null);
	}	
	
	/**
	 * Named-set members come from the wrapped provider directly, bypassing the layer that
	 * getMembers uses.
	 */
	public List<MemberRecord> getNamedSetMembers(IRestrictions restrictions) {
		return this.olapMetadataProvider.getNamedSetMembers(restrictions);
		
	}
	
	public List<String> getNamedSetLevelUniqueNames(IRestrictions restrictions) {
		return this.olapMetadataProvider.getNamedSetLevelUniqueNames(restrictions);
		
	}	

	public List<NamedSetRecord> getNamedSets(IRestrictions restrictions){
		return this.olapMetadataProvider.getNamedSets(restrictions);
	}
	public List<HierarchyNamedSetRecord> getHierarchyNamedSets(IRestrictions restrictions) {
		return this.olapMetadataProvider.getHierarchyNamedSets(restrictions);
	}
	

	@Override
	public List<PropertyRecord> getProperties(IRestrictions restrictions) {
		return this.olapMetadataProvider.getProperties(restrictions);
	}
	
	@Override
	public List<VariableRecord> getVariables(IRestrictions restrictions) {
		return this.olapMetadataProvider.getVariables(restrictions);
	}		

	public String toString() {
		return this.olapMetadataProvider.toString();
	}

	public boolean equals(Object o) {
		if (o instanceof SecuredOLAPMetadataProvider) {
			// Another wrapper is unwrapped first, so two wrappers of the same provider are equal,
			// as are a wrapper and that provider when the wrapper is the receiver.
			o = ((SecuredOLAPMetadataProvider) o).olapMetadataProvider;
		}
		return this.olapMetadataProvider.equals(o);
	}

	public int hashCode() {
		return this.olapMetadataProvider.hashCode();
	}


	public String getUserId() {
		return this.userId;
	}

	/**
	 * Determine the userId from the signon
	 */
	private void initUserId() {
		// USER_CLASSID, USERNAME_PASSWORD and COMBINED signons each supply the id through their
		// own accessor; any other type, or no signon, leaves it null.
		IDataSourceConnection con = this.dataSource.getDataSourceConnection();
		IDataSourceConnectionSignon signon = con.getSignon();
		if (signon != null) {
			switch(signon.getType()) {
			case USER_CLASSID:
				this.userId = ((IUserClassIDSignon)signon).getUserClassIDS();
				break;
			case USERNAME_PASSWORD:
				this.userId = ((IUsernamePasswordSignon)signon).getUserName();
				break;
			case COMBINED:
				this.userId = ((ICombinedSignon)signon).getUserID();
				break;
			default:
				this.userId = null;
			}
		} else {
			this.userId = null;
		}
	}

	@Override
	public List<MemberRecord> getHierarchyCalculatedMembers(
			IRestrictions restrictions) {
		// Calculated members are fetched from the wrapped provider, not through the layer.
		return this.olapMetadataProvider.getHierarchyCalculatedMembers(restrictions);
	}
}

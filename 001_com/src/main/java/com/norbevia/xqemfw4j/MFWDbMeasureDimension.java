/*
 * Presents a database measure dimension to the query engine as a query subject, answering each
 * metadata request by reading properties of its model handle through the connection and its
 * gateway. Simple properties such as definition type and SQL are read on every call, and filters,
 * determinants and column dependencies are re-queried and downcast each time. Data sources,
 * referenced query subjects and the combined item-and-measure list are computed once and kept in
 * fields, so later calls return the same objects. Several query-subject settings are fixed
 * constants rather than model values.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IColumnDependency;
import com.norbevia.xqe.metadata.IDbMeasureDimension;
import com.norbevia.xqe.metadata.IDeterminant;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IProcParameter;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.util.CollectionCast;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper implementation of Db Measure Dimension
 *
 */
class MFWDbMeasureDimension extends MFWMeasureDimension implements IQuerySubject, IDbMeasureDimension
{
    //cached result of getQueryItemsAndMeasures
	List<IMetadata> queryItemsAndMeasures = null;
	
	//cached results of getDataSources and getQuerySubjectRefs
	List<IModelDataSource> datasources = null;
	/**
	 * Both caches stay null until their getter first runs; after that the same list or array is
	 * returned for the life of this wrapper.
	 */
	IQuerySubject[] querySubjectRefs = null;
	

	MFWDbMeasureDimension(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle)
	{
		super(mfwConnection, mfwHandle);
	}

	///////////////////////////////////// IMetadata methods ///////////////////////////////////// 
	@Override
	public MetadataType getObjectType()
	{
		// The object type stays DIMENSION although this class also implements IQuerySubject.
		return MetadataType.DIMENSION;			
	}
	
	@Override
	public String getDefinitionType() 
	{
		// Read through the gateway on every call and not cached, so repeated calls each make a
		// property request.
		MFWMultiRequestGateway gw = getConnection().getGateway();
		return gw.getObjectPropertyValue(getHandle(), MFWModelRes.getInstance().RID_definitionType);
	}
	
	@Override
	public String getGeneratedSQLOption()
	{
		MFWMultiRequestGateway gw = getConnection().getGateway();
		return gw.getObjectPropertyValue(getHandle(), MFWModelRes.getInstance().RID_generateSQL);
	}
	
	@Override
	public List<IModelDataSource> getDataSources()
	{
		// Matches each model data source on the connection against every data source reference of
		// this object by V5 unique name. A source is added once per equal reference, in the
		// connection's order, so with references [A, B] and connection sources B, A, C the result
		// is [B, A].
		if (datasources == null)
		{
			List<IModelDataSource> modelDatasources = new ArrayList<IModelDataSource>();
			for (IModelDataSource ds : getConnection().getModelDataSources())
			{
				for (String dsRef : queryValues(MFWModelRes.getInstance().RID_dataSourceRef))
				{
					if (ds.getV5UniqueName().equals(dsRef))
					{
						modelDatasources.add(ds);
					}
				}
			}
			
			datasources = modelDatasources;
		}
		return datasources;
	}

	@Override
	public List<IEmbeddedFilter> getFilters() {
		// Filter lists are not cached: each call queries the model and downcasts the result to
		// IEmbeddedFilter, and the preview and security variants below differ only in the property
		// queried.
		List<IEmbeddedFilter> filters = 
				CollectionCast.downcast(
					getConnection().queryMetadata(getHandle(), 
							MFWModelRes.getInstance().RID_filterDefinition),
					IMetadata.class,
					IEmbeddedFilter.class); 
		
		return filters;
	}
	
	@Override
	public List<IEmbeddedFilter> getPreviewFilters() {
		List<IEmbeddedFilter> filters = 
				CollectionCast.downcast(
					getConnection().queryMetadata(getHandle(), 
							MFWModelRes.getInstance().RID_previewFilter),
					IMetadata.class,
					IEmbeddedFilter.class); 
		
		return filters;
	}
	@Override
	public List<IEmbeddedFilter> getSecurityFilters() {
		List<IEmbeddedFilter> filters = 
				CollectionCast.downcast(
					getConnection().queryMetadata(getHandle(), 
							MFWModelRes.getInstance().RID_securityFilterDefinition),
					IMetadata.class,
					IEmbeddedFilter.class); 
		
		return filters;
	}	
	
	@Override
	public List<IDeterminant> getDeterminants() {
		// Determinants and column dependencies are likewise fetched fresh on every call.
		List<IDeterminant> determinants = 
				CollectionCast.downcast(
					getConnection().queryMetadata(getHandle(), 
							MFWModelRes.getInstance().RID_determinant),
					IMetadata.class,
					IDeterminant.class); 
		
		return determinants;
	}
	

	
	@Override
	public List<IColumnDependency> getColumnDependencies() {
		List<IColumnDependency> columnDependencies = 
				CollectionCast.downcast(
					getConnection().queryMetadata(getHandle(), 
							MFWModelRes.getInstance().RID_columnDependency),
					IMetadata.class,
					IColumnDependency.class); 
		
		return columnDependencies;
	}
	
	@Override
	public boolean hasUniqueIndex()
	{
		// Fixed to false; no index information is read from the model.
		return false;
	}

	///////////////////////////////////// IQuerySubject methods ///////////////////////////////////// 
	/**
	 *  Stored procedure arguments are not provided for this object; always returns null.
	 */
	@Override
	public List<IProcParameter> getStoredProcArgs() {
		return null;
	}
	/*
	 * IQuerySubject methods (MFW SQL Query subjects only)
	 */
	@Override
	public String getSql()
	{
		MFWMultiRequestGateway gw = getConnection().getGateway();
		return gw.getObjectPropertyValue(getHandle(), MFWModelRes.getInstance().RID_sql);
	}
	
	@Override
	public IQuerySubject[] getQuerySubjectRefs()
	{
		if (querySubjectRefs == null)
		{
			// Reads the refobj value under each querySubjectRefs entry; the array is sized to the
			// number of references, so its order matches the model's reference order.
			List<String> qsRefs = queryValues(MFWModelRes.getInstance().RID_querySubjectRefs, MFWModelRes.getInstance().RID_refobj);
			IQuerySubject[] modelQuerySubjectRefs = new IQuerySubject[qsRefs.size()];
			
			for (int i = 0; i < qsRefs.size(); i++)
			{
				IMetadata metadata = getConnection().bindMetadataReference(qsRefs.get(i));	
				// A shortcut is replaced by its target so callers receive the referenced query
				// subject itself; any other bound object is cast directly, and a non-null object
				// not implementing IQuerySubject throws ClassCastException.
				if (metadata instanceof IShortcut){
					modelQuerySubjectRefs[i] = (IQuerySubject) ((IShortcut)metadata).getTarget();
				}
				else{
					modelQuerySubjectRefs[i] = (IQuerySubject)metadata;
				}
			}
			
			querySubjectRefs = modelQuerySubjectRefs;
		}
		
		return querySubjectRefs;
	}

	@Override
	public QuerySubjectTypeEnum getQuerySubjectType() 
	{
		// These settings are constants for this object type: view-style subject, automatic usage,
		// no local cache and automatic cache expiry.
		return QuerySubjectTypeEnum.DBQSASVIEW;
	}

	@Override
	public QuerySubjectUsageEnum getQuerySubjectUsage() 
	{
		return QuerySubjectUsageEnum.AUTOMATIC;
	}

	@Override
	public QuerySubjectUseLocalCacheEnum getQuerySubjectUseLocalCache() 
	{
		return QuerySubjectUseLocalCacheEnum.FALSE;
	}

	@Override
	public String getQuerySubjectDataCacheExpiry() 
	{
		return "automatic";
	}

	@Override
	public List<IMetadata> getQueryItemsAndMeasures()
	{
		if (queryItemsAndMeasures == null)
		{
			// Collects matching descendants for both paths and appends measures after query items,
			// so the cached list holds every query item first, then every measure.
			List<IMetadata> queryItems = CollectionCast.downcast(queryMetadata("//queryItem"), IMetadata.class, IMetadata.class);
			List<IMetadata> measureItems = CollectionCast.downcast(queryMetadata("//measure"), IMetadata.class, IMetadata.class);
	
			queryItems.addAll(measureItems);
			
			queryItemsAndMeasures = queryItems;
		}
		
		return queryItemsAndMeasures;
	}
	
	@Override
	public boolean getUseInJoinPath()
	{
		// Fixed to false, with select-list control likewise set to a constant rather than read
		// from the model.
		return false;
	}

	@Override
	public SelectListControl getSelectListControl() {
		return SelectListControl.AUTOMATIC;
	}
	
}

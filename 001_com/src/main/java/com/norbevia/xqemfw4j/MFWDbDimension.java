/*
 * Presents a database dimension from the model as a query subject, reading each property on first
 * request through queryValue, queryValues or queryMetadata and keeping it in a field for later
 * calls. getDataSources matches the connection's model data sources against this dimension's data
 * source references, and getQuerySubjectRefs binds referenced query subjects, resolving shortcuts
 * to their targets. Several query subject settings, such as type, usage and cache expiry, are
 * fixed constants rather than model reads.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IColumnDependency;
import com.norbevia.xqe.metadata.IDbDimension;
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

class MFWDbDimension extends MFWDimension implements IQuerySubject, IDbDimension {

    static final long serialVersionUID = 7647274112341872L;

    List<IMetadata> queryItems = null;
	
	String definitionType = null;
	String generateSQL = null;
	String sql = null;
	
	List<IProcParameter> procParameter = null;
	List<IDeterminant> determinants = null;
	List<IColumnDependency> columnDependencies = null;
	List<IEmbeddedFilter> filters = null;
	List<IEmbeddedFilter> previewFilters = null;
	List<IEmbeddedFilter> securityFilters = null;
	List<IModelDataSource> datasources = null;
	/**
	 * Cache for getQuerySubjectRefs, one entry per reference string read from the model.
	 */
	IQuerySubject querySubjectRefs[] = null;
	
	MFWDbDimension(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle mfwHandle[]) {
		super(mfwConnection, mfwHandle);
	}
	
	public MetadataType getObjectType() {
		return MetadataType.DIMENSION;
	}

	public String getDefinitionType() {
		if (definitionType == null) {
			definitionType = queryValue(MFWModelRes.getInstance().RID_definitionType, new short[]{});
		}
		return definitionType;
	}
	
	public String getGeneratedSQLOption() {
		if (generateSQL == null) {
			generateSQL = queryValue(MFWModelRes.getInstance().RID_generateSQL, new short[]{});
		}
		return generateSQL;
	}
	
	/**
	 * For each model data source, every dataSourceRef of this dimension is compared with the
	 * source's V5 unique name, which for MFWDataSource is its ID; the refs are re-read once per
	 * data source, and a source is added once per matching ref, so a repeated ref adds it twice.
	 */
	public List<IModelDataSource> getDataSources() {
		if (datasources == null) {
			// Collect the model data sources referenced by this dimension
			List<IModelDataSource> modelDatasources = new ArrayList<IModelDataSource>();
			for (IModelDataSource ds : getConnection().getModelDataSources()) {
				for (String dsRef : queryValues(MFWModelRes.getInstance().RID_dataSourceRef, new short[]{})) {
					if (ds.getV5UniqueName().equals(dsRef)) {
						modelDatasources.add(ds);
					}
				}
			}
			// Cached even when empty, and the list stays modifiable, unlike the read-only lists
			// MFWDataSource caches.
			datasources = modelDatasources;
			
		}
		return datasources;
	}

	public List<IEmbeddedFilter> getFilters() {
		// The filter and determinant getters cache the converted list as returned, even when it is
		// empty, so each model query runs once.
		if (filters == null) {
			List<IEmbeddedFilter> modelFilters = CollectionCast.downcast(
					queryMetadata(MFWModelRes.getInstance().RID_filterDefinition, new short[]{}), IMetadata.class,IEmbeddedFilter.class);
			filters = modelFilters;
		}
		return filters;
	}
	
	public List<IEmbeddedFilter> getPreviewFilters() {
		if (previewFilters == null) {
			List<IEmbeddedFilter> modelFilters = CollectionCast.downcast(
					queryMetadata(MFWModelRes.getInstance().RID_previewFilter, new short[]{}), IMetadata.class, IEmbeddedFilter.class);	
			previewFilters = modelFilters;
		}
		return previewFilters;
	}
	
	public List<IEmbeddedFilter> getSecurityFilters() {
		if (securityFilters == null) {
			List<IEmbeddedFilter> modelFilters = CollectionCast.downcast(
					queryMetadata(MFWModelRes.getInstance().RID_securityFilterDefinition, new short[]{}), IMetadata.class, IEmbeddedFilter.class);
			securityFilters = modelFilters;
		}
		return securityFilters;
	}

	public List<IDeterminant> getDeterminants() {
		if (determinants == null) {
			List<IDeterminant> modelDeterminants = CollectionCast.downcast(queryMetadata(MFWModelRes.getInstance().RID_determinant, new short[]{}), IMetadata.class, IDeterminant.class);
			determinants = modelDeterminants;
		}
		return determinants;
	}

	public List<IColumnDependency> getColumnDependencies() {
		if (columnDependencies == null) {
			List<IColumnDependency> modelColumnDependencies = CollectionCast.downcast(queryMetadata(MFWModelRes.getInstance().RID_columnDependency, new short[]{}), IMetadata.class, IColumnDependency.class);
			columnDependencies = modelColumnDependencies;
		}
		return columnDependencies;
	}

	public boolean hasUniqueIndex() {
		return false;
	}

	/**
	 * Always null; no argument list is read from the model.
	 */
	public List<IProcParameter> getStoredProcArgs() {
		return null;
	}

	public String getSql() {
		if (sql == null) {
			sql = queryValue(MFWModelRes.getInstance().RID_sql, new short[]{});
		}
		return sql;
	}

	public IQuerySubject[] getQuerySubjectRefs() {
		if (querySubjectRefs == null) {
			List<String> qsRefs = queryValues(MFWModelRes.getInstance().RID_querySubjectRefs, MFWModelRes.getInstance().RID_refobj);
			// The array has one slot per reference string, filled in the order the strings were
			// read.
			IQuerySubject[] modelQuerySubjectRefs = new IQuerySubject[qsRefs.size()];
			for (int i = 0; i < qsRefs.size(); i++) {
				IMetadata metadata = getConnection().bindMetadataReference(qsRefs.get(i));
				// Shortcuts are resolved to their target query subject
				if(metadata instanceof  IShortcut){
					modelQuerySubjectRefs[i] = (IQuerySubject) ((IShortcut) metadata).getTarget();
				}else {
					// Any other bound object is cast straight to IQuerySubject.
					modelQuerySubjectRefs[i] = (IQuerySubject) metadata;
				}
			}
			querySubjectRefs = modelQuerySubjectRefs;
		}
		return querySubjectRefs;
	}

	/**
	 * These query subject settings are fixed for this class and never read from the model.
	 */
	public IQuerySubject.QuerySubjectTypeEnum getQuerySubjectType() {
		return IQuerySubject.QuerySubjectTypeEnum.DBQSASVIEW;
	}

	public QuerySubjectUsageEnum getQuerySubjectUsage() {
		return QuerySubjectUsageEnum.AUTOMATIC;
	}

	public QuerySubjectUseLocalCacheEnum getQuerySubjectUseLocalCache() {
		return QuerySubjectUseLocalCacheEnum.FALSE;
	}

	public String getQuerySubjectDataCacheExpiry() {
		return "automatic";
	}

	public List<IMetadata> getQueryItemsAndMeasures(){
		if(queryItems == null) {
			// "//queryItem" selects queryItem nodes at any depth; the downcast to IMetadata leaves
			// the element type as it is, and the list is cached after the first read.
			List<IMetadata> measureItems = CollectionCast.downcast(queryMetadata("//queryItem"), IMetadata.class, IMetadata.class);
			queryItems = measureItems;
		}
		return queryItems;
	}
	
	public boolean getUseInJoinPath() {
		return false;
	}

	public SelectListControl getSelectListControl() {
		return SelectListControl.AUTOMATIC;
	}
}

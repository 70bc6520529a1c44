/*
 * Exposes a database dimension that can also be used as a query subject. Its definition type, SQL
 * option, SQL text, filters, determinants and procedure parameters are read from the metadata
 * gateway on every call rather than cached. Data source and query subject references are held as
 * id strings; the gateway resolves them and the connection converts the results into metadata
 * objects. Only the name is cached, the unique name is always null, and getV5UniqueName returns
 * the ID.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IDatasource;
import com.norbevia.xqe.metadata.IDeterminant;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IProcParameter;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.util.CollectionCast;

import java.util.ArrayList;
import java.util.List;

public class MFWdbDimension extends MFWDimension implements
		IQuerySubject
{
	static final long serialVersionUID = 7647274112341872L;

	MFWdbDimension(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle)
	{
		super(mfwConnection, mfwHandle);
	}

	/**
	 * Reported as a dimension, even though the class also implements IQuerySubject.
	 */
	@Override
	public MetadataType getObjectType()
	{
		return MetadataType.DIMENSION;
	}
	

	public String getDefinitionType() {
		MFWMultiRequestGateway gw = getConnection().getGateway();
		return gw.getObjectPropertyValue(getHandle(), MFWModelRes.getInstance().RID_definitionType);
	}
	
	public String getGeneratedSQLOption() {
		MFWMultiRequestGateway gw = getConnection().getGateway();
		return gw.getObjectPropertyValue(getHandle(), MFWModelRes.getInstance().RID_generateSQL);
	}
	
	// resolves the data source references to their data sources
	public List<IDatasource> getDataSources() {
		MFWMultiRequestGateway gw = getConnection().getGateway();
		// Each reference child that is a property holds an id string; resolveCrnID turns it into a
		// handle path, and the last handle in that path is the target object.
		MFWMultiRequestHandle[] dsRefHandles = gw.getObjectChildren(getHandle(), MFWModelRes.getInstance().RID_dataSourceRef);
		
		MFWMultiRequestHandle[] dsHandles = new MFWMultiRequestHandle[dsRefHandles.length];
		
		for (int i = 0; i < dsRefHandles.length; i++) {
			MFWMultiRequestHandle handle = dsRefHandles[i];
			if (handle.isProperty()) {
				String value = gw.getPropertyValue(handle);
				MFWMultiRequestHandle[] target = gw.resolveCrnID(value);
				if (target.length > 0) {
					dsHandles[i] = target[target.length - 1];
				}
			}
		}
		
		List<IDatasource> result = new ArrayList<IDatasource>();
		IDatasource n;
		// References that are not properties, or that do not resolve, leave a null slot and are
		// dropped, so the list can be shorter than the number of references.
		for (int i = 0; i < dsHandles.length; i++) {
			if (dsHandles[i] != null) {
				n = (IDatasource)getConnection().mfwObjectToMetadataObject(dsHandles[i]);
				result.add(n);
			}
		}
		return result; 
				
	}
	public List<IEmbeddedFilter> getFilters() {
		// Children of the given kind come back as metadata objects and are downcast to
		// IEmbeddedFilter; the three filter getters differ only in the resource id they use.
		List<IEmbeddedFilter> filters = 
			CollectionCast.downcast(
				getConnection().queryMetadata(
						getHandle(), 
						MFWModelRes.getInstance().RID_filterDefinition, new short[0]),IMetadata.class,IEmbeddedFilter.class); 
		return filters;
	}
	public List<IEmbeddedFilter> getPreviewFilters() {
		List<IEmbeddedFilter> filters =
			CollectionCast.downcast(
				getConnection().queryMetadata(
						getHandle(), 
						MFWModelRes.getInstance().RID_previewFilter, new short[0]),IMetadata.class,IEmbeddedFilter.class); 
		return filters;
	}
	public List<IEmbeddedFilter> getSecurityFilters() {
		List<IEmbeddedFilter> filters = 
			CollectionCast.downcast(
				getConnection().queryMetadata(
						getHandle(), 
						MFWModelRes.getInstance().RID_securityFilterDefinition, new short[0]), IMetadata.class,IEmbeddedFilter.class); 
		return filters;
	}
	public List<IDeterminant> getDeterminants() {
		List<IDeterminant> determinants =
			CollectionCast.downcast(
				getConnection().queryMetadata(
						getHandle(), 
						MFWModelRes.getInstance().RID_determinant, new short[0]),IMetadata.class,IDeterminant.class); 
		return determinants;
	}
	public boolean hasUniqueIndex() {
		return false;
	}
	public List<IProcParameter> getStoredProcArgs() {
		List<IProcParameter> args =
			CollectionCast.downcast(
				getConnection().queryMetadata(
						getHandle(), 
						MFWModelRes.getInstance().RID_procParameter, new short[0]),IMetadata.class,IProcParameter.class); 
		return args;
	}
	/**
	 * This object has no unique name; callers that need an identifier get the ID through
	 * getV5UniqueName.
	 */
	public String getUniqueName() {
		return null;
	}
	
	public String getName() {
		// Cached in the inherited name field after the first non-null query.
		if (name == null) {
			name = queryName();
		}
		return name;
	}
	public String getV5UniqueName() {
		return getID();
	}
	public String getSql() {
		MFWMultiRequestGateway gw = getConnection().getGateway();
		return gw.getObjectPropertyValue(getHandle(), MFWModelRes.getInstance().RID_sql);
	}
	
	public IQuerySubject[] getQuerySubjectRefs() {
		MFWMultiRequestGateway gw = getConnection().getGateway();
		// Each reference is reached through its refobj property and then resolved the same way as
		// the data source references.
		MFWMultiRequestHandle[] refHandles = queryHandles(
				MFWModelRes.getInstance().RID_querySubjectRefs,
				new short[] {
						MFWModelRes.getInstance().RID_refobj
				});
		
		MFWMultiRequestHandle[] querySubjectHandles = new MFWMultiRequestHandle[refHandles.length];
		
		for (int i = 0; i < refHandles.length; i++) {
			MFWMultiRequestHandle handle = refHandles[i];
			if (handle.isProperty()) {
				String value = gw.getPropertyValue(handle);
				MFWMultiRequestHandle[] target = gw.resolveCrnID(value);
				if (target.length > 0) {
					querySubjectHandles[i] = target[target.length - 1];
				}
			}
		}
		
		IQuerySubject[] result = new IQuerySubject[querySubjectHandles.length];
		IQuerySubject n;
		// Unlike getDataSources, the array keeps one slot per reference, so an unresolved
		// reference leaves null at its index.
		for (int i = 0; i < querySubjectHandles.length; i++) {
			if (querySubjectHandles[i] != null) {
				n = (IQuerySubject)getConnection().mfwObjectToMetadataObject(querySubjectHandles[i]);
				result[i] = n;
			}
		}
		return result; 		
	}
	
	public QuerySubjectTypeEnum getQuerySubjectType()
	{
		// The query subject type is fixed, whatever getDefinitionType reports.
		return IQuerySubject.QuerySubjectTypeEnum.DBQSASVIEW;
	}
	

}

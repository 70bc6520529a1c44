/*
 * Wraps a model function, exposing its name, canonical name, data source, return type and
 * parameters. Name, canonical name and data source are read on every call, while the data type and
 * parameter list are computed once and kept in fields.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.NullType;
import com.norbevia.xqe.metadata.IFunction;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IProcParameter;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.util.CollectionCast;

import java.util.Collections;
import java.util.List;

class MFWFunction extends MFWMetadata implements IFunction {
	
	// data cache
	protected IDataType dataType = null;
	protected List<IProcParameter> funcParams = null;

	
	MFWFunction(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle)
	{
		super(mfwConnection,mfwHandle);
	}

	/////////////////////////////////IFunction methods //////////////////////////////////////
	@Override
	public String getName() {
		return queryValue(MFWModelRes.getInstance().RID__Value);
	}
	@Override
	public String getCanonicalName() {
		return queryValue(MFWModelRes.getInstance().RID_canonicalName);
	}
	@Override
	public IModelDataSource getDataSource() {
		MFWMultiRequestGateway gw = getConnection().getGateway();
		MFWMultiRequestHandle dsRefHandle = gw.getObjectReferencePropertyValue(getHandle(), MFWModelRes.getInstance().RID_dataSourceRef);
		// Resolves the data source reference to a handle and converts it to the connection's
		// metadata object, which is then cast to IModelDataSource.
		return (IModelDataSource) getConnection().mfwObjectToMetadataObject(dsRefHandle);
	}
	@Override
	public IDataType getDataType()
	{
		if ( dataType == null )
		{
			// Starts from NullType.NULLTYPE so a function without any result entry still reports a
			// non-null type; when results exist, only the first, cast to MFWProcResult, supplies
			// the type.
			IDataType datatype = NullType.NULLTYPE;
			
			List<IMetadata> resultList = getConnection().queryMetadata(getHandle(), MFWModelRes.getInstance().RID_result);
			
			if ( resultList.size() > 0 )
				datatype = ((MFWProcResult)resultList.get(0)).getDataType();
			
			dataType = datatype;
		}
		
		return dataType;
	}

	@Override
	public List<IProcParameter> getProcParameters()
	{
		if ( funcParams == null )
		{
			// Wrapped as unmodifiable so callers cannot alter the cached list that every later
			// call returns.
			List<IProcParameter> funcparams = Collections.unmodifiableList(
					CollectionCast.downcast(
							getConnection().queryMetadata(getHandle(), MFWModelRes.getInstance().RID_procParameter),
							IMetadata.class,
							IProcParameter.class));
			
			funcParams = funcparams;
		}
		
		return funcParams;
	}
	
	@Override
	public MetadataType getObjectType()
	{
		return MetadataType.FUNCTION;
	}
}

/*
 * Backs a data item with a data provider that is looked up on each call. getDataProvider reads the
 * provider type from the model's data source connection spec, then asks the container's query
 * logical storage for that provider through its provider manager. Statistics are fetched once and
 * cached in mStats. Value fetches go to the provider on every call, and a flag picks all values or
 * only distinct ones.
 */
package com.ibm.cognos.aurora.core.model;

import com.ibm.cognos.aurora.api.model.IConnectionSpec;
import com.ibm.cognos.aurora.api.model.IDataContainer;
import com.ibm.cognos.aurora.api.model.IDataItemStats;
import com.ibm.cognos.aurora.api.model.IDataSource;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.query.data.IValueIterator;
import com.ibm.cognos.aurora.api.query.provider.IDataProvider;
import com.ibm.cognos.aurora.api.query.provider.IProviderManager;

public class ProviderDataItem extends AbstractDataItem
{
	public ProviderDataItem() { };

	public ProviderDataItem(String name, IDataType dataType)
	{
		super(null,name,dataType);
	}

	public ProviderDataItem(IDataContainer container,String name, IDataType dataType)
	{
		super(container,name,dataType);
	}
	
	public IDataItemStats getStats()
	{
		// Lazy cache: later calls return the first result; a null result from the provider causes
		// a new fetch next time.
		if(null==mStats)
		{
			mStats = getDataProvider().fetchDataItemStats(this);
		}
		return mStats;
	}
	
	public IValueIterator fetchValues(long limit)
	{
		// false asks for every value up to limit; fetchUniqueValues passes true for distinct
		// values.
		return getDataProvider().fetchDataItemValues(this, false, limit);
	}

	public IValueIterator fetchUniqueValues(long limit)
	{
		return getDataProvider().fetchDataItemValues(this, true, limit);
	}
	
	public IDataProvider getDataProvider()
	{
        // The provider type is read before the container check, so a missing data source or
        // connection spec fails first.
        IDataSource ds = getPhysicalMetadata().getModel().getDataSource();
        IConnectionSpec connSpec = ds.getConnectionSpec();
        String providerType = connSpec.getParameterStringValue("providerType");

        // Each missing link (container, query storage, provider for this type) ends in a
        // RuntimeException instead of a null provider.
        if (null == getContainer())
        	throw new RuntimeException("DataContainer was not set");
        IQueryLogicalStorage qls = getContainer().getQLS();
        if (null == qls) throw new RuntimeException("QLS was not set");

        IProviderManager pm = qls.getProviderManager();
        IDataProvider dataProvider = pm.getDataProvider(providerType);
        if (dataProvider == null)
        	throw new RuntimeException("Unsupported provider type:"+providerType);
        
        return dataProvider;
	}
	
	private IDataItemStats mStats = null;
}

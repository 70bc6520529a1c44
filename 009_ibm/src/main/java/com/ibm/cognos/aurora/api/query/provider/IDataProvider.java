/*
 * Declares what a data provider supplies: a connection factory and pool, a data-source test, item
 * statistics, value iteration and distinct tuple counts for data items. initialize takes the query
 * storage and Properties and may throw any Exception, and dispose sits alongside it. The
 * two-argument fetchDataItemValues is deprecated; the current overload adds a long row count.
 */
package com.ibm.cognos.aurora.api.query.provider;

import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.IDataItemStats;
import com.ibm.cognos.aurora.api.model.IDataSource;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.query.data.IValueIterator;
import com.ibm.cognos.aurora.api.query.provider.connection.IProviderConnectionFactory;
import com.ibm.cognos.aurora.api.query.provider.connection.IProviderConnectionPool;

import java.util.Properties;

public interface IDataProvider {

	IProviderConnectionFactory getConnectionFactory();

	IProviderConnectionPool getConnectionPool();

	void testDataSource(IDataSource dataSource);

	IDataItemStats fetchDataItemStats(IDataItem dataItem);

	@Deprecated
	IValueIterator fetchDataItemValues(IDataItem dataItem, boolean distinct);

	IValueIterator fetchDataItemValues(IDataItem dataItem, boolean distinct, long rowCount);

	long fetchDistinctTupleCount(IDataItem[] dataItems);
	
	void initialize(IQueryLogicalStorage queryStorage, Properties properties) throws Exception; 

	void dispose();
}

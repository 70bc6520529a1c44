/*
 * Reads the result-set cache pool limits for a named data provider from that provider's own
 * properties. The provider is looked up through the ProviderManager singleton on every call, so
 * nothing is cached here.
 */
package com.norbevia.xqe.data.providers.rscache.pool;

import com.norbevia.xqe.data.providers.IDataProvider;
import com.norbevia.xqe.data.providers.ProviderManager;

public class DefaultRSCacheConfigLoader implements IRSCacheConfigLoader {

	private static IDataProvider getProvider(String providerName) {
		return ProviderManager.getInstance().getDataProviderInstance(providerName);
	}
	
	@Override
	public int getCheckPeriod(String providerName) {
		IDataProvider dataProvider = getProvider(providerName);
		// Each getter parses one text property. If getProperty returns null or non-numeric text,
		// valueOf throws NumberFormatException, and a value outside int range fails the same way.
		return Integer.valueOf(dataProvider.getProperty("resultSetCacheCheckPeriod"));
	}

	@Override
	public int getMaxLifeTime(String providerName) {
		IDataProvider dataProvider = getProvider(providerName);
		return Integer.valueOf(dataProvider.getProperty("resultSetCacheMaxLifeTime"));
	}

	@Override
	public int getMaxIdleTime(String providerName) {
		IDataProvider dataProvider = getProvider(providerName);
		return Integer.valueOf(dataProvider.getProperty("resultSetCacheMaxIdleTime"));
	}
	
	@Override
	public int getMaxObjects(String providerName) {
		IDataProvider dataProvider = getProvider(providerName);
		return Integer.valueOf(dataProvider.getProperty("resultSetCacheMaxObjects"));
	}

	@Override
	public long getMaxRetainedSize(String providerName) {
		IDataProvider dataProvider = getProvider(providerName);
		return Long.valueOf(dataProvider.getProperty("resultSetCacheMaxRetainedSize"));
	}

}

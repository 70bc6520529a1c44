/*
 * Declares the services the query layer reaches through one object. Its lifecycle starts with
 * initialize, which takes configuration properties, and ends with terminate. It also exposes temp
 * and data directory paths and the provider, connection pool, physical model, data repository and
 * waypoint managers. Further members create or load a model from a concept inventory, create
 * sessions, fetch binary data and format values.
 */
package com.ibm.cognos.aurora.api.query;

import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.model.IDataSource;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModelFactory;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.pmta_bridge.IPMTABridge;
import com.ibm.cognos.aurora.api.query.data.IResultset;
import com.ibm.cognos.aurora.api.query.provider.IProviderManager;
import com.ibm.cognos.aurora.api.query.provider.connection.IConnectionPoolManager;
import com.ibm.cognos.aurora.api.query.queryspec.IQuerySpecification;
import com.ibm.cognos.aurora.api.query.queryspec.QuerySpecNodeFactory;
import com.ibm.cognos.aurora.api.smd.kb.IConceptInventory;
import com.ibm.cognos.aurora.api.storage.data.ILocalDataRepository;
import com.ibm.cognos.aurora.api.storage.waypoint.IWaypointStorageManager;

import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

/* Provides access to the Logical Storage for query-related classes.
 */
public interface IQueryLogicalStorage
{
	void initialize(final Properties props);
	
	void terminate();

	Properties getConfigurationProperties();
	
	String getTempDirPath();
	
	String getDataDirPath();
	
	IProviderManager getProviderManager();
	
	IConnectionPoolManager getConnectionPoolManager();
	
	/**
	 * query returns an array of result sets directly, while queryAsync takes a callback and
	 * returns an IAsyncQuery handle instead.
	 */
	IResultset[] query(final IQuerySpecification qSpec, final ISession session);
	
	IAsyncQuery queryAsync(final IQuerySpecification qSpec, final ISession session, IAsyncQueryCallback callback);
	
	QuerySpecNodeFactory createQuerySpecNodeFactory();

	IAssociativeModel createModel(final IConceptInventory source);

	/**
	 * Unlike createModel, loadModel needs a GUID and may throw IOException.
	 */
	IAssociativeModel loadModel(final IConceptInventory source, final String cGuid) throws IOException;

	ILocalDataRepository getLocalDataRepository();

	IWaypointStorageManager getWaypointStorageManager();

	IPhysicalModelFactory getPhysicalModelFactory();

	boolean isPMTABridgeAvailable();

	IPMTABridge getPMTABridge();

	ISession createSession();

	ISession createSession(Locale locale, Locale dataLocale);
	
	/**
	 * Binary data is fetched by reference, within a given data source and session.
	 */
	byte[] retrieveBinaryData(final String reference, final IDataSource dataSource, final ISession session);

	String formatValue(final IValue value);
}

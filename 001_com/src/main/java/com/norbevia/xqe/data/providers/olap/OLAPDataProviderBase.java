package com.norbevia.xqe.data.providers.olap;

import com.norbevia.xqe.data.providers.DataProviderBase;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionSelector;

import java.util.Properties;

/**
 * Default implementation for the {@link IOLAPDataProvider}
 */
public abstract class OLAPDataProviderBase extends DataProviderBase implements
		IOLAPDataProvider {

	
	/**
	 * The connection selector used by this provider.
	 * For non-pooled providers, a {@link DefaultConnectionSelector}.
	 */
	protected final IConnectionSelector selector;

	/**
	 * Constructor for non-pooled providers
	 * @param instanceName
	 * @param properties
	 */
	public OLAPDataProviderBase(String instanceName,
			Properties properties) {
		// Non-pooled providers always get a fresh DefaultConnectionSelector, so each instance has
		// its own selector.
		super(instanceName, properties);
		//For non-pooled providers, use the default connection selector
		selector = new DefaultConnectionSelector();
	}
	/**
	 * Constructor for pooled providers
	 * @param instanceName
	 * @param properties
	 * @param connectionSelector
	 */
	public OLAPDataProviderBase(String instanceName,
			Properties properties, IConnectionSelector connectionSelector) {
		super(instanceName, properties);
		// Pooled providers share the selector handed in; it may be null, since nothing here checks
		// it.
		selector = connectionSelector;
	}

	@Override
	public IConnectionSelector getConnectionSelector(String providerType, 
			Object securityContext) {
		//The same selector is returned regardless of the arguments
		return selector;
	}

	/**
	 * Subclasses override this to supply a context; the base returns null for every parameter set.
	 */
	@Override
	public Object getSecurityContext(ConnectionParameters params) {
		//No security context by default
		return null;
	}

	@Override
	public Object getCubeUniqueId(ConnectionParameters params,
			MDXQueryArguments args) {
		//No cubeUniqueId by default
		return null;
	}
}

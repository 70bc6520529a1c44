/*
 * Holds provider definitions keyed by name in a concurrent map. Each definition keeps a class name
 * and properties and builds its IDataProvider lazily on the first getDataProvider call: by
 * reflection, then initialize with the storage and properties. Registering a name twice throws.
 * Deregistering removes the definition and disposes its instance. dispose runs its work only once,
 * disposing every definition and clearing the map.
 */
package com.ibm.cognos.aurora.qls.query.provider;

import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.query.provider.IDataProvider;
import com.ibm.cognos.aurora.api.query.provider.IProviderManager;
import com.ibm.cognos.aurora.api.query.provider.NoSuchProviderException;
import com.ibm.cognos.aurora.api.query.provider.ProviderAlreadyRegisteredException;
import com.ibm.cognos.aurora.api.query.provider.ProviderInitializationException;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ProviderManager - registers data providers by name and creates their instances on first use
 */
public class ProviderManager implements IProviderManager {

	private final IQueryLogicalStorage mQLS;

	private final ConcurrentHashMap<String, ProviderDefinition> mProviderDefs = new ConcurrentHashMap<String, ProviderDefinition>();

	private final AtomicBoolean mDisposed = new AtomicBoolean(false);

	private final static ILogger logger = LoggerManager.getLogger("ATHENA.core.qls");

	public ProviderManager(final IQueryLogicalStorage qls) {
		mQLS = qls;
	}

	@Override
	public void registerDataProvider(final String providerName, final String providerClazzname, final Properties props) {
		if (logger.isInfoEnabled()) {
			logger.info(
					String.format("Registering data provider name='%s', class=%s", providerName, providerClazzname),
					getClass().getName() + "::registerDataProvider()");
		}
		ProviderDefinition providerDef = new ProviderDefinition(providerName, providerClazzname, props);
		// putIfAbsent makes check-and-insert atomic, so of two concurrent registrations of one
		// name exactly one wins; the other definition is dropped and its caller gets
		// ProviderAlreadyRegisteredException.
		if (null != mProviderDefs.putIfAbsent(providerName, providerDef)) {
			logger.error("Data provider was already registered: " + providerName,
					getClass().getName() + "::registerDataProvider()");
			throw new ProviderAlreadyRegisteredException(providerName);
		}
	}

	public void deregisterDataProvider(final String providerName) {
		// Removing first hides the name from new lookups before its instance is disposed; an
		// unknown name raises NoSuchProviderException.
		ProviderDefinition providerDef = mProviderDefs.remove(providerName);
		if (null != providerDef) {
			providerDef.dispose();
		} else {
			throw new NoSuchProviderException(providerName);
		}
	}

	@Override
	public IDataProvider getDataProvider(final String providerName) {
		ProviderDefinition providerDef = mProviderDefs.get(providerName);
		if (null == providerDef) {
			throw new NoSuchProviderException(providerName);
		}
		// getOrCreateProvider is synchronized, so concurrent first calls build one instance; a
		// failed build leaves no instance, so the next call tries again.
		return providerDef.getOrCreateProvider();
	}

	@Override
	public void dispose() {
		// compareAndSet lets only the first call do the work, and later or concurrent calls return
		// at once; a failure in one definition is logged so the rest are still disposed.
		if (mDisposed.compareAndSet(false, true)) {
			for (final ProviderDefinition def : mProviderDefs.values()) {
				try {
					def.dispose();
				} catch (Throwable ex) {
					logger.error(ex.getLocalizedMessage(), getClass().getName() + "::dispose()", ex);
				}
			}
			mProviderDefs.clear();
		}
	}

	private final class ProviderDefinition {

		final String mProviderName;
		final String mProviderClazzName;
		final Properties mProps;

		/**
		 * Set only after initialize has succeeded, so callers never receive a provider that failed
		 * initialization.
		 */
		volatile IDataProvider mInstance = null;

		ProviderDefinition(final String providerName, String providerClazzName, Properties props) {
			mProviderName = providerName;
			mProviderClazzName = providerClazzName;
			mProps = props;
		}

		synchronized IDataProvider getOrCreateProvider() {
			if (null != mInstance) {
				return mInstance;
			}
			if (logger.isInfoEnabled()) {
				logger.info(String.format("Initialize data provider name='%s', class=%s", mProviderName,
						mProviderClazzName), getClass().getName() + "::getOrCreateProvider()");
			}

			try {
				Class<?> clazz = Class.forName(mProviderClazzName);
				// newInstance needs an accessible no-argument constructor; any Exception from
				// loading, casting, constructing or initialize is logged and rethrown as
				// ProviderInitializationException.
				IDataProvider newInstance = (IDataProvider) clazz.newInstance();
				newInstance.initialize(mQLS, mProps);
				mInstance = newInstance; // volatile write guarantees order
				return newInstance;
			} catch (Exception ex) {
				mInstance = null; // reset instance
				logger.error(ex.getLocalizedMessage(), getClass().getName() + "::getOrCreateProvider()", ex);
				throw new ProviderInitializationException(mProviderName, ex);
			}
		}

		synchronized void dispose() {
			// Only an instance that was actually created is disposed; a definition whose provider
			// was never requested does nothing here.
			if (null != mInstance) {
				mInstance.dispose();
			}
		}
	}

}

/*
 * Holds registered connection pools and calls cleanup on each from a daemon timer every five
 * seconds, with the first run five seconds after construction. shutdown cancels the timer, shuts
 * down each pool still registered with a warning, and empties the queue. An exception from one
 * pool is logged so the other pools are still handled.
 */
package com.ibm.cognos.aurora.qls.query.provider.connection;

import com.ibm.cognos.aurora.api.query.provider.connection.IConnectionPoolManager;
import com.ibm.cognos.aurora.api.query.provider.connection.IProviderConnectionPool;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * ConnectionPoolManager - keeps track of registered connection pools and runs their periodic cleanup
 */
public class ConnectionPoolManager implements IConnectionPoolManager {

	// Check pools every 5 seconds
	private final static long MAINTENANCE_PERIOD = 5 * 1000L;

	/**
	 * The concurrent queue lets the timer thread iterate while other threads register or
	 * unregister; iteration is weakly consistent, so a pool added during a run may or may not be
	 * cleaned in that run.
	 */
	private final ConcurrentLinkedQueue<IProviderConnectionPool> mRegisteredPools = new ConcurrentLinkedQueue<IProviderConnectionPool>();
	/**
	 * A daemon timer does not keep the JVM alive, and once cancelled a Timer cannot be scheduled
	 * again, so no maintenance runs after shutdown.
	 */
	private Timer mTimer = new Timer("ConnectionPoolTimer", true);

	private final static ILogger logger = LoggerManager.getLogger("ATHENA.core.qls.connection.pool");

	public ConnectionPoolManager() {
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runMaintenance();
			}
		}, MAINTENANCE_PERIOD, MAINTENANCE_PERIOD);
	}

	private void runMaintenance() {
		for (final IProviderConnectionPool pool : mRegisteredPools) {
			try {
				pool.cleanup();
			} catch (Throwable ex) {
				logger.error(ex.getLocalizedMessage(), getClass().getName() + "::runMaintenance()", ex);
			}
		}
	}

	public void registerPool(IProviderConnectionPool pool) {
		if (logger.isInfoEnabled()) {
			String msg = String.format("Registered Connection Pool (%s)", pool.toString());
			logger.info(msg, getClass().getName() + "::registerPool()");
		}
		mRegisteredPools.add(pool);
	}

	public void unregisterPool(IProviderConnectionPool pool) {
		if (logger.isInfoEnabled()) {
			String msg = String.format("Unregistered Connection Pool (%s)", pool.toString());
			logger.info(msg, getClass().getName() + "::unregisterPool()");
		}
		// remove drops only one entry equal to the pool, so a pool registered twice stays in the
		// queue and keeps getting cleanup.
		mRegisteredPools.remove(pool);
	}

	@Override
	public void shutdown() {
		if (logger.isInfoEnabled()) {
			logger.info("Shutting down Connection Pool Manager", getClass().getName() + "::shutdown()");
		}
		mTimer.cancel();
		for (final IProviderConnectionPool pool : mRegisteredPools) {
			if (logger.isWarnEnabled()) {
				String msg = String.format("Connection Pool (%s) was not unregistered and will be shutdown",
						pool.toString());
				logger.warn(msg, getClass().getName() + "::shutdown()");
			}
			try {
				pool.shutdown();
			} catch (Throwable ex) {
				logger.error(ex.getLocalizedMessage(), getClass().getName() + "::shutdown()", ex);
			}
		}
		mRegisteredPools.clear();
	}

}

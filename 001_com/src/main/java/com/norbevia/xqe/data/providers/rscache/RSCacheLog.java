/*
 * Supplies five named loggers for the result set cache: provider, pool, data, and cell and tuple
 * channels under data. Each logger is a final field of one instance held by a SingletonHelper.
 * Every static getter fetches that instance and returns one field, so callers never construct or
 * keep an RSCacheLog.
 */
package com.norbevia.xqe.data.providers.rscache;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.SingletonHelper;

public final class RSCacheLog {

	private static final SingletonHelper<RSCacheLog> SINGLETON_HELPER = new SingletonHelper<RSCacheLog>() {

		@Override
		protected RSCacheLog newInstance() {
			return new RSCacheLog();
		}

		// No cleanup is done on release or extra setup on initialize, because the fields need
		// nothing beyond construction.
		@Override
		protected void releaseImpl(RSCacheLog theInstance) {
		}

		@Override
		protected void initializeImpl(RSCacheLog theInstance) {
		}
	};

	public static XQELogger getProviderLogger() {
		return SINGLETON_HELPER.getInstance().mProviderLogger;
	}

	public static XQELogger getPoolLogger() {
		return SINGLETON_HELPER.getInstance().mPoolLogger;
	}

	public static XQELogger getDataLogger() {
		return SINGLETON_HELPER.getInstance().mDataLogger;
	}

	public static XQELogger getTupleDataLogger() {
		return SINGLETON_HELPER.getInstance().mTupleDataLogger;
	}

	public static XQELogger getCellDataLogger() {
		return SINGLETON_HELPER.getInstance().mCellDataLogger;
	}

	/**
	 * The provider logger is requested with INFO, while the pool, data, cell and tuple loggers use
	 * TRACE.
	 */
	private final XQELogger mProviderLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
			"ResultSetCache.Provider", LogLevel.INFO);

	private final XQELogger mPoolLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
			"ResultSetCache.Pool", LogLevel.TRACE);

	private final XQELogger mDataLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
			"ResultSetCache.Data", LogLevel.TRACE);
	
	private final XQELogger mCellDataLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
			"ResultSetCache.Data.Cells", LogLevel.TRACE);

	private final XQELogger mTupleDataLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
			"ResultSetCache.Data.Tuples", LogLevel.TRACE);

	/**
	 * The private constructor leaves the helper's newInstance as the only way to create the
	 * instance.
	 */
	private RSCacheLog() {
	}
}

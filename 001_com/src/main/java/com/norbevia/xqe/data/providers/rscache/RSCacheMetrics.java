/*
 * Exposes seven usage indicators for the result set cache, all simple indicators in the
 * RESULT_SET_CACHE category. They form hit and miss pairs at three levels (query, tuple and cell)
 * plus a count of cache holes. Each indicator is fetched once by name from UsageTrackingService
 * when the single instance is built. The static getters reach that instance through a
 * SingletonHelper, so every caller updates the same indicator objects.
 */
package com.norbevia.xqe.data.providers.rscache;

import com.norbevia.xqe.util.SingletonHelper;
import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqe.util.usage.indicators.IUsageIndicator;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorCategory;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorType;

public final class RSCacheMetrics {
	/**
	 * The helper's release and initialize hooks are empty, so releasing this singleton does
	 * nothing to the indicators themselves.
	 */
	private static final SingletonHelper<RSCacheMetrics> SINGLETON_HELPER = new SingletonHelper<RSCacheMetrics>() {
		@Override
		protected RSCacheMetrics newInstance() {
			return new RSCacheMetrics();
		}

		@Override
		protected void releaseImpl(RSCacheMetrics theInstance) {
		}

		@Override
		protected void initializeImpl(RSCacheMetrics theInstance) {
		}
	};

	/**
	 * Query-level hit and miss counters, paired with the tuple and cell pairs below.
	 */
	public static IUsageIndicator getQueryHitCount() {
		return SINGLETON_HELPER.getInstance().mQueryHitCount;
	}

	public static IUsageIndicator getQueryMissCount() {
		return SINGLETON_HELPER.getInstance().mQueryMissCount;
	}

	/**
	 * A hole is counted separately from misses; its name matches the position-based
	 * IncompleteCacheException in this package.
	 */
	public static IUsageIndicator getCacheHoleCount() {
		return SINGLETON_HELPER.getInstance().mCacheHoleCount;
	}

	public static IUsageIndicator getTupleHitCount() {
		return SINGLETON_HELPER.getInstance().mTupleHitCount;
	}

	public static IUsageIndicator getTupleMissCount() {
		return SINGLETON_HELPER.getInstance().mTupleMissCount;
	}

	public static IUsageIndicator getCellHitCount() {
		return SINGLETON_HELPER.getInstance().mCellHitCount;
	}
	
	public static IUsageIndicator getCellMissCount() {
		return SINGLETON_HELPER.getInstance().mCellMissCount;
	}

	/**
	 * The string passed here is the indicator's name in the tracking service, so renaming it
	 * changes what reports show.
	 */
	private final IUsageIndicator mQueryHitCount = UsageTrackingService
			.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.RESULT_SET_CACHE, "queryHitCount");

	private final IUsageIndicator mQueryMissCount = UsageTrackingService.getIndicator(
			UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.RESULT_SET_CACHE, "queryMissCount");

	private final IUsageIndicator mCacheHoleCount = UsageTrackingService.getIndicator(
			UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.RESULT_SET_CACHE, "cacheHoleCount");

	private final IUsageIndicator mTupleHitCount = UsageTrackingService.getIndicator(
			UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.RESULT_SET_CACHE, "tupleHitCount");

	private final IUsageIndicator mTupleMissCount = UsageTrackingService.getIndicator(
			UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.RESULT_SET_CACHE, "tupleMissCount");

	private final IUsageIndicator mCellHitCount = UsageTrackingService.getIndicator(
			UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.RESULT_SET_CACHE, "cellHitCount");

	private final IUsageIndicator mCellMissCount = UsageTrackingService.getIndicator(
			UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.RESULT_SET_CACHE, "cellMissCount");

	/**
	 * The private constructor keeps the field initializers running only when the helper creates
	 * the instance.
	 */
	private RSCacheMetrics() {
	}
}

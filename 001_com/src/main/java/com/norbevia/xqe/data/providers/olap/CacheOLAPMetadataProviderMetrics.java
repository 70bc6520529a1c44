/*
 * Collects timing samples for cache hits, misses and uncached lookups, kept separately per record
 * type in one lazily created shared instance. Each add method first passes the sample to every
 * registered listener. It then creates a zeroed Stats entry if the type has none yet, and adds the
 * time to that entry's total and one to its count. Stats derives average times from these totals
 * and can print them.
 */
package com.norbevia.xqe.data.providers.olap;

import com.norbevia.xqe.metadata.record.RecordType;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CacheOLAPMetadataProviderMetrics {

	private CacheOLAPMetadataProviderMetrics() {
	}

	private static CacheOLAPMetadataProviderMetrics instance;

	/**
	 * The first call creates the instance, and every later call returns that same object.
	 */
	public static CacheOLAPMetadataProviderMetrics getInstance() {
		if (instance == null) {
			instance = new CacheOLAPMetadataProviderMetrics();
		}
		return instance;
	}
	
	class Stats {
		long missCount = 0;
		long missTime = 0;
		long hitCount = 0;
		long hitTime = 0;
		long notCachedCount = 0;
		long notCachedTime = 0;
		
		/**
		 * Returns 0.0 while no misses are recorded, which avoids dividing by zero; for example, a
		 * missTime of 30 over a missCount of 4 gives 7.5.
		 */
		public double getAverageMissTime() {
			double answer = 0.0;
			if (missCount != 0) {
				answer = ((double) missTime) / missCount;
			}
			return answer;
		}

		public double getAverageHitTime() {
			double answer = 0.0;
			if (hitCount != 0) {
				answer = ((double) hitTime) / hitCount;
			}
			return answer;
		}
		
		public double getAverageNotCachedTime() {
			double answer = 0.0;
			if (notCachedCount != 0) {
				answer = ((double) notCachedTime) / notCachedCount;
			}
			return answer;
		}
		
		public void write(PrintStream out) {
			// Writes one line with no trailing newline, and %5G pads each average to at least five
			// characters.
			out.printf("Hits: %d/%5G ms (avg) Miss: %d/%5G ms (avg) Not Cached: %d/%5G ms (avg)", hitCount, getAverageHitTime(), missCount, getAverageMissTime(), notCachedCount, getAverageNotCachedTime());
		}
	}
	
	public interface StatsListener {
		void addMissTime(RecordType type, long time);
		
		void addHitTime(RecordType type, long time);
		
		void addNotCacheTime(RecordType type, long time);
	}
	
	/**
	 * A type only gets an entry once its first sample arrives.
	 */
	Map<RecordType, Stats> stats = new HashMap<RecordType, Stats>();
	
	List<StatsListener> listeners = new ArrayList<CacheOLAPMetadataProviderMetrics.StatsListener>();
	
	public void registerListener(StatsListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(StatsListener listener) {
		listeners.remove(listener);
	}

	public void addMissTime(RecordType type, long time) {
		// Listeners receive the raw sample before the totals here change.
		for (StatsListener listener : listeners) {
			listener.addMissTime(type, time);
		}
		if (!stats.containsKey(type)) {
			stats.put(type, new Stats());
		}
		Stats stat = stats.get(type);
		stat.missTime += time;
		stat.missCount += 1;
	}
	
	public void addHitTime(RecordType type, long time) {
		for (StatsListener listener : listeners) {
			listener.addHitTime(type, time);
		}
		if (!stats.containsKey(type)) {
			stats.put(type, new Stats());
		}
		Stats stat = stats.get(type);
		stat.hitTime += time;
		stat.hitCount += 1;
	}

	public void addNotCachedTime(RecordType type, long time) {
		for (StatsListener listener : listeners) {
			// The listener method is named addNotCacheTime, without the "d".
			listener.addNotCacheTime(type, time);
		}
		if (!stats.containsKey(type)) {
			stats.put(type, new Stats());
		}
		Stats stat = stats.get(type);
		stat.notCachedTime += time;
		stat.notCachedCount += 1;
	}
}

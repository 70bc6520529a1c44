package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.aggregate.DataCacheAggregateDefinition;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.Cubelet;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.CubeletMonitor;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.CubeletStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.IOrdinalValueStorage;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.ConfigurationValues;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Monitors cubelets created in the data cache and notifies the
 * AggregateCubeletStorage of aggregate definitions built from cubelets that
 * cover full level slices with additive measures.
 */
public class DataCacheCubeletMonitor implements CubeletMonitor {

	public static final int DEFAULT_MAX_DATACACHE_AGGREGATE_DEFINITIONS = 0;
	private final AggregateCubeletStorage aggregateCache;
	private final CubeletStorage dataCache;
	private final int maxAggregateCount;
	private final AtomicInteger fullSliceCounter = new AtomicInteger(0);
	private final AtomicInteger cubeletsInspected = new AtomicInteger(0);

	/**
	 * Use the configured maximum number of DataCache aggregates.
	 * 
	 * @param theAggregateCache
	 *            the AggregateCubeletStorage to notify of new aggregate
	 *            definitions
	 * @param theDataCache
	 *            the DataCache storage instance
	 */
	public DataCacheCubeletMonitor(AggregateCubeletStorage theAggregateCache, CubeletStorage theDataCache) {
		// The configured default of 0 disables data cache aggregates entirely.
		this(theAggregateCache, theDataCache, ConfigurationValues.getInt("MaxDataCacheAggregateDefinitions",
				DEFAULT_MAX_DATACACHE_AGGREGATE_DEFINITIONS));
	}

	/**
	 * 
	 * @param theAggregateCache
	 *            the AggregateCubeletStorage to notify of new aggregate
	 *            definitions
	 * @param theDataCache
	 *            the DataCache storage instance
	 * @param theMaxDataCacheAggregates
	 *            user set maximum number of DataCache aggregates allowed
	 */
	public DataCacheCubeletMonitor(AggregateCubeletStorage theAggregateCache, CubeletStorage theDataCache,
			int theMaxDataCacheAggregates) {
		this.aggregateCache = theAggregateCache;
		this.dataCache = theDataCache;
		// The user maximum is counted on top of the definitions already present, so 5 extra with
		// 12 existing gives a limit of 12 + 5 = 17.
		if (theMaxDataCacheAggregates > 0) {
			/*
			 * Add the current aggregate definitions to the user max specified
			 * to get the overall max allowed.
			 */
			this.maxAggregateCount = theMaxDataCacheAggregates
					+ this.aggregateCache.getAllAggregateDefinitions(false).size();
		} else {
			// A limit of 0 makes the check in creationSuccessful always fail, so no definitions
			// are ever added.
			this.maxAggregateCount = 0;
		}
	}

	@Override
	public void creationProgress(Cubelet cubelet, long tupleCount, IOrdinalValueStorage valuesStorage) {
		/**
		 * We are not interested in progress until a cubelet has been
		 * completely created.
		 */
	}

	/**
	 * Return -1 so that no progress notifications are requested.
	 */
	@Override
	public long getCreationNotificationInterval() {
		return -1;
	}

	@Override
	public void creationFailed(ISet set, Cubelet cubelet) {
		// No action required at this time.
	}

	/**
	 * The creation of a cubelet has been completed. If the cubelet covers only
	 * full level slices with at least one additive measure, an aggregate
	 * definition for it is passed to the aggregate cache.
	 * 
	 * @param cubeletSet
	 *            The set used to create the cubelet
	 * @param cubelet
	 *            The new cubelet
	 */
	@Override
	public void creationSuccessful(ISet cubeletSet, Cubelet cubelet) {
		cubeletsInspected.incrementAndGet();
		// Only adds a definition while the available count is below the limit. The check and the
		// add are separate steps, so concurrent completions can go past the limit.
		if (this.maxAggregateCount > this.aggregateCache.getAvailableAggregateDefinitions(true).size()) {
			List<IMember> measures = new ArrayList<IMember>();
			List<ILevel> levels = new ArrayList<ILevel>();
			if (onlyFullSlicesWithAdditiveMeasures(cubeletSet, measures, levels)) {
				String aggregateName = generateAggregateName(levels);
				// Set the hint to retrieve it easier if the aggregate updater
				// needs it
				cubelet.setHint(aggregateName);
				IMember[] measuresArray = measures.toArray(new IMember[measures.size()]);
				DataCacheAggregateDefinition aggregateDef = new DataCacheAggregateDefinition(aggregateName, levels,
						measuresArray, cubelet.getNumValues(), cubelet.getBaseIncrementId(), this.dataCache);
				this.aggregateCache.notifyAggregateDefinitionLoaded(aggregateDef);
				if (ROLAPLog.isOn("ROLAPCubes.AggregateCache", LogLevel.INFO)) {
					ROLAPLog.log("ROLAPCubes.AggregateCache", String.format("DataCache aggregate definition added %s "
							+ "containing %,d cells using %,d bytes.  " + "Aggregate cache now has %,d aggregates, and "
							+ "%,d data cache cubelets have been inspected.", aggregateDef.getName(),
							cubelet.getNumValues(), cubelet.getMemoryUsage(), this.aggregateCache
									.getAvailableAggregateDefinitions(true).size(), this.cubeletsInspected.get()));
				}
			}
		}
	}

	private String generateAggregateName(List<ILevel> levels) {
		StringBuilder sb = new StringBuilder("DataCache_");
		boolean needComma = false;
		for (ILevel l : levels) {
			// Levels at index 0 with cardinality 1 (a single top member) are left out of the name.
			// They are still kept in the level list.
			if (l.getIndex() > 0 || l.getCardinality() > 1) {
				if (needComma) {
					sb.append(',');
				}
				sb.append(UniqueNameGenerator.createUniqueName(l.getName()));
				needComma = true;
			}
		}
		sb.append('_');
		// Add the counter to minimize any chance of collisions
		sb.append(fullSliceCounter.incrementAndGet());

		return sb.toString();
	}

	/**
	 * Checks whether the set consists only of full level slices and contains
	 * at least one additive measure, collecting its measures and levels.
	 * 
	 * @param set
	 *            The set used to create the cubelet
	 * @param measures
	 *            receives the measures of the set
	 * @param levels
	 *            receives the levels of the non-measure hierarchies
	 * @return true if all of the levels in the set are fully included, false if
	 *         not.
	 */
	private boolean onlyFullSlicesWithAdditiveMeasures(ISet set, List<IMember> measures, List<ILevel> levels) {
		IHierarchy setHierarchies[] = set.getHierarchies();

		// Assumes the set is the interpreter Set implementation; any other ISet throws a
		// ClassCastException. Each hierarchy's member array must be non-empty because element 0 is
		// read.
		IMember[][] members = ((Set) set).getMembers(setHierarchies);
		for (IMember[] hierMembers : members) {
			if (hierMembers[0].getDimension().isMeasuresDimension()) {
				boolean foundAdditiveMeasure = false;
				for (IMember measure : hierMembers) {
					measures.add(measure);
					// One additive measure is enough; non-additive measures are still collected
					// alongside it.
					if (AggregateCalculationEngine.canRollupMeasure(measure)) {
						foundAdditiveMeasure = true;
					}
				}
				if (foundAdditiveMeasure == false) {
					/*
					 * Don't consider sets that do not contain any additive
					 * measures
					 */
					return false;
				}
			} else {
				// Validate each member of the axis is complete at this level
				ILevel level = hierMembers[0].getLevel();
				// A slice is full only when the member count equals the level cardinality, for
				// example 12 members of a 12-member level. Mixed levels or duplicates are caught
				// in the second pass.
				if (level.getCardinality() != hierMembers.length) {
					return false;
				}
				// For parent child hierarchies only the top level is accepted.
				if (level.getHierarchy().isParentChild()) {
					// For parent-child hierarchies only the top level is accepted, even when the
					// slice is full.
					if (level.getIndex() != 0)
						return false;
				}
			}
		}

		// Record the information about the full slice
		for (IMember[] hierMembers : members) {
			// The second pass runs only after every hierarchy passed the first checks. Measures
			// and levels may already be partly filled when this returns false, so callers must
			// ignore them then.
			if (!hierMembers[0].getDimension().isMeasuresDimension()) {
				java.util.Set<IMember> memberSet = new HashSet<IMember>(hierMembers.length);
				ILevel level = hierMembers[0].getLevel();
				for (IMember member : hierMembers) {
					if (!member.getLevel().equals(level)) {
						// A count that matches the cardinality but uses members from other levels,
						// or repeats a member, is not a full slice.
						return false;
					} else if (!memberSet.add(member)) {
						// Duplicate, get out
						return false;
					}
				}
				levels.add(level);
			}
		}
		return true;
	}

}

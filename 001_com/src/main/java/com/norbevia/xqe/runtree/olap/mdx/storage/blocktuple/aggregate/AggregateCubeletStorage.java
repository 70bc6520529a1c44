package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate;

import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.aggregate.DataCacheAggregateDefinition;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.Cubelet;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.UpdateableCubelet;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.UpdateableCubeletStorage;
import com.norbevia.xqe.trace.LogLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * AggregateCubeletStorage holds aggregate information - possible aggregate aggregate definitions,
 * available aggregate definitions, as well as extending UpdatableCubeletStorage to add transaction style
 * updating to the tuples storage.
 *
 */
public class AggregateCubeletStorage extends UpdateableCubeletStorage {

	/**
	 * Converts the configured size, given in megabytes, to bytes. For example, 100 MB becomes
	 * 104,857,600 bytes.
	 */
	private static final long BYTES_PER_MEG = 1L * 1024L * 1024L;
	
	//List of all possible aggregate definitions
	private List<AggregateDefinition> possibleAggregateDefinitions = null;
	//Thread safe loaded aggregate definitions
	private AtomicReference<List<AggregateDefinition>> loadedAggregateDefinitions = null;
	
	/**
	 * Constructs a new instance of AggregateCubeletStorage
	 * @param cube The cube that this AggregateCubeletStorage is for.
	 * @param aggregateDefinitions The defined aggregate definitions for this instance
	 * @return
	 */
	public static AggregateCubeletStorage createInstance(ROLAPCube cube, List<AggregateDefinition> aggregateDefinitions){
		AggregateCubeletStorage aggregateCubeletStorage = new AggregateCubeletStorage(cube, aggregateDefinitions);
		//Set the max storage size for the AggregateCubeletStorage
		int maxAggregateCacheSize = cube.getConfigMaxAggregateCacheSize();
		// The int config value in megabytes goes through the setMaxSize override below, which also
		// updates the monitor's byte limit.
		aggregateCubeletStorage.setMaxSize(maxAggregateCacheSize);
		return aggregateCubeletStorage;
	}
		
	public AggregateCubeletStorage(Cube inputCube, List<AggregateDefinition> theAggregateDefinitions) {
		
		super(inputCube);
		//We will do our own maintenance based on number of aggregate definitions
		this.setMaintainceOnAdd(false);
		possibleAggregateDefinitions = theAggregateDefinitions;
		loadedAggregateDefinitions = new AtomicReference<List<AggregateDefinition>>(new ArrayList<AggregateDefinition>());
		AggregateCubeletMonitor monitor = new AggregateCubeletMonitor();
		//The monitor is used to enforce maximum storage size
		monitor.setMaxSize(this.getMaxSize() * BYTES_PER_MEG);
		this.setCubeletMonitor(monitor);
	}	
	
	/**
	 * Gets the defined aggregate definitions, optionally together with the loaded data cache
	 * aggregate definitions.
	 * @return
	 */
	public final List<AggregateDefinition> getAllAggregateDefinitions(boolean includeDataCacheAggregates) {
		List<AggregateDefinition> aggregates = possibleAggregateDefinitions;
		
		List<AggregateDefinition> allLoadedAggregates = this.getAvailableAggregateDefinitions(true);
		// When data cache entries are added, the list is copied, so the shared list of possible
		// definitions is never changed. Otherwise the shared list itself, possibly null, is
		// returned.
		if (includeDataCacheAggregates && allLoadedAggregates.size() > 0 ) {
			if (aggregates == null) {
				aggregates = new ArrayList<AggregateDefinition>();	
			}
			List<AggregateDefinition> aggregatesWithDCEntries = new ArrayList<AggregateDefinition>(aggregates);
			for (AggregateDefinition def : allLoadedAggregates) {
				if (def instanceof DataCacheAggregateDefinition) {
					aggregatesWithDCEntries.add(def);
				}
			}
			aggregates = aggregatesWithDCEntries;
		}
		
		return aggregates;
	}
	
	/**
	 * Always use this method rather than the individual variables.  When unloading aggregates, a best effort
	 * is made to maintain consistency between the 2 lists.
	 * @return
	 */
	public final List<AggregateDefinition> getAvailableAggregateDefinitions(boolean includeDataCacheAggregates) {
		List<AggregateDefinition> aggregates = loadedAggregateDefinitions.get();
		// When data cache entries are included, the shared list itself is returned. Callers must
		// not change it, because writers replace the list whole rather than editing it.
		if (aggregates != null && !includeDataCacheAggregates && aggregates.size() > 0) {
			List<AggregateDefinition> aggregatesWithoutDCEntries = new ArrayList<AggregateDefinition>();
			for (AggregateDefinition def : aggregates) {
				if (!(def instanceof DataCacheAggregateDefinition)) {
					aggregatesWithoutDCEntries.add(def);
				}
			}
			aggregates = aggregatesWithoutDCEntries;
		}
		
		return aggregates;		
	}
	
	/**
	 * Adds this individual aggregate definitions to the list of loaded available aggregate definitions.  This is
	 * done in a thread safe manner.
	 * @param aggregateDefinition
	 */
	public final void notifyAggregateDefinitionLoaded(AggregateDefinition aggregateDefinition) {
		List<AggregateDefinition> newDefinitions = new ArrayList<AggregateDefinition>();
		List<AggregateDefinition> oldDefinitions = null;
		// Copy-on-write with compareAndSet: if another thread changed the list meanwhile, the loop
		// rebuilds from the new snapshot, so no concurrent addition is lost. Duplicates are not
		// checked.
		do {
			newDefinitions.clear();
			oldDefinitions = loadedAggregateDefinitions.get();
			newDefinitions.addAll(oldDefinitions);
			newDefinitions.add(aggregateDefinition);
		} while (!(loadedAggregateDefinitions.compareAndSet(oldDefinitions, newDefinitions)));
	}	
	
	/**
	 * Creates a new UpdateableCubelet based on query results, using this storage's cubelet monitor.
	 * @param querySet the results for the Cubelet.
	 * @param tupleValues the tuple values to load into the Cubelet
	 * @param hint the hint identifying the Cubelet
	 * @return the new Cubelet
	 */
	@Override
	protected Cubelet createNewCubelet(ISet querySet, Iterator<TupleValue> tupleValues, String hint) {
		return new UpdateableCubelet(querySet, tupleValues, this.cubeletMonitor, hint);
    }
	
	/**
	 * Sets the maxStorageSize of this AggregateCubeletStorage.
	 */
	@Override
	public void setMaxSize(int storageSize) {
		super.setMaxSize(storageSize);
		//Also set the storage size on the cubelet monitor, so we can be alerted of overflows
		if (this.cubeletMonitor != null) {
			((AggregateCubeletMonitor) this.cubeletMonitor).setMaxSize(storageSize * BYTES_PER_MEG);
		}
	}
	
	/**
	 * Removes a cubelet and its associated aggregate from the AggregateCubeletStorage, updating
	 * the total thread aggregate size if a cubelet is removed.
	 * @param cubeletHint
	 */
	public void removeCubelet(final String cubeletHint){
		List<String> cubeletHints = new ArrayList<String>();
		cubeletHints.add(cubeletHint);
		removeCubelets(cubeletHints);
	}
	
	/**
	 * Remove cubelets whose hints are in a given collection from the cache.  Cubelets which
	 * match this hint will be removed from the cache.  The cubeletHints for cubelets which were not removed
	 * will be returned by this method.
	 * @param cubeletHints A List of strings, which each string representing the hint for a
	 *        cubelet to remove in the AggregateCacheStorage.
	 * @return A List of hints for cubelets which were not able to be removed.
	 */
	public List<String> removeCubelets(Collection<String> cubeletHints){
		Iterator<Cubelet> cubeletIterator = this.tupleStorage.getCache().iterator();
		// Hints still in this list at the end were not found. The loop stops early once every hint
		// has been matched.
		List<String> cubeletsNotFound = new ArrayList<String>(cubeletHints);

		//Iterate through the cubelets in the cache, look for matches, and operate on those.
		while (cubeletIterator.hasNext() && cubeletsNotFound.size() > 0){
			Cubelet c = cubeletIterator.next();
			
			//True if this cubelet is removed, or should be removed
			boolean shouldRemove = cubeletsNotFound.remove(c.getHint());
			if (shouldRemove) {
				cubeletIterator.remove();
				((AggregateCubeletMonitor) cubeletMonitor).decrementTotalBuiltCubeletSize(c.getMemoryUsage());
			}
		}
		
		return cubeletsNotFound;
	}
	
	public void removeDefinedAggregateDefinition(AggregateDefinition aggregateDefinition) {
		possibleAggregateDefinitions.remove(aggregateDefinition);
	}

	public void addDefinedAggregateDefinitions(List<AggregateDefinition> aggregateDefinitions) {
		possibleAggregateDefinitions.addAll(aggregateDefinitions);
	}
	
	public void removeLoadedAggregateDefinition(AggregateDefinition aggregateDefinition) {
		// This plain set is not a compare-and-set, so an addition made concurrently between the
		// get and the set can be lost.
		List<AggregateDefinition> oldLoadedAggregateDefinitions = loadedAggregateDefinitions.get();
		List<AggregateDefinition> newLoadedAggregateDefinitions = new ArrayList<AggregateDefinition>(oldLoadedAggregateDefinitions);
		newLoadedAggregateDefinitions.remove(aggregateDefinition);
		loadedAggregateDefinitions.set(newLoadedAggregateDefinitions);		
	}
	
	public boolean isAggregateLoaded(AggregateDefinition aggregateDefinition) {
		List<AggregateDefinition> aggregateDefinitions = loadedAggregateDefinitions.get();
		return aggregateDefinitions.contains(aggregateDefinition);
	}
	
	/**
	 * Will delete all dangling data cache aggregate definitions.  Other aggregate definitions are not
	 * maintained.
	 */
	@Override
	public void maintain(double pctOfCubeletsToForceEvict) {
		// The percentage argument is ignored; no cubelets are evicted here.
		this.maintainAggregateDefinitions();
	}
	
	//Will delete all dangling data cache aggregate definitions.  Other aggregate definitions are not
	//maintained.
	public Collection<AggregateDefinition> maintainAggregateDefinitions() {
		Collection<AggregateDefinition> invalidDefinitions = null;
		boolean newDefsSet = false;
		do {
			invalidDefinitions = new HashSet<AggregateDefinition>();
			List<AggregateDefinition> oldLoadedAggregateDefinitions = loadedAggregateDefinitions.get();
			List<AggregateDefinition> newLoadedAggregateDefinitions = new ArrayList<AggregateDefinition>();
			for (AggregateDefinition aggDef : oldLoadedAggregateDefinitions) {
				// A negative cubelet size means the storage no longer holds that cubelet, so
				// evictable definitions pointing to it are dangling.
				if (aggDef.canBeEvicted() && aggDef.getStorageLocation().getCubeletSize(aggDef.getName()) < 0) {
						invalidDefinitions.add(aggDef);
				} else {
					newLoadedAggregateDefinitions.add(aggDef);
				}
			}
			
			newDefsSet = false;
			if (invalidDefinitions.size() > 0) {
				// Swaps the lists only when something was dropped. If another thread changed the
				// list, the loop recomputes from a fresh snapshot.
				newDefsSet = loadedAggregateDefinitions.compareAndSet(oldLoadedAggregateDefinitions, newLoadedAggregateDefinitions);
			}
		} while (invalidDefinitions.size() > 0 && !newDefsSet);
		if (ROLAPLog.isOn("ROLAPCubes.AggregateCache", LogLevel.INFO) && invalidDefinitions.size() > 0 ) {
			ROLAPLog.log("ROLAPCubes.AggregateCache", String.format("Removed %d obsolete data cache aggregate definitions.  Current aggregate def total is %d.  Removed defs : %s",
					invalidDefinitions.size(), loadedAggregateDefinitions.get().size(), invalidDefinitions));
		}
		return invalidDefinitions;
	}
}

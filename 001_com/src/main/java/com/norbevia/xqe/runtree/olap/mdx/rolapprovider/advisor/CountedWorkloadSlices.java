package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CountedWorkloadSlices {
	private HashMap<String, Aggregate> aggregatesMap = new HashMap<String, Aggregate>();
	/**
	 * This string separates the level names in the map key, keeping adjacent names from running
	 * together.
	 */
	private final String stringKeySeparator = "$%IBM%$";
	
	/**
	 * Adds the aggregate, or increments the workload counters of the aggregate already
	 * stored for the same levels.
	 *
	 * @param aggregate
	 */
	public void addAggregate(Aggregate aggregate) {
		String key = generateKey(aggregate);
		if ( aggregatesMap.containsKey(key) ) {
			Aggregate myAggregate = aggregatesMap.get(key);
			// A duplicate is folded into the aggregate stored first; the incoming instance is not
			// kept.
			myAggregate.incrementWorkloadCounters(aggregate);
		} else {
			aggregatesMap.put(key, aggregate);
		}
	}
	
	private Aggregate testingOnlyGetAggregate(String key) {
		return aggregatesMap.get(key);
	}
	
	/**
	 * Returns the collected aggregates and clears the collection. This allows aggregates
	 * to be added to again, allowing this method to be called again.
	 * @return
	 */
	public List<Aggregate> getCollection() {
		// The values are copied before clear(), so the returned list survives the reset of the
		// map.
		List<Aggregate> copyToReturn = new ArrayList<Aggregate>(aggregatesMap.values());
		aggregatesMap.clear();

		return copyToReturn;
	}
	
	/**
	 * To be used by the trace code only. It is very desirable to know how big this
	 * collection is getting prior to emptying it. 
	 * 
	 * Warning: This method expects that this collection is in a single threaded environment. 
	 * 
	 * @return
	 */
	public int getCollectionSizeForTracing() {
		return aggregatesMap.size();
	}
	
	public int getUniqueSliceCount() {
		return aggregatesMap.size();
	}

	// The key is the aggregate's level names, each preceded by the separator.
	private String generateKey(Aggregate aggregate) {
		StringBuilder key = new StringBuilder();

		for (ROLAPMetaLevel level : aggregate.getLevels() ){
			key.append(stringKeySeparator);
			// A null level still adds a separator, so the number of levels and the position of the
			// null stay part of the key.
			if (null != level) {
				key.append(level.getName());
			} 
		}
		return key.toString();
	}

}

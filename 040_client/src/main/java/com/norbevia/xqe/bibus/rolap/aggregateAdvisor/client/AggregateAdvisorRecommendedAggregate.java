package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates the data for a recommended aggregate.<br>
 * 
 * Note: Only if the level properties LunTuple or LMemberTuple have been
 *       requested this will return more data for a level tuple.
 *       
 */
public class AggregateAdvisorRecommendedAggregate {
	private String name;
	private long size;
	/**
	 * Starts empty and is never replaced, so getLevels never returns null; addLevel appends in
	 * call order and keeps duplicates.
	 */
	private List<String> levels = new ArrayList<String>();
	private List<String> measures = new ArrayList<String>();

	/**
	 * @return the name of the aggregate as requested in the options
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param theName the name of the aggregate as requested in the options
	 */
	public void setName(String theName) {
		this.name = theName;
	}

	/**
	 * @return the estimated size in kilobytes after which this aggregate will 
	 *  fill the fact table
	 */
	public long getSize() {
		return size;
	}

	/**
	 * @param theSize the estimated size in kilobytes after which this 
	 *  aggregate will fill the fact table
	 */
	public void setSize(long theSize) {
		// No range check is made, so a zero or negative size is stored as given.
		this.size = theSize;
	}

	/**
	 * @return the list with the names of levels for dimensions and level
	 *         tuples for levels<br>
	 *         For level tuples the elements are always two elements separated 
	 *         by a dot:
	 *         &lt;dimension level name&gt;.&lt;level name&gt;
	 */
	public List<String> getLevels() {
		// Returns the live list, not a copy, so changes made by a caller show up in this
		// aggregate.
		return levels;
	}

	/**
	 * @param level the name of a level for a dimension or the level tuple
	 */
	public void addLevel(String level) {
		this.levels.add(level);
	}

	/**
	 * @return the list with the names of the model query items
	 */
	public List<String> getMeasures() {
		// Also the live list; an aggregate that never had addMeasure called returns an empty list,
		// not null.
		return measures;
	}

	/**
	 * @param measure the name of a recommended model query item
	 */
	public void addMeasure(String measure) {
		this.measures.add(measure);
	}
}

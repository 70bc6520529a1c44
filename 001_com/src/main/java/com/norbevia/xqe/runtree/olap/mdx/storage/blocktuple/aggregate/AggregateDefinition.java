package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate;

import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.CubeletStorage;

import java.util.List;

/**
 *Describes the definition of an aggregate.  For all methods, please see
 *implementing classes for more specific details.
 *
 */
public interface AggregateDefinition {
	
	/**
	 * The name of this aggregate
	 * @return
	 */
	String getName();
	/**
	 * List of all levels present in the aggregate definition
	 * @return
	 */
	List<ILevel> getLevels();
	/**
	 * Gets the measures for this aggregate definition
	 * @return
	 */
	IMember[] getMeasures();
	/**
	 * The total number of cells in this aggregate - This number will vary
	 * based on how members are joined together.
	 * @return
	 */
	long getCellCount();
	
	/**
	 * Used by the UpdatableCubeletStorage, a maintenance level, to assist with creating the right hints
	 * for the underlying incremental updates.
	 * @return the baseIncrementId
	 */
	public int getBaseIncrementId();
	
	/**
	 * The CubeletStorage in which the aggregate data can be retrieved
	 * @return
	 */
	public CubeletStorage getStorageLocation();

	/**
	 * Should the aggregate definition be removed during a maintenance
	 * @return
	 */
	boolean canBeEvicted();
}

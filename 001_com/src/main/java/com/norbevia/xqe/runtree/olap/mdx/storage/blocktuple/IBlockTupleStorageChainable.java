package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple;

/**
 * A storage that can hand values it drops on to another storage.
 */
public interface IBlockTupleStorageChainable extends IBlockTupleStorage {
	
	/**
	 * This add mechanism will ensure that the listener is notified
	 * whenever values are removed from the currently in focus
	 * Cell Storage Implementation.
	 * 
	 * @param listener
	 */
	public void addOverflowListener(IBlockTupleStorage listener);

}

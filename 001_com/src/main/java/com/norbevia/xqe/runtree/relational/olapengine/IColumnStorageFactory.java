/*
 * Creates the plain, compressed and partition column storages and the peer counters, and releases
 * whatever resources they share.
 */
package com.norbevia.xqe.runtree.relational.olapengine;

public interface IColumnStorageFactory {
	
	IPlainColumnStorage createPlainColumnStorage();
	
	ICompressedColumnStorage createCompressedColumnStorage();
	
	IPartitionColumnStorage createPartitionColumnStorage();
	
	IPeerCounter createPeerCounter();

	void release();
}

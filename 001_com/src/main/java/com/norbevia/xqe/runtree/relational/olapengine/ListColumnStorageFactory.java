/*
 * Hands out list-based column storages that live only on the heap. Only the peer counters use the
 * shared temporary page storage, and release frees that storage.
 */
package com.norbevia.xqe.runtree.relational.olapengine;

public class ListColumnStorageFactory implements IColumnStorageFactory {

	/**
	 * One page storage shared by every PeerCounter this factory creates.
	 */
	DirectTemporaryFileStorage storage = new DirectTemporaryFileStorage();
	
	@Override
	public IPlainColumnStorage createPlainColumnStorage() {
		return new ListPlainColumnStorage();
	}

	@Override
	public ICompressedColumnStorage createCompressedColumnStorage() {
		return new ListCompressedColumnStorage();
	}

	@Override
	public IPartitionColumnStorage createPartitionColumnStorage() {
		return new ListPartitionColumnStorage();
	}

	@Override
	public IPeerCounter createPeerCounter() {
		return new PeerCounter(storage);
	}
	
	public void release() {
		if(storage != null)
			storage.release();
	}

}

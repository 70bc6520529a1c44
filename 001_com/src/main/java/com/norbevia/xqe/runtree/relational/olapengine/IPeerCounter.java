/*
 * Counts rows per peer group and later replays those group sizes.
 */
package com.norbevia.xqe.runtree.relational.olapengine;

interface IPeerCounter {
	
	void addPeer();
	
	void newPeerGroup();
	
	boolean isPeer();

}

/*
 * Writes peer group sizes as ints to a column buffer over page storage and reads them back.
 * addPeer counts rows, and newPeerGroup writes the count and resets it. isPeer returns false for a
 * group's first row and true for the rest.
 */
package com.norbevia.xqe.runtree.relational.olapengine;

import com.norbevia.xqe.exception.XQERuntimeException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PeerCounter implements IPeerCounter {

	DataOutputStream output;
	DataInputStream input;
	int peerCount = 0;
	
	PeerCounter(IPageStorage storage) {
		ColumnBuffer cb = new ColumnBuffer(storage);
		input = cb.getDataInputStream();
		output = cb.getDataOutputStream();
	}
	
	@Override
    public void addPeer() {
		peerCount++;
    }

	@Override
    public void newPeerGroup() {
		try {
	        output.writeInt(peerCount);
        } catch (IOException e) {
         	throw new XQERuntimeException(e);
        }
		peerCount = 0;
	    
    }

	@Override
    public boolean isPeer() {
		// A zero count starts the next group by reading its size. For example, a stored 3 yields
		// false, true, true.
		if(peerCount == 0) {
			try {
		        peerCount = input.readInt();
	        } catch (IOException e) {
	         	throw new XQERuntimeException(e);
	        }
			peerCount--;
			return false;
		}
		peerCount--;
		return true;
	    
    }


}

/*
 * Holds a native handle and a timestamp string fixed at construction; the native hasMoreData and
 * getNext read the data in chunks.
 */
package com.ibm.norbevia.tm1;

public class UpdateDataSet extends Peer {
	private String m_strTimeStamp;

	protected UpdateDataSet(long handle, String timeStamp) { 
		super(handle); 
		m_strTimeStamp = timeStamp; 
	}

	public String getTimeStamp()
	{
		return m_strTimeStamp;
	}
	public	native boolean hasMoreData() throws TM1Exception;
	public	native byte[] getNext() throws TM1Exception;
}

/*
 * A native revision marker, compared with another stamp through isEqual.
 */
package com.ibm.norbevia.tm1;

public class RevisionStamp extends Peer
{
	// constructors
	protected RevisionStamp(long nHandle)
	{
		super(nHandle);
	}

	// methods
	public native boolean isEqual(RevisionStamp pRevisionStamp) throws TM1Exception;
}

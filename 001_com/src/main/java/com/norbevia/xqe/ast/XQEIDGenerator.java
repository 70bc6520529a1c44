/*
 * Issues increasing integer IDs from zero; both methods lock the instance.
 */
package com.norbevia.xqe.ast;

import com.norbevia.xqe.util.pool.XQEIntegerPool;

public class XQEIDGenerator
{
	private int mId;

	public synchronized Integer getNextID()
	{
		return XQEIntegerPool.getInteger(mId++);
	}

	public synchronized int getLastID()
	{
		// Equals the next ID to issue, not the last one returned.
		return mId;
	}
}

/*
 * Wraps a result set for sending: pack writes the result's toString text as one string. unpack
 * only asserts false, so it throws AssertionError when assertions are enabled and otherwise leaves
 * the message unchanged.
 */
package com.ibm.cubeservices.mdx.protocol;

import com.ibm.cubeservices.mdx.api.IResultSet;
import com.ibm.cubeservices.mdx.common.MDXException;

public class V5ResultSetMessage extends Message {
	IResultSet mV5XMLResult = null;

	public V5ResultSetMessage(Object v5XMLResult) {
		super((byte) 53);
		mV5XMLResult = (IResultSet) v5XMLResult;
	}

	@Override
	void pack() throws Exception {
		writeString(mV5XMLResult.toString());
	}

	@Override
	public void unpack() throws Exception {
		assert (false);
	}

	public IResultSet getResultSet() throws MDXException {
		return mV5XMLResult;
	}

}

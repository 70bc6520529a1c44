/*
 * Query result that holds only an error message: release does nothing, and both toList variants
 * throw UnsupportedOperationException, so no rows can be read from it.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5;

import java.util.List;

public class V5Error extends V5QueryResult {
	
	String errorMessage = null;
	
	public V5Error( String theErrorMessage )
	{
		errorMessage = theErrorMessage;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	@Override
	public void release() {
		
	}
	@Override
	public <T> List<T> toList(Class<T> elementType) {
		throw new UnsupportedOperationException();

	}
	@Override
	public <T> List<T> toList(Class<T> elementType, int numOfCachedBlocks) {
		throw new UnsupportedOperationException();
	}

}

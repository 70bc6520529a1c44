package com.ibm.norbevia.xqe.resultsdk.wrapper;

import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.ibm.norbevia.xqe.resultsdk.IEdge;
import com.ibm.norbevia.xqe.resultsdk.IEdgeIterator;

import java.util.Iterator;

/**
 * Wrapper for the edges from the V5 ResultSet
 * <p>
 * To make it act like the Java Iterator so that implementations can use
 * the for(o : iterator) idiom.
 */
class V5EdgeIteratorWrapper implements IEdgeIterator
{
	private V5ResultSetWrapper mResultSetWrapper;
	private RSAPIEdge[] mEdges;

	/**
	 * Internal implementation iterating over the edges
	 */
	private class IteratorWrapper implements Iterator<IEdge>
	{
		private int mCurrentEdge = -1;

		IteratorWrapper()
		{
		}

		/*
		 * @see java.util.Iterator#hasNext()
		 */
		@Override
		public boolean hasNext()
		{
			// The index starts at -1, so the first next() reads element 0; for an empty edge
			// array, hasNext is false immediately.
			return mCurrentEdge + 1 < mEdges.length;
		}

		/*
		 * @see java.util.Iterator#next()
		 */
		@Override
		public IEdge next()
		{
			mCurrentEdge++;
			// Each call creates a new edge wrapper, so per-edge row iteration state is not shared
			// between two loops over the same edges.
			return new V5EdgeWrapper(mResultSetWrapper, mEdges[mCurrentEdge]);
		}

		/*
		 * @see java.util.Iterator#remove()
		 */
		@Override
		public void remove()
		{
			throw new java.lang.UnsupportedOperationException();
		}
	}

	V5EdgeIteratorWrapper(V5ResultSetWrapper resultSetWrapper, RSAPIEdge[] edges)
	{
		// Save the reference for later
		mResultSetWrapper = resultSetWrapper;
    mEdges = edges;
	}

	/*
	 * @see com.ibm.norbevia.xqe.resultsdk.IEdgeIterator#iterator()
	 */
	@Override
	public Iterator<IEdge> iterator()
	{
		return new IteratorWrapper();
	}
}

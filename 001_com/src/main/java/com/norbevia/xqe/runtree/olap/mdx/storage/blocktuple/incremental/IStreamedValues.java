package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental;

import com.norbevia.xqe.util.Pipe;

import java.util.List;

public interface IStreamedValues<E>
{
	/**
	 * Callers calling this method should fully drain the returned stream if at all possible.
	 */
	public Pipe<E> getStream();
	
	/**
	 * Returns the full collection of stored values.
	 */
	public List<E> getValues();
}

package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple;

import com.norbevia.xqe.resultset.interfaces.ISet;

import java.util.List;

/**
 * A block of ordinal-addressed values together with the query set that produced it.
 */
public interface ICubelet {
	/**
	 * returns the list of OrdinalValues that make of this cubelet
	 * the list cannot be null
	 * 
	 * @return a list of OrdinalValues
	 */
	public List<OrdinalValue> getOrdinalValues();
	/**
	 * returns the querysSet that was used to create this cubelet
	 * the set cannot be null
	 * @return an ISet
	 */
	public ISet getQuerySet();
}

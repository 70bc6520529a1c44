/*
 * Holds the inputs of a block tuple storage request in one object: the requested set as
 * SetSelections, tuple values as either a list or iterators, a composition calculator, member
 * compositions, a hint, a query context and the cube hierarchies. Setters store the given
 * references as they are. The tuple value list and the iterators exclude each other, because
 * setting non-null iterators clears the list. Selections in cube order are computed from the
 * requested set and the cube hierarchies unless they are set directly, so those two must be set
 * before the selections are read.
 */
package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.SetSelections;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.composite.ICompositionCalculator;
import com.norbevia.xqe.util.primitive.HashMapObjectLong;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BlockTupleStorageRequest implements IBlockTupleStorageRequest {
	/**
	 * Starts as an empty list rather than null; it becomes null only when non-null iterators are
	 * set.
	 */
	private List<TupleValue> mTupleValues = new ArrayList<TupleValue>();
	private List<Iterator<TupleValue>> mTupleValueIterators = null;
	private SetSelections mRequestedSet = null;
	private ICompositionCalculator mCompCalc = null;
	private HashMapObjectLong<IMember> mMemberCompositions = null;
	private String mHint = null;
	private String queryContext = null;
	private IHierarchy[] mCubeHierarchies = null;
	private IMember[][] mSelectionsInCubeOrder = null;

	public ICompositionCalculator getCompositionCalculator() {
		return mCompCalc;
	}

	public HashMapObjectLong<IMember> getMemberCompositions() {
		return mMemberCompositions;
	}

	/**
	 * Needs setRequestedSet or setRequestedSetSelections to have been called first, because
	 * mRequestedSet starts as null.
	 */
	public ISet getRequestSet() {
		// TODO: SetSelection changes - the caller should care to get the SetSelections rather than ISet.
		return mRequestedSet.getSet();
	}

	public SetSelections getRequestedSetSelections() {
		return mRequestedSet;
	}

	public List<TupleValue> getTupleValues() {
		return mTupleValues;
	}

	public void setCompositionCalculator(final ICompositionCalculator compCalc) {
		mCompCalc = compCalc;
	}

	public void setMemberCompositions(final HashMapObjectLong<IMember> memberCompositions) {
		mMemberCompositions = memberCompositions;
	}

	public void setRequestedSet(final ISet requestedSet) {
		// Wraps the ISet in a new SetSelections and replaces any earlier requested set.
		mRequestedSet = new SetSelections(requestedSet);
	}

	public void setRequestedSetSelections(final SetSelections requestedSet) {
		mRequestedSet = requestedSet;
	}

	/**
	 * Passing null keeps the current list. If the list had been cleared by setTupleValueIterators,
	 * a new empty list is created, but the iterators stay set.
	 */
	public void setTupleValues(final List<TupleValue> tupleValues) {
		if (tupleValues != null)
			mTupleValues = tupleValues;
		else {
			if (mTupleValues == null)
				mTupleValues = new ArrayList<TupleValue>();
		}
	}
	public String getHint() {
		return mHint;
	}

	public void setHint(final String hint) {
		mHint = hint;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorageRequest#getQueryContext()
	 */
	public String getQueryContext() {
		return queryContext;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorageRequest#setQueryContext(java.lang.String)
	 */
	public void setQueryContext(final String qContext) {
		queryContext = qContext;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorageRequest#getCubeHierarchies()
	 */
	public IHierarchy[] getCubeHierarchies() {
		return mCubeHierarchies;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorageRequest#setCubeHierarchies(com.norbevia.xqe.metadata.IHierarchy[])
	 */
	public void setCubeHierarchies(IHierarchy[] hierarchies) {
		mCubeHierarchies = hierarchies;
	}

	/**
	 * Unless selections were set directly, they are computed again on each call from the requested
	 * set and the cube hierarchies, so both must be set.
	 */
	public IMember[][] getSelectionsInCubeOrder() {
		if (mSelectionsInCubeOrder != null)
			return mSelectionsInCubeOrder;

		return mRequestedSet.getSelectionsArrays(mCubeHierarchies, false);
	}

	public void setSelectionsInCubeOrder(IMember[][] selections) {
		mSelectionsInCubeOrder = selections;
	}

	@Override
	public List<Iterator<TupleValue>> getTupleValueIterators() {
		return mTupleValueIterators;
	}

	@Override
	public void setTupleValueIterators(List<Iterator<TupleValue>> tupleValueIterators) {
		mTupleValueIterators = tupleValueIterators;
		// Non-null iterators make getTupleValues return null; passing null leaves the current list
		// as it is.
		if (mTupleValueIterators != null)
			mTupleValues = null;
	}
}

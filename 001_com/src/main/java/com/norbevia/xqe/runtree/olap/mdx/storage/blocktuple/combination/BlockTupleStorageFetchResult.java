/*
 * Holds the outcome of a block-tuple storage fetch: the tuple values found, optional iterators
 * over them, the member selections per hierarchy that are still to be fetched, and level
 * information for those selections. It can be built empty from default selections, from explicit
 * values, or from a request, which also supplies the hint and query context. Callers narrow the
 * outstanding selections with setSelectionToFetch, and createSet turns them into a cross-joined
 * set for the next fetch.
 */
package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.combination;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.MemberLevelInfo;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.BlockTupleStorageUtil;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorageFetchResult;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorageRequest;
import com.norbevia.xqe.util.primitive.HashSetInt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BlockTupleStorageFetchResult implements IBlockTupleStorageFetchResult {
	private List<TupleValue> tupleValues;
	/**
	 * Stays null unless the second or third constructor supplies iterators.
	 */
	private List<Iterator<TupleValue>> mTupleValueIterators = null;
	private IMember[][] selectionsToFetch;
	private MemberLevelInfo selectionLevels;
	/**
	 * Grows through addNumThreadsUsed; no method resets it.
	 */
	private int numThreadsUsedForFetch = 0;
	private String hint = null;
	private String queryContext = null;
	
	public BlockTupleStorageFetchResult(IMember[][] defaultSelections) {
		this.selectionsToFetch = defaultSelections;
		this.tupleValues = new ArrayList<TupleValue>();
		// Level info is derived from the starting selections, and later changes reach it only
		// through setSelectionToFetch or addLevelInformation.
		selectionLevels = new MemberLevelInfo(this.selectionsToFetch);
	}
	
	public BlockTupleStorageFetchResult(IMember[][] defaultSelections, List<TupleValue> result, List<Iterator<TupleValue>> resultIterators) {
		this.selectionsToFetch = defaultSelections;
		this.tupleValues = result;
		this.mTupleValueIterators = resultIterators;
		selectionLevels = new MemberLevelInfo(this.selectionsToFetch);
	}
	
	public BlockTupleStorageFetchResult(IBlockTupleStorageRequest request) {
		this(request.getSelectionsInCubeOrder(), request.getTupleValues(), request.getTupleValueIterators());
		ISet requiredSet = request.getRequestSet();
		// Only a cross-joined request set carries level info to merge; for any other set the
		// levels stay as derived from the selections.
		if (requiredSet instanceof CrossJoinedSet) {
			this.addLevelInformation(((CrossJoinedSet)requiredSet).getMemberLevelInfo());
		}
		this.hint = request.getHint();
		this.queryContext = request.getQueryContext();
	}
	
	public List<TupleValue> getTuplesValues() {
		return tupleValues;
	}
	
	public IMember[][] getSelectionsToFetch() {
		return this.selectionsToFetch;
	}
	
	public int getNumThreadsUsed() {
		return numThreadsUsedForFetch;
	}
	
	/**
	 * Adds rather than replaces, so calls with 2 and then 3 report 5.
	 */
	public void addNumThreadsUsed(int num) {
		numThreadsUsedForFetch += num;
	}
	
	public void setTupleValues(List<TupleValue> results) {
		this.tupleValues = results;
	}
	
	//Keep current selection levels info
	public void setSelectionToFetch(IMember[][] memberSelections) {
		this.selectionsToFetch = memberSelections;
		selectionLevels.selectionsSubsetted(memberSelections);
	}
	
	public HashSetInt getLevels(int hierIndex) {
		// The hierarchy comes from the first member of that hierarchy's selection, so an empty
		// selection returns a new empty set; hierIndex must be inside the selections array.
		if (this.selectionsToFetch[hierIndex].length > 0)
			return selectionLevels.getLevelIndexes(this.selectionsToFetch[hierIndex][0].getHierarchy());
		else 
			return new HashSetInt();
	}
	
	public void addLevelInformation(MemberLevelInfo existingLevelInfo) {
		selectionLevels.populateFrom(existingLevelInfo);
	}
	
	public final MemberLevelInfo getSelectionLevels() { 
		return selectionLevels;
	}
	
	public void setHint(String aHint) {
		hint = aHint;
	}
	
	/**
	 * Returns the hint of this BlockTupleStorageFetchResult.
	 */
	public String getHint() { return hint; }
	
	/**
	 * Get the query context to which the fetch is operating on
	 * @return the context id or null
	 */
	public String getQueryContext() {
		return queryContext;
	}
	
	public void setQueryContext(String qContext) {
		queryContext = qContext;
	}
	
	public ISet createSet() {
		// Uses the current selections and levels, so any narrowing done by setSelectionToFetch
		// shows up in the returned set.
		CrossJoinedSet cjs = BlockTupleStorageUtil.createCjsFromMemberSelections(this.selectionsToFetch, this.selectionLevels, true);
		return cjs;
	}
	
	public List<Iterator<TupleValue>> getTupleValueIterators() {
		return mTupleValueIterators;
	}
	
}

package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.composite;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.SetSelections;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleList;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.BlockTupleStorageRequest;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorageRequest;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.combination.BlockTupleStorageFetchResult;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.Cubelet;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.CubeletStorage;
import com.norbevia.xqe.util.ArrayCast;
import com.norbevia.xqe.util.primitive.HashMapLongObject;
import com.norbevia.xqe.util.primitive.HashMapObjectLong;
import com.norbevia.xqe.util.primitive.IteratorLong;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * A CompositeCubeletStorage object stores tuple values in CompositeCubelet objects. 
 * Requests are partitioned by the tuple composition calculated by an
 * implementation of the ICompositionCalculator interface, and every
 * partition is stored in and fetched from cubelets of that composition only.
 */
public class CompositeCubeletStorage extends CubeletStorage {


	/**
	 * Creates a new CompositeCubeletStorage object for the specified Cube
	 */
	public CompositeCubeletStorage(Cube inputCube) {
		super(inputCube);
	}

	/**
	 * Gets the tuple values that have been stored into this
	 * object in response to a request from the client.  The
	 * result holds the selections that still have to be fetched.
	 */
	public BlockTupleStorageFetchResult getTupleValues(IBlockTupleStorageRequest request) throws InterpreterException {

		// Partition the request selections by tuple composition, scan the
		// storage for every partition and collect the selections that were
		// not found in the storage.
		HashMapObjectLong<IMember> memberCmps = request.getMemberCompositions();
		ICompositionCalculator cmpCalc = request.getCompositionCalculator();
		// Every composition key becomes a sub-request whose hint is that key, matching the hints
		// given to cubelets on store.
		HashMapLongObject<Collection<IMember>[]> partitionedSelections = partitionSelectionsByTupleComposition(request, memberCmps, cmpCalc);
		int nHiers = request.getCubeHierarchies().length;
		// One remainder collection per cube hierarchy; using sets keeps a member left over in
		// several partitions from appearing twice.
		Collection<IMember>[] remainderSelections = (Collection<IMember>[]) ArrayCast.uncheckedCast(new Collection[nHiers]);	
		for (int i = 0; i < nHiers; i++) {
			remainderSelections[i] = new HashSet<IMember>();
		}
		IteratorLong keyIterator = partitionedSelections.keySetIterator();
		while (keyIterator.hasNext()) {
			long key = keyIterator.next();
			Collection<IMember>[] selections = partitionedSelections.get(key);
			IBlockTupleStorageRequest subRequest = new BlockTupleStorageRequest();
			subRequest.setRequestedSetSelections(new SetSelections(selections));
			subRequest.setCubeHierarchies(request.getCubeHierarchies());
			// The full tuple value list is passed to every partition, while putTupleValues gives
			// each partition only its own values.
			subRequest.setTupleValues(request.getTupleValues());
			subRequest.setCompositionCalculator(request.getCompositionCalculator());
			subRequest.setMemberCompositions(request.getMemberCompositions());
			// The hint is the composition id as text, for example 5 becomes "5", and must match
			// the form used in putTupleValues or stored cubelets are never found.
			subRequest.setHint(String.valueOf(key));
			BlockTupleStorageFetchResult result = scanStorage(subRequest);
			IMember[][] remainder = result.getSelectionsToFetch();
			// Assumes the remainder has one row per cube hierarchy, in the same order as
			// remainderSelections.
			for (int i = 0; i < remainder.length; i++) {
				remainderSelections[i].addAll(Arrays.asList(remainder[i]));
			}
		}
		SetSelections remainderSet = new SetSelections(remainderSelections);
		// Remainders of all partitions are merged into a single cross-join, so the selections to
		// fetch may cover more tuples than were missing.
		IMember[][] selArrays = remainderSet.getSelectionsArrays(request.getCubeHierarchies(), false);  
		// The returned result carries no tuple values, hint or query context, only the selections
		// still to fetch.
		return new BlockTupleStorageFetchResult(selArrays);
	}

	/**
	 * Enters tuple values into this storage object, one sub-request
	 * per tuple composition.
	 */
	public void putTupleValues(IBlockTupleStorageRequest request) throws InterpreterException {
		HashMapObjectLong<IMember> memberCmps = request.getMemberCompositions();
		ICompositionCalculator cmpCalc = request.getCompositionCalculator();
		// Selections and tuple values are partitioned with the same calculator and member
		// compositions, so their keys line up.
		HashMapLongObject<Collection<IMember>[]> partitionedSelections = partitionSelectionsByTupleComposition(request, memberCmps, cmpCalc);		
		HashMapLongObject<List<TupleValue>> partitionedTupleValues = partitionTupleValuesByTupleComposition(request, memberCmps, cmpCalc);
		
		IteratorLong keyIterator = partitionedSelections.keySetIterator();
		while (keyIterator.hasNext()) {
			long key = keyIterator.next();
			Collection<IMember>[] selections = partitionedSelections.get(key);
			IBlockTupleStorageRequest subRequest = new BlockTupleStorageRequest();
			subRequest.setRequestedSetSelections(new SetSelections(selections));
			subRequest.setCubeHierarchies(request.getCubeHierarchies());
			// A partition with selections but no tuple values gets null here.
			subRequest.setTupleValues(partitionedTupleValues.get(key));
			subRequest.setCompositionCalculator(request.getCompositionCalculator());
			subRequest.setMemberCompositions(request.getMemberCompositions());
			subRequest.setHint(String.valueOf(key));
			super.putTupleValues(subRequest);
		}
	}

	
	/**
	 * Partitions the selections of a request into several sets of
	 * selections.  Each selection in every set belongs to a request
	 * tuple with the same composition.  
	 */
	private HashMapLongObject<Collection<IMember>[]> partitionSelectionsByTupleComposition(IBlockTupleStorageRequest request, HashMapObjectLong<IMember> memberCmps, ICompositionCalculator cmpCalc) {
		HashMapLongObject<Collection<IMember>[]> partitionedSelections = new HashMapLongObject<Collection<IMember>[]>();
		// Only works when the request set is a Set; any other ISet fails this cast.
		ITupleList tl = ((Set)request.getRequestSet()).getTupleList();
		ITupleIterator tupleIter = tl.iterator();
		while (tupleIter.hasNext()) {
			ITuple tuple = tupleIter.next();
			long comp = cmpCalc.calculateTupleComposition((Tuple) tuple, memberCmps);
			Collection<IMember>[] selections = partitionedSelections.get(comp);
			if (selections == null) {
				// Sized by the first tuple of each composition, so all tuples in the request are
				// expected to have the same number of members.
				selections = (Collection<IMember>[]) ArrayCast.uncheckedCast(new Collection[tuple.size()]);
				for (int i = 0; i < tuple.size(); i++) {
					selections[i] = new HashSet<IMember>();
				}
				partitionedSelections.put(comp, selections);
			}
			for (int i = 0; i < tuple.size(); i++) {
				// Each member is added to the collection for its position, so a partition is the
				// per-hierarchy union of its tuples' members.
				selections[i].add(tuple.getMember(i));
			}
		}
		return partitionedSelections;
	}


	/**
	 * Partitions the tuple values of a request by composition.
	 */
	private HashMapLongObject<List<TupleValue>> partitionTupleValuesByTupleComposition(IBlockTupleStorageRequest request, HashMapObjectLong<IMember> memberCmps, ICompositionCalculator cmpCalc) {
		HashMapLongObject<List<TupleValue>> partitionedTupleValues = new HashMapLongObject<List<TupleValue>>();
		List<TupleValue> tvs = request.getTupleValues();
		for (TupleValue tv : tvs) {
			long comp = cmpCalc.calculateTupleComposition(tv.getTuple(), memberCmps);
			List<TupleValue> partiTuples = partitionedTupleValues.get(comp);
			if (partiTuples == null) {
				partiTuples = new ArrayList<TupleValue>();
				partitionedTupleValues.put(comp, partiTuples);
			}
			partiTuples.add(tv);
		}
		return partitionedTupleValues;
	}

	/*
	 * overriding
	 */
	protected Cubelet createNewCubelet(ISet querySet, Iterator<TupleValue> tupleValues, String hint) {
		// Passes no monitor, and the hint becomes the composition key that CompositeCubelet
		// compares on fetch and contains.
		return new CompositeCubelet(querySet, tupleValues, null, hint);
	}
}

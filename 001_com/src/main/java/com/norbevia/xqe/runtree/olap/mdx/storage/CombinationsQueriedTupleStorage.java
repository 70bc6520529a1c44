/*
 * Remembers, per member, which numbered selections included it and which of those selections have
 * not yet been shown to return a non-null value; no cell values are kept. addSelections, or a
 * CombinationsQueriedTransaction on commit, hands out the next id from selectionCount. That id is
 * added to every listed member's SelectionState, marked as null, and recorded under the data file
 * name of the member's cube's temporary tuple storage. markNotNull later clears the null mark for
 * the members of a tuple that produced data. getTupleState and sortKnownAndUnknownSelections
 * intersect these id sets to decide whether a tuple or a set of members was covered by one earlier
 * selection. The selection timestamp queue sets how far back update keeps ids, and lock shortens
 * that queue to the earliest cache timestamp of the registered cubes.
 */
package com.norbevia.xqe.runtree.olap.mdx.storage;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.AggregationNotFoundException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.util.CopyOnWriteIntegerSet;
import com.norbevia.xqe.runtree.olap.mdx.util.FastIntersectIntegerSet;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.ArrayCast;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Tracks which combinations of members have been queried and which of those selections
 * produced only null values.
 * 
 * Note that this class does not store values; it only keeps short-lived information about
 * the selections that were made.
 *
 */

public class CombinationsQueriedTupleStorage implements TupleStorage {
	/**
	 * Data file name must be set so that users of the TupleStorage class can discriminate
	 * between two separate TupleStorage objects. It is a combination
	 * of the class name and the hashCode of the object.
	 */
	private final String mDataFileName = this.getClass().getName() + " " + this.hashCode();
	
	/**
	 * Use this to limit by selection counter to prevent cross-contaminating selections passports
	 */
	private final boolean usePassports = false;
	
	/**
	 * Member => Selection counters
	 */
	protected final ConcurrentHashMap<Object, SelectionState> membersToSelectionIds;
	/**
	 * Cubes registered through lock and not yet unlocked, guarded by their own monitor; only their
	 * cache timestamps are read.
	 */
	private final HashSet<Cube> lockedCubes;
	/**
	 * One timestamp per added selection or committed transaction, oldest first; its size is the
	 * width of the window of recent selection ids that update keeps.
	 */
	private final SelectionTimestampQueue selectionTimestampQueue;
	/**
	 * Maps the data file name of a cube's temporary tuple storage to every selection id recorded
	 * for that cube; getTupleState starts its intersection from this set, so a cube with no entry
	 * yields UNKNOWN.
	 */
	private final HashMap<String, CopyOnWriteIntegerSet> fileNameToLastUpdateTime;
	/**
	 * This is the number of selection that this tuple storage has seen since its creation.
	 */
	private volatile int selectionCount = 0;

	/**
	 * Result of getTupleState: NULL when the common selection still marks a member as only null,
	 * KNOWN when it does not, and UNKNOWN when no single recorded selection covers every member.
	 */
	public enum TupleState {
		NULL, KNOWN, UNKNOWN
	}

	// Hold all of the selections for a particular member
	protected class SelectionState {
		/**
		 * Ids of the selections that included this member; the intersections and the binary search
		 * below work on its data array.
		 */
		private CopyOnWriteIntegerSet selectionIds = new CopyOnWriteIntegerSet();
		/**
		 * Those of the member's ids still assumed to return only nulls; an id enters on update and
		 * leaves through markNotNull or when it falls below the window.
		 */
		private Set<Integer> onlyNullsInSlice = new HashSet<Integer>();

		/**
		 * Passes the limit on to the id set and removes null marks below it, adding nothing; with
		 * a limit of 8, marks 6 and 7 go and 8 stays.
		 */
		public synchronized void clean(int earliestElementToKeep){
			selectionIds.clean(earliestElementToKeep);
			Iterator<Integer> it = onlyNullsInSlice.iterator();
			while(it.hasNext()){
				Integer i = it.next();
				if(i < earliestElementToKeep){
					it.remove();
				}
			}
		}
		
		/**
		 * Adds newElement and trims the null marks to the window; with selectionCount 10 and three
		 * queued timestamps addSelections passes 10-3+1=8, so marks below 8 are removed before 10
		 * is added as a null mark.
		 */
		public synchronized void update(int earliestElementToKeep, int newElement) {
			selectionIds.update(earliestElementToKeep, newElement);
			
			Iterator<Integer> it = onlyNullsInSlice.iterator();
			while(it.hasNext()){
				Integer i = it.next();
				if(i < earliestElementToKeep){
					it.remove();
				}
			}
			
			// This is NOT a typo, the idea is when selections are added they are treated as null for their
			// respective selection ID.  Then markNotNull is called to clean this up.
			onlyNullsInSlice.add(XQEIntegerPool.getInteger(newElement));
		}

		/**
		 * Narrows the caller's set to the ids this member also has; getTupleState checks that
		 * set's size right after, to stop early.
		 */
		public synchronized void intersect(FastIntersectIntegerSet set) {
			set.intersect(selectionIds);
		}
		
		public synchronized boolean isNullSlice(int selectionId) {
			return onlyNullsInSlice.contains(XQEIntegerPool.getInteger(selectionId));
		}

		/**
		 * True when every id of the member is null-marked, judged by equal, non-zero counts of the
		 * two sets; a member with no null marks is never always null.
		 */
		public synchronized boolean isAlwaysNull() {
			if(onlyNullsInSlice.size() > 0 &&
							onlyNullsInSlice.size() == selectionIds.size()){
				
				return true;
				
			}else{
				return false;
			}
		}
		
		public synchronized boolean hasNulls(){
			if(onlyNullsInSlice.size() > 0){
				return true;
			}
			return false;
		}

		/**
		 * Adds all of the member's ids to toSet, which sortKnownAndUnknownSelections builds as the
		 * union for one dimension.
		 */
		public synchronized void addSelectionIdsToSet(Set<Integer> toSet) {
			int[] ids = selectionIds.getData();
			for (int idx=0; idx< ids.length; idx++) {
				toSet.add(ids[idx]);
			}			
		}

		/**
		 * This will delete the given selection counter from the list of null slices
		 */
		public synchronized void markNotNull(int selectionId) {
			onlyNullsInSlice.remove(XQEIntegerPool.getInteger(selectionId));
		}

		@Override
		public synchronized String toString() {
			return selectionIds.toString() +
							"\tSelections with null slices: " +
							onlyNullsInSlice.toString();
		}

		/**
		 * Returns true on the first id of intersection present in this member's ids; the binary
		 * search assumes the data array is in ascending order.
		 */
		public synchronized boolean hasIntersection(int[] intersection) {
			boolean found = false;
			for(int j=0; j < intersection.length; j++){
				if(Arrays.binarySearch(selectionIds.getData(), intersection[j])>= 0){
					found = true;
					break;
				}
			}
			return found;
		}

		/**
		 * Used by sortKnownAndUnknownSelections only for the size of the result, which it compares
		 * with the size of commonIds.
		 */
		public synchronized CopyOnWriteIntegerSet intersect(
						CopyOnWriteIntegerSet commonIds) {
			return selectionIds.intersect(commonIds);
		}
	}

	public String getDataFileName() {
		return mDataFileName;
	}

	/**
	 * Registers the cube as a user of this storage and drops the selection timestamps that are
	 * older than the earliest cache timestamp of all registered cubes.
	 * 
	 * @param cube
	 */
	public void lock(Cube cube) {
		// Starts at Long.MAX_VALUE so the minimum always ends up as the cache timestamp of one of
		// the locked cubes, the new cube included.
		long earliestCacheTimestamp = Long.MAX_VALUE;
		synchronized (lockedCubes){
			lockedCubes.add(cube);
			
			Iterator<Cube> it = lockedCubes.iterator();
			while(it.hasNext()){
				Cube c = it.next();
				earliestCacheTimestamp = Math.min(earliestCacheTimestamp, c.getCacheTimestamp());
			}
		}
		synchronized(selectionTimestampQueue){
			// Removing older timestamps shortens the queue and so narrows the window later update
			// calls keep; the lockedCubes monitor is released first, so the two locks are never
			// held together.
			selectionTimestampQueue.removePriorTimestamps(earliestCacheTimestamp);
		}
	}

	public void unlock(Cube cube){
		synchronized (lockedCubes){
			lockedCubes.remove(cube);
		}
	}
	
	/**
	 * Member plus passport key whose hash is cached, with -1 meaning not yet computed; each setter
	 * resets it.
	 */
	private class MemberPassportKey {
		private static final String EMPTY_STRING = "";
		private IMember member;
		private String passport;
		private int hashCode = -1;
		private static final int NUMBER_37 = 37;
		public IMember getMember() {
			return member;
		}
		public void setMember(IMember theMember) {
			member = theMember;
			hashCode = -1;
		}
		public String getPassport() {
			return passport;
		}
		public void setPassport(String thePassport) {
			passport = thePassport;
			hashCode = -1;
		}
		public MemberPassportKey(IMember m, String p){
			this.member = m;
			if(p == null){
				p = EMPTY_STRING;
			}
			this.passport = p;
		}
		@Override
    public int hashCode() {
			if(member!=null && passport != null){
				if(hashCode==-1){
					// Example: a member hash of 2 gives 37*2*37 = 2738, which is then multiplied
					// by the passport hash unless the passport is the shared empty-string
					// constant, compared by reference.
					hashCode = (NUMBER_37*member.hashCode())*NUMBER_37;
					if(passport != EMPTY_STRING){
						hashCode*=passport.hashCode();
					}
				}
				return hashCode;
			}
	    return -1;
    }
		
		@Override
		public boolean equals(Object o){
			MemberPassportKey mpk = (MemberPassportKey) o;
			return (this.member.equals(mpk.member) && this.passport.equals(mpk.passport));
		}
	}
	
	/**
	 * Timestamps in arrival order; the storage uses only their count and the removal of an
	 * oldest-first prefix.
	 */
	private final class SelectionTimestampQueue{
		private final ConcurrentLinkedQueue<Long> selectionTimestamps = new ConcurrentLinkedQueue<Long>(); 

		/**
		 * Appends the current time to the queue
		 * @return
		 */
		private Long addTimestamp() {
			Long newTimeStamp = new Long(System.currentTimeMillis());
			selectionTimestamps.add(newTimeStamp);
			return newTimeStamp;
		}

		/**
		 * Older results can be deleted, prior to the given timestamp
		 * 
		 * @param timestamp
		 */
		private void removePriorTimestamps(long timestamp) {
			// Walks from the head and stops at the first timestamp not older than the limit, so
			// only a prefix is removed; this relies on timestamps being appended in non-decreasing
			// order.
			Iterator<Long> timestampIterator = selectionTimestamps.iterator();
			while(timestampIterator.hasNext()){
				Long value = timestampIterator.next();
				if(value >= timestamp){
					break;
				}
				timestampIterator.remove();
			}
		}

		private int size() {
			return selectionTimestamps.size();
		}
		
		@Override
		public String toString(){
			return selectionTimestamps.toString();
		}

		public void clear() {
			selectionTimestamps.clear();
		}
	}
	
	public CombinationsQueriedTupleStorage() {
		this.membersToSelectionIds = new ConcurrentHashMap<Object, SelectionState>();
		this.selectionTimestampQueue = new SelectionTimestampQueue();
		this.lockedCubes = new HashSet<Cube>();
		this.fileNameToLastUpdateTime = new HashMap<String, CopyOnWriteIntegerSet>();
	}

	/**
	 * Anything other than UNKNOWN, including NULL, counts as contained.
	 */
	public boolean contains(Tuple t) {
		return (getTupleState(t, null, null) != TupleState.UNKNOWN);
	}

	public boolean contains(Tuple t, IMember[] missingDimensionRootMembers) {
		return (getTupleState(t, missingDimensionRootMembers, null) != TupleState.UNKNOWN);
	}

	public TupleState getTupleState(Tuple t) {
		return getTupleState(t, null, "");
	}
	/**
	 * this method takes a Tuple and returns whether the tuple is KNOWN, known to be NULL,
	 * or UNKNOWN because no common selection covers all of its members.
	 * 
	 * @param t
	 * @param missingDimensionRootMembers
	 * @param passport
	 * @return
	 */
	public TupleState getTupleState(Tuple t, IMember[] missingDimensionRootMembers, String passport) {
		FastIntersectIntegerSet selectionIds = null;
		
		// Get the selection id sets for each member, return UNKNOWN 
		// for safety when we don't have all of the ids present.
		if(membersToSelectionIds.size()==0){
			return TupleState.UNKNOWN;
		}
		
		int tupleSize = t.size();
		int numMembers;
		if(missingDimensionRootMembers == null){
			numMembers = tupleSize;
		}else{
			numMembers = tupleSize + missingDimensionRootMembers.length;
		}
		
		for(int i=0; i < numMembers; i++){
			IMember m;
			if(i < tupleSize){
				m = t.getMember(i);
			}else{
				// Missing root members are read in reverse: with two tuple members and three
				// roots, i = 2, 3, 4 picks roots 2, 1, 0.
				m = missingDimensionRootMembers[(numMembers - i)-1];
			}
			
			SelectionState selections = null;
			// Members excluded by isMemberReuseable count as having no state, which makes the
			// tuple UNKNOWN.
			if(isMemberReuseable(m)){
				selections = getSelectionState(m);
			}			
			
			if (selections == null) {
				return TupleState.UNKNOWN;
			}
			if (selectionIds == null){
				// The starting set is a copy of the ids recorded for the first member's cube, so
				// only selections of that cube can match.
				selectionIds = getSelectionIds(m);
			}
			selections.intersect(selectionIds);			

			// intersection failed, this is a shortcut
			if (selectionIds.size() == 0) {
				return TupleState.UNKNOWN;
			}
		}
		// Every surviving id is a selection that covered all members; the first one in the set's
		// data is used for the null check.
		int selection = selectionIds.getData()[0];
		
		for(int i=0; i < numMembers; i++){
			IMember m;
			if(i < tupleSize){
				m = t.getMember(i);
			}else{
				m = missingDimensionRootMembers[(numMembers - i)-1];
			}
			
			SelectionState selections = null;
			// No null or reuse check is needed here, because the first loop already returned
			// UNKNOWN for any member without a state.
			selections = getSelectionState(m);
			
			// A single member still null-marked for that selection is enough to report NULL.
			if(selections.isNullSlice(selection)){
				return TupleState.NULL;
			}
		}

		return TupleState.KNOWN;
	}

	private FastIntersectIntegerSet getSelectionIds(IMember m) {
		CopyOnWriteIntegerSet ids = null;
		int[] arrayCopy = null;
		//So that we can check the list of times that the set was updated
		//after having applied the selections.
		Cube c = (Cube) m.getDimension().getCube();
		// Same key that addSelections and commit record their ids under.
		String tupleStorageFileName = c.getTemporaryTupleStorage().getDataFileName();

		synchronized (fileNameToLastUpdateTime) {
			ids = fileNameToLastUpdateTime.get(tupleStorageFileName);
			if(ids==null){
				arrayCopy = new int[0];
			}else{
				// Copied under the lock so the caller's in-place intersection leaves the shared
				// set alone; a missing entry gives an empty set.
				arrayCopy = ids.getData().clone();
			}
		}
		
		int[] array = arrayCopy.clone();
		return new FastIntersectIntegerSet(array, false);
	}


	/**
	 * Returns a Pair of per-dimension arrays: first the members with no usable state or no id
	 * among the common selections, then the members covered by a common selection. Members whose
	 * ids are all null-marked and which took part in every common selection are left out of both
	 * arrays.
	 */
	public Pair sortKnownAndUnknownSelections(HashSet<IMember>[] selectionsArray){
		HashSet<IMember>[] filteredSelection = ArrayCast.uncheckedCast(new HashSet[selectionsArray.length]);
		HashSet<IMember>[] unknowns = ArrayCast.uncheckedCast(new HashSet[selectionsArray.length]);
		HashSet<Integer>[] dimensionIds = ArrayCast.uncheckedCast(new HashSet[selectionsArray.length]);

		for(int i=0; i < selectionsArray.length; i++){
			filteredSelection[i] = (new HashSet<IMember>());
			unknowns[i] = (new HashSet<IMember>());
			dimensionIds[i] = (new HashSet<Integer>());
			Iterator<IMember> setItr = selectionsArray[i].iterator();
			while(setItr.hasNext()){
				SelectionState selections = null;
				IMember m = setItr.next();
				if(isMemberReuseable(m)){
					selections = getSelectionState(m);
				}else{
					selections = null;
				}
				if(selections == null){
					unknowns[i].add(m);
				}else{
					filteredSelection[i].add(m);
					// dimensionIds[i] becomes the union of the ids of all known members of
					// dimension i.
					selections.addSelectionIdsToSet(dimensionIds[i]);
				}
			}
		}
		
		// A common id is a selection in which every dimension had at least one known member.
		int[] intersection = getCommonSelectionIds(dimensionIds);
		
		if(intersection.length > 0){
			// Sorted because hasIntersection binary-searches this array.
			Arrays.sort(intersection);
			CopyOnWriteIntegerSet commonIds = new CopyOnWriteIntegerSet(intersection, false);
			
			for(int i=0; i < filteredSelection.length; i++){
				Iterator<IMember> setItr = filteredSelection[i].iterator();
				while(setItr.hasNext()){
					IMember m = setItr.next();
					SelectionState selections = getSelectionState(m);
					boolean found = selections.hasIntersection(intersection);
					if(!found){
						// A member sharing none of the common ids cannot be answered from them and
						// moves to unknowns.
						setItr.remove();
						unknowns[i].add(m);
						continue;
					}
					if(selections.isAlwaysNull()){
						CopyOnWriteIntegerSet result = selections.intersect(commonIds);
						if(result.size() == commonIds.size()){
							setItr.remove();
						}
					}
				}
			}
		}else{
			// With no common selection nothing is known, so the caller's own sets are returned as
			// the unknowns.
			for(int i=0; i < filteredSelection.length; i++){
				filteredSelection[i].clear();
			}
			unknowns = selectionsArray;
		}
		return new Pair(unknowns, filteredSelection);
	}

	/**
	 * Override this to exclude members from having their selections reused.
	 * 
	 * @param member
	 * @return
	 */
	protected boolean isMemberReuseable(IMember member) {
	  return true;
  }

	/**
	 * Intersects the dimensions' id sets by retainAll into the first set, which is changed in
	 * place; the result comes out in HashSet order, not sorted.
	 */
	protected int[] getCommonSelectionIds(HashSet<Integer>[] dimensionIds) {
		HashSet<Integer> s1 = null, s2 = null;
		for(int i=0; i< dimensionIds.length; i++){
				if(i == 0){
						s1 = dimensionIds[i];
				}
				else{
						s2 = dimensionIds[i];
						s1.retainAll(s2);
				}
		}
		return setToInt(s1);
  }

	private int[] setToInt(HashSet<Integer> s1) {
		int[] ids = new int[s1.size()];
		if(ids.length > 0){
			Integer[] sInt = s1.toArray(new Integer[0]);
			for(int i=0; i < sInt.length; i++){
					ids[i] = sInt[i].intValue();
			}
		}
		return ids;
	}
	
	public void addSelections(List<IMember>[] selections){
		addSelections(selections, "");
	}
	
	/**
	 * Records a new selection of the given members in this Tuple storage.
	 * 
	 * @param selectionsInDimension
	 * @param passport
	 */
	public synchronized void addSelections(List<IMember>[] selectionsInDimension, String passport){
		String tupleStorageFileName = null;

		// The timestamp is queued before the window is computed, so the queue size already counts
		// this selection.
		selectionTimestampQueue.addTimestamp();
		for(int i=0; i < selectionsInDimension.length; i++){
			List<IMember> al = selectionsInDimension[i];
			Iterator<IMember> it = al.iterator();

			while(it.hasNext()){
				IMember m = it.next();
				// Only the first member's cube picks the per-file key, so all members of one call
				// are recorded under that cube's temporary tuple storage.
				if(tupleStorageFileName == null){
					Cube c = (Cube) m.getDimension().getCube();
					tupleStorageFileName = c.getTemporaryTupleStorage().getDataFileName();
				}
				SelectionState selections = null;
				MemberPassportKey mpk = null;
				selections = getSelectionState(m);
				
				if(selections==null){
					selections = new SelectionState();
					putSelectionState(m, selections);
				}
				// With a single queued timestamp the window starts at selectionCount itself, so
				// all earlier null marks of the member are dropped.
				selections.update(selectionCount - selectionTimestampQueue.size() + 1, selectionCount);
			}
		}
		CopyOnWriteIntegerSet selectionIds = null;
		synchronized (fileNameToLastUpdateTime) {
			selectionIds = fileNameToLastUpdateTime.get(tupleStorageFileName);
			if(selectionIds == null){
				selectionIds = new CopyOnWriteIntegerSet(new int[]{selectionCount}, false);
				fileNameToLastUpdateTime.put(tupleStorageFileName, selectionIds);
			}else{
				selectionIds.add(selectionCount);
			}
		}
		
		XQEDebugLog.out.println("Added Selection:" + selectionCount);
		// Incremented last, so a later markNotNull must use selectionCount - 1 to reach this
		// selection.
		selectionCount++;
	}
	
	/**
	 * Undoes the most recently added selection.
	 */
	public synchronized void rollBackSelections(ArrayList<IMember>[] selections) {
		rollBackSelections(selections, "");
	}

	/**
	 * No other id may have been handed out since the selection being undone, for example by a
	 * transaction, or a different id is removed.
	 */
	public synchronized void rollBackSelections(ArrayList<IMember>[] selectionsInDimension, String passport) {
		String tupleStorageFileName = null;
		// Steps back to the id handed out by the latest addSelections and undoes the member
		// selection ids, the null marks and the per-file id for that selection.
		selectionCount--;
		for(int i=0; i < selectionsInDimension.length; i++){
			ArrayList<IMember> al = selectionsInDimension[i];
			Iterator<IMember> it = al.iterator();

			while(it.hasNext()){
				IMember m = it.next();
				if(tupleStorageFileName == null){
					Cube c = (Cube) m.getDimension().getCube();
					tupleStorageFileName = c.getTemporaryTupleStorage().getDataFileName();
				}
				SelectionState selections = null;
				selections = getSelectionState(m);
				
				if(selections!=null){
					synchronized (selections) {
						// Removes the id directly from the member's id set under the state's
						// monitor, since SelectionState has no removal method of its own.
						selections.selectionIds.remove(selectionCount);
						selections.markNotNull(selectionCount);
					}
				}
			}
		}
		CopyOnWriteIntegerSet selectionIds = null;
		synchronized (fileNameToLastUpdateTime) {
			selectionIds = fileNameToLastUpdateTime.get(tupleStorageFileName);
			if(selectionIds!=null){
				selectionIds.remove(selectionCount);
			}
		}
	}
	
	public synchronized void markNotNull(Tuple t){
		markNotNull(t, "");
	}
	
	/**
	 * Clears the null mark of the most recent id for each tuple member; every member is expected
	 * to have a state.
	 */
	public synchronized void markNotNull(Tuple t, String passport){
		for(int i=0; i < t.size();i++){
			IMember m = t.getMember(i);
			SelectionState selections = null;
			selections = getSelectionState(m);
			selections.markNotNull(selectionCount-1); //selectionCount is already incremented
		}
	}

	public void printTupleSelections(Tuple t) {
		for(int i=0; i< t.size(); i++){
			IMember m = t.getMember(i);
			XQEDebugLog.out.println("Mem: "+m.getUniqueName()+" has selections:");
			XQEDebugLog.out.println("\t" + getSelectionState(m));
		}
	}

	/**
	 * Returns none here; subclasses may override it, and
	 * CombinationsQueriedTransaction.markNotNull adds whatever it returns to the transaction.
	 */
	public IMember[] getMissingDimensionRootMembers(IMember[] tupleMembers){
		return new IMember[0];
	}
	
	/**
	 * Values are never stored: puts and increments do nothing, and get always returns 0.
	 */
	public void put(String[] tupleElements, double value) { }

	public void put(Tuple tup, double value) { }

	public double get(Tuple tup) throws AggregationNotFoundException { return 0d; }
	
	public void increment(Tuple tup, double delta) { }

	public void increment(Tuple tup, double delta, int aggregationType) { }

	/**
	 * Clears the states, timestamps and per-file ids, but selectionCount keeps counting and locked
	 * cubes stay registered.
	 */
	public synchronized void close(){
		membersToSelectionIds.clear();
		selectionTimestampQueue.clear();
		fileNameToLastUpdateTime.clear();
	}
	
	public CombinationsQueriedTransaction createTransaction(){
		return new CombinationsQueriedTransaction();
	}
	
	/**
	 * Gathers the selections for one reserved id in a private map and merges them into the shared
	 * states on commit, so the shared map holds none of them before that.
	 */
	public class CombinationsQueriedTransaction{
		int transactionId;
		public CombinationsQueriedTransaction(){
			// Transaction ids are drawn from selectionCount, so they never overlap the ids of
			// plain selections in the shared sets.
			synchronized (CombinationsQueriedTupleStorage.this) {
				this.transactionId = selectionCount++;
			}
		}
		/**
		 * Keyed by the member itself, not by getKeyForMember; commit applies getKeyForMember when
		 * merging.
		 */
		protected HashMap<Object, SelectionState> localMembersToSelectionIds = new HashMap<Object, SelectionState>();
		private String tupleStorageFileName = null;

		public synchronized void addSelections(List<IMember>[] selectionsInDimension){
			addSelections(selectionsInDimension,"");
		}
		
		public void addSelections(List<IMember>[] selectionsInDimension, String passport) {
			for(int i=0; i < selectionsInDimension.length; i++){
				List<IMember> al = selectionsInDimension[i];
				Iterator<IMember> it = al.iterator();
	
				while(it.hasNext()){
					IMember m = it.next();
					if(tupleStorageFileName == null){
						Cube c = (Cube) m.getDimension().getCube();
						tupleStorageFileName = c.getTemporaryTupleStorage().getDataFileName();
					}
					SelectionState selections = null;
					MemberPassportKey mpk = null;
					selections = localMembersToSelectionIds.get(m);
						
					if(selections==null){
						selections = new SelectionState();
						localMembersToSelectionIds.put(m, selections);
					}
					// A window start of 0 keeps every null mark; all members in the transaction
					// get the same id, marked null until markNotNull clears it.
					selections.update(0, transactionId);
				}
			}
		}
		
		public synchronized void markNotNull(Tuple t){
			markNotNull(t, "");
		}
		
		public synchronized void markNotNull(Tuple t, String thePassport){
			// Each missing dimension root member is first added to the transaction, so that it has
			// a null mark that can be cleared like those of the tuple's members.
			IMember[] missingRootMembers = getMissingDimensionRootMembers(t.getMembers());
			for (IMember member : missingRootMembers) {
				List<IMember>[] newSelection = ArrayCast.uncheckedCast(new ArrayList[1]);
				newSelection[0] = new ArrayList<IMember>();
				newSelection[0].add(member);
				addSelections(newSelection);
				
				markNotNull(member, thePassport);
      }
			for(int i=0; i < t.size();i++){
				markNotNull(t.getMember(i), thePassport);				
			}
		}

    public synchronized void markNotNull(IMember m, String thePassport) {
      SelectionState selections = null;
      selections = localMembersToSelectionIds.get(m);
      
      // Members never added to this transaction are ignored.
      if(selections!=null){
      	selections.markNotNull(transactionId); 
      }
    }
		
		public void commit(){
			Iterator<Object> it;
			// A timestamp per commit widens the window just as addSelections does.
			selectionTimestampQueue.addTimestamp();
			int szTimeStampQueue = selectionTimestampQueue.size();
			Set<Object> keySet = localMembersToSelectionIds.keySet();
			it = keySet.iterator();
			while(it.hasNext()){
				IMember key = (IMember) it.next();
				SelectionState state = localMembersToSelectionIds.get(key);
				SelectionState mainState = getSelectionState(key);
				
				// A member new to the storage takes the local state object itself, with the
				// transaction id and its null mark as they are.
				if(mainState == null){
					mainState = state;
					putSelectionState(key, mainState);
				}else{
				
					// Otherwise the id is added as null to the shared state, then cleared if the
					// transaction had marked it not null.
					mainState.update(transactionId - szTimeStampQueue + 1, transactionId);
					if(!state.isNullSlice(transactionId)){
						mainState.markNotNull(transactionId);
					}
				}
			}
			CopyOnWriteIntegerSet selectionIds = null;
			
			//So that we can check the list of times that the set was updated
			//after having applied the selections.
			synchronized (fileNameToLastUpdateTime) {
				// Only once the id is recorded under the cube key can getTupleState match it.
				selectionIds = fileNameToLastUpdateTime.get(tupleStorageFileName);
				if(selectionIds == null){
					selectionIds = new CopyOnWriteIntegerSet(new int[]{transactionId}, false);
					fileNameToLastUpdateTime.put(tupleStorageFileName, selectionIds);
				}else{
					selectionIds.add(transactionId);
				}
			}
		}
	}

	private SelectionState getSelectionState(IMember m) {
	  return membersToSelectionIds.get(getKeyForMember(m));
  }

	private void putSelectionState(IMember m, SelectionState selection) {
		membersToSelectionIds.put(getKeyForMember(m), selection);
		
  }
	
	/**
	 * Key for the shared map, overridable; by default it is the member itself, so the member's
	 * equals and hashCode decide which states are shared.
	 */
	protected Object getKeyForMember(IMember m){
		return m;
	}
	
}

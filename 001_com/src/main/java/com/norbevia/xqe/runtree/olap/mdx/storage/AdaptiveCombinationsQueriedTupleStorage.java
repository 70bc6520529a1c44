/*
 * Extends the combinations tuple storage so that selections, tuples and committed transactions
 * cover every dimension it has indexed. A shared DimensionToIdCounter gives each dimension an
 * index, and a BitSet marks the indexes present in the input. Each unmarked index up to the
 * counter's maximum is a missing dimension. Missing dimensions are filled with their root member,
 * the sole member of the default hierarchy's first level, before the superclass logic runs. For
 * selections, the padded result arrays are cut back to the caller's length afterwards.
 */
package com.norbevia.xqe.runtree.olap.mdx.storage;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMeasure;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.util.ArrayCast;
import com.norbevia.xqe.util.Pair;

import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AdaptiveCombinationsQueriedTupleStorage extends CombinationsQueriedTupleStorage {
   
	/**
	 * Shared by every missing-dimension scan of this storage; each use is inside a synchronized
	 * block on this object.
	 */
	private DimensionToIdCounter dimensionCounter = new DimensionToIdCounter();
	
	@Override
	public Pair sortKnownAndUnknownSelections(HashSet<IMember> selectionsArray[]) {
		
		// Saved before padding so that the result arrays can be cut back to the caller's length.
		int originalSelectionArraySize = selectionsArray.length;
        Set<IDimension> missingDimensions = new HashSet<IDimension>();
        HashSet<IMember> mergedSet = new HashSet<IMember>();
        for (int i = 0; i < selectionsArray.length; i++) {
        	Set<IMember> membersSet = selectionsArray[i];
        	mergedSet.addAll(membersSet);
        }
        // Members of all selections are merged, so a dimension counts as present if any selection
        // holds one of its members.
        getMissingDimensions(mergedSet, missingDimensions);
        int numMissingDimensions = missingDimensions.size();
        
        // Example: 3 selections and 2 missing dimensions give an array of 5, whose slots 3 and 4
        // each hold a one-member set with that dimension's root member.
        if (numMissingDimensions > 0) {
        	//Add missing dimensions members to selections for processing
        	HashSet<IMember> newSelectionArray[] = (HashSet<IMember> [])ArrayCast.uncheckedCast(new HashSet[selectionsArray.length + numMissingDimensions]);
			System.arraycopy(selectionsArray,0,newSelectionArray,0,selectionsArray.length);
			int i = selectionsArray.length;
			for (IDimension dimension : missingDimensions) {
				IMember rootMember = getDimensionRootMember(dimension);
				newSelectionArray[i] = new HashSet<IMember>();
				newSelectionArray[i++].add(rootMember);
			}
			selectionsArray = newSelectionArray;
        }

        Pair resultPair = super.sortKnownAndUnknownSelections(selectionsArray);
        
        // Only the first originalSelectionArraySize slots of each result array are copied, which
        // drops the padded root-member selections; in the example above, slots 0 to 2 are kept.
        if (numMissingDimensions > 0) {
        	//return selection arrays to original sizes
        	HashSet<IMember> newUnknowns[] = (HashSet<IMember> [])ArrayCast.uncheckedCast(new HashSet[originalSelectionArraySize]);
			System.arraycopy(resultPair.getFirst(),0,newUnknowns,0,originalSelectionArraySize);
			HashSet<IMember> newFiltered[] = (HashSet<IMember>[])ArrayCast.uncheckedCast(new HashSet[originalSelectionArraySize]);
			System.arraycopy(resultPair.getSecond(),0,newFiltered,0,originalSelectionArraySize);
			resultPair.setFirst(newUnknowns);
			resultPair.setSecond(newFiltered);
        }
        
        return resultPair;
	}
	
	@Override
	public IMember[] getMissingDimensionRootMembers(IMember[] tupleMembers) {
        // Unlike the selection path, this returns only the root members of the missing dimensions,
        // and defers to the superclass when none is missing.
        Set<IDimension> missingDimensions = getMissingDimensions(tupleMembers);
        if (missingDimensions.size() > 0) {
        	IMember[] newMemberArray = new IMember[missingDimensions.size()];
        	int i = 0;
        	for (IDimension dimension : missingDimensions)
        		newMemberArray[i++] = getDimensionRootMember(dimension);

        	return newMemberArray;
        }
        return super.getMissingDimensionRootMembers(tupleMembers);
	}
       
   
	@Override
	protected boolean isMemberReuseable(IMember member) {
		// Non-measure members are always reusable; a measure is cast to DMRMeasure and is reusable
		// only if its isReUseable returns true.
		if ((member).isMeasure()) {
			DMRMeasure dmrMeasure = (DMRMeasure) member;
			if (!dmrMeasure.isReUseable())
				return false;
		}
		return true;
	}
	
	@Override
	public CombinationsQueriedTransaction createTransaction() {
		return new AdaptiveCombinationsQueriedTransaction();
	}
	
	public class AdaptiveCombinationsQueriedTransaction
	extends CombinationsQueriedTransaction {

		public AdaptiveCombinationsQueriedTransaction() {
			super();
		}

		@Override
		public void commit() {
			// Before the superclass commits, the root member of each dimension absent from this
			// transaction's members gets a selection state, created if needed, which is updated
			// with this transaction's id.
			Set<IDimension> missingDimensions = new HashSet<IDimension>();
			getMissingDimensions(localMembersToSelectionIds.keySet(), missingDimensions);
			for (IDimension dimension : missingDimensions) {
				IMember rootMember = getDimensionRootMember(dimension);
				SelectionState selections = localMembersToSelectionIds.get(rootMember);
				if (selections == null) {
					selections = new SelectionState();
					localMembersToSelectionIds.put(rootMember, selections);
				}

				selections.update(0, transactionId);
			}
			super.commit();
		}
	}

	protected void getMissingDimensions(Set<?> membersSet, Set<IDimension> missingDimensions) {
		// Marks the index of each member's dimension; the counter stays locked across both loops,
		// so the maximum index read afterwards covers the indexes just looked up.
		BitSet dimensionTracker = new BitSet();
		IMember key = null;
		Iterator<?> it = membersSet.iterator();
		synchronized (dimensionCounter) {
			while (it.hasNext()) {
				key = (IMember) it.next();
				int index = dimensionCounter.getDimensionIndex(key.getDimension());
				dimensionTracker.set(index);
			}
			
			int lastDimId = dimensionCounter.getMaxDimensionIndex();
			// Indexes run from 0 to the counter's maximum inclusive, and each unmarked one is
			// reported, so only dimensions the counter already knows can be missing.
			for (int i = 0; i <= lastDimId; i++) {
				if (!dimensionTracker.get(i))
					missingDimensions.add(dimensionCounter.getByIndex(i));
			}
		}
	}
	
	/**
	 * Same scan as the Set version, but over a tuple's members, and it returns a new set.
	 */
	private Set<IDimension> getMissingDimensions(IMember[] tupleMembers) {
		BitSet dimensionTracker = new BitSet();
		Set<IDimension> missingDimensions = new HashSet<IDimension>();
		synchronized (dimensionCounter) {
			for (IMember key : tupleMembers) {
				int index = dimensionCounter.getDimensionIndex(key.getDimension());
				dimensionTracker.set(index);
			}
			
			int lastDimId = dimensionCounter.getMaxDimensionIndex();
			for (int i = 0; i <= lastDimId; i++) {
				if (!dimensionTracker.get(i))
					missingDimensions.add(dimensionCounter.getByIndex(i));
			}
		}
		return missingDimensions;
	}
	
	private IMember getDimensionRootMember(IDimension dimension) {
        IMember rootParentMember = null;
		try {
			// A root member is found only when the default hierarchy's first level has loaded all
			// its members and holds exactly one; otherwise null is returned, and any exception
			// while reading the level becomes an IllegalStateException.
			Level rootLevel = (Level)dimension.getDefaultHierarchy().getLevel(0);
			//Get all members if we can in one shot, if more than one 
			//member we can't get get the root parent member from the level
			if (rootLevel.hasGotAllMembers() && (rootLevel.getMembers().size() == 1)) {
				rootParentMember = rootLevel.getMembers().get(0);
			}
			
  		} catch (Exception ex) {
			throw new IllegalStateException();
		}
		return rootParentMember;
	}
	
	@Override
	protected Object getKeyForMember(IMember m) {
		// The member itself is the key, so lookups rely on the member's own equality.
		return m;
	}
}

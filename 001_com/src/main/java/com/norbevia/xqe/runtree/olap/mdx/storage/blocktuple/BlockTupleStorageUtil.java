package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.MemberLevelInfo;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleList;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.util.NumberOp;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public final class BlockTupleStorageUtil {
	
	// Number of value bits in a long; a BigInteger set size needing more bits
	// than this cannot be held in a long
	protected static final int NUM_BITS_IN_LONG = 63;

	/**
	 * Shared by every caller, so it must not be changed.
	 */
	protected static final CrossJoinedSet EMPTY_CJS = new CrossJoinedSet(new ISet[0]);

	/**
	 * Returns the given set as a cross joined set in the hierarchy order of the cube.
	 * @param aSet The set of tuples to reorder.
	 * @return a cross joined set in cube hierarchy order, or an empty set (size zero) if the given set is empty
	 */
	public static CrossJoinedSet generateCrossJoinedSetInCubeHierarchyOrder(final ISet aSet) {
		// An empty set gives the shared EMPTY_CJS; it is checked first because the lookups below
		// read hierarchies[0].
		if (aSet.isEmpty())
			return EMPTY_CJS;

		// Only a CrossJoinedSet already in cube order is returned as it is.
		if (aSet instanceof CrossJoinedSet && isSetInCubeHierarchyOrder(aSet))
			return (CrossJoinedSet)aSet;

		IHierarchy[] hierarchies = aSet.getHierarchies();
		// Create a CJS matching the order of hierarchies in the cube
		List<IHierarchy> cubeHiersList = ((Cube) hierarchies[0].getDimension().getCube()).getHierarchies();
		IHierarchy[] cubeHiers = cubeHiersList.toArray(new IHierarchy[cubeHiersList.size()]);
		// Members are fetched for every cube hierarchy, so the result covers all cube hierarchies
		// in cube order, not only those of the set.
		IMember[][] allHierSelections = aSet.getMembers(cubeHiers);

		return createCjsFromMemberSelections(allHierSelections);
	}

	// TODO: This method belongs in CrossJoinedSet
	private static boolean isSetInCubeHierarchyOrder(final ISet set) {
		// The order of members in the crossjoin doesn't matter, all that matters is whether
		// this is a cross join of all the hierarchies in order
		IHierarchy[] setHiers = set.getHierarchies();
		// The cube is taken from the first hierarchy, so the set must hold at least one hierarchy;
		// the set must hold exactly as many hierarchies as the cube.
		List<IHierarchy> cubeHiers = ((Cube) setHiers[0].getDimension().getCube()).getHierarchies();
		if (setHiers.length != cubeHiers.size())
			return false;

		for (int i = 0; i<setHiers.length; i++)
			if (setHiers[i] != cubeHiers.get(i))
				return false;

		return true;
	}

	/**
	 * Computes the size of a CrossJoinedSet from the sizes of its hierarchies.
	 * @param selections the HashSets of selected members for each hierarchy.
	 * @return	the size of a CrossJoinedSet
	 */
	public static long getCombinationsSize(final HashSet<IMember>[] selections) {
		// The product of the set sizes, e.g. sizes 2, 3 and 4 give 24; no selections give 0, and
		// the long can overflow without warning.
		long size = 0;
		for (int i = 0; i<selections.length; i++)
		{
			HashSet<IMember> set = selections[i];
			if (i == 0)
				size = set.size();
			else 
				size *= set.size();
		}
		return size;
	}
	/**
	 * Computes the size of a CrossJoinedSet from the sizes of its hierarchies.
	 * @param allSelections the arrays of selected members for each hierarchy.
	 * @return	the size of a CrossJoinedSet
	 */
	public static long getCombinationsSize(final IMember[][] allSelections) {
		// Same product as the HashSet form, e.g. lengths 2 and 5 give 10; an empty outer array
		// gives 0.
		long size = 0;
		for (int i = 0; i<allSelections.length; i++)
		{
			IMember[] dimSelections = allSelections[i];
			if (i == 0)
				size = dimSelections.length;
			else 
				size *= dimSelections.length;
		}
		return size;
	}

	/**
	 * Determines whether the selections arrays have unknown members or not.
	 * @param selections the HashSets of selected members for each hierarchy.
	 * @return true if the selections arrays have unknown members, otherwise false.
	 */
	public static boolean hasUnknownMbrs(HashSet<IMember>[] selections) {
		IMember[][] selectionsArrays = selectionSetsToArrays(selections);

		return hasUnknownMbrs(selectionsArrays);
	}

	/**
	 * Determines whether the selections arrays have unknown members or not.
	 * @param selections the arrays of selected members for each hierarchy.
	 * @return true if the selections arrays have unknown members, otherwise false.
	 */
	public static boolean hasUnknownMbrs(final IMember[][] selections) {
		// Returns true as soon as any hierarchy has at least one member; it does not look at the
		// members themselves.
		for (int i = 0; i < selections.length; i++) {
			if (selections[i].length > 0)
				return true;
		}
		return false;
	}

	/**
	 * Creates a CrossJoinedSet from the given collections of members.  This CJS is a cross join of the sets of
	 * members in the collections, in the order of the collections.
	 * @param selections the members to generate the CJS for from a List of Sets of members (e.g. [Men, Women], [All Occupations, Trainer])
	 * @return a new CrossJoinedSet for the given members
	 */
	public static CrossJoinedSet createCjsFromMemberSelections(Collection<IMember>[] selections) {
		IMember[][] selectionsArrays = selectionSetsToArrays(selections);
		return createCjsFromMemberSelections(selectionsArrays);
	}

	/**
	 * Creates a CrossJoinedSet from the given arrays of members.  This CJS is a cross join of the sets of
	 * members in the arrays, in the order of the arrays.
	 * @param selections the members to generate the CJS for from a List of Sets of members (e.g. [Men, Women], [All Occupations, Trainer])
	 * @return a new CrossJoinedSet for the given members
	 */
	public static CrossJoinedSet createCjsFromMemberSelections(IMember[][] selections) {
		return createCjsFromMemberSelections(selections, null, false);
	}

	/**
	 * Creates a CrossJoinedSet from the given arrays of members.  This CJS is a cross join of the sets of
	 * members in the arrays, in the order of the arrays.
	 * @param selections the members to generate the CJS for from a List of Sets of members (e.g. [Men, Women], [All Occupations, Trainer])
	 * @param existingLevelInfo The MemberLevelInfo to populate the CJS with (populate in the order of the sets. That is, the first member level for each member tuple will be the first member, second level will be second member, etc...)
	 * 						This will save the cost of recalculating unique members and members per level.
	 * @param allSetsAreDistinct true indicates we can skip the check to calculate levels since we know all input sets are distinct. Otherwise false
	 * @return a new CrossJoinedSet for the given members
	 */
	public static CrossJoinedSet createCjsFromMemberSelections(IMember[][] selections, MemberLevelInfo existingLevelInfo, boolean allSetsAreDistinct) {
		Set[] sets = new Set[selections.length];
		for (int j = 0; j<selections.length; j++) {
			// Create a set for the given member subset
			ITupleList tupleList = Tuple.createTupleList(selections[j]);

			// createTupleList may return null, and the Set is then built on that null list without
			// the distinct flag.
			if (tupleList != null)
				tupleList.setDistinctFlag(allSetsAreDistinct);

			sets[j] = new Set(tupleList);
		}
		CrossJoinedSet cjs = new CrossJoinedSet(sets);

		//Populate with existing levelInfo, if provided
		if (existingLevelInfo != null)
		{
			// Reusing the level info spares the CJS from working out unique members and per-level
			// members again.
			cjs.populateMemberLevelInfo(existingLevelInfo);
		}

		return cjs;
	}

	/**
	 * Converts selections from an array of collections of members to an array of arrays of members
	 * @param selections the collections of Members, one collection for each dimension selected
	 * @return an array of arrays of members
	 */
	public static IMember[][] selectionSetsToArrays(Collection<IMember>[] selections) {
		IMember[][] selectionsArrays = new IMember[selections.length][];
		for (int j = 0; j < selections.length; j++) {
			selectionsArrays[j] = selections[j].toArray(new IMember[selections[j].size()]);
		}
		return selectionsArrays;
	}

	/**
	 * Converts selections from an array of arrays of members to an array of collections of members
	 * @param selections the arrays of Members, one array for each dimension selected
	 * @return an array of collections of members
	 */
	public static Collection<IMember>[] arraysToSelectionSets(IMember[][] selections) {
		Collection<IMember>[] arrayOfCollections = new Collection[selections.length];
		for (int i = 0; i < selections.length; i++)
		{
			// Arrays.asList gives fixed-size views backed by the input arrays, so writes go
			// through to them and add or remove throws.
			arrayOfCollections[i] = Arrays.asList(selections[i]);
		}
		return arrayOfCollections;
	}

	/**
	 * Determines whether the given set size is a "large set", for our purposes
	 */
	public static boolean isLargeSet(Number setSize)
	{
		// A BigInteger needing more bits than a long holds is a large set
		if (setSize instanceof BigInteger)
		{
			BigInteger bigIntSetSize = (BigInteger)setSize;
			// For example 2^63 has bitLength 64 and counts as large, while 2^63 - 1 has 63 and
			// does not.
			return bigIntSetSize.bitLength() > NUM_BITS_IN_LONG;
		}

		// If it's not a BigInteger, it could still have wrapped around
		if (setSize.longValue() < 0)
			return true;

		return false;
	}

	/**
	 * Multiplies through NumberOp starting from 1, so an empty array gives 1; e.g. sizes 10, 20
	 * and 30 give 6000.
	 */
	public static Number getSetSize(int[] hierSizes) {
		Number size = 1L;
		for (int hierSize : hierSizes)
		{
			size = NumberOp.multiply(size, Long.valueOf(hierSize));
		}

		return size;
	}
}

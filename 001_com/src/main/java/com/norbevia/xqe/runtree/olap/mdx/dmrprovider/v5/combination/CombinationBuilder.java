/*
 * Turns the per-dimension member groups of a CrossJoinedSetDecomposer into a list of Combination
 * objects. buildLevelCombinations first forms the cross product of every dimension's level groups,
 * with one selection per dimension. getCombinationObjects then passes each of these through
 * recursiveSelection, which decomposes the selections one position at a time. The result is kept
 * in combinations, so later calls return the same list.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.combination;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMember;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CombinationBuilder {
	protected List<Combination> combinations;

	private List<Combination> initialCombinations = new ArrayList<Combination>();
	private CrossJoinedSetDecomposer builder;

	public CombinationBuilder(CrossJoinedSetDecomposer bBuilder) {
		builder = bBuilder;
	}

	public List<Combination> getCombinationObjects() {
		if (combinations != null) {
			return combinations;
		}

		buildLevelCombinations();

		combinations = new ArrayList<Combination>();
		for (Combination combination : initialCombinations) {
			List<Combination> newCombinations = new ArrayList<Combination>();
			newCombinations.add(combination);
			combinations.addAll(recursiveSelection(combination, 0, newCombinations));
		}

		return combinations;
	}

	protected void buildLevelCombinations() {
		// These arrays are the odometer state: groupIndexes holds the current group of each
		// dimension and groupCount its number of groups. The decomposer's member groups must
		// already be built, or size() is called on a null array.
		int[] groupIndexes = new int[builder.getDimCount()];
		int[] groupCount = new int[builder.getDimCount()];
		Object[][] dimIndexToKeyArray = new Object[builder.getDimCount()][];

		for (int i = 0; i < builder.getDimCount(); i++) {
			groupIndexes[i] = 0;
			groupCount[i] = builder.getDimensionIndexToMemberGroups()[i].size();

			Set<String> keys = builder.getDimensionIndexToMemberGroups()[i].keySet();
			List<String> list = new ArrayList<String>(keys);
			// Keys are visited in reversed string order, so keys "0", "0.5" and "1" are taken as
			// "1", "0.5", "0".
			Collections.sort(list);
			Collections.reverse(list);
			dimIndexToKeyArray[i] = list.toArray();
		}

		boolean notDone = true;
		while (notDone) {
			Combination comb = new Combination();

			for (int dimIdx = 0; dimIdx < builder.getDimCount(); dimIdx++) {
				Map<String, List<IMember>> dimIndexToMemberGroup = builder.getDimensionIndexToMemberGroups()[dimIdx];

				// A dimension with no groups adds no selection, and its count of 0 makes it carry
				// on every step.
				if (!dimIndexToMemberGroup.isEmpty()) {
					List<IMember> dimSels = dimIndexToMemberGroup.get(dimIndexToKeyArray[dimIdx][groupIndexes[dimIdx]]);
					comb.addSelection(getSelection(dimSels));
				}
			}
			// The odometer advances from the last dimension, which varies fastest. With 2 and 3
			// groups the indexes run (0,0),(0,1),(0,2),(1,0) and so on, giving 6 combinations; the
			// loop ends when dimension 0 wraps.
			for (int dimIdx = builder.getDimCount() - 1; dimIdx >= 0; dimIdx--) {
				groupIndexes[dimIdx]++;
				if (groupIndexes[dimIdx] < groupCount[dimIdx])
					break;

				if (dimIdx == 0)
					notDone = false;

				groupIndexes[dimIdx] = 0;
			}
			initialCombinations.add(comb);
		}
	}

	private Selection getSelection(List<IMember> members) {
		// The kind of selection is chosen from the first member's dimension. Group lists are never
		// empty, because a group is created only when a member is added to it.
		IDimension dimension = members.get(0).getLevel().getDimension();
		if (dimension.isMeasuresDimension())
			return new MeasureSelection(members, builder.measureToscope, builder.isOneMeasurePerSubquery());

		if (builder.getFirstLastAggregatesDimensions().contains(dimension))
			return new AggregateSelection(members, dimension);

		return new Selection(members);

	}

	protected CrossJoinedSetDecomposer getBuilder() {
		return builder;
	}

	protected List<Combination> getInitialCombinations() {
		return initialCombinations;
	}

	/**
	 * Expands each combination in the running list with decomposeCombination on the base's
	 * selection at index, then recurses on the next index with the expanded list until every
	 * selection of the base has been applied. The base must hold at least one selection.
	 */
	protected List<Combination> recursiveSelection(Combination baseCombination, 
													int index, 
													List<Combination> allCombinations) {
		List<Combination> newCombinations = new ArrayList<Combination>();
		
		List<Selection> originalSelection = baseCombination.getSelections();
		Selection currentSelection = originalSelection.get(index);
						
		for (Combination currentComb : allCombinations) {
			newCombinations.addAll(currentComb.decomposeCombination(currentSelection));
		}
		
		// Recurse...
		index++;
		if ( originalSelection.size() == index)
			return newCombinations;
		
		List<Combination> results = new ArrayList<Combination> (recursiveSelection(baseCombination, index, newCombinations));
		return results;
	}

}

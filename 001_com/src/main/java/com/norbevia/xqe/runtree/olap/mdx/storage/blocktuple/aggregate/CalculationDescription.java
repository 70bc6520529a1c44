package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.MemberLevelInfo;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.primitive.HashSetInt;
import com.norbevia.xqe.util.primitive.IteratorInt;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class describes how to calculate one aggregate cell
 * from another aggregate cell.
 *  
 *  The hierarchyRollupDistances give, per hierarchy, the number of levels
 *  between the source level and the level being calculated.
 */

public final class CalculationDescription
{
	private static final int MAX_PARENT_MEMBERS_TO_PRINT = 15;
	private static final String LOG_DELIMITER = ", ";
	
	/** per hierarchy, the distance in levels between the source level and the calculated level */
	private final int[] hierarchyRollupDistances;

	/** 
	 * This a null array entry if hierarchyRollupDistances is NOT a 1:1 match between the query and the aggregates levels 
	 * and if that same hier is not below an answered hier.
	 * 
	 * If populated, it is a list of parents that match the rollup against the query's lower level members.
	 *   so if the query reqested {USA, CANADA, CHINA} and the source is {DISTRICT, REGION, COUNTRY}
	 *   then this array would be {PA, NY, BC, QC, SHANGHAI, BEIJING}
	 */
	private final Set<IMember>[] parentMembers;
	
	/** 
	 * This array is null for any hier where there are "additional parents to be calculated."  
	 * For hiers where the query and source levels match, the "query is content to return the rows at the source level"
	 * then this array has a pointer to the member that is expected to be added to the calculation set during
	 * "final" processing.
	 */
	private final IMember[] knownParents;
	
	
	/**
	 * Takes the arrays as given without copying them; the getters return the same arrays, so
	 * callers share and can change them.
	 */
	private CalculationDescription(final int[] aHierarchyRollupDistances, Set<IMember>[] aCalculationMembers, IMember[] aHierarchyKnownParents)
	{
		this.hierarchyRollupDistances = aHierarchyRollupDistances;
		this.parentMembers = aCalculationMembers;
		this.knownParents = aHierarchyKnownParents;
	}
	
	public int[] getHierarchyRollupDistances()
	{
		return hierarchyRollupDistances;
	}
	public Set<IMember>[] getParentMembers()
	{
		return parentMembers;
	}
	public IMember[] getKnownParents()
	{
		return knownParents;
	}
	
	
	
	/**
	 *  Create rollup descriptions from the specified information.
	 *  
	 *  These kind of objects define "how to convert rows at aggregateLevel to queryLevel".
	 *  One description is created for each combination of the query levels of the hierarchies.
	 *  
	 *  The descriptions follow the exact hiers[] order, so the levels can be
	 *  "table lookup accessed" using the hier number.
	 *  
	 * @param hiers - the row and column hiers
	 * @param queryMembers - the expected members used in the query
	 * @param aggregate - the cache
	 * @param hierToAggrLevelMap - the aggregate level of each hierarchy
	 * @param directMatchHierarchies - hierarchies whose query members match the aggregate directly
	 * @param levelInfo - the query levels of each hierarchy
	 * @return list of calculation descriptions
	 */
	public static List<CalculationDescription> createFor(IHierarchy[] hiers, IMember[][] queryMembers, AggregateDefinition aggregate,
			                                          Map<IHierarchy, ILevel> hierToAggrLevelMap, Set<IHierarchy> directMatchHierarchies, MemberLevelInfo levelInfo)
	{
		// levels holds the query level numbers of each hierarchy.
		// levelsSet maps query levels to the query members at that level; it is only
		// filled for hierarchies with several levels of which some are not complete,
		// so the levelsSet array may contain nulls.
		Map<Integer, Set<IMember>>[] levelsSet = new Map[hiers.length];
		// One level list per hierarchy, in hiers order; queryMembers and the returned descriptions
		// are indexed the same way.
		int[][] levels = new int[hiers.length][];
		IMember[] knownParents = new IMember[hiers.length];
		
		for (int i = 0; i < hiers.length; i++)
		{
			// grab the levels from a query if it's only based on one level
			// if theres multiple levels on the hier then use the level's index.
			// Except for the measures dimension.  The measures hier should
			// contain only one level.
			if (directMatchHierarchies.contains(hiers[i]) || hiers[i].getDimension().isMeasuresDimension())
			{
				levels[i] = new int[1];
				levels[i][0] = queryMembers[i][0].getLevel().getIndex();
				levelsSet[i] = null;
				// A single member on a direct-match hierarchy is its own known parent. Several
				// members, or the measures dimension, leave the parent to be worked out.
				if (queryMembers[i].length == 1 && directMatchHierarchies.contains(hiers[i]))
				{
					knownParents[i] = queryMembers[i][0];
				}
				else
				{
					knownParents[i] = null;
				}				
			}
			else
			{
				// Not all, but multiple queryMembers per hier, so get the levels from levelInfo 
				// levelInfo only contains non-all levels so if there is only one member all we need is its level number
				if (queryMembers[i].length == 1)
				{
					levels[i] = new int[1];
					levels[i][0] = queryMembers[i][0].getLevel().getIndex();
					levelsSet[i] = null;
					knownParents[i] = queryMembers[i][0];
				}
				else
				{
					HashSetInt inputQueryLevels = levelInfo.getLevelIndexes(hiers[i]); 
					levels[i] = new int[inputQueryLevels.size()];
					int j = 0;
					IteratorInt iter = inputQueryLevels.iterator();
					while (iter.hasNext())
					{
						int levelNumber = iter.next();
						levels[i][j] = levelNumber;
						j++;
					}
					levelsSet[i] = null;
					// With one level, the level number is enough; members are only grouped when
					// several levels are present and at least one is incomplete.
					if (inputQueryLevels.size() > 1)
					{
						// If all levels for this hier are complete do not bother to populate levelsSet
						// all of the knowledge we need is the level number which we know from inputQueryLevels.
						// levelsSet is only needed when a hier contains multilevel and all the levels are not complete.
						HashSetInt incompleteLevels = new HashSetInt();
						IteratorInt itrInputQueryLevels = inputQueryLevels.iterator();
						while (itrInputQueryLevels.hasNext())
						{
							int levelNumber = itrInputQueryLevels.next();
							if (!levelInfo.isLevelComplete(hiers[i], levelNumber))
							{
								incompleteLevels.add(levelNumber);
							}
						}
						if (incompleteLevels.size() > 0)
						{
							// At least one of the levels is not complete, so group the
							// selected members at the incomplete levels by level.
							levelsSet[i] = groupMembersByLevel(queryMembers[i],incompleteLevels);
						}
					}
					knownParents[i] = null;
				}
			}
		}
		
		// One combination per mix of query levels across hierarchies; each becomes one description
		// in buildDescriptions.
		List<int[]> uniqueLevelCombinations = AggregateUtilities.arrayCrossProduct(levels);

		if (ROLAPLog.isOn("ROLAPCubes.AggregateCache", LogLevel.INFO))
		{
			traceQueryLevels(hiers, levels);
		}
		
		List<CalculationDescription> calcDescription = buildDescriptions(hiers, 
				                                                      uniqueLevelCombinations, levelsSet, 
				                                                      knownParents, hierToAggrLevelMap);
		return calcDescription;
	} 
	
	/**
	 * 
	 * @param sourceLevels levels of the source members, one per hierarchy
	 * @param targetLevels levels containing the members that could be the rollup parents of the source members, in the same hierarchy order
	 * @return the calculation description
	 */
	public static CalculationDescription createFor(List<ILevel> sourceLevels, List<ILevel> targetLevels)
	{
		// The lists are matched by position, so both the counts and the hierarchy at each index
		// must agree.
		if (sourceLevels.size() != targetLevels.size())
		{
			throw new IllegalArgumentException("Unequals number of levels specified.  " + 
					sourceLevels.size() + " source levels and " + targetLevels.size() + " target levels.");
		}
		for (int i = 0; i < sourceLevels.size(); i++)
		{
			if (sourceLevels.get(i).getHierarchy() != targetLevels.get(i).getHierarchy())
			{
				throw new IllegalArgumentException("Hierarchies are in a different order.  " +
						"Index " + i + " has source level of " + sourceLevels.get(i) + " and a target level of " + targetLevels.get(i));
			}
		}
		
		int[] rollupDistances = new int[sourceLevels.size()];
		IMember[] knownParents = new IMember[sourceLevels.size()];
		Set<IMember>[] possibleParents = new Set[sourceLevels.size()];
				
		for (int i = 0; i < sourceLevels.size(); i++)
		{
			ILevel sourceLevel = sourceLevels.get(i);
			ILevel targetLevel = targetLevels.get(i);
			// Level indexes grow downward, so source minus target is the number of rollup steps; a
			// source at index 3 and a target at 1 gives 2. A negative value would mean rolling
			// down, so it is rejected.
			rollupDistances[i] = sourceLevel.getIndex() - targetLevel.getIndex();
			if (rollupDistances[i] < 0)
			{
				throw new IllegalArgumentException("Error, source level " + sourceLevel + " is above target level " + targetLevel);
			}
			// A level with a single member fixes the parent of every source row, so that member
			// becomes the known parent.
			if (targetLevel.getCardinality() == 1)
			{
				knownParents[i] = targetLevel.getMembers().get(0);
			}
			else
			{
				knownParents[i] = null;
			}
			// This form never limits candidate parents, so every parent at the target level is
			// allowed.
			possibleParents[i] = null;
		}

		return new CalculationDescription(rollupDistances, possibleParents, knownParents);
	}	
	
	
	@Override
	public String toString()
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(os);
		
		ps.print("Distances:[");
		for (int distance : hierarchyRollupDistances)
		{
			ps.print(distance);
			ps.print(",");
		}
		ps.println("]");

		// Indexes parentMembers by knownParents' length, so both arrays must have the same length.
		for (int i = 0; i < knownParents.length; i++)	// Note: parentMembers[] and knownParents[] should be same length
		{
			ps.print("hier " + i + "   known parent: " + knownParents[i]);

			if (parentMembers[i] == null)
			{
				ps.println("     has no parent members");
			}
			else if (parentMembers[i].size() < MAX_PARENT_MEMBERS_TO_PRINT )
			{
				ps.println("     parent members: " + parentMembers[i]);				
			}
			else
			{
				ps.println("     has " + parentMembers[i].size() + " parent members.");				
			}
		}
		ps.close();
		String text = new String(os.toByteArray());
		return text;
	}	
	
	

	/**
	 * Build one description per combination of query levels.
	 * @param hiers
	 * @param queryLevelCombinations
	 * @param membersByLevel
	 * @param initialKnownParents
	 * @param hierToAggrLevelMap
	 * @return list of calculation descriptions
	 */
	private static List<CalculationDescription> buildDescriptions(
			final IHierarchy[] hiers,
			final List<int[]> queryLevelCombinations,
			final Map<Integer, Set<IMember>>[] membersByLevel,
			final IMember[] initialKnownParents,
			final Map<IHierarchy, ILevel> hierToAggrLevelMap)
	{
		List<CalculationDescription> calcDescription = new ArrayList<CalculationDescription>();
		for (int[] queryLevels : queryLevelCombinations)
		{
			IMember[] hierarchyKnownParents = new IMember[initialKnownParents.length];
			// The known parents are copied for each combination, because setting the All member
			// below must not leak into later combinations.
			System.arraycopy(initialKnownParents, 0, hierarchyKnownParents,0, initialKnownParents.length);

			// Note the Set<IMember> may be null, or empty if any hier has a known parent
			Set<IMember>[] membersForRollupCalc = new Set[hiers.length];

			// Calculate how much rollup occurs using the the input query levels array and the requested aggregate levels
			int[] rollupDistances = new int[hiers.length];
			for (int i = 0; i < hiers.length; i++)
			{
				// The measures hierarchy has no entry in hierToAggrLevelMap, so it uses level 0.
				// Every other hierarchy must have one, or get(...).getIndex() throws.
				int aggregateLevel = 0; // default to level 0 which is all
				
				if (!hiers[i].getDimension().isMeasuresDimension())
				{
					aggregateLevel = hierToAggrLevelMap.get(hiers[i]).getIndex();
				}
				// Aggregate level minus query level; for example, an aggregate at 3 and a query at
				// 1 give a rollup distance of 2.
				rollupDistances[i] = aggregateLevel - queryLevels[i];
				membersForRollupCalc[i] = null;
				ILevel level = hiers[i].getLevel(queryLevels[i]);
				
				// At the All level there is one member to roll up to, so it becomes the known
				// parent rather than a member set.
				if (level instanceof Level
					&& ((Level)level).isAllLevel())
				{
					hierarchyKnownParents[i] = level.getMembers().get(0);
				}
				else if (membersByLevel[i] != null)
				{
					// May give null when the current level is complete, because only incomplete
					// levels were grouped.
					membersForRollupCalc[i] = membersByLevel[i].get(queryLevels[i]);
				}
			}
			calcDescription.add(new CalculationDescription(rollupDistances, membersForRollupCalc, hierarchyKnownParents));
		}
		return calcDescription;
	}	 
	
	private static Map<Integer, Set<IMember>> groupMembersByLevel(final IMember[] members, HashSetInt levels)
	{
		Map<Integer, Set<IMember>> membersByLevel = new HashMap<Integer, Set<IMember>>();
		
		// Levels are flagged in an array indexed by level number, so each member costs a single
		// lookup; every member is assumed to belong to the first member's hierarchy.
		boolean[] populateLevel = new boolean[members[0].getHierarchy().getLevelCount()];
		Arrays.fill(populateLevel, false);
		IteratorInt iter = levels.iterator();
		while (iter.hasNext())
		{
			int requestedLevel = iter.next();
			populateLevel[requestedLevel] = true;
		}
		for (int i = 0; i < members.length; i++)
		{
			int levelIndex = members[i].getLevel().getIndex();
			if (populateLevel[levelIndex])
			{
				Set<IMember> membersAtLevel = membersByLevel.get(levelIndex);
				if (membersAtLevel == null)
				{
					membersAtLevel = new HashSet<IMember>();
					membersByLevel.put(levelIndex, membersAtLevel);
				}
				membersAtLevel.add(members[i]);				
			}
		}
		return membersByLevel;
	}
	
	/**
	 * Trace the query levels.
	 * @param hiers
	 * @param queryLevels
	 */
	private static void traceQueryLevels(IHierarchy[] hiers, int[][] queryLevels)
	{
		StringBuilder sb = new StringBuilder("Input query levels: ");

		boolean needComma = false;
		for(int i = 0; i < hiers.length; i++)
		{
			int[] levelNumbers = queryLevels[i];
			// A lone level 0 is taken to be the All level and left out of the trace, since it
			// tells nothing about the query.
			if (levelNumbers.length == 1)
			{
				// Only one level so don't add it if it is the (All) level.
				if (levelNumbers[0] != 0)
				{
					if (needComma)
					{
						sb.append(LOG_DELIMITER);
					}

					IHierarchy h = hiers[i];
					sb.append(h.getLevel(levelNumbers[0]).getUniqueName());
					needComma = true;
				}
			}
			else
			{
				if (needComma)
				{
					sb.append(LOG_DELIMITER);
				}

				sb.append(hiers[i].getUniqueName());
				sb.append(":(");
				for(int j = 0; j < levelNumbers.length; j++)
				{
					sb.append(UniqueNameGenerator.createUniqueName(hiers[i].getLevel(levelNumbers[j]).getName()));
					if (j < levelNumbers.length-1)
					{
						sb.append(LOG_DELIMITER);
					}
				}
				sb.append(')');
				needComma = true;
			}
		}
		ROLAPLog.log("ROLAPCubes.AggregateCache", sb.toString());
	}

}

package com.norbevia.xqe.runtree.olap.mdx.util;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.ArrayCast;
import com.norbevia.xqe.util.primitive.HashMapIntObject;
import com.norbevia.xqe.util.primitive.IteratorInt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Builds optimally consolidated cross joined sets from smaller cross joined
 * sets.
 */
public class SymmetricQueryBuilder {

    // we take a list of smaller queries and merge them together
    // into fewer, larger queries
    private List<MemberCubelet> cubelets;

    private boolean bMergeByLevel = false;

    ArrayList<CrossJoinedSet> consolidatedSets;

    public SymmetricQueryBuilder(boolean mergeByLevel) {
        cubelets = new ArrayList<MemberCubelet>();

        bMergeByLevel = mergeByLevel;
    }

    public void addSet(Set set) {
        // Once consolidation has run, the cubelets have been changed in place and the result is
        // cached, so a later input would never be included.
        if (consolidatedSets != null) {
            throw new InternalError("Improper use of SymmetricQueryBuilder: "
                    + "cannot add input set once consolidation sets"
                    + " have been built");
        }
        boolean foundMatch = false;
        ICube cube = set.getDimensions()[0].getCube();
        // Hierarchies are fetched in the same order buildAxes uses, so index i in
        // requestedSelections matches row i of each cubelet.
        IMember[][] requestedSelections =
                set.getMembers(((Cube) cube).getHierarchies(true).toArray(
                        new IHierarchy[0]));

        // Only the first cubelet that accepts the set takes it; a set no cubelet accepts starts a
        // new cubelet.
        for (MemberCubelet cubelet : cubelets) {
            // try to merge the new set into an existing cubelet
            if (cubelet.merge(requestedSelections)) {
                foundMatch = true;
                break;
            }
        }

        if (!foundMatch) {
            if (bMergeByLevel) {
                cubelets.add(new LevelMemberCubelet(set));
            } else {
                cubelets.add(new MemberCubelet(set));
            }
        }
    }

    /**
     * Build consolidated sets (if not already built) and return them. The sets
     * will be optimally merged according to the weak consolidation threshold
     * 
     * @param weakConsolidationThreshold - number of consolidated cubelets
     *        above which a weak merge will be performed
     * @return Collection of CrossJoinedSet objects, ready to execute
     */
    public List<CrossJoinedSet> getConsolidatedSets(
            double weakConsolidationThreshold) {
        XQELogger symmetricSubqueryLogger =
                XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
                        "SymmetricSubqueryIterator", LogLevel.TRACE);

        if (consolidatedSets == null) {
            symmetricSubqueryLogger.log("Consolidating " + cubelets.size()
                    + " member cubelets");
            consolidatedSets = new ArrayList<CrossJoinedSet>();
            consolidateCubelets(cubelets, false);
            // Merged cubelets were absorbed into an earlier one; only the survivors become
            // queries.
            for (MemberCubelet cube : cubelets) {
                if (!cube.isMerged()) {
                    CrossJoinedSet cjs = cube.getQuerySet();
                    consolidatedSets.add(cjs);
                }
            }
            // A threshold of zero or less turns weak merging off. The second pass starts from the
            // cubelets as strong merging left them, because both passes change the cubelets in
            // place; the already merged ones stay skipped.
            if ((weakConsolidationThreshold > 0.0)
                    && (consolidatedSets.size() > weakConsolidationThreshold)) {
                // now do it again, weakly...
                symmetricSubqueryLogger.log(
                        "Proceeding to weak merge with "
                                + consolidatedSets.size()
                                + " cubelets, threshold: "
                                + weakConsolidationThreshold);
                // The strong-pass result is thrown away and rebuilt, since the weak pass may merge
                // cubelets that were survivors before.
                consolidatedSets = new ArrayList<CrossJoinedSet>();
                consolidateCubelets(cubelets, true);
                for (MemberCubelet cube : cubelets) {
                    if (!cube.isMerged()) {
                        CrossJoinedSet cjs = cube.getQuerySet();
                        consolidatedSets.add(cjs);
                    }
                }
            }
            symmetricSubqueryLogger.log("Number of cubelets after consolidation: "
                    + consolidatedSets.size());
        }
        return consolidatedSets;
    }

    /**
     * This function holds the algorithm for determining how members can be
     * merged to get the fewest disjoint cjss
     * 
     * @param cubeletsToConsolidate
     * @param allowWeakMerge
     */
    private void consolidateCubelets(
            List<MemberCubelet> cubeletsToConsolidate,
            boolean allowWeakMerge) {

        boolean merged = false;

        // After one successful merge the inner loop stops and the outer loop moves on; the whole
        // pass then runs again, so it repeats until a full pass merges nothing. The recursion
        // depth can grow with the number of merges.
        for (int i = 0; i < cubeletsToConsolidate.size(); i++) {
            MemberCubelet base = cubeletsToConsolidate.get(i);
            if (!base.isMerged()) {
                // systematically attempt to consolidate
                for (int j = i + 1; j < cubeletsToConsolidate.size(); j++) {
                    MemberCubelet cube = cubeletsToConsolidate.get(j);
                    if (!cube.isMerged()) {
                        if (base.mergeCubelet(cube, allowWeakMerge)) {
                            merged = true;
                            break;
                        }
                    }
                }
            }
        }

        // A merge widens the base, which may let it absorb cubelets it rejected before, so another
        // pass is needed.
        if (merged) {
            // try it again
            consolidateCubelets(cubeletsToConsolidate, allowWeakMerge);
        }
    }

    private class MemberCubelet {
        protected ICube cube;
        private boolean merged;

        protected HashMapIntObject<IMember>[] membersMap;

        // used when merging by level...
        protected List<HashSet<ILevel>> projectedLevelsByHierarchy =
                new ArrayList<HashSet<ILevel>>();

        protected int[][] intQuerySet;

        MemberCubelet(ISet set) {
            merged = false;
            buildAxes(set);
        }

        /**
         * Each hierarchy gets a sorted row of member indexes and a map from index to member;
         * getQuerySet builds from the map and the merge checks search the row, so the two must
         * hold the same ids.
         */
        protected void buildAxes(ISet set) {
            cube = set.getDimensions()[0].getCube();

            // first build the set of known hierarchies
            IHierarchy[] cubeHierarchies =
                    getHierachies().toArray(new IHierarchy[0]);
            int hierCount = cubeHierarchies.length;
            membersMap =
                    ArrayCast.uncheckedCast(new HashMapIntObject[hierCount]);
            intQuerySet = new int[hierCount][];

            // map the input set to the known set
            for (int i = 0; i < hierCount; ++i) {
                HashSet<ILevel> projectedLevels = new HashSet<ILevel>();
                projectedLevelsByHierarchy.add(projectedLevels);
                // get the members from the correct set
                IMember[] selectionsMemArray =
                        ArrayCast.uncheckedCast(((Set) set).getMembers(cubeHierarchies[i]));
                membersMap[i] =
                        new HashMapIntObject<IMember>(selectionsMemArray.length);
                intQuerySet[i] = new int[selectionsMemArray.length];
                for (int j = 0; j < selectionsMemArray.length; ++j) {
                    int memberId = getMemberIndex(selectionsMemArray[j]);
                    intQuerySet[i][j] = memberId;
                    membersMap[i].put(memberId, selectionsMemArray[j]);
                    projectedLevels.add(selectionsMemArray[j].getLevel());
                }
                // sort the query set so we can do binary searches on it
                Arrays.sort(intQuerySet[i]);
            }
        }

        protected List<IHierarchy> getHierachies() {
            return ((Cube) cube).getHierarchies(true);
        }

        /* Merging rules:
         * At most one hierarchy may differ in member count or contain
         * members that are not yet in this cubelet.
         * An empty hierarchy on either side with differing counts
         * prevents merging.
         * The members missing from this cubelet are added to it.
         */
        public boolean merge(IMember[][] setToMerge) {
            int numDiffHierarchies = 0;
            // count up the number of hierachies that have differences
            // if it's more than 1, don't attempt to merge
            for (int i = 0; i < intQuerySet.length; ++i) {
                if (intQuerySet[i].length != setToMerge[i].length) {
                    ++numDiffHierarchies;
                    // A hierarchy with no selections on one side and some on the other cannot be
                    // widened into a cross join without changing what the empty side requested, so
                    // this refuses the merge outright.
                    if ((intQuerySet[i].length == 0) || (setToMerge[i].length == 0))
                    {
                        // empty hierarchy! Cannot merge...
                        return false;
                    }
                }
            }

            // A cross join of two cubelets covers exactly their union only when all hierarchies
            // but one are identical; with two differing hierarchies the product would add tuples
            // neither side asked for.
            if (numDiffHierarchies > 1) {
                return false;
            }

            int variableHierarchy = -1;
            HashSet<IMember> membersToAdd = new HashSet<IMember>();

            for (int i = 0; i < intQuerySet.length; ++i) {
                IMember[] hierarchySelections = setToMerge[i];
                HashSet<IMember> exceptSet = new HashSet<IMember>();
                boolean sameSize = (intQuerySet[i].length == hierarchySelections.length);

                // only one hierarchy may differ from this cubelet
                if (!sameSize && (variableHierarchy > -1)) {
                    return false;
                }

                for (IMember member : hierarchySelections) {
                    int memberId = getMemberIndex(member);
                    int position =
                            Arrays.binarySearch(intQuerySet[i], memberId);

                    // A negative binarySearch result means the id is absent; this depends on the
                    // row being sorted, which buildAxes and every merge keep true.
                    if (position < 0) {
                        // this member is not in the set yet...
                        if (variableHierarchy > -1) {
                            // one too many
                            return false;
                        }
                        exceptSet.add(member);
                    }
                }

                // Same size with no new members means this hierarchy is identical to the cubelet
                // and needs no change; same size with new members still marks it as the variable
                // one.
                if (!exceptSet.isEmpty() || !sameSize) {
                    if (variableHierarchy != -1) {
                        return false;
                    } else {
                        variableHierarchy = i;
                        membersToAdd = exceptSet;
                    }
                }
            }

            if (variableHierarchy > -1) {
                // add the new members to the set, update mappings for the hier
                int[] temp = intQuerySet[variableHierarchy];
                int[] bigger =
                        new int[intQuerySet[variableHierarchy].length
                                + membersToAdd.size()];
                System.arraycopy(temp, 0, bigger, 0, temp.length);
                intQuerySet[variableHierarchy] = bigger;
                for (IMember member : membersToAdd) {
                    int memberId = getMemberIndex(member);
                    membersMap[variableHierarchy].put(memberId, member);
                    // The new member's slot is the map's last index, so after each put the filled
                    // prefix of the widened array equals the map size; this holds only while the
                    // array and the map have the same length before the add and every added id is
                    // new to the map.
                    int j = membersMap[variableHierarchy].size() - 1;
                    intQuerySet[variableHierarchy][j] = memberId;
                }
                // Re-sorting keeps the binary searches in later merge calls valid; appended ids
                // land at the tail in hash-set order.
                Arrays.sort(intQuerySet[variableHierarchy]);
            }
            return true;
        }

        public CrossJoinedSet getQuerySet() {
            ISet[] sets = new ISet[intQuerySet.length];
            for (int i = 0; i < intQuerySet.length; ++i) {
                // Member order in each axis follows the map's key iteration, not the sorted row.
                ITuple[] members = new ITuple[membersMap[i].size()];
                IteratorInt it = membersMap[i].keySetIterator();
                int j = 0;
                while (it.hasNext()) {
                    members[j] = new Tuple(membersMap[i].get(it.next()));
                    ++j;
                }
                sets[i] = new Set(members);
            }
            CrossJoinedSet cjs = new CrossJoinedSet(sets);
            return cjs;
        }

        public boolean isMerged() {
            return merged;
        }

        public boolean mergeCubelet(MemberCubelet mc, boolean allowWeakMerge) {
            // in weak consolidation, there may be two variable
            // hierarchies.
            int variableHierarchyOne = -1;
            int[] membersHierarchyOne = null;
            int numMembersHierarchyOne = -1;
            int totalNumberOfDiffsHierarchyOne = -1;
            int variableHierarchyTwo = -1;
            int[] membersHierarchyTwo = null;
            int numMembersHierarchyTwo = -1;

            int numDiffHierarchies = 0;
            // count up the number of hierachies whose sizes differ
            // an empty hierarchy is OK as long as both are empty
            for (int i = 0; i < intQuerySet.length; ++i) {
                // Sizes come from the maps here but from the rows in merge; they agree while each
                // row matches its map.
                if (membersMap[i].size() != mc.membersMap[i].size()) {
                    ++numDiffHierarchies;
                    if ((membersMap[i].size() == 0)
                            || (mc.membersMap[i].size() == 0))
                    {
                        // empty hierarchy! Cannot merge...
                        return false;
                    }
                }
            }

            // regular consolidation: one varying hierarchy at most,
            // weak consolidation: two varying hierarchies at most
            if ((!allowWeakMerge && (numDiffHierarchies > 1))
                    || (numDiffHierarchies > 2)) {
                return false;
            }

            for (int i = 0; i < intQuerySet.length; ++i) {
                // only hierarchies whose members differ need comparing
                if ((membersMap[i].size() != mc.membersMap[i].size())
                        || !Arrays.equals(intQuerySet[i], mc.intQuerySet[i])) {
                    // no room for another variable hierarchy
                    if ((variableHierarchyOne > -1)
                            && (!allowWeakMerge || (variableHierarchyTwo > -1))) {
                        return false;
                    }

                    // count how many differing members there are
                    // and select them off into arrays
                    int numMembersA = membersMap[i].size();
                    int[] cubeADiffs = new int[numMembersA];
                    int numADiffs = 0;
                    int indexA = 0;
                    int[] querySetA = intQuerySet[i];

                    int numMembersB = mc.membersMap[i].size();
                    int[] cubeBDiffs = new int[numMembersB];
                    int numBDiffs = 0;
                    int indexB = 0;
                    int[] querySetB = mc.intQuerySet[i];

                    // Two-pointer walk over both sorted rows: equal ids advance both, the smaller
                    // id is unique to its side. For A = [1,3,5] and B = [3,4] the result is A
                    // diffs [1,5] and B diffs [4].
                    while ((indexA < numMembersA) || (indexB < numMembersB)) {
                        if ((indexA >= numMembersA)) {
                            cubeBDiffs[numBDiffs] = querySetB[indexB];
                            ++numBDiffs;
                            ++indexB;
                        } else if ((indexB >= numMembersB)) {
                            cubeADiffs[numADiffs] = querySetA[indexA];
                            ++numADiffs;
                            ++indexA;
                        } else {
                            if (querySetA[indexA] == querySetB[indexB]) {
                                ++indexA;
                                ++indexB;
                            } else {
                                if (querySetA[indexA] < querySetB[indexB]) {
                                    cubeADiffs[numADiffs] = querySetA[indexA];
                                    ++numADiffs;
                                    ++indexA;
                                } else if (querySetA[indexA] > querySetB[indexB])
                                {
                                    cubeBDiffs[numBDiffs] = querySetB[indexB];
                                    ++numBDiffs;
                                    ++indexB;
                                }
                            }
                        }

                        // once we have a variable hierarchy, a regular
                        // consolidation can't accept any more differences
                        if (((numADiffs > 0) || (numBDiffs > 0))
                                && !allowWeakMerge
                                && (variableHierarchyOne > -1)) {
                            return false;
                        }
                    }

                    if ((numBDiffs > 0) || (numADiffs > 0)) {
                        int potentialTotalNumberOfDiffs =
                                numADiffs + numBDiffs;

                        if (variableHierarchyOne == -1) {
                            variableHierarchyOne = i;
                            // Only B's extra members are kept, since the merge adds B's members
                            // into this cubelet; A's extras stay in place.
                            membersHierarchyOne = cubeBDiffs;
                            numMembersHierarchyOne = numBDiffs;
                            totalNumberOfDiffsHierarchyOne =
                                    potentialTotalNumberOfDiffs;
                        } else if ((variableHierarchyTwo == -1)
                                && allowWeakMerge) {
                            // accept a second variable hierarchy only if the
                            // number of excess tuples produced by the merge
                            // is less than half of the requested tuples
                            long numberOfExcessTuples =
                                    potentialTotalNumberOfDiffs
                                            * totalNumberOfDiffsHierarchyOne;
                            long numberRequestedTuples =
                                    intQuerySet[i].length
                                            * intQuerySet[variableHierarchyOne].length
                                            + mc.intQuerySet[i].length
                                            * mc.intQuerySet[variableHierarchyOne].length;

                            // Integer division: a requested total of 7 gives a limit of 3.
                            if (numberOfExcessTuples < numberRequestedTuples / 2) {
                                variableHierarchyTwo = i;
                                membersHierarchyTwo = cubeBDiffs;
                                numMembersHierarchyTwo = numBDiffs;
                            } else {
                                return false;
                            }
                        } else {
                            // too many varying hierarchies
                            return false;
                        }
                    }
                }
            }

            if (variableHierarchyOne > -1) {
                // consolidate away by adding the members of B to A
                // allocate more room in the intQuerySet for the hierarchy...
                int[] temp = intQuerySet[variableHierarchyOne];
                int[] bigger =
                        new int[intQuerySet[variableHierarchyOne].length
                                + numMembersHierarchyOne];
                System.arraycopy(temp, 0, bigger, 0, temp.length);
                intQuerySet[variableHierarchyOne] = bigger;
                for (int i = 0; i < numMembersHierarchyOne; ++i) {
                    // add all members from the new one to the base...
                    // no need to worry about the projectedLevels since
                    // consolidation cubelets don't use them...
                    int memberId = membersHierarchyOne[i];
                    IMember member = mc.membersMap[variableHierarchyOne].get(memberId);
                    membersMap[variableHierarchyOne].put(memberId, member);
                    // As in merge, the slot is the map's size minus one, so the row and the map
                    // must stay the same length; B's diff ids are absent from A by construction.
                    int j = membersMap[variableHierarchyOne].size() - 1;
                    intQuerySet[variableHierarchyOne][j] = memberId;
                }
                Arrays.sort(intQuerySet[variableHierarchyOne]);
            }

            if (variableHierarchyTwo > -1) {
                int[] temp = intQuerySet[variableHierarchyTwo];
                int[] bigger =
                        new int[temp.length + numMembersHierarchyTwo];
                System.arraycopy(temp, 0, bigger, 0, temp.length);
                intQuerySet[variableHierarchyTwo] = bigger;
                for (int i = 0; i < numMembersHierarchyTwo; ++i) {
                    // add all members from the new one to the base...
                    int memberId = membersHierarchyTwo[i];
                    IMember member = mc.membersMap[variableHierarchyTwo].get(memberId);
                    membersMap[variableHierarchyTwo].put(memberId, member);
                    int j = membersMap[variableHierarchyTwo].size() - 1;
                    intQuerySet[variableHierarchyTwo][j] = memberId;
                }

                Arrays.sort(intQuerySet[variableHierarchyTwo]);
            }

            // The absorbed cubelet stays in the list but is skipped by consolidation and by
            // getConsolidatedSets from here on.
            mc.merged = true;
            return true;
        }

        protected int getMemberIndex(IMember mun) {
            return ((Cube) cube).getMemberIndex(mun);
        }
    }

    private class LevelMemberCubelet extends MemberCubelet {
        LevelMemberCubelet(ISet set) {
            super(set);
        }

        /**
         * Merges a set into the level member cubelet. A member cubelet stores a
         * query full of members. A level member cubelet stores a query full of
         * members such that that every member of a cube is represented by one
         * level. At this point, any member from the same level is acceptible to
         * add into the set.
         */
        @Override
        public boolean merge(IMember[][] setToMerge) {

            // A set with a different hierarchy count cannot line up with this cubelet's rows.
            if (setToMerge.length != projectedLevelsByHierarchy.size())
                return false;

            List<HashSet<IMember>> exceptSetByHierarchy =
                    new ArrayList<HashSet<IMember>>();
            for (int i = 0; i < setToMerge.length; ++i) {
                // members must be from our projected levels...
                HashSet<ILevel> expectedLevels =
                        projectedLevelsByHierarchy.get(i);
                HashSet<IMember> exceptSet = new HashSet<IMember>();
                for (IMember member : setToMerge[i]) {
                    // Members are accepted on any hierarchy as long as their level is already
                    // projected here, so several hierarchies may grow at once; the projected
                    // levels themselves never change.
                    if (!expectedLevels.contains(member.getLevel())) {
                        return false;
                    }
                    int memberId = getMemberIndex(member);
                    int position =
                            Arrays.binarySearch(intQuerySet[i], memberId);
                    if (position < 0) {
                        exceptSet.add(member);
                    }
                }
                exceptSetByHierarchy.add(exceptSet);
            }

            boolean bMerged = false;
            for (int i = 0; i < exceptSetByHierarchy.size(); ++i) {
                HashSet<IMember> membersToAdd = exceptSetByHierarchy.get(i);
                if (!membersToAdd.isEmpty()) {
                    // add the new members to the set, update mappings for the
                    // hier
                    int[] temp = intQuerySet[i];
                    int[] bigger =
                            new int[intQuerySet[i].length
                                    + membersToAdd.size()];
                    System.arraycopy(temp, 0, bigger, 0, temp.length);
                    intQuerySet[i] = bigger;

                    for (IMember member : membersToAdd) {
                        int memberId = getMemberIndex(member);
                        membersMap[i].put(memberId, member);
                        int j = membersMap[i].size() - 1;
                        intQuerySet[i][j] = memberId;
                    }
                    Arrays.sort(intQuerySet[i]);
                    bMerged = true;
                }
            }

            // False when every member is already present, so addSet builds a new cubelet for such
            // a set rather than counting it merged.
            return bMerged;
        }

        @Override
        public boolean mergeCubelet(MemberCubelet mc, boolean allowWeakMerge) {
            // In this implementation, we only check for matching projected
            // levels rather than for same size hierarchies

            // if the two cubelets project different levels, we
            // can't consolidate them
            if (!mc.projectedLevelsByHierarchy.equals(projectedLevelsByHierarchy))
                return false;

            Integer[][] exceptSetByHierarchy =
                    new Integer[intQuerySet.length][];
            for (int i = 0; i < mc.intQuerySet.length; ++i) {
                // we want to add all the members of mc that this cubelet
                // does not have
                List<Integer> exceptSet = new ArrayList<Integer>();
                for (int memberId : mc.intQuerySet[i]) {
                    int position =
                            Arrays.binarySearch(intQuerySet[i], memberId);
                    if (position < 0) {
                        exceptSet.add(memberId);
                    }
                }
                exceptSetByHierarchy[i] = exceptSet.toArray(new Integer[0]);
            }

            boolean bMerged = false;
            for (int i = 0; i < exceptSetByHierarchy.length; ++i) {
                Integer[] membersToAdd = exceptSetByHierarchy[i];
                if (0 != membersToAdd.length) {
                    // add the new members to the set, update mappings for the
                    // hier
                    int[] temp = intQuerySet[i];
                    int[] bigger =
                            new int[intQuerySet[i].length + membersToAdd.length];
                    System.arraycopy(temp, 0, bigger, 0, temp.length);
                    intQuerySet[i] = bigger;

                    for (Integer memberId : membersToAdd) {
                        IMember member = mc.membersMap[i].get(memberId);
                        membersMap[i].put(memberId, member);
                        int j = membersMap[i].size() - 1;
                        intQuerySet[i][j] = memberId;
                    }
                    Arrays.sort(intQuerySet[i]);
                    bMerged = true;
                }
            }

            // A cubelet whose members are all already here is not marked merged and is still
            // emitted as its own query.
            if (bMerged)
                mc.merged = true;

            return bMerged;
        }
    }

}

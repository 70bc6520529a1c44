package com.norbevia.xqe.runtree.olap.mdx.util;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Yields one or more CrossJoinedSets that together stand for the given set, splitting it into
 * near-symmetric pieces only when the thresholds say splitting pays off.
 */
public class SymmetricSubqueryIterator implements Iterator<CrossJoinedSet>
{
    
    static protected final String NEWLINE = System.getProperty("line.separator");
    
    List<CrossJoinedSet> cjsList;
    Iterator<CrossJoinedSet> iterator;
    int subsetIndex;
    double excessTupleRatio;
    
    public static final String SYMMETRIC_SUBQUERY_ITERATOR = "SymmetricSubqueryIterator";
    
    private boolean bMergeByLevel = false;
    
    /**
     * 
     * @param cjs given CrossJoinedSet
     * @param minExcessTuplesForSplitQuery minimum extra set of tuples to be considered for splitting the query.
     * @param excessTuplesRatioForSplitQuery the ratio of symmetric to non symmetric tuples to be considered for splitting the query.
     */
    public SymmetricSubqueryIterator(CrossJoinedSet cjs,
                    int minExcessTuplesForSplitQuery,
                    double excessTuplesRatioForSplitQuery,
                    boolean mergeByLevel,
                    StringBuilder strBldr)
    {
        this.bMergeByLevel = mergeByLevel;
        
        XQELogger symmetricSubqueryLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", SYMMETRIC_SUBQUERY_ITERATOR, LogLevel.INFO);
        // Ratio -1 means no split; 0 means the excess-tuple rule was met but not the ratio rule; 2
        // means fewer symmetric than required tuples; any other positive value is the measured
        // ratio.
        double ratio = -1;
        
        if (minExcessTuplesForSplitQuery >= 0 &&
                        excessTuplesRatioForSplitQuery >= 0)
        {
            long requiredTuples = cjs.size();
            long symmetricTuples = 1;
            // The product of the per-hierarchy member counts is the size of the full cross join,
            // e.g. 10 x 20 = 200 tuples for a set that may hold only 50.
            IMember[][] members = cjs.getMembers(cjs.getHierarchies());
            for (int i = 0; i < members.length; i++)
            {
                symmetricTuples *= members[i].length;
            }
            // Floating-point division keeps the fraction: 200 / 50 gives 4.0 and 199 / 50 gives
            // 3.98. A required size of zero yields an infinite or NaN ratio rather than an exception.
            double cjsRatio = (double) symmetricTuples / requiredTuples;
            
            if(strBldr != null) {
                 strBldr.append("Original CJS | ").append("RequiredTuples:").append(requiredTuples).append(" SymmetricTuples: ").append(symmetricTuples).append(" ratio: ").append(
                                 cjsRatio).append(NEWLINE);
                 symmetricSubqueryLogger.log(strBldr.toString());
            }
            
            // given ratio and min excess tuples has been met
            if ((symmetricTuples - requiredTuples > minExcessTuplesForSplitQuery) &&
                            (cjsRatio >= excessTuplesRatioForSplitQuery))
            {
                ratio = cjsRatio;
            }
            else if (symmetricTuples - requiredTuples > minExcessTuplesForSplitQuery)
            {
                ratio = 0;
            }
            else if (symmetricTuples < requiredTuples)
            {
                // Reached only when the excess rule failed and the product is below the set size;
                // ratio 2 still sends the set through init.
                ratio = 2;
            }
        }
        
        cjsList = new ArrayList<>();
        if (ratio > -1)
        {
            init(cjs, ratio);
            iterator = cjsList.iterator();
            subsetIndex = 0;
        }
        else
        {
            symmetricSubqueryLogger.log("Original CJS is returned");
            cjsList.add(cjs);
            iterator = cjsList.iterator();
            subsetIndex = 0;
        }
    }

    private void init(CrossJoinedSet cjSet, double ratio)
    {
        XQELogger symmetricSubqueryLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", SYMMETRIC_SUBQUERY_ITERATOR, LogLevel.INFO);
        
        List<Set> symmetricSets = null;
        // Only a strictly positive ratio asks for symmetric sets with the flag set; ratio 0 passes
        // false.
        symmetricSets = cjSet.getTupleList().getSymmetricSets(ratio > 0);

        if (symmetricSets == null)
        {
            symmetricSubqueryLogger.log("Skipping symmetric set creation.");
            cjsList.add(cjSet);
            return;
        }
        symmetricSubqueryLogger.log("Found " + symmetricSets.size()
                        + " basic symmetric sets.");

        SymmetricQueryBuilder builder = new SymmetricQueryBuilder(isMergeByLevel());
        for (Set set : symmetricSets)
        {
            builder.addSet(set);
        }

        cjsList = builder.getConsolidatedSets(ratio);
        int ten = 10;
        
        // When the ratio rule was not met, more than ten consolidated sets are judged not worth it
        // and the original set is kept as the single result.
        if (ratio == 0 && cjsList.size() > ten)
        {
            symmetricSubqueryLogger.log("Ratio for splitting was not met and too many symmetric sets were found ("
                            + cjsList.size() +"), reverting back to using just the original set.");
            cjsList = new ArrayList<>();
            cjsList.add(cjSet);
        }
        else
        {
            symmetricSubqueryLogger.log("Consolidated sets: " + cjsList.size());
        }
    }

    /**
     * @param set The set whose asymmetric nature needs to be determined
     * @return True if the set is asymmetric, false otherwise
     */
    public static boolean isAsymmetric(Set set)
    {
        IMember[][] members = set.getMembers(set.getHierarchies());
        long size = set.size();
        long symmetricSize = 1;
        for (int i = 0; i < members.length; i++)
        {
            symmetricSize *= members[i].length;
        }
        // Asymmetric means the full cross join is more than twice the actual size, e.g. 101 vs 50
        // is asymmetric, 100 vs 50 is not.
        return symmetricSize > 2L * size;
    }

    /**
     * @param set The input set to search
     * @return Returns a list of symmetric sets from the input set
     */
    public static List<Set> getSymmetricSubsets(Set set, HashSet<IHierarchy> processedDimensions)
    {
        List<Set> setList = new ArrayList<>();
        // Copied so that hierarchies added during this call do not leak back to the caller or into
        // sibling branches of the recursion.
        HashSet<IHierarchy> processedDims = new HashSet<>(processedDimensions);
        IHierarchy[] dimensions = set.getHierarchies();

        // the set is symmetric
        if (processedDims.size() >= dimensions.length - 1)
        {
            setList.add(set);
            return setList;
        }
        long requiredTuples = set.size();
        long symmetricTuples = 1;
        IMember[][] membersCard = set.getMembers(set.getHierarchies());
        for (int i = 0; i < membersCard.length; i++)
        {
            symmetricTuples *= membersCard[i].length;
        }

        // the set is symmetric
        if (symmetricTuples < 2 * requiredTuples)
        {
            setList.add(set);
            return setList;
        }
        int[] cardinality = new int[membersCard.length];
        for (int i = 0; i < membersCard.length; i++)
        {
            cardinality[i] = membersCard[i].length;
        }

        // reorder dimensions from highest to lowest cardinality
        // this ensures that if there are multiple candidate dimensions to split
        // the query on
        // we'll do the one with the highest cardinality first since it'll have
        // the most likelihood of splitting the set into smaller sets.
        IHierarchy[] dimSorted = new IHierarchy[dimensions.length];
        for (int i = 0; i < dimensions.length; i++)
        {
            int maxIndex = getMaxIndex(cardinality);
            dimSorted[i] = dimensions[maxIndex];
            // Marking the taken slot -1 ensures each index is chosen once; ties go to the lower
            // index.
            cardinality[maxIndex] = -1;
        }

        // else, just create subsets
        IMember[][] members = set.getMembers(dimSorted);

        IHierarchy dim = null;
        int index = -1;
        // Picks the highest-cardinality hierarchy not yet processed; the earlier size check leaves
        // at least two unprocessed, so index is set.
        for (int i = 0; i < dimSorted.length; i++)
        {
            if (!processedDims.contains(dimSorted[i]))
            {
                dim = dimSorted[i];
                index = i;
                break;
            }
        }
        processedDims.add(dim);

        // at this point, this hierarchy cannot be used to make subsets
        if (members[index].length < 2)
        {
            setList.add(set);
            return setList;
        }

        // create hashmaps for each member of the current hierarchy
        Map<IMember, List<ITuple>> map = new HashMap<>();
        for (IMember member : members[index])
        {
            List<ITuple> list = new ArrayList<ITuple>();
            map.put(member, list);
        }

        Iterator iterator = set.getTupleList().iterator();
        while (iterator.hasNext())
        {
            ITuple tuple = (ITuple) iterator.next();
            IMember member = tuple.getMember(dim);
            // Every tuple's member on dim comes from members[index], so a bucket always exists for
            // it.
            map.get(member).add(tuple);
        }

        // Create Set objects out of the tuplelists in each of the members.
        // This will be used for set intersection, to see if two members
        // have the same tuple sets.
        // We remove the hierarchy to get rid of members which may not be necessary.
        Map<IMember, Set> setMap = new HashMap<>();
        for (Map.Entry<IMember, List<ITuple>> entry : map.entrySet())
        {
            setMap.put(entry.getKey(), new Set(entry.getValue().toArray(new ITuple[0])));
        }

        // build groups of members which have the same tupleLists
        HashSet<IMember> taken = new HashSet<>();
        List<HashSet<IMember>> groups = new ArrayList<HashSet<IMember>>();
        List<IMember> memberList = Arrays.asList(members[index]);
        for (int i = 0; i < memberList.size(); i++)
        {
            IMember member = memberList.get(i);
            if (!taken.contains(member))
            {
                taken.add(member);
                HashSet<IMember> memberGroup = new HashSet<IMember>();
                memberGroup.add(member);
                groups.add(memberGroup);
                // Removing dim lets two members' tuple lists be compared on the remaining
                // hierarchies only.
                Set memberSet = (Set) setMap.get(member).removeHierarchy(dim, true);
                for (int j = i + 1; j < memberList.size(); j++)
                {
                    IMember memberTwo = memberList.get(j);
                    if (!taken.contains(memberTwo))
                    {
                        Set memberTwoSet = (Set) setMap.get(memberTwo).removeHierarchy(dim,  true);
                        try
                        {
                            // easy check to confirm they're the same set
                            if (memberSet.size() == memberTwoSet.size() &&
                                            memberSet.intersect(memberTwoSet, false).size() == memberSet.size())
                            {
                                memberGroup.add(memberTwo);
                                taken.add(memberTwo);
                            }
                        }
                        catch (InterpreterException e)
                        {
                            throw new XQERuntimeException(e);
                        }
                    }
                        
                }
            }
        }
        // new sets have been made, we now iterate through each tuplelist and see if they're symmetric
        // run the same function, with the list of processed hierarchies.
        for (HashSet<IMember> memberSet : groups)
        {
            List<ITuple> tupleList = new ArrayList<ITuple>();
            for (IMember member : memberSet)
            {
                tupleList.addAll(map.get(member));
            }
            // Each group of members sharing identical remaining tuples is recursed on with dim
            // marked processed, so depth is bounded by the hierarchy count.
            setList.addAll(SymmetricSubqueryIterator.getSymmetricSubsets(new Set(tupleList.toArray(new ITuple[0])), processedDims));
        }
        return setList;
    }

    private static int getMaxIndex(int[] cardinality)
    {
        int maxIndex = -1;
        int maxValue = -1;
        for (int i = 0; i < cardinality.length; i++)
        {
            if (cardinality[i] > maxValue)
            {
                maxValue = cardinality[i];
                maxIndex = i;
            }
        }
        return maxIndex;
    }

    public boolean hasNext()
    {
        return iterator.hasNext();
    }
    
    public CrossJoinedSet next()
    {
        // Counts subsets handed out; the counter is not read in this class.
        subsetIndex++;
        return iterator.next();
    }
    
    public void remove()
    {
        iterator.remove();
    }
    
    public boolean isMergeByLevel() {
        return bMergeByLevel;
    }

    
    
}

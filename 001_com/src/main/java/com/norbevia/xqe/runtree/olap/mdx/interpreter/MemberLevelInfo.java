/*
 * Counts how many members of each hierarchy sit at each level, and caches one count array per
 * hierarchy in a map. The counts come from a crossjoined set, from an array of member rows, or
 * from a list of levels taken at full cardinality. getLevelMemberCount fills in a missing
 * hierarchy on first use. It splits the hierarchy's members into index ranges, counts each range
 * in a task and sums the arrays, using the shared thread pool when there is more than one task.
 * selectionsSubsetted and populateFrom change or copy entries already cached.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.util.concurrent.ThreadPool;
import com.norbevia.xqe.util.primitive.HashSetInt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;

public class MemberLevelInfo {
    public static final int DEFAULT_MEMBERS_PER_TASK = 700000;
    /**
     * This is static, so setMembersPerTask changes the chunk size for every instance's later
     * counts.
     */
    private static int membersPerTask = DEFAULT_MEMBERS_PER_TASK;
    private static final int MAX_TASKS = 16;

    /**
     * Each array is indexed by level index and holds the member count at that level. The arrays
     * are handed out directly, so a caller that writes into one, as selectionsSubsetted does,
     * changes the cache.
     */
    private final Map<IHierarchy, int[]> hierToLevelMemberCount  = new HashMap<IHierarchy, int[]>();
    private CrossJoinedSet cjs = null;
    private IMember[][] members = null;

    public MemberLevelInfo(CrossJoinedSet theCjs) {
        cjs = theCjs;
    }

    public MemberLevelInfo(IMember[][] theMembers) {
        members = theMembers;
    }

    /**
     * Only the given level's slot is set. If two levels share a hierarchy, the later put replaces
     * the earlier array.
     */
    public MemberLevelInfo(List<ILevel> levels) {
        for (ILevel level : levels) {
            IHierarchy hier = level.getHierarchy();
            int[] hierMemberCountByLevel = new int[hier.getLevelCount()];
            Arrays.fill( hierMemberCountByLevel, 0 );
            hierMemberCountByLevel[ level.getIndex() ] = level.getCardinality();
            hierToLevelMemberCount.put(hier, hierMemberCountByLevel);
        }
    }
    
    /**
     * Returns the levels that have at least one counted member; for example, counts {0,3,0,12}
     * give {1,3}.
     */
    public HashSetInt getLevelIndexes(IHierarchy h) {
        int [] memberCountAtLevel = getLevelMemberCount(h);
        HashSetInt levels = new HashSetInt();
        for (int i= 0; i < memberCountAtLevel.length; i++) {
            if (memberCountAtLevel[i] > 0) {
                levels.add(i);
            }
        }
        return levels;
    }
    
    public int getMemberCount(IHierarchy h, int levelIndex) {
        int[] memberCountByLevel = getLevelMemberCount(h);
        return memberCountByLevel[levelIndex];
    }
    
    /**
     * True only when the counted members equal the level's cardinality, meaning the whole level is
     * present.
     */
    public boolean isLevelComplete(IHierarchy h, int levelIndex) {
        int memberCountAtLevel = getMemberCount(h, levelIndex);
        int levelCardinality = h.getLevel(levelIndex).getCardinality();
        return memberCountAtLevel == levelCardinality;
    }
    
    /**
     * newMembers must line up row by row with members. When a row's length changes, an empty new
     * row drops the cached entry. A cached entry with exactly one populated level gets that
     * level's count set to the new length. Any other cached entry is dropped and is recounted
     * later from the new rows.
     */
    public void selectionsSubsetted(IMember[][] newMembers) {
        if (members == null) {
            throw new UnsupportedOperationException("Can only use subsetting when built with IMember[][] for now");
        }
        for (int i=0; i < newMembers.length; i++) {
            // members[i].length > 0 is required because the hierarchy is read from the row's first
            // member.
            if ((newMembers[i].length != members[i].length) && members[i].length > 0) {
                IHierarchy h = members[i][0].getHierarchy();
                if (newMembers[i].length == 0) {
                    hierToLevelMemberCount.remove(h);
                } else {
                    if (doesInformationExist(h)) {
                        HashSetInt levelIndexes = getLevelIndexes(h);
                        if (getLevelIndexes(h).size() == 1) {
                            int [] levelMemberCount = getLevelMemberCount(h);
                            int levelIndex = levelIndexes.iterator().next();
                            levelMemberCount[levelIndex] = newMembers[i].length;
                        } else {
                            hierToLevelMemberCount.remove(h);
                        }
                    }
                }
            }
        }
        members = newMembers;
    }
    
    /**
     * Each array is copied, so later edits on either instance do not reach the other. An existing
     * entry for the same hierarchy is overwritten.
     */
    public void populateFrom(MemberLevelInfo other) {
        Iterator<Map.Entry<IHierarchy, int[]>> it = other.hierToLevelMemberCount.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<IHierarchy, int[]> entry = it.next();
            int[] otherLevelMemberCount = entry.getValue();
            int[] levelMemberCount = new int[otherLevelMemberCount.length];
            System.arraycopy(otherLevelMemberCount, 0, levelMemberCount, 0, levelMemberCount.length);
            hierToLevelMemberCount.put(entry.getKey(), levelMemberCount);
        }
    }
    
    public boolean doesInformationExist(IHierarchy h) {
        return hierToLevelMemberCount.containsKey(h);
    }
    
    /**
     * Counts are computed on first request and then cached. If no source has members for h, an
     * all-zero array is cached.
     */
    private int[] getLevelMemberCount(IHierarchy h) {
        int [] memberCountAtLevel = hierToLevelMemberCount.get(h);
        if (memberCountAtLevel == null) {
            memberCountAtLevel = new int[h.getLevelCount()];
            Arrays.fill( memberCountAtLevel, 0 );  //fill with zeroes

            IMember[] hierMembers = null;
            // cjs takes priority over members. In the members case, the row is matched by identity
            // on its first member's hierarchy.
            if (cjs != null) {
                hierMembers = cjs.getMembers(h);
            } else if (members != null){
                for (IMember[] mems : members) {
                    if (mems.length > 0 && mems[0].getHierarchy() == h) {
                        hierMembers = mems;
                        break;
                    }
                }
            }
            if (hierMembers != null) {
                List<MemberLevelCounterTask> tasks = buildTasks(hierMembers, h.getLevelCount() );
                // A single task runs on the calling thread without using the pool.
                if (tasks.size() == 1 ) {
                    memberCountAtLevel = tasks.get(0).call();
                } else {
                    // execute each task and add up the results to build the hier level info.
                    ThreadPool threadPool = ThreadPool.getInstance();
                    CompletionService<int[]> ecs = new ExecutorCompletionService<int[]>( threadPool );

                    for (MemberLevelCounterTask task : tasks) {
                        ecs.submit(task);
                    }
                    // Results arrive in completion order, which is harmless because they are only
                    // summed. An interrupt or task failure is wrapped in XQERuntimeException and
                    // nothing is cached.
                    for (int i=0; i< tasks.size(); i++) {
                        int [] taskValues;
                        try {
                            taskValues = ecs.take().get();
                        } catch (InterruptedException e) {
                            throw new XQERuntimeException(e);
                        } catch (ExecutionException e) {
                            throw new XQERuntimeException(e);
                        }
                        for (int j=0; j< memberCountAtLevel.length; j++) {
                            memberCountAtLevel[j] += taskValues[j];
                        }                    
                    }
                }
            }
            hierToLevelMemberCount.put(h, memberCountAtLevel);
        }
        return memberCountAtLevel;
    }

    /**
     * Splits the members into contiguous ranges, and the last range absorbs the remainder. For
     * example, 1,500,000 members at the default size give 2 tasks, [0,750000) and
     * [750000,1500000). An empty array gives one task over [0,0), which yields all zeros.
     */
    private List<MemberLevelCounterTask> buildTasks(IMember[] hierMembers, int numLevels) {
        List<MemberLevelCounterTask> tasks = new ArrayList<MemberLevelCounterTask>();
        int taskCount = calcTaskCount(hierMembers);
        int mbrsPerTask = hierMembers.length / taskCount;
        int startIndex = 0;
        for (int i=0; i < taskCount; i++) {
          int endIndex = startIndex + mbrsPerTask;
          if (i == taskCount - 1) {
              // last task so force the endIndex to the final member of the hierarchy
              endIndex = hierMembers.length;
          }
          tasks.add(new MemberLevelCounterTask( hierMembers, startIndex, endIndex, numLevels));
          startIndex = endIndex;
        }
        return tasks;
    }

    /**
     * Keeps the count between 1 and MAX_TASKS. For example, 300,000 members give 1 task, and
     * 20,000,000 give 28, which is capped at 16.
     */
    private int calcTaskCount(IMember[] hierMembers) {
        int tasks = hierMembers.length / membersPerTask;
        if (tasks == 0) {
            return 1; // for hierarchies will less than the min task size
        } else if (tasks > MAX_TASKS) {
            return MAX_TASKS;
        }
        return tasks;
    }

    public static void setMembersPerTask(int mbrsPerTask) {
        MemberLevelInfo.membersPerTask = mbrsPerTask;
    }

    private static class MemberLevelCounterTask implements Callable<int[]>  {
        private final IMember[] mbrs;
        private final int startIndex;
        private final int endIndex;
        private final int levelCount;

        MemberLevelCounterTask(IMember[] members, int startIdx, int endIdx, int numLevels) {
            mbrs = members;
            startIndex = startIdx;
            endIndex = endIdx;
            levelCount = numLevels;
        }

        /**
         * Counts the members in [startIndex, endIndex) by level index. Each member's level index
         * must be below levelCount.
         */
        public int[] call() {
            final int [] memberCountByLevel = new int[levelCount];
            for (int i= startIndex; i < endIndex; i++) {
                memberCountByLevel[mbrs[i].getLevel().getIndex()]++;
            }
            return memberCountByLevel;
        }

        public String toString() {
            return "MemberLevelCounterTask @ index " + startIndex;
        }
    }
}

/*
 * Caches member sets keyed by a query string and evicts least recently used entries once the total
 * member count of all entries exceeds a configured limit. A ListOrderedMap keeps keys in order
 * with the oldest first. get moves a found entry to the end, and put appends an entry and then
 * evicts from the front. The running member total is updated by put and its eviction loop while
 * the instance lock is held. A limit of -1 turns eviction off.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.trace.LogLevel;

import java.util.HashSet;

import org.apache.commons.collections.map.ListOrderedMap;

public class SecurityLookupQueryCache
{
    /**
     * Holds its own copy of a member set, so later changes to the set given to put do not alter
     * the cached members.
     */
    public final class MemberSetEntry
    {
        private HashSet<IMember> mMemberSet;

        private MemberSetEntry(HashSet<IMember> generalSet)
        {
            super();
            mMemberSet = new HashSet<IMember>();
            mMemberSet.addAll(generalSet);
        }

        /**
         * Returns the internal set itself, not a copy; the eviction loop reads its size to lower
         * the running total.
         */
        public HashSet<IMember> getGeneralSet()
        {
            return mMemberSet;
        }

        public void addAllTo(HashSet<IMember> destinationMemberSet)
        {
            destinationMemberSet.addAll(mMemberSet);
        }

        @Override
        public String toString()
        {
            // With two members a and b this yields text such as {{[a], [b]}}: the outer braces
            // come from here and the inner ones from printMemberSet.
            StringBuilder str = new StringBuilder(OPEN_BRACE);

            printMemberSet(str, mMemberSet);

            str.append(CLOSE_BRACE);

            return str.toString();
        }

        private void printMemberSet(StringBuilder str, HashSet<IMember> set)
        {
            str.append(OPEN_BRACE);
            int count = 0;
            for (IMember member : set)
            {
                if (count != 0)
                {
                    str.append(COMMA_SPACE);
                }

                str.append(OPEN_BRACKET).append(member.getName()).append(CLOSE_BRACKET);

                // Stops after PRINT_LIMIT names; for 150 members it prints 100 names followed by
                // ", remaining 50 members skipped".
                if (++count >= PRINT_LIMIT)
                {
                    str.append(COMMA_SPACE).append("remaining ").append(set.size() - count).append(" members skipped");
                    break;
                }
            }
            str.append(CLOSE_BRACE);
        }
    }

    /**
     * Limit value that disables eviction entirely.
     */
    private static final int NO_LIMIT_CACHE_SIZE = -1;
    private static final int PRINT_LIMIT = 100;

    private static final String OPEN_BRACE = "{";
    private static final String CLOSE_BRACE = "}";
    private static final String COMMA_SPACE = ", ";
    private static final String OPEN_BRACKET = "[";
    private static final String CLOSE_BRACKET = "]";

    /**
     * Maximum total members across all entries, or NO_LIMIT_CACHE_SIZE; it is read during put, so
     * a change through setMaxMemberLimit takes effect only at the next put.
     */
    private int mMaxMemberLimit;
    /**
     * Sum of the set sizes added by put, minus the sizes of evicted entries.
     */
    private int mTotalMemberCount = 0;

    private final ListOrderedMap mMemberSetEntries = new ListOrderedMap();

    public SecurityLookupQueryCache()
    {
        // The limit is read once from the cube manager's configuration when the cache is created.
        mMaxMemberLimit = ROLAPCubeManager.getInstance().getConfig().getSecurityMaxCachedMembers();

        if (ROLAPLog.isOn("ROLAPCubes.Security", LogLevel.INFO))
        {
            ROLAPLog.log("ROLAPCubes.Security", "Security cache member limit:" + mMaxMemberLimit);
        }
    }

    public MemberSetEntry get(String query)
    {
        MemberSetEntry entry = null;

        synchronized (this)
        {
            // move the entry to the end of the ordering so it is evicted last
            entry = (MemberSetEntry) mMemberSetEntries.remove(query);
            if (entry != null)
            {
                mMemberSetEntries.put(query, entry);
            }
        }

        return entry;
    }

    public MemberSetEntry put(String query, HashSet<IMember> generalSet)
    {
        synchronized (this)
        {
            MemberSetEntry newEntry = new MemberSetEntry(generalSet);

            // The total is raised before eviction, so the loop below sees a count that includes
            // the new set.
            mTotalMemberCount += generalSet.size();

            if (ROLAPLog.isOn("ROLAPCubes.Security", LogLevel.INFO))
            {
                ROLAPLog.log("ROLAPCubes.Security", String
                        .format("Adding cache entry, sizes before: %d queries, %d members", getQueryCacheSize(),
                                getTotalCachedMemberCount()));
            }

            mMemberSetEntries.put(query, newEntry);

            if (ROLAPLog.isOn("ROLAPCubes.Security", LogLevel.INFO))
            {
                ROLAPLog.log("ROLAPCubes.Security", String.format("Adding cache entry, sizes after: %d queries,  %d members",
                        getQueryCacheSize(), getTotalCachedMemberCount()));
            }

            if (ROLAPLog.isOn("ROLAPCubes.Security", LogLevel.TRACE))
            {
                ROLAPLog.log("ROLAPCubes.Security", "Adding cache entry, key: " + query);
                ROLAPLog.log("ROLAPCubes.Security", "Adding cache entry, value: " + newEntry.toString());
            }

            // no limit
            if (mMaxMemberLimit == NO_LIMIT_CACHE_SIZE)
            {
                return newEntry;
            }

            // Worked case: with a limit of 100 and A(60) then B(30) cached, putting C(50) gives
            // 140. A is removed, leaving 80, and the loop ends.
            while (mTotalMemberCount > mMaxMemberLimit)
            {
                String key = (String) mMemberSetEntries.firstKey();

                // When the oldest key is the one being put, nothing older is left to drop, so the
                // loop stops and the total may stay above the limit.
                if (key.equals(query))
                {
                    if (ROLAPLog.isOn("ROLAPCubes.Security", LogLevel.INFO))
                    {
                        ROLAPLog.log("ROLAPCubes.Security", "Keeping the entry that we just added");
                    }
                    break;
                }

                if (ROLAPLog.isOn("ROLAPCubes.Security", LogLevel.INFO))
                {
                    ROLAPLog.log("ROLAPCubes.Security",
                            String.format("Removing cache entry, sizes before: %d queries, %d members",
                                    getQueryCacheSize(), getTotalCachedMemberCount()));
                }

                MemberSetEntry entry = (MemberSetEntry) mMemberSetEntries.remove(key);

                if (ROLAPLog.isOn("ROLAPCubes.Security", LogLevel.TRACE))
                {
                    ROLAPLog.log("ROLAPCubes.Security", "Removing cache entry, key: " + key);
                    ROLAPLog.log("ROLAPCubes.Security", "Removing cache entry, value: " + entry.toString());
                }

                mTotalMemberCount -= entry.getGeneralSet().size();

                if (ROLAPLog.isOn("ROLAPCubes.Security", LogLevel.INFO))
                {
                    ROLAPLog.log("ROLAPCubes.Security",
                            String.format("Removing cache entry, sizes after: %d queries, %d members",
                                    getQueryCacheSize(), getTotalCachedMemberCount()));
                }

            }

            return newEntry;
        }
    }

    public int getQueryCacheSize()
    {
        int size = 0;
        synchronized (this)
        {
            size = mMemberSetEntries.size();
        }

        return size;
    }

    public int getTotalCachedMemberCount()
    {
        return mTotalMemberCount;
    }

    public void setMaxMemberLimit(int limit)
    {
        mMaxMemberLimit = limit;
    }
}

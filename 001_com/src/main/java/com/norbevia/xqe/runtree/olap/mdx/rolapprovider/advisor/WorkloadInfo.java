/*
 * Collects workload data for one request so that a WorkloadLogger can record it. The two-argument
 * constructor captures the request identity, package, report, user and a timestamp from the
 * RequestEnvironment. Callers then fetch WorkloadEntry objects by id through getEntry, which
 * creates them on first use, and fill in measures, row counts, cache hits, access-type bits,
 * aggregate name, timing, query type and per-hierarchy level and member details. save hands the
 * whole object to the logger given to the two-argument constructor.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.QueryType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkloadInfo
{

    /**
     * Wraps one member unique name string. Its constructor is package-private, so code outside
     * this package gets records only through HierarchyRecord.addMember.
     */
    static public class MemberRecord
    {

        private String mMun;

        MemberRecord(String mun)
        {
            mMun = mun;
        }

        public String getMun()
        {
            return mMun;
        }
    }

    static public class HierarchyRecord
    {

        private String mLevelName;

        private List<MemberRecord> mMembers = new ArrayList<MemberRecord>();

        /**
         * Fixed at construction from the count passed to addHierarchy; addMember does not change
         * it, so it can differ from the size of mMembers.
         */
        private int mMemberCount;

        public HierarchyRecord(int memberCount)
        {
            mMemberCount = memberCount;
        }

        public String getLevelName()
        {
            return mLevelName;
        }
        
        public void addMember(String mun)
        {
            mMembers.add(new MemberRecord(mun));
        }

        public List<MemberRecord> getMembers()
        {
            return mMembers;
        }

        public int getMemberCount()
        {
            return mMemberCount;
        }
        
        /**
         * A hierarchy can take only one level: a second call throws even if it passes the same
         * name. Until the first call the level name is null.
         */
        public void addLevel(String name)
        {
            if (mLevelName != null)
            {
                throw new XQERuntimeException(
                        XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                        "More than one level per hierarchy is not supported.");
            }
            mLevelName = name;
        }
    }

    static public class WorkloadEntry
    {

        private List<String> mMeasures = new ArrayList<String>();

        /**
         * Two-level lookup keyed first by dimension name, then by hierarchy name, holding one
         * HierarchyRecord for each pair.
         */
        private Map<String, Map<String, HierarchyRecord>> mMetadataMap = new HashMap<String, Map<String, HierarchyRecord>>();

        private long mNumberOfRows;

        private boolean mCacheHit;

        /**
         * Bit set built up by setAccessType. It starts with no bits set and no method clears bits.
         */
        private int mAccessType = 0;

        private String mAggregateName;
        
        private long mExecutionTime;
        
        private QueryType queryType;

        public void addMeasure(String name)
        {
            mMeasures.add(name);
        }

        public List<String> getMeasures()
        {
            return mMeasures;
        }

        public void setNumberOfRows(long numberOfRows)
        {
            mNumberOfRows = numberOfRows;
        }

        public long getNumberOfRows()
        {
            return mNumberOfRows;
        }

        /**
         * Sets the access type based on the bitFlag
         * 
         * This method adds the bitFlag int to the current mAccessType 
         * via bitwise or (ie new val = current val | bitFlag).
         * 
         * @param accessTypeFlag the flag to be added to the access type
         */
        public void setAccessType(int accessTypeFlag)
        {
            // OR only adds bits. For example, flags 1 and then 4 leave the value at 5, and setting
            // 1 again changes nothing.
            mAccessType |= accessTypeFlag;
        }

        /**
         * Returns true if all bits of the given flag are contained within
         * this WorkloadEntry's getAccessType().
         * 
         * @param accessTypeFlag the flag to be checked for within this
         *        WorkloadEntry's access type
         *        
         * @return true if the access type contains the flag
         */
        public boolean isAccessed(int accessTypeFlag)
        {
            // Every bit of the flag must be present. With a value of 5, isAccessed(4) is true and
            // isAccessed(6) is false because bit 2 is unset; isAccessed(0) is always true.
            return ((mAccessType & accessTypeFlag) == accessTypeFlag);
        }

        /**
         * @return the access flag of this workloadEntry as an int.
         */
        public int getAccessType()
        {
            return mAccessType;
        }

        public void setCacheHit(boolean cacheHit)
        {
            mCacheHit = cacheHit;
        }

        public boolean isCacheHit()
        {
            return mCacheHit;
        }

        public void setAggregateName(String aggregateName)
        {
            mAggregateName = aggregateName;
        }

        public String getAggregateName()
        {
            return mAggregateName;
        }
        
        public void setExecutionTime(long executionTime)
        {
            mExecutionTime = executionTime;    
        }
        
        public long getExecutionTime()
        {
            return mExecutionTime;
        }

        /**
         * Returns the hierarchy record, creating it if it does not exist yet.
         * 
         * @param hierarchy the hierarchy name
         * @param dimension the dimension name
         * @param numberOfMembers the member count for a new record
         * @return the hierarchy record
         */
        public HierarchyRecord addHierarchy(String hierarchy, String dimension,
                int numberOfMembers)
        {
            // Note the argument order, hierarchy before dimension, while the map nests dimension
            // first. Each call with an existing pair returns the existing record.
            Map<String, HierarchyRecord> hierarchyMap = mMetadataMap
                    .get(dimension);
            if (hierarchyMap == null)
            {
                hierarchyMap = new HashMap<String, HierarchyRecord>();
                mMetadataMap.put(dimension, hierarchyMap);
            }

            HierarchyRecord hierRecord = hierarchyMap.get(hierarchy);
            if (hierRecord == null)
            {
                // The member count applies only when the record is first created; later calls for
                // the same pair ignore numberOfMembers.
                hierRecord = new HierarchyRecord(numberOfMembers);
                hierarchyMap.put(hierarchy, hierRecord);
            }
            return hierRecord;
        }

        public Map<String, Map<String, HierarchyRecord>> getMetadataMap()
        {
            return mMetadataMap;
        }
        
        /**
         * Returns null if the dimension or the hierarchy has no record, or if addLevel was never
         * called on that record.
         */
        public String getLevelName(String dimensionName, String hierarchyName)
        {
            String levelName = null;
            Map<String, HierarchyRecord> hierarchyMap = mMetadataMap
            .get(dimensionName);
            if (hierarchyMap != null)
            {
                HierarchyRecord hierarchyRecord = hierarchyMap.get(hierarchyName);
                if (hierarchyRecord != null)
                {
                    levelName = hierarchyRecord.getLevelName();
                }
            }
            return levelName;
        }

        /**
         * @return the queryType
         */
        public QueryType getQueryType()
        {
            return queryType;
        }

        /**
         * @param theQueryType the queryType to set
         */
        public void setQueryType(QueryType theQueryType)
        {
            queryType = theQueryType;
        }
    }

    /**
     * Stays null when the no-argument constructor is used, and save depends on it.
     */
    private WorkloadLogger mLogger;

    private String mRequestID;

    private String mSubRequestID;

    private String mPackageName;

    private String mReportName;

    private String mUser;

    private Date mDateTime;

    private long mExecutionTime;

    /**
     * Entries keyed by the id passed to getEntry, filled lazily as callers ask for them.
     */
    private Map<String, WorkloadEntry> mWorkloadMap = new HashMap<String, WorkloadEntry>();

    /**
     * Constructor
     */
    public WorkloadInfo()
    {
    }

    /**
     * Constructor
     * @param logger
     * @param reqEnv
     */
    public WorkloadInfo(WorkloadLogger logger, RequestEnvironment reqEnv)
    {
        mLogger = logger;
        mRequestID = reqEnv.getRequestID();
        mSubRequestID = reqEnv.getSubRequestID();
        mPackageName = reqEnv.getPackageName();
        // If the environment has no package name, the package named in the request document is
        // used instead.
        if (null == mPackageName)
        {
            // Try to read the package name from the request document.
            mPackageName = reqEnv.getPackageFromRequestDocument();  
        }
        mReportName = reqEnv.getReportName();
        mUser = ContentManager.getUserName(reqEnv);
        // The timestamp marks when this object is built, not when save runs.
        mDateTime = new Date(System.currentTimeMillis());
        // Stays zero until setExecutionTime supplies the request's total time.
        mExecutionTime = 0L;
    }
    
    /**
     * set request execution time
     * @param executionTime
     */
    public void setExecutionTime(long executionTime)
    {
        mExecutionTime = executionTime;    
    }

    public void save()
    {
        // Passes this whole object, with all its entries, to the logger.
        mLogger.logWorkloadInfo(this);
    }

    /**
     * Get-or-create lookup: repeated calls with the same id return the same entry, so data for one
     * id builds up in a single WorkloadEntry.
     */
    public WorkloadEntry getEntry(String id)
    {
        WorkloadEntry entry = mWorkloadMap.get(id);
        if (entry == null)
        {
            entry = new WorkloadEntry();
            mWorkloadMap.put(id, entry);
        }
        return entry;
    }

    public String getRequestID()
    {
        return mRequestID;
    }

    public String getSubRequestID()
    {
        return mSubRequestID;
    }

    public String getPackageName()
    {
        return mPackageName;
    }

    public String getReportName()
    {
        return mReportName;
    }

    public String getUser()
    {
        return mUser;
    }

    public Date getDateTime()
    {
        return mDateTime;
    }

    public long getExecutionTime()
    {
        return mExecutionTime;
    }

    public Collection<WorkloadEntry> getWorkloadEntries()
    {
        // Returns the HashMap's values view rather than a copy, so entries created later through
        // getEntry show up in it. Its iteration order is not defined.
        return mWorkloadMap.values();
    }
}

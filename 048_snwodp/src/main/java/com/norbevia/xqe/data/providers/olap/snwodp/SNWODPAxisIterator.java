package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.conn.bapi.JBapiException;
import com.norbevia.xqe.conn.bapi.JBapiTable;
import com.norbevia.xqe.data.providers.ProviderIteratorBase;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.RollupTypeEnum;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.resultsets.md.Tuple;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.LRUMap;

/**
 * Iterates one axis of an SAP result set, returning one Tuple per group of rows in the axis table.
 * A tuple takes one row per axis dimension, so an axis of 3 dimensions with 12 rows yields 4
 * tuples.
 */
public class SNWODPAxisIterator extends ProviderIteratorBase {
    private volatile boolean isReleased = false;
    private long currRowIndex = 0;
    private ICube mCube = null;
    private SNWODPAxisInfo mAxisInfo;
    private SNWODPSAPData mSapData;
    private boolean mHasNext;
    private int mAxisSize;
    private SNWODPResultSet mSapResultSet;
    private Map<String,Member> memberCache = null;
    private Map<Integer,Object> dimProperties = null;
    @SuppressWarnings("unchecked")
	private Map<String,String>[] memberProperties = null;
    private final int id;

    private static final int STRING_POOL_SIZE = 100;
    /**
     * Holds at most 100 distinct strings; the least recently used entry is evicted once the pool
     * is full, so repeated property names share one instance.
     */
    private LRUMap stringPool = new LRUMap(STRING_POOL_SIZE);
    
    /**
     * Returns a shared instance equal to the argument, adding the argument to the pool when no
     * equal string is pooled yet.
     */
    private String poolString(String string) {
    	// Check for an existing instance of the string in the pool.
    	String pooledString = (String) stringPool.get(string);
    	if (pooledString != null) {
    		return pooledString;
    	}
    	
    	// This string is not in the pool, so we'll put the input
    	// string (which might be the same instance we pulled out
    	// of the table) in the pool
    	stringPool.put(string, string);
    	
    	return string;
    }

    public SNWODPAxisIterator(SNWODPResultSet resultSet, XDataContext xDataContext, ICube cube, 
                              SNWODPAxisInfo axisInfo, Integer nodeID, int iterID) throws SNWODPException {
        // The base class must be constructed before any field assignment, so the try block below
        // cannot cover a failure here.
        super(resultSet, xDataContext, nodeID);

        try {
            mCube = cube;
            mAxisInfo = axisInfo;
            mSapResultSet = resultSet;
            id = iterID;

            // The axis key chooses both the edge number and which axis data is fetched.
            super.setEdgeNumber(mAxisInfo.getAxisKey());
            mSapData = mSapResultSet.executeGetAxisDataFunction(mAxisInfo.getAxisKey(), 0, 0);
            // The axis size counts rows, not tuples; currRowIndex is compared against it.
            mAxisSize = mSapData.getRowCount(2);

            if(SNWODPLog.isOn("DataQuery",LogLevel.INFO)) {
                int maxRows = SNWODPConfig.instance().getMaxTableDumpRows();
                SNWODPLog.getLogger("DataQuery").log(LogLevel.INFO,
                        mSapData.getData(2).traceToString(maxRows));
            }
            
            // Create a hashmap to store the current set of members.
            memberCache = extractMembers();
            // Only set hasNext if there is a row to gather
            if (currRowIndex < mAxisSize) {
                mHasNext = true;
            }
        } catch (SNWODPException e) {
            // Releases what was acquired so far before rethrowing, since the caller never receives
            // this instance to release.
            release();
            throw e;
        }
    }

    /*
     * If a cancel was requested for this job
     * then it will be notified as an exception.
     */
    private void checkForCancel() throws OperationCanceledException {
    	mSapResultSet.checkForCancel();
    }

    public int getID() {
        return id;
    }

    /**
     * Returns null both at the end of the axis and when a row names a member missing from the
     * cache, so callers cannot tell those cases apart.
     */
    public Object nextImpl() throws SNWODPException {

        if(SNWODPLog.isOn("DataQuery",LogLevel.TRACE)) {
            SNWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
                "NextImpl called on AxisIterator.");
        }

        if (!mHasNext) {
            if(SNWODPLog.isOn("DataQuery",LogLevel.TRACE)) {
                SNWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
                     "AxisIterator has no next tuple.");
            }
            return null;
        }

        IMember[] tuple = null;
        
        // Prepare the next tuple
        if (currRowIndex < mAxisSize) {
             tuple = getNextTuple();
        }
        
        if (tuple == null || tuple.length == 0) {
            if(SNWODPLog.isOn("DataQuery",LogLevel.TRACE)) {
                SNWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
                     "AxisIterator next tuple is null or empty.");
            }
            return null;
        }
        
        // Increment the current position only if I found a tuple
        currentIndex++;
        // Recomputed after each tuple so the last full group of rows ends the iteration.
        mHasNext = (currRowIndex < mAxisSize);

        Tuple result = new Tuple(tuple, false);

        if(SNWODPLog.isOn("DataQuery",LogLevel.TRACE)) {
            SNWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
                "AxisIterator.nextImpl found tuple: " + result.toString());
        }
        return result;
    }
    
    
    // NOTE: This method returns a tuple of size 0 if a member is not found
    // since this implies a zero filled slot. We must handle this gracefully.
    // Returning null would imply end of data collection.
    // Returns the next tuple in the Axis Table.
    private IMember[] getNextTuple() throws SNWODPException {
        JBapiTable members = mSapData.getData(2);
        int tupleSize = mAxisInfo.getDimensionNum();

        // calculate how far to go
        int lastRowIndex = (int)currRowIndex + tupleSize;
        ArrayList<Member> axisMembers = new ArrayList<Member>(tupleSize);
        
        try{
            for (int i = (int)currRowIndex; i < lastRowIndex; i++) {
                checkForCancel();
                members.moveTo(i);
                String uName = members.getFieldByIndex(2);
                Member member = memberCache.get(uName);
                if (member != null) {
                    axisMembers.add(member);
                    currRowIndex++;
                } else {
                    if(SNWODPLog.isOn("DataQuery",LogLevel.TRACE)) {
                        SNWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
                            "Member not found: " + uName);
                    }
                    return new IMember[0];
                }
            }
        }catch(JBapiException ex){
            throw new SNWODPException(SNWODPMessageKeys.ERR_GET_TUPLE, ex);
        }
        
        return axisMembers.toArray(new IMember[0]);
    }
    
    /**
     * Create a HashMap of Member objects based on the data from the Axis Table. 
     * Create each Member from information in the Axis Table, Optional Property
     * Keys, and Optional Property Values tables. Optional Property Keys map
     * the property names to their associated dimension. Each row of the
     * Optional Property Values table contains an ordinal to specify which
     * member the property associates with. You must know the member's
     * dimension to know which names to use to access the Optional Properties.
     * 
     * @return The member unique name keyed table of members.
     * @throws SNWODPException 
     */
    private HashMap<String, Member> extractMembers() throws SNWODPException {
        HashMap<String, Member> tempCache = null;
        JBapiTable members = mSapData.getData(2);
        Integer dimKey;
        int ordinal;
        int levelIndex;
        String name;
        String caption;
        String uName;

        // Must run before the loop, which reads dimProperties and memberProperties through
        // getOptionalProperties(int, int).
        getOptionalProperties();

        try {
            int rowCount = members.getNumRows();
            // Sized to the row count; duplicate unique names make the map smaller than that.
            tempCache = new HashMap(rowCount);
            // populate the memberCache
            for (int i = 0; i < rowCount; i++) {
                checkForCancel();
                members.moveTo(i);
                uName = members.getFieldByIndex(2);

                // Disallow duplicates from being added from duplicate
                //  entries in the query result.
                if (!tempCache.containsKey(uName)) {
                    Member member = new Member();
                    
                    dimKey = XQEIntegerPool.getInteger(members.getFieldIntByIndex(1));
                    ordinal = members.getFieldIntByIndex(0);
                    Map<String, String> properties = getOptionalProperties(dimKey, ordinal);
                    // An empty name falls back to the caption after the property loop.
                    name = "";
                    caption = members.getFieldByIndex(3);
                    member.setProperty("DIM_KEY",dimKey);
                    member.setChildrenCardinality(XQEIntegerPool.getInteger(members.getFieldIntByIndex(6)));
                    member.setCaption(caption);

                    levelIndex = members.getFieldIntByIndex(5);
                    member.setUniqueName(uName);
                    if (properties != null && !properties.isEmpty()) {
                        Set<Map.Entry<String, String>> properlySet = properties.entrySet();
                        Iterator<Map.Entry<String, String>> iter = properlySet.iterator();
                        while (iter.hasNext()) {
                            Map.Entry<String, String> entry = iter.next();
                            String secondLevelKey = entry.getKey();
                            IDimension dim = this.mAxisInfo.getDimension(dimKey);
                            String dimUName = dim.getUniqueName();

                            if (secondLevelKey.equals("[MEMBER_NAME]")) {
                                name = entry.getValue();
                            } else if (secondLevelKey.equals("[PARENT_UNIQUE_NAME]")) {
                                member.setParentUniqueName(entry.getValue());
                            } else if (secondLevelKey.equals("[PARENT_LEVEL]")) {
                                try{
                                  member.setParentLevelNumber(Integer.parseInt(entry.getValue()));
                                }catch(NumberFormatException nfe){
                                  throw new SNWODPException(SNWODPMessageKeys.ERR_NON_NUMERIC, "Parent Level", entry.getValue());
                                }
                            } else if (secondLevelKey.equals("[DESCRIPTION]")) {
                                member.setDescription(entry.getValue());
                            } else if (secondLevelKey.equals("[MEMBER_UNIQUE_NAME]")) {
                                // Defaults to the full unique name; for time dimensions it is
                                // replaced by the extracted key when that key is a date.
                                member.setProperty("SAP_BUSINESS_KEY", uName);

                                IDimension aDimension = this.mCube.getDimension(dimUName);

                                String sapBusinessKey = SNWODPUtility.getSAPMemberUniqueNameKey(uName);

                                // A dimension absent from the cube is not treated as a time
                                // dimension.
                                if (aDimension != null && aDimension.isTimeDimension()) {
                                    if (SNWODPUtility.DateUtils.isDateType(sapBusinessKey)) {
                                        member.setProperty("SAP_BUSINESS_KEY", sapBusinessKey);
                                    }
                                }

                                StringValue value = DataValueFactory.createStringValue();
                                value.set(sapBusinessKey);
                                member.setBusinessKey(value);

                            } else {
                                // Any other property is stored under its dimension's unique name
                                // joined by a dot, so equal property names from different
                                // dimensions stay apart.
                                member.setProperty(dimUName + "." + secondLevelKey, entry.getValue());
                            }

                        }
                    }
                    member.setRollupType(RollupTypeEnum.ROLLUP);
                    member.setType(MemberTypeEnum.UNKNOWN);
                    if (name.equals("")) {
                        name = caption;
                    }
                    // Throws when no level can be resolved, so one bad member stops the whole
                    // axis.
                    setLevel(member,dimKey, levelIndex);
                    member.setName(name);
                    tempCache.put(uName, member);
                }
            }
        } catch (JBapiException e) {
            throw new SNWODPException(SNWODPMessageKeys.ERR_GET_AXIS_MEMBERS, e);
        }
        // make sure we clear all the memory, it may be superfluous with GC
        this.memberProperties = null;
        this.dimProperties = null;
        return tempCache;
    }

    /**
     * Resolves the member's level in the cube. A measures dimension absent from the cube gets no
     * level and no connection.
     */
    private void setLevel(Member member,int dimKey, int levelNo){
        String memberUName = member.getUniqueName();
        IDimension dim = this.mAxisInfo.getDimension(dimKey);
        String dimUName = dim.getUniqueName();
        IDimension aDimension = this.mCube.getDimension(dimUName);
        // Check for the Measures Dimension
        if (aDimension == null && dimUName.equals("[Measures]")) {
            // skip - don't set levels for the measures dimension
            return;
        }
        
        ILevel aLevel = null;

        if (aDimension != null) {
            if (aDimension.isMeasuresDimension()) {
                if(SNWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
                    SNWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
                            "AxisIterator.getNextTuple processing Measure Dimension");
                }

                IHierarchy aHierarchy = aDimension.getDefaultHierarchy();
                // Measures always take the first level of the default hierarchy, ignoring levelNo.
                aLevel = aHierarchy.getLevel(0);

            } else {
                if(SNWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
                    SNWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
                            "AxisIterator.getNextTuple processing non-Measure Dimension");
                }
                // extract the HierarchyName from the UName of the member
                String hierUName = memberUName.substring(0, memberUName.indexOf("].[") + 1);

                String keyDate = this.mSapResultSet.getKeyDate();
                // The result set key date is passed along to choose the hierarchy.
                IHierarchy aHierarchy = aDimension.getHierarchy(hierUName, keyDate, null, null);
                aLevel = aHierarchy.getLevel(levelNo);
            }
        }

        if (aLevel != null) {
            member.setLevel(aLevel);
            // Members can belong to the owning cube's connection
            // so we must check first.
            MetadataConnection connection = aLevel.getConnection();
            if (connection == null) {
                connection = this.mCube.getConnection();
            }
            member.setConnection(connection);
        } else {
            throw new SNWODPException(SNWODPMessageKeys.ERR_MEM_LVL_NOT_FOUND, 
                                      memberUName);
        }
    }
    
    /**
     * fast look-up to find the property values and names, must call 
     * getOptionalProperties() before this.
     * @param dimKey The current dimension handled.
     * @param ordinal The ordinal of the member.
     * @return the property names mapped to their values, or null if none are available
     * @throws com.norbevia.xqe.data.providers.olap.snwodp.SNWODPException 
     */
    @SuppressWarnings("unchecked")
	private Map<String, String> getOptionalProperties(int dimKey,
            int ordinal) throws SNWODPException {

        Map<String, String> properties = null;

        if (this.memberProperties == null || this.dimProperties == null) {
            return null;
        }

        Map<String, String> propertyName = (Map<String, String>) this.dimProperties.get(dimKey);


        if (propertyName != null && ordinal >= 0 && ordinal < memberProperties.length
                && memberProperties[ordinal] != null) {
            properties = new HashMap<String, String>(propertyName.size());
            // copy the properties
            Iterator<String> iter = propertyName.keySet().iterator();
            String key;
            String value;
            while (iter.hasNext()) {
                // Cycle over the names
                key = iter.next();
                // check that the properties exist
                value = memberProperties[ordinal].get(key);
                if (value != null) {
                    // Put the property name and value into the hash
                    properties.put(poolString(propertyName.get(key)), value);
                }
            }
        }

        return properties;
    }
    
    @SuppressWarnings("unchecked")
	private void getOptionalPropertiesKey() throws SNWODPException {
        JBapiTable propertyKeys;
        int dimKey;
        int tempKey;
        int rowCount;
        Map<String,String> propertyNames;
        
        if (this.dimProperties == null) {
            propertyKeys = mSapData.getData(1);
            
            if (propertyKeys == null) {
                throw new SNWODPException(SNWODPMessageKeys.ERR_TABLE_NOT_FOUND,
                        "OPTION_PRPTYS_KEYS");
            }

            try{
                rowCount = propertyKeys.getNumRows();
                if(rowCount > 0){

                    this.dimProperties = new HashMap<Integer,Object>();
                    
                    if(SNWODPLog.isOn("DataQuery",LogLevel.INFO)) {
                        SNWODPLog.getLogger("DataQuery").log(LogLevel.INFO,
                            propertyKeys.traceToString(SNWODPConfig.instance().getMaxTableDumpRows()));
                    }
                    
                    // walk the first row and start from there
                    propertyKeys.moveTo(0);

                    propertyNames = new HashMap();
                    dimKey = propertyKeys.getFieldIntByIndex(0);
                    propertyNames.put(propertyKeys.getFieldByIndex(2), poolString(propertyKeys.getFieldByIndex(1)));

                    // walk the jbapi table until the dimkey changes then
                    // add the hashmap and go for the next round;
                    // the row that starts a new dimension is read again
                    for (int i = 1; i < rowCount; ) {
                        propertyKeys.moveTo(i);
                        
                        tempKey = propertyKeys.getFieldIntByIndex(0);
                        if (tempKey == dimKey) {
                            // put the key
                            // key is the user defined name value is the actual name
                            propertyNames.put(propertyKeys.getFieldByIndex(2), poolString(propertyKeys.getFieldByIndex(1)));
                            i++;
                        } else {
                            // New Key
                            // Put the old member
                            this.dimProperties.put(XQEIntegerPool.getInteger(dimKey), propertyNames);
                            // reset the oldkey
                            dimKey = tempKey;
                            // new hashmap for this member
                            propertyNames = new HashMap();
                        }
                    }
                    // add the last one.
                    this.dimProperties.put(XQEIntegerPool.getInteger(dimKey), propertyNames);

                }
                
            }catch(JBapiException ex){
                throw new SNWODPException(SNWODPMessageKeys.ERR_GET_AXIS_MEM_PROP_KEYS,ex);
            }
        
        }

    }
    
    @SuppressWarnings("unchecked")
	private void getOptionalProperties() throws SNWODPException {
        JBapiTable properties;
        int rowCount;
        int tempOrdinal;
        int ordinal;
        Map<String, String> propertyNames;
        String key;
        String val;

        getOptionalPropertiesKey();

        if (this.memberProperties == null) {
            properties = mSapData.getData(0);
            if (properties == null) {
                throw new SNWODPException(SNWODPMessageKeys.ERR_TABLE_NOT_FOUND,
                        "OPTION_PRPTYS_VALS");
            }

            rowCount = properties.getNumRows();
            // One extra slot so an ordinal equal to the row count still fits. Unused slots stay
            // null.
            this.memberProperties = new Map[rowCount + 1];

            try {
                if(SNWODPLog.isOn("DataQuery",LogLevel.INFO)) {
                    SNWODPLog.getLogger("DataQuery").log(LogLevel.INFO,
                        properties.traceToString(SNWODPConfig.instance().getMaxTableDumpRows()));
                }

                if (rowCount > 0) {

                    // walk the first row and start from there
                    properties.moveTo(0);

                    propertyNames = new HashMap();
                    ordinal = properties.getFieldIntByIndex(0);
                    key = properties.getFieldByIndex(1);

                    if(null != key) {
                         val = properties.getFieldByIndex(2);
                        // Null or empty values are dropped, so such properties look absent to
                        // getOptionalProperties(int, int).
                        if(null != val && !"".equals(val)) {
                            propertyNames.put(poolString(key), val);
                        }
                    }

                    // walk the jbapi table until the ordinal changes then
                    // add the hashmap and go for the next round;
                    // the row that starts a new member is read again
                    for (int i = 1; i < rowCount; ) {
                        checkForCancel();
                        properties.moveTo(i);
                        tempOrdinal = properties.getFieldIntByIndex(0);
                        if (tempOrdinal == ordinal) {
                            // put the key
                            // key is the user defined name, value is the actual value
                            key = properties.getFieldByIndex(1);
                            if(null != key) {
                                val = properties.getFieldByIndex(2);
                                if(null != val && !"".equals(val)) {
                                    propertyNames.put(poolString(key), val);
                                }
                            }
                            i++;
                        } else {
                            // New Member
                            // Put the old member
                            this.memberProperties[ordinal] = propertyNames;
                            // reset the oldordinal
                            ordinal = tempOrdinal;
                            // new hashmap for this member
                            propertyNames = new HashMap<String,String>();
                        }
                    }
                    // add the last one
                    this.memberProperties[ordinal] = propertyNames;
                }


            } catch (JBapiException ex) {
                throw new SNWODPException(SNWODPMessageKeys.ERR_GET_AXIS_MEM_PROPS, ex);
            }

        }

    }

    
    /**
     * Synchronized and guarded by isReleased, so a second call only logs an error and returns.
     */
    public synchronized void releaseImpl(){
        if(SNWODPLog.isOn("DataQuery",LogLevel.TRACE)) {
            SNWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
                "Releasing axis iterator with ID: " + id);
        }

        if(isReleased){
            SNWODPLog.getLogger("DataQuery").log(LogLevel.ERROR,
                "Attempt to Release previously released SNWODPAxisIterator with ID: " + id);
            return;
        }
        // Set before freeing so a failure below cannot lead to a second release attempt.
        isReleased = true;
        // Log failures and continue releasing.

        try {
            mSapData.release();
        } catch (Exception ex) {
            SNWODPLog.getLogger("Exception").log(LogLevel.ERROR,ex);
        } finally {
            mSapData = null;
        }
        
        try {
            mAxisInfo.release();
        } catch (Exception ex) {
            SNWODPLog.getLogger("Exception").log(LogLevel.ERROR,ex);
        } finally {
            mAxisInfo = null;
        }

        if(this.memberCache != null){
            this.memberCache.clear();
            this.memberCache = null;
        }
        
        this.mCube = null;
        this.mSapResultSet = null;
    }
}

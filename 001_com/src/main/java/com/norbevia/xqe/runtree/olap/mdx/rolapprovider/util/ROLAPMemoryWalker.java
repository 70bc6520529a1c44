/*
 * Measures how much heap a cube's in-memory ROLAP member cache takes and reports the figures. A
 * caller gets a state object from initMemoryWalker before the members are loaded, which records
 * heap use after requested garbage collection and, when enabled, starts a profiler, and then
 * passes that state to analyzeSizes once loading is done. analyzeSizes reports the heap growth,
 * then walks the object graphs reachable from members, levels, hierarchies and dimensions, in that
 * order, and adds up shallow sizes from the instrumentation agent into totals that also track
 * string and child-list portions. One identity map is shared by the four walks, so each object is
 * charged once, to the first category that reaches it, and the skip sets keep a walk from crossing
 * into other members or into metadata that is measured separately. Each category is logged and
 * appended as a row to a CSV file in the logs directory.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheEngine;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.util.ICacheableNameValueBasedContent;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.provider.Metadata;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Member;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPAllLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCalculatedMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPRelativeTimeMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeMetrics;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAttribute;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaObjectKey;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualHierarchyModelRef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualMemberModelRef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualMemberProxy;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.util.MemoryWalker;
import com.norbevia.xqe.util.OrderedMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

/**
 * 
 * This is a helper class for measuring sizes of ROLAP cube objects in memory. 
 * It is used when we load members for ROLAP cube into in-memory cache
 *
 */
public class ROLAPMemoryWalker 
{
    /**
     * Null when the agent was not loaded on the command line; analyzeSizes checks this before
     * sizing, because every shallow size comes from it.
     */
    private static Instrumentation mInstrumentation = MemoryWalker.getInstrumentation();
    
    // fields used for collecting object sizes
    private static boolean mCalcROLAPMemberSizes = System.getProperty("calcROLAPMemberSizes") != null;
    /**
     * Keeps a second, equality-based set alongside the identity map, as large as that map, so that
     * two distinct instances that are equal are counted as a duplicate.
     */
    private static boolean mRecordDuplicates = System.getProperty("recordDuplicates") != null; // costly!
    /**
     * Needed by both initMemoryWalker and analyzeSizes; analyzeSizes also needs the controller
     * that initMemoryWalker stored in the state.
     */
    private static boolean mRecordMemberCacheSnapshots = System.getProperty("recordYourKitMemberCacheSnapshots") != null;

    private static final boolean DETAILED_LOGGING = false;
    private static final String DUPLICATE_MARK = "***";
    /**
     * A double, so the percentage division in publishMetrics is done in floating point before it
     * is truncated to a whole percent.
     */
    private static final double PERCENT = 100.0;
    /**
     * Per-pass pause used in getUsedMemory for large caches, multiplied by the number of whole
     * cutoff blocks.
     */
    private static final int DEFAULT_GC_DELAY = 1000;
    /**
     * Member count above which getUsedMemory lengthens its pause; see the worked numbers there.
     */
    private static final int MEMBER_COUNT_CUTOFF = 300000;

    //
    // fields we skip - because they create dependencies across members
    //
    private static HashSet<Field> skipFields;
    /**
     * Field names shared by several entries in skipFields. They must match the declared names
     * exactly, or class initialization fails.
     */
    private static final String FIELD_PARENT_MEMBER = "parentMember";
    private static final String FIELD_ROLLUP_TYPE = "rollupType";
    private static final String FIELD_HIERARCHY = "hierarchy";
    private static final String FIELD_META_HIERARCHY = "metaHierarchy";
    private static final String FIELD_M_ERROR_LOGGER = "mErrorLogger";
    private static final String FIELD_CUBE = "cube";
    private static final String FIELD_M_CURRENT_PERIOD_MEMBER = "mCurrentPeriodMember";
    /**
     * Profiler method looked up by reflection both when starting in initMemoryWalker and when
     * finishing in analyzeSizes.
     */
    private static final String CAPTURE_MEMORY_SNAPSHOT_METHOD = "captureMemorySnapshot";

    /**
     * Opened lazily by the first writeStats call and then kept as long as the class is loaded, so
     * every cube sized in one run writes its rows to the same CSV file.
     */
    private static PrintWriter mStatsFile = null;
        
    //
    // classes we skip - same as with skipFields
    //
    private static HashSet<Class<?>> skipClasses;

    /**
     * Estimated number of reachable objects per cached member, used only to presize the identity
     * map and the duplicate set; for 10,000 members both start with room for 250,000 entries.
     */
    private static final int OBJECT_PER_MEMBER_FACTOR = 25;
    
    // initialize sets of objects which should be skipped as we estimate sizes
    //
    static 
    {
    	// Field.equals compares the declaring class, the name and the type, so each entry skips
    	// only that exact declaration; a field with the same name declared in another class is
    	// still followed.
    	try {
    		skipFields = new HashSet<Field>(Arrays.asList(
                new Field[] 
                {
    				OrderedMap.class.getDeclaredField("nullOrder"),
                    MemberProxy.class.getDeclaredField("memberLevel"),
                    MemberProxy.class.getDeclaredField(FIELD_PARENT_MEMBER),
                    // in virtual cube we also do not want to cross members, just count cached available members
                    ROLAPVirtualMember.class.getDeclaredField("mParent"),
                    ROLAPVirtualMember.class.getDeclaredField("mSourceMembers"),

                    // member / metadata
                    Metadata.class.getDeclaredField("connection"), // leads to XQE model
                    Member.class.getDeclaredField("dimension"),
                    Member.class.getDeclaredField(FIELD_HIERARCHY),
                    Member.class.getDeclaredField("level"),
                    Member.class.getDeclaredField(FIELD_PARENT_MEMBER),
                    Metadata.class.getDeclaredField("parentObject"),
                    Member.class.getDeclaredField(FIELD_ROLLUP_TYPE),
                    Member.class.getDeclaredField("type"),

                    ROLAPAllLevel.class.getDeclaredField(FIELD_META_HIERARCHY),
                    ROLAPLevel.class.getDeclaredField("singleMetaLevel"),  // fibbing here, there is a single meta level per aggregation level
                    Level.class.getDeclaredField(FIELD_HIERARCHY),
                    Level.class.getDeclaredField(FIELD_M_ERROR_LOGGER),
                    Level.class.getDeclaredField("mPushdownManager"),
                    ROLAPHierarchy.class.getDeclaredField(FIELD_META_HIERARCHY),
                    ROLAPHierarchy.class.getDeclaredField("recursiveMemberMetaLevel"),
                    ROLAPHierarchy.class.getDeclaredField("recursiveParentMetaLevel"),
                    ROLAPHierarchy.class.getDeclaredField(FIELD_M_CURRENT_PERIOD_MEMBER),
                    ROLAPVirtualHierarchy.class.getDeclaredField(FIELD_M_CURRENT_PERIOD_MEMBER),

                    Dimension.class.getDeclaredField(FIELD_M_ERROR_LOGGER),
                    Dimension.class.getDeclaredField(FIELD_CUBE),
                    Dimension.class.getDeclaredField("dimensionType"),

                    ROLAPDimension.class.getDeclaredField(FIELD_M_ERROR_LOGGER),
                    ROLAPDimension.class.getDeclaredField("metaDimension"),
                    ROLAPDimension.class.getDeclaredField("rolapDefaultHierarchy")
                }));
		} catch (NoSuchFieldException e) {
			// A missing field aborts class initialization, so renaming any listed field makes the
			// class unusable until this list is updated.
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, e,
					"Could not find the expected class field");
		}
        
		// we don't want to go into object that we're going to analyze separately
		skipClasses = new HashSet<Class<?>>(Arrays.<Class<?>>asList(
			new Class[]
			{
				ROLAPMemberProxy.class,
                ROLAPVirtualMemberProxy.class,
                ROLAPLevel.class,
                ROLAPVirtualLevel.class,
                ROLAPAllLevel.class,
                ROLAPHierarchy.class,
                ROLAPVirtualHierarchy.class,
                ROLAPVirtualHierarchyModelRef.class,
                ROLAPVirtualMemberModelRef.class,
                ROLAPDimension.class,
                ROLAPVirtualDimension.class,
                ROLAPCalculatedMember.class,
                ROLAPCalculatedMeasure.class,
                ROLAPRelativeTimeMember.class,
                ROLAPMetaAttribute.class,
                ROLAPMetaObjectKey.class
			}));
	}

    /**
     * Byte totals for one category. stringSize and childListSize are disjoint parts of totalSize,
     * because collectSizes adds every object to the total and to at most one of the two parts.
     */
    private static class MemoryStats
    {
        long totalSize;
        long stringSize;
        long childListSize;

        MemoryStats()
        {
            totalSize = 0;
            stringSize = 0;
            childListSize = 0;
        }

        /**
         * Merges one root's figures into the running category totals; collectMetadataSizes calls
         * it after each root.
         */
        void add(MemoryStats stats)
        {
            totalSize += stats.totalSize;
            stringSize += stats.stringSize;
            childListSize += stats.childListSize;
        }
    }

    /**
     * Appends one CSV row made of the arguments' toString values, in the column order of the
     * header. It is synchronized because the writer is shared static state that is created on
     * first use.
     */
    private static synchronized void writeStats(Object... stats)
    {
        // The file name carries a millisecond timestamp, so each run gets a new file in the
        // configured logs directory; an existing file with the same name is deleted first.
        if (mStatsFile == null)
        {
    		XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

            SimpleDateFormat format = new SimpleDateFormat("yyMMdd-HHmmssSSS");
        	File statsFile = new File(configuration.getXqeLogsDirectory() + File.separator + "rolapMemberStats-" 
                    + format.format(new Date(System.currentTimeMillis())) + ".csv");
        	if (statsFile.exists())
        	{
        		statsFile.delete();
        	}

        	try
        	{
                // Auto-flush is on, so each println pushes the row out to the file.
                mStatsFile = new PrintWriter(new BufferedWriter(new FileWriter(statsFile)), true);
        		mStatsFile.println("Cube,Object type,Num objects,Total size,Avg size,String size,Children size");
        	}
        	catch (IOException e)
        	{
        		throw new XQERuntimeException(XQEMessageKeys.GEN_InternalException, e);
        	}
        }

        for (int i = 0; i < stats.length; ++i)
        {
            if (i != 0)
            {
                mStatsFile.print(",");
            }
            mStatsFile.print(stats[i].toString());
        }
        mStatsFile.println();
    }

    /**
     * Analyzes the sizes of the collection of the objects representing the loaded members stored in the member cache
     * @param cube ROLAP cube object that contains the loaded members
     * @param state this object holds previous used memory size and yourKit controller
     * @throws XQERuntimeException
     */
    public static void analyzeSizes(ROLAPCube cube, ROLAPMemoryWalkerState state) throws XQERuntimeException    
    {
        // This runs before sizing, so the after-load snapshot is taken before this method
        // allocates the walk's maps. It then stops the recordings that initMemoryWalker started.
        if (mRecordMemberCacheSnapshots && state.getYourKitController() != null)
        {
            try
            {
                Object controller = state.getYourKitController();
                Class<?> cls = controller.getClass();
                Method captureMemorySnapshot = cls.getMethod(CAPTURE_MEMORY_SNAPSHOT_METHOD);
                Method stopAllocMethod = cls.getMethod("stopAllocationRecording");
                Method stopCPUMethod = cls.getMethod("stopCPUProfiling");
                // The snapshot call returns the name of the file it wrote, which is logged
                // together with the cube name.
                String fileName = (String)captureMemorySnapshot.invoke(controller);
                stopAllocMethod.invoke(controller);
                stopCPUMethod.invoke(controller);
                String message = String.format("Recorded YourKit memory snapshot after loading member cache for cube %s in file %s", 
                                                cube.getName(), fileName);
                ROLAPLog.logError("ROLAPCubes.Loader", message);
                XQEDebugLog.err.println(message);
            }
            catch (Exception e)
            {
                // Any reflective failure, including a missing method or an exception thrown inside
                // the profiler, is wrapped and aborts the analysis.
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL, e);
            }
        }

        if (mCalcROLAPMemberSizes)
	    {
		    // Every shallow size below comes from the agent, so sizing cannot go ahead without it.
		    if (mInstrumentation == null)
		    {
		        throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
		                "Memory analysis agent not initialized - use command line option -javaagent:<product_root>/webapps/p2pd/WEB-INF/lib/xqeService.jar");
		    }

		    // register members recorded in the cache - using the number of members from the member cache
		    int memberCount = cube.getMemberCacheInContext().getCachedMemberCount();
		    // Requests garbage collection with pauses scaled to the member count before reading
		    // the heap, so the difference from the value taken in initMemoryWalker is mostly the
		    // retained cache; it can come out negative if other memory was freed in the meantime.
		    long newUsedSize = getUsedMemory(memberCount);
		    MemoryStats stats = new MemoryStats();
		    stats.totalSize = newUsedSize - state.getPrevUsedSize();
		    // Reported as one object, so the average column equals the total heap growth.
		    publishMetrics(stats, cube, "cache", 1, 0);

		    // A single identity map is passed to all four walks below, which keeps an object
		    // shared between, for example, a member and a level from being counted twice.
		    IdentityHashMap<Object, Object> alreadyFollowed = new IdentityHashMap<Object, Object>(memberCount * OBJECT_PER_MEMBER_FACTOR);
		    HashSet<Object> uniqueObjects = null;
		    HashMap<Class<?>, Integer> duplicateClasses = null;
		    if (mRecordDuplicates) {
		    	uniqueObjects = new HashSet<Object>(memberCount * OBJECT_PER_MEMBER_FACTOR);
		    	duplicateClasses = new HashMap<Class<?>, Integer>();
		    }

		    // The order decides which category is charged for shared objects: anything reachable
		    // from a member counts under members and is skipped by the later level, hierarchy and
		    // dimension walks.
		    analyzeMemberSizesImpl(cube, alreadyFollowed, uniqueObjects, duplicateClasses);
		    analyzeLevelSizesImpl(cube, alreadyFollowed, uniqueObjects, duplicateClasses);
		    analyzeHierarchySizesImpl(cube, alreadyFollowed, uniqueObjects, duplicateClasses);
		    analyzeDimensionSizesImpl(cube, alreadyFollowed, uniqueObjects, duplicateClasses);
	    	
		    if (mRecordDuplicates)
		    {
		    	// Every followed object also went into uniqueObjects, so the identity count minus
		    	// the equality count is the number of objects equal to one seen earlier; with
		    	// 1,000 followed and 940 unique, 60 are reported.
		    	XQEDebugLog.err.println(String.format("Total: %d duplicates: %d", 
		    									alreadyFollowed.size(),
		    									alreadyFollowed.size() - uniqueObjects.size()));
		    	// Per-class counts of those equal but distinct objects, filled in by collectSizes.
		    	XQEDebugLog.err.println(duplicateClasses.toString());

		        stats = new MemoryStats();
		    	// Written with zero sizes, so in this row only the object count carries
		    	// information.
		    	publishMetrics(stats, cube, "duplicates", alreadyFollowed.size() - uniqueObjects.size(), 0);
		    }
	    } // if (mCalcROLAPMemberSizes)
    }
    
    /**
     * Walks the member list of every level in every dimension, including the measures dimension,
     * and stores its totals on the cube metrics in addition to logging them.
     */
    private static void analyzeMemberSizesImpl(
			ROLAPCube cube, 
			IdentityHashMap<Object, Object> alreadyFollowed,
			HashSet<Object> uniqueObjects,
			HashMap<Class<?>, Integer> duplicateClasses) throws XQERuntimeException
	{
    	long startTime = System.nanoTime();
		long numProxyMembers = 0;
		MemoryStats stats = new MemoryStats();

        //
        // Go through the cube and capture sizes of objects representing cached members
        //
	    for (IDimension dimension : cube.getDimensions()) 
	    {
	        List<IHierarchy> hierarchies = dimension.getHierarchies();
	        for (IHierarchy h : hierarchies) 
	        {
	            List<ILevel> levels = h.getLevels();
	            for (ILevel l : levels) 
	            {
	                List<IMember> members = l.getMembers();
	                for (IMember m : members)
	                {
	                	// Any member that is neither a cached member proxy nor a virtual member is
	                	// neither counted nor walked.
	                	if (!((m instanceof ROLAPMemberProxy) || (m instanceof ROLAPVirtualMember)))
	                	{
	                		continue;
	                	}

	                    ++numProxyMembers;
	                    collectMetadataSizes(
	                    		m, 
	                    		stats, 
	                    		alreadyFollowed,
	                    		uniqueObjects, 
	                    		duplicateClasses);
	                }
	            }
	        }
	    }
	    long endTime = System.nanoTime();
	    
	    // Only the member pass stores its figures on the cube metrics; the other passes are only
	    // logged and written to the CSV file.
	    ROLAPCubeMetrics metrics = cube.getMetrics();
	    metrics.setMemberSizingMemberNo(numProxyMembers);
	    metrics.setMemberSizingMemberSize(stats.totalSize);
	    metrics.setMemberSizingStringSize(stats.stringSize);
	    metrics.setMemberSizingChildSize(stats.childListSize);

	    publishMetrics(stats, cube, "members", numProxyMembers, endTime - startTime);
	}

	/**
	 * Sizes each hierarchy of the non-measure dimensions. Levels and member proxies are in
	 * skipClasses, so those reached from a hierarchy are not followed here, and objects the
	 * earlier passes followed are skipped as well.
	 */
	private static void analyzeHierarchySizesImpl(
			ROLAPCube cube, 
			IdentityHashMap<Object, Object> alreadyFollowed,
			HashSet<Object> uniqueObjects,
			HashMap<Class<?>, Integer> duplicateClasses) throws XQERuntimeException
	{
		long startTime = System.nanoTime();
		MemoryStats hierarchyStats = new MemoryStats();
		int numHierarchies = 0;

		// hierarchies of all non-measure dimensions
        for (IDimension dimension : cube.getDimensions())
        {
        	if (!dimension.isMeasuresDimension())
        	{
            	List<IHierarchy> hierarchies = dimension.getHierarchies();
		        for (IHierarchy h : hierarchies)
		        {
                    collectMetadataSizes(
                            h,
                            hierarchyStats,
                            alreadyFollowed,
                            uniqueObjects,
                            duplicateClasses);
		            ++numHierarchies;
		        }
        	}
		}
		long endTime = System.nanoTime();
		publishMetrics(hierarchyStats, cube, "hierarchies", numHierarchies, endTime - startTime);
	}

	/**
	 * Sizes every dimension, including the measures dimension. It runs last, so it is charged only
	 * for objects that no earlier pass reached; hierarchies are in skipClasses and are not
	 * followed.
	 */
	private static void analyzeDimensionSizesImpl(
			ROLAPCube cube, 
			IdentityHashMap<Object, Object> alreadyFollowed,
			HashSet<Object> uniqueObjects,
			HashMap<Class<?>, Integer> duplicateClasses) throws XQERuntimeException
	{
		long startTime = System.nanoTime();
		MemoryStats dimensionStats = new MemoryStats();
		int numDimensions = 0;

		// all dimensions
        for (IDimension dimension : cube.getDimensions())
        {
            numDimensions++;
            collectMetadataSizes(
                    dimension,
                    dimensionStats,
                    alreadyFollowed,
                    uniqueObjects,
                    duplicateClasses);
        }

		long endTime = System.nanoTime();
		publishMetrics(dimensionStats, cube, "dimensions", numDimensions, endTime - startTime);
	}

	/**
	 * Sizes each level of the non-measure dimensions together with its cached property map. It
	 * runs after the member pass and before the hierarchy pass.
	 */
	private static void analyzeLevelSizesImpl(
			ROLAPCube cube, 
			IdentityHashMap<Object, Object> alreadyFollowed,
			HashSet<Object> uniqueObjects,
			HashMap<Class<?>, Integer> duplicateClasses) throws XQERuntimeException
	{
		long startTime = System.nanoTime();
		MemoryStats levelStats = new MemoryStats();
		int numLevels = 0;

		// hierarchies and levels
        for (IDimension dimension : cube.getDimensions())
        {
        	if (!dimension.isMeasuresDimension())
        	{
            	List<IHierarchy> hierarchies = dimension.getHierarchies();
		        for (IHierarchy h : hierarchies)
		        {
		            List<ILevel> levels = h.getLevels();
		            for (ILevel l : levels)
		            {
                        collectMetadataSizes(
                                l,
                                levelStats,
                                alreadyFollowed,
                                uniqueObjects,
                                duplicateClasses);
		                ++numLevels;
		            }
		        }
        	}
		}
		long endTime = System.nanoTime();
		publishMetrics(levelStats, cube, "levels", numLevels, endTime - startTime);
	}


	/**
	 * Logs one line and writes one CSV row for a category. Percentages and the average are whole
	 * numbers: with a total of 1,000, 250 in strings and 120 in children over 4 objects, it
	 * reports 25% strings, 12% children and an average of 250. With a zero total or zero objects
	 * these values stay 0 instead of dividing by zero.
	 */
	private static void publishMetrics(MemoryStats stats, ROLAPCube cube, String objType, 
	                                  long numObjects, long runTime) 
	{
	    long stringPercentage = 0;
	    long childrenPercentage = 0;
	    if (stats.totalSize != 0) {
	    	stringPercentage = (long)(stats.stringSize * PERCENT / stats.totalSize);
	    	childrenPercentage = (long)(stats.childListSize * PERCENT / stats.totalSize);
	    }
	    long avgSize = numObjects != 0 ? stats.totalSize / numObjects : 0;
	    // The run time is truncated to whole seconds, so a pass of 1.9 seconds shows as 1 and any
	    // pass under a second shows as 0.
	    String message = String.format("%s size calculation: cube '%s', %,d %s, %,d total size, %,d avg size, " +
	                                   "%,d allocated to strings (%d%% of total), %,d allocated to children (%d%% of total) " +
	                                   "(took %,d second(s))", 
	                                   objType, cube.getName(), 
	                                   numObjects, objType,
	                                   stats.totalSize, avgSize,
	                                   stats.stringSize, stringPercentage,
	                                   stats.childListSize, childrenPercentage,
	                                   TimeUnit.NANOSECONDS.toSeconds(runTime));
	    // The loader log and the debug error stream receive the same message.
	    ROLAPLog.logError("ROLAPCubes.Loader", message);
	    XQEDebugLog.err.println(message);
	
	    writeStats(cube.getName(), objType, numObjects, stats.totalSize, avgSize, 
	                stats.stringSize, stats.childListSize);
	}

    /**
     * Measures one metadata root into its own stats and then adds them to the category totals. For
     * a level, the property map stored under the level's cache key in the cube's metadata storage
     * is walked first, so objects in that map are charged to the level. For a hierarchy,
     * getMembers is called before the walk and its result is discarded.
     */
    private static void collectMetadataSizes(IMetadata metadataObj, MemoryStats stats,
                                             IdentityHashMap<Object, Object> alreadyFollowed,
                                             HashSet<Object> uniqueObjects,
                                             HashMap<Class<?>, Integer> duplicateClasses)
    {
        String uniqueName = metadataObj.getUniqueName();
        String className = metadataObj.getClass().getSimpleName();
        MemoryStats localStats = new MemoryStats();
        if (metadataObj instanceof ROLAPMemberProxy)
        {   
             // touch the member property to pull it from the cache
             String propName = "";
             ((ROLAPMemberProxy)metadataObj).retrievePropValueFromCache(propName);
        }
        else if (metadataObj instanceof ROLAPLevel)
        {      
             ROLAPLevel level = (ROLAPLevel)metadataObj;
             // The cast assumes the level's dimension belongs to a ROLAPCube; any other cube type
             // would throw ClassCastException here.
             ROLAPCube cube = (ROLAPCube) level.getDimension().getCube();
             Map<String, Object> cachedProperties = retrivePropertiesFromCache(level.getCacheKey(), cube);
             collectSizes(
                 cachedProperties,
                 localStats, 
                 alreadyFollowed, 
                 uniqueObjects, 
                 duplicateClasses);
        }
        else if (metadataObj instanceof IROLAPHierarchy)
        {         
             // touch the members
             ((IROLAPHierarchy)metadataObj).getMembers();
        }

        // The root is measured even if an earlier walk already followed it, because collectSizes
        // records the root without checking the identity map.
        collectSizes(metadataObj, localStats, alreadyFollowed,
                uniqueObjects, duplicateClasses);

        stats.add(localStats);
    }

    /**
     * Returns the name/value content stored under the key in the cube's metadata storage, or null
     * when there is no entry. A cache failure is rethrown unchecked, and an entry of any other
     * content type fails the cast.
     */
    private static Map<String, Object> retrivePropertiesFromCache(ICacheKey cacheKey, ROLAPCube cube) {
        
        try 
        {
            Map<String, Object> cachedMemberProps = null;
     	
            // try getting the member from the cache
            ICacheEngine metadataCache = cube.getMetadataStorage();
            ICacheableNameValueBasedContent cachedMemberContent = (ICacheableNameValueBasedContent)metadataCache.get(cacheKey);
            
            if (cachedMemberContent != null)
            {
                // Member found in the cache.
                // Get the cached information for the cached member.
    
                cachedMemberProps = cachedMemberContent.getContent();
            }
            return cachedMemberProps;
        }
        catch (CacheException ce) 
        {
            throw new XQERuntimeException(ce);
        }
    }

    /**
     * 
     * @param rootObj The object whose size we want to estimate
     * @param stats The metrics vector to accumulate the object sizes into
     * @param alreadyFollowed Identity map used to make sure we are not picking up the same object again
     * @param uniqueObjects Optional set used to detect duplicates
     * @param duplicateClasses Optional map used to detect duplicates
     */
    private static void collectSizes(Object rootObj, MemoryStats stats,
                                     IdentityHashMap<Object, Object> alreadyFollowed,
                                     HashSet<Object> uniqueObjects, 
                                     HashMap<Class<?>, Integer> duplicateClasses)
    {
        // A null root adds nothing; this happens when a level has no cached property map.
        if (rootObj == null)
        {
            return;
        }

    	Stack<ArrayList<String>> fieldStack = null;
        ArrayList<String> fieldArray = null;
        Stack<String> parentStack = null;

        // Each stack entry is the queue of not-yet-measured children of one object, and the top
        // queue is drained first, so the walk goes depth first while siblings wait in their queue.
        // While an object is taken, the stack size equals its depth plus one, with the root at
        // size 1.
        Stack<Queue<Object>> stack = new Stack<Queue<Object>>();
        Queue<Object> queue = new LinkedList<Object>();
        // The root is marked as followed so that references back to it from inside its own graph
        // are not measured again.
        alreadyFollowed.put(rootObj, rootObj);

        if (mRecordDuplicates) {
            uniqueObjects.add(rootObj);
        }

        queue.add(rootObj);
        stack.add(queue);
    	
        // stack depths at which the current string / children list subtree started
        int childrenDepth = -1;
        // Each marker holds the stack size at which a String or an ordered map was taken. While
        // the stack stays at least that deep, the objects taken belong to that subtree and are
        // charged to that part.
        int stringDepth = -1;
        String indent = null;
    	
        while (!stack.isEmpty())
        {
        	queue = stack.peek();
        	 
            // An empty queue means every child of some object has been measured, so popping it
            // returns the walk to that object's siblings.
            if (queue.isEmpty())
            {
                stack.pop();
                continue;
            }

            // we have left the subtree of the string / children list
            if (stringDepth >= stack.size() )
            {
            	stringDepth = -1;
            }

            if (childrenDepth >= stack.size())
            {
            	childrenDepth = -1;
            }
             
            Object obj = queue.remove();

            // Exact class test. The String counts its own shallow size plus everything reachable
            // below it.
            if (obj.getClass() == String.class)
            {
            	stringDepth = stack.size();
            }
            
            // The string marker is checked first in the accounting below, so strings inside a
            // child list count as string size, not child size.
            if (obj instanceof IOrderedMap<?>)
            {
            	childrenDepth = stack.size();
            }
            
            // getObjectSize gives the shallow size of this one object; the objects it references
            // are added when they are taken from their own queue.
            long primSize = mInstrumentation.getObjectSize(obj);
            stats.totalSize += primSize;
            if ((stringDepth != -1) && (stringDepth <= stack.size())) 
            {
                stats.stringSize += primSize;
            }
            else if ((childrenDepth != -1) && (childrenDepth <= stack.size()))
            {
            	stats.childListSize += primSize;
            }

            // create new children
            queue = new LinkedList<Object>();
            stack.add(queue);

            
            Class<?> objClass = obj.getClass();
            if (objClass.isArray())
            {
            	// Arrays of primitives hold no references, so their shallow size already covers
            	// their contents and nothing in them is followed.
            	if (!(objClass.getComponentType().isPrimitive()))
                {
                    int length = Array.getLength(obj);
                    for (int i = 0; i < length; i++) 
                    {
                        Object obj2 = Array.get(obj, i);
                         
                        // don't follow special classes
                        if ((obj2 != null) && !alreadyFollowed.containsKey(obj2) && !skipClasses.contains(obj2.getClass()))
                        {
                            // Marking at enqueue time rather than at measurement keeps an object
                            // that is reachable along two paths from being queued twice.
                            alreadyFollowed.put(obj2, obj2);
                            boolean visited = false;

                            // Set.add returns false when an equal object is already present, which
                            // marks this distinct instance as a duplicate by equality; it is still
                            // queued and measured.
                            if (mRecordDuplicates && !uniqueObjects.add(obj2))
                            {
                                Class<?> cls = obj2.getClass();
                                Integer cnt = duplicateClasses.get(cls);
                                if (cnt == null)
                                {
                                	duplicateClasses.put(cls, 1);
                                }
                                else
                                {
                                	duplicateClasses.put(cls, cnt + 1);
                                }
                                visited = true;
                            }

                            queue.add(obj2);
                        }
                    }
                }
            	
                // Array classes declare no instance fields to scan, so the element pass is all
                // that is needed.
                continue;
            }
            
            // with 'obj' being non-array, go through its fields to see if there are non-primitive objects there
            while (objClass != null) 
            {
                Field[] fields = objClass.getDeclaredFields();
                for (Field field : fields) 
                {
                    // Static fields are not part of the instance, so they are not followed.
                    if (! Modifier.isStatic(field.getModifiers())) 
                    {
                        // Needed to read private and protected fields of the walked classes.
                        field.setAccessible(true);
                        // Primitive field values are already inside the object's shallow size.
                        if (! field.getType().isPrimitive()) 
                        {
                            try
                            {
                            	// get the field object and unless we have already followed it - 
                            	// add it to the stack
                                Object obj2 = field.get(obj);

                                // A null value, an already-followed object, a listed field or a
                                // listed class stops the walk along this reference.
                                if ((obj2 != null) && !(alreadyFollowed.containsKey(obj2)) && !skipFields.contains(field)
                                		&& !skipClasses.contains(obj2.getClass()))
                                {
                                    alreadyFollowed.put(obj2, obj2);
                                    boolean visited = false;

                                    if (mRecordDuplicates && !uniqueObjects.add(obj2))
                                    {
                                        Class<?> cls = obj2.getClass();
                                        Integer cnt = duplicateClasses.get(cls);
                                        if (cnt == null)
                                        {
                                        	duplicateClasses.put(cls, 1);
                                        }
                                        else
                                        {
                                        	duplicateClasses.put(cls, cnt + 1);
                                        }
                                        visited = true;
                                    }

                                    queue.add(obj2);
                                }
                            }
                            catch (ClassCastException ce)
                            {
                            	throw ce;
                            }
                            catch (IllegalAccessException ex)
                            {
                            	// A checked reflective failure is wrapped and ends the whole walk.
                            	throw new RuntimeException(ex);
                            }
                        }
                    }
                }
        	    objClass = objClass.getSuperclass();
            }
        }
    }
    
    /**
     * 
     * This class is for storing state of memory walker BEFORE loading objects to cache.
     * The state information includes previous used memory size and yourKit controller (if exists).
     *
     */
    public static class ROLAPMemoryWalkerState
    {
        
        /**
         * Heap bytes in use after the collections requested before the load, or 0 when sizing is
         * off.
         */
        private long mPreviousUsedSize;
        /**
         * Profiler controller created by reflection, or null when snapshots are off; analyzeSizes
         * uses it to finish the recording.
         */
        private Object mYourKitController;
        
        
        /**
         * Package-private, so code outside this package can only get a state from
         * initMemoryWalker.
         */
        ROLAPMemoryWalkerState(long prevSize, Object controller)
        {
           this.mPreviousUsedSize = prevSize;
           this.mYourKitController = controller;
        }
        
        public long getPrevUsedSize()
        {
            return this.mPreviousUsedSize;
        }
        
        public Object getYourKitController()
        {
            return this.mYourKitController;
        }
    }
    
    /**
     * Initializes current used memory size and instantiates 
     * the memory walker object before loading members into cache
     * @param cube ROLAPCube
     * @return ROLAPMemoryWalkerState
     * This state holds for current used memory size and YourKit controller
     */
    public static ROLAPMemoryWalkerState initMemoryWalker(ROLAPCube cube)
    {
        Object controller = null;
        
        //
        // before loading member cache for this cube - record memory snapshot
        //
        if (mRecordMemberCacheSnapshots)
        {
           Class<?> cls;
           try
           {
               // Loaded by name, so the profiler classes must be on the class path only when
               // snapshots are requested.
               cls = Class.forName("com.yourkit.api.Controller");
           }
           catch (ClassNotFoundException e)
           {
               throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
                                             "You have chosen to record memory snapshots for member cache. " +
                                             "Please make sure you specify YourKit jar file (e.g. C:\\Program Files (x86)\\YourKit Java Profiler 12.0.1\\lib\\yjp.jar) " +
                                             "in classpath. Also please specify YourKit agent specific to your OS on command line, " +
                                             "for example: -agentpath:\"C:\\Program Files (x86)\\YourKit Java Profiler 12.0.1\\bin\\win32\\yjpagent.dll\"");
           }

           try
           {
               //
               // Assuming yourKit jar and dll are on the path - we can create controller and reflectively call
               // all the required methods
               //
               controller = cls.newInstance();
               Method captureMemorySnapshot = cls.getMethod(CAPTURE_MEMORY_SNAPSHOT_METHOD);
               Method startCPUMethod = cls.getMethod("startCPUTracing", String.class);
               Method startAllocMethod = cls.getMethod("startAllocationRecording", 
                                                       new Class<?>[] { boolean.class, int.class, boolean.class, int.class, boolean.class, boolean.class });

               // CPU tracing and allocation recording start before the before-load snapshot is
               // taken; analyzeSizes stops both after its own snapshot, so the recordings cover
               // the member load.
               startCPUMethod.invoke(controller, (String)null);

               startAllocMethod.invoke(controller, false, 0, false, 0, true, false);
               
               String fileName = (String)captureMemorySnapshot.invoke(controller);
               String message = String.format("Recorded YourKit memory snapshot before loading member cache for cube %s in file %s", 
                                              cube.getName(), fileName);
               ROLAPLog.logError("ROLAPCubes.Loader", message);
               XQEDebugLog.err.println(message);
           }
           catch (Exception e)
           {
               // Any reflective or profiler failure is wrapped and rethrown unchecked.
               throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL, e);
           }
       }
       
        // Stays 0 when sizing is off; analyzeSizes reads it only when sizing is on.
        long prevSize = 0;
        if (mCalcROLAPMemberSizes)
        {
            // Zero members keeps the default one-second pause between collections.
            prevSize = getUsedMemory(0);// no member count specified here
        }
        return new ROLAPMemoryWalkerState(prevSize, controller); 
    }
    
    /**
     * Gets current used memory size
     * @param memberCount - number of loaded members into cache - used to calculate the delay between gc passes
     * @return long the amount of memory used in heap
     */
    private static long getUsedMemory(int memberCount)
    {
        // The bean's gc call is equivalent to System.gc(), so it requests a collection rather than
        // forcing one; the pauses give the collector time to finish.
        MemoryMXBean mxBean = ManagementFactory.getMemoryMXBean();

        // 
        // By default do three passes of garbage collector with 1000 ms after each pass.
        // For more than 300K members the delay grows by 1000 ms per 300K members.
        // 
        int delay = 1000;
        // Integer division counts whole blocks of 300,000: 900,000 members give 3,000 ms per
        // pause, 9 seconds in all, while 599,999 give 1,000 ms, the same as the default.
        if (memberCount > MEMBER_COUNT_CUTOFF)
        {
            delay = (memberCount / MEMBER_COUNT_CUTOFF) * DEFAULT_GC_DELAY;
        }
        
        try
        {
            //
            // gc is called repeatedly with pauses in between to give the collector
            // time to actually free the objects
            //
           mxBean.gc();
           Thread.sleep(delay);
           mxBean.gc();
           Thread.sleep(delay);
           mxBean.gc();
           Thread.sleep(delay);
         }
         catch (InterruptedException e)
         {
             // just map it into runtime exception
           throw new RuntimeException(e);
         }
       
       // Counts used heap only; non-heap memory is not included.
       return mxBean.getHeapMemoryUsage().getUsed();
    }
    
}

package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.RequestMetrics;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSetToListAdaptor;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline.ConsumerEndedException;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPMediator;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPMemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.tm1.LOLAPTM1Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCallable;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.BlockTupleStorageUtil;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.OrdinalValue;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.VectorValue;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateCalculationEngine;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.combination.BlockTupleStorageFetchResult;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.ArrayCast;
import com.norbevia.xqe.util.JavaObjectMemorySize;
import com.norbevia.xqe.util.concurrent.ThreadPool;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.primitive.HashMapIntObject;
import com.norbevia.xqe.util.primitive.HashSetInt;
import com.norbevia.xqe.util.primitive.IntArrayList;
import com.norbevia.xqe.util.primitive.IntList;

import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.configuration.ConversionException;

public class Cubelet {

	/**
	 * Return the multi-request context for the current request.
	 */
	private static MultiRequestContext getCurrentMultiRequestContext() {
		return ExecutionEnvironmentContext.getExecutionEnvironment().getMultiRequestContext();
	} 
	
	private static volatile int defaultMaxThreadsUsed = -1;

	// Configuration attribute that if turned off, this class will cease utilizing threads to
	// perform an intersect set
	private static final String USE_THREADS_FOR_LOOKUP = "UseThreadsForCubeletLookup"; //$NON-NLS-1$
	
	// Configuration attribute that if true will use a calculation to
	// determine the number of threads to use to rebuild an intersectSet.
	//
	// If false, the number of threads will always be NUM_THREADS_TO_USE.
	private static final String AUTO_CALC_NUM_THREADS = "AutomaticallyCalculateNumThreads"; //$NON-NLS-1$
	
	// Configuration attribute that controls the number of threads to use to rebuild
	// an intersectSet.
	public static final String NUM_THREADS_TO_USE = "NumberOfThreadsToUse"; //$NON-NLS-1$
	
	protected static final int NUM_THREADS_DEFAULT = 2;
	
	private static final int SMALLEST_DEFAULT_MAX_NUM_THREADS = 4;
	
	// Configuration attribute that if defined controls the max number of threads used per
	// cubelet fetch
	private static final String MAX_NUM_THREADS = "MaxNumberOfThreadsToUse"; //$NON-NLS-1$
	
	private static final int NUM_CONCURRENT_CUBELET_POPULATES = 16;
	
	// Configuration attribute that controls how many values a cubelet must have in order to intersect
	// a secondary set in results with a cubelet in parallel.  This is used to prvent parellism
	// for smaller data sets where the overhead of threading out the retrieval exceeds the
	// time to directly retrieve the intersect the values directly.
	protected static final int USE_THREADS_THRESHOLD_DEFAULT = 25000;
	public static final String USE_THREADS_THRESHOLD = "ThresholdForUsingThreads"; //$NON-NLS-1$
	
	// Configuration attribute that controls how many tuples will be assigned to each thread
	// when a cubelet lookup is split among a number of threads.  Should be used in conjunction
	// with NUM_THREADS_TO_USE above.
	protected static final int NUM_TUPLES_THRESHOLD_DEFAULT = 5000;
	public static final String NUM_TUPLES_THRESHOLD = "MinNumberOfTuplesPerThread"; //$NON-NLS-1$
	
	// Configuration attribute that controls how many tuples/values will be returned in a Tuple Block.
	// The larger the number, the more memory used, but the more opportunity for computations
	// that operate on a set of tuples/values at a time.
	protected static final int NUM_TUPLES_PER_BLOCK_DEFAULT = 75000;
	private static final String NUM_TUPLES_PER_BLOCK = "NumberOfTuplesPerBlock"; //$NON-NLS-1$

	// Configuration attribute that enables/disables creating the ResultSet for a cubelet retrieval
	// on the thread that will be executing the retrieval.
	private static final String CALC_ORDINALS = "CalculateTupleOrdinalsInThreads"; //$NON-NLS-1$
	
	// Configuration attribute that enables/disables whether to store cubelet values
	// by member IDs or not for small sets.
	// Note that for large sets the values will always be stored by member IDs.
	public static final String STORE_BY_MEMBERID = "CubeletStoreValuesByMemberId"; //$NON-NLS-1$
	
	private static final boolean COLLECT_USAGE_DATA = true;
	
	private static final int CUBELET_STATIC_SIZE = 480;
	
	private static final byte ONE_HUNDRED = 100;
	
	public static boolean isThreadsEnabled() {
		boolean ans;
		try {
			ans = getCurrentMultiRequestContext()
					.fetchBooleanConfiguration(USE_THREADS_FOR_LOOKUP, true);
		} catch (ConversionException ex) {
			ans = true;
		}

		return ans;
	}
	
	public static boolean autoCalcNumThreads() {
		boolean auto;
		
		try {
			auto = getCurrentMultiRequestContext().fetchBooleanConfiguration(
					AUTO_CALC_NUM_THREADS, true);
		} catch (ConversionException ex) {
			auto = true;
		}

		return auto;
	}
	
	public static int getNumThreads() {
		int num;
		try {
			num = getCurrentMultiRequestContext().fetchgetIntConfiguration(
					NUM_THREADS_TO_USE, NUM_THREADS_DEFAULT);

			// Values below the default of 2 are raised to 2.
			if (num < NUM_THREADS_DEFAULT) {
				num = NUM_THREADS_DEFAULT;
			}
		} catch (ConversionException ex) {
			num = NUM_THREADS_DEFAULT;
		}

		return num;
	}
	
	public static int getMaxNumThreads() {
		int max;
		try {
			max = getCurrentMultiRequestContext().fetchgetIntConfiguration(MAX_NUM_THREADS,
					getDefaultMaxThreads());
	
			// A configured maximum below 2 falls back to the default, not to 2.
			if (max < NUM_THREADS_DEFAULT) {
				max = getDefaultMaxThreads();
			}
		} catch (ConversionException ex) {
			max = getDefaultMaxThreads();
		}

		return max;
	}

	private static int getDefaultMaxThreads() {
		// Double-checked lazy initialisation; the field is volatile, so the computed value is seen
		// by every thread. Example: a pool maximum of 128 gives max(4, 128/16) = 8.
		if (defaultMaxThreadsUsed == -1) {
			synchronized(MAX_NUM_THREADS) {
				if (defaultMaxThreadsUsed == -1) {
					defaultMaxThreadsUsed = Math.max(SMALLEST_DEFAULT_MAX_NUM_THREADS, 
							ThreadPool.getInstance().getMaximumPoolSize() / NUM_CONCURRENT_CUBELET_POPULATES );
				}
			}
		}
		return defaultMaxThreadsUsed;
	}
	
	public static int getUseThreadsThreshold() {
		int threshold;
		try {
			threshold = getCurrentMultiRequestContext().fetchgetIntConfiguration(USE_THREADS_THRESHOLD,
					USE_THREADS_THRESHOLD_DEFAULT);
	
			if (threshold < 1) {
				threshold = USE_THREADS_THRESHOLD_DEFAULT;
			}
		} catch (ConversionException ex) {
			threshold = USE_THREADS_THRESHOLD_DEFAULT;
		}
	
		return threshold;
	}
	
	public static int getNumTuplesThreshold() {
		int tuples;
		try {
			tuples = getCurrentMultiRequestContext().fetchgetIntConfiguration(NUM_TUPLES_THRESHOLD,
					NUM_TUPLES_THRESHOLD_DEFAULT);
	
			if (tuples < 1) {
				tuples = NUM_TUPLES_THRESHOLD_DEFAULT;
			}
		} catch (ConversionException ex) {
			tuples = NUM_TUPLES_THRESHOLD_DEFAULT;
		}
	
		return tuples;
	}
	
	public static int getNumTuplesInBlockToReturn() {
		int tuples;
		try {
			tuples = getCurrentMultiRequestContext().fetchgetIntConfiguration(NUM_TUPLES_PER_BLOCK,
					NUM_TUPLES_PER_BLOCK_DEFAULT);
	
			if (tuples < 1) {
				tuples = NUM_TUPLES_PER_BLOCK_DEFAULT;
			}
		} catch (ConversionException ex) {
			tuples = NUM_TUPLES_PER_BLOCK_DEFAULT;
		}
	
		return tuples;
	}
	
	public static boolean getCalcOrdinals() {
		boolean calcOrds;
		try {
			calcOrds = getCurrentMultiRequestContext().fetchBooleanConfiguration(CALC_ORDINALS, true);
		} catch (ConversionException ex) {
			calcOrds = true;
		}
	
		return calcOrds;
	}

	private static boolean getConfigStoreValuesByMemberIds(boolean largeSet) {
		// Large sets cannot use ordinals, because pageSizes is not computed for them.
		if (largeSet) {
			// For large sets always store the values by member IDs.
			return true;
		}
		boolean useMemberId = false;
		try {
			useMemberId = getCurrentMultiRequestContext().fetchBooleanConfiguration(
					STORE_BY_MEMBERID, false);
		} catch (ConversionException ex) {
			useMemberId = false;
		}

		return useMemberId;
	}
	
	private OrdinalValue createOrdinalValue() {
		// The values storage decides whether member IDs or ordinals are used.
		return valuesStorage.createOrdinalValue();
	}

	protected static final String NEWLINE = System.getProperty("line.separator"); //$NON-NLS-1$

	protected static XQELogger traceLogger =
			XQELog.getLogger(ServiceEnumeration.XQE, "XQE","TupleStorage", LogLevel.TRACE);

	protected volatile long creationTime;
	private volatile long lastDataReuseTime;

	private AtomicLong completeDataHitCount; // Attempted reuses where data fully satisfied the request
	private AtomicLong partialDataHitNoReuseCount; // Attempted reuse where data matched, but not enough for worth using
	private AtomicLong partialDataHitReuseCount; // Attempted reuses where data matched, but more data was added
	
	private CubeletMonitor monitor = null;

	protected long estimatedMemoryUsage = Long.MIN_VALUE;

	private String hint = null; // Auxiliary key used for tracing

	/**
	 * A set of sets represented as int arrays.  This is the super set which represents all possible
	 * combinations of the values.
	 */
	protected int[][] intQuerySet;

	/**
	 * The unique hierarchy + level in the queried set.
	 */
	protected HashSetInt[] selectionLevels;

	protected long[] pageSizes;

	protected ICube cube;

	protected IValue defaultValue;

	/**
	 * Per hierarchy, a map from member ID to the member in the query set.
	 **/
	protected HashMapIntObject<IMember>[] membersMap;
	
	protected int numValues = 0;
	protected long numQuerySetTuples = 0;
	
	protected IOrdinalValueStorage valuesStorage;
	
	// Attribute that indicates what type of data was stored. Note that
	// this value is currently used only for logging cubelets stored
	protected String storedDataType = null;
	
	// True if storing value by ordinals; false if storing by member IDs.
	private boolean storingByOrdinals = true;
	
	/**
	 * Only a placeholder constructor since subclasses cannot rely on pre-init functionality
	 */
	protected Cubelet() {
		initUsageParameter();
		estimatedMemoryUsage = 0l;
		logCubelet();
	}
	
	protected Cubelet(ISet set, Iterator<TupleValue> tupleValues, String auxKey) {
		this(set, tupleValues, (CubeletMonitor) null, auxKey);
	}

	/**
	 * Construct a Cubelet instance from a result set and an iterator over tuple values. The result
	 * set along with its associated tuples in the iterator represent a block of data that will be
	 * preserved (cached) for future use.
	 * 
	 * @param set
	 *            the set from which the query was made (result set)
	 * @param tupleValues
	 *            an iterator over tuple values from the result set
	 * @param aMonitor
	 *            an interface through which various metrics of this construction are supplied
	 * @param auxKey
	 *            a descriptive ID of this cubelet used for tracing
	 */
	public Cubelet(ISet set, Iterator<TupleValue> tupleValues, CubeletMonitor aMonitor, String auxKey)
	{
		boolean creationSuccessful = false;
		try {
			initUsageParameter();
			this.monitor = aMonitor;
			this.setHint(auxKey);
			buildAxes(set);
			initCubeletParameters(tupleValues);
			logCubelet();
			creationSuccessful = true;
		} finally {
			// The monitor is told of success or failure exactly once and then released, so the
			// cubelet does not keep a reference to it.
			if (monitor != null) {
				if (creationSuccessful) {
					monitor.creationSuccessful(set, this);
				} else {
					monitor.creationFailed(set, this);
				}

				monitor = null;
			}
		}
	}

	protected void initUsageParameter() {
		long ticks = System.currentTimeMillis();
		creationTime = ticks;
		lastDataReuseTime = creationTime;

		completeDataHitCount = new AtomicLong();
		partialDataHitNoReuseCount = new AtomicLong();
		partialDataHitReuseCount = new AtomicLong();
	}
    
	private void initCubeletParameters(Iterator<TupleValue> tupleValues) {		
		// The storage choice must be made before computePageSizes and before the values are
		// mapped, since both depend on storingByOrdinals.
		if (getConfigStoreValuesByMemberIds(isLargeSet())) {
			valuesStorage = new ArrayVectorValueStorage();
			this.storingByOrdinals = false;
		} else {
			valuesStorage = new ArrayOrdinalValueStorage();
			this.storingByOrdinals = true;
		}
		
		computePageSizes();

		numValues = mapOrdinalValuesFromTupleValues(tupleValues);

		estimatedMemoryUsage = estimateMemoryUsage();
	}

	protected void logCubelet() {

		// Show creation time for tracing
		if (traceLogger.isOn(LogLevel.TRACE)) {
			long ticks2 = System.currentTimeMillis() - creationTime;
            traceLogger.log(String.format("Cubelet construct time: %,d ms" , ticks2) ); //$NON-NLS-1$
		}
	}
	
	protected void buildAxes(ISet set) {

		IHierarchy[] setHierarchies = set.getHierarchies();

		// For older TM1 servers, auto generated multi-hierarchy slicer members are excluded from the axes.
		int hierCount = setHierarchies.length;

		this.cube = setHierarchies[0].getDimension().getCube();
		LOLAPMediator <Boolean> mediator = new LOLAPMediator <> (()-> ICube.CubeTypeEnum.TMR == this.cube.getType(),
				()-> ((LOLAPTM1Cube) this.cube).getTM1ServerVersion());

		int nonProjHierCount = 0;
		if (mediator.applicable(LOLAPMediator.Condition.LESS_THAN, "11.8.00600.6")) {

			for (int i = 0; i < hierCount; i++) {

				IMember[] selectionsMemArray = ArrayCast.uncheckedCast(((Set)set).getMembers(setHierarchies[i]));

				if (selectionsMemArray[0] instanceof LOLAPMemberProxy && setHierarchies[i].getDimension().getHierarchyCount() > 1) {
					if (((LOLAPMemberProxy)selectionsMemArray[0]).isMultiHierarchySlicer()) {
						// We will get here only for an auto generated slicer member(for multi-hierarchy dim).
						nonProjHierCount++;
					}
				}
			}
		}
		
		membersMap = ArrayCast.uncheckedCast(new HashMapIntObject [hierCount - nonProjHierCount]);
		intQuerySet = new int[hierCount - nonProjHierCount][];
		selectionLevels = new HashSetInt[hierCount - nonProjHierCount];

		// Declared outside the loop because skipped hierarchies do not advance the index, so it
		// only counts kept hierarchies.
		int i = -1;  // Note this needs to be outside of the for loop.
		for (IHierarchy hier : setHierarchies) {

			IMember[] selectionsMemArray = ArrayCast.uncheckedCast(((Set)set).getMembers(hier));

			if (!mediator.execute(LOLAPMediator.Condition.LESS_THAN, "11.8.00600.6",
					()-> selectionsMemArray[0] instanceof LOLAPMemberProxy && hier.getDimension().getHierarchyCount() > 1
					&& ((LOLAPMemberProxy)selectionsMemArray[0]).isMultiHierarchySlicer())
					|| !Boolean.TRUE.equals(mediator.getResult())) {

				i++;
				int memberId;
				membersMap[i] = new HashMapIntObject<>(selectionsMemArray.length);
				intQuerySet[i] = new int[selectionsMemArray.length];
				selectionLevels[i] = new HashSetInt();

				for (int j = 0; j < selectionsMemArray.length; j++) {
					memberId = getMemberIndex(selectionsMemArray[j]);
					intQuerySet[i][j] = memberId;
					membersMap[i].put(memberId, selectionsMemArray[j]);
					selectionLevels[i].add(selectionsMemArray[j].getLevel().getIndex());
				}

				// Sorting is required; findOffset, intersectSet and contains all binary search or
				// scan these arrays in order. Offsets refer to positions after sorting.
				Arrays.sort(intQuerySet[i]);
			}
		}
	}
	
	protected int getMemberIndex(IMember mun) {
		return ((Cube)cube).getMemberIndex(mun);
	}
	
	/**
	 * Gets the size of this set.
	 * 
	 * @return the size of this set.
	 */
	protected BigInteger getSetSize()
	{			
		if (this.intQuerySet.length == 0)
		{
			return BigInteger.ZERO;
		}
		
		BigInteger size = BigInteger.ONE;
		
		// BigInteger is used because the product of the set lengths can exceed a long; for lengths
		// {1000, 1000, 1000} the size is 1,000,000,000.
		for (int[] set : this.intQuerySet)
		{
			size = size.multiply(BigInteger.valueOf(set.length));
		}
		
		return size;
	}
	
	/**
	 * Determines whether this contains a large number of tuples.
	 * 
	 * @return <code>true</code> if this contains a large number of tuples.
	 */
	public boolean isLargeSet()
	{			
		return BlockTupleStorageUtil.isLargeSet(getSetSize());
	}
	
	/**
	 * Determines whether storing cubelet values by ordinals or not.
	 * @return True if storing values by ordinals.
	 */
	public boolean isStoringByOrdinals() {
		return storingByOrdinals;
	}
	
	/**
	 * Stores the values for this cubelet.
	 * 
	 * @param tupleValues The values to store.
	 * @return The number of tuple values stored.
	 */
	private int mapOrdinalValuesFromTupleValues(Iterator<TupleValue> tupleValues)
	{
		// Used to reduce garbage creation
		int[] memberIds = new int[this.intQuerySet.length];
		int[] memberOffsets = new int[this.intQuerySet.length];

		// How large an interval before notifying the monitor of creation progress
		long monitorInterval;

		if (this.monitor != null) {
			monitorInterval = this.monitor.getCreationNotificationInterval();
		} else {
			monitorInterval = -1;
		}

		IExecutionEnvironment execEnv = ExecutionEnvironmentContext.getExecutionEnvironment();
		RequestEnvironment reqEnv = (RequestEnvironment)execEnv.getRequestEnvironment();
		RequestMetrics reqMetrics = reqEnv.getRequestMetrics();

		boolean allDoubleValues = true;
		int valueCount = 0;
		VectorValue commonOrdinalValueLarge = new VectorValue(memberIds, null);  // Objects are reused in the loop
		boolean storingByMemberIds = (!isStoringByOrdinals());
		
		while (tupleValues.hasNext()) {
			TupleValue aTupleValue = tupleValues.next();

			if (aTupleValue == null) {
				continue;	// Skip over null TupleValues
			}

			Tuple aTuple = aTupleValue.getTuple();

			IMember[] members = aTuple.getMembers();
			
			// Arranges the member ids in the order the members appear in intQuerySet.
			int j = 0;
			// Null members are skipped and the rest are packed in order, so the tuple's non-null
			// members must line up with the hierarchies of intQuerySet.
			for (int i = 0; i < members.length; i++)
			{
				if (null != members[i])
				{
					if (j >= this.intQuerySet.length)
					{
						String msg = "Tuple [" + aTuple + "] has a member [" + members[i].getUniqueName() +
								"that is not in the querySet."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

						throw new IllegalStateException(msg);
					}

					memberIds[j++] = getMemberIndex(members[i]);
				}
			}
			IValue valueToStore = aTupleValue.getCell().getValue();
			
			if (storedDataType == null) {
				// Used only for logging.
				setStoredDataType(valueToStore);
			}
			
			// The first value's type chooses the storage. Double values get native double storage;
			// any other first value keeps the generic storage chosen in initCubeletParameters.
			if (valueCount == 0) {
				// We need to start configuring the values storage by the first value.
				if (valueToStore.getDataType().isDouble()) {
					// Double value type.
					if (storingByMemberIds) {
						// Use storage that allows storing the member IDs without ordinals.
						valuesStorage = new VectorDoubleNativeValueStorage(memberIds.length);
					} else {
						// Use storage that stores values by ordinals.
						valuesStorage = new DoubleNativeValueStorage();
					}
				} else {
					allDoubleValues = false;
				}
			} else if (allDoubleValues && !valueToStore.getDataType().isDouble()) {
				// We thought that all values will be double, but no, we have a non double value.
				// Switch.
				convertStorage(valueCount);
				allDoubleValues = false;
			}
			
			if (storingByMemberIds) {
				// With double storage the shared VectorValue is reused for each put, so that
				// storage must copy what it needs. Generic storage keeps the object it is given,
				// so the IDs are copied and a new VectorValue is made.
				VectorValue ov = commonOrdinalValueLarge;
				if (!allDoubleValues) {
					// The storage implementation can not reuse the input so we need to allocate
					// a new input object but we can not use the fast path of
					// VectorDoubleNativeValueStorage.
					
					// Copy the member ID array.
					int[] newMemberIds = new int[memberIds.length];
					System.arraycopy(memberIds, 0, newMemberIds, 0, memberIds.length);
					ov = new VectorValue(newMemberIds, valueToStore);
				} else {
					ov.setValue(valueToStore);
				}

				valuesStorage.put(ov);

			} else {
				memberOffsets = findOffset(this.intQuerySet, memberIds, memberOffsets);
				if (memberOffsets == null)
				{
					String msg = "Tuple " + aTuple + " has a member that is not in the querySet."; //$NON-NLS-1$ //$NON-NLS-2$
					throw new IllegalStateException(msg);
				}
				
				long ordinal = computeOrdinalFromSetOffsets(memberOffsets);

				valuesStorage.put(new OrdinalValue(ordinal, valueToStore));
			}

			++valueCount;

			if (reqMetrics != null) {
				reqMetrics.incrementCubeletsValueCount(1l);
			}

			// The monitor interval is only read when a monitor exists, so the -1 placeholder is
			// never used as a divisor.
			if (this.monitor != null && valueCount % monitorInterval == 0) {
				this.monitor.creationProgress(this, valueCount, valuesStorage);
			}
		}
		
		// At this point we need to set the increment ID to the object the values are being stored
		// in. This must be set before the fix is called.
		MultiRequestContext mrc = execEnv.getMultiRequestContextNoThrow();
		if (mrc != null && valuesStorage instanceof BaseOrdinalValueStorage) {
			((BaseOrdinalValueStorage)valuesStorage).setIncrementId(mrc.getIncrementId(this.cube));
		}
		
		long startTime = System.currentTimeMillis();
		
		// fix runs after every put; the storage is read only after this point.
		valuesStorage.fix(valueCount);
		
		long endTime = System.currentTimeMillis();

		// Write the time taken by the fix to trace.
		logStorageClass(endTime - startTime, valueCount);
		return valueCount;
	}
	
	private void logStorageClass(long fixTime, int valueCount) {
		// Trace the time taken to fix the values storage.

		XQELogger aggrCacheLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "ROLAPCubes.AggregateCache", LogLevel.INFO); //$NON-NLS-1$ //$NON-NLS-2$

		if (traceLogger.isOn(LogLevel.TRACE) || aggrCacheLogger.isOn(LogLevel.INFO) && hint != null) {
			// To simplify creation of the string execute the creation only if we are on the trace.
			String msg = String.format("Fixing cubelet values with %,d values took %,d ms.", valueCount, fixTime); //$NON-NLS-1$
			
			if (valuesStorage instanceof VectorDoubleNativeValueStorage) {
				msg = msg + "  Bytes used per hierarchy in tuple to store values: " + Arrays.toString(((VectorDoubleNativeValueStorage)valuesStorage).getBytesPerHierarchyStats());
			}
			if (traceLogger.isOn(LogLevel.TRACE)) {
				traceLogger.log(LogLevel.TRACE, msg);
			} else {
				aggrCacheLogger.log(LogLevel.INFO, msg);
			}
		}
	}
	
	private void convertStorage(int valueCount) {
		// This is expensive but it only happens if a cubelet has values of different types.
		long startTime = System.currentTimeMillis();
		// The old storage is fixed first so it can be read by index while its values are copied.
		valuesStorage.fix(valueCount);
		
		// Create the new storage.
		IOrdinalValueStorage newStorage;
		if (!isStoringByOrdinals()) {
			newStorage = new ArrayVectorValueStorage();
		} else {
			newStorage = new ArrayOrdinalValueStorage();
		}
		
		// Copy the values from the old storage to the new one.
		for (int i = 0; i < valueCount; i++) {
			OrdinalValue ordinalValue = valuesStorage.get(i, null);
			newStorage.put(ordinalValue);
		}
		valuesStorage = newStorage;
		
		long endTime = System.currentTimeMillis();
		traceLogger.log(String.format("Converting the cubelet values storage with %,d values took %,d ms.", valueCount, endTime - startTime)); //$NON-NLS-1$
	}
	

	protected static int[] findOffset(int[][] set, int[] memberIds, int[] offsets) {

		// Each set must be sorted for the binary search. A single member missing from its set
		// makes the whole tuple unplaceable, and null is returned.
		for(int i = 0; i < set.length; i++) {

			int position = Arrays.binarySearch(set[i], memberIds[i]);

			if (position < 0) {
				return null;
			} else {
				offsets[i] = position;
			}
		}

		return offsets;
	}

	protected List<IHierarchy> getHierachies() {
		return ((Cube)cube).getHierarchies();
	}

	private IntersectionResult intersectSet(BlockTupleStorageFetchResult result ) throws InterpreterException
	{	
		int requestIncrementId = MultiRequestContext.getCurrentIncrementId(this.cube);
		int baseCubletIncrementId = getBaseIncrementId();
		IMember[][] requestedSelections = result.getSelectionsToFetch();

		// use the selection length to get number of specified dimensions we care about
		IHierarchy[] cubeHierarchies = new IHierarchy[requestedSelections.length];

		// Every element of requestSelection should, in theory, be just 
		// referring to the same dimension as the zero-th element of 
		// its sub array. If a selection is missing or empty, fall back
		// to the hierarchies of the cube.
		boolean bFailure = false;
		for(int kk = 0; kk < requestedSelections.length; kk++)
		{
			if (null == requestedSelections[kk] || 
					requestedSelections[kk].length == 0) {
				bFailure = true;
				break;
			}
			cubeHierarchies[kk] = 
					requestedSelections[kk][0].getHierarchy();					
		}
		
		if (bFailure) {
			cubeHierarchies = getHierachies().toArray(new IHierarchy[0]);
		}
		
		int numHier = cubeHierarchies.length;

		int maxSize = 0;
		double[] percentageMissing = new double[numHier];
		// Hier member count x Hier members (meaning members not in the Cubelet)
		IMember[][] exceptArray = new IMember[numHier][];
		// Hier member count x Hier offsets (meaning offsets into the Cubelet querySets).
		int[][] intersectSetOffsets = new int[numHier][];
		// Hier member count x Hier member IDs found in the Cubelet querySets.
		int[][] intersectSetMemberIds = new int[numHier][];

		for (int[] querySet : this.intQuerySet) {
			if(maxSize < querySet.length) {
				maxSize = querySet.length;
			}
		}

		if(intersectLevels(result)) {
			// A request older than the cubelet's increment cannot reuse its data and falls through
			// to the no-intersection result below.
			if(requestIncrementId >= baseCubletIncrementId) {

				IntList offsets = new IntArrayList(maxSize);
				IntList memberIds = new IntArrayList(maxSize);
				
				// This variable allows processing of measures even if they are not rolled up,
				// which is only done when the request has the same increment ID as the cubelet.
				boolean allowAllMeasures = requestIncrementId == baseCubletIncrementId;
				boolean intersectIsEmpty = false;
				int  memberId = -1;
				
				for (int i = 0; i < this.intQuerySet.length; ++i) {

					IMember[] dimSelections = requestedSelections[i];
					int arraySize = dimSelections.length;

					// Following code is about adding the members not in the cubelet.
					HashSet<IMember> exceptSet = new HashSet<IMember>();
					boolean isMeasures = dimSelections.length > 0 && dimSelections[0].getDimension().isMeasuresDimension();

					memberId = -1;
					offsets.clear();
					memberIds.clear();

					for (IMember member:dimSelections) {
						if(isMeasures && !allowAllMeasures && !AggregateCalculationEngine.canRollupMeasure(member)) {
							// Measure not rolled up and we should not allow partial caching so skip it.
							exceptSet.add(member);
							continue;
						}
						memberId = this.getMemberIndex(member); 
						int position = Arrays.binarySearch(intQuerySet[i], memberId);
						if(position >= 0) { // intQuerySet[p] should always be SORTED
							offsets.add(position);
							memberIds.add(memberId);
						}
						else {
							exceptSet.add(member);
						}					
					}

					if(offsets.size() == 0) {
						intersectIsEmpty = true;
						break;
					}

					
					intersectSetOffsets[i] = offsets.toArray();
					intersectSetMemberIds[i] = memberIds.toArray();

					// Share of requested members not in the cubelet: 0 means all were found, 1
					// means none were. Example: 2 of 8 members missing gives 0.25. arraySize is
					// never 0 here, because an empty selection would have ended the loop above
					// with an empty intersect.
					percentageMissing[i] = ((double) exceptSet.size()) / ((double) (arraySize * 1));

					exceptArray[i] = new IMember[exceptSet.size()];

					exceptSet.toArray(exceptArray[i]);
				}

				int partialDimensions = 0;
				int emptyDimensions = 0;
				boolean emptyDimensionPresent = false;
				// Intersect dimensionality and ensure not empty
				if(!intersectIsEmpty)
				{

					// If the result has more hierarchies than the intQuerySet we have not checked them.  In this case
					// we need to set exceptArray for the remaining (probably slicer) members.
					if ( numHier > this.intQuerySet.length) 
					{
						for (int i = this.intQuerySet.length; i < numHier; ++i) {
							if (i < requestedSelections.length) {
								exceptArray[i] = requestedSelections[i];
							} else {
								exceptArray[i] = new IMember[0];
							}
						}

					}
					for(int k = 0; k < percentageMissing.length; ++k){
						// Only a fraction strictly between 0 and 1 counts as partial. The reuse
						// result assumes at most one partial hierarchy, since the except set is
						// then a plain cross product.
						if (percentageMissing[k] < 1 && percentageMissing[k] > 0) {
							++partialDimensions;
						} else if (percentageMissing[k] == 0) {
							emptyDimensionPresent = true;
							++emptyDimensions;
						}
					}
					
					if (emptyDimensions == numHier) {
						// Degenerate case where the query set has the same members as the cubelet
						// in this case there is no except set
						emptyDimensionPresent = false;
					}
					
					for (int[] memberOffsets : intersectSetOffsets) {
						if (memberOffsets == null || memberOffsets.length == 0) {
							intersectIsEmpty = true;
							break;
						}
					}
				}

				// With two or more partial hierarchies, the missing tuples do not form one
				// rectangular except set, so nothing is reused and the full request is returned to
				// be fetched.
				if(intersectIsEmpty || partialDimensions > 1) {
					if (!intersectIsEmpty) {
						this.partialDataHitNoReuseCount.incrementAndGet();
					}
					// Empty intersect offsets tell fetch to leave the result untouched.
					return new IntersectionResult(requestedSelections, CubeletStorage.EMPTY_INTEGER_SET, CubeletStorage.EMPTY_INTEGER_SET);
				} else if (partialDimensions <= 1 && emptyDimensionPresent){
					// Empty dimension present, this is really a complete data hit so all cube members should
					// be populated
					for(int k = 0; k < percentageMissing.length; ++k){
						// For a fully covered hierarchy the full selection goes into the except
						// array. A partial hierarchy elsewhere still needs the missing tuples
						// combined with every member of this one.
						if (percentageMissing[k] == 0 ) {
							// These will be populated by all members in the cube member set
							exceptArray[k] = requestedSelections[k];
						}
					}
				}
				long exceptCombinationSize = BlockTupleStorageUtil.getCombinationsSize(exceptArray);
				if (exceptCombinationSize > 0) {
					// Some data can be reused  
					this.partialDataHitReuseCount.incrementAndGet();
				} else {
					// all data can be reused
					this.completeDataHitCount.incrementAndGet();
				}
				return new IntersectionResult(exceptArray, intersectSetOffsets, intersectSetMemberIds);
			}
		}

		return new IntersectionResult(requestedSelections, CubeletStorage.EMPTY_INTEGER_SET, CubeletStorage.EMPTY_INTEGER_SET);
	}


	private boolean intersectLevels(BlockTupleStorageFetchResult result) {
		boolean levelsIntersect = true;
		
		int i = 0;
		// Only hierarchies present on both sides are compared. Any hierarchy whose requested
		// levels share no level with the cubelet's rules out reuse.
		for(; i < selectionLevels.length && levelsIntersect && i <= result.getSelectionsToFetch().length-1 ; ++i) {
			levelsIntersect = selectionLevels[i].containsAny(result.getLevels(i));
		}

		return levelsIntersect;
	}
	

	/**
	 * Populates the result with the tuple values of this cubelet that intersect the requested
	 * selections and reduces the selections still to fetch accordingly.
	 * 
	 * @param result The fetch result holding the requested selections
	 * @return The given result
	 * @throws InterpreterException
	 */
	public BlockTupleStorageFetchResult fetch(BlockTupleStorageFetchResult result) throws InterpreterException
	{				
		long ticks = -1;
		
		if (traceLogger.isOn(LogLevel.TRACE)) {
			ticks = System.currentTimeMillis();
		}
		
		IntersectionResult matchResult = intersectSet(result);
		int[][] intersectSets = matchResult.getIntersectOffsets();

		if (traceLogger.isOn(LogLevel.TRACE)) {
			long ticks2 = System.currentTimeMillis() - ticks;
			traceLogger.log("IntersectSet Except Time: " + ticks2); //$NON-NLS-1$
		}
		
		// An empty intersection leaves the selections to fetch unchanged, so the caller fetches
		// everything.
		if(intersectSets.length == 0) {
			return result;
		}
		
		IMember[][] exceptSelections = matchResult.getExceptSelections();

		// The selections of the result may change when could only derive a portion of the
		// data from a cache
		result.setSelectionToFetch(exceptSelections);		

		List<TupleValue> tupleValues = result.getTuplesValues();

		long ticks3 = -1;
		if (traceLogger.isOn(LogLevel.TRACE)) {
			ticks3 = System.currentTimeMillis();
		}

		if (tupleValues != null){
			CubeletIntersectionAction intersectionAction = getIntersectionAction(tupleValues);
			
			int numThreadsUsed = matchResult.populateTupleValueList(intersectionAction);
			result.addNumThreadsUsed(numThreadsUsed);
		} else if (result.getTupleValueIterators() != null) {
			// A negative thread limit is treated as no requester limit by determineThreadCount.
			result.getTupleValueIterators().addAll(matchResult.createIterators(-1));
		}

		lastDataReuseTime = System.currentTimeMillis();

		if (traceLogger.isOn(LogLevel.TRACE)) {
			long ticks4 = System.currentTimeMillis() - ticks3;
			traceLogger.log("fetch result Time: " + ticks4); //$NON-NLS-1$
		}
		return result;
	}

	private CubeletIntersectionAction getIntersectionAction(
			List<TupleValue> tupleValues) {
		// ResultSet population is used only when ordinal calculation in threads is enabled and the
		// result set is not in delegate mode; otherwise tuple values are added to the list.
		boolean populateAsResultSet = tupleValues instanceof ResultSetToListAdaptor
				&& Cubelet.getCalcOrdinals()
				&& !((ResultSetToListAdaptor)tupleValues).getResultSet().getResultSetDelegateMode();
		
		CubeletIntersectionAction intersectionAction = null;
		if (populateAsResultSet) {
			intersectionAction = new ResultSetIntersectionInterface(((ResultSetToListAdaptor)tupleValues).getResultSet());
		} else {
			intersectionAction = new TupleValueListIntersectionInterface(tupleValues);
		}
		return intersectionAction;
	}

	/**
	 * Calculates the ordinal of the value given the set offsets of the members in the query set.
	 */
	protected long computeOrdinalFromSetOffsets(int[] setOffsets) {
		
		long ordinal = 0;
		// Row-major ordinal: each offset but the last is scaled by its page size (the product of
		// the lengths of all later sets) and the last offset is added as is. Example: set lengths
		// {3, 4, 5} give page sizes {20, 5}, so offsets {2, 1, 3} map to 2*20 + 1*5 + 3 = 48.
		for (int i = 0; i < this.intQuerySet.length-1; i++) {
			ordinal += (this.pageSizes[i] * setOffsets[i]);
		}

		ordinal += setOffsets[this.intQuerySet.length-1];
		
		return ordinal;
	}
	
	/**
	 * Calculates the page sizes.
	 */
	protected void computePageSizes() {
		
		// Large sets are stored by member IDs, so no page sizes are built and pageSizes stays
		// null; ordinals must then never be computed for this cubelet.
		if (isLargeSet())
		{
			return;
		}

		this.pageSizes = new long[this.intQuerySet.length];

		for (int i = 0; i < this.intQuerySet.length-1; i++) {

			long otherSetsSize = 1;

			for (int j = i+1; j < this.intQuerySet.length; j++) {
				otherSetsSize *= this.intQuerySet[j].length;

				// The running product is a long, so a negative value means it overflowed. For
				// lengths {3, 4, 5} the page size at index 0 is 4*5 = 20.
				if (otherSetsSize < 0)
				{
					throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
							String.format("The page size of the set at index %d exceeds %d: query set sizes = %s, page size = %s", //$NON-NLS-1$
									i, Long.MAX_VALUE, Arrays.toString(getQuerySetSizes()), getPageSize(i))); 
				}
			}

			this.pageSizes[i] = otherSetsSize;
		}
	}
	
	private int[] getQuerySetSizes() {
		int querySetCount = this.intQuerySet.length;
		
		int[] querySetSizes = new int[querySetCount];
		for (int querySetIndex = 0; querySetIndex < querySetCount; ++querySetIndex) {
			querySetSizes[querySetIndex] = this.intQuerySet[querySetIndex].length;
		}
		
		return querySetSizes;
	}
	
	private BigInteger getPageSize(int setIndex) {
		BigInteger pageSize = BigInteger.ONE;

		for (int i = setIndex+1; i < this.intQuerySet.length; i++) {
			pageSize = pageSize.multiply(BigInteger.valueOf(this.intQuerySet[i].length));
		}
				
		return pageSize;
	}

	/**
	 * Return estimated memory usage in bytes
	 * @return estimated memory usage in bytes.
	 */
	protected long estimateMemoryUsage() {
		this.numQuerySetTuples = 1;
		for (int[] memberIds : this.intQuerySet) {
			numQuerySetTuples *= memberIds.length;
		}
		
		long estimatedRetainedSizeOfValuesStorage = valuesStorage.estimateMemoryUsage();
		// An unknown storage size makes the whole estimate -1 rather than a partial sum.
		if (estimatedRetainedSizeOfValuesStorage == -1)
		{
			// The memory usage of the values storage cannot be estimated.
			// Simply return an invalid estimate.
			return -1;
		}

		long estimatedRetainedSizeOfMembersMap = estimateMemoryUsageOfMembersMap();
		long estimatedRetainedSizeOfIntQuerySet = estimateMemoryUsageOfIntQuerySet();
		long estimatedRetainedSizeOfSelectionLevels = estimateMemoryUsageOfSelectionLevels();

		long estimatedMemory = CUBELET_STATIC_SIZE + estimatedRetainedSizeOfValuesStorage
				+ estimatedRetainedSizeOfMembersMap + estimatedRetainedSizeOfIntQuerySet + estimatedRetainedSizeOfSelectionLevels;
		
		traceEstimatedMemoryUsage(getHint(), CUBELET_STATIC_SIZE,
				estimatedRetainedSizeOfValuesStorage,
				estimatedRetainedSizeOfMembersMap, estimatedRetainedSizeOfIntQuerySet, estimatedRetainedSizeOfSelectionLevels, estimatedMemory);

		return estimatedMemory;
	}
	
	/**
	 * Calculates the memory usage that would be required for a cubelet, given its
	 * dimension characteristics.
	 * 
	 * @param aggregateName
	 * @param hierarchyLevelMemberCounts
	 *            the number of members in each hierarchy of the MDX query that
	 *            would create the aggregate
	 * @param hierarchyCardinalities
	 *            the cardinality of each hierarchy of the cube that is
	 *            queried
	 * @param cellCount
	 * @param cellsHaveSameFormatIds
	 * @param includeSizeOfValueStates
	 * @return the estimated memory usage in bytes
	 */
	public static long estimateMemoryUsage(String aggregateName, int[] hierarchyLevelMemberCounts,
			int[] hierarchyCardinalities, long cellCount, boolean cellsHaveSameFormatIds,
			boolean includeSizeOfValueStates) {
		if (traceLogger.isOn(LogLevel.TRACE)) {
			traceLogger.log(String.format(
					"Estimating memory usage of aggregate = %s: hierarchyLevelMemberCounts = %s, hierarchyCardinalities = %s, cellCount = %,d, " //$NON-NLS-1$
							+ "cellsHaveSameFormatIds = %s, includeSizeOfValueStates = %s", //$NON-NLS-1$
					aggregateName, Arrays.toString(hierarchyLevelMemberCounts), Arrays.toString(hierarchyCardinalities), cellCount,
					cellsHaveSameFormatIds, includeSizeOfValueStates));
		}

		int hierarchyCount = hierarchyLevelMemberCounts.length;

		Number setSize = BlockTupleStorageUtil.getSetSize(hierarchyLevelMemberCounts);
		boolean largeSet = BlockTupleStorageUtil.isLargeSet(setSize);
		long estimatedRetainedSizeOfValuesStorage;
		if (getConfigStoreValuesByMemberIds(largeSet)) {
			boolean[] moreThanOneMemberUsedInHier = new boolean[hierarchyCardinalities.length];
			// Calculate whether more than one member of a hierarchy is used in the aggregate.
			for (int i = 0; i < hierarchyLevelMemberCounts.length; i++) {
				moreThanOneMemberUsedInHier[i] = hierarchyLevelMemberCounts[i] > 1;
			}
			
			estimatedRetainedSizeOfValuesStorage = VectorDoubleNativeValueStorage.estimateSizeToHoldValues(
					cellCount, cellsHaveSameFormatIds, includeSizeOfValueStates, hierarchyCardinalities, moreThanOneMemberUsedInHier);
		} else {
			estimatedRetainedSizeOfValuesStorage = DoubleNativeValueStorage.estimateSizeToHoldValues(
					cellCount, cellsHaveSameFormatIds, includeSizeOfValueStates);
		}
		
		
		long estimatedRetainedSizeOfMembersMap = estimateMemoryUsageOfMembersMap(hierarchyLevelMemberCounts);
		long estimatedRetainedSizeOfIntQuerySet = estimateMemoryUsageOfIntQuerySet(hierarchyLevelMemberCounts);
		long estimatedRetainedSizeOfSelectionLevels = estimateMemoryUsageOfSelectionLevels(hierarchyCount, 1);
		long estimatedMemory = CUBELET_STATIC_SIZE + estimatedRetainedSizeOfValuesStorage
				+ estimatedRetainedSizeOfMembersMap + estimatedRetainedSizeOfIntQuerySet + estimatedRetainedSizeOfSelectionLevels;

		traceEstimatedMemoryUsage(aggregateName, CUBELET_STATIC_SIZE,
				estimatedRetainedSizeOfValuesStorage,
				estimatedRetainedSizeOfMembersMap, estimatedRetainedSizeOfIntQuerySet, estimatedRetainedSizeOfSelectionLevels, estimatedMemory);

		return estimatedMemory;
	}

	private static void traceEstimatedMemoryUsage(String cubeletName, long estimatedStaticSizeOfCubelet,
			long estimatedRetainedSizeOfValuesStorage, long estimatedRetainedSizeOfMembersMap,
			long estimatedRetainedSizeOfIntQuerySet, long estimatedRetainedSizeOfSelectionLevels, long estimatedRetainedSizeOfCubelet) {
		if (traceLogger.isOn(LogLevel.TRACE)) {
			String traceStringFormat = "%s = %,d bytes\n"; //$NON-NLS-1$

			if (cubeletName == null) {
				cubeletName = ""; //$NON-NLS-1$
			}

			StringBuilder sb = new StringBuilder();
			sb.append(String.format("\nEstimated memory usage of cubelet: %s\n", cubeletName)); //$NON-NLS-1$
			sb.append(String.format(traceStringFormat, "cubelet static size", estimatedStaticSizeOfCubelet)); //$NON-NLS-1$
			sb.append(String.format(traceStringFormat, "valuesStorage retained size", estimatedRetainedSizeOfValuesStorage)); //$NON-NLS-1$
			sb.append(String.format(traceStringFormat, "membersMap retained size", estimatedRetainedSizeOfMembersMap)); //$NON-NLS-1$
			sb.append(String.format(traceStringFormat, "intQuerySet retained size", estimatedRetainedSizeOfIntQuerySet)); //$NON-NLS-1$
			sb.append(String.format(traceStringFormat, "selectionLevels retained size", estimatedRetainedSizeOfSelectionLevels)); //$NON-NLS-1$
			sb.append(String.format(traceStringFormat, "cubelet retained size", estimatedRetainedSizeOfCubelet)); //$NON-NLS-1$

			traceLogger.log(sb.toString());
		}
	}

	private long estimateMemoryUsageOfSelectionLevels() {
		if (selectionLevels == null) {
			return 0;
		}

		if (traceLogger.isOn(LogLevel.TRACE)) {
			// Create a log message that shows the amount of hiearchies and the number of levels for each hierarchy
			int hierarchyCount = selectionLevels.length;
			int[] hierarchyLevelCounts = new int[hierarchyCount];
			for (int i = 0; i < hierarchyCount; ++i) {
				hierarchyLevelCounts[i] = selectionLevels[i].size();
			}
			traceLogger.log(String.format(
					"Estimating memory usage of selectionLevels: hierarchyLevelCounts = %s", //$NON-NLS-1$
					Arrays.toString(hierarchyLevelCounts)));
		}

		long estimatedSize = JavaObjectMemorySize.getEstimatedJavaObjectArraySize(selectionLevels.length);
		for (HashSetInt hashSetInt : selectionLevels) {
			estimatedSize += hashSetInt.estimateMemoryUsage();
		}

		return estimatedSize;
	}

	private static long estimateMemoryUsageOfSelectionLevels(int hierarchyCount, int levelCount) {
		long estimatedSize = JavaObjectMemorySize.getEstimatedJavaObjectArraySize(hierarchyCount);

		// hashsets have constant size which depends on their size
		estimatedSize += HashSetInt.estimateMemoryUsage(levelCount) * hierarchyCount;

		return estimatedSize;
	}

	private long estimateMemoryUsageOfIntQuerySet() {
		if (intQuerySet == null) {
			return 0;
		}

		if (traceLogger.isOn(LogLevel.TRACE)) {
			// Create a log message that shows the amount of hiearchies and the number of members for each hierarchy
			int hierarchyCount = intQuerySet.length;
			int[] hierarchyMemberCounts = new int[hierarchyCount];
			for (int i = 0; i < hierarchyCount; ++i) {
				hierarchyMemberCounts[i] = intQuerySet[i].length;
			}
			traceLogger.log(String.format(
					"Estimating memory usage of intQuerySet: hierarchyMemberCounts = %s", //$NON-NLS-1$
					Arrays.toString(hierarchyMemberCounts)));
		}

		long estimatedSize = JavaObjectMemorySize.getEstimatedJavaObjectArraySize(intQuerySet.length);
		for (int[] intArray : intQuerySet) {
			estimatedSize += JavaObjectMemorySize.getEstimatedJavaPrimitiveArraySize(4, intArray.length);
		}

		return estimatedSize;
	}

	private static long estimateMemoryUsageOfIntQuerySet(int[] hierarchyLevelMemberCounts) {
		long estimatedSize = JavaObjectMemorySize.getEstimatedJavaObjectArraySize(hierarchyLevelMemberCounts.length);
		for (int hierarchyLevelMemberCount : hierarchyLevelMemberCounts) {
			estimatedSize += JavaObjectMemorySize.getEstimatedJavaPrimitiveArraySize(4, hierarchyLevelMemberCount);
		}

		return estimatedSize;
	}

	private long estimateMemoryUsageOfMembersMap() {
		if (membersMap == null) {
			return 0;
		}

		if (traceLogger.isOn(LogLevel.TRACE)) {
			// Create a log message that shows the amount of hiearchies and the number of members for each hierarchy
			int hierarchyCount = membersMap.length;
			int[] hierarchyMemberCounts = new int[hierarchyCount];
			for (int i = 0; i < hierarchyCount; ++i) {
				hierarchyMemberCounts[i] = membersMap[i].size();
			}
			traceLogger.log(String.format(
					"Estimating memory usage of membersMap: hierarchyMemberCounts = %s", //$NON-NLS-1$
					Arrays.toString(hierarchyMemberCounts)));
		}

		long estimatedSize = JavaObjectMemorySize.getEstimatedJavaObjectArraySize(membersMap.length);
		for (HashMapIntObject<IMember> hashMapIntObject : membersMap) {
			estimatedSize += hashMapIntObject.estimateMemoryUsage();
		}

		return estimatedSize;
	}

	private static long estimateMemoryUsageOfMembersMap(int[] hierarchyLevelMemberCounts) {
		long estimatedSize = JavaObjectMemorySize.getEstimatedJavaObjectArraySize(hierarchyLevelMemberCounts.length);
		for (int hierarchyLevelMemberCount : hierarchyLevelMemberCounts) {
			estimatedSize += HashMapIntObject.estimateMemoryUsage(hierarchyLevelMemberCount);
		}

		return estimatedSize;
	}
	
	/**
	 * Returns an estimate of the size of this object in bytes.
	 * 
	 * @return an estimate of the size of this object in bytes
	 */
	public long getMemoryUsage()
	{
		// Long.MIN_VALUE means no estimate was stored yet, so the estimate is computed now.
		if (estimatedMemoryUsage == Long.MIN_VALUE)
		{
			return estimateMemoryUsage();
		} else {
			return estimatedMemoryUsage;
		}
	}
	
	public long getNumValues()
	{
		return numValues;
	}
	
	protected String getStoredDataType() {
		return this.storedDataType;
	}
	
	protected void setStoredDataType(IValue value) {
		this.storedDataType = value.getDataType().toString();
	}

	@Override
	public String toString() {
		StringBuilder strBldr = new StringBuilder("Cubelet").append(NEWLINE); //$NON-NLS-1$

		if (this.hint != null) {
			strBldr.append("Auxiliary Key: \t\t\t\t").append(this.hint).append(NEWLINE);  //$NON-NLS-1$
		}
		strBldr.append("Stored Data Type: \t\t\t").append(this.storedDataType).append(NEWLINE);
		strBldr.append("Query Set tuples: \t\t\t").append(this.numQuerySetTuples).append(NEWLINE);
		strBldr.append("Number of values: \t\t\t").append(this.numValues).append(NEWLINE);

		// With numQuerySetTuples still 0, this division yields NaN or infinity and not an
		// exception.
		float ratio = (float)((double)this.numValues / this.numQuerySetTuples);
		strBldr.append("Value density (%): \t\t\t").append(ratio*100).append(NEWLINE);
		strBldr.append("Memory est. (bytes): \t\t\t").append(this.estimatedMemoryUsage).append(NEWLINE);
		strBldr.append("Creation time: \t\t\t\t").append(new Timestamp(this.creationTime)).append(NEWLINE);
		strBldr.append("Base incrementID: \t\t\t").append(getBaseIncrementId())
				.append("   Updateable: ").append(isUpdateable()).append(NEWLINE);
		strBldr.append("Last cache hit time: \t\t\t").append(new Timestamp(this.lastDataReuseTime)) //$NON-NLS-1$
		.append(NEWLINE);
		strBldr.append("Num complete hit: \t\t\t").append(this.completeDataHitCount.get()).append(NEWLINE); //$NON-NLS-1$

		strBldr.append("Num partial hit: \t\t\t") //$NON-NLS-1$
		.append(this.partialDataHitReuseCount.get()).append(NEWLINE);

		strBldr.append("Num partial hit no reuse: \t\t") //$NON-NLS-1$
		.append(this.partialDataHitNoReuseCount.get()).append(NEWLINE);

		return strBldr.toString();
	}

	protected final long getNumQuerySetTuples() {
		return numQuerySetTuples;
	}

	public boolean contains(Cubelet other) {
		// Containment needs the same class, the same number of hierarchies, and each of the
		// other's sorted sets contained in this one.
		if (this.getClass() != other.getClass()) return false;

		if(null != this.intQuerySet && null != other.intQuerySet)
		{
			if (this.intQuerySet.length != other.intQuerySet.length) 
			{
				return false;
			}
			
			// Walk through querysets of this and other aggregate and compare
			for(int i = 0; i < this.intQuerySet.length; i++)
			{
				if(this.intQuerySet[i].length < other.intQuerySet[i].length)
				{
					return false;
				}
				
				// If the query set has the same size, must be the same.
				if(this.intQuerySet[i].length == other.intQuerySet[i].length) {
					if ( ! Arrays.equals(this.intQuerySet[i], other.intQuerySet[i]) ) {
						return false;
					}
					
					// Match
					continue;
				}
				
				// We are guaranteed now that this queryset is bigger than the other.

				for(int j = 0; j < other.intQuerySet[i].length; j++)
				{
					// Look for the same members in the query sets of this and other aggregate
					// If a member from the other is not in this's query set, then return false.
					int p = 0;
					// Linear scan for the first element not less than the other's member; both
					// arrays are sorted.
					for(; p < this.intQuerySet[i].length; p++)
					{
						// intQuerySet[p] should always be SORTED
						int x = this.intQuerySet[i][p];
						if(x >= other.intQuerySet[i][j])
						{
							break;
						}
					}
	
					if(p == this.intQuerySet[i].length)
					{
						// Did not find a member from querySet of otherAggregate.
						return false;
					}
					else if(this.intQuerySet[i][p] > other.intQuerySet[i][j])
					{
						// A member from otherAggregate's querySet is missing
						// in thisAggregate's querySet. No match.
						return false;
					}
				}
			}
		} else {
			return false;
		}

		return true;
	}

	protected long getCombinedCacheHitCount() {
		return this.partialDataHitReuseCount.get() + this.completeDataHitCount.get();
	}

	protected long getLastDataReuseTime() {
		return lastDataReuseTime;
	}


	private int[] computeSetOffsetsFromOrdinal(long cellOrdinal, int[] setOffsets)
	{
		// Inverse of computeOrdinalFromSetOffsets. With page sizes {20, 5}, ordinal 48 gives 48/20
		// = 2 with remainder 8, then 8/5 = 1 with remainder 3, so the offsets are {2, 1, 3}.
		long remainder = cellOrdinal;
		int lastIndex = setOffsets.length -1;

		// Needs pageSizes, so it is only valid when values are stored by ordinals.
		for (int i = 0; i < lastIndex; i++) {
			setOffsets[i] = (int) (remainder / this.pageSizes[i]);
			remainder = remainder - (setOffsets[i] * this.pageSizes[i]);
		}

		// The remainder is the offset into the last set.
		setOffsets[lastIndex] = (int)remainder;
		return setOffsets;
	}

	private void getMemberIdsFromOffsets(int[] offsets, int[] memberIds)
	{
		for(int j = 0; j < offsets.length; j++)
		{
			memberIds[j] = intQuerySet[j][offsets[j]];
		}
	}

	/**
	 * This method looks to advance to the next common member in membr list population. The higher dimensionality
	 * average case gives us the most benefit by advancing only when a change  is noticed in the previous array.
	 * Thus if we have a new member or we get the next ordinal, and there is a change, we do an update.
	 * 
	 * @param memberIdsForTuple The array of member ids for this tuple
	 * @param prevMemberIds A cache of the last member ids where we found a common member (used to prevent object creation)
	 * @param members The members array that is updated
	 */
	private void advanceMembersByID(int[] memberIdsForTuple, int[] prevMemberIds, IMember[] members) {
		for(int i = 0; i < memberIdsForTuple.length; i++)
		{
			// If this is the first time or if we see a different member ID, then that means we
			// have to do a rebuild of the member array to advance the iterator to the next value
			if(prevMemberIds[i] != memberIdsForTuple[i] || members[i] == null)
			{
				prevMemberIds[i] = memberIdsForTuple[i];
				members[i]= membersMap[i].get(memberIdsForTuple[i]);
			}
		}
	}

	private void advanceMembersByOffset(int[] offsets, int[] prevMemberIds, IMember[] members)
	{
		for(int j = 0; j < offsets.length; j++)
		{
			// If this is the first time or if we see a different member ID, then that means we
			// have to do a rebuild of the member array to advance the iterator to the next value
			if(prevMemberIds[j] != intQuerySet[j][offsets[j]] || members[j] == null)
			{
				prevMemberIds[j] = intQuerySet[j][offsets[j]];
				members[j] = membersMap[j].get(prevMemberIds[j]);
			}
		}
	}

	/**
	 * Gets this cubelet's first tuple value. The tuple value is decomposed from the ordinal value
	 * using the computed offset values. May return null if the cubelet has no values.
	 * 
	 * @return the cubelet's first tuple value
	 */
	protected TupleValue getFirstTupleValue()
	{			
		int[] memberIds = new int[this.intQuerySet.length];
		int[] lastMemberIds = new int[this.intQuerySet.length];
		IMember[] tupleMembers = new IMember[this.intQuerySet.length];

		IOrdinalValueStorageFetcher ordinalStorageFetcher = getOrdinalStorageFetcher();

		if (ordinalStorageFetcher.getNumValues() == 0) {
			return null;
		}

		OrdinalValue ordVal = ordinalStorageFetcher.get(0, null);
		if (ordVal instanceof VectorValue) {
			// The member IDs are stored directly.
			System.arraycopy(((VectorValue)ordVal).getMemberIds(), 0, memberIds, 0, memberIds.length);
		} else {
			// We need to compute the ID values.
			int[] offsets = new int[intQuerySet.length];
			offsets = computeSetOffsetsFromOrdinal(ordVal.getOrdinal(), offsets);
			getMemberIdsFromOffsets(offsets, memberIds);
		}
		
		advanceMembersByID(memberIds, lastMemberIds, tupleMembers);
		
		return new TupleValue(new Tuple(tupleMembers, false), new Cell(ordVal.getValue()));
	}
	
	/**
	 * Gets the ordinal values storage fetcher of this cubelet.
	 * 
	 * @return My values storage fetcher object
	 */
	protected IOrdinalValueStorageFetcher getOrdinalStorageFetcher() {
		return this.valuesStorage;
	}

	/**
	 * When an intersection of querySets (that is the queryset of the result and the queryset of the
	 * cubelet) then this object tells us information about the intersection. This includes the
	 * portion of the querySet which is in the intersection, the intersected querySet, and the
	 * querySet which was not part of the intersection. In cases where the intersection is empty the
	 * intersected querySet will have an integer set length of zero.
	 */
	private final class IntersectionResult {

		private final int[][] intersectOffsets;
		private final int[][] intersectMemberIds;
		private final IMember[][] exceptSelections;

		private CancelManager cancelManager = ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager();
		
		private IntersectionResult (IMember[][] newExceptSelections, int[][] intersectionOffsets, int[][] intersectionMemberIds) {
			intersectOffsets = intersectionOffsets;
			exceptSelections = newExceptSelections;
			intersectMemberIds = intersectionMemberIds;
		}

		private boolean isExactMatch()
		{
			for(int i = 0 ; i < intersectOffsets.length; i++)
			{
				if (Cubelet.this.intQuerySet[i].length != intersectOffsets[i].length)
				{
					return false;
				}
			}

			return true;
		}
		
		private int determineThreadCount(int numFree, int numTuplesThreshold, long numItems, int requesterMaxThreads) {
			int numThreads;

			boolean autoCalc = Cubelet.autoCalcNumThreads();
			if (autoCalc) {
				// Auto calculate the number of threads to use for
				// this request.
	
				long numThreadsIdealLong = numItems / numTuplesThreshold;
				int numThreadsIdeal = (int)numThreadsIdealLong;
				// The ideal count is capped at Integer.MAX_VALUE so the int cast cannot wrap
				// around. Example: 100,000 items at 5,000 per thread is 20 threads.
				if (numThreadsIdealLong > Integer.MAX_VALUE) {
					numThreadsIdeal = Integer.MAX_VALUE;
				}
				 
	
				// The max number of threads to use is the configured value
				int maxNumThreads = Cubelet.getMaxNumThreads();

				numThreads = Math.min(maxNumThreads, Math.min(numFree, numThreadsIdeal));
			} else {
				numThreads = Cubelet.getNumThreads();
			}
	
	 		if (requesterMaxThreads > 0) {
				numThreads = Math.min(numThreads, requesterMaxThreads);
			}
	
			// No more threads than items, and at least one, so 0 items still gives one thread.
			if (numItems < numThreads) {
				numThreads = (int)numItems;
			}
			
			// Always use at least one thread
			numThreads = Math.max(1, numThreads);  
			
			return numThreads;
		}

		private boolean useThreads(int numFreeThreads) {
			// At least two free threads and at least two full per-thread batches are needed. With
			// the defaults this means at least 25,000 values.
			return Cubelet.isThreadsEnabled() && Cubelet.this.numValues >= Cubelet.getUseThreadsThreshold() && 
					numFreeThreads >= 2 && Cubelet.this.numValues >= (2 * Cubelet.getNumTuplesThreshold());
		}
		
		private List<Iterator<TupleValue>> createIteratorsValueDriven(int requesterMaxThreads, boolean exactMatch, 
				IOrdinalValueStorageFetcher valueFetcher) throws InterpreterException { 		
			OrdinalValue minPossibleForRequestSet = null;
			OrdinalValue maxPossibleForRequestSet = null;
			// Bounds and binary searches need sorted intersect arrays; an exact match scans
			// everything, so no bounds are needed there.
			if (!exactMatch) {
				boolean usesOffsets = Cubelet.this.isStoringByOrdinals();
				
				for (int i = 0 ; i < intersectOffsets.length; i++) {
					if (usesOffsets) {
						Arrays.sort(intersectOffsets[i]);
					} else {
						Arrays.sort(intersectMemberIds[i]);
					}
				}
				// We are now scanning the cubelet values.  Calculate ordinal limits for the request set
				// to narrow the range of values to scan.
				maxPossibleForRequestSet = getRequestSetOrdinalLimit(true, true);
				minPossibleForRequestSet = getRequestSetOrdinalLimit(true, false);
			
			}
			int scanStartIndex = getStartIndex( minPossibleForRequestSet, valueFetcher);
			int scanEndIndex =  getEndIndex( maxPossibleForRequestSet, valueFetcher);
			int numTuplesToScan = scanEndIndex - scanStartIndex;
			if (traceLogger.isOn(LogLevel.TRACE)) {
				traceLogger.log(LogLevel.TRACE, "Cubelet scan start " + scanStartIndex + "  scan end " + scanEndIndex + "  num values " +valueFetcher.getNumValues());  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
			}

        	ThreadPool  threadPool = ThreadPool.getInstance(); 
			int numFreeThreads = threadPool.getMaximumPoolSize() - threadPool.getActiveCount();
			int numThreads = 1; // Default to no extra threads
			int tuplesPerThread = 0;

			if (useThreads(numFreeThreads)) {			
				int tuplesPerThreadThreshold = Cubelet.getNumTuplesThreshold();
				numThreads = determineThreadCount(numFreeThreads, tuplesPerThreadThreshold, numTuplesToScan, requesterMaxThreads);		
				tuplesPerThread = numTuplesToScan / numThreads;
			} else {
				numThreads = 1;
				tuplesPerThread = numTuplesToScan;
			}
			
			List<Iterator<TupleValue>> iters = createIteratorsValueDriven(numThreads, tuplesPerThread, exactMatch, valueFetcher, scanStartIndex, scanEndIndex);
			return iters;
		}

		private int getEndIndex(OrdinalValue ordinalValue, IOrdinalValueStorageFetcher valueFetcher) {
			
			// If the fetcher holds a different count than the base storage, the ordinal bounds do
			// not index into it, so the full range is scanned.
			if (Cubelet.this.valuesStorage.getNext() != null && (Cubelet.this.valuesStorage.getNumValues() != valueFetcher.getNumValues())) {
				// The values storage and the fetcher differ, so iterate over all values
				// of the fetcher.
				return valueFetcher.getNumValues();
			}
			
			int index = valueFetcher.getNumValues();
			
			if (ordinalValue != null) {
				index = Cubelet.this.valuesStorage.getIndex(ordinalValue);
				// If the values was not in the cubelet then we get back the index at which it would be inserted
				if (index < 0) {
					// A negative index is -(insertion point) - 1, so abs(index) - 1 gives the
					// insertion point. Example: -4 becomes 3.
					index =  Math.abs(index)-1;
				}
				// The end index is exclusive, so one is added to include the last matching value.
				index++;
			}
			
			if (index > valueFetcher.getNumValues() ) {
				index = valueFetcher.getNumValues();
			}
			
			return index;
		}

		private int getStartIndex(OrdinalValue ordinalValue,  IOrdinalValueStorageFetcher valueFetcher) {
			int index = 0;
			
			if (ordinalValue != null) {
				index = Cubelet.this.valuesStorage.getIndex(ordinalValue);
				// If the values was not in the cubelet then we get back the index at which it would be inserted
				if (index < 0) {
					index =  Math.abs(index) - 1;
				}
			} 
			
			return index;
		}

		private OrdinalValue getRequestSetOrdinalLimit(boolean intersectValuesSorted, boolean getMaxLimit) {
			OrdinalValue ov = null;
			
			if (Cubelet.this.isStoringByOrdinals()) {
				int[] memberOffsets = getLimitValues(intersectOffsets, intersectValuesSorted, getMaxLimit);
				long ordinal = Cubelet.this.computeOrdinalFromSetOffsets(memberOffsets);
				
				// Only set the ordinal value to be used if the ordinal could
				// be computed (non-negative)
				if (ordinal >= 0) {
					ov = new OrdinalValue(ordinal, null);
				}
			} else {
				int[] memberIds = getLimitValues(intersectMemberIds, intersectValuesSorted, getMaxLimit);
				ov = new VectorValue(memberIds, null);
			}
			
			return ov;
		}
		
		private int[] getLimitValues(int[][] values, boolean valuesSorted, boolean getMaxLimit) {
			int[] value = new int[values.length];
			
			if (valuesSorted ) {
				for (int i = 0 ; i < values.length; i++) {
					if (getMaxLimit) {
						int lastIndex = values[i].length - 1;
						value[i] = values[i][lastIndex];
					} else {
						value[i] = values[i][0];
					}
				}
			} else {
				Arrays.fill(values, 0);
				int foundValue = 0;
				if (getMaxLimit) {
					foundValue = 0;
				} else {
					foundValue = Integer.MAX_VALUE;
				}
				// In the unsorted path only hierarchy 0 gets a limit; the other entries stay 0.
				for (int i = 0 ; i < values[0].length; i++) {
					if (getMaxLimit) {
						foundValue = Math.max(foundValue, values[0][i]);
					} else {
						foundValue = Math.min(foundValue, values[0][i]);
					}
				}

				if (getMaxLimit && foundValue < Integer.MAX_VALUE) {
					// Values are not sorted here.  When building a max offset/member from a list
					// the value should be inclusive of the max index, so one is added unless
					// the largest integer has been reached.
					foundValue++;
				}
				value[0] = foundValue;		
			}
			return value;
		}

		private List<Iterator<TupleValue>> createIteratorsValueDriven(int numThreads, int tuplesPerThread, 
				boolean exactMatch, IOrdinalValueStorageFetcher valueFetcher, int scanStartIndex, int scanEndIndex) {
			
			List<Iterator<TupleValue>> iters = new ArrayList<Iterator<TupleValue>>(); 
			int currentOrdinalIndex = scanStartIndex;
					
			for (int i = 0; i < numThreads; i++) {			
				int startOrdinalIndex = currentOrdinalIndex;
				int endOrdinalIndex = startOrdinalIndex + tuplesPerThread;
				
				// If this is the last thread to be started, then
				// to compensate for any rounding effects, it must pick
				// up the slack.
				if (i == numThreads - 1) {
					endOrdinalIndex = scanEndIndex;
				}
				
				iters.add(new IntersectionTupleValueIterator(startOrdinalIndex, endOrdinalIndex, exactMatch, valueFetcher));
				currentOrdinalIndex = endOrdinalIndex;
			}
			
			return iters;
		}

		private void executeTasks(List<TupleValueFetcherTask> tasks, CubeletIntersectionAction intersectionAction)
				throws InterpreterException {
			boolean traceOn = traceLogger.isOn(LogLevel.TRACE);
			long populateStartTime = System.currentTimeMillis();

			// A single task runs on the calling thread, so no pool thread is needed.
			if (tasks.size() == 1) {
				// A single task is run directly on the calling thread.
				TupleValueFetcherTask task = tasks.get(0);
				RuntimeException error = null;
				try {
					task.iterateValues();
				} catch (RuntimeException e) {
					error = e;
					throw e;
				} finally {
					task.getTaskAction().taskFinished(error);
				}
			} else {
				ThreadPool threadPool = ThreadPool.getInstance();
				List<Future<Void>> taskFutures = new ArrayList<Future<Void>>();
				for (TupleValueFetcherTask task : tasks) {
					Callable<Void> wrappedTask = ROLAPCallable.decorateCallable(task);
					taskFutures.add(threadPool.submit(wrappedTask));
				}

				// The action is told the tasks are running only after all of them were submitted.
				intersectionAction.intersectionTasksRunning();

				for (Future<Void> future : taskFutures) {
					try {
						future.get();
					} catch (Throwable t) {
						// If the consumer ended, the task's error is ignored and the other futures
						// are still waited on.
						if (XQERuntimeException.isACause(t, ConsumerEndedException.class)) {
							// The consumer of the pipeline quit; the task's error is not propagated.
							new InterpreterException("Cubelet IntersectionTask ended since the pipeline consuming thread quit.", t); //$NON-NLS-1$
							continue;
						}
						throw new InterpreterException("IntersectionTasks had error.", t); //$NON-NLS-1$
					}
				}
			}

			if (traceOn) {
				traceLogger.log("Executing of " + tasks.size() + " intersectionTasks took " //$NON-NLS-1$ //$NON-NLS-2$
						+ (System.currentTimeMillis() - populateStartTime) + "ms."); //$NON-NLS-1$
			}
		}

		private List<Iterator<TupleValue>> createIterators(int requesterMaxThreads) throws InterpreterException {
			IOrdinalValueStorageFetcher valueFetcher = Cubelet.this.getOrdinalStorageFetcher();
			List<Iterator<TupleValue>> tvIters = null;

			if (valueFetcher.getNumValues() == 0) {
				return new ArrayList<Iterator<TupleValue>>();
			}

			if (isExactMatch()) {
				tvIters = createIteratorsValueDriven(requesterMaxThreads, true, valueFetcher);
			} else {
				long intersectTupleCount = 1;
				for (int i = 0; i < intersectOffsets.length; i++) {
					intersectTupleCount *= intersectOffsets[i].length;
				}

				// Drive by the request set when it is not larger than the number of values
				// (and the count did not overflow), otherwise scan the values.
				if (valueFetcher.getNumValues() >= intersectTupleCount && intersectTupleCount >= 0) {
					tvIters = createIteratorsRequestSetDriven(requesterMaxThreads, intersectTupleCount, valueFetcher);
				} else {
					tvIters = createIteratorsValueDriven(requesterMaxThreads, false, valueFetcher);
				}
			}

			return tvIters;
		}

		private int populateTupleValueList(CubeletIntersectionAction intersectionAction) throws InterpreterException {
			List<Iterator<TupleValue>> tvIters = createIterators(intersectionAction.getMaxThreads());
			// With no iterators there is no work, but one is still reported as the thread count.
			if (tvIters.size() == 0) {
				return 1;
			}

			XQERuntimeException error = null;
			try {
				List<TupleValueFetcherTask> tasks = new ArrayList<TupleValueFetcherTask>();
				CubeletIntersectionTaskAction[] intersectionTasks = intersectionAction.createTaskAction(tvIters.size(),
						Cubelet.this);
				for (int i = 0; i < intersectionTasks.length; i++) {
					tasks.add(new TupleValueFetcherTask(intersectionTasks[i], tvIters.get(i)));
				}

				executeTasks(tasks, intersectionAction);
				return tasks.size();
			} catch (InterpreterException ie) {
				error = (XQERuntimeException) XQERuntimeException.wrap(ie);
				throw ie;
			} catch (RuntimeException re) {
				error = (XQERuntimeException) XQERuntimeException.wrap(re);
				throw error;
			} finally {
				intersectionAction.intersectionFinished(error);
			}
		}

		private List<Iterator<TupleValue>> createIteratorsRequestSetDriven(int requesterMaxThreads,
				long intersectTupleCount, IOrdinalValueStorageFetcher valueFetcher) throws InterpreterException {
			List<Iterator<TupleValue>> iters = new ArrayList<Iterator<TupleValue>>();
			int largestHierIndex = findLargestHier(intersectOffsets);
			int numTasks = calcNumTasksRequestSetDriven(intersectTupleCount, largestHierIndex, requesterMaxThreads);

			boolean traceOn = traceLogger.isOn(LogLevel.TRACE);
			if (traceOn) {
				traceLogger.log("Building TupleValues via the requestSet.  NumTasks = " + numTasks //$NON-NLS-1$
						+ "   number of intersect offsets per task: " + intersectTupleCount / numTasks); //$NON-NLS-1$
			}

			if (numTasks == 1) {
				Iterator<TupleValue> tvIter = new IntersectionTupleValueIteratorViaQuerySet(intersectOffsets, valueFetcher);
				iters.add(tvIter);
			} else {
				// Split the offsets of the largest hierarchy among the tasks.
				int offsetsPerTask = intersectOffsets[largestHierIndex].length / numTasks;
				for (int i = 0; i < numTasks; i++) {
					boolean lastTask = i + 1 == numTasks;
					int[][] taskIntersectOffsets = new int[intersectOffsets.length][];
					for (int j = 0; j < taskIntersectOffsets.length; j++) {
						if (j != largestHierIndex) {
							taskIntersectOffsets[j] = intersectOffsets[j];
						} else {
							int startIndex = i * offsetsPerTask;
							int endIndex = startIndex + offsetsPerTask;
							if (lastTask) {
								endIndex = intersectOffsets[j].length;
							}
							int numOffsetsForThisTask = endIndex - startIndex;
							taskIntersectOffsets[j] = new int[numOffsetsForThisTask];
							System.arraycopy(intersectOffsets[j], startIndex, taskIntersectOffsets[j], 0, numOffsetsForThisTask);
						}
					}

					Iterator<TupleValue> tvIter = new IntersectionTupleValueIteratorViaQuerySet(taskIntersectOffsets, valueFetcher);
					iters.add(tvIter);
				}
			}

			return iters;
		}

		private int calcNumTasksRequestSetDriven(long intersectTupleCount, int largestHierIndex, int requesterMaxThreads) {
			ThreadPool threadPool = ThreadPool.getInstance();
			int numFreeThreads = threadPool.getMaximumPoolSize() - threadPool.getActiveCount();
			int tuplesPerThreadThreshold = Cubelet.getNumTuplesThreshold();
			int numTasks = determineThreadCount(numFreeThreads, tuplesPerThreadThreshold, intersectTupleCount, requesterMaxThreads);
			numTasks = Math.max(1, numTasks);

			// There can not be more tasks than offsets in the hierarchy that is split.
			if (numTasks > intersectOffsets[largestHierIndex].length) {
				numTasks = intersectOffsets[largestHierIndex].length;
			}

			return numTasks;
		}

		private int findLargestHier(int[][] theIntersectOffsets) {
			int maxIntersectValuesHier = -1;
			int maxIntersectValues = -1;

			for (int i = 0; i < theIntersectOffsets.length; i++) {
				if (theIntersectOffsets[i].length > maxIntersectValues) {
					maxIntersectValuesHier = i;
					maxIntersectValues = theIntersectOffsets[i].length;
				}
			}

			return maxIntersectValuesHier;
		}

		private boolean fetchMembersFromOrdinalValue(OrdinalValue ordVal, int[] prevMemberIds, IMember[] members,
				boolean exactMatch, int[] offsets) {
			offsets = Cubelet.this.computeSetOffsetsFromOrdinal(ordVal.getOrdinal(), offsets);

			if (!exactMatch) {
				// Only build the tuple if every offset is part of the intersection.
				boolean buildTuple = true;
				for (int i = 0; i < offsets.length; i++) {
					if (Arrays.binarySearch(intersectOffsets[i], offsets[i]) < 0) {
						buildTuple = false;
						break;
					}
				}

				if (!buildTuple) {
					return false;
				}
			}

			Cubelet.this.advanceMembersByOffset(offsets, prevMemberIds, members);
			return true;
		}

		private boolean fetchMembersFromOrdinalValueLarge(VectorValue ordVal, int[] prevMemberIds, IMember[] members,
				boolean exactMatch) {
			int[] memberIds = ordVal.getMemberIds();

			if (!exactMatch) {
				// Only build the tuple if every member ID is part of the intersection.
				boolean buildTuple = true;
				for (int i = 0; i < memberIds.length; i++) {
					if (Arrays.binarySearch(intersectMemberIds[i], memberIds[i]) < 0) {
						buildTuple = false;
						break;
					}
				}

				if (!buildTuple) {
					return false;
				}
			}

			Cubelet.this.advanceMembersByID(memberIds, prevMemberIds, members);
			return true;
		}

		private int[][] getIntersectOffsets() {
			return intersectOffsets;
		}

		private IMember[][] getExceptSelections() {
			return exceptSelections;
		}

		private class TupleValueFetcherTask implements Callable<Void> {
			
			private final CubeletIntersectionTaskAction intersectionTaskAction;
			private final Iterator<TupleValue> tvIter;
			
			TupleValueFetcherTask(CubeletIntersectionTaskAction anIntersectionTaskAction, Iterator<TupleValue> tupleValueIter) {
				intersectionTaskAction = anIntersectionTaskAction;
				tvIter = tupleValueIter;
			}

			@Override
			public Void call()
			{
				ExecutionEnvironment execEnv = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();

				// ROLAP cubes need the query context entered on the pool thread and always exited
				// in finally.
				boolean isRolap = Cubelet.this.cube instanceof ROLAPCube;
				
				if (isRolap) {
					ROLAPContext.queryEnter(execEnv, (ROLAPCube)Cubelet.this.cube);
				}

				RuntimeException error = null;
				try
				{
					iterateValues();
				}
				catch (RuntimeException e)
				{
					error = e;
					throw e;
				}
				finally
				{
					intersectionTaskAction.taskFinished(error);

					if (isRolap) {
						ROLAPContext.queryExit(execEnv);
					}
				}
				return null;
			}
			
			protected void iterateValues() {
				TupleValue tv = tvIter.next();
				if ( tv != null) {
					Cell commonCell = tv.getCell(); // Obtain cell from tuple value
					Tuple commonTuple = tv.getTuple(); // Obtain tuple from tuple value
					// The iterator returns the same TupleValue each time, so the cell and tuple
					// are taken once and read again on every step. Consumers must copy what they
					// keep.
					for (; tv != null; tv = tvIter.next()) {
						intersectionTaskAction.valueFound(commonCell.getValue(), commonTuple);
					}
				}
			}
			
			public CubeletIntersectionTaskAction getTaskAction() {
				return intersectionTaskAction;
			}
		}
		
		/**
		 * Abstract class to hold all of the logic to use and reuse the the common cell and tuple values.
		 *
		 */
		private abstract class AbstractIntersectionTupleValueIterator implements Iterator<TupleValue> { 
			protected final IOrdinalValueStorageFetcher ordinalValueFetcher;
			protected final IMember[] members;
			/**
			 * One TupleValue, tuple and cell are shared by all calls to next, so a returned value
			 * is only valid until the next call.
			 */
			protected final TupleValue commonTupleValue;
			protected final Cell commonCell;
			
			private boolean commonTupleValuePopulated = false;  // Is there a value in commonTupleValue
			
			// Retrieve the values from the cubelet
			AbstractIntersectionTupleValueIterator (IOrdinalValueStorageFetcher valueFetcher, IMember[] theMembers) {
				this.ordinalValueFetcher = valueFetcher;
				// Create the resources that can be reused in the list iterator
				this.members = theMembers;
				this.commonCell = new Cell(0l,DataValueFactory.createDoubleValue());
				this.commonTupleValue = new TupleValue(new Tuple(members, false), commonCell);
			}			
			
			/**
			 * Actually looks for the inetersecting value in the intersection iterator.   Specific
			 * implementatio is determined by the iterator type Oridinal vs QuerySet driven iterator
			 * @return true if a tuplevalue is found which fits the enpoints and intersection set and
			 * 			false if such a value is not found
			 */
			protected abstract boolean fetchNext();
			
			@Override
			public boolean hasNext() {
				if ( commonTupleValuePopulated == false) {
					commonTupleValuePopulated = fetchNext();
				}
				
				return commonTupleValuePopulated;
			}

			@Override
			public TupleValue next() {
				// Cancellation is checked on each call, so a cancelled request stops even in the
				// middle of a scan.
				if ((IntersectionResult.this.cancelManager != null) &&  IntersectionResult.this.cancelManager.isRequestCancelled()){
					throw new OperationCanceledException();
				}
				
				if (hasNext()) {
					commonTupleValuePopulated = false;
					return commonTupleValue;
				}
				else {
					return null;
				}
			}

			@Override
			public void remove()
			{
				throw new UnsupportedOperationException("Remove is not supported");
			}
		}
		
		private final class IntersectionTupleValueIterator extends AbstractIntersectionTupleValueIterator {
			private final int startOrdinalIndex;
			private final int endOrdinalIndex;
			private final boolean exactMatch;
			private final int[] offsets;
			private final int[] prevMemberIds;
			private final OrdinalValue ordinalValue;
			private final boolean isStoringByMemberId;
			
			private int nextIndex;
			
			IntersectionTupleValueIterator ( int startOrdIndex, int endOrdIndex, boolean match, IOrdinalValueStorageFetcher valueFetcher) {
				super (valueFetcher, new IMember[Cubelet.this.intQuerySet.length]);
				startOrdinalIndex = startOrdIndex;
				endOrdinalIndex = endOrdIndex;
				exactMatch = match;
				offsets = new int[Cubelet.this.intQuerySet.length];
				prevMemberIds = new int[Cubelet.this.intQuerySet.length];
				this.ordinalValue = Cubelet.this.createOrdinalValue();
				this.isStoringByMemberId = (ordinalValue instanceof VectorValue);
				nextIndex = startOrdinalIndex;
			}
			
			/**
			 * Looks for the inetersecting value in the intersection iterator.
			 * @return true if an intersected Tuple Value was found
			 */
			@Override
			protected boolean fetchNext() {
				while (nextIndex < endOrdinalIndex) {
					if ((IntersectionResult.this.cancelManager != null) &&  IntersectionResult.this.cancelManager.isRequestCancelled()){
						throw new OperationCanceledException();
					}
					
					ordinalValueFetcher.get(nextIndex, ordinalValue);
					boolean tupleIsInItersection;
					if (isStoringByMemberId) {
						tupleIsInItersection = IntersectionResult.this.fetchMembersFromOrdinalValueLarge((VectorValue)ordinalValue, prevMemberIds, members, exactMatch);
					} else {
						tupleIsInItersection = IntersectionResult.this.fetchMembersFromOrdinalValue(ordinalValue, prevMemberIds, members, exactMatch, offsets);
					}
					
					++nextIndex;
					if (tupleIsInItersection) {
						commonCell.setValue(ordinalValue.getValue());
						return true;
					}
				}
				
				return false;
			}
		}

		private final class IntersectionTupleValueIteratorViaQuerySet extends AbstractIntersectionTupleValueIterator {
			private final int[] currentIndices;
			private final int[] selectionSize;
			private final int[][] taskIntersectOffsets;
			private final int[] memberIdsForTuple;
			private final int[] currentSetOffsets;
			private final int[] prevMemberIds;
			private final OrdinalValue searchKey;
			private final boolean isStoringByOrdinal;
			
			private int lastSelectionSizeIndex;
			private boolean more =true;
			
			IntersectionTupleValueIteratorViaQuerySet (int[][] theTaskIntersectOffsets, IOrdinalValueStorageFetcher valueFetcher) {
				super(valueFetcher, new IMember[theTaskIntersectOffsets.length]);
				this.taskIntersectOffsets = theTaskIntersectOffsets;
				this.selectionSize= new int[taskIntersectOffsets.length];
				currentIndices = new int[taskIntersectOffsets.length];
				
				for (int i = 0; i < selectionSize.length; ++i)	{
					selectionSize[i] = taskIntersectOffsets[i].length;
				}
				
				memberIdsForTuple = new int[taskIntersectOffsets.length];
				this.currentSetOffsets = new int[taskIntersectOffsets.length];
				prevMemberIds = new int[taskIntersectOffsets.length];
				this.searchKey = Cubelet.this.createOrdinalValue();
				this.isStoringByOrdinal = !(searchKey instanceof VectorValue);
				lastSelectionSizeIndex = selectionSize.length-1;
			}
			
			/**
			 * Looks for the inetersecting value in the intersection iterator.
			 * @return true if an intersected Tuple Value was found
			 */
			@Override
			protected boolean fetchNext() {
				while (more ) {
					if ((IntersectionResult.this.cancelManager != null) &&  IntersectionResult.this.cancelManager.isRequestCancelled()){
						throw new OperationCanceledException();
					}
					
					for (int i = 0; i < memberIdsForTuple.length; ++i) {
						memberIdsForTuple[i] = Cubelet.this.intQuerySet[i][taskIntersectOffsets[i][currentIndices[i]]];
						currentSetOffsets[i] = taskIntersectOffsets[i][currentIndices[i]];
					}
					if (isStoringByOrdinal) {
						searchKey.setOrdinal(Cubelet.this.computeOrdinalFromSetOffsets(currentSetOffsets));
					} else {
						((VectorValue)searchKey).setMemberIds(memberIdsForTuple);
					}
					
					// Go to the next spot in this iterator
					more = nextOrdinal(lastSelectionSizeIndex);					
					
					// Each cross-product combination is looked up one at a time; a combination
					// with no stored value is skipped.
					if (ordinalValueFetcher.get(searchKey)) {
						Cubelet.this.advanceMembersByID(memberIdsForTuple, prevMemberIds, members);
						commonCell.setValue(searchKey.getValue());
						return true;
					}
				}
				
				return false;
			}
			
			/**
			 * 
			 * @param dim The index of the dimension we are looking to generate the next member permutation of the tuple 
			 * @return Whether there are any more additional permutations left of members in this tuple
			 */
			private boolean nextOrdinal(int dim)
			{
				// When we exits the dim range, no more ordinals available.
				if (dim < 0) {
					return false;
				}
				
				// Works like an odometer: the last hierarchy moves fastest and carries into
				// earlier ones. The iteration ends when hierarchy 0 rolls over.
				if (++currentIndices[dim] >= selectionSize[dim]) {
					// Overflow into the next hier, checking if there 
					// are hiers left.
					currentIndices[dim] = 0;
					return nextOrdinal(dim-1); // Recurse into next dimension to go to next ordinal
				}

				// There are still values
				return true;
			}
		}
	}

	/**
	 * Gets the creation time of this cubelet in ms.
	 * 
	 * @return the creation time of this cubelet in ms
	 */
	protected long getCreationTime()
	{
		return this.creationTime;
	}

	/**
	 * Return whether this cubelet represents data that is updateable
	 * @return false
	 */
	public boolean isUpdateable() {
		return false;
	}
	
	/**
	 * Get the increment ID of the cubelet
	 * @return the increment ID of the values storage, or 0 if there is none
	 */
	public int getBaseIncrementId() {
		if (this.valuesStorage == null) {
			return 0;
		}
		return this.valuesStorage.getIncrementId();
	}

	/**
	 * Get the auxiliary key used for trace.
	 * @return the auxiliary key
	 */
	public final String getHint() {
		return this.hint;
	}

	/**
	 * Sets a meaningful string to identify the contents of the cube.
	 * @param aHint The auxiliary key.
	 */
	public final void setHint(String aHint) {
		this.hint = aHint;
	}
}

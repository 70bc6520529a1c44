package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import java.util.StringTokenizer;

/**
 * Class that stores the relevant information about a single ExecuteQueryStrategy log message.
 */
public class ExecuteQueryStrategyLogMsg {
	
	// Constants
	private static final int TOTAL_TUPLE_POSITION = 0;
	/**
	 * The positions follow the order in which numbers appear in toString's output; fromString
	 * relies on this order.
	 */
	private static final int DATA_CACHE_TUPLE_POSITION = TOTAL_TUPLE_POSITION + 1;
	private static final int AGGR_CUBE_TUPLE_POSITION = DATA_CACHE_TUPLE_POSITION + 1;
	private static final int DB_TUPLE_POSITION = AGGR_CUBE_TUPLE_POSITION + 1;
	private static final int PUSHDOWN_TUPLE_POSITION = DB_TUPLE_POSITION + 1;
	private static final int AGGR_CACHE_TUPLE_POSITION = PUSHDOWN_TUPLE_POSITION  + 1;
	private static final int AGGR_CACHE_TIME_POSITION = AGGR_CACHE_TUPLE_POSITION  + 1;
	private static final int AGGR_CACHE_NUM_TASKS_POSITION = AGGR_CACHE_TIME_POSITION  + 1;
	private static final int AGGR_CACHE_CELLS_POSITION = AGGR_CACHE_NUM_TASKS_POSITION  + 1;
	private static final int AGGR_CACHE_ROLLUP_LOCATIONS_POSITION = AGGR_CACHE_CELLS_POSITION  + 1;
	/**
	 * 10, the number of numeric fields printed after "Requested".
	 */
	private static final int EXPECTED_NUMBERS = AGGR_CACHE_ROLLUP_LOCATIONS_POSITION + 1;

	private static final String REQUESTED_TEXT = "Requested";
	private static final String REPORT_TEXT = "report";

	// Members

	private long totalTuples = 0;
	private int dataCacheTuples = 0;
	private int aggregateCubeTuples = 0;
	private int databaseTuples = 0;
	private int pushdownTuples = 0;
	
	// In memory aggregate related numbers. 
	private int aggregateCacheTuples = 0;
	private long aggregateCacheTime = 0;
	private long numAggregateCacheCells = 0;
	private int numAggregateCacheRollupLocations = 0;
	private int numAggregateCacheTasks = 0;

	// Report Name
	private String reportName = null;
	
	/**
	 * Constructor from the ROLAPQueryMetrics information.
	 * @param queryMetrics
	 */
	public ExecuteQueryStrategyLogMsg(long aTotalTuples, ROLAPQueryExecuteMetrics queryMetrics) {
		super();
		totalTuples = aTotalTuples;
		dataCacheTuples = queryMetrics.getDataCacheHits();
        aggregateCubeTuples = queryMetrics.getAggrCubeHits();
        databaseTuples = queryMetrics.getFetchCount();
        pushdownTuples = queryMetrics.getPushdownHits();
		aggregateCacheTuples = queryMetrics.getAggrCacheHits();
		aggregateCacheTime = queryMetrics.getTotalInMemoryAggregateTime();
		numAggregateCacheCells = queryMetrics.getAggregateQueryCellCount();
		numAggregateCacheRollupLocations = queryMetrics.getAggregateQueryCellRollupLocations();
		numAggregateCacheTasks = queryMetrics.getNumAggregateQueryTasks();
	}

	/**
	 * Creates the string form of the query metrics when the report is finished fetching.
	 */
	@Override
	public String toString() {
		// The format is the input contract for fromString, so changing the wording or the order of
		// the numbers breaks parsing.
		final String msg = String
			.format(
					"Finished execution of Query Strategy for report %s"
					+ "\n   "
					+ REQUESTED_TEXT
					+ " %d tuples\n"
					+ "   Found %d tuples in data cache\n"
					+ "   Found %d tuples in aggregate cubes\n"
					+ "   Fetched %d tuples from database\n"
					+ "   %d of the tuples were from pushdown queries\n"
					+ "   Created %d tuples from the aggregate cache\n"
					+ "      Total time processing aggregates : %d (ms) using %d tasks\n"
					+ "            %d aggregate cells rolled up into %d separate locations\n",
					
					this.reportName,
					this.totalTuples,  
					this.dataCacheTuples,
					this.aggregateCubeTuples,
					this.databaseTuples,
					this.pushdownTuples,
					this.aggregateCacheTuples,
					this.aggregateCacheTime, 
					this.numAggregateCacheTasks,
					this.numAggregateCacheCells, 
					this.numAggregateCacheRollupLocations
					);

		return msg;
	}

	/**
	 * Create an ExecuteQueryStrategyLogMsg object from the single 
	 * log statement from ExecuteQueryStrategy.
	 *
	 * @param text the log statement
	 * @return the parsed message, or null if the expected numbers were not all found
	 */
	public static ExecuteQueryStrategyLogMsg fromString(String text){
		ExecuteQueryStrategyLogMsg logMsg = new ExecuteQueryStrategyLogMsg();
		StringTokenizer st = new StringTokenizer(text);
		int foundNumberCount = 0;
		boolean foundRequestedText = false;
		boolean foundReportText = false;
		while (st.hasMoreTokens()) {
			final String token = st.nextToken();
			// Digits are counted only after "Requested", so numbers inside the report name are not
			// read as metrics. Tokens such as "(ms)" or "separate" are skipped.
			if (token.charAt(0) >= '0'  &&  token.charAt(0) <= '9' && foundRequestedText) {
				try {
					// A number too large for a long, for example, is skipped and does not advance
					// the position, so the later values would shift by one.
					final long numericValue = Long.valueOf(token);
					saveValue(numericValue, logMsg, foundNumberCount);
					foundNumberCount++;
				}
				catch (final NumberFormatException e) {
					// If it's not a long, we don't care. Just skip it.
					continue;
				}
			}
			else if (REQUESTED_TEXT.equals(token)) {
				// Found the requested text, so the next token should be the number of tuples requested.
				foundRequestedText = true;
			}
			else if (REPORT_TEXT.equals(token)) {
				foundReportText = true;
			}
			else if (foundReportText && !foundRequestedText) {
				// Report name tokens between "report" and "Requested" are rejoined with single
				// spaces; the original spacing is lost.
				String reportName = logMsg.getReportName();
				if (reportName == null) {
					logMsg.setReportName(token);
				}
				else {
					reportName = reportName + " " + token;
					logMsg.setReportName(reportName);
				}
			}
		}
		
		// Any other count, including extra numbers, means the text was not a strategy message, so
		// null is returned.
		if (foundNumberCount != EXPECTED_NUMBERS) {
			logMsg = null;
		}
		
		return logMsg;
	}

	/**
	 * @return Always returns 0.
	 */
	public final long getAggregateCacheCellFetchTime() {
		return 0;
	}

	/**
	 * @return Always returns 0.
	 */
	public final long getAggregateCacheCellRollupTime() {
		return 0;
	}

	/**
	 * @return Returns the total number of Tuples returned by this report.
	 */
	public final long getTotalTuples() {
		return totalTuples;
	}

	/**
	 * @return Returns the number of tuples found in the data cache.
	 */
	public final int getDataCacheTuples() {
		return dataCacheTuples;
	}

	/**
	 * @return Returns the number of tuples found in aggregate cubes.
	 */
	public final int getAggregateCubeTuples() {
		return aggregateCubeTuples;
	}

	/**
	 * @return Returns the number of tuples received from the database.
	 */
	public final int getDatabaseTuples() {
		return databaseTuples;
	}

	/**
	 * @return Returns the number of tuples received from the pushdown.
	 */
	public final int getPushdownTuples() {
		return pushdownTuples;
	}

	/**
	 * @return Returns the number of tuples generated from the Aggregate Caches for this report.
	 */
	public final int getAggregateCacheTuples() {
		return aggregateCacheTuples;
	}

	/**
	 * @return Returns the total time in milliseconds for processing the aggregate cache.
	 */
	public final long getAggregateCacheTime() {
		return aggregateCacheTime;
	}
	
	/**
	 * @return Returns the number of cells fetched from the Aggregate Caches.
	 */
	public final long getNumAggregateCacheCells() {
		return this.numAggregateCacheCells;
	}

	/**
	 * @return Returns the number of locations that cells from the Aggregate Caches rolled up into.
	 */
	public final int getNumAggregateCacheRollupLocations() {
		return this.numAggregateCacheRollupLocations;
	}

    public final String getReportName() {
		return reportName;
	}

	public final void setReportName(String aReportName) {
		reportName = aReportName;
	}
	
	/**
	 * Constructor
	 */
	private ExecuteQueryStrategyLogMsg() {
		super();
	}
	/**
      * Helper method for saving values.
      *
      * @param numericValue The value to save in the logMsg.
      * @param logMsg The Log Message
      * @param position The position of the value in the log message.
      */
	private static void saveValue(long numericValue,
			ExecuteQueryStrategyLogMsg logMsg, int position) {
		switch (position) {
		case TOTAL_TUPLE_POSITION:
			logMsg.totalTuples = numericValue;
			break;
		case DATA_CACHE_TUPLE_POSITION:
			// Values above the int range wrap when narrowed to the int fields.
			logMsg.dataCacheTuples = (int)numericValue;
			break;
		case AGGR_CUBE_TUPLE_POSITION:
			logMsg.aggregateCubeTuples = (int)numericValue;
			break;
		case DB_TUPLE_POSITION:
			logMsg.databaseTuples = (int)numericValue;
			break;
		case PUSHDOWN_TUPLE_POSITION:
			logMsg.pushdownTuples = (int)numericValue;
			break;
		case AGGR_CACHE_TUPLE_POSITION:
			logMsg.aggregateCacheTuples = (int)numericValue;
			break;
		case AGGR_CACHE_TIME_POSITION:
			logMsg.aggregateCacheTime = numericValue;
			break;
		case AGGR_CACHE_NUM_TASKS_POSITION:
			logMsg.numAggregateCacheTasks = (int)numericValue;
			break;
		case AGGR_CACHE_CELLS_POSITION:
			logMsg.numAggregateCacheCells = numericValue;
			break;
		case AGGR_CACHE_ROLLUP_LOCATIONS_POSITION:
			logMsg.numAggregateCacheRollupLocations = (int)numericValue;
			break;
		// Numbers past the tenth are ignored here, but they still make fromString return null.
		default:
			break;
		}
	}
}

/*
 * Extends the cube request metrics with running totals for virtual cube merges: time spent, cells
 * merged and number of merge operations. Each call to incrementVirtualCubeMerge adds one
 * operation, and toString formats these totals after the inherited pipeline and cache figures.
 */
package com.norbevia.xqe.bibushandler;

/**
 * 
 * This class tracks metrics for VirtualCube queries issued.
 * 
 * 
 */
public class VirtualCubeRequestMetrics extends CubeRequestMetrics {

	/**
	 * Sum of the times passed to incrementVirtualCubeMerge, in milliseconds.
	 */
	private long virtualCubeMergeTotalTime = 0;
	
	private long virtualCubeNumberOfCellsMerged = 0;
	
	private int virtualCubeNumberOfMergeOperations = 0;

    public VirtualCubeRequestMetrics(final String theCubeName) {
    	super(theCubeName);
    }
    
	public int getVirtualCubeNumberOfMergeOperations() {
		return this.virtualCubeNumberOfMergeOperations;
	}

	public long getVirtualCubeMergeTotalTime() {
		return this.virtualCubeMergeTotalTime;
	}
	
	public long getVirtualCubeNumberOfCellsMerged() {
		return this.virtualCubeNumberOfCellsMerged;
	}

	/**
	 * Accumulates rather than replaces: calls with (15, 200) and then (5, 50) give a total of 20
	 * ms, 250 cells and 2 operations.
	 */
	public void incrementVirtualCubeMerge(final long timeInMillis, final long numCells) {
		this.virtualCubeMergeTotalTime += timeInMillis;
		this.virtualCubeNumberOfCellsMerged += numCells;
		this.virtualCubeNumberOfMergeOperations++;
	}

    @Override
    public String toString() {
    	// The %,d conversions insert grouping separators, so a total of 1234 ms prints as
    	// "1,234ms" in an English locale.
    	String formatString = "VirtualCube %s\nCache threads waited %,dms enqueing cells to the pipelineResultSet.\n" +
    	"ResultSetCache: %,d requests in %,dms with %,d hits.\n" + 
    	"ExpressionCache: %,d requests in %,dms with %,d hits.\n" + 
    	"DataCache: %,d requests in %,dms solved %,d (%,d non null) out of %,d tuples.\n" +
    	"VC merge operations: %,d requests in %,dms with %,d cells.";
		
        String txt = String.format(formatString,
        		super.getCubeName(), 
        		super.getTotalPipelineWaitTime(),
                getResultSetCacheNumberOfRequests(),
                getResultSetCacheTotalTime(),
                getResultSetCacheNumberOfHits(),
                getExprCacheNumberOfRequests(),
        		getExprCacheTotalTime(),
                getExprCacheNumberOfHits(),        
                getDataCacheNumberOfRequests(),
        		getDataCacheTotalTime(),
                getDataCacheCellsRequested().subtract(getDataCacheCellsNotFound()),
        		getDataCacheNonNullCellsSolved(),                
        		getDataCacheCellsRequested(),               
                this.virtualCubeNumberOfMergeOperations,
                this.virtualCubeMergeTotalTime,
                this.virtualCubeNumberOfCellsMerged);

        return txt;
    }	
}

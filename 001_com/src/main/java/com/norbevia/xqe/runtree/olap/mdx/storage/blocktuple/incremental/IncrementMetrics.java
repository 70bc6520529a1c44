package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental;

import com.norbevia.xqe.data.values.IValue;

/**
 * Container to track performance metrics for an increment load.
 */
public class IncrementMetrics {
    /** TID text to load. */
    private String tid = null;

    /** TID text loaded previously. */
    private String previousTid = null;

    /** Number of fact rows fetched to satisfy the increment. */
    private long numFactRows = -1;

    /** Increment id loaded or confirmed present. */
    private int incrementID = IncrementManager.DEFAULT_INCREMENT_ID;

    /** Time in ms to process the increment. */
    private long durationToBuildIncrement = 0;

    /** Time the increment was made available. */
    private long timeIncrementProcessed = 0L;

    /** Number of unique leaf tuples processed from the increment. */
    private long numLeafTuples = 0;

    /** Time in ms to load the leaf tuples. */
    private long durationToFetchLeafTuples = 0;

    /** Time in ms to execute the increment query. */
    private long durationToExecuteIncrementQuery = 0;

    /** Number of existing cubelets updated for this increment. */
    private long numCubelets = 0;

    /** indicates this is a new cube and the TID was saved, just for tracing the existence of first TID */
    private boolean cubeStartTID = false;

    /**
     * Non-default constructor.
     *
     * @param theTID                                TID text to load
     * @param thePreviousTID                        TID text loaded previously
     * @param theIncrementID                        increment id
     * @param theDurationToBuildLatestIncrement     time in ms to process the increment
     * @param theTimeIncrementBecameAvailable       time the increment was loaded and made available
     * @param theNumLeafTuples      number of leaf tuples processed
     * @param theDurationToFetchLeafTuples      number of ms to execute the fetch task
     * @param theDurationToExecuteIncrementQuery    number of ms to execute the query
     * @param theNumCubelets   number of cubelets updated
     */
    public IncrementMetrics(String theTID, IValue thePreviousTID, int theIncrementID,
            long theDurationToBuildLatestIncrement, long theTimeIncrementBecameAvailable, long theNumLeafTuples,
            long theDurationToFetchLeafTuples, long theDurationToExecuteIncrementQuery, long theNumCubelets) {
        // Used after a successful load; a nonzero leaf tuple count makes toString report the
        // increment as advanced.
        this.tid = theTID;
        // The previous TID is kept as text; a null previous TID leaves previousTid null.
        if (thePreviousTID != null) {
            this.previousTid = thePreviousTID.toString();
        }
        this.incrementID = theIncrementID;
        this.durationToBuildIncrement = theDurationToBuildLatestIncrement;
        this.timeIncrementProcessed = theTimeIncrementBecameAvailable;
        this.numLeafTuples = theNumLeafTuples;
        this.durationToFetchLeafTuples = theDurationToFetchLeafTuples;
        this.durationToExecuteIncrementQuery = theDurationToExecuteIncrementQuery;
        this.numCubelets = theNumCubelets;
    }

    /**
     * Non-default constructor.
     *
     * @param theTID                                TID text to load
     * @param thePreviousTID                        TID text loaded previously
     * @param theDurationToBuildLatestIncrement     time in ms to process the increment
     * @param theTimeIncrementBecameAvailable       time the increment was loaded and made available
     */
    public IncrementMetrics(String theTID, IValue thePreviousTID,
            long theDurationToBuildLatestIncrement, long theTimeIncrementBecameAvailable) {
        // Used when no new increment or rows were found; incrementID stays DEFAULT_INCREMENT_ID
        // and numLeafTuples stays 0, so getEstimatedNumTuples falls back to the default size after
        // such a pass.
        this.tid = theTID;
        if (thePreviousTID != null) {
            this.previousTid = thePreviousTID.toString();
        }
        this.durationToBuildIncrement = theDurationToBuildLatestIncrement;
        this.timeIncrementProcessed = theTimeIncrementBecameAvailable;
    }

    /**
     * Alternative constructor intended to be called only when initializing the IncrementManager for cube startup.
     * This is mainly to preserve the history of the first TID.
     *
     * @param theTID                                TID text to load
     * @param theTimeIncrementBecameAvailable       time the increment was loaded and made available
     */
    public IncrementMetrics(IValue theTID, long theTimeIncrementBecameAvailable) {
        if (theTID != null) {
            this.tid = theTID.toString();
        } else {
            this.tid = null;
        }

        this.durationToBuildIncrement = 0;
        this.timeIncrementProcessed = theTimeIncrementBecameAvailable;
        // Marks the startup record so toString shows it as the initial TID instead of a "no new
        // rows" pass.
        this.cubeStartTID = true;
    }

    /**
     * Accessor for the TID.
     * @return the TID text processed
     */
    public String getTID() {
        return tid;
    }

    /**
     * Accessor for the number of fact rows returned for the TID.
     * @return the number of fact rows returned for the TID
     */
    public long getFactRowsFetchedInLatestIncrement() {
        return numFactRows;
    }

    /**
     * Accessor for the incremental id assigned.
     * @return incremental id assigned
     */
    public int getIncrementID() {
        return incrementID;
    }

    /**
     * Accessor for the number of ms requires to process the increment.
     * @return number of ms requires to process the increment
     */
    public long getDurationToBuildLatestIncrement() {
        return durationToBuildIncrement;
    }

    /**
     * Accessor for the time the increment was made available.
     * @return time the increment was made available
     */
    public long getTimeLatestIncrementBecameAvailable() {
        return timeIncrementProcessed;
    }

    /**
     * Accessor for the number of leaf tuples processed to create the increment.
     * @return number of leaf tuples processed to create the increment
     */
    public long getNumLeafTuples() {
        return numLeafTuples;
    }

    /**
     * Accessor for the previous TID string value.
     * @return  string value of the previous TID
     */
    public String getPreviousTid() {
        return previousTid;
    }

    /**
     * Whether or not an increment had non-default leaf tuple entries in its fact query.
     * @return true when the fact query returned for this increment produced entries
     */
    public boolean didIncrementHaveNewData() {
        // Any nonzero count counts as new data; a successful load with zero stored tuples is
        // reported as "no new rows".
        return !(numLeafTuples == 0);
    }

    @Override
    public String toString() {
        String txt;
        if (didIncrementHaveNewData()) {
            // The same timestamp is passed twice because %tD and %tT each take an argument; in the
            // text the labels for fetch and query durations are swapped relative to the fields
            // passed.
            txt = (String.format("Increment %d advanced to tid %s from tid %s at %tD %tT.\n"
                    + "%,d leaf tuples applied to %,d cubelets.\nDuration to build increment: %,dms.  "
                    + "Execute increment query: %,dms.  Fetch incrementID: %,dms",
                    incrementID, tid, previousTid, timeIncrementProcessed, timeIncrementProcessed, numLeafTuples,
                    numCubelets, durationToBuildIncrement, durationToFetchLeafTuples,
                    durationToExecuteIncrementQuery));
        } else {
            if (cubeStartTID) {
                txt = String.format("Initial cube start TID %s at %tD %tT.\n",
                    tid, timeIncrementProcessed, timeIncrementProcessed);
            } else {
                txt = String.format("No new rows found for TID %s at %tD %tT.\n"
                        + "Duration to build increment: %,dms.  "
                        + "Current TID still %s",
                        tid, timeIncrementProcessed, timeIncrementProcessed,
                        durationToBuildIncrement, previousTid);
            }
        }

        return txt;
    }
}

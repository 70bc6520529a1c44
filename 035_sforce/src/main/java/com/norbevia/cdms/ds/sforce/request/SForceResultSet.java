package com.norbevia.cdms.ds.sforce.request;

import com.norbevia.cdms.ds.sforce.request.resultset.ISForceQueryResult;
import com.norbevia.cdms.ds.sforce.request.resultset.ISForceQueryResultRecord;
import com.norbevia.cdms.ds.sforce.request.session.ISForceSession;
import com.norbevia.cdms.ds.sforce.request.session.SForceAPIException;

/**
 * Walks the records of a query batch by batch, asking the session for the next batch
 * (queryMore) when one is used up and the result is not done.
 */
public class SForceResultSet {
    private final ISForceSession session;
    private ISForceQueryResult batch;
    private int index = 0;
    private int position = 0;
    private boolean closed = false;

    public SForceResultSet(ISForceSession session, ISForceQueryResult firstBatch) {
        this.session = session;
        this.batch = firstBatch;
    }

    public boolean hasNext() {
        // A loop, because a batch that is not done may hold no records; fetching goes on until
        // records appear or the result is done. After close this is always false.
        while (!closed && batch != null) {
            ISForceQueryResultRecord[] records = batch.getRecords();
            // Null records are treated as an empty batch.
            if (records != null && index < records.length) {
                return true;
            }
            if (batch.isDone()) {
                return false;
            }
            try {
                batch = session.queryMore(batch.getQueryLocator());
                // Only index restarts with a new batch. With batches of 200, after 250 calls to
                // next position is 250 and index is 50.
                index = 0;
            } catch (SForceAPIException e) {
                throw new SForceException(e);
            }
        }
        return false;
    }

    public ISForceQueryResultRecord next() {
        // hasNext may fetch the next batch, so next works without a prior hasNext call. Past the
        // end it throws SForceException.
        if (!hasNext()) {
            throw new SForceException("No more records");
        }
        position++;
        return batch.getRecords()[index++];
    }

    /** The number of records returned so far. */
    public int getCurrentPosition() {
        return position;
    }

    public void close() {
        // Only the batch is dropped; nothing is sent to the server.
        closed = true;
        batch = null;
    }
}

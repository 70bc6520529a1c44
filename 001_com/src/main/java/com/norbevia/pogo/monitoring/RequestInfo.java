package com.norbevia.pogo.monitoring;

/**
 * The timing of one request as a reporter sees it: when it was queued, started and ended.
 */
public class RequestInfo {

    private final long mQueuedTime;
    private long mStartTime;
    private long mEndTime;

    public RequestInfo() {
        mQueuedTime = System.currentTimeMillis();
    }

    public void started() {
        mStartTime = System.currentTimeMillis();
    }

    public void ended() {
        mEndTime = System.currentTimeMillis();
    }

    /** Milliseconds the request waited in the queue. */
    public long getQueueTime() {
        // A start time of zero means the request has not started, so the wait runs up to now.
        return (mStartTime == 0 ? System.currentTimeMillis() : mStartTime) - mQueuedTime;
    }

    /** Milliseconds the request was processed. */
    public long getProcessTime() {
        // A request not yet started has processed for 0 ms. One that started but has not ended
        // counts up to now.
        if (mStartTime == 0) {
            return 0;
        }
        return (mEndTime == 0 ? System.currentTimeMillis() : mEndTime) - mStartTime;
    }
}

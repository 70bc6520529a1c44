package com.ibm.cognos.aurora.core.expert.ast;

import com.ibm.cognos.aurora.core.pool.XQEIntegerPool;

/**
 * Generates sequential IDs for nodes throughout the AST.
 */
public class XQEIDGenerator extends com.norbevia.xqe.ast.XQEIDGenerator {

    /**
     * IDs start at 0 and increase by one per call; no wraparound handling exists past
     * Integer.MAX_VALUE.
     */
    private int mId = 0;

    /**
     * Synchronized so that concurrent callers never get the same ID. The value is taken from the
     * pool so repeated IDs can share Integer objects.
     */
    public synchronized Integer getNextID() {
        return XQEIntegerPool.getInteger(mId++);
    }

    public synchronized int getLastID() {
        // Despite the name, this returns the next ID to be handed out, not the last one issued.
        // After three calls it returns 3 while the last issued ID was 2.
        return mId;
    }
}

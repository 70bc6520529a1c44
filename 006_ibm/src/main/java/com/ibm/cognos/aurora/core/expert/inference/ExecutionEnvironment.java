/*
 * Holds per-execution settings on top of XQEEnvironment, namely an optional request environment
 * and an iterator-logging flag, each set and read through plain accessors.
 */
package com.ibm.cognos.aurora.core.expert.inference;

import com.ibm.cognos.aurora.core.expert.bibusservice.RequestEnvironment;
import com.ibm.cognos.aurora.core.expert.bibusservice.XQEEnvironment;

/**
 *  The <code>ExecutionEnvironment</code> class is responsible for storing environmental settings for query execution.
 *  Please see the <code>XQEEnvironment</code> class for details.
 */
public class ExecutionEnvironment extends XQEEnvironment {
    private RequestEnvironment mRequestEnv = null;
    private boolean iteratorLogging = false;

    /**
     * Package-private, so only code in this package can create instances.
     */
    ExecutionEnvironment() {
    }

    public void setRequestEnvironment(RequestEnvironment env) {
        mRequestEnv = env;
    }
    
    public RequestEnvironment getRequestEnvironment() {
        return mRequestEnv;
    }
    
    public boolean getIteratorLogging() {
        return iteratorLogging;
    }
    
    public void setIteratorLogging(boolean setting) {
        iteratorLogging = setting;
    }
    
    /**
     * Copies only the logging flag and the inherited trace to target, sharing the trace by
     * reference; the target's request environment is left as it was.
     */
    public void copyTo(ExecutionEnvironment target) {
        target.iteratorLogging = this.iteratorLogging;
        target.mTrace = this.mTrace;
    }
}

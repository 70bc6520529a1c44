/*
 * A request reporter whose reporting methods all have empty bodies, so success, failure, queue
 * depth and process count reports made through it record nothing in this class. Construction only
 * passes the service name and type to QueueableRequestReporter.
 */
package com.norbevia.xqebifw.cubingservices;

import com.norbevia.pogo.monitoring.QueueableRequestReporter;
import com.norbevia.pogo.monitoring.RequestInfo;

public class QueryServiceRequestReporter extends QueueableRequestReporter {
    /**
     * Both arguments go straight to the superclass constructor, and this class keeps no state of
     * its own.
     */
    public QueryServiceRequestReporter(String serviceName, String serviceType)
    {
        super(serviceName,serviceType);        
    }
    
    /**
     * Does nothing.
     */
    public synchronized void reportSuccess(RequestInfo ri)
    {
    }    
    /**
     * Does nothing.
     */
    private void setQueueTimeDepth(RequestInfo ri)
    {
    }    
    /**
     * Does nothing.
     */
    public synchronized void reportSuccess(long msProcessTime)
    {
    }    
    /**
     * Does nothing.
     */
    public void reportFailure(RequestInfo ri)
    {
    }    
    /**
     * Does nothing.
     */
    public synchronized void reportFailure(long msProcessTime)
    {
    }    
    /**
     * Does nothing.
     */
    public synchronized void reportQueueDepth(int iDepth)
    {
    }    
    /**
     * Does nothing.
     */
    public synchronized void reportProcessCount(int processCount)
    {
    }    
    /**
     * Does nothing.
     */
    public void reportConfiguredProcessCount(int processCount)
    {
    }
}

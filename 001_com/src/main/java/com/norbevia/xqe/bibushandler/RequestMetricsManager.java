/*
 * Singleton that passes finished-request metrics on to registered listeners. Initialization
 * through the singleton helper registers a listener that writes the metrics text to the XQE Timing
 * logger, and release clears all listeners. requestFinished ignores null metrics and calls the
 * listeners in registration order.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.SingletonHelper;

import java.util.ArrayList;
import java.util.List;

public class RequestMetricsManager {
	
	/**
	 * Duplicates are allowed: a listener added twice is called twice, and removeListener removes
	 * one occurrence.
	 */
	private List<IRequestMetricsListener> listeners = new ArrayList<IRequestMetricsListener>();
	private static SingletonHelper<RequestMetricsManager> singletonHelper = new SingletonHelper<RequestMetricsManager>() {
        @Override
        protected RequestMetricsManager newInstance() { return new RequestMetricsManager(); }
        @Override
        protected void initializeImpl(RequestMetricsManager theInstance) { theInstance.initialize(); }
        @Override
        protected void releaseImpl(RequestMetricsManager theInstance) { theInstance.release(); }
    };
    
    public static RequestMetricsManager getInstance() {
        return singletonHelper.getInstance();
    }
    
    private void initialize() {
    	addListener(new XQELogWriter());
    }
    
    private void release() {
    	listeners.clear();
    }
    
    public void addListener(IRequestMetricsListener l) {
    	listeners.add(l);
    }
    
    public void removeListener(IRequestMetricsListener l) {
    	listeners.remove(l);
    }
    
    public void requestFinished(RequestMetrics metrics) {
    	if (metrics != null) {
	        for (IRequestMetricsListener l : listeners) {
	            l.requestFinished(metrics);
	        }
    	}
    }
    
    /**
     * Formats and outputs Request Metrics to the XQE logs
     */
    private class XQELogWriter implements IRequestMetricsListener {
    	private XQELogger logger = null;
    	
    	XQELogWriter() {
    		logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Timing", LogLevel.INFO);
    	}
    	
        @Override
        public void requestFinished(RequestMetrics metrics) {
        	// The metrics text is only built when info logging is on for this logger.
        	if (logger.isOn(LogLevel.INFO)) {
        		logger.log(LogLevel.INFO, metrics.toString());
        	}
        }
    }
}

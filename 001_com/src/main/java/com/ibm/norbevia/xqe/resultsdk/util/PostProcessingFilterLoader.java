/*
 * Holds one process-wide post-processing filter in static state and creates it by reflection from
 * a class name. Startup preloading reads the class name from the XQE configuration, instantiates
 * the filter and installs it. Installing a non-null filter also passes it a logger wrapper built
 * around the shared ResultSDK logger. A separate static field holds a custom trace directory name,
 * which this class only stores and returns.
 */
package com.ibm.norbevia.xqe.resultsdk.util;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.ibm.norbevia.xqe.resultsdk.IPostProcessingFilter;
import com.ibm.norbevia.xqe.resultsdk.wrapper.XQELoggerWrapper;

public class PostProcessingFilterLoader {
	private static XQELogger sLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "ResultSDK", LogLevel.TRACE);
	/**
	 * A null value means no filter is installed; each set replaces the previous filter without
	 * calling its release method.
	 */
	private static IPostProcessingFilter sPostProcessingFilter = null;
	private static String sCustomTraceDirName = null;

	public static IPostProcessingFilter getPostProcessingFilter() {
		return sPostProcessingFilter;
	}
	
	public static void setPostProcessingFilter(IPostProcessingFilter filter) {
		sPostProcessingFilter = filter;
		
		// A fresh wrapper is built and initialize runs on every non-null install; clearing with
		// null skips initialization entirely.
		if(sPostProcessingFilter != null)
		{
			XQELoggerWrapper loggerWrapper = new XQELoggerWrapper(sLogger);
			sPostProcessingFilter.initialize(loggerWrapper);
		}
	}
	
	public static void setupPostProcessingFilter(String postProcessingFilter) throws ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		Class<?> postProcessingFilterClass = null;
		
		// An empty name leaves the current filter in place rather than clearing it. A null name
		// throws NullPointerException. newInstance needs an accessible no-argument constructor,
		// and the cast fails with ClassCastException if the class does not implement
		// IPostProcessingFilter.
		if(!postProcessingFilter.equals(""))
			postProcessingFilterClass = Class.forName(postProcessingFilter);
		
		if(postProcessingFilterClass != null)
			setPostProcessingFilter((IPostProcessingFilter)postProcessingFilterClass.newInstance());
		
	}
	
	/**
	 * 
	 * preloadClassesToImproveFirstRunPerformance - loads and instantiates the post processing filter class
	 * that the XQE general config references, so that it is ready before the actual filtering occurs.
	 */
	public static void  preloadClassesToImproveFirstRunPerformance(XQEConfiguration config, XQELogger initLogger)
	{
		// The attribute defaults to an empty string, so when the setting is absent, no class is
		// loaded and nothing is logged.
		String postProcessingFilter = config.getStringProperty("general.PostProcessingFilter[@className]", "");
    	
    	if(!postProcessingFilter.equals(""))
    	{
			try {
				setupPostProcessingFilter(postProcessingFilter);
				initLogger.log(LogLevel.INFO, "Post processing filter " + postProcessingFilter + " loaded successfully at startup.");		
			} catch (ClassNotFoundException e) {
	    		// Each checked failure is only logged and startup continues; because nothing is
	    		// installed on failure, any filter that was set earlier stays active.
	    		initLogger.log(LogLevel.ERROR, "Exception caught loading post processing filter " + postProcessingFilter + " at startup." +
	    				"This is an expected exception if any post processing filter is defined but not installed.");
			} catch (IllegalAccessException e) {
	    		initLogger.log(LogLevel.ERROR, "IllegalAccessException caught instanciating post processing filter " + postProcessingFilter);
			} catch (InstantiationException e) {
	    		initLogger.log(LogLevel.ERROR, "InstantiationException caught instanciating post processing filter " + postProcessingFilter);
			}
    	}    	
	}
	
	/**
	 * A function which will clear out the property info of the PostProcessingFilter.
	 * Useful when doing the preloadClassesToImproveFirstRunPerformance() at startup, and want
	 * to clear out the static properties from the previous invocation.
	 * 
	 */
	public static void  clearPostProcessingFilterInfo()
	{
		// Passing null skips initialization and leaves no filter for getPostProcessingFilter to
		// return.
		setPostProcessingFilter(null);
	}

	public static void setCustomTraceDirName(String traceDirName)
	{
		sCustomTraceDirName = traceDirName;	
	}
	
	public static String getCustomTraceDirName()
	{
		return sCustomTraceDirName;	
	}
}

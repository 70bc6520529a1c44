package com.ibm.norbevia.xqe.resultsdk;

import com.norbevia.developer.schemas.bibus._3.CAMPassport;

import java.net.URL;

/**
 * A PostProcessingFilter is a class that will be hooked up to the xqe framework via the startupConfiguration file.<br/>
 * It will be called with the result set and a CAMPassport. If the configuration file associated with the filter defines
 * a dispatcher in its url element, the same will be passed to the filtering function.
 * 
 */
public interface IPostProcessingFilter {

	/**
	 * Called once each time a non-null filter is installed, before any filtering.
	 */
	public void initialize(ILogger logger);
	/**
	 * The primary task of a PostProcessingFilter is to filter (or modify) the content of the result set passed to
	 * this function. A secondary task is clean up of any memory allocated for the given session.
	 */
	public void filterResultSet(String sessionID, CAMPassport cogPassport, URL dispatcherURL, IResultSet resultSet);
	
	/**
	 * Frees anything the filter keeps for the given session.
	 */
	public void release(String sessionID);
}

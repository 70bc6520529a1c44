package com.norbevia.xqe.hooks;

import com.norbevia.xqe.trace.XQELogger;

/**
 * Gives hook code the current package, model path, data source, connection and report names, plus
 * info and error loggers.
 */
public interface IHookEnvironment {
	/* Environment Variables */
	public String getPackageName();

	public String getModelPath();

	public String getDataSourceName();

	public String getDataSourceConnectionName();
	
	public String getReportName();
	
	public XQELogger getInfoLogger(); 
	public XQELogger getErrorLogger();

}

package com.ibm.datatools.services.log.impl;

import com.ibm.datatools.services.log.DSLogLevel;
import java.util.logging.Level;

/**
 * This class performs the work of mapping the log levels that come along to the respective java logging level 
 */
public class LogLevelMapper {

	/**
	 * Several input values map to the same native level, and 5 maps to OFF just like 0. Any
	 * value not listed, including negatives, falls to ALL, which enables every message.
	 */
	protected static Level mapDSLevelToNative(int currentLoglevel) {
		Level level;
		switch (currentLoglevel)
		{
		case DSLogLevel.LOG_OFF: 			level = Level.OFF;
										break;
		case DSLogLevel.LOG_FATAL: 			level = Level.SEVERE; 
										break;
		case DSLogLevel.LOG_ERROR: 			level = Level.SEVERE; 
										break;
		case DSLogLevel.LOG_SEVERE: 			level = Level.SEVERE; 
										break;
		case DSLogLevel.LOG_WARNING: 			level = Level.WARNING; 
										break;
		case DSLogLevel.LOG_AUDIT: 			level = Level.OFF;  
										break; 
		case DSLogLevel.LOG_INFO: 			level = Level.INFO; 
										break; 
		case DSLogLevel.LOG_CONFIG: 			level = Level.CONFIG; 
										break;
		case DSLogLevel.LOG_DETAIL: 			level = Level.FINE;  
										break;
		case DSLogLevel.LOG_FINE: 			level = Level.FINE; 
										break;
		case DSLogLevel.LOG_FINER: 			level = Level.FINER;  
										break;
		case DSLogLevel.LOG_FINEST: 			level = Level.FINEST;  
										break;
		case DSLogLevel.LOG_DEBUG: 			level = Level.FINER;
										break;
		case DSLogLevel.LOG_TRACE: 			level = Level.FINEST; 
										break;
		case DSLogLevel.LOG_TRACE_METHOD: 			level = Level.FINEST; 
										break;
		case DSLogLevel.LOG_TRACE_CONTENT: 			level = Level.FINEST;
										break;
		case DSLogLevel.LOG_TRACE_BOTH: 			level = Level.FINEST; 
										break;
		case DSLogLevel.LOG_ALL: 			level = Level.ALL;  
										break;

		default: level = Level.ALL;
		break;
		}
		return level;
	}
}

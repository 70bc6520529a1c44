package com.ibm.datatools.services.log.impl;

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
		case 0: 			level = Level.OFF;
										break;
		case 1: 			level = Level.SEVERE; 
										break;
		case 2: 			level = Level.SEVERE; 
										break;
		case 3: 			level = Level.SEVERE; 
										break;
		case 4: 			level = Level.WARNING; 
										break;
		case 5: 			level = Level.OFF;  
										break; 
		case 6: 			level = Level.INFO; 
										break; 
		case 7: 			level = Level.CONFIG; 
										break;
		case 8: 			level = Level.FINE;  
										break;
		case 9: 			level = Level.FINE; 
										break;
		case 10: 			level = Level.FINER;  
										break;
		case 11: 			level = Level.FINEST;  
										break;
		case 12: 			level = Level.FINER;
										break;
		case 13: 			level = Level.FINEST; 
										break;
		case 14: 			level = Level.FINEST; 
										break;
		case 15: 			level = Level.FINEST;
										break;
		case 16: 			level = Level.FINEST; 
										break;
		case 17: 			level = Level.ALL;  
										break;

		default: level = Level.ALL;
		break;
		}
		return level;
	}
}

package com.ibm.datatools.dwe.log.impl;

import com.ibm.datatools.dwe.log.util.LogConstants;

/**
 * Static helpers that translate between DWE log level names and their int codes, 0 (OFF) to 17
 * (ALL), and compare codes.
 */
public class DWELogHelpers {

	
	
	/**
	 * Returns an int representing the dwe log level as specified by the string argument.
	 * 
	 * @param dwelogLevel The string indicating log level; unknown strings will return 0
	 * @return The dwe log level
	 */
	public static int getLoggerLevel_Int( String dwelogLevel )
	{
		// Matching ignores case and a null argument throws NullPointerException. "ERROR" and
		// "SEVERE" both give 2, so 3 is never returned here, though getLoggerLevel_Str(3) gives
		// "SEVERE".
		if( dwelogLevel.equalsIgnoreCase( "OFF" ) )
			return 0;
		else if( dwelogLevel.equalsIgnoreCase( "ALL" ) )
			return 17;
		else if( dwelogLevel.equalsIgnoreCase( "FATAL" ) )
			return 1;
		else if( dwelogLevel.equalsIgnoreCase( "ERROR" ) )
			return 2;
		else if( dwelogLevel.equalsIgnoreCase( "SEVERE" ) )
			return 2;
		else if( dwelogLevel.equalsIgnoreCase( "WARNING" ) )
			return 4;
		else if( dwelogLevel.equalsIgnoreCase( "AUDIT" ) )
			return 5;
		else if( dwelogLevel.equalsIgnoreCase( "INFO" ) )
			return 6;
		else if( dwelogLevel.equalsIgnoreCase( "CONFIG" ) )
			return 7;
		else if( dwelogLevel.equalsIgnoreCase( "DETAIL" ) )
			return 8;
		else if( dwelogLevel.equalsIgnoreCase( "FINE" ) )
			return 9;
		else if( dwelogLevel.equalsIgnoreCase( "FINER" ) )
			return 10;
		else if( dwelogLevel.equalsIgnoreCase( "FINEST" ) )
			return 11;
		else if( dwelogLevel.equalsIgnoreCase( "DEBUG" ) )
			return 12;
		else if( dwelogLevel.equalsIgnoreCase( "TRACE" ) )
			return 13;
		else if( dwelogLevel.equalsIgnoreCase( "TRACE_METHOD" ) )
			return 14;
		else if( dwelogLevel.equalsIgnoreCase( "TRACE_CONTENT" ) )
			return 15;
		else if( dwelogLevel.equalsIgnoreCase( "TRACE_BOTH" ) )
			return 16;

		// Unrecognised names fall back to 0, the same code as "OFF", so a misspelled level turns
		// logging off.
		return 0;
	}

	
	
	
	
	/**
     * Returns a string that correspons to the int log level argument.
     * 
     * @param dwelogLevel The log level needing a string representation
     * @return The string representation of the log level
     */
	public static String getLoggerLevel_Str(int dwelogLevel)
	{
		// Any value outside 1 to 17, including 0 and negatives, is reported as "OFF". Round trip
		// example: "SEVERE" becomes 2, which comes back as "ERROR".
		switch (dwelogLevel)
		{
    		case LogConstants.LOG_FATAL:
                return "FATAL";
    		case LogConstants.LOG_ERROR:
                return "ERROR";
            case LogConstants.LOG_SEVERE:
                return "SEVERE";
    		case LogConstants.LOG_WARNING:
                return "WARNING";
    		case LogConstants.LOG_AUDIT:
                return "AUDIT";
    		case LogConstants.LOG_INFO:
                return "INFO";
            case LogConstants.LOG_CONFIG:
                return "CONFIG";
    		case LogConstants.LOG_DETAIL:
                return "DETAIL";
    		case LogConstants.LOG_FINE:
                return "FINE";
    		case LogConstants.LOG_FINER:
                return "FINER";
    		case LogConstants.LOG_FINEST:
                return "FINEST";
    		case LogConstants.LOG_DEBUG:
                return "DEBUG";
    		case LogConstants.LOG_TRACE:
    		    return "TRACE";
    		case LogConstants.LOG_TRACE_METHOD:
                return "TRACE_METHOD";
    		case LogConstants.LOG_TRACE_CONTENT:
                return "TRACE_CONTENT";
    		case LogConstants.LOG_TRACE_BOTH:
                return "TRACE_BOTH";
    		case LogConstants.LOG_ALL:
    			return "ALL";
    		default:
    			return "OFF";
		}
	}
	
	
	
	
	/**
	 * Compare two log levels.
	 * 
	 * @param logLevel1  the first log level
	 * @param logLevel2  the second log level
	 * @param operator   indicates the comparison operator
	 * @return           boolean result of the level comparison
	 */
	public static boolean compareLogLevel(int logLevel1, int logLevel2, int operator)
	{
		// A false result covers both a failed comparison and bad input, so callers cannot tell
		// them apart.
		boolean result = false;
		
		// check the args
		if ( (logLevel1 < 0 || logLevel1 > 17) || (logLevel2 < 0 || logLevel2 > 17) ) {
			// The valid range is 0 to 17, matching the codes above. Out-of-range levels are
			// reported on stderr rather than thrown.
			System.err.println("Invalid log levels: log level 1 = " + logLevel1 + "; log level 2 = " + logLevel2);
			return result;
		}
		
		// compare the levels
		switch (operator)
		{
		    // Operator codes are 1 >, 2 <, 3 ==, 4 !=, 5 <=, 6 >=. For example, compareLogLevel(9,
		    // 6, 1) is true because FINE is above INFO.
		    case LogConstants.LOG_LEVEL_GT: // greater than
		    	if (logLevel1 > logLevel2)
		    		result = true;
		    	break;
		    case LogConstants.LOG_LEVEL_LT: // less than
		    	if (logLevel1 < logLevel2)
		    		result = true;
		    	break;
		    case LogConstants.LOG_LEVEL_EQ: // equal
		    	if (logLevel1 == logLevel2)
		    		result = true;
		    	break;
		    case LogConstants.LOG_LEVEL_NE: // not equal
		    	if (logLevel1 != logLevel2)
		    		result = true;
		    	break;
		    case LogConstants.LOG_LEVEL_LE: // less than or equal
		    	if (logLevel1 <= logLevel2)
		    		result = true;
		    	break;
		    case LogConstants.LOG_LEVEL_GE: // greater than or equal
		    	if (logLevel1 >= logLevel2)
		    		result = true;
		    	break;
		    default:
		    	// This uses print, not println, so the message has no line terminator.
		    	System.err.print("Invalid operator " + operator);
		    	break;
		}
		return result;
	}	
	
}

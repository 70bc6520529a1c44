package com.ibm.datatools.services.log;

import java.util.logging.Level;

/**
 * Data Tools System logging level constants. JDK Logging Level is deduced based
 * on the following,
 * <ul>
 * <li>null input -> LOG_ALL</li>
 * <li>LOG_OFF -> Level.OFF</li>
 * <li>LOG_FATAL -> Level.SEVERE</li>
 * <li>LOG_ERROR -> Level.SEVERE</li>
 * <li>LOG_SEVERE -> Level.SEVERE</li>
 * <li>LOG_WARNING -> Level.WARNING</li>
 * <li>LOG_AUDIT -> Level.INFO</li>
 * <li>LOG_INFO -> Level.INFO</li>
 * <li>LOG_CONFIG -> Level.CONFIG </li>
 * <li>LOG_DETAIL -> Level.FINE</li>
 * <li>LOG_FINE -> Level.FINE</li>
 * <li>LOG_FINER -> Level.FINER</li>
 * <li>LOG_FINEST -> Level.FINEST</li>
 * <li>LOG_DEBUG -> Level.FINE</li>
 * <li>LOG_TRACE -> Level.FINEST</li>
 * <li>LOG_TRACE_METHOD -> Level.FINEST</li>
 * <li>LOG_TRACE_CONTENT -> Level.FINEST</li>
 * <li>LOG_TRACE_BOTH -> Level.FINEST</li>
 * <li>LOG_ALL -> Level.ALL</li>
 * </ul>
 *  
 */
public class DSLogLevel {
	public static final int LOG_OFF = 0;
	public static final int LOG_FATAL = 1;
	public static final int LOG_ERROR = 2;
	public static final int LOG_SEVERE = 3;
	public static final int LOG_WARNING = 4;
	public static final int LOG_AUDIT = 5;
	public static final int LOG_INFO = 6;
	public static final int LOG_CONFIG = 7;
	public static final int LOG_DETAIL = 8;
	public static final int LOG_FINE = 9;
	public static final int LOG_FINER = 10;
	public static final int LOG_FINEST = 11;
	public static final int LOG_DEBUG = 12;
	public static final int LOG_TRACE = 13;
	public static final int LOG_TRACE_METHOD = 14;
	public static final int LOG_TRACE_CONTENT = 15;
	public static final int LOG_TRACE_BOTH = 16;
	public static final int LOG_ALL = 17;

	/**
	 * Maps <code>DSLogLevel</code> to <code>JDK Logging Level</code>.
	 * 
	 * @param dsLogLevel :
	 *            Data Tools System logging level.
	 * @return java.util.logging.Level
	 */
	public static Level mapToJDKLoggerLevel(int dsLogLevel) {
		Level jdkLogLevel = Level.ALL;
		switch (dsLogLevel) {
			case LOG_OFF : {
				jdkLogLevel = Level.OFF;
				break;
			}
			case LOG_FATAL :
			case LOG_ERROR :
			case LOG_SEVERE : {
				jdkLogLevel = Level.SEVERE;
				break;
			}
			case LOG_WARNING : {
				jdkLogLevel = Level.WARNING;
				break;
			}
			case LOG_AUDIT :
			case LOG_INFO : {
				jdkLogLevel = Level.INFO;
				break;
			}
			case LOG_CONFIG : {
				jdkLogLevel = Level.CONFIG;
				break;
			}
			case LOG_DETAIL :
			case LOG_FINE : {
				jdkLogLevel = Level.FINE;
				break;
			}

			case LOG_FINER : {
				jdkLogLevel = Level.FINER;
				break;
			}
			case LOG_FINEST : {
				jdkLogLevel = Level.FINEST;
				break;
			}
			// LOG_DEBUG is numbered after LOG_FINEST but maps to the coarser Level.FINE, so the
			// numeric order of these constants does not follow JDK verbosity.
			case LOG_DEBUG : {
				jdkLogLevel = Level.FINE;
				break;
			}
			case LOG_TRACE :
			case LOG_TRACE_METHOD :
			case LOG_TRACE_CONTENT :
			case LOG_TRACE_BOTH : {
				jdkLogLevel = Level.FINEST;
				break;
			}
			// The highest mapping level is LOG_ALL
			case LOG_ALL :

			// LOG_ALL falls through into default, so LOG_ALL and every value outside 0 to 17 both
			// yield Level.ALL.
			default : {
				jdkLogLevel = Level.ALL;
			}
		}
		return jdkLogLevel;
	}

	/**
	 * Maps <code>JDK Level</code> to <code>DSLogLevel</code>.
	 * 
	 * @param jdkLogLevel :
	 *            the <code>JDK Logging Level</code>
	 * @return Data Tools System logging level
	 */
	public static int mapToDSLogLevel(Level jdkLogLevel) {
		// A null level maps to LOG_ALL, as the class comment states.
		if (null == jdkLogLevel) {
			return LOG_ALL;
		}
		// Comparison is by identity, so only the predefined Level instances match; any other Level
		// returns LOG_ALL.
		if (jdkLogLevel == Level.OFF) {
			return LOG_OFF;
		}
		if (jdkLogLevel == Level.SEVERE) {
			// The mapping is lossy. LOG_FATAL and LOG_ERROR become SEVERE and come back as
			// LOG_SEVERE, and LOG_DEBUG comes back as LOG_FINE.
			return LOG_SEVERE;
		} else if (jdkLogLevel == Level.WARNING) {
			return LOG_WARNING;
		} else if (jdkLogLevel == Level.CONFIG) {
			return LOG_CONFIG;
		} else if (jdkLogLevel == Level.INFO) {
			return LOG_INFO;
		} else if (jdkLogLevel == Level.FINE) {
			return LOG_FINE;
		} else if (jdkLogLevel == Level.FINER) {
			return LOG_FINER;
		} else if (jdkLogLevel == Level.FINEST) {
			return LOG_FINEST;
		} else {
			return LOG_ALL;
		}
	}

}

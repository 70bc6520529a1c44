package com.ibm.datatools.dwe.log.formatter;

import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;

/**
 * The Log4J text layouts of the DWE loggers: each record names its component and subcomponent;
 * the standalone server's records also carry its process id.
 */
public class Log4jLayouts {

	/** Date, level, component.subcomponent, thread, message. */
	public static Layout getRecordPattern(String comp, String subcomp) {
		return new PatternLayout("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p " + escape(comp) + "." + escape(subcomp)
				+ " [%t] %m%n");
	}

	/** As {@link #getRecordPattern} with the process id after the date. */
	public static Layout getStandalonePattern(String comp, String subcomp, String pid) {
		// The pid is placed as literal text, so it is escaped like the names.
		return new PatternLayout("%d{yyyy-MM-dd HH:mm:ss.SSS} " + escape(pid) + " %-5p " + escape(comp) + "."
				+ escape(subcomp) + " [%t] %m%n");
	}

	/** For the application server's console, which stamps the date itself. */
	public static Layout getWASRecordPattern(String comp, String subcomp) {
		// No %d here: the console adds its own time stamp.
		return new PatternLayout(escape(comp) + "." + escape(subcomp) + " %-5p %m%n");
	}

	/** Level and message only. */
	public static Layout getSimpleRecordPattern(String comp, String subcomp) {
		// comp and subcomp are not used.
		return new PatternLayout("%-5p %m%n");
	}

	private static String escape(String s) {
		// PatternLayout reads "%" as a conversion character, so it is doubled: "50%" becomes
		// "50%%" and prints as "50%". Null gives empty text.
		return s == null ? "" : s.replace("%", "%%");
	}
}

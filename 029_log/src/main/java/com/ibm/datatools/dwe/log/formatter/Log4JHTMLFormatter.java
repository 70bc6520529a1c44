package com.ibm.datatools.dwe.log.formatter;

import org.apache.log4j.HTMLLayout;

/**
 * The HTML layout of a DWE Log4J file: Log4J's HTML table, titled with the component and
 * subcomponent the log belongs to.
 */
public class Log4JHTMLFormatter extends HTMLLayout {

	public Log4JHTMLFormatter(String comp, String subcomp) {
		// E.g. comp "DWE" and subcomp "admin" give "DWE.admin log". A null subcomp leaves out the
		// dot.
		setTitle((comp == null ? "" : comp) + (subcomp == null ? "" : "." + subcomp) + " log");
		// No file and line columns in the table.
		setLocationInfo(false);
	}
}

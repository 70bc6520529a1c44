package com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration;

import java.util.regex.Pattern;

public final class UITemplateConstants
{
	// INLINE SCRIPTS
	// ==============================================================================================
	public static final String SCRIPT_PATTERN_MARKER = "$"; // Inline scripts are like: "$ANY_STRING$".
    /**
     * \Q ... \E quotes '$' literally, as SCRIPT_PATTERN does.
     */
    private static final String STR_PATTERN_Q = "\\Q"; // Quotes the following until \E. See regular expression API.
    private static final String STR_PATTERN_E = "\\E"; // Terminates previous \Q
	/**
	 * Matches a placeholder of letters and underscores only between two '$', e.g. "$SKIN$"; digits
	 * do not match.
	 */
	public static final Pattern SCRIPT_PATTERN = Pattern.compile("\\Q$\\E[A-Z_a-z]+\\Q$\\E");
	
	public static final String SCRIPT_PLACE_WEB_ROOT = "$WEB$"; // Resolved in Preferences. Example: http://host:port/servlet/
	public static final String SCRIPT_PLACE_SKIN = "$SKIN$";   // Resolved in Preferences. Example: corporate
	
	public static final String SCRIPT_PLACE_CGI = "$CGI$";		// Resolved in request parameters. Example: http://host:port/servlet/ATI.cgi
	public static final String SCRIPT_PLACE_FRAGMENT_URL  = "$FRAGMENT_URL$";    // Resolved by the stage runtime. 
	public static final String SCRIPT_PLACE_LANGUAGE  = "$LANGUAGE$";    // Resolved in user preferences. Example: en (from en-us) 

    public static final String DEFAULT_SKIN = "corporate";
    /**
     * Computed once, at class load, from the working directory of the process.
     */
    public static final String DEFAULT_WEB_ROOT = System.getProperty("user.dir") + "/../";
	
	// All templates are searched for starting here
	public static final String TEMPLATE_PATH = "webcontent/fragments/V5QueryService";
	public static final String QSAT_TEMPLATE_PATH = "webcontent/fragments/qsat";
}

/*
 * Holds the placeholder tags, default values and template directories used by the template-filling
 * code. Each tag is an upper-case word wrapped in the $ marker, such as $SKIN$, and SCRIPT_PATTERN
 * matches any such tag.
 */
package com.norbevia.xqebifw.adminconsole.fragmentproducer.ui.configuration;

import java.util.regex.Pattern;

/**
 * Template constants
 */
public final class UITemplateConstants
{
   public static final String  SCRIPT_PATTERN_MARKER = "$";
   private static final String STR_PATTERN_Q         = "\\" + "Q";
   private static final String STR_PATTERN_E         = "\\" + "E";

   /**
    * \Q and \E quote the marker so that $ matches literally rather than as an end anchor; the
    * pattern matches tags such as $WEB$ or $Fragment_url$ that are made only of letters and
    * underscores.
    */
   public static final Pattern SCRIPT_PATTERN        = Pattern.compile(STR_PATTERN_Q + SCRIPT_PATTERN_MARKER + STR_PATTERN_E + "[A-Z_a-z]+" + STR_PATTERN_Q + SCRIPT_PATTERN_MARKER
      + STR_PATTERN_E);

   /**
    * TAG of template to read web root path
    */
   public static final String  SCRIPT_PLACE_WEB_ROOT = SCRIPT_PATTERN_MARKER + "WEB" + SCRIPT_PATTERN_MARKER;
   /**
    * TAG of template to read skin path
    */
   public static final String  SCRIPT_PLACE_SKIN     = SCRIPT_PATTERN_MARKER + "SKIN" + SCRIPT_PATTERN_MARKER;
   public static final String  SCRIPT_PLACE_CGI      = SCRIPT_PATTERN_MARKER + "CGI" + SCRIPT_PATTERN_MARKER;
   public static final String  SCRIPT_PLACE_FRAGMENT_URL      = SCRIPT_PATTERN_MARKER + "FRAGMENT_URL" + SCRIPT_PATTERN_MARKER;
   public static final String  SCRIPT_PLACE_LANGUAGE = SCRIPT_PATTERN_MARKER + "LANGUAGE" + SCRIPT_PATTERN_MARKER;

   public static final String  DEFAULT_SKIN          = "corporate";
   /**
    * Fixed once at class load from the working directory; for example, /opt/app becomes
    * /opt/app/../.
    */
   public static final String  DEFAULT_WEB_ROOT      = System.getProperty("user.dir") + "/../";
   
   /**
    * Resource directory path
    */
   public static final String TEMPLATE_PATH = "webcontent/fragments/V5QueryService";
   public static final String QSAT_TEMPLATE_PATH = "webcontent/fragments/qsat";
}

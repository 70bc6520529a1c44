/*
 * Resolves message ids to localized text from the CubeMessageBundle resource bundle and formats it
 * with ICU MessageFormat; it also bracket-quotes MDX identifiers and renders elapsed times and
 * dates. getFormattedString calls getString, which uses the bundle for the given ULocale, or, when
 * the locale is null, a default bundle loaded on first use for the server locale. A missing
 * resource falls back to the English bundle and then to placeholder text. The server locale is
 * read from Common.getServerLocale once and cached, but forceServerLocale overrides it until
 * unforceServerLocale is called. All state is static, so every caller shares the caches and the
 * forced locale.
 */
package com.zalnenex.mdx;

import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.MessageFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.text.UTF16;
import com.ibm.icu.util.ULocale;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class CubeMessage
{
    /**
     * Severity levels rise from 1 (debug) to 6 (error), so a larger value means a more severe
     * message.
     */
    public static final int SEV_DEBUG = 1;
    public static final int SEV_VERBOSE = 2;
    public static final int SEV_PERFORMANCE = 3;
    public static final int SEV_INFO = 4;
    public static final int SEV_WARNING = 5;
    public static final int SEV_ERROR = 6;

    /**
     * Base name passed to every ResourceBundle.getBundle call in this class, including the English
     * fallback.
     */
    public static final String BUNDLE = "com.zalnenex.mdx.CubeMessageBundle";
    
    /**
     * Bundles for explicitly requested locales, keyed by ULocale; created on first use and only
     * read or written while holding the CubeMessage class lock.
     */
    private static HashMap mResourceBundles = null;
    /**
     * Bundle used whenever getString receives a null locale; loaded once and then reused even if
     * the server locale changes later.
     */
    private static ResourceBundle mDefaultResourceBundle = null;
    /**
     * Server locale cached from the first getServerLocale call that isn't overridden by a forced
     * locale.
     */
    private static ULocale mServerLocale = null;
    /**
     * When non-null, getServerLocale returns this value and ignores the cached server locale.
     */
    private static ULocale mForceServerLocale = null;

    /**
     * Joins the quoted parts with dots, e.g. {"Sales", "Q]1"} gives "[Sales].[Q]]1]"; an empty
     * array gives an empty string.
     */
    public static String QuoteIdentifier (String[] ident)
    {
    	StringBuffer sb = new StringBuffer(100);
    	QuoteIdentifier(ident, sb);
    	return sb.toString();
    }
    
    public static void QuoteIdentifier (String[] ident, StringBuffer sb)
    {
        // A dot goes only between parts, never after the last one.
        for (int idx = 0; idx < ident.length; idx++) 
        {
            QuoteIdentifier(ident[idx], sb);
            if (idx < ident.length - 1)
                sb.append('.');
        }        
    }
    
    /**
     * Quotes an identifier such that it can be correctly embedded in
     * an MDX query or expression. For example, if the argument is the name of
     * an external database column, this method returns a name which caused the
     * MDX query parser to use the identifier as a column name.
     */
    public static String QuoteIdentifier(String ident)
    {
        // The capacity leaves room for the two brackets; the buffer grows if any ']' has to be
        // doubled.
        int identlen = ident.length();
        StringBuffer sb = new StringBuffer(identlen + 2);
        QuoteIdentifier(ident, sb);
        return sb.toString();        
    }

    /**
     * Wraps the identifier in brackets and doubles each ']' inside it, e.g. "a]b" becomes
     * "[a]]b]"; an empty identifier becomes "[]".
     */
    public static void QuoteIdentifier(String ident, StringBuffer sb)
    {        
        sb.append('[');
        for (int idx = 0; idx < ident.length(); idx++)
        {
            char ch = ident.charAt(idx);
            // Doubling the closing bracket keeps it from ending the quoted identifier early.
            if (ch == ']') sb.append(']');
            sb.append(ch);
        }
        sb.append(']');
        
    }

    /**
     * A forced locale wins; otherwise Common.getServerLocale is consulted once and its result
     * cached for later calls.
     */
    public static ULocale getServerLocale ()
    {
    	if(mForceServerLocale!=null)
    		return mForceServerLocale;
    	
    	if (mServerLocale == null)
    	{
    		mServerLocale = Common.getServerLocale();
    	}
    	
    	return mServerLocale;
    }

    /**
     * Same as passing a null locale, which selects the default bundle for the server locale.
     */
    public static String getString (String msgId)
    {
    	return getString(msgId, null);
    }
    
    /**
     * Finds the bundle (default, cached per locale, or newly loaded) and looks up msgId; if either
     * step throws MissingResourceException, the English bundle is tried, and if that fails too, a
     * placeholder naming the id is returned.
     */
    public static String getString (String msgId, ULocale ulocale)
    {
        try {
        	ResourceBundle thisResourceBundle;
        	if (ulocale == null)
        	{
        		// If we're accessing the default bundle, create one if it doesn't exist
            	if (mDefaultResourceBundle == null)
            	{
            		// The first lookup with a null locale loads the bundle for getServerLocale, so
            		// any locale forced before that first call decides the default bundle.
            		mDefaultResourceBundle = 
            			ResourceBundle.getBundle(BUNDLE, getServerLocale().toLocale() );
            		
            		// Make sure we got a resource bundle back.
            		if (mDefaultResourceBundle == null)
            		{
            			// Falls back to the JVM's default ICU locale if the server-locale load
            			// produced no bundle.
            			mDefaultResourceBundle = 
                			ResourceBundle.getBundle(BUNDLE, ULocale.getDefault().toLocale() );
            		}
            	}
            	thisResourceBundle = mDefaultResourceBundle;
        	}
        	else synchronized (CubeMessage.class)
        	{
        		// If we're accessing a custom bundle, create the HashMap if it doesn't exist
        		if (mResourceBundles == null)
        		{
        			mResourceBundles = new HashMap();
        		}
        		
        		// Check if we've already loaded the resource bundle for this ulocale
        		thisResourceBundle = (ResourceBundle)mResourceBundles.get(ulocale);
        		
        		// If not, let's load it now.
        		if (thisResourceBundle == null)
        		{
        			// Loading and storing under the class lock makes later calls with an equal
        			// ULocale reuse this bundle instead of calling getBundle again.
        			thisResourceBundle = 
                			ResourceBundle.getBundle(BUNDLE, ulocale.toLocale() );
                	mResourceBundles.put(ulocale, thisResourceBundle);	
        		}
        	}
        	// A key absent from the chosen bundle throws MissingResourceException, which sends
        	// control to the English fallback below.
        	return thisResourceBundle.getString (msgId);
        }
        catch (MissingResourceException mre) 
        {
        	try
        	{
        		// Any exception here, including a missing key in the English bundle, falls through
        		// to the placeholder.
        		return ResourceBundle.getBundle(BUNDLE, Locale.ENGLISH).getString(msgId);
        	}
        	catch (Exception e)
        	{
        		// For msgId "X" this yields: Unknown string id "X".
        		return "Unknown string id \"" + msgId + "\"";
        	}
        }
        
    }

    /**
     * These convenience overloads pass a null locale (server-locale default bundle) and wrap
     * single arguments in an array.
     */
    public static String getFormattedString (String msgId)
    {
        return getFormattedString (null, msgId, null, null);
    }

    public static String getFormattedString (String msgId, Object[] args)
    {
        return getFormattedString (null, msgId, args, null);
    }

    public static String getFormattedString (String msgId, Object arg0)
    {
        return getFormattedString (null, msgId, new Object[] {arg0}, null);
    }

    public static String getFormattedString (String msgId,
                                             Object arg0, Object arg1)
    { 
        return getFormattedString (null, msgId, new Object[] {arg0, arg1}, null);
    }

    /**
     * Looks up the pattern with getString and fills its placeholders, e.g. "Cube {0} not found"
     * with {"Sales"} gives "Cube Sales not found". Any exception thrown during lookup or
     * formatting is turned into a diagnostic string instead of being rethrown.
     */
    public static String getFormattedString (ULocale ulocale, String msgId, Object[] args, Object obj)
    { 
    	String message;
        try 
        {
            
            message = getString(msgId, ulocale);
            
            // An unknown id still formats, because getString returns placeholder text rather than
            // throwing.
            return MessageFormat.format (message, args);
        } 
        catch (Exception e) 
        {
       		return formatUnknownMessage(e,msgId,args);
        }
    }
   
    /**
     * Builds a diagnostic text, e.g. exception message "bad", id "X" and args {"a", 1} give:
     * Unexpected internal error occurred: bad, a newline, then messageId "X". Arguments were {"a",
     * "1"}.
     */
    private static String formatUnknownMessage(Exception e, String msgId, Object[] args)
    {
    	StringBuffer sb = new StringBuffer("Unexpected internal error occurred: ");
        sb.append(e.getMessage());
        sb.append('\n');
			sb.append("messageId ");
			sb.append('\"');
			sb.append(msgId);
			sb.append('\"');
			sb.append('.');
			sb.append(' ');
			// Appends the literal text "Arguments were {" one character at a time.
			sb.append('A').append('r').append('g').append('u').append('m').append('e').append('n').append('t')
				.append('s').append(' ').append('w').append('e').append('r').append('e').append(' ').append('{');
        
        // Null args leave the braces empty, giving "{}".
        if (args != null)
        {
	        for (int idx = 0; idx < args.length; idx++)
	        {
	        	// Each argument after the first is preceded by ", ", and every argument is wrapped
	        	// in double quotes.
	        	if (idx != 0) sb.append(',').append(' ');
	            sb.append('"').append(args[idx]).append('"');
	        }
        }
        
        // Closes the argument list opened by the brace appended above.
        UTF16.append(sb, '}');
        
        return sb.toString();
    }
    
    // Format message be a certain time format.
    private static final MessageFormat mMessageFormat = new MessageFormat ("{0,number,0}:{1,number,00}:{2,number,00}.{3,number,000}");
    private static final String NumberPattern = "{0,number,0}:{1,number,00}:{2,number,00}.{3,number,000}";
    /**
     * Splits milliseconds into h:mm:ss.mmm and returns a new array with that text appended after
     * the caller's args; the args array itself is not modified. For 3723004 ms: ms=4,
     * seconds=3723%60=3, minutes=62%60=2, hours=1, giving "1:02:03.004".
     */
    public static Object[] getElapsedTimeArgs (long elapsedTime, Object[] args)
    {
        Object[] tmpArgs;
        int ms = (int)(elapsedTime % 1000);
        elapsedTime /= 1000;
        int seconds = (int)(elapsedTime % 60);
        elapsedTime /= 60;
        int minutes = (int)(elapsedTime % 60);
        elapsedTime /= 60;
        // Hours are not reduced modulo 24, so long runs show totals such as "30:00:00.000".
        long hours = elapsedTime;

        String time;
        
        // The shared formatter is not thread-safe, so access to it is synchronized.
        // Time is always appended as the last argument.
        synchronized(mMessageFormat){
        	time = mMessageFormat.format (new Object[] {new Long (hours),
                new Integer(minutes),
                new Integer(seconds),
                new Integer(ms)} );
        }
        // A null or empty args array yields a one-element array holding just the time.
        if (args == null || args.length == 0)
        {
            tmpArgs = new Object[1];
            tmpArgs[0] = time;
        }
        else
        {
            tmpArgs = new Object[args.length+1];
            System.arraycopy (args, 0, tmpArgs, 0, args.length);
            // The time always sits in the last slot, so message patterns refer to it as {n}, where
            // n is the number of caller args.
            tmpArgs[args.length] = time;
        }
       
        return tmpArgs;
    }
    
    /**
     * Uses SimpleDateFormat's default pattern and locale, not the server locale, unlike
     * dateToFormattedString.
     */
    public static String dateToString(Date d)
    {
        // A new formatter for each call means no formatter instance is shared between callers.
        SimpleDateFormat formatter = new SimpleDateFormat();
        String dateString = formatter.format(d);
        return dateString;
    }
    
    public static String dateToFormattedString(Date d)
    {
    	// Medium date style in the server locale, so a forced locale takes effect immediately
    	// here.
    	DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, getServerLocale());
		return df.format(d);
    }
    
    /**
     * Converts via Locale.toString, e.g. Locale.GERMANY becomes ULocale "de_DE". This changes
     * getServerLocale and date formatting, but not a default bundle that was already loaded.
     */
    public static void forceServerLocale(Locale locale)
    {
    	mForceServerLocale = new ULocale(locale.toString());
    }
    
    /**
     * After this, getServerLocale returns the cached or freshly queried value from Common again.
     */
    public static void unforceServerLocale()
    {
    	mForceServerLocale=  null;
    }

	/* ---------- common messages used in CMP ---------- */
    public static final String CMG_SQLEXCEPTION = "CMG_SQLEXCEPTION";
    
    /* ---------- CubeModel messages ---------- */
    public static final String CDM_DEFAULT_ALL_LEVEL_NAME =
        "CDM_DEFAULT_ALL_LEVEL_NAME";
    /**
     * Each message-id constant's value is its own name, used as the msgId key for getString and
     * getFormattedString.
     */
    public static final String CDM_DEFAULT_ALL_MEMBER_PREFIX =
        "CDM_DEFAULT_ALL_MEMBER_PREFIX";
    public static final String CDM_DEFAULT_RECURSIVE_LEVEL_PREFIX =
        "CDM_DEFAULT_RECURSIVE_LEVEL_PREFIX";
    public static final String CDM_DATAMEMBER_SUFFIX =
        "CDM_DATAMEMBER_SUFFIX";
    public static final String CDM_MEMBERCACHE_INTERNAL_ERROR =
        "CDM_MEMBERCACHE_INTERNAL_ERROR";

    /* ---------- CubeManagerProvider messages ----------*/
    public static final String CMP_NOSUCHCUBE =
        "CMP_NOSUCHCUBE";
    
    /* ---------- MDX Engine messages ----------*/
    public static final String ERR_NULL_FUNCTION_ARGUMENT =
        "ERR_NULL_FUNCTION_ARGUMENT";
    public static final String ERR_INVALID_FUNCTION_ARGUMENT =
        "ERR_INVALID_FUNCTION_ARGUMENT";
    public static final String ERR_PROPERTY_DOES_NOT_EXIST =
        "ERR_PROPERTY_DOES_NOT_EXIST";
    public static final String ERR_INFINITE_RECURSION =
        "ERR_INFINITE_RECURSION";
    public static final String ERR_NUMBER =
        "ERR_NUMBER";
    public static final String ERR_STRING =
        "ERR_STRING";
    public static final String ERR_NUMERIC_ARGUMENT =
        "ERR_NUMERIC_ARGUMENT";
    public static final String ERR_STRING_ARGUMENT =
        "ERR_STRING_ARGUMENT";    
    public static final String ERR_BOOLEAN_ARGUMENT =
        "ERR_BOOLEAN_ARGUMENT";    
    public static final String ERR_CELL_EXPRESSION_EVALUATION =
        "ERR_CELL_EXPRESSION_EVALUATION";
    public static final String ERR_AGGREGATE_FUNCTION_HAS_CALCULATED_MEASURE =
        "ERR_AGGREGATE_FUNCTION_HAS_CALCULATED_MEASURE";
    public static final String CDM_DEFAULT_MEMBER =
        "CDM_DEFAULT_MEMBER";
    public static final String CDM_CALCULATED_MEMBER =
        "CDM_CALCULATED_MEMBER";
    /**
     * Like the other ids, these resolve through the bundle and fall back to English or the
     * placeholder text when absent.
     */
    public static final String CUBE_DISABLED =
        "CUBE_DISABLED";
    public static final String CUBE_STOPPING =
        "CUBE_STOPPING";
    public static final String CUBE_STOPPED =
        "CUBE_STOPPED";
    public static final String CUBE_STARTING =
        "CUBE_STARTING";
    public static final String CUBE_RUNNING =
        "CUBE_RUNNING";
      
    /* ---------- cubeStatement messages ----------*/
    
    public static final String CMP_TYPECUBE =
        "CMP_TYPECUBE";
    public static final String CMP_TYPEDIMENSION =
        "CMP_TYPEDIMENSION";
    public static final String CMP_TYPEHIERARCHY =
        "CMP_TYPEHIERARCHY";
    public static final String CMP_TYPELEVEL =
        "CMP_TYPELEVEL";
    public static final String CMP_TYPEMEMBER =
        "CMP_TYPEMEMBER";
    public static final String CMP_TYPESET =
        "CMP_TYPESET";
    public static final String CMP_TYPETUPLE =
        "CMP_TYPETUPLE";
    public static final String CMP_TYPEINT =
        "CMP_TYPEINT";
    public static final String CMP_TYPEDOUBLE =
        "CMP_TYPEDOUBLE";
    public static final String CMP_TYPENUMERIC =
        "CMP_TYPENUMERIC";
    public static final String CMP_TYPEBOOLEAN =
        "CMP_TYPEBOOLEAN";
    public static final String CMP_TYPESTRING =
        "CMP_TYPESTRING";
    public static final String CMP_TYPEDATE =
        "CMP_TYPEDATE";
    public static final String CMP_TYPECELL =
        "CMP_TYPECELL";
    public static final String CMP_TYPECALCMEMBER =
        "CMP_TYPECALCMEMBER";
    public static final String CMP_TYPENAMEDSET =
        "CMP_TYPENAMEDSET";

    /*********************************************************
     * CubeViewBuilder Exception Errors
     *********************************************************/
    /* Login errors */
    public static final String CVB_CONNECTION_NOT_DEFINED =
        "CVB_CONNECTION_NOT_DEFINED";
    public static final String CVB_DATABASE_NOT_SUPPORTED =
        "CVB_DATABASE_NOT_SUPPORTED";
    public static final String CVB_DATABASE_NOT_CV_ENABLED =
        "CVB_DATABASE_NOT_CV_ENABLED";

    /* CV API Errors */
    public static final String CVB_CV_API_ERROR = "CVB_CV_API_ERROR";

    /* Cubeviews XML errors */
    public static final String CVB_XML_VERSION_NOT_SUPPORTED =
        "CVB_XML_VERSION_NOT_SUPPORTED";
    public static final String CVB_CV_CUBE_NOT_EXIST =
        "CVB_CV_CUBE_NOT_EXIST";

    /* Cube definition errors */
    public static final String CVB_CUBE_NOT_SUPPORTED_FACT_TABLE =
        "CVB_CUBE_NOT_SUPPORTED_FACT_TABLE";
    public static final String CVB_CUBE_NOT_SUPPORTED_NO_MEAS =
        "CVB_CUBE_NOT_SUPPORTED_NO_MEAS";
    public static final String CVB_CUBE_NOT_SUPPORTED_NO_DIM =
        "CVB_CUBE_NOT_SUPPORTED_NO_DIM";
    public static final String CVB_CUBE_NOT_SUPPORTED_NO_FACTTABLE =
        "CVB_CUBE_NOT_SUPPORTED_NO_FACTTABLE";
    public static final String CVB_CUBE_NOT_SUPPORTED =
        "CVB_CUBE_NOT_SUPPORTED";

    /* Measure definition errors */
    public static final String CVB_MEASURE_NOT_SUPPORTED_COMPLEX =
        "CVB_MEASURE_NOT_SUPPORTED_COMPLEX";
    public static final String CVB_MEASURE_NOT_SUPPORTED_OTHER =
        "CVB_MEASURE_NOT_SUPPORTED_OTHER";
    public static final String CVB_CANNOT_REMOVE_MEASURE =
        "CVB_CANNOT_REMOVE_MEASURE";

    /* Dimension definition errors */
    public static final String CVB_DIMENSION_NOT_SUPPORTED_OTHER =
        "CVB_DIMENSION_NOT_SUPPORTED_OTHER";
    public static final String CVB_CANNOT_REMOVE_DIMENSION =
        "CVB_CANNOT_REMOVE_DIMENSION";

    /* Join definition errors */
    public static final String CVB_JOIN_NOT_SUPPORTED_OTHER =
        "CVB_JOIN_NOT_SUPPORTED_OTHER";

    /* Miscellaneous errors */
    public static final String CVB_CANNOT_CONVERT =
        "CVB_CANNOT_CONVERT";
    public static final String CVB_MISC_EXCEPTION =
        "CVB_MISC_EXCEPTION";
    public static final String CVB_OTHER_ERROR =
        "CVB_OTHER_ERROR";
    
    /* Cubeviews XML errors that arise from internal errors */
    public static final String CVB_CUBE_VIEWS_XML_VERSION      =
     	   "CVB_CUBE_VIEWS_XML_VERSION";
    /**
     * These ids follow the same rule: the string value equals the constant name.
     */
    public static final String CVB_CUBE_NAME_NOT_DEFINED  			="CVB_CUBE_NAME_NOT_DEFINED";
    public static final String CVB_CUBEDEFINITION_NOT_DEFINED  		="CVB_CUBEDEFINITION_NOT_DEFINED";
    public static final String CVB_METADATA_XML_NOT_DEFINED   		="CVB_METADATA_XML_NOT_DEFINED";
    public static final String CVB_HIER_LEVEL_ATTR_NOT_DEFINED         = "CVB_HIER_LEVEL_ATTR_NOT_DEFINED";
    public static final String CVB_RECURSIVE_HIER_NOT_2LEVELS         = "CVB_RECURSIVE_HIER_NOT_2LEVELS";
    public static final String CVB_RECURSIVE_HIER_MULTIPLE_LEVEL_KEYS = "CVB_RECURSIVE_HIER_MULTIPLE_LEVEL_KEYS";
    
    // CubeModelDataConfiguration Errors
    public static final String CDC_MEASURE_TABLE_NOT_FACT_TABLE = "CDC_MEASURE_TABLE_NOT_FACT_TABLE";

    /* CVB Informational Messages */
    public static final String CVB_INFO_USE_BUS_NAME =
        "CVB_INFO_USE_BUS_NAME";
    public static final String CVB_INFO_MAPPED_CUBE_SUMMARY =
        "CVB_INFO_MAPPED_CUBE_SUMMARY";
    public static final String CVB_INFO_MISC_MAPPED =
        "CVB_INFO_MISC_MAPPED";
    public static final String CVB_INFO_EXPRESSION =
        "CVB_INFO_EXPRESSION";
	public static final String CVB_INFO_EXPR_VAR =
        "CVB_INFO_EXPR_VAR";
	public static final String CVB_INFO_OBJ_RENAME =
        "CVB_INFO_OBJ_RENAME";
    public static final String CVB_INFO_OTHER_MSG =
        "CVB_INFO_OTHER_MSG";
    public static final String CVB_CANNOT_REFRESH_LINKED_CUBE = "CVB_CANNOT_REFRESH_LINKED_CUBE";
    public static final String CVB_MAPPED_HIERARCHY_TYPE = "CVB_MAPPED_HIERARCHY_TYPE";
   
    /********************************************************************
     * Cube Replication Tool messages
     ********************************************************************/
    
    public static final String REP_CUBE_NOT_DEPLOYED =
    	"REP_CUBE_NOT_DEPLOYED";
	
    /**
     * The replication ids are plain bundle keys as well; callers format them with
     * getFormattedString.
     */
    public static final String REP_CUBESERVER_NOT_FOUND =
    	"REP_CUBESERVER_NOT_FOUND";
    
    public static final String REP_RELDATASOURCE_NOT_FOUND =
    	"REP_RELDATASOURCE_NOT_FOUND";
    
    public static final String REP_CUBESERVER_ALREADY_EXISTS =
    	"REP_CUBESERVER_ALREADY_EXISTS";
    
    public static final String REP_RELDATASOURCE_ALREADY_EXISTS =
    	"REP_RELDATASOURCE_ALREADY_EXISTS";
    
    public static final String REP_CUBE_ALREADY_EXISTS =
    	"REP_CUBE_ALREADY_EXISTS";
}

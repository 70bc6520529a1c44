package com.ibm.jndisp.message;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The MessageHandler pulls the messages from the appropriate NLS resource bundle
 * for a particular locale.
 */
public class JNDIMessageHandler
{

    // Base name of the message resource bundle.
    private static final String BUNDLE = "com.ibm.jndisp.message.JNDIMessageBundle"; 

    private ResourceBundle bundle;
    private Locale locale;

    // STRING_FOR_NULL: It is the string used for displaying null arguments in
    // the messages.

    private static final String STRING_FOR_NULL = "null";
    
    /**
     * One MessageFormat is shared by every handler, so applyPattern and format must run together
     * under its lock.
     */
    private static final MessageFormat formatter = new MessageFormat("");

    /**
     * Bundles are cached to optimize the case where we need to access multiple messages.
     */
    private static Hashtable<String,Hashtable<Locale,ResourceBundle>> bundles = new Hashtable<String,Hashtable<Locale,ResourceBundle>>();
    

    /**
     * These are the verbosity levels
     */
    public static final int INTERNAL              = 0;
    /**
     * Levels rise with severity, from INTERNAL 0 to ASSERTION 8.
     */
    public static final int DEBUG                 = 1;
    public static final int VERBOSE               = 2;
    public static final int INFO                  = 3;
    public static final int SYSTEM                = 4;
    public static final int WARNING               = 5;
    public static final int ERROR                 = 6;
    public static final int FATAL                 = 7;
    public static final int ASSERTION             = 8;
    
    /** 
     *  Message ids for all the JNDI messages.  The key looked up in the message
     *  bundle is the decimal string of the id.
     */

//Info messages
    public static final int JDBC_CONNECTED_SIMPLE           = 158;
    public static final int JDBC_CONNECTED                  = 159;
    public static final int ISOLATION_LEVEL_SET             = 161;
    public static final int DEFAULT_ISOLATION_LEVEL         = 162;
    public static final int SQL_QUERY                       = 163;
    public static final int SQL_PARAMETER                   = 164;
    public static final int SQL_WARNING                     = 165;
    public static final int SQL_RECORDS_EFFECTED            = 166;
    public static final int SQL_TIME                        = 190;
    public static final int JDBC_DRIVER_VERSION             = 191;

// Context Exceptions
    public static final int NO_RECORD_EFFECTED            = -900;
    public static final int MORE_THAN_ONE_RECORD          = -901;
    public static final int RENAME_ONLY_IN_SAME_CONTEXT   = -902;
    public static final int NOT_IMPLEMENTED               = -903;
    public static final int INVALID_TYPE                  = -905;
    public static final int CANNOT_UNBIND_CONTEXT         = -906;
    public static final int EMPTY_CONTEXT                 = -907;
    public static final int UNEXPECTED_NULL               = -909;
    public static final int NO_DRIVER                     = -910;
    public static final int NO_URL                        = -911;
    public static final int INVALID_ISOLATION_LEVEL       = -913;

// FileSystem and Database Exceptions
    public static final int NO_REPOSITORY_PROPERTIES          = -916;
    public static final int SQL_FILE_NOT_FOUND                = -917;
    public static final int NULL_SQL_MAP                      = -918;
    public static final int SQL_IS_NULL                       = -919;
    public static final int MISSING_TABLES                    = -920; // used with no tables
    public static final int COLUMN_MISSING                    = -921; // used with missing columns
    public static final int NO_TRANSACTION_SUPPORT            = -923;
    public static final int COULD_NOT_SET_TRANSACTION_LEVEL   = -925;
    public static final int COULD_NOT_FIND_VALID_ISOLATION_LEVEL = -926;
    public static final int SQL_ERROR                         = -927;
    public static final int INVALID_SQL                       = -928;

    public static final int JDBC_CLASS_NOT_FOUND          = -930;

// Initialization
    public static final int PROVIDER_URL_MISSING            = -939;
    public static final int COULD_NOT_LOAD_PROVIDER         = -940;
    public static final int NULL_CONNECTION                 = -941;

// File system provider
    public static final int FS_REPOSITORY_ERROR             = -942;
    public static final int NO_FS_URL                       = -943;
    public static final int FS_REPOSITORY_ROOT_MISSING      = -944;
    public static final int FS_REPOSITORY_ROOT_NOT_DIRECTORY= -945;
    public static final int FS_REPOSITORY_ROOT_NOT_READABLE = -946;
    public static final int FS_REPOSITORY_ROOT_NOT_WRITABLE = -947;
    public static final int FS_REPOSITORY_READ_ERROR        = -948;
    public static final int FS_REPOSITORY_WRITE_ERROR       = -949;
    public static final int FS_REPOSITORY_UNBIND_FAILED     = -950;
    public static final int FS_REPOSITORY_RENAME_FAILED     = -951;
    public static final int FS_REPOSITORY_DESTROY_CONTEXT_FAILED= -952;
    public static final int FS_REPOSITORY_CREATE_CONTEXT_FAILED= -953;
    public static final int FS_REPOSITORY_CREATE_CONTEXT_FAILED_SIZE= -955;
    public static final int FS_REPOSITORY_WRITE_ERROR_SIZE=  -956;
    public static final int FS_REPOSITORY_UNBIND_FAILED_READ_ONLY=  -957;
    public static final int MALFORMED_FS_URL                = -958;
    public static final int FS_REPOSITORY_INTERNAL_ERROR    = -959;
    public static final int KEY_TOO_LARGE                   = -963;
    public static final int CANNOT_REMOVE_ENCODING          = -964;
    public static final int INVALID_ENCODING                = -965;

// Context provider
    public static final int DBCONTEXT_COULD_NOT_INIT        = -967;
    public static final int FSCONTEXT_COULD_NOT_INIT        = -968;
    public static final int CONTEXT_NOT_EMPTY               = -969;
    public static final int CONTEXT_NOT_VALID               = -970;
    public static final int CONTEXT_TOO_MANY_OBJECTS        = -971;
    // Bind is called when an object by that name already exists.
    public static final int CONTEXT_NAME_ALREADY_BOUND      = -975;
    // An object to update was not found.
    public static final int CONTEXT_NAME_NOT_FOUND          = -976;

// Repository errors
    
    public static final int DB_REPOSITORY_ERROR             = -977;

    public static final int VARCHAR_COLUMN                  = -979;
    public static final int NVARCHAR_COLUMN                 = -980;
    public static final int UNKNOWN_COLUMN                  = -981;

//-------------- Connection Pool Mgr error codes

    public static final int CONNECTION_POOL_MISSING_CLINETINFO= -982;

//------------ String Splitter
    public static final int STRING_SPLITTER_SPACES = -983;
    public static final int STRING_SPLITTER_TOO_BIG = -984;
    
    /**
     * MessageHandler constructor.
     *  This physical constructor doesn't do much.
     *  The actual get, for your strings, is done on the getString() method.
     */

    public JNDIMessageHandler( Locale locale)
    {
        this.locale = locale;
        // The bundle is looked up once per handler, so a missing bundle fails here with
        // MissingResourceException rather than on each get.
        bundle = getResourceBundle(locale);
    }
    
    /**
     * Return the locale for this MessageHandler
     */
    public Locale getLocale()
    {
        return locale;
    }


	/**
	 * Get the requested message from the bundle without substitutions
	 */
	public String get(int id)
	{
		return getMessage(id);
	}

    /**
     * Get the requested message from the bundle with argument substitution.
     */
    public String get( int id, Object[] arguments)
    {
		return getMessage(id, arguments);
    }
    
    
	/**
	 * Get the resource bundle for the specified locale.
	 * Bundles are stored in a Hashtable based on the bundle base name (regardless of locale)
	 * and then by locale.
	 * @param locale Locale object for which to retrieve localized messages.
	 */
	private ResourceBundle getResourceBundle(Locale locale)  throws MissingResourceException
	{
	    // First check to see if we have a table of locales for this bundle
	    Hashtable<Locale,ResourceBundle> locales = bundles.get(BUNDLE);
	    // The cache is keyed first by base name, which is always BUNDLE, and then by locale; the
	    // checks and puts are not atomic as a group, so two threads may load the same bundle and
	    // the last put wins.
	    ResourceBundle bundle;
	    // Did we find a table.. check for the locale
	    if (locales != null && (bundle = locales.get(locale)) != null)
		return bundle;
	    // Locale for this bundle was not found or we didn't find a locale table for bundles.  Go get the bundle and store it away
	    ResourceBundle bundle1 = ResourceBundle.getBundle(BUNDLE,locale);
	    // If we didn't find a locale table for this bundle create one
	    if (locales == null)
	    {
		locales = new Hashtable<Locale,ResourceBundle>();
		bundles.put(BUNDLE,locales);
	    }
	    locales.put(locale, bundle1);
	    // Now this locale is in the cache
	    return bundle1;

	}
    
    private String getMessage(int handlerId)
    {
        String id = Integer.toString(handlerId);
        return getString(id);
    }

    private String getMessage(int handlerId, Object[] args)
    {
        String id = Integer.toString(handlerId);
        return getString(id, args);
    }
    

    /**
     * Returns the bundle string for the key, or a placeholder text if it is missing.
     */

    private String getString(String key)
    {
        try
        {
            // Any lookup failure, including a missing key, is turned into placeholder text instead
            // of an exception.
            return bundle.getString(key);
        }
        catch(Exception e)
        {
            return "< Cannot find message for key : " + key + " >";
        }
    }

    /**
     * Replaces the place holders in the bundle string with the values found in replacementArgs.
     */
    private String getString(String key, Object[] replacementArgs)
    {
        StringBuffer buffer = new StringBuffer();

        // If any of the arguments are null, convert them to "null" strings.
        // This is to circumvent the problem of IllegalArgumentException
        // thrown by the MessageFormat class when encountering a null
        // argument.

        if (replacementArgs != null)
	{
            // Null entries are replaced in the caller's array itself, not in a copy.
            for (int i = 0; i < replacementArgs.length; i++)
	    {
                if (replacementArgs[i] == null)
                replacementArgs[i] = STRING_FOR_NULL;
            }  // for i
	}

        try
        {
	    // With null or empty args the bundle text is returned raw, so MessageFormat quoting such
	    // as '' is not processed.
	    String message = getString(key);     // First get string with no replacements
            // If there were no args to replace return the string as found
            if (replacementArgs == null || replacementArgs.length == 0)
                return message;
	    // the shared formatter is not thread safe
	    synchronized (formatter)
	    {
		formatter.applyPattern(message);  // there were args to substitute to format them in
		formatter.format(replacementArgs, buffer, null); //replace each of the place holders in the string with an arg
                
	    }

        }
        catch (IllegalArgumentException iae)
	{
            // Ignore -- whatever was formatted so far is returned
        }
        catch (Exception e)
        {
            // Ignore -- whatever was formatted so far is returned
        }

        // If formatting fails, this is whatever was written before the failure, which may be an
        // empty string.
        return buffer.toString();
    }
    

}

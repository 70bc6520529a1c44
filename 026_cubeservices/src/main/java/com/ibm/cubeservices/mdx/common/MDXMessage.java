/*
 * Turns message ids into localized text from one resource bundle, fills them with MessageFormat
 * arguments, and builds bracketed MDX identifiers. getFormattedString looks up the pattern through
 * getString and, if lookup or formatting throws, returns a diagnostic text from
 * formatUnknownMessage instead. getElapsedTimeString renders a millisecond count as
 * hours:minutes:seconds.millis, appends it as the last argument, and passes everything to
 * getFormattedString in the default locale. Bundles are cached in static fields: the
 * default-locale bundle is loaded on first use, and the others are kept per Locale in a map
 * guarded by the class lock.
 */
package com.ibm.cubeservices.mdx.common;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Keep track of MDX messages, including localization.
 */

public class MDXMessage {
  // Message severities
  public static final  int SEV_DEBUG       = 1;
  public static final  int SEV_VERBOSE     = 2;
  public static final  int SEV_PERFORMANCE = 3;
  public static final  int SEV_INFO        = 4;
  public static final  int SEV_WARNING     = 5;
  public static final  int SEV_ERROR       = 6;
  // Other constants
  public static final  String BUNDLE = "com.ibm.cubeservices.mdx.common.MDXMessageBundle";

	/**
	 * Maps each Locale to its loaded bundle; it is created lazily and only read or written inside
	 * synchronized(MDXMessage.class).
	 */
	private static HashMap mResourceBundles   = null; 
  /**
   * Loaded only while null, so it keeps the locale that was the default at the first lookup, even
   * if Locale.getDefault() changes later.
   */
  private static ResourceBundle mDefaultResourceBundle = null; 
  
  //- Messages ----//
  public static final String MDX_UNKNOWN_ERROR                = "MDX_UNKNOWN_ERROR";
	// MDX API messages
  public static final String MDXAPI_NOT_CUBING_ENGINE_DATASOURCE = "MDXAPI_NOT_CUBING_ENGINE_DATASOURCE";
  /**
   * Each id's value equals its name and is the key getString looks up in the bundle.
   */
  public static final String MDXAPI_UNKNOWN_ERROR     	        = "MDXAPI_UNKNOWN_ERROR";
  public static final String MDXAPI_INTERNAL_ERROR     	      = "MDXAPI_INTERNAL_ERROR";
  public static final String MDXAPI_SERVER_ERROR     	        = "MDXAPI_SERVER_ERROR";
  public static final String MDXAPI_CANT_GET_DATASOURCES      = "MDXAPI_CANT_GET_DATASOURCES";
  public static final String MDXAPI_NOT_A_CALULATED_MEMBER    = "MDXAPI_NOT_A_CALULATED_MEMBER";
  public static final String MDXAPI_STALE_CUBE_HANDLE         = "MDXAPI_STALE_CUBE_HANDLE";
  public static final String MDXAPI_NO_SUCH_CUBE_METADATA_OBJECT = "MDXAPI_NO_SUCH_CUBE_METADATA_OBJECT";
  public static final String MDXAPI_CLOSED_CONNECTION         = "MDXAPI_CLOSED_CONNECTION";
  public static final String MDXAPI_CLOSED_RESULTSET          = "MDXAPI_CLOSED_RESULTSET";
  public static final String MDXAPI_CLOSED_STATEMENT          = "MDXAPI_CLOSED_STATEMENT";
  public static final String MDXAPI_INVALID_LOCATION_OR_ORDINAL = "MDXAPI_INVALID_LOCATION_OR_ORDINAL";
  public static final String MDXAPI_INVALID_METADATA_OBJECT_NAME = "MDXAPI_INVALID_METADATA_OBJECT_NAME";
  public static final String MDXAPI_STMT_RESULTSET_OPEN       = "MDXAPI_STMT_RESULTSET_OPEN";
  public static final String MDXAPI_END_OF_ROWS_FOR_DRILLTHROUGH_RESULTSET = "MDXAPI_END_OF_ROWS_FOR_DRILLTHROUGH_RESULTSET";
  public static final String MDXAPI_CUBE_NOT_RUNNING          = "MDXAPI_CUBE_NOT_RUNNING";
  public static final String MDXAPI_AUTH_ERROR                = "MDXAPI_AUTH_ERROR";
  public static final String MDXAPI_AUTH_NO_CUBES             = "MDXAPI_AUTH_NO_CUBES";
  public static final String MDXAPI_AUTH_NO_USER              = "MDXAPI_AUTH_NO_USER";
  // XML/A Interface messages
  public static final String MDXXMLA_DUPLICATE_RESTRICTION    = "MDXXMLA_DUPLICATE_RESTRICTION";
  public static final String MDXXMLA_INVALID_RESTRICTION      = "MDXXMLA_INVALID_RESTRICTION";
  public static final String MDXXMLA_INVALID_REQUEST_TYPE     = "MDXXMLA_INVALID_REQUEST_TYPE";
  public static final String MDXXMLA_INVALID_PROPERTY         = "MDXXMLA_INVALID_PROPERTY";
  public static final String MDXXMLA_INVALID_PROPERTY_VALUE   = "MDXXMLA_INVALID_PROPERTY_VALUE";
  public static final String MDXXMLA_DUPLICATE_PROPERTY       = "MDXXMLA_DUPLICATE_PROPERTY";
  public static final String MDXXMLA_SESSION_HEADER_NOT_FOUND = "MDXXMLA_SESSION_HEADER_NOT_FOUND";
  public static final String MDXXMLA_INVALID_SESSION_HEADER   = "MDXXMLA_INVALID_SESSION_HEADER";
  public static final String MDXXMLA_MORE_THAN_ONE_SESSION_HEADER = "MDXXMLA_MORE_THAN_ONE_SESSION_HEADER";
  public static final String MDXXMLA_PARSE_ERROR              = "MDXXMLA_PARSE_ERROR";
  
  //--- end of Messages ----//

  // Quotes an arbitrary string, for instance, the name of a hierarchy
  public static String QuoteIdentifier (String[] ident)
  {
    StringBuffer sb = new StringBuffer(100);
    QuoteIdentifier(ident, sb);
    return sb.toString();
  }
  public static void QuoteIdentifier (String[] ident, StringBuffer sb)
  {
    // Parts are bracketed and joined by dots, so {"Sales","Time"} becomes [Sales].[Time]; an empty
    // array appends nothing.
    for (int idx=0;idx < ident.length ;idx++) {
      QuoteIdentifier(ident[idx], sb);
      if ( idx < ident.length - 1 ) {
        sb.append('.');
      }
    }
  }

  // Quotes a single-part identifier
  public static String QuoteIdentifier (String ident)
  {
    // A null ident throws NullPointerException here, before anything is appended.
    int identlen= ident.length();
    // Bracketed string length is 2 greater than the string
    StringBuffer sb = new StringBuffer (identlen + 2);
    QuoteIdentifier( ident, sb );
    return sb.toString();
  }
  // Puts a bracketed identifier into the specified buffer
  public static void QuoteIdentifier (String ident, StringBuffer sb)
  {
    sb.append('[');
    for (int idx=0; idx < ident.length(); idx++) {
      char ch= ident.charAt(idx);
      // Doubling keeps the closing bracket unambiguous: "a]b" becomes "[a]]b]".
      if (ch == ']') {
        sb.append(']'); // escape ']' with ']]'
      }
      sb.append(ch);
    }
    sb.append(']');
  }
  /**
    * Returns a string in the default locale's resource bundle.
    * 
    * @param    string id
    * @return   string value; if string id is invalid, "Unknown string id nnnn" is returned
    */
  public static String getString (String msgId)
  {
    return getString( msgId, null );
  }
  public static String getString (String msgId, Locale locale)
  {
    try {
      ResourceBundle thisResourceBundle = null;
      if ( locale == null ) {
        if ( mDefaultResourceBundle == null ) {
          mDefaultResourceBundle = ResourceBundle.getBundle( MDXMessage.BUNDLE, Locale.getDefault() );
        }
        thisResourceBundle = mDefaultResourceBundle;
      } else synchronized ( MDXMessage.class ) {
        if ( mResourceBundles == null ) {
          mResourceBundles = new HashMap();
        }
        thisResourceBundle = (ResourceBundle)mResourceBundles.get( locale );
        if ( thisResourceBundle == null ) {
          thisResourceBundle = ResourceBundle.getBundle( MDXMessage.BUNDLE, locale ); 
          mResourceBundles.put( locale, thisResourceBundle );
        }
      }
      // A missing key, or a bundle that getBundle cannot find, throws MissingResourceException, so
      // both cases return the "Unknown string id" text below.
      return thisResourceBundle.getString( msgId );
    } catch (MissingResourceException mre) {
      return "Unknown string id \"" + msgId + "\"";
    }
  }
  
  public static String getFormattedString(Locale locale, String msgId, Object[] args)
  {
    try {
		  // A null args is replaced with an empty array, so both the format call and the
		  // diagnostic get an array.
		  if (args == null) {
			  args = new Object[0];
		  }
      String message = MDXMessage.getString(msgId, locale);
		  // The pattern uses MessageFormat syntax, so {0} is filled from args[0]; the "Unknown
		  // string id" text is formatted the same way.
		  return MessageFormat.format(message, args);
    } catch (Exception e){
      // Any exception, such as a malformed pattern, becomes a readable string instead of
      // propagating to the caller.
      return formatUnknownMessage(e, msgId, args); 
    }
  }
  
  private static String formatUnknownMessage(Exception e, String msgId, Object[] args)
  {
  	StringBuffer sb = new StringBuffer("Unexpected internal error occurred: ");
  	// '\r' separates the exception text from the id and arguments.
  	sb.append(e.getMessage()).append('\r');
  	sb.append("messageId \"").append(msgId).append("\". Arguments were {");
  	if (args != null) {
  	  for (int idx = 0; idx < args.length; idx++) {
	      if (idx != 0) {
		      sb.append(", ");
	      }
	    // Each argument is quoted by its toString value, so {1, "x"} gives {"1", "x"}.
	    sb.append('"').append(args[idx]).append('"');
	    }
	  }
  	sb.append('}');
  	return sb.toString();
  }

  // String pattern to use for elapsed time
  private static final String NumberPattern ="{0,number,0}:{1,number,00}:{2,number,00}.{3,number,000}";
  private static final MessageFormat mMessageFormat = new MessageFormat(NumberPattern);
  
  public static String getElapsedTimeString(String msgId, long elapsedTime, Object[] args)
  {
    // Create String representation of elapsed time
    int ms      = (int)(elapsedTime % 1000);
    // elapsedTime is divided in place at each step; for 3723456 ms, ms=456, then 3723 s gives
    // seconds=3, then 62 min gives minutes=2 and hours=1, producing "1:02:03.456".
    int seconds = (int)((elapsedTime = elapsedTime / 1000) % 60);
    int minutes = (int)((elapsedTime = elapsedTime / 60) % 60);
    long hours  = elapsedTime / 60;

    // Dreaded MessageFormat.format() is not thread-safe, so we MUST synchronize it.
    String time;
    // The formatter is a single static instance shared by all callers, so every use locks on it.
    synchronized (mMessageFormat) {
      time = mMessageFormat.format( new Object[]
        { new Long(hours), new Integer(minutes), new Integer(seconds), new Integer(ms) } );
    }
    // Add String representation to args
    Object[] tmpArgs;
    // The time is always the last argument, at index args.length, so a message without arguments
    // refers to it as {0}.
    if (args == null || args.length == 0) {
      tmpArgs = new Object[] { time };
    } else {
      tmpArgs = new Object[args.length + 1];
      // The arguments are copied into a new array, so the caller's array is not changed.
      System.arraycopy( args, 0, tmpArgs, 0, args.length );
      tmpArgs[args.length] = time;
    }
    // Get string
    return MDXMessage.getFormattedString( Locale.getDefault(), msgId, tmpArgs);
  }
  
  public static String dateToString(Date d){

	// Uses the default pattern and locale, with a new formatter created on each call.
	SimpleDateFormat formatter = new SimpleDateFormat();

	String dateString = formatter.format(d);

	return dateString;
}
}

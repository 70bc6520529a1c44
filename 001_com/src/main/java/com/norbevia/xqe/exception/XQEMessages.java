package com.norbevia.xqe.exception;

import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.EmptyStackException;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers that turn message keys into localized text, split a formatted message into its
 * code and body, and decide whether an exception counts as internal.
 */
public final class XQEMessages {

    /**
     * Not instantiable; every member is static.
     */
    private XQEMessages() {
    }

    /**
     * Localize and return the XQE product message represented by an IMessageKey. Any replacement
     * parameters in the message are formatted with the supplied arguments.
     * 
     * @param key The localizable product message key
     * @param locale The character language support
     * @return Localized message
     */    	
	public static String getMessage(IMessageKey.Param0 key, Locale locale) {
		if (key == null)
			return null;
		
		// An empty array is not null, so these messages still go through MessageFormat and its
		// quoting rules apply (a literal single quote must be doubled).
		return getMessageImpl(key, locale, new Object[] {});
    }
	
    /**
     * Localize and return the XQE product message represented by an IMessageKey. Any replacement
     * parameters in the message are formatted with the supplied arguments.
     * 
     * @param key The localizable product message key
     * @param locale The character language support
     * @param arg1 replacement text for parameter 1
     * @return Localized message
     */    
	public static String getMessage(IMessageKey.Param1 key, Locale locale, String arg1) {
		if (key == null)
			return null;
		
		return getMessageImpl(key, locale, new Object[] { arg1 } );
    }
	
	/**
     * Localize and return the XQE product message represented by an IMessageKey. Any replacement
     * parameters in the message are formatted with the supplied arguments.
     * 
     * @param key The localizable product message key
     * @param locale The character language support
     * @param arg1 replacement text for parameter 1
     * @param arg2 replacement text for parameter 2
     * @return Localized message
     */ 
	public static String getMessage(IMessageKey.Param2 key, Locale locale, String arg1, String arg2) {
		if (key == null)
			return null;
		
		return getMessageImpl(key, locale, new Object[] { arg1, arg2 } );
    }
	
	/**
     * Localize and return the XQE product message represented by an IMessageKey. Any replacement
     * parameters in the message are formatted with the supplied arguments.
     * 
     * @param key The localizable product message key
     * @param locale The character language support
     * @param arg1 replacement text for parameter 1
     * @param arg2 replacement text for parameter 2
     * @param arg3 replacement text for parameter 3
     * @return Localized message
     */ 
	public static String getMessage(IMessageKey.Param3 key, Locale locale, String arg1, 
			String arg2, String arg3) {
		if (key == null)
			return null;
		
		return getMessageImpl(key, locale, new Object[] { arg1, arg2, arg3 } );
    }
	
	/**
     * Localize and return the XQE product message represented by an IMessageKey. Any replacement
     * parameters in the message are formatted with the supplied arguments.
     * 
     * @param key The localizable product message key
     * @param locale The character language support
     * @param arg1 replacement text for parameter 1
     * @param arg2 replacement text for parameter 2
     * @param arg3 replacement text for parameter 3
     * @param arg4 replacement text for parameter 4
     * @return Localized message
     */	
	public static String getMessage(IMessageKey.Param4 key, Locale locale, String arg1, 
			String arg2, String arg3, String arg4) {
		if (key == null)
			return null;
		
		return getMessageImpl(key, locale, new Object[] { arg1, arg2, arg3, arg4 } );
    }

	/**
     * Localize and return the XQE product message represented by an IMessageKey. Any replacement
     * parameters in the message are formatted with the supplied arguments.
     * 
     * @param key The localizable product message key
     * @param locale The character language support
     * @param arg1 replacement text for parameter 1
     * @param arg2 replacement text for parameter 2
     * @param arg3 replacement text for parameter 3
     * @param arg4 replacement text for parameter 4
     * @param arg5 replacement text for parameter 5
     * @return Localized message
     */	
	public static String getMessage(IMessageKey.Param5 key, Locale locale, String arg1, 
			String arg2, String arg3, String arg4, String arg5) {
		if (key == null)
			return null;
		
		return getMessageImpl(key, locale, new Object[] { arg1, arg2, arg3, arg4, arg5 } );
    }

	/**
	 * The same for a key of any arity with its replacement arguments in an array (formatted with
	 * String.valueOf by MessageFormat).
	 */
	public static String getMessage(IMessageKey key, Locale locale, Object[] arguments) {
		return getMessageImpl(key, locale, arguments);
	}

	/**
	 * Shared by the typed overloads. The key subtype fixes the argument count at call sites; this
	 * method does not check that the count matches.
	 */
	static String getMessageImpl(IMessageKey key, Locale locale, Object[] arguments) {
		
		if (key == null) {
            return null;
		}
		
		final String strKey;
		{
			String temp = key.toString();
			// The bundle key is prefix + "_" + key text when the prefix is non-empty. For example,
			// prefix "GEN" and key "Foo" give "GEN_Foo". Otherwise the key text is used alone.
			if (key.getBundleKeyPrefix() != null && key.getBundleKeyPrefix().length() > 0) {
				strKey = key.getBundleKeyPrefix() + "_" + temp;
			} else {
				strKey = temp;
			}
		}
		
		// If the locale is null set the locale to the current system locale
		Locale loc = locale;
        if (loc == null) {
            loc = Locale.getDefault();
        }
		
		String localizedMessage;
		try {			
			// Gets all ResourceBundle of the given fileName for the current Locale
			ResourceBundle bundle = ResourceBundle.getBundle(key.getBundleFileName(), loc);

			// Get the message which is associated with the given key
			localizedMessage = bundle.getString( strKey );
		} catch (MissingResourceException m) {			
			// Get the message in English instead
			try {
				// Retried with English whenever the first lookup fails, whether the bundle file or
				// just the key is missing for that locale.
				ResourceBundle bundle = ResourceBundle.getBundle(key.getBundleFileName(), Locale.ENGLISH);
				localizedMessage = bundle.getString( strKey );
			} catch (MissingResourceException mre) {
				// If English fails too, the lookup exception's own text is returned instead of
				// throwing, so callers always get a string back.
				return mre.getMessage();
			}
		}
		
		// Avoid the overhead of MessageFormat if there are no args
		if (arguments == null) {
			return localizedMessage;
		}
		// Format the message with the given arguments
		return MessageFormat.format(localizedMessage, arguments);
	}
	
	/**
	 * 
	 * Provides access to the product locale.
	 * This is a safe function and will return just the system locale if there is no IExecutionEnvironment available.
	 * 
	 * @return the product locale this request is running in
	 */	
	public static Locale getCurrProductLocale() {
		
		// Used when no execution environment is bound to the current context.
		Locale locale = Locale.getDefault();
		IExecutionEnvironment execEnv = ExecutionEnvironmentContext.getExecutionEnvironment();
		if (execEnv != null) {
			locale = execEnv.getRequestEnvironment().getProductLocale();
        }
				
		return locale;
	}
	
	/**
	 * The code is the leading run of non-whitespace. A message that starts with whitespace gives
	 * no match. For example, "ABC-12 Bad input" gives "ABC-12".
	 */
	private static final Pattern ERROR_CODE_PAT = Pattern.compile("^([^\\s]+)");
	/**
	 * An optional leading code of uppercase letters or hyphens followed by digits; group 3 is
	 * everything after it. For example, "ABC-12 Bad input" gives the body " Bad input", keeping
	 * the leading space. Without DOTALL, '.' stops at line breaks, so a multi-line message does
	 * not match.
	 */
	private static final Pattern ERROR_MSG_PAT = Pattern.compile("^(([A-Z-]+[0-9]+)?)(.*)$");
	
	/**
	 * These group numbers are tied to the two patterns above and must change with them.
	 */
	private static final int CODE_GROUP = 1;
	private static final int MESSAGE_GROUP = 3;
	
	/**
	 * Given a message, return the expected error code. The error code is defined as a
	 * value terminated by a space or end of line and preceding any other text.
	 * An empty string is returned if no error code exists.
	 * @param msg to dissect
	 * @return the error code or empty string, never null
	 */
	public static String getErrorCode(final String msg) {
		// msg must not be null, since Pattern.matcher rejects null.
		final Matcher matcher = ERROR_CODE_PAT.matcher(msg);
		if (!matcher.find()) return "";
		return matcher.group(CODE_GROUP);
	}
	
	/**
	 * Given a message, return its body. The error message group is everything after the
	 * error code, in contrast to getMessage.
	 * @param msg to dissect
	 * @return the message body or empty string, never null
	 */
	public static String getErrorMessage(final String msg) {
		final Matcher matcher = ERROR_MSG_PAT.matcher(msg);
		// Also reached for any message that contains a line break, which then yields "".
		if (!matcher.matches()) return "";
		return matcher.group(MESSAGE_GROUP);
	}
	
	private static final String INTERNAL_SUFFIX = "_INTERNAL";
	/**
	 * Inspect the exception to determine if it is an internal exception or not.
	 * Inspect the exception stack for a message key ending in _INTERNAL, instanceof IInternalException
	 * or one of the listed standard Java exception classes.
	 * @param t
	 * @return true if one of the conditions above are found, false otherwise.
	 */
	public static boolean isInternalException(final Throwable t) {
		// Walks the cause chain until getCause returns null.
		for(Throwable ex = t; ex != null; ex = ex.getCause()) {
			if (ex instanceof IInternalException) return true;
			// This is an exact class match. A subclass of a listed class, for example a custom
			// RuntimeException, is not caught by this test.
			if (INT_EXCEPTION_SET.contains(ex.getClass())) return true;

			if (ex instanceof ILocalizable) {
				IMessageKey key = ((ILocalizable)ex).getMessageKey();
				// Matched on getName, not toString, of the key.
				if (key != null && key.getName().endsWith(INTERNAL_SUFFIX)) return true;
			}
		}
		return false;
	}
	
	// Standard Java exception classes treated as internal errors
	private static final Class<?>[] INTERNAL_EXCEPTIONS =
		{
			RuntimeException.class,
			Exception.class,
			Error.class,
			ArrayIndexOutOfBoundsException.class,
			AssertionError.class,
			ClassCastException.class,
			ClassNotFoundException.class,
			CloneNotSupportedException.class,
			ConcurrentModificationException.class,
			EmptyStackException.class,
			IllegalAccessException.class,
			IllegalArgumentException.class,
			IllegalMonitorStateException.class,
			IllegalStateException.class,
			IllegalThreadStateException.class,
			IndexOutOfBoundsException.class,
			InstantiationError.class,
			InstantiationException.class,
			InternalError.class,
			LinkageError.class,
			NoClassDefFoundError.class,
			NoSuchElementException.class,
			NoSuchFieldError.class,
			NoSuchFieldException.class,
			NoSuchMethodError.class,
			NoSuchMethodException.class,
			NullPointerException.class,
			OutOfMemoryError.class,
			StackOverflowError.class,
			StringIndexOutOfBoundsException.class,
			ThreadDeath.class,
			UnknownError.class,
			UnsatisfiedLinkError.class,
			UnsupportedOperationException.class
		};

	/**
	 * Must stay declared after INTERNAL_EXCEPTIONS. Static initializers run in order, so moving it
	 * above would build the set from a null array.
	 */
	private static final HashSet<Class<?>> INT_EXCEPTION_SET =
		new HashSet<Class<?>>(Arrays.asList(INTERNAL_EXCEPTIONS));
}

package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.exception;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

/**
 * <p>
 * <b>Use the AACRuntimeException to signal unusual problems</b>
 * </p>
 * This code is a standardized way to use exceptions and localized messages
 * comparable to the exception classes in the class xqe.util.
 * <p>
 * There is usually not a need to directly use this class or subclasses of it.
 * <p>
 * There is a set of static classes for the messages in
 * AACMessageKey.Param&lt;x&gt;, where &lt;x&gt; is the number of arguments.
 * These classes are used to identify the message. Declared as just a name
 * for example: AACMessageKey.Param2 GEN_SomeErrorMessage = new
 * AACMessageKey.Param2("GEN_SomeErrorMessage"); To get the message key you use
 * AACMessageKeys.GEN_SomeErrorMessage. This way compile-time errors result in
 * case of renaming or deleting messages.
 * <p>
 * These specific message classes use the same constructor of
 * AACRuntimeException. There are overloaded constructors with the first
 * argument being the specific message class and the next arguments their
 * parameters and after that there can be an argument of type Throwable.
 * 
 */
public class AACRuntimeException extends RuntimeException {

	// --------------------------------------------------------------------
	// Fields
	// --------------------------------------------------------------------

	/**
	 * Make Java compile happy
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Arguments for the messages. Used to substitute placeholders
	 */
	private Object[] arguments;

	/**
	 * The key to select the localized message for the code and locale
	 */
	private final AACMessageKey mMessageKey;

	// --------------------------------------------------------------------
	// Constructors
	// --------------------------------------------------------------------

	/**
	 * Constructor for exceptions without arguments using the internal error
	 * message
	 */
	public AACRuntimeException() {
		// With no key given, the internal-error key is used, so the localized message still has an
		// entry to look up.
		this((Throwable)null, new Object[]{}, AACMessageKeys.GEN_FoundInternalError);
	}

	/**
	 * Constructor for exceptions without name arguments and such no substitution
	 * of parameters
	 * 
	 * @param messageKey
	 *            Short name to identify the message
	 */
	public AACRuntimeException(AACMessageKey.Param0 messageKey) {
		// Each ParamN key type requires its exact number of parameters, which the compiler checks.
		this((Throwable)null, new Object[]{}, messageKey);
	}

	/**
	 * Constructor for exceptions without name arguments for substitution
	 * 
	 * @param messageKey
	 *            Short name to identify the message
	 * @param par1
	 *            Parameter 1
	 */
	public AACRuntimeException(AACMessageKey.Param1 messageKey, String par1) {
		this((Throwable)null, new Object[] { par1 }, messageKey);
	}

	/**
	 * Constructor for exceptions without name arguments for substitution
	 * 
	 * @param messageKey
	 *            Short name to identify the message
	 * @param par1
	 *            Parameter 1
	 * @param par2
	 *            Parameter 2
	 */
	public AACRuntimeException(AACMessageKey.Param2 messageKey, String par1, String par2) {
		this((Throwable)null, new Object[] { par1, par2 }, messageKey);
	}

	/**
	 * Constructor for exceptions without name arguments for substitution
	 * 
	 * @param messageKey
	 *            Short name to identify the message
	 * @param par1
	 *            Parameter 1
	 * @param par2
	 *            Parameter 2
	 * @param par3
	 *            Parameter 3
	 */
	public AACRuntimeException(AACMessageKey.Param3 messageKey, Object par1, Object par2,
			Object par3) {
		this((Throwable)null, new Object[] { par1, par2, par3 }, messageKey);
	}

	/**
	 * Constructor for exceptions without name arguments for substitution
	 * 
	 * @param messageKey
	 *            Short name to identify the message
	 * @param par1
	 *            Parameter 1
	 * @param par2
	 *            Parameter 2
	 * @param par3
	 *            Parameter 3
	 * @param par4
	 *            Parameter 4
	 */
	public AACRuntimeException(AACMessageKey.Param4 messageKey, Object par1, Object par2,
			Object par3, Object par4) {
		this((Throwable)null, new Object[] { par1, par2, par3, par4 }, messageKey);
	}

	/**
	 * Constructor for exceptions without name arguments for substitution
	 * 
	 * @param messageKey
	 *            Short name to identify the message
	 * @param par1
	 *            Parameter 1
	 * @param par2
	 *            Parameter 2
	 * @param par3
	 *            Parameter 3
	 * @param par4
	 *            Parameter 4
	 * @param par5
	 *            Parameter 5
	 */
	public AACRuntimeException(AACMessageKey.Param5 messageKey, Object par1, Object par2,
			Object par3, Object par4, Object par5) {
		this((Throwable)null, new Object[] { par1, par2, par3, par4, par5 }, messageKey);
	}

	/**
	 * Constructor for exceptions without name arguments for substitution
	 * 
	 * @param messageKey
	 *            Short name to identify the message
	 * @param par1
	 *            Parameter 1
	 * @param par2
	 *            Parameter 2
	 * @param par3
	 *            Parameter 3
	 * @param par4
	 *            Parameter 4
	 * @param par5
	 *            Parameter 5
	 * @param par6
	 *            Parameter 6
	 */
	public AACRuntimeException(AACMessageKey.Param6 messageKey, Object par1, Object par2,
			Object par3, Object par4, Object par5, Object par6) {
		this((Throwable)null, new Object[] { par1, par2, par3, par4, par5, par6 }, messageKey);
	}

	// ---

	/**
	 * Constructor for exceptions without name arguments but cause and such no
	 * substitution of parameters
	 * 
	 * @param aCause
	 *            The causing exception
	 */
	public AACRuntimeException(Throwable aCause) {
		// A cause with no key gets the internal-error key; the cause's message is not part of the
		// formatted text.
		this(aCause, new Object[]{}, AACMessageKeys.GEN_FoundInternalError);
	}

	/**
	 * Constructor for exceptions without name arguments but cause and such no
	 * substitution of parameters
	 * 
	 * @param messageKey
	 *            Short name to identify the message
	 * @param aCause
	 *            The causing exception
	 */
	public AACRuntimeException(AACMessageKey.Param0 messageKey, Throwable aCause) {
		this(aCause, new Object[]{}, messageKey);
	}

	/**
	 * Constructor for exceptions without name arguments but cause
	 * 
	 * @param messageKey
	 *            Short name to identify the message
	 * @param aCause
	 *            The causing exception
	 * @param par1
	 *            Parameter 1
	 */
	public AACRuntimeException(AACMessageKey.Param1 messageKey, Throwable aCause, String par1) {
		this(aCause, new Object[] { par1 }, messageKey);
	}

	/**
	 * Constructor for exceptions without name arguments but cause
	 * 
	 * @param messageKey
	 *            Short name to identify the message
	 * @param aCause
	 *            The causing exception
	 * @param par1
	 *            Parameter 1
	 * @param par2
	 *            Parameter 2
	 */
	public AACRuntimeException(AACMessageKey.Param2 messageKey, Throwable aCause, Object par1,
			Object par2) {
		this(aCause, new Object[] { par1, par2 }, messageKey);
	}

	/**
	 * Constructor for exceptions without name arguments but cause
	 * 
	 * @param messageKey
	 *            Short name to identify the message
	 * @param aCause
	 *            The causing exception
	 * @param par1
	 *            Parameter 1
	 * @param par2
	 *            Parameter 2
	 * @param par3
	 *            Parameter 3
	 */
	public AACRuntimeException(AACMessageKey.Param3 messageKey, Throwable aCause, Object par1,
			Object par2, Object par3) {
		this(aCause, new Object[] { par1, par2, par3 }, messageKey);
	}

	/**
	 * Constructor for exceptions without name arguments but cause
	 * 
	 * @param messageKey
	 *            Short name to identify the message
	 * @param aCause
	 *            The causing exception
	 * @param par1
	 *            Parameter 1
	 * @param par2
	 *            Parameter 2
	 * @param par3
	 *            Parameter 3
	 * @param par4
	 *            Parameter 4
	 */
	public AACRuntimeException(AACMessageKey.Param4 messageKey, Throwable aCause, Object par1,
			Object par2, Object par3, Object par4) {
		this(aCause, new Object[] { par1, par2, par3, par4 }, messageKey);
	}

	/**
	 * Constructor for exceptions without name arguments but cause
	 * 
	 * @param messageKey
	 *            Short name to identify the message
	 * @param aCause
	 *            The causing exception
	 * @param par1
	 *            Parameter 1
	 * @param par2
	 *            Parameter 2
	 * @param par3
	 *            Parameter 3
	 * @param par4
	 *            Parameter 4
	 * @param par5
	 *            Parameter 5
	 */
	public AACRuntimeException(AACMessageKey.Param5 messageKey, Throwable aCause, Object par1,
			Object par2, Object par3, Object par4, Object par5) {
		this(aCause, new Object[] { par1, par2, par3, par4, par5 }, messageKey);
	}

	/**
	 * Constructor for exceptions without name arguments but cause
	 * 
	 * @param messageKey
	 *            Short name to identify the message
	 * @param aCause
	 *            The causing exception
	 * @param par1
	 *            Parameter 1
	 * @param par2
	 *            Parameter 2
	 * @param par3
	 *            Parameter 3
	 * @param par4
	 *            Parameter 4
	 * @param par5
	 *            Parameter 5
	 * @param par6
	 *            Parameter 6
	 */
	public AACRuntimeException(AACMessageKey.Param6 messageKey, Throwable aCause, Object par1,
			Object par2, Object par3, Object par4, Object par5, Object par6) {
		this(aCause, new Object[] { par1, par2, par3, par4, par5, par6 }, messageKey);
	}

	// --------------------------------------------------------------------
	// Overwritten or new methods for getting the messages
	// --------------------------------------------------------------------

    /**
     * The single constructor of AACRuntimeException which is used by all other
     * constructors.
     * 
     * @param aCause cause of the exception
     * @param args arguments to substitute in the message, null for none
     * @param messageKey key for the localized message
     */
	private AACRuntimeException(Throwable aCause, Object[] args, AACMessageKey messageKey) {
		// The super message is null; the text comes from the overridden getMessage using the key
		// and the arguments.
		super((String)null, aCause);

		mMessageKey = messageKey;
		// A null argument array is stored as an empty array so that formatting always receives an
		// array.
		if (args == null) {
			arguments = new Object[0];
		} else {
			arguments = args;
		}

		// indName is computed but not kept, so it has no effect on the exception.
		String indName = this.getClass().getSimpleName();
		if (mMessageKey != null) {
			indName += "/" + mMessageKey.toString();
		}
		
	}

    /**
     * Get the arguments with which the exception was created.
     * 
     * @return array of objects as arguments
     */
	public Object[] getArguments() {
		return arguments;
	}

    /**
     * Set the array of arguments in the exception.
     * 
     * @param args array of objects as arguments
     */
	protected void setArguments(Object[] args) {
		// Stores the array as passed; null is allowed and then means no substitution.
		arguments = args;
	}

    /**
     * Get the message that is returned by super.getMessage(). This returns the
     * localized message for the default locale as during runtime the
     * getLocalizedMessage would be called by the system making it impossible to
     * specify a different locale.
     * 
     * @return localized message for the default locale.
     */
	@Override
	public String getMessage() {
		// Always resolves with Locale.getDefault(); use getLocalizedMessage(Locale) to get another
		// locale.
		return getLocalizedMessage(Locale.getDefault());
	}

    /**
     * Gets the localized message for the error code this exception is created
     * for and the locale passed in as the last argument.
     * 
     * @param locale
     *            a Locale to use or null to use the default.
     * @return The localized message for the error code and the locale having
     *         the substituted parameters.
     */
	public String getLocalizedMessage(Locale locale) {
		// Gives null for a null key, and the MissingResourceException text when no English entry
		// exists either.
		String localizedMessage = AACMessageHelper.getMessageImpl(mMessageKey, locale, arguments);
		return localizedMessage;
	}

    /**
     * Convenience method to get the stack trace from an exception as string.
     * 
     * @param throwable
     *            the exception. Can be null.
     * @return stack trace as string or empty string if Throwable was null.
     */
	public static String getStackTraceString(Throwable throwable) {
		String stackTrace;
		// A null throwable yields an empty string.
		if (null != throwable) {
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			throwable.printStackTrace(printWriter);
			stackTrace = stringWriter.toString();
			// StringWriter.close has no effect, but it declares IOException, so the catch is
			// needed to compile.
			printWriter.close();
			try {
                stringWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
		} else {
			stackTrace = "";
		}
		return stackTrace;
	}

    /**
     * Get the message key for this exception instance.
     * 
     * @return The message key provided during instantiation.
     */
	public AACMessageKey getMessageKey() {
		return mMessageKey;
	}

    /**
     * Returns a String representation of this Exception formatted under the
     * default locale with substituted parameters.
     * 
     * @return The localized exception message for the default locale.
     */
	@Override
	public String toString() {
		// Throwable.getLocalizedMessage() delegates to the overridden getMessage, so this uses the
		// default locale.
		String msg = getLocalizedMessage();
		// A null key gives a null message, so toString returns an empty string in place of null.
		if (msg != null) {
			return msg;
		}
		return "";
	}

    /**
     * Convenience method to wrap a throwable into an AACRuntimeException
     * keeping the passed cause in the wrapping exception. The default message
     * will be used.
     * 
     * @param e cause
     * @return the wrapping AACRuntimeException
     */
    public static RuntimeException wrap(Throwable e) {
        // The return type is RuntimeException, so callers can write throw wrap(e) without
        // declaring a checked exception.
        return wrap(null, e);
    }
	
	/**
	 * Convenience method to wrap a throwable into an AACRuntimeException
     * keeping the passed cause in the wrapping exception.
	 * 
	 * @param key message key using a the message name and 0 parameters.
	 * @param e cause
	 * @return the wrapping AACRuntimeException
	 */
	public static RuntimeException wrap(
	        AACMessageKey.Param0 key, 
	        Throwable e) {
		// An existing AACRuntimeException is returned unchanged, keeping its own key. Any other
		// throwable, including an AACException, gets wrapped.
		if (e instanceof AACRuntimeException) {
			return (AACRuntimeException) e;
		}
		// A null key falls back to the generic internal-error message.
		if (key == null) {
			return new AACRuntimeException(e);
		}
		return new AACRuntimeException(key, e);
	}
}

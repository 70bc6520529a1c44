package com.norbevia.xqe.exception;

import com.norbevia.pogo.impl.MessageContextImpl;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqe.util.usage.indicators.IUsageIndicator;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorCategory;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorType;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

/**
 * Runtime exception whose text is resolved lazily from a message key and arguments (or from a
 * stored XQEMessage), localized when read, and convertible to a SOAP fault.
 */
public class XQERuntimeException extends RuntimeException implements ILocalizable, ISOAPFault
{
	private static final long serialVersionUID = 1L;

	/**
	 * 1024 * 1024, used to report the maximum heap in megabytes.
	 */
	private static final int BYTES_PER_MB = 1048576;

	/**
	 * Holds either mMessage, or mMessageKey with mArguments; the accessors fall back to mMessage
	 * when the key or arguments are null.
	 */
	private Object mArguments[] = null;
	
	private XQEMessage mMessage;
	
	private IMessageKey mMessageKey;

	private LogLevel mLogLevel = LogLevel.ERROR;
	
	/**
	 * Null means the current product locale is looked up each time the message is read.
	 */
	private Locale mLocale = null;


	/** Creates a new instance of XQERuntimeException */
	public XQERuntimeException() {
		// With no arguments, the generic internal-error key is used.
		this((Throwable)null, new Object[0], XQEMessageKeys.GEN_FoundInternalError_INTERNAL);
	}
	
	/**
	 * Constructs an XQERuntimeException instance.
	 * @param messageKey the key of the default message for this exception.
	 */
	public XQERuntimeException(IMessageKey.Param0 messageKey) {
		this((Throwable)null, new Object[0], messageKey);
	}

	/**
	 * Constructs an XQERuntimeException instance.
	 * @param messageKey the key of the default message for this exception.
	 * @param par1 a string to replace $1$ in the message
	 */
	public XQERuntimeException(IMessageKey.Param1 messageKey, String par1) {
		this((Throwable)null, new Object[] { par1 }, messageKey);
	}
	
	/**
	 * Constructs an XQERuntimeException instance.  Use this variant for a throwable
	 * exception that occurred, along with a detailed message localized to $1$.
	 * @param messageKey the key of the default message for this exception.
	 * @param par1 a string to replace $1$ in the message
	 * @param par2 a string to replace $2$ in the message
	 */
	public XQERuntimeException(IMessageKey.Param2 messageKey, String par1, String par2) {
		this((Throwable)null, new Object[] { par1, par2 }, messageKey);
	}
	
	/**
	 * Constructs an XQERuntimeException instance.  Use this variant for a throwable
	 * exception that occurred, along with a detailed message localized to $1$.
	 * @param messageKey the key of the default message for this exception.
	 * @param par1 a string to replace $1$ in the message
	 * @param par2 a string to replace $2$ in the message.
	 * @param par3 a string to replace $3$ in the message.
	 */
	public XQERuntimeException(IMessageKey.Param2 messageKey, 
			String par1, String par2, String par3) {
		this((Throwable)null, new Object[] { par1, par2, par3 }, messageKey);
	}
	
	/**
	 * Constructs an XQERuntimeException instance.  Use this variant for a throwable
	 * exception that occurred, along with a detailed message localized to $1$.
	 * @param messageKey the key of the default message for this exception.
	 * @param par1 an object to replace $1$ in the message
	 * @param par2 an object to replace $2$ in the message.
	 */
	public XQERuntimeException(IMessageKey.Param2 messageKey, Object par1, Object par2) {
		this((Throwable)null, new Object[] { par1, par2 }, messageKey);
	}	

	/**
	 * Constructs an XQERuntimeException instance.  Use this variant for a throwable
	 * exception that occurred, along with a detailed message localized to $1$.
	 * @param messageKey the key of the default message for this exception.
	 * @param par1 an object to replace $1$ in the message
	 */
	public XQERuntimeException(IMessageKey.Param1 messageKey, Object par1) {
		this((Throwable)null, new Object[] { par1 }, messageKey);
	}
	
	/**
	 * Constructs an XQERuntimeException instance.  Use this variant for a throwable
	 * exception that occurred, along with a detailed message localized to $1$.
	 * @param messageKey the key of the default message for this exception.
	 * @param par1 an object to replace $1$ in the message
	 * @param par2 an object to replace $2$ in the message.
	 * @param par3 an object to replace $3$ in the message.
	 */
	public XQERuntimeException(IMessageKey.Param3 messageKey, 
			Object par1, Object par2, Object par3) {
		this((Throwable)null, new Object[] { par1, par2, par3 }, messageKey);
	}
	
	/**
	 * Constructs an XQERuntimeException instance.  Use this variant for a throwable
	 * exception that occurred, along with a detailed message localized to $1$.
	 * @param messageKey the key of the default message for this exception.
	 * @param par1 an object to replace $1$ in the message
	 * @param par2 an object to replace $2$ in the message.
	 * @param par3 an object to replace $3$ in the message.
	 * @param par4 an object to replace $4$ in the message.
	 */
	public XQERuntimeException(IMessageKey.Param4 messageKey, 
			Object par1, Object par2, Object par3, Object par4) {
		this((Throwable)null, new Object[] { par1, par2, par3, par4 }, messageKey);
	}
	
	/**
	 * Constructs an XQERuntimeException instance.  Use this variant for a throwable
	 * exception that occurred, along with a detailed message localized to $1$.
	 * @param messageKey the key of the default message for this exception.
	 * @param par1 an object to replace $1$ in the message
	 * @param par2 an object to replace $2$ in the message.
	 * @param par3 an object to replace $3$ in the message.
	 * @param par4 an object to replace $4$ in the message.
	 * @param par5 an object to replace $5$ in the message.
	 */
	public XQERuntimeException(IMessageKey.Param5 messageKey, 
			Object par1, Object par2, Object par3, Object par4, Object par5) {
		this((Throwable)null, new Object[] { par1, par2, par3, par4, par5 }, messageKey);
	}
	
	/**
	 * Constructs an XQERuntimeException instance.  Use this variant for a throwable
	 * exception that occurred, along with a detailed message localized to $1$.
	 * @param messageKey the key of the default message for this exception.
	 * @param par1 an object to replace $1$ in the message
	 * @param par2 an object to replace $2$ in the message.
	 * @param par3 an object to replace $3$ in the message.
	 * @param par4 an object to replace $4$ in the message.
	 * @param par5 an object to replace $5$ in the message.
	 * @param par6 an object to replace $6$ in the message.
	 */
	public XQERuntimeException(IMessageKey.Param6 messageKey, 
			Object par1, Object par2, Object par3, 
			Object par4, Object par5, Object par6) {
		this((Throwable)null, new Object[] { par1, par2, par3, par4, par5, par6 }, 
				messageKey);
	}
	
	/**
	 * Constructs an XQERuntimeException instance.  Use this variant when only
	 * a throwable exception that occurred.
	 * @param aCause the nested exception 
	 */
	public XQERuntimeException(Throwable aCause) {
		this(aCause, new Object[0], XQEMessageKeys.GEN_FoundInternalError_INTERNAL);
	}
	
	/**
	 * Constructs an XQERuntimeException instance.  Use this variant for a throwable
	 * exception that occurred, along with a detailed message localized to $1$.
	 * @param aCause the nested exception
	 * @param messageKey the key of the default message for this exception.
	 */
	public XQERuntimeException(IMessageKey.Param0 messageKey, Throwable aCause) {
		this(aCause, new Object[0], messageKey);
	}
	
	/**
	 * Constructs an XQERuntimeException instance.  Use this variant for a throwable
	 * exception that occurred, along with a detailed message localized to $1$.
	 * @param aCause the nested exception
	 * @param messageKey the key of the default message for this exception.
	 * @param par1 a string to replace $1$ in the message
	 */
	public XQERuntimeException(IMessageKey.Param1 messageKey, Throwable aCause, 
			String par1) {
		this(aCause, new Object[] { par1 }, messageKey);
	}

	/**
	 * Constructs an XQERuntimeException instance.  Use this variant for a throwable
	 * exception that occurred, along with a detailed message localized to $1$.
	 * @param aCause the nested exception
	 * @param messageKey the key of the default message for this exception.
	 * @param par1 an object to replace $1$ in the message.
	 */
	public XQERuntimeException(IMessageKey.Param1 messageKey, Throwable aCause, 
			Object par1) {
		this(aCause, new Object[] { par1 }, messageKey);
	}

	/**
	 * Constructs an XQERuntimeException instance.  Use this variant for a throwable
	 * exception that occurred, along with a detailed message localized to $1$.
	 * @param aCause the nested exception
	 * @param messageKey the key of the default message for this exception.
	 * @param par1 a string to replace $1$ in the message
	 * @param par2 a string to replace $2$ in the message.
	 */
	public XQERuntimeException(IMessageKey.Param2 messageKey, Throwable aCause, 
			Object par1, Object par2) {
		this(aCause, new Object[] { par1, par2 }, messageKey);
	}
	
	/**
	 * Constructs an XQERuntimeException instance.  Use this variant for a throwable
	 * exception that occurred, along with a detailed message localized to $1$.
	 * @param aCause the nested exception
	 * @param messageKey the key of the default message for this exception.
	 * @param par1 a string to replace $1$ in the message
	 * @param par2 a string to replace $2$ in the message.
	 * @param par3 a string to replace $3$ in the message.
	 */
	public XQERuntimeException(IMessageKey.Param3 messageKey, Throwable aCause, 
			Object par1, Object par2, Object par3) {
		this(aCause, new Object[] { par1, par2, par3 }, messageKey);
	}
	
	/**
	 * Constructs an XQERuntimeException instance.  Use this variant for a throwable
	 * exception that occurred, along with a detailed message localized to $1$.
	 * @param aCause the nested exception
	 * @param messageKey the key of the default message for this exception.
	 * @param par1 a string to replace $1$ in the message
	 * @param par2 a string to replace $2$ in the message.
	 * @param par3 a string to replace $3$ in the message.
	 * @param par4 a string to replace $4$ in the message.
	 */
	public XQERuntimeException(IMessageKey.Param4 messageKey, Throwable aCause, 
			Object par1, Object par2, Object par3, Object par4) {
		this(aCause, new Object[] { par1, par2, par3, par4 }, messageKey);
	}
	
	/**
	 * Constructs an XQERuntimeException instance.  Use this variant for a throwable
	 * exception that occurred, along with a detailed message localized to $1$.
	 * @param aCause the nested exception
	 * @param messageKey the key of the default message for this exception.
	 * @param par1 a string to replace $1$ in the message
	 * @param par2 a string to replace $2$ in the message.
	 * @param par3 a string to replace $3$ in the message.
	 * @param par4 a string to replace $4$ in the message.
	 * @param par5 a string to replace $5$ in the message.
	 */
	public XQERuntimeException(IMessageKey.Param5 messageKey, Throwable aCause, 
			Object par1, Object par2, Object par3, Object par4, Object par5) {
		this(aCause, new Object[] { par1, par2, par3, par4, par5 }, messageKey);
	}
	
	/**
	 * Constructs an XQERuntimeException instance.  Use this variant for a throwable
	 * exception that occurred, along with a detailed message localized to $1$.
	 * @param aCause the nested exception
	 * @param messageKey the key of the default message for this exception.
	 * @param par1 a string to replace $1$ in the message
	 * @param par2 a string to replace $2$ in the message.
	 * @param par3 a string to replace $3$ in the message.
	 * @param par4 a string to replace $4$ in the message.
	 * @param par5 a string to replace $5$ in the message.
	 * @param par6 a string to replace $6$ in the message.
	 */
	public XQERuntimeException(IMessageKey.Param6 messageKey, Throwable aCause, 
			Object par1, Object par2, Object par3, Object par4, Object par5, Object par6) {
		this(aCause, new Object[] { par1, par2, par3, par4, par5, par6 }, messageKey);
	}


	private XQERuntimeException(Throwable aCause, Object[] args, IMessageKey messageKey) {
		// No message is given to the superclass because getMessage is overridden to build the text
		// on demand.
		super(null, aCause);
		
		mMessage = null;
		mMessageKey = messageKey;
		mArguments = args;			
	
		// Runs after the fields are set, because the indicator name includes the key read through
		// getMessageKey.
		countUsage();
	}

	/**
	 * Constructs an XQERuntimeException instance using the specified XQEMessage object.
	 * @param message the XQEMessage wrapping the contents of this exception
	 */
	public XQERuntimeException(XQEMessage message) {
		// Implicit super() call, so this form has no cause.
		mMessage = message;
		mMessageKey = null;
		
		countUsage();
	}

	/**
	 * Constructs an XQERuntimeException instance using the specified IMessageKey.
	 * @param messageKey the message key to use to retrieve the text of this exception
	 * @param args arguments for retrieved message
	 */
	public XQERuntimeException(IMessageKey messageKey, Object[] args) {
		// Unlike the other constructors, this one does not record a usage count.
		mMessage = null;
		mMessageKey = messageKey;
		mArguments = args;
	}	
	
	private void countUsage() {
		// The indicator name is the simple class name plus "/" plus the key, for example
		// "XQERuntimeException/GEN_Foo". Each subclass is therefore counted separately.
		String indName = this.getClass().getSimpleName();
		
		IMessageKey messageKey = getMessageKey();
		if(messageKey != null) {
			indName = indName + "/" + messageKey.toString();
		}
		
		IUsageIndicator ind = UsageTrackingService.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.ERROR, indName);
		ind.increment();
	}
	
	public Object[] getArguments() {
		// Explicit arguments take precedence over those held by a stored XQEMessage.
		Object[] arguments = mArguments;
		if (arguments == null && mMessage != null)
			arguments = mMessage.getParams();
		return arguments;
	}

	protected void setArguments(Object[] args) {
		// When an XQEMessage is stored, getXQEMessage returns it as is, so new arguments could not
		// affect the text.
		if (mMessage != null)
			throw new RuntimeException("XQE Internal error: setArguments is not supported for XQEMessage containers.");
		mArguments = args;
	}

	/**
	 * Return a string representation of this error.
	 * @return localized error message string
	 */
	public String getMessage() {
		// The locale is resolved per call, so the same exception can render differently in
		// different requests unless setLocale was used.
		if (mLocale == null)
			return getLocalizedMessage(XQEMessages.getCurrProductLocale());
		else
			return getLocalizedMessage(mLocale);
	}
	
	/**
	 * Return a string representation of this error in the current locale.
	 * @return localized error message string
	 */
	public String getLocalizedMessage() {
		if (mLocale == null)
			return getLocalizedMessage(XQEMessages.getCurrProductLocale());
		else
			return getLocalizedMessage(mLocale);
	}
	
	/**
         * Return a string representation of this error in the given locale.
         * @return localized error message string
         */
	public String getLocalizedMessage(Locale locale) {
		return getXQEMessage().getBody(locale);
	}

	/**
	 * Utility method that allows getting the results of a stackTrace on a
	 * throwable as a String
	 * 
	 * @param throwable
	 * @return a lasting string representing the stacktrace, or empty string.
	 */
	public static String getStackTraceString(Throwable throwable) {
		String stackTrace = null;
		if (null != throwable) {
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			throwable.printStackTrace(printWriter);
			stackTrace = stringWriter.toString();
			// The PrintWriter is closed after the text is captured; closing a StringWriter does
			// not discard its buffer.
			printWriter.close();

			try {
				stringWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else {
			stackTrace = "";
		}

		return stackTrace;
	}
	
	/**
	 * Returns the error message's key.
	 * @return the message key. It may be null is this XQERuntimeException does not contain message key.
	 */
	public IMessageKey getMessageKey() {
		IMessageKey messageKey = mMessageKey;
        if (messageKey == null && mMessage != null) {
       		messageKey = mMessage.getMessageKey();
        }
        return messageKey;
	}

	/**
	 * 
	 * This is a protected API for setting the XQERuntimeException attributes. The method is supported for lazy initialization of the attributes.
	 *  
	 * @param messageKey message key
	 * @param args the message key parameters.
	 */
	protected void setMessageKey(Object[] args, IMessageKey messageKey) {
		// mMessage is cleared so the new key and arguments take effect in getXQEMessage and
		// getMessageKey.
		mMessage = null;
        mMessageKey = messageKey;
		mArguments = args;
	}
	
	/**
	 * Provides access to the XQEMessage object representation
	 * 
	 * @return the associated XQEMessage object
	 */
	public XQEMessage getXQEMessage() {
		// Without a stored message, a new XQEMessage is built on every call. Arguments are
		// converted with toString, and null arguments stay null.
		XQEMessage message = mMessage;
		if (message == null){
			int n = mArguments.length;
			String[] params = new String[n];
			for (int i=0; i<n; ++i) {
				Object arg = mArguments[i];
				if (arg == null) {
					params[i] = null;
				} else { 
					params[i] = arg.toString();
				}
			}
			message = new XQEMessage(mMessageKey, params, null);
		}
		return message;
	}
	
	public void setLogLevel(LogLevel ll) {
		this.mLogLevel = ll;
	}
	
	public LogLevel getLogLevel() {
		return this.mLogLevel;
	}
	
	public String toString(){
		// Never returns null; a null message becomes "".
		String msg=this.getLocalizedMessage();
		if (msg!=null) 
			return msg;
		else
			return "";
	}
	
	public Fault getFault(){
		Fault fault = new XQEFault(this);
		MessageContext messageContext = new MessageContextImpl();
		// The fault's locale is captured once, when the fault is created.
		messageContext.setProperty("locale", XQEMessages.getCurrProductLocale());
		fault.setMessageContext(messageContext);

		return fault;	
	}
	
	public BIBusEnvelope getFaultEnvelope() {
		BIBusEnvelope faultEnvelope = new BIBusEnvelope();
		faultEnvelope.createFaultElement(getFaultCode(), getFaultString());
		return faultEnvelope;
	}
	
	public String getFaultCode() {
		// Code and fault string both come from the same localized text. The code is its first
		// whitespace-free token; the fault string is what follows an uppercase-hyphen-digit code.
		return XQEMessages.getErrorCode(getLocalizedMessage());
	}
	
	public String getFaultString() {
		return XQEMessages.getErrorMessage(getLocalizedMessage());
	}
	
	/**
	 * Return a Fault instance which contains a BIBusEnvelope object built from this exception.
	 * @return fault instance. never null.
	 */
	protected Fault getFaultFromEnvelope() {
		Fault fault = new Fault("", getFaultEnvelope());
		MessageContext messageContext = new MessageContextImpl();
		fault.setMessageContext(messageContext);
		return fault;
	}
	
	/**
	 * This method checks if there is an instance of the cause class in the exception stack. If it is found true is returned.
	 * Otherwise, the causes of the exception are walked until an instance is found.
	 * If no instance found, false is returned.
	 * 
	 * @param exception the exception which needs to be checked.
	 * @param cause the cause class.
	 * @return true if cause instance found in the exception stack. Otherwise, false is returned.
	 */
	public static boolean isACause(Throwable exception, Class<? extends Throwable> cause) {
		// A null cause class never matches, so the result is false.
		while (exception != null) {
			if (cause != null && cause.isInstance(exception))
				return true;
			exception = exception.getCause();
		}
		return false;
	}

	/**
	 * Convenience method for creating a RuntimeException from an 
	 * internal exception.  If you want to assign more specific info
	 * to this error (ie, indicate what caused it), then you should 
	 * explicitly create a new exception with the Throwable e as cause.
	 * @param e The Throwable to wrap in a RuntimeException
	 * @return A RuntimeException wrapping the Throwable
	 */
	public static RuntimeException wrap(Throwable e) {
		return wrap(null, e);
	}
	
	/**
	 * Wrap an internal exception in an XQERuntimeException but specify a
	 * message key other than the default internal error message key.
	 * @param key The key of the message to attach to this error
	 * @param e The Throwable to wrap
	 * @return An RuntimeException wrapping the Throwable
     */
	public static RuntimeException wrap(IMessageKey.Param0 key, Throwable e) {
		// The OOM check comes first, so even an XQERuntimeException whose chain holds an
		// OutOfMemoryError is rewrapped with the heap-size message instead of being returned as
		// is.
		if(isOomError(e)) {
			return wrapOomError(e);
		}
		else if(e instanceof XQERuntimeException) {
			// An existing XQERuntimeException is returned unchanged, and the given key is ignored.
			return (XQERuntimeException)e;
		}

		return (key == null) ? new XQERuntimeException(e) : new XQERuntimeException(key, e);
	}
	
	public static boolean isOomError(Throwable throwable) { 
		return getOomError(throwable) != null;
	}
	
	public static XQERuntimeException wrapOomError(Throwable throwable) {
		Throwable oom = getOomError(throwable);
		if(oom == null) {
			oom = throwable;
		}
		// Integer megabytes, rounded down. For example, a maxMemory of 2147483648 bytes gives
		// "2048".
		String maxHeapSize = String.valueOf(Runtime.getRuntime().maxMemory() / BYTES_PER_MB);
		return new XQERuntimeException(XQEMessageKeys.GEN_QueryServiceOOM, oom, maxHeapSize);
	}

	public static Throwable getOomError(Throwable throwable) { 
		// Returns the outermost OutOfMemoryError in the cause chain, or null if there is none.
		for (Throwable oomCandidate = throwable; oomCandidate != null; oomCandidate = oomCandidate.getCause()) {
			if (oomCandidate instanceof OutOfMemoryError) {
				return oomCandidate;
			}
		}
		return null;
	}	

	/**
	 * Passing null restores per-call lookup of the product locale.
	 */
	public void setLocale(Locale locale){
		mLocale = locale;
	}

}

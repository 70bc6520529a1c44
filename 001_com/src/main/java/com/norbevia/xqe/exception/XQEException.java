/*
 * Checked exception that carries a message key plus positional arguments and turns them into
 * localized text and SOAP fault data on demand. Every public constructor funnels into the private
 * one, which stores the key and arguments and increments an error usage counter named after the
 * runtime class and key. No message text is stored: getMessage and getLocalizedMessage resolve the
 * key through XQEMessages on each call, using the current product locale unless one is given. The
 * fault methods build on that same text, which XQEMessages splits into an error code and a message
 * string.
 */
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
 * XQE Exception base for SOAP Exceptions
 *  
 */

public class XQEException extends Exception implements ILocalizable,ISOAPFault
{
	/**
	 * Wraps this exception in an XQEFault and gives the fault a new message context whose "locale"
	 * property is the current product locale.
	 */
	@Override
	public Fault getFault ()
	{
		Fault fault = new XQEFault(this);
		MessageContext context = new MessageContextImpl();
		context.setProperty("locale", XQEMessages.getCurrProductLocale());
		fault.setMessageContext(context);
		return fault;
	}

	@Override
	public BIBusEnvelope getFaultEnvelope()
	{
		BIBusEnvelope faultEnvelope = new BIBusEnvelope();
		// The fault code and the fault string both come from the same localized message, and each
		// call resolves that message again.
		faultEnvelope.createFaultElement(getFaultCode(), getFaultString());
		return faultEnvelope;
	}

	@Override
	public String getFaultCode()
	{
		return XQEMessages.getErrorCode(getLocalizedMessage());
	}

	@Override
	public String getFaultString()
	{
		return XQEMessages.getErrorMessage(getLocalizedMessage());
	}

	public XQEException()
    {
        // Without a key, the generic internal-error key with no arguments is used; the cause-only
        // constructor applies the same default.
        this((Throwable) null, new Object[0], XQEMessageKeys.GEN_FoundInternalError_INTERNAL);
    }
    
    public XQEException(IMessageKey.Param0 messageKey)
    {
        this((Throwable) null, new Object[0], messageKey);
    }
    
    /**
     * Each ParamN key type fixes the number of arguments at compile time: a Param2 key is accepted
     * only by the constructors that take two values.
     */
    public XQEException(IMessageKey.Param1 messageKey, String par1)
    {
        this((Throwable) null, new Object[] { par1 }, messageKey);
    }
    
    public XQEException(IMessageKey.Param2 messageKey, String par1, String par2)
    {
        this((Throwable) null, new Object[] { par1, par2 }, messageKey);
    }
    
    public XQEException(IMessageKey.Param3 messageKey, Object par1, Object par2, Object par3)
    {
        this((Throwable) null, new Object[] { par1, par2, par3 }, messageKey);
    }

    public XQEException(IMessageKey.Param4 messageKey, Object par1, Object par2, Object par3, Object par4)
    {
        this((Throwable) null, new Object[] { par1, par2, par3, par4}, messageKey);
    }

    public XQEException(IMessageKey.Param5 messageKey, Object par1, Object par2, Object par3, Object par4, Object par5)
    {
        this((Throwable) null, new Object[] { par1, par2, par3, par4, par5}, messageKey);
    }
    
    public XQEException(IMessageKey.Param6 messageKey, Object par1, Object par2, Object par3, Object par4, Object par5, Object par6)
    {
        this((Throwable) null, new Object[] { par1, par2, par3, par4, par5, par6}, messageKey);
    }

    public XQEException(Throwable aCause)
    {
        this(aCause, new Object[0], XQEMessageKeys.GEN_FoundInternalError_INTERNAL);
    }
    
    public XQEException(IMessageKey.Param0 messageKey, Throwable aCause)
    {
        this(aCause, new Object[0], messageKey);
    }
    
    public XQEException(IMessageKey.Param1 messageKey, Throwable aCause, String par1)
    {
    	this(aCause, new Object[] { par1 }, messageKey);
    }
    
    public XQEException(IMessageKey.Param2 messageKey, Throwable aCause, Object par1, Object par2)
    {
        this(aCause, new Object[] { par1, par2 }, messageKey);
    }
    
    public XQEException(IMessageKey.Param3 messageKey, Throwable aCause, Object par1, Object par2, Object par3)
    {
        this(aCause, new Object[] { par1, par2, par3 }, messageKey);
    }

    public XQEException(IMessageKey.Param4 messageKey, Throwable aCause, Object par1, Object par2, Object par3, Object par4)
    {
    	this(aCause, new Object[] { par1, par2, par3, par4}, messageKey);
    }

    public XQEException(IMessageKey.Param5 messageKey, Throwable aCause, Object par1, Object par2, Object par3, Object par4, Object par5)
    {
        this(aCause, new Object[] { par1, par2, par3, par4, par5}, messageKey);
    }
    
    public XQEException(IMessageKey.Param6 messageKey, Throwable aCause, Object par1, Object par2, Object par3, Object par4, Object par5, Object par6)
    {
        this(aCause, new Object[] { par1, par2, par3, par4, par5, par6}, messageKey);
    }

    private XQEException(Throwable aCause, Object[] args, IMessageKey messageKey)
    {
        // Exception gets a null message because getMessage is overridden to build the text from
        // the key and arguments.
        super((String) null, aCause);
        mMessageKey = messageKey;
        // A null array is replaced by an empty one, so arguments is never null.
        if (args == null)
        {
            arguments = new Object[0];
        }
        else
        {
            arguments = args;
        }

        // Increment the usage indicator
        String indName = getClass().getSimpleName();
        if (mMessageKey != null)
        {
            indName += "/" + mMessageKey.toString();
        }
        IUsageIndicator ind = UsageTrackingService.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.ERROR, indName);
        ind.increment();
    }
    
    public String getLocalizedMessage()
    {
        return getLocalizedMessage(XQEMessages.getCurrProductLocale());
    }

    /**
     * Returns the same text as getLocalizedMessage, so Throwable.toString and stack traces show
     * the resolved message instead of null.
     */
    public String getMessage()
    {
        return getLocalizedMessage(XQEMessages.getCurrProductLocale());
    }
    
    public String getLocalizedMessage(Locale locale)
    {
        String localizedMessage = XQEMessages.getMessageImpl(mMessageKey, locale, arguments);
        return localizedMessage;
    }

    /**
     * Captures printStackTrace output as a string, and a null throwable gives "".
     * StringWriter.close declares IOException, so the close is wrapped in a catch.
     */
    public static String getStackTraceString(Throwable throwable)
    {
        String stackTrace;
        if (null != throwable)
        {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            throwable.printStackTrace(printWriter);
            stackTrace = stringWriter.toString();
            printWriter.close();
            try
            {
				stringWriter.close();
			} catch (IOException e)
			{
	        	e.printStackTrace();
			}
        }
        else
        {
            stackTrace = "";
        }
        return stackTrace;
    }

    public Object[] getArguments()
    {
        // Returns the stored array itself, not a copy.
        return arguments;
    }
    
    public IMessageKey getMessageKey()
    {
        return mMessageKey;
    }
    
    public void setLogLevel(LogLevel ll)
    {
    	// Only qualifies how this exception is logged; the level plays no part in the message or
    	// the fault.
    	mLogLevel = ll;
    }
    
    public LogLevel getLogLevel()
    {
    	return mLogLevel;
    }

    private static final long serialVersionUID = 1L;
    private final IMessageKey mMessageKey;
    private final Object[] arguments;
    /*
     * Log level used to qualify the logging of this exception; defaults to ERROR.
     */
    private LogLevel mLogLevel=LogLevel.ERROR;
}

/*
 * Holds a message key and its arguments, and builds the text only when a message is asked for, so
 * the text follows the locale of the caller. Every public constructor ends in the private one:
 * those without a cause first delegate to the matching one with a cause, which casts the key up to
 * IMessageKey so that the varargs constructor is chosen. getMessage gives English text and
 * getLocalizedMessage gives the default locale's text; both go through getMessage(Locale), which
 * builds the bundle key, looks it up and formats it.
 */
package com.ibm.cognos.aurora.api.exception;

import com.norbevia.xqe.exception.IMessageKey;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A runtime exception whose text is a message key looked up in the key's resource bundle (bundle
 * key = prefix + "_" + key name) and formatted with the arguments given with it. The ParamN type of
 * the key fixes how many arguments go with it.
 */
public class LocalizedRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * May be null only when a caller passes a null key; getMessage(Locale) then falls back to
     * Throwable's message, which is also null.
     */
    private final IMessageKey mMessageKey;
    /**
     * Never null as the constructors run: with no arguments given, varargs passes an empty array.
     */
    private final Object[] mArguments;

    /**
     * The key name given to super is what Throwable itself stores. getMessage overrides it, so it
     * shows only when the key is null, and then it is null too.
     */
    private LocalizedRuntimeException(IMessageKey messageKey, Throwable cause, Object... arguments)
    {
        super(messageKey == null ? null : messageKey.getName(), cause);
        mMessageKey = messageKey;
        mArguments = arguments;
    }

    public LocalizedRuntimeException(IMessageKey.Param0 messageKey)
    {
        // The cast makes this resolve to the (Param0, Throwable) constructor rather than being
        // ambiguous.
        this(messageKey, (Throwable) null);
    }

    public LocalizedRuntimeException(IMessageKey.Param1 messageKey, Object par1)
    {
        this(messageKey, null, par1);
    }

    public LocalizedRuntimeException(IMessageKey.Param2 messageKey, Object par1, Object par2)
    {
        this(messageKey, null, par1, par2);
    }

    public LocalizedRuntimeException(IMessageKey.Param3 messageKey, Object par1, Object par2, Object par3)
    {
        this(messageKey, null, par1, par2, par3);
    }

    public LocalizedRuntimeException(IMessageKey.Param4 messageKey, Object par1, Object par2, Object par3, Object par4)
    {
        this(messageKey, null, par1, par2, par3, par4);
    }

    public LocalizedRuntimeException(IMessageKey.Param5 messageKey, Object par1, Object par2, Object par3, Object par4, Object par5)
    {
        this(messageKey, null, par1, par2, par3, par4, par5);
    }

    public LocalizedRuntimeException(IMessageKey.Param6 messageKey, Object par1, Object par2, Object par3, Object par4, Object par5, Object par6)
    {
        this(messageKey, null, par1, par2, par3, par4, par5, par6);
    }

    public LocalizedRuntimeException(IMessageKey.Param0 messageKey, Throwable aCause)
    {
        // Without the cast to IMessageKey this call would pick this same constructor again; with
        // it, the varargs private constructor is the only match, and it receives an empty argument
        // array.
        this((IMessageKey) messageKey, aCause);
    }

    public LocalizedRuntimeException(IMessageKey.Param1 messageKey, Throwable aCause, Object par1)
    {
        // Same cast as above, here routing to the private constructor with a one-element argument
        // array.
        this((IMessageKey) messageKey, aCause, par1);
    }

    public LocalizedRuntimeException(IMessageKey.Param2 messageKey, Throwable aCause, Object par1, Object par2)
    {
        this((IMessageKey) messageKey, aCause, par1, par2);
    }

    public LocalizedRuntimeException(IMessageKey.Param3 messageKey, Throwable aCause, Object par1, Object par2, Object par3)
    {
        this((IMessageKey) messageKey, aCause, par1, par2, par3);
    }

    public LocalizedRuntimeException(IMessageKey.Param4 messageKey, Throwable aCause, Object par1, Object par2, Object par3, Object par4)
    {
        this((IMessageKey) messageKey, aCause, par1, par2, par3, par4);
    }

    public LocalizedRuntimeException(IMessageKey.Param5 messageKey, Throwable aCause, Object par1, Object par2, Object par3, Object par4, Object par5)
    {
        this((IMessageKey) messageKey, aCause, par1, par2, par3, par4, par5);
    }

    public LocalizedRuntimeException(IMessageKey.Param6 messageKey, Throwable aCause, Object par1, Object par2, Object par3, Object par4, Object par5, Object par6)
    {
        this((IMessageKey) messageKey, aCause, par1, par2, par3, par4, par5, par6);
    }

    public IMessageKey getMessageKey()
    {
        return mMessageKey;
    }

    public Object[] getParameters()
    {
        // A shallow copy, so callers can't reorder or replace the stored arguments, though they
        // share the argument objects.
        return mArguments.clone();
    }

    @Override
    public String getMessage()
    {
        // Fixed to English, so logs and stack traces read the same whatever the JVM's locale.
        return getMessage(Locale.ENGLISH);
    }

    @Override
    public String getLocalizedMessage()
    {
        return getMessage(Locale.getDefault());
    }

    /**
     * @return the key's text in the locale's bundle (English when that has none), formatted with
     *         the arguments; the key name and arguments when no bundle holds it.
     */
    public String getMessage(Locale locale)
    {
        // Only a null key reaches this, and it returns null.
        if (mMessageKey == null)
        {
            return super.getMessage();
        }
        String prefix = mMessageKey.getBundleKeyPrefix();
        // With prefix "CORE" and name "PLN_PlanFailed" this gives "CORE_PLN_PlanFailed"; a null or
        // empty prefix leaves the bare name.
        String key = (prefix != null && prefix.length() > 0) ? prefix + "_" + mMessageKey.getName() : mMessageKey.getName();
        String text = lookup(key, locale);
        if (text == null)
        {
            // A second try in English covers a locale whose bundle chain lacks the key.
            text = lookup(key, Locale.ENGLISH);
        }
        if (text == null)
        {
            // With no text at all, the result is the key and each argument after a space, e.g.
            // "CORE_GEN_NotYetSupported join".
            StringBuilder sb = new StringBuilder(key);
            for (Object arg : mArguments)
            {
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
        // With no arguments the text is returned unformatted, so quotes and braces in it stay as
        // written; with arguments, MessageFormat fills {0}, {1}, … in the order given.
        return mArguments.length == 0 ? text : MessageFormat.format(text, mArguments);
    }

    private String lookup(String key, Locale locale)
    {
        try
        {
            // MissingResourceException comes both from a missing bundle and from a missing key, so
            // either case gives null here.
            return ResourceBundle.getBundle(mMessageKey.getBundleFileName(), locale).getString(key);
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }
}

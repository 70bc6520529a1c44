package com.norbevia.xqe.data.olap.common;

import com.norbevia.xqe.data.model.ProviderException;
import com.norbevia.xqe.exception.IMessageKey;

/** A specialized exception thrown for the various common OLAP error conditions. */
public class CommonRuntimeException extends ProviderException
{
    
    /**
     * Bump this if the serialized form changes, since exceptions may cross process boundaries.
     */
    private static final long serialVersionUID = 1L;

    /** 
     * Create an OLAP exception.
     * 
     * @param messageKey String key used to find the message text in the client's resource bundle.
     */
    public CommonRuntimeException(final IMessageKey.Param0 messageKey)
    {
        super(messageKey);
    }

    /** 
     * Create an OLAP exception.
     * 
     * @param messageKey String key used to find the message text in the client's resource bundle.
     * @param aCause The exception that caused this exception to be thrown.
     */
    public CommonRuntimeException(final IMessageKey.Param0 messageKey, final Throwable aCause)
    {
        super(messageKey, aCause);
    }

    
    /** 
     * Create an OLAP exception.
     * 
     * @param messageKey String key used to find the message text in the client's resource bundle.
     * @param arg0 The first argument to be formatted into the message text (after loading from the resource bundle).
     */
    public CommonRuntimeException(final IMessageKey.Param1 messageKey, final String arg0)
    {
        super(messageKey, arg0);
    }
    
    /** 
     * Create an OLAP exception.
     * 
     * @param messageKey String key used to find the message text in the client's resource bundle.
     * @param arg0 The first argument to be formatted into the message text (after loading from the resource bundle).
     * @param arg1 The second argument to be formatted into the message text (after loading from the resource bundle).
     */
    public CommonRuntimeException(final IMessageKey.Param2 messageKey, final String arg0, final String arg1)
    {
        super(messageKey, arg0, arg1);
    }
    
    /** 
     * Create an OLAP exception.
     * 
     * @param messageKey String key used to find the message text in the client's resource bundle.
     * @param arg0 The first argument to be formatted into the message text (after loading from the resource bundle).
     * @param arg1 The second argument to be formatted into the message text (after loading from the resource bundle).
     * @param arg2 The third argument to be formatted into the message text (after loading from the resource bundle).
     */
    public CommonRuntimeException(final IMessageKey.Param3 messageKey, final Object arg0, final Object arg1, final Object arg2)
    {
        // Unlike the smaller overloads, this one takes Object arguments, so non-string values
        // reach the formatter unchanged.
        super(messageKey, arg0, arg1, arg2);
    }

 
    /** 
     * Create an OLAP exception.
     * 
     * @param messageKey String key used to find the message text in the client's resource bundle.
     * @param cause The underlying (root) cause that this exception is "wrapping".
     * @param argument The argument to be formatted into the message text (after loading from the resource bundle).
     */
    public CommonRuntimeException(final IMessageKey.Param1 messageKey, final Throwable cause, final String argument)
    {
       // Argument order differs from the cause-only overload: the cause comes before the message
       // argument.
       super(messageKey, cause, argument);
    }

}

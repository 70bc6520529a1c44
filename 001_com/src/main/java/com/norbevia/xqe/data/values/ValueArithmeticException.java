package com.norbevia.xqe.data.values;

import com.norbevia.xqe.exception.IMessageKey;

/**
 * An exception thrown during Arithmetic operations of Values
 */
public class ValueArithmeticException
    extends ValueRuntimeException
{

    /**
     * Thrown when arithmetic on values fails; each constructor takes a key whose type fixes its
     * argument count.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Construct a ValueArithmeticException based on a message key.
     * 
     * @param messageKey The message key to use.
     */
    public ValueArithmeticException(final IMessageKey.Param0 messageKey)
    {
        super(messageKey);
    }

    /**
     * Construct a ValueArithmeticException based on a message key.
     * 
     * @param messageKey The message key to use.
     * @param arg0 The string to put into the message.
     */
    public ValueArithmeticException(
        final IMessageKey.Param1 messageKey, final String arg0)
    {
        // The number of string arguments must match the message key's parameter count, which the
        // Param type enforces.
        super(messageKey, arg0);
    }

    /**
     * Construct a ValueArithmeticException based on a message key.
     * 
     * @param messageKey The message key to use.
     * @param arg0 The string to put into the message.
     * @param arg1 The string to put into the message.
     * @param arg2 The string to put into the message.
     * @param arg3 The string to put into the message.
     */
    public ValueArithmeticException(
        final IMessageKey.Param4 messageKey, final String arg0,
        final String arg1, final String arg2, final String arg3)
    {
        // Four message arguments, matching a Param4 key.
        super(messageKey, arg0, arg1, arg2, arg3);
    }

    /**
     * Construct a ValueArithmeticException based on a message key.
     * 
     * @param messageKey The message key to use.
     * @param arg0 The string to put into the message.
     * @param arg1 The string to put into the message.
     * @param arg2 The string to put into the message.
     * @param arg3 The string to put into the message.
     * @param arg4 The string to put into the message.
     */
    public ValueArithmeticException(
        final IMessageKey.Param5 messageKey, final String arg0,
        final String arg1, final String arg2, final String arg3,
        final String arg4)
    {
        // Five message arguments, matching a Param5 key.
        super(messageKey, arg0, arg1, arg2, arg3, arg4);
    }
}

/*
 * Base for runtime errors raised while handling values: each constructor forwards a typed message
 * key, its arguments and, where given, a cause unchanged to XQERuntimeException. The key's nested
 * type (Param0 to Param5) fixes how many message arguments a caller must pass, so a wrong argument
 * count fails to compile.
 */
package com.norbevia.xqe.data.values;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * Being abstract, it is only thrown through subclasses such as ValueArithmeticException, which
 * pick the constructor matching their key's arity.
 */
public abstract class ValueRuntimeException
    extends XQERuntimeException
{
    private static final long serialVersionUID = 1L;

    public ValueRuntimeException(
        final IMessageKey.Param0 messageKey)
    {
        super(messageKey);
    }

    public ValueRuntimeException(
        final IMessageKey.Param0 messageKey, final Throwable cause)
    {
        super(messageKey, cause);
    }

    /**
     * Here the cause comes before the single message argument, whereas the overloads without a
     * cause take their arguments directly after the key.
     */
    public ValueRuntimeException(
        final IMessageKey.Param1 messageKey, final Throwable cause, String message1)
    {
        super(messageKey, cause, message1);
    }

    public ValueRuntimeException(
        final IMessageKey.Param3 messageKey,
        final Throwable cause,
        Object arg0,
        Object arg1,
        Object arg2)
    {
        super(messageKey, cause, arg0, arg1, arg2);
    }

    public ValueRuntimeException(
        final IMessageKey.Param1 messageKey, String message1)
    {
        super(messageKey, message1);
    }

    /**
     * @param messageKey
     */
    public ValueRuntimeException(
        final IMessageKey.Param2 messageKey, String message1, String message2)
    {
        super(messageKey, message1, message2);
    }

    /**
     * @param messageKey
     */
    public ValueRuntimeException(
        final IMessageKey.Param3 messageKey,
        Object arg0,
        Object arg1,
        Object arg2)
    {
        super(messageKey, arg0, arg1, arg2);
    }

    /**
     * @param messageKey
     */
    public ValueRuntimeException(
        final IMessageKey.Param4 messageKey,
        Object arg0,
        Object arg1,
        Object arg2,
        Object arg3)
    {
        super(messageKey, arg0, arg1, arg2, arg3);
    }

    /**
     * @param messageKey
     */
    public ValueRuntimeException(
        final IMessageKey.Param5 messageKey,
        Object arg0,
        Object arg1,
        Object arg2,
        Object arg3,
        Object arg4)
    {
        super(messageKey, arg0, arg1, arg2, arg3, arg4);
    }

}

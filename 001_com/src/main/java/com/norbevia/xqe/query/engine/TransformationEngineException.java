/*
 * Planning failure raised by the transformation engine and by transformations, built from a
 * message key and its parameters. Each constructor takes a key type whose arity (Param0 to Param3)
 * matches its number of parameters, so the compiler rejects a key given the wrong count of values.
 * Every constructor passes its arguments unchanged to XQERuntimeException.
 */
package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * TransformationEngineException
 */
public final class TransformationEngineException extends XQERuntimeException
{
    private static final long serialVersionUID = 1L; 
    
    /**
     * @param messageKey
     */
    public TransformationEngineException(IMessageKey.Param0 messageKey)
    {
        super(messageKey);
    }

    /**
     * @param messageKey
     * @param param1
     */
    public TransformationEngineException(IMessageKey.Param1 messageKey, String param1)
    {
        super(messageKey, param1);
    }

    /**
     * @param messageKey
     * @param param1
     * @param param2
     */
    public TransformationEngineException(
        IMessageKey.Param2 messageKey,
        String param1,
        String param2)
    {
        super(messageKey, param1, param2);
    }

    /**
     * @param messageKey
     * @param param1
     * @param param2
     * @param param3
     */
    public TransformationEngineException(
        IMessageKey.Param3 messageKey,
        Object param1,
        Object param2,
        Object param3)
    {
        // Only the three-parameter form takes Object values; the one- and two-parameter forms take
        // Strings, so callers must convert numbers themselves.
        super(messageKey, param1, param2, param3);
    }
}

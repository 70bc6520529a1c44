package com.norbevia.xqe.data.types;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * Runtime Exception class for a DataType compatibility issues
 *
 */
public class TypeRuntimeException extends XQERuntimeException {

    /**
     * Required for serialization.
     */
    private static final long serialVersionUID = 1L;


    /**
     * Handles an error with 2 String parameters
     *
     * @param messageKey
     *      the message dictionary message key
     * @param arg0
     *      the first invalid argument text
     * @param arg1
     *      the second invalid argument text
     */
    public TypeRuntimeException(IMessageKey.Param2 messageKey,
                                String arg0,
                                String arg1)
    {
        // Only the two-argument form exists, so every compatibility error must supply exactly two
        // texts.
        super(messageKey, arg0, arg1);
    }
}

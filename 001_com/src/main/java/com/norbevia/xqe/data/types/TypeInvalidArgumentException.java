package com.norbevia.xqe.data.types;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * Runtime Exception class for a DataType invalid arguments
 *
 */
public class TypeInvalidArgumentException extends XQERuntimeException {

    /**
     * Required for serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     *
     * Handles an error with a single invalid String argument
     *
     *
     * @param messageKey
     *      the message dictionary message key
     * @param arg0
     *      the invalid argument text
     */
    public TypeInvalidArgumentException(IMessageKey.Param1 messageKey,
                                        String arg0)
    {
        // The single-parameter key type makes sure the message takes exactly one argument.
        super(messageKey, arg0);
    }

    /**
     *
     * Handles an error with 2 String parameters
     *
     *
     * @param messageKey
     *      the message dictionary message key
     * @param arg0
     *      the first invalid argument text
     * @param arg1
     *      the second invalid argument text
     */
    public TypeInvalidArgumentException(IMessageKey.Param2 messageKey,
                                        String arg0,
                                        String arg1)
    {
        // The two-parameter key overload keeps the number of arguments matched to the message at
        // compile time.
        super(messageKey, arg0, arg1);
    }
}

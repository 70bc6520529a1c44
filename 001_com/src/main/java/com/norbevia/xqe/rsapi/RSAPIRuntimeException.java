package com.norbevia.xqe.rsapi;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * Runtime Exception for RSAPI.
 * 
 */
public abstract class RSAPIRuntimeException extends XQERuntimeException
{
    /**
     * Abstract base for RSAPI runtime errors. Each constructor forwards to the XQERuntimeException
     * constructor that matches the message key's parameter count.
     */
    private static final long serialVersionUID = 1L;    

    /**
     * Constructor
     */
    public RSAPIRuntimeException()
    {
        super();
    }


    /**
     * Constructor 
     * @param messageKey Message Key
     */
    public RSAPIRuntimeException( IMessageKey.Param0 messageKey  )
    {
        // The message key type (Param0 through Param4) fixes how many arguments must follow. This
        // lets the compiler catch a wrong argument count.
        super(messageKey);
    }


    /**
     * Constructor
     * @param messageKey
     * @param aCause
     */
    public RSAPIRuntimeException( IMessageKey.Param0 messageKey, Throwable aCause )
    {
        super(messageKey,aCause);
    }


    /**
     * Constructor
     * @param messageKey
     * @param firstArg firstArg
     */
    public RSAPIRuntimeException( IMessageKey.Param1 messageKey, final String firstArg )
    {
        super(messageKey, firstArg);
    }


    /**
     * Constructor
     * @param messageKey
     * @param firstArg
     * @param secondArg
     */
    public RSAPIRuntimeException( IMessageKey.Param2 messageKey, final String firstArg, 
                                  final String secondArg)
    {
        super(messageKey, firstArg, secondArg);
    }


    /**
     * Constructor
     * @param messageKey
     * @param firstArg
     * @param secondArg
     * @param thirdArg
     */
    public RSAPIRuntimeException( IMessageKey.Param3 messageKey, final Object firstArg, 
                                  final Object secondArg, final Object thirdArg)
    {
        super(messageKey, firstArg, secondArg, thirdArg);
    }

    

    /**
     * Constructor
     * @param messageKey
     * @param firstArg
     * @param secondArg
     * @param thirdArg
     * @param fourthArg
     */
    public RSAPIRuntimeException( IMessageKey.Param4 messageKey, final Object firstArg, 
                                  final Object secondArg, final Object thirdArg,
                                  final Object fourthArg )
    {
        super(messageKey, firstArg, secondArg, thirdArg, fourthArg);
    }
}

package com.norbevia.xqe.data.providers.olap.xmla;

import com.norbevia.xqe.data.model.ProviderException;
import com.norbevia.xqe.exception.IMessageKey;

/**
 * The XMLA Exception class.  To be thrown by Query Engine components for failed XMLA processing.
 */
public class XMLAException extends ProviderException
{
	/**
	 * Serialization version for this exception type.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Default Constructor
	 */
    public XMLAException() {}

    /**
     * Parameterized constructor.
     * @param messageKey For building localized message
     */
    public XMLAException(IMessageKey.Param0 messageKey)
    {
        super(messageKey);
    }
    
    /**
     * Parameterized constructor.
     * @param messageKey For building localized message
     * @param arg1
     */
    public XMLAException(IMessageKey.Param1 messageKey, String arg1)
    {
        super(messageKey, arg1);
    }

	/**
	 * The two-argument form without a cause. validateProviderVersion calls it with the version
	 * string and the provider name.
	 */
	public XMLAException(IMessageKey.Param2 messageKey,
			String arg1,
			String arg2)
	{
		super(messageKey, arg1, arg2);
	}
	
    /**
	 * Creates an XMLAException, without a root cause exception.  See messageKey.
	 * @param messageKey The message key 
	 * @param arg1 A parameter for the message
	 * @param arg2 A parameter for the message
	 * @param arg3 A parameter for the message
	 */

	public XMLAException(IMessageKey.Param3 messageKey,
			Object arg1,
			Object arg2,
			Object arg3)
	{
		super(messageKey, arg1, arg2, arg3);
	}
	

	/**
	 * Constructor for use when there is a root cause to report.
	 * @param aCause The root cause for this exception.
	 */
    public XMLAException(Throwable aCause)
    {
        super(aCause);
    }
    
	/**
	 * Constructor for use when there is a root cause to report.
	 * @param messageKey The message key 
	 * @param aCause The root cause for this exception.
	 */

    public XMLAException(IMessageKey.Param0 messageKey,
    		                      Throwable aCause)
    {
        super(messageKey, aCause);
    }
    
    /**
	 * Create an XMLA exception, with a root cause exception for cascading problems.  See messageKey.
	 * @param messageKey The message key 
	 * @param aCause The root cause for this exception.
	 * @param arg1 A parameter for the message
	 */

    public XMLAException(IMessageKey.Param1 messageKey,
                                  Throwable aCause,
                                  String arg1)
    {
        super(messageKey, aCause, arg1);
    }
    
	/**
	 * Create an XMLA exception, with a root cause exception for cascading problems.  See messageKey.
	 * @param messageKey The message key 
	 * @param aCause The root cause for this exception.
	 * @param arg1 A parameter for the message
	 * @param arg2 A parameter for the message
	 */

	public XMLAException(IMessageKey.Param2 messageKey,
			                  Throwable aCause,
			                  Object arg1,
			                  Object arg2)
	{
		super(messageKey, aCause, arg1, arg2);
	}
	

	/**
	 * Creates an XMLAException, with a root cause exception for cascading problems.  See messageKey.
	 * @param messageKey The message key 
	 * @param aCause The root cause for this exception.
	 * @param arg1 A parameter for the message
	 * @param arg2 A parameter for the message
	 * @param arg3 A parameter for the message
	 */

	public XMLAException(IMessageKey.Param3 messageKey,
			                  Throwable aCause,
			                  Object arg1,
			                  Object arg2,
			                  Object arg3)
	{
		super(messageKey, aCause, arg1, arg2, arg3);
	}

	/**
	 * Creates a XMLAException, without a root cause exception.
	 * @param messageKey The message key 
	 * @param arg1 A parameter for the message
	 * @param arg2 A parameter for the message
	 * @param arg3 A parameter for the message
	 * @param arg4 A parameter for the message
	 */

	public XMLAException(IMessageKey.Param4 messageKey,
			                  Object arg1,
			                  Object arg2,
			                  Object arg3,
			                  Object arg4)
	{
		super(messageKey, arg1, arg2, arg3, arg4);
	}

	/**
	 * Creates a XMLAException, without a root cause exception.
	 * @param messageKey The message key 
	 * @param arg1 A parameter for the message
	 * @param arg2 A parameter for the message
	 * @param arg3 A parameter for the message
	 * @param arg4 A parameter for the message
	 * @param arg5 A parameter for the message
     * @param arg6 A parameter for the message
	 */

	public XMLAException(IMessageKey.Param6 messageKey,
			                  Object arg1,
			                  Object arg2,
			                  Object arg3,
			                  Object arg4,
			                  Object arg5,
			                  Object arg6)
	{
		super(messageKey, arg1, arg2, arg3, arg4, arg5, arg6);
	}
}

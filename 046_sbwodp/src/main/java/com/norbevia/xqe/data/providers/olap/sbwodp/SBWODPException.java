package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.data.model.ProviderException;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.trace.XQELogger;

/**
 * SBWODPException is a SAP BW OLAP specific exception class; any error related with the provider or its
 * underlying technology would be wrapped and returned using this exception.
 * 
 */
public class SBWODPException extends ProviderException
{

	/**
	 * Serial version id.
	 */
	private static final long serialVersionUID = 1L;



	/**
	 * Constructor.
	 * 
	 * @param theMessageKey
	 *            Message Key.
	 */
	public SBWODPException(IMessageKey.Param0 theMessageKey)
	{
		// Every constructor logs the exception once it is fully built, so each instance is written
		// to the "Exception" logger when that logger is on.
		super(theMessageKey);
		log();
	}

	/**
	 * Constructor.
	 * 
	 * @param theMessageKey
	 *            Message Key.
	 * @param cause
	 *            Underlying exception or error.
	 */
	public SBWODPException(IMessageKey.Param0 theMessageKey, Throwable cause)
	{
		super(theMessageKey, cause);
		log();
	}

	/**
	 * Constructor.
	 * 
	 * @param theMessageKey
	 *            Message Key.
	 * @param theArgument1
	 *            1st parameter of the message key.
	 */
	public SBWODPException(IMessageKey.Param1 theMessageKey, String theArgument1)
	{
		super(theMessageKey, theArgument1);
		log();
	}

	/**
	 * Constructor.
	 * 
	 * @param theMessageKey
	 *            Message Key.
	 * @param cause
	 *            Underlying exception or error.
	 * @param theArgument1
	 *            1st parameter of the message key.
	 */
	public SBWODPException(IMessageKey.Param1 theMessageKey, Throwable cause, String theArgument1)
	{
		super(theMessageKey, cause, theArgument1);
		log();
	}

	/**
	 * Constructor.
	 * 
	 * @param theMessageKey
	 *            Message Key.
	 * @param theArgument1
	 *            1st parameter of the message key.
	 * @param theArgument2
	 *            2nd parameter of the message key.
	 */
	public SBWODPException(IMessageKey.Param2 theMessageKey, String theArgument1, String theArgument2)
	{
		super(theMessageKey, theArgument1, theArgument2);
		log();
	}

    /**
     * Logging happens at construction, so an exception that is created but never thrown is still
     * logged.
     */
    private void log()
    {
        XQELogger logger = SBWODPLog.getLogger("Exception");
        if (logger.isOn())
        {
            logger.log(this);
        }
    }    
}

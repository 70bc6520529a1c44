package com.ibm.datatools.common.resources.core.exception;

/**
 * This is a base class for Exceptions that are generated when accessing Resources
 */
public class ResourcesException  extends Exception
{
	/**
     * Creates a new instance of ResourcesException class.
	 * @param why the detail message
	 * @param cause cause
	 * 
	 */
    public ResourcesException(String why, Exception cause)
    {
        // The cause is attached via initCause, which the JDK allows only once per throwable.
        super(why);
        this.initCause(cause);
    }

	/**
     * Creates a new instance of ResourcesException class.
	 * @param cause cause
	 */
	public ResourcesException(Exception cause)
	{
		// No detail message is set here, so getMessage returns null.
		this.initCause(cause);
	}

	/**
	 * The default serialVersionUID
	 */
	private static final long serialVersionUID = 1401213480892707752L;

}

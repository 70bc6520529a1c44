package com.ibm.datatools.common.resources.config.cmd.impl;

import com.ibm.datatools.common.resources.core.exception.ResourcesException;

/**
 * Thrown by the metadb configuration command when an action cannot be carried out: a missing or
 * unreadable metadb.properties file, a bad argument, a failed connection test.
 */
public class ConfigResourceException extends ResourcesException
{
	/**
	 * Creates a new instance of ConfigResourceException class.
	 * @param why the detail message
	 */
	public ConfigResourceException(String why)
	{
		super(why, null);
	}

	/**
	 * Creates a new instance of ConfigResourceException class.
	 * @param why the detail message
	 * @param cause cause
	 */
	public ConfigResourceException(String why, Exception cause)
	{
		super(why, cause);
	}

	/**
	 * Creates a new instance of ConfigResourceException class.
	 * @param cause cause; its message becomes the detail message
	 */
	public ConfigResourceException(Exception cause)
	{
		// A null cause gives a null message rather than a NullPointerException.
		super(cause == null ? null : cause.getLocalizedMessage(), cause);
	}

	private static final long serialVersionUID = 1L;

}

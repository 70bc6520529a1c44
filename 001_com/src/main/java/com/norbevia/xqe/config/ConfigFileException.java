package com.norbevia.xqe.config;

import com.norbevia.xqe.exception.IMessageKey;

/**
 * ConfigFileException signifies that an error occurred while loading configurations files.
 */
final class ConfigFileException extends ConfigException
{
	/**
	 * Fixed serial version so serialized forms stay compatible while the class layout is
	 * unchanged.
	 */
	private static final long serialVersionUID = -1L;

	/**
     * Constructor
     * @param messageKey key defining the type of error 
     * @param aCause additional exception cause (may be null)
     * @param arg additional detailed string 
     */
	ConfigFileException(IMessageKey.Param1 messageKey, Throwable aCause, String arg)
	{
		// The single argument fills the one parameter of the message key; the cause may be null.
		super(messageKey, aCause, arg);
	}
}

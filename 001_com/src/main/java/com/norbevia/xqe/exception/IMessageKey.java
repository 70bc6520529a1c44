package com.norbevia.xqe.exception;

import java.io.Serializable;

/**
 * Key identifying a message in a resource bundle. The nested <code>ParamN</code> interfaces mark
 * keys whose message takes N parameters.
 */
public interface IMessageKey extends Serializable
{
	/**
	 * Synonym for the key itself
	 * 
	 * @return key String
	 */
	public String getName();

	/**
	 * Get the resource bundle file name string. e.g. "com.norbevia.cs.cdkd.exceptions.GatewayExceptions"
	 * 
	 * @return resource bundle filename
	 */
	public String getBundleFileName();

	/**
	 * Get the message key to be used to lookup a message in the resource bundle. e.g. "GATEWAY"
	 * 
	 * @return resource bundle message key prefix
	 */
	public String getBundleKeyPrefix();


	/**
	 * Zero parameter key
	 */
	public interface Param0 extends IMessageKey
	{
		// marker
	}

	/**
	 * One parameter key
	 */
	public interface Param1 extends IMessageKey
	{
		// marker
	}

	/**
	 * Two parameter key
	 */
	public interface Param2 extends IMessageKey
	{
		// marker
	}

	/**
	 * Three parameter key
	 */
	public interface Param3 extends IMessageKey
	{
		// marker
	}

	/**
	 * Four parameter key
	 */
	public interface Param4 extends IMessageKey
	{
		// marker
	}

	/**
	 * Five parameter key
	 */
	public interface Param5 extends IMessageKey
	{
		// marker
	}

	/**
	 * Six parameter key
	 */
	public interface Param6 extends IMessageKey
	{
		// marker
	}


}

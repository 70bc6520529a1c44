package com.norbevia.xqe.data.providers.olap.mdds.connection;

/*
 * To keep track of the PC security mode of a connection.
 */
public class PCSecurityContext
{
	/**
	 * The mode in which a PC connection was secured; LDAP is what the selector assumes when none
	 * is recorded.
	 */
	public enum PCSecurityModeEnum 
	{
		UNSECURED,
		CUBE_PASSWORD,
		SERIES7,
		LDAP
	}

	private PCSecurityModeEnum mode;

	public PCSecurityContext(PCSecurityModeEnum secMode) 
	{
		mode = secMode;
	}

	public PCSecurityModeEnum getSecurityMode()
	{
		return mode;
	}
}

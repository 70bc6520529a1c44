package com.norbevia.xqebifw.bibushandler.content;

import com.norbevia.xqe.bibushandler.content.ICMSignon;

import java.util.Collection;

import org.dom4j.Element;

/**
 * Represents a ROLAP connection with a fixed local connection string and no signons.
 *
 */
public class CMROLAPConnection extends CMConnection
{
	
	/**
	 * Fixed string returned whatever the item element holds.
	 */
	private static final String ROLAP_CONNECTION_STRING = ";LOCAL;RO;";

	public CMROLAPConnection(Element itemElement)
	{
		super(itemElement);
	}

	
	@Override
	public String getConnectionString()
	{
		return ROLAP_CONNECTION_STRING;
	}

	/**
	 * Reports enabled regardless of any disabled property on the item.
	 */
	@Override
	public boolean isDisabled()
	{
		// Always enabled
		return false;
	}

	/**
	 * Returns null, not an empty collection, so callers must check for null.
	 */
	@Override
	public Collection<ICMSignon> getSignons()
	{
		// no signons
		return null;
	}

	@Override
	public ICMSignon getSignon(String name)
	{
		// no signons
		return null;
	}

	@Override
	public String getNamespace()
	{
		// No Namespace
		return null;
	}

	@Override
	public String getUserGroups()
	{
		// No User groups
		return null;
	}


}

/*
 * Collects connection parameters as XML element strings and joins them on request. It also carries
 * a locale set at creation and a passport that is always empty. Parameters can be added as escaped
 * name/value pairs or as ready-made XML. After clearing, getConnectionParametersXML returns an
 * empty string until another parameter is added.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.XQEInfoData;
import com.norbevia.xqe.util.StringSubstitutionEngine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class V5ConnectionInfo extends XQEInfoData
{
	private final String passport;
	private List<String> connectionParameters;

	/**
	 * Creates a new instance.
	 *
	 *
	 * @return V5ConnectionInfo
	 */
	public static V5ConnectionInfo getNewInstance( Locale locale )
	{
		return new V5ConnectionInfo( locale );
	}

	private V5ConnectionInfo( Locale theLocale )
	{
		super();
		locale = theLocale;
		passport = "";
		connectionParameters = null;

	}

	public void addConnectionParameter( String name, String value )
	{
		// The list is created lazily; null means no parameters have been added.
		if ( connectionParameters == null )
			connectionParameters = new ArrayList<String>();
		// The value is escaped before it goes into the attribute, so name "user" with value v
		// becomes <user value="v"/>.
		value = StringSubstitutionEngine.escapeString( value );		
		connectionParameters.add( "<"
			+ name
			+ " "
			+ "value=\""
			+ value
			+ "\""
			+ "/>" );
	}
	
	public void addConnectionParameter( String xml )
	{
		if ( connectionParameters == null )
			connectionParameters = new ArrayList<String>();
		// The XML is stored as given, with no escaping or checking.
		connectionParameters.add( xml );
	}


	public void clearConnectionParameters( )
	{
		connectionParameters = null;
	}

	public String getConnectionParametersXML()
	{
		// Elements are joined in insertion order with no separator.
		StringBuilder xmlBuffer = new StringBuilder();
		if ( connectionParameters != null )
		{
			Iterator<String> iterator = connectionParameters.iterator();
			while ( iterator.hasNext() )
			{
				xmlBuffer.append(iterator.next());
			}
		}
		return xmlBuffer.toString();
	}
	
	public String getCAMPassport() 
	{
		return passport;
	}

}

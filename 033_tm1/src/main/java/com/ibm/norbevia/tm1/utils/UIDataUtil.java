package com.ibm.norbevia.tm1.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * UIData map to string utility methods. These methods convert strings into
 * UIData maps and vice versa.
 */
public class UIDataUtil
{
	/**
	 * Converts a map of UIData key/value pairs into a string. Each key and
	 * value is separated by = and pairs are separated by FormFeed characters
	 * 
	 * @param values a map of UIData key/value pairs
	 * @return a string representing the UIData map
	 */
	public static String toUIDataString( Map<String, String> values)
	{
		if( values == null)
		{
			return "";
		}
		
		StringBuffer ret = new StringBuffer("");
		
		for( String key : values.keySet())
		{
			String value = values.get( key);
			// Null values are written as empty, so they come back as "" rather than null.
			if( value == null)
			{
				value = "";
			}
			
			ret.append( key);
			ret.append( '=');
			ret.append( value);
			ret.append( '\f');
		}
		
		return ret.toString();
	}

	/**
	 * Converts a string of UIData key/value pairs into a map
	 * @param values a string of UIData key/value pairs
	 * @see #toUIDataString(Map)
	 */
	public static Map<String, String> fromUIDataString( String values)
	{
		if( values == null || values.equals( ""))
		{
			return new HashMap<String, String>();
		}
		
		Map<String, String> ret = new HashMap<String, String>();
 
			// A trailing form feed from toUIDataString leaves no empty last element, because split
			// drops trailing empties.
			String[] strings = values.split( "\f");

			for( String nv : strings)
			{
				int equalPos = nv.indexOf('=');
				// Pieces with no '=' or an empty key are skipped, and only the first '=' splits,
				// so values may contain '='.
				if( equalPos>=1)
				{
					String key = nv.substring( 0, equalPos);
					// For "a=" equalPos equals length minus one, so substring yields "" and the
					// check never falls back.
					String value = (nv.length()>equalPos)? nv.substring( equalPos+1) : "";
					ret.put( key, value);
				}
			}

		return ret;
	}
}

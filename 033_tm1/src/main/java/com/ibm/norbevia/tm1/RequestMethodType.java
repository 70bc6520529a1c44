/*
 * HTTP method constants with a parser that ignores case.
 */
package com.ibm.norbevia.tm1;

public enum RequestMethodType
{
	eGET,
	ePOST,
	ePUT,
	eDELETE;

	public static RequestMethodType fromString(String method)
	{
		if (method != null)
		{
			if (method.equalsIgnoreCase("GET"))
			{
				return eGET;
			}
			else if (method.equalsIgnoreCase("PUT"))
			{
				return ePUT;
			}
			else if (method.equalsIgnoreCase("POST"))
			{
				return ePOST;
			}
			else if (method.equalsIgnoreCase("DELETE"))
			{
				return eDELETE;
			}
		}
		// Default
		return eGET;
	}
}

/*
 * Holds one name/value pair and stores every value as a string: ints and doubles go through their
 * standard toString, and booleans become "true" or "false".
 */
package com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen;

public class AtomAttribute
{
	protected String msName = null;
	protected String msValue = null;

	public AtomAttribute(String sName, String sValue)
	{
		msName = sName;
		msValue = sValue;
	}
	
	public AtomAttribute(String sName, int nValue)
	{
		msName = sName;
		msValue = Integer.toString(nValue);
	}
	
	public AtomAttribute(String sName, boolean bValue)
	{
		msName = sName;
		if ( bValue)
		{
			msValue = "true";
		}
		else
		{
			msValue = "false";
		}
	}
	
	public AtomAttribute(String sName, double dValue)
	{
		msName = sName;
		msValue = Double.toString(dValue);
	}
		
	public String getName()
	{
		return msName;
	}
	
	public String getValue()
	{
		return msValue;
	}
	
	public String toString()
	{
		// Renders as @name="value"; for example, name "id" with int 5 gives @id="5".
		return "@" + msName + "=\"" + msValue + "\"";
	}
}

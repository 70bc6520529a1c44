/*
 * Keeps a per-thread query name, falling back to "execute" when given a null or empty name.
 */
package com.norbevia.xqe.zipi;

public class ZipiContext
{
	private static final ThreadLocal<String> QRDNAME = new ThreadLocal<String>();
	private static final String DEFAULT_OBJECTPATH = "execute";
	
	public static void setQRDName(String qrdName)
	{
		if( qrdName == null || qrdName.equals("") )
		{
			QRDNAME.set(DEFAULT_OBJECTPATH);
		}
		else
		{
			QRDNAME.set(qrdName);
		}
	}
	
	public static String getQRDName()
	{
		String qrdName = QRDNAME.get();
		
		return qrdName;
	}
	
	/**
	 * A null or empty name keeps the thread's stored name if it has one, and otherwise stores
	 * "execute"; for example, null with "q1" stored leaves "q1".
	 */
	public static void clearAndSetQRDName(String qrdName)
	{
		if( qrdName == null || qrdName.equals("") )
		{
			qrdName = QRDNAME.get();
			if( qrdName == null || qrdName.equals("") )
			{
				qrdName = DEFAULT_OBJECTPATH;
			}
			else
			{
				return;
			}
		} 
		
		QRDNAME.remove();
		QRDNAME.set(qrdName);
	}
	
	public static void clearQRDName()
	{
		QRDNAME.remove();
	}
	
}

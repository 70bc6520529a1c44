/*
 * Creates and caches one SAPLogger per name, using a logger class that can be swapped at runtime
 * and defaults to SAPConsoleLogger. Each logger is built by reflection through a constructor
 * taking the name, and any failure there becomes a RuntimeException.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.client;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SAPLoggerFactory
{	
	private static Class<? extends SAPLogger> loggerClass = SAPConsoleLogger.class;
	/**
	 * Affects only names not yet cached; loggers already handed out keep their class.
	 */
	public static void setLoggerClass(Class<? extends SAPLogger> loggerClass)
	{
		SAPLoggerFactory.loggerClass = loggerClass;
	}
	
	private static ConcurrentMap<String,SAPLogger> map = new ConcurrentHashMap<String, SAPLogger>();
	public static SAPLogger getLogger(String classname)
	{
		SAPLogger saplogger = map.get(classname);
		if(saplogger == null)
		{
			try
			{
				// The logger class needs a public constructor taking one String. Without one, the
				// resulting NoSuchMethodException is wrapped and thrown.
				saplogger = loggerClass.getConstructor(String.class).newInstance(classname);
			}
			catch (IllegalArgumentException e)
			{
				throw new RuntimeException("Error in intializing logger", e);
			}
			catch (SecurityException e)
			{
				throw new RuntimeException("Error in intializing logger", e);
			}
			catch (InstantiationException e)
			{
				throw new RuntimeException("Error in intializing logger", e);
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException("Error in intializing logger", e);
			}
			catch (InvocationTargetException e)
			{
				throw new RuntimeException("Error in intializing logger", e);
			}
			catch (NoSuchMethodException e)
			{
				throw new RuntimeException("Error in intializing logger", e);
			}
			
			map.put(classname, saplogger);
		}
		
		return saplogger;	
	}
	
	/**
	 * Keys by the fully qualified class name, so getLogger(Foo.class) and getLogger with that name
	 * string return the same cached logger.
	 */
	public static SAPLogger getLogger(@SuppressWarnings("rawtypes")Class cls)
	{
		return getLogger(cls.getName());
	}


}

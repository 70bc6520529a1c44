/*
 * Supplies XQESiebelLogger instances to code that asks through the LoggerFactory interface. It
 * caches one logger per class name in a static map shared by every factory instance.
 */
package com.norbevia.xqe.data.providers.relational.erp.siebel;

import com.norbevia.cdms.ds.logger.Logger;
import com.norbevia.cdms.ds.logger.LoggerFactory;
import com.norbevia.xqe.trace.XQEDebugLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ConcurrentHashMap;

public class SiebelLoggerFactory implements LoggerFactory{
	
	private static Class<XQESiebelLogger> loggerClass = XQESiebelLogger.class;
	private static ConcurrentHashMap<String,Logger> map = new ConcurrentHashMap<String,Logger>();
	
	public SiebelLoggerFactory(){
		
	}
	
	/**
	 * Returns a fresh, uncached logger with a null name on each call.
	 */
	public Logger getLogger(){
		return new XQESiebelLogger(null);
	}
	
	@Override
	public Logger getLogger(Class<?> clz){
		String className = clz.getName();
		Logger logger = map.get(className);
		if(logger == null){
			try {
				Constructor<XQESiebelLogger> constructor = loggerClass.getConstructor(String.class);
				logger = constructor.newInstance(className);
				map.put(className, logger);
				return logger;
			} catch (IllegalArgumentException e) {
				XQEDebugLog.err.printStackTrace(e);
			} catch (SecurityException e) {
				XQEDebugLog.err.printStackTrace(e);
			} catch (InstantiationException e) {
				XQEDebugLog.err.printStackTrace(e);
			} catch (IllegalAccessException e) {
				XQEDebugLog.err.printStackTrace(e);
			} catch (InvocationTargetException e) {
				XQEDebugLog.err.printStackTrace(e);
			} catch (NoSuchMethodException e) {
				XQEDebugLog.err.printStackTrace(e);
			}
			logger = new XQESiebelLogger(className);
			map.put(className, logger);
		}		
		return logger;
	}

}

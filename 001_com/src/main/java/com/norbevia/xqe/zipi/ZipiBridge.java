package com.norbevia.xqe.zipi;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.xqe.cubingservices.messaging.Message;
import com.norbevia.xqe.data.model.IDataSource;
import com.ibm.norbevia.pogo.zipi.RequestAdapter;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.concurrent.Callable;

/**
 * This is a simple static wrapper around the private instance IZipiBridge interface implementation.
 * If no implementation has been set, the calls do nothing.
 */
public final class ZipiBridge
{	
	/**
	 * Null until initialize is called; every forwarding method except initialize
	 * checks for null and does nothing.
	 */
	private static IZipiBridge zipiBridgeImpl;
	
	/**
	 * Installs the implementation before initializing it, so calls made while it initializes
	 * already reach it; a null argument throws.
	 */
	public static void initialize(IZipiBridge aZipiBridgeImpl)
	{
		zipiBridgeImpl = aZipiBridgeImpl;
		zipiBridgeImpl.initialize();
	}
	
	/**
	 * Does nothing when no implementation has been installed.
	 */
	public static void shutdown()
	{
		if( zipiBridgeImpl == null )
			return;
		
		zipiBridgeImpl.shutdown();
	}
	
	public static void updateDispatcher() throws Exception
	{	
	if( zipiBridgeImpl == null )
		return;
		zipiBridgeImpl.updateDispatcher();
	}
	
	public static void clearCurrentContext()
	{	
		if( zipiBridgeImpl == null )
			return;
		
		zipiBridgeImpl.clearCurrentContext();
	}
	
	/**
	 * Every startTimer overload returns null when no implementation is installed, so callers must
	 * handle a null timer.
	 */
	public static ZipiTimer startTimer()
	{	
		if( zipiBridgeImpl == null )
			return null;
		
		return zipiBridgeImpl.startTimer();
	}
	
	public static ZipiTimer startTimer(String action)
	{	
		if( zipiBridgeImpl == null )
			return null;
		
		return zipiBridgeImpl.startTimer(action);
	}
	
	public static ZipiTimer startTimer(String action, String objPath)
	{	
		if( zipiBridgeImpl == null )
			return null;
		
		return zipiBridgeImpl.startTimer(action, objPath);
	}
	
	public static ZipiTimer startTimer(String action, String objPath, String qname)
	{	
		if( zipiBridgeImpl == null )
			return null;
		
		return zipiBridgeImpl.startTimer(action, objPath, qname);
	}
	
	public static ZipiTimer startTimer(RequestAdapter zipiAdapter)
	{	
		if( zipiBridgeImpl == null )
			return null;
		
		return zipiBridgeImpl.startTimer(zipiAdapter);
	}
	
	public static ZipiTimer startTimer(Message msg)
	{	
		if( zipiBridgeImpl == null )
			return null;
		
		return zipiBridgeImpl.startTimer(msg);
	}
	
	public static ZipiTimer startTimer(IDataSource dataSource, String qName)
	{	
		if( zipiBridgeImpl == null )
			return null;
		
		return zipiBridgeImpl.startTimer(dataSource, qName);
	}
	
	public static void appendAction(String string)
	{	
		if( zipiBridgeImpl == null )
			return;
		
		zipiBridgeImpl.appendAction(string);
	}
	
	public static void setAction(String action)
	{	
		if( zipiBridgeImpl == null )
			return;
		
		zipiBridgeImpl.setAction(action);
	}
	
	public static void setObjPath(String objPath)
	{	
		if( zipiBridgeImpl == null )
			return;
		
		zipiBridgeImpl.setObjPath(objPath);
	}
	
	public static void setZipiContextAndObjPath(String qrdName)
	{	
		if( zipiBridgeImpl == null )
			return;
		
		zipiBridgeImpl.setZipiContextAndObjPath(qrdName);
	}

	public static void updateZipiContext(ZipiTimer zipiTimer, String action, String qrdName)
	{	
		if( zipiBridgeImpl == null )
			return;
		
		zipiBridgeImpl.updateZipiContext(zipiTimer, action, qrdName);
	}
	
	/**
	 * Decided here by whether an implementation is installed; the implementation's own isEnabled
	 * is never consulted.
	 */
	public static boolean isEnabled()
	{
		return (zipiBridgeImpl != null);
	}
	
	public static String getRuntimeMXBeanName() {
		if( zipiBridgeImpl == null )
			return null;
		
		return zipiBridgeImpl.getRuntimeMXBeanName();
	}
	
	/**
	 * Returns -1 as the "unknown" process id when no implementation is installed.
	 */
	public static int getLocalProcessId()
	{
		if( zipiBridgeImpl == null )
			return -1;
		
		return zipiBridgeImpl.getLocalProcessId();
	}
	
	public static void setProcessNameAndID(ZipiTimer zipiTimer)
	{
		if( zipiBridgeImpl == null )
			return;
		
		zipiBridgeImpl.setProcessNameAndID(zipiTimer);
	}
	
	public static void addZipiHeaders(StringBuilder msgHeader)
	{
		if( zipiBridgeImpl == null )
			return;
		
		zipiBridgeImpl.addZipiHeaders(msgHeader);
	}
	
	public static void reconfigure(ICCLConfiguration cclConfig) {
		if( zipiBridgeImpl == null )
			return;
		
		zipiBridgeImpl.reconfigure(cclConfig);
	}
	
	/**
	 * Wraps a Zipi request callable for correct Zipi execution
	 * 
	 * @param callable
	 *            , the Callable to wrap for zipi execution if zipi bridge is
	 *            enabled
	 * @param zipiAction
	 *            , the action information if this callable is wrapped for Zipi
	 *            execution, this could be null.
	 * @param zipiObjPath
	 *            , the object path information if this callable is wrapped for
	 *            Zipi execution, this could be null.
	 * @param startStep
	 *            the starting step id
	 * @return returns null if zipi bridge is disabled,
	 *         otherwise it returns the zipi executable wrapped Callable.
	 */
	public static <V> Callable<V> wrapCallable(Callable<V> callable, String zipiAction, String zipiObjPath, int startStep) {
		if( zipiBridgeImpl == null )
			return null;
		
		return zipiBridgeImpl.wrapCallable(callable, zipiAction, zipiObjPath, startStep);
	}
}

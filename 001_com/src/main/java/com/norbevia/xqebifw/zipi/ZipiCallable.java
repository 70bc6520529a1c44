package com.norbevia.xqebifw.zipi;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.ibm.norbevia.pogo.zipi.RequestAdapter;
import com.ibm.norbevia.pogo.zipi.ZipiAPI;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.concurrent.Callable;

/**
 * Wraps a Callable so that the ZIPI context of the creating thread is carried over
 * to the thread that executes it, and timed there.
 */


public class ZipiCallable<E> implements Callable<E> {

	XQELogger eLogger = XQELog.getLogger(ServiceEnumeration.XQE,"XQE", "Timing",LogLevel.ERROR);	
	private final Callable<E> delegate;
	private final String action;
	private final String objPath;
	private final RequestAdapter zipiRequestAdapter;
	private final String retrivedQRDName;
	
	public ZipiCallable(Callable<E> callable, String zipiAction, String zipiObjPath)
	{
		delegate = callable;
		// Without an explicit action, the action name is derived from the callable
		String actionName=zipiAction;
		// With no action given, the callable's own toString or class name is used, and
		// EmptyActionName only if that is null.
		if(actionName==null)
		{
			actionName=getActionName(callable);
		}
		if(actionName==null)
		{	
			action=ZipiBridgeImpl.EMPTYACTIONNAME;
		}
		else
		{
			action = actionName;
		}
		if(zipiObjPath!=null)
		{
			objPath=zipiObjPath;
		}
		else
		{
			objPath = ZipiBridgeImpl.EMPTYOBJPATH;
		}
		// The request adapter and QRD name are captured here, on the creating thread, so call can
		// restore them on the executing thread.
		zipiRequestAdapter=ZipiAPI.createThreadRequestAdapter();
		// capture the QRD name of the creating thread
		retrivedQRDName=ZipiContext.getQRDName();
	}
	
	/**
	 * Get the ZIPI action name from the callable: its toString() value, or its class
	 * name when toString() is not overridden.
	 * @param callable the wrapped callable
	 * @return the action name
	 * 
	 */
	private String getActionName(Callable<E> callable)
	{	
		String actionN=callable.toString();
		if(isDefaultObjectName(actionN))
		{ 
			actionN=callable.getClass().getName();
		}
		return actionN;
	}
	/**
	 * It is assumed that instances which are not overriding Object.toString() method will 
	 * return a combination of the class name and the hex representation of the instance's hash code.
	 */
	private boolean isDefaultObjectName(String actionN)
	{  
		// Any "@" in the string counts as a default Object.toString result, even when toString is
		// overridden.
		return actionN!=null && actionN.contains("@");
	}
	
	public E call() throws Exception
	{
		ZipiTimer zipiTimer=null;
		// Setup failures are only logged so that the wrapped task still runs without timing.
		try{
			ZipiBridge.clearCurrentContext();
			zipiTimer = ZipiBridge.startTimer(zipiRequestAdapter);
			// restore the QRD name captured at construction
			ZipiContext.setQRDName(retrivedQRDName);
			StringBuilder objLongName=new StringBuilder(objPath);
			// With objPath "report" and QRD name "q1" the path is "report_q1"; with an empty
			// objPath it is just "q1".
			if(!ZipiBridgeImpl.EMPTYOBJPATH.equals(objPath))
				objLongName.append(ZipiBridgeImpl.UNDERSCORE);
			ZipiBridge.updateZipiContext(zipiTimer, action, objLongName.append(retrivedQRDName).toString());
		}catch(Exception e)
		{
			eLogger.log(e);
		}
		try{
			return delegate.call();
		}finally{
			try{
				// stop the timer and clear the ZIPI context
				zipiTimer.stopAndClear();
			}catch(Exception e)
			{
				eLogger.log(e);
			}
		}
	}
	
	public String toString()
	{
		return delegate.toString();
	}
}

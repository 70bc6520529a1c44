/*
 * Connects the query service to ZIPI request timing. initialize reads the ZIPI settings, registers
 * this service with ZipiStorage and schedules a daemon timer task that pushes drained ZIPI events
 * to the dispatcher's MBean over JMX. The startTimer overloads and the context setters act only
 * while enabled is true; otherwise they return null or do nothing, so callers must check for a
 * null timer. Each timer started here is stamped with a fixed process name and this JVM's process
 * id. reconfigure calls initialize or shutdown when the enabled setting flips.
 */
package com.norbevia.xqebifw.zipi;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.messaging.Message;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.zipi.IZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.norbevia.xqebifw.cubingservices.V5QueryHandler;
import com.norbevia.xqebifw.cubingservices.messaging.XMLAMessage;
import com.norbevia.xqebifw.cubingservices.messaging.XMLAResponseMessage;
import com.norbevia.xqebifw.management.XqeAgent;
import com.ibm.norbevia.pogo.zipi.RequestAdapter;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;
import com.ibm.norbevia.pogo.zipi.impl.ZipiMBeanEvents;
import com.ibm.norbevia.pogo.zipi.impl.ZipiStorage;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

/**
 * Full implementation of the ZipiBridge with JMX hook to the dispatcher.
 */
public final class ZipiBridgeImpl implements IZipiBridge
{
	/**
	 * Service name registered with ZipiStorage and reported as both source and source service by
	 * ZipiDataSourceAdapter.
	 */
	protected static final String DQ_SERVICE = "queryService";
	/**
	 * Process name that setProcessNameAndID stamps on every timer.
	 */
	protected static final String DQ_PROCESS = "Java_DQServer";

	/**
	 * Action that ZipiCallable uses when no explicit action is given and none can be derived from
	 * the callable.
	 */
	protected static final String EMPTYACTIONNAME = "EmptyActionName";
	protected static final String EMPTYOBJPATH = ""; // used in ZipiCallable.java
	/**
	 * Separator between object path parts; for example "report1" and "q2" give "report1_q2".
	 */
	protected static final String UNDERSCORE = "_";
	
	private static final long DEFAULT_TIMER_PERIOD = 1000; // every sec
	private static final long DEFAULT_TIMER_DELAY = 2 * 60 * 1000;  // 2 mn delay
	/**
	 * Configuration keys that initialize reads to override the update period and the first delay,
	 * both in milliseconds.
	 */
	private static final String ZIPI_TASK_PERIOD = "zipi[@period]";
	private static final String ZIPI_TASK_DELAY = "zipi[@delay]";

	// Created at boot time
	private final int zipiProcessId = getLocalProcessId();
	// ZIPI config information
	private boolean enabled = true;

	/**
	 * Errors from the update task and from closing the connector are logged here.
	 */
	private XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE,
        "XQE", "Exception", LogLevel.ERROR);

	// Connection information
	private JMXConnector connector = null;
	/**
	 * Name of the dispatcher MBean that receives events; only initialize sets it, and
	 * updateDispatcher needs it set.
	 */
	private ObjectName zipiMBean = null;
	/**
	 * A TimerTask can be scheduled only once, so shutdown replaces the cancelled task with a new
	 * instance that a later initialize schedules.
	 */
	private ZipiUpdateTask task = new ZipiUpdateTask();
	/**
	 * Daemon timer, so a pending update never keeps the JVM from exiting; shutdown leaves it alive
	 * for a later initialize to reuse.
	 */
	private Timer timer = new Timer("ZIPI-Update-Timer", true);
	private long taskPeriod = DEFAULT_TIMER_PERIOD; // every sec
	private long taskDelay = DEFAULT_TIMER_DELAY;  // 2 mn delay

	public ZipiBridgeImpl()
	{
		super();
	}

	/** @see IZipiBridge.initialize */
	public void initialize()
	{
		// The flag follows the ZIPI configuration; when it is false, no task is scheduled and the
		// connector stays null.
		enabled = ZipiFactory.getConfig().isZipiEnabled();
		if (enabled)
		{
			XQEConfiguration xqeConfig = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
			// Missing keys fall back to the defaults, so with no overrides the first update runs
			// after 2*60*1000 = 120000 ms and then every 1000 ms.
			taskPeriod = xqeConfig.getLongProperty(ZIPI_TASK_PERIOD, DEFAULT_TIMER_PERIOD);
			taskDelay = xqeConfig.getLongProperty(ZIPI_TASK_DELAY, DEFAULT_TIMER_DELAY);
					
			ZipiFactory.initialize();
						
			ZipiStorage.setSrcURI(V5QueryHandler.getServerURL());
			ZipiStorage.setStaticService(DQ_SERVICE);
			// The connection is fetched eagerly here; if this yields null, getConnector asks again
			// on each update.
			connector = XqeAgent.getDispatcherJMXConnection();
			try
			{
				zipiMBean = new ObjectName("com.norbevia:type=ZIPI");
			}
			catch (MalformedObjectNameException e)
			{
				throw new XQERuntimeException(e);
			}
			// With a period, schedule uses fixed-delay repetition, so a slow JMX call pushes later
			// runs back rather than stacking them.
			timer.schedule(task, taskDelay, taskPeriod);
		}
	}
	

	/** @see IZipiBridge.shutdown */
	public void shutdown()
	{
		// Cancelling stops future runs but leaves the timer thread and the JMX connector in place.
		task.cancel();
		task = new ZipiUpdateTask();
		enabled = false;
	}

	/**
	 * Gets the connection to the Dispatcher JMX Agent.
	 * 
	 * May be null if unable to get connection.
	 * 
	 * @return JMXConnection declared inside XQEAgent
	 */
	private JMXConnector getConnector()
	{		
		// Refetches the connection after clearConnector has dropped it, so a lost connection is
		// retried on the next timer tick.
		if (connector == null) 
		{
			connector = XqeAgent.getDispatcherJMXConnection(); 
		}
		return connector;
	}
	
	/* Clears the connector, used on errors. */	
	private void clearConnector()
	{		
		if(connector !=null)
		{
			try
			{			
				// A failing close is only logged; the field is nulled regardless, so the next
				// getConnector call asks XqeAgent for a new connection.
				connector.close();
			}
			catch (IOException ex)
			{				
				//it is ok
				logger.log(ex);				
			}
			connector = null;
		}
	}

	/** @see IZipiBridge.updateDispatcher	 */
	public void updateDispatcher() throws Exception
	{
		// When the reader holds no events, no JMX call is made. The connection is obtained before
		// drainEvents, so a connection failure throws before any events are drained. Exceptions
		// propagate to ZipiUpdateTask.run.
		Collection<ZipiMBeanEvents> myCollection;
		MBeanServerConnection dispatcher = null;
		
		// Check if there are non logged events
		if (!ZipiFactory.getReader().isEmpty())
		{
			// Initialize the connection
			dispatcher = getConnector().getMBeanServerConnection();

			// First flush the current ZIPI claims
			myCollection = ZipiFactory.drainEvents();

			// Update MBean.
			dispatcher.invoke(zipiMBean, "updateEvents",
					new Object[] { myCollection },
					new String[] { "java.util.Collection" });
		}
	}
	
	/**
	 * Runs updateDispatcher on the timer thread; every exception is caught because an uncaught
	 * exception in a TimerTask ends the Timer's thread and all later runs.
	 */
	private class ZipiUpdateTask extends TimerTask
	{
		public void run()
		{
			try {
				updateDispatcher();
			}
			catch (Exception ex)
			{
				// Any failure is treated as a lost connection, so the connector is closed and
				// fetched again on the next run.
				logger.log(ex);
				// the connection is lost so clear it.
				clearConnector();
			}
		}
	}

	/**
	 * @see IZipiBridge.clearCurrentContext()
	 */
	public void clearCurrentContext()
	{
		ZipiFactory.getStorage().clearCurrentContext();
	}
	
	/**
	 * @see IZipiBridge.startTimer()
	 */
	public ZipiTimer startTimer()
	{
		// Returns null when disabled; the data provider decorators check for this before stopping
		// the timer.
		ZipiTimer zipiTimer = null;
		if (enabled)
		{
			zipiTimer = ZipiFactory.startTimer();
			setProcessNameAndID(zipiTimer);
		}
		return zipiTimer;
	}
	
	/**
	 * @see IZipiBridge.startTimer(action)
	 */
	public ZipiTimer startTimer(String action)
	{
		ZipiTimer zipiTimer = null;
		if (enabled)
		{
			zipiTimer = ZipiFactory.startTimer(action);
			setProcessNameAndID(zipiTimer);
		}
		return zipiTimer;
	}

	/**
	 * @see IZipiBridge.startTimer(action, objPath)
	 */
	public ZipiTimer startTimer(String action, String objPath)
	{
		ZipiTimer zipiTimer = null;
		if (enabled)
		{
			// Starts from the action-only factory call and sets the object path only when one is
			// given.
			zipiTimer = ZipiFactory.startTimer(action);
			if (objPath != null)
			{
				zipiTimer.setObjectPath(objPath);
			}
			setProcessNameAndID(zipiTimer);
		}
		return zipiTimer;
	}
	
	/**
	 * @see IZipiBridge.startTimer(action, objPath, qName)
	 */
	public ZipiTimer startTimer(String action, String objPath, String qName)
	{
		// Builds a combined path and delegates to startTimer(action, objPath): objPath "report1"
		// with qName "q2" gives "report1_q2", while a null qName passes objPath through unchanged.
		if (enabled) 
		{
			String objLongName = null;
			if (qName != null)
			{
				// The object path is concatenated with the query name and set as object path in the ZipiTimer.
				objLongName = new StringBuilder(objPath).append(UNDERSCORE).append(qName).toString();
			}
			else
			{
				objLongName = objPath;
			}
			return startTimer(action, objLongName);
		}
		return null;
	}
	
	/**
	 * @see IZipiBridge.startTimer(ZipiRequestAdapter)
	 */
	 public ZipiTimer startTimer(RequestAdapter zipiAdapter)
	 {
	 		ZipiTimer zipiTimer = null;
	 		if (enabled)
	 		{
	 			zipiTimer = ZipiFactory.startTimer(zipiAdapter);
				setProcessNameAndID(zipiTimer);
	 		}
	 		return zipiTimer;
	 }

	/**
	 * @see IZipiBridge.startTimer(Message)
	 */
	public ZipiTimer startTimer(Message msg)
	{
		ZipiTimer zipiTimer = null;
		if (enabled)
		{
			// Only an XMLAMessage is wrapped in an adapter for the factory; any other message
			// starts a plain timer, as startTimer() does.
			if (msg instanceof XMLAMessage)
			{
				zipiTimer = ZipiFactory.startTimer(new ZipiXMLAMessageAdapter(msg));
			}
			else
			{
				zipiTimer = ZipiFactory.startTimer();
			}
			setProcessNameAndID(zipiTimer);
		}
		return zipiTimer;
	}

	/**
	 * @see IZipiBridge.startTimer(IDataSource, String)
	 */
	public ZipiTimer startTimer(IDataSource dataSource, String objPath) 
	{
		ZipiTimer zipiTimer = null;
		if (enabled)
		{
                    // ZipiDataSourceAdapter copies the ZIPI id and step from
                    // ZipiFactory.getCurrentTimer(), so a timer must already be current on this
                    // thread.
                    zipiTimer = ZipiFactory.startTimer(new ZipiDataSourceAdapter(dataSource));
                    String objLongName = null;

                    // Prefixes the data source name: source "sales" with objPath "rpt_q1" gives
                    // "sales_rpt_q1"; a null objPath sets a null path.
                    if (objPath != null)
                    {
                        // The data source name is concatenated with the object path.
                        objLongName = new StringBuilder(dataSource.getCMDataSourceName()).append(UNDERSCORE).append(objPath).toString();
                    }
                    else objLongName = objPath;
                    
                    zipiTimer.setObjectPath(objLongName);
                    setProcessNameAndID(zipiTimer);                  
		}

        return zipiTimer;  

	}
	
    /**
	 * @see IZipiBridge.appendAction
	 */
	public void appendAction(String action)
	{	
		if (enabled) {
			// Acts on the timer that ZipiFactory.getCurrentTimer returns rather than on one passed
			// in, so the calling thread needs a current timer.
			ZipiFactory.getCurrentTimer().appendAction(action);
		}
		
	}

	/**
	 * @see IZipiBridge.setAction
	 */
	public void setAction(String action)
	{
		if (enabled) {
			ZipiFactory.getCurrentTimer().setAction(action);
		}
	}
	
	
	
	/**
	 * @see IZipiBridge.setObjPath
	 */
	public void setObjPath(String objPath)
	{
		if (enabled) {
			if (objPath != null)
			{
				ZipiFactory.getCurrentTimer().setObjectPath(objPath);
			}
		}
	}
	
	/**
	 * @see IZipiBridge.setZipiContextAndObjPath
	 */
	public void setZipiContextAndObjPath(String objPath)
	{
		if (enabled) {
			//set objPath context
			if (objPath != null)
			{
				// The QRD name stored here is what the data provider decorators read through
				// ZipiContext.getQRDName as the object path for data-source timers, and what
				// ZipiCallable captures for worker threads.
				ZipiContext.clearAndSetQRDName(objPath);
				ZipiFactory.getCurrentTimer().setObjectPath(objPath);
			}
		}
	}
	
		
	
	/**
	 * @see IZipiBridge.updateZipiContext(ZipiTimer zipiTimer, String action, String objName)
	 */
	public void updateZipiContext(ZipiTimer zipiTimer, String action, String objPath)
	{
		if (enabled) 
		{
			// The timer must be non-null while enabled; ZipiCallable passes the one it started
			// from its request adapter.
			zipiTimer.setAction(action);
			if (objPath != null)
				zipiTimer.setObjectPath(objPath);
			setProcessNameAndID(zipiTimer);
		}
	}
	
	/**
	 * @see IZipiBridge.isEnabled
	 */
	public boolean isEnabled()
	{
		return enabled;
	}		
	
	/**
	 *  @see IZipiBridge.getRuntimeMXBeanName()
	 */
	public String getRuntimeMXBeanName()
	{
		return ManagementFactory.getRuntimeMXBean().getName();
	}
	
	/**
	 *  @see IZipiBridge.getLocalProcessId()
	 */
	public int getLocalProcessId()
	{
		String beanName = getRuntimeMXBeanName();
		// Takes the digits before "@" in the runtime bean name, so "4321@host" gives 4321; this
		// runs during construction through the zipiProcessId initializer.
		return Integer.parseInt(beanName.substring(0, beanName.indexOf("@")));
	}
	
	/**
	 *  @see IZipiBridge.setProcessNameAndID()
	 */
	public void setProcessNameAndID(ZipiTimer zipiTimer)
	{
		if (enabled)
		{
			zipiTimer.setProcessName(DQ_PROCESS);
			zipiTimer.setProcessID(zipiProcessId);
		}
	}
	
	/**
	 *  @see IZipiBridge.addZipiHeaders()
	 */
	public void addZipiHeaders(StringBuilder msgHeader)
	{
		if (enabled)
		{
			// Appends one header line such as "zipi.step: 3" followed by CRLF, taking the step
			// from the current timer.
			msgHeader.append("zipi.step");
			msgHeader.append(": ");
			msgHeader.append(ZipiFactory.getCurrentTimer().getCurrentStep());
			msgHeader.append(XMLAResponseMessage.CRLF);
		}
	}
	
	/**
	 *  @see IZipiBridge.reconfigure()
	 */
	public void reconfigure(ICCLConfiguration cclConfig)
	{
		// The old flag is captured first because initialize rereads enabled from the new
		// configuration and shutdown sets it false; if the setting is unchanged, neither runs.
		boolean previous = enabled;
		ZipiFactory.getConfig().reconfigure(new ZipiConfigurationAdapter(cclConfig));
		if (previous != ZipiFactory.getConfig().isZipiEnabled())
		{
			if (previous)
			{
				shutdown();
			}
			else
			{
				initialize();
			}
		}
	}

	/**
	 *  @see IZipiBridge.wrapCallable()
	 */
	public <V> Callable<V> wrapCallable(Callable<V> callable, String zipiAction, String zipiObjPath, int startStep) {
		// When enabled, the ZipiCallable captures this thread's QRD name and request adapter now,
		// for use on the executing thread; when disabled, the callable is returned as it is.
		if (enabled) {
			return new ZipiCallable<V> (callable, zipiAction, zipiObjPath);
		} else {
			return callable;
		}
	}

}

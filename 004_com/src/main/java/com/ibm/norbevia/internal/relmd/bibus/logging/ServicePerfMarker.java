package com.ibm.norbevia.internal.relmd.bibus.logging;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.indications.LogPerfIndication;
import com.norbevia.indications.LogTypedLogger;

/**
 * Use this class to log the time of a code block running between two points in time.
 *  
 **/
public class ServicePerfMarker extends PerfMarker 
{	
	static
	{
		LogTypedLogger temp = null;
        try
        {        	
        	// Loaded once per classloader; a failure makes class initialization itself fail.
        	temp = LogTypedLogger.getInstance("Perf.MDSRV", LogPerfIndication.class);
        }
        catch (Exception e)
        {
        	// if this fails then perf markers will not work.
        	throw new CCLRuntimeException(e, e.getMessage());
        }
        PERF_LOGGER_HANDLER = temp;
	}

	/**
	 * Declared after the static block, but Java permits assigning a blank final there.
	 */
	private static final LogTypedLogger PERF_LOGGER_HANDLER; // shared in all instances in classloader
	
	/**
     * Creates an instance of the ServicePerfMarker and logs the first perf marker. 
	 * Write it to the perf log if it is enabled.
     * 
     * @param startMsg is a java.util.String to write in the first resource counter set
     * @param status of perf marker, for example can be BEGIN or CALL (leaf perf marker)
     */
	public ServicePerfMarker(final String startMsg, final String status)
	{
		super(startMsg, status, PERF_LOGGER_HANDLER);
	}
	
	/**
	 * Complete the start/end perf marker session.
	 */
	public void endPerf()
	{
		// The start status decides the end status: CALL becomes RETURN, ENTER becomes EXIT, and
		// anything else becomes FINISH.
		if (isEnabled())
		{
			String status = getStatus();
			
			String endStatus = null;
			if ("CALL".equals(status))
			{
				endStatus = "RETURN";
			}
			else if ("ENTER".equals(status))
			{
				endStatus = "EXIT";
			}
			else
			{
				endStatus = "FINISH";
			}
	
			// Passing null as the message leaves no end text in the record.
			endPerf(null, endStatus);
		}
	}
}

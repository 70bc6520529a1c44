package com.ibm.norbevia.internal.relmd.bibus.logging;

import com.norbevia.cclcorej.util.CCLResourceCounterSet;
import com.norbevia.indications.LogPerfIndication;
import com.norbevia.indications.LogTypedLogger;
import com.ibm.norbevia.internal.relmd.bibus.BuildVersionInfo;

/**
 * Use this class to log the time of a code block running between two points in time.
 *  
 **/
public abstract class PerfMarker
{
	private LogPerfIndication m_overallPerfIndication = null;
	private CCLResourceCounterSet m_overallCntSet = null;
	private LogTypedLogger m_logger = null;
	
	/**
     * Creates an instance of the PerfMarker and logs the first perf marker. 
	 * Write it to the perf log if it is enabled.
     * @param startMsg
     * @param status
     * @param logger
     */
	public PerfMarker(final String startMsg, final String status, final LogTypedLogger logger)
	{
		m_logger = logger;
		// The start marker is logged only if the logger is enabled at level 10000; otherwise both
		// fields stay null and every later call is a no-op.
		startPerf(status, 10000, startMsg);
	}
	
	/**
     * Creates an instance of the PerfMarker and logs the first perf marker. 
	 * Write it to the perf log if it is enabled.
     * 
     * @param startMsg
     * @param logger
     */
	public PerfMarker(final String startMsg, final LogTypedLogger logger)
	{
		this(startMsg, "BEGIN", logger);
		// Repeats the assignment already made by the delegated constructor, so it changes nothing.
		m_logger = logger;
	}
	
	/**
	 * Complete the start/end perf marker session with a last log message.
	 * 
	 * @param endMsg to write in the end of the resource counter set
	 */
	public void endPerf(final String endMsg)
	{
		endPerf(endMsg, "FINISH");
	}
	
	protected String getStatus()
	{
		// Reached only after isEnabled() returned true, since the indication is null when the
		// start marker was skipped.
		return m_overallPerfIndication.getStatus();
	}
	
	/**
	 * Reuses the indication created at start, so the end record carries the same counter set,
	 * stopped just before logging.
	 */
	protected void endPerf(final String endMsg, final String status)
	{
        boolean isEnabled = isEnabled();		
		if (isEnabled)
		{	
			// Stopping the counters first makes the logged values cover only the span between
			// start and end.
			m_overallCntSet.disableResourceCounter();

    		m_overallPerfIndication.setLogData(endMsg);
    		m_overallPerfIndication.setStatus(status);
    		m_logger.log(m_overallPerfIndication);
		}
	}
	
	protected boolean isEnabled()
	{
		// The null check comes first because the indication exists only when logging was enabled
		// at construction.
		return (m_overallPerfIndication != null) && 
		     m_logger.isEnabled(m_overallPerfIndication.getLevel());
	}
	
	private void startPerf(final String status, final int level, final String msg)
	{
		if (m_logger.isEnabled(level))
		{
			// A fresh counter set per marker keeps concurrent markers from sharing counts.
			m_overallCntSet = new CCLResourceCounterSet("Execution", null);
            		m_overallPerfIndication = new LogPerfIndication("MDSRV", 
            				BuildVersionInfo.getBuildNumber(), m_overallCntSet);
			m_overallPerfIndication.setLevel(level);
			m_overallPerfIndication.setLogData(msg);
            		m_overallPerfIndication.setStatus(status);
			
    		// Counters are enabled after the indication is fully set up, just before the start
    		// record is written.
    		m_overallCntSet.enableResourceCounter(); // initialize perf counters
	        m_logger.log(m_overallPerfIndication);
		}
	}
}

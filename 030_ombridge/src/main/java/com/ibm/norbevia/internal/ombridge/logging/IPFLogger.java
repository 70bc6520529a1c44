/*
 * Adapts BridgeLogger to the IPF typed loggers: a trace logger named "Trace."+name for debug and
 * an audit logger named "Audit."+name for info and above. Debug text is wrapped in a CDATA trace
 * element. Other levels travel as the error message of an audit access indication. Each indication
 * carries the calling thread's request ID from BridgeLogger. Every exception from the logging
 * system is caught and dropped, so callers never see logging failures.
 */
package com.ibm.norbevia.internal.ombridge.logging;

import com.norbevia.indications.LogAuditAccessIndication;
import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogIPFControl;
import com.norbevia.indications.LogTraceIndication;
import com.norbevia.indications.LogTypedLogger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * This class defines bridge Logging interface
 * The IPFLogger class uses programmatic control and does not attempt
 * to parse the XML, it simply wraps it in a CDATA section
 */
public class IPFLogger extends BridgeLogger
{
	
	private static final String	TRACE	= "Trace." ;
	private static final String	AUDIT	= "Audit." ;
	private String componentName ="OMBRIDGE" ;
	private int componentVersion = 1 ;
	private LogTypedLogger log ;
	private LogTypedLogger auditLog ;

	/**
	 * Runs once when the class loads; a failed start is ignored.
	 */
	static
	{
		try
		{
			LogIPFControl.start();
		}
		catch (Exception e)
		{
		}
	}

	public IPFLogger(String name)
	{
		super() ;
		// If getInstance throws below, a logger stays null and the isEnabled checks fall into
		// their catch and return false, which silences that channel.
		this.auditLog = null ;
		try
		{
			
			log = LogTypedLogger.getInstance(TRACE + name,LogTraceIndication.class);
			auditLog  = LogTypedLogger.getInstance(AUDIT + name,LogAuditIndication.class);
		}
		catch (Exception t)
		{
		}
		
	}

	private void logTraceMessage(String s, int level)
	{
		try
		{
			LogTraceIndication ind = new LogTraceIndication(componentName,componentVersion);
			ind.setLevel(level) ;
			ind.setRequestID(BridgeLogger.getRequestID());
			StringBuffer buffer = new StringBuffer() ;
			buffer.append("<trace><![CDATA[ ") ;
			// split any CDATA terminator so the message cannot close the section
			buffer.append(String.valueOf(s).replace("]]>", "]]]]><![CDATA[>")) ;
			buffer.append(" ]]></trace>") ;
			ind.setMessage(buffer.toString());
			log.log(ind);
		}
		catch (Exception e)
		{
			
		}
	}

	private void logAuditMessage(String s, int level)
	{
		try
		{
			LogAuditAccessIndication ind = new LogAuditAccessIndication(componentName,componentVersion);
			ind.setLevel(level) ;
			ind.setRequestID(BridgeLogger.getRequestID());
			ind.setErrorMessage(s);
			auditLog.log(ind);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Debug Message
	 * 
	 * @param s
	 */
	public void debug(String s)
	{
		if (isDebugEnabled())
			logTraceMessage(s, 10000);
	}

	public void info(String s)
	{
		if (isInfoEnabled())
			logAuditMessage(s, 20000);
	}

	public void warn(String s)
	{
		if (isWarnEnabled())
			logAuditMessage(s, 30000);
	}

	public void error(String s)
	{
		if (isErrorEnabled())
			logAuditMessage(s, 40000);
	}
	
	public void error(Throwable t)
	{
		// With no message text, only the stack trace is logged.
		if (isErrorEnabled())
			logAuditMessage(formatMessage(null, t), 40000);
	}
	
	public void error(String s, Throwable t)
	{
		if (isErrorEnabled())
			logAuditMessage(formatMessage(s, t), 40000);
	}

	public void fatal(String s)
	{
		if (isFatalEnabled())
			logAuditMessage(s, 50000);
	}

	public void fatal(String s, Throwable t)
	{
		if (isFatalEnabled())
			logAuditMessage(formatMessage(s, t), 50000);
	}

	public boolean isDebugEnabled()
	{
		return isTraceLevelEnabled(10000);
	}

	public boolean isInfoEnabled()
	{
		return isTraceLevelEnabled(20000);
	}

	public boolean isWarnEnabled()
	{
		return isAuditLevelEnabled(30000);
	}

	public boolean isErrorEnabled()
	{
		return isAuditLevelEnabled(40000);
	}

	public boolean isFatalEnabled()
	{
		return isAuditLevelEnabled(50000);
	}

	private boolean isAuditLevelEnabled(int level)
	{
		try
		{
			// Any exception, including a null auditLog, reads as disabled.
			return auditLog.isEnabled(level);
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	private boolean isTraceLevelEnabled(int level)
	{
		try
		{
			return log.isEnabled(level);
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Gives "msg: " followed by the stack trace, or the trace alone when s is null; t must not be
	 * null.
	 */
	private String formatMessage(String s, Throwable t)
	{
		StringWriter sw = new StringWriter();
		if (s != null)
		{
			sw.write(s);
			sw.write(": ");
		}
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

}

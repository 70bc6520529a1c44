/*
 * Forwards log events to an external logging facility. addEvent turns each event into text, using
 * the throwable's toString for throwable messages and the plain message text for all other types,
 * then routes it by level. Errors and warnings are always printed under the audit category. Info
 * and trace events are printed under the trace category only while tracing is enabled, and other
 * levels are dropped. commit does nothing, so each event is written as soon as it arrives.
 */
package com.norbevia.xqe.runtree.olap.mdx.util;

import com.norbevia.xqe.trace.appender.Parameters;
import com.norbevia.xqe.trace.appender.XQELogAppender;
import com.norbevia.xqe.trace.logger.LogEvent;
import com.norbevia.xqe.trace.message.LogMessage;
import com.norbevia.xqe.trace.message.ThrowableMessage;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.logger.LogCommon;

public class XQECSAppender extends XQELogAppender
{
    private final static Common common = Common.getInstance();

    /**
     * Category names passed to the print call: audit for errors and warnings, trace for info and
     * trace events.
     */
    private final static String audit = "Audit.RTUsage.Cubics";
    private final static String trace = "Trace.Cubics";
    
    public XQECSAppender(Parameters params)
    {
        super(params);
    }
    
    public void addEvent(LogEvent anEvent) 
    {
        String message;

        LogMessage logMessage = anEvent.getLogMessage();
        switch(logMessage.getType()) {
            case THROWABLE:
                // Throwable messages are rendered with toString, which gives the class name and
                // detail message but no stack trace.
                message = ((ThrowableMessage)logMessage).getThrowable().toString();
                break;
            default:
                message = logMessage.getMessage();
        }
        
        switch(anEvent.getLevel()) {
            case ERROR:
            case WARN:
                // warnings and errors are always audited
                Common.getLog();
                LogCommon.print(99002, anEvent.getEventGroup(), audit, message);
                break;
            case INFO:            
                // The trace setting is read on every event, so turning it on or off affects the
                // next event without rebuilding the appender.
                if (Common.getCubics().traceEnabled()) {
                    Common.getLog();
                    LogCommon.print(99001, anEvent.getEventGroup(), trace, message);
                }
                break;
            case TRACE:                
                if (Common.getCubics().traceEnabled()) {
                    Common.getLog();
                    LogCommon.print(99000, anEvent.getEventGroup(), trace, message);
                }
                break;
        }
    }

    public void commit()
    {
    }
}

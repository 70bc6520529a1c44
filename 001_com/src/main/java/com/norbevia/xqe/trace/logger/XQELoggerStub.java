package com.norbevia.xqe.trace.logger;

import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.appender.XQELogAppender;
import com.norbevia.xqe.util.xml.serializer.XMLElement;

/**
 * Contains information (log level and appender) for each unique combination of component and
 * event group. 
 * This class is not synchronized. The collection of XQELoggerStub objects should be synchronized 
 * during concurrent access.
 * 
 */
public class XQELoggerStub
{
    /**
     * Unlike the component and event group, the appender and level can change, so the stub stores
     * a changeable setting for one key.
     */
    private XQELogAppender appender;
    
    @XMLElement(name = "Component")
    private final String component;
    
    @XMLElement(name = "EventGroup")
    private final String eventGroup;
    
    /**
     * No locking here; writes made through setLogLevel need the map's own synchronization to be
     * seen by other threads.
     */
    @XMLElement(name = "LogLevel")
    private LogLevel logLevel;
    
    /**
     * Construct a new XQELoggerStub with component and event group
     * as the key, and log level and appender as the value.
     * 
     * @param anAppender
     * @param aComponent
     * @param anEventGroup
     * @param aLevel
     */
    public XQELoggerStub(XQELogAppender anAppender,
                         String aComponent,
                         String anEventGroup,
                         LogLevel aLevel)
    {
        this.appender = anAppender;
        this.component = aComponent;
        this.eventGroup = anEventGroup;
        this.logLevel = aLevel;
    }
    
    /**
     * Getter method for the component.
     * @return the component
     */
    public String getComponent()
    {
        return component;
    }
    
    /**
     * Getter method for the event group.
     * @return the event group
     */
    public String getEventGroup()
    {
        return eventGroup;
    }
    
    /**
     * Get the current log level.
     * @return LogLevel
     */
    public LogLevel getLogLevel()
    {
        return this.logLevel;
    }
    
    /**
     * Get the appender.
     * @return appender
     */
    public XQELogAppender getAppender()
    {
        return this.appender;
    }
    
    /**
     * This method set the log level.
     * @param level The log level to be set.
     */
    public void setLogLevel(LogLevel level)
    {
        this.logLevel = level;
    }
    
    /**
     * This method set the appender.
     * @param anAppender An appender to be set.
     */
    public void setAppender(XQELogAppender anAppender)
    {
        this.appender = anAppender;
    }
}

package com.norbevia.xqe.trace;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.trace.appender.XQELogAppender;
import com.norbevia.xqe.trace.logger.XQELoggerImpl;
import com.norbevia.xqe.trace.message.InputStreamMessage;
import com.norbevia.xqe.trace.message.LocalizedMessage;
import com.norbevia.xqe.trace.message.LogMessage;
import com.norbevia.xqe.trace.message.StringMessage;
import com.norbevia.xqe.trace.message.ThrowableMessage;
import com.norbevia.xqe.trace.message.XmlMessage;

import java.io.InputStream;

import org.dom4j.Node;

/**
 * This is a thin wrapper. Every call that depends on the configuration first checks the reload
 * flag, so callers can keep one instance across reloads.
 */
public class XQELogger
{
    private XQELoggerImpl impl;
    private LogLevel defaultLevel;
    
    public XQELogger(XQELoggerImpl logger)
    {
        impl = logger;
        // The default level is captured once and reused when a new implementation is looked up, so
        // it survives reloads.
        defaultLevel = impl.getDefaultLevel();
    }

    private void checkLoggerImpl()
    {
        if (impl.needToReload()) {
            // This replaces the wrapped implementation with one taken from the current
            // configuration, keyed by the old service, component and event group.
            impl = XQELog.getLoggerImpl(impl.getService(), impl.getComponent(), impl.getEventGroup(), defaultLevel);
        }
    }

    public boolean isOn(LogLevel aLogLevel)
    {
        checkLoggerImpl();
        return impl.isOn(aLogLevel);
    }

    public boolean isOn()
    {
        checkLoggerImpl();
        return impl.isOn();
    }

    /**
     * Just like isOn(LogLevel) except that it only considers the loggers ability to log and does not
     * consider if its SLF4JLogger will handle events
     * @param aLogLevel
     * @return
     */
    public boolean isOnIgnoreSLF4JLogger(LogLevel aLogLevel)
    {
        // Override use stays on. Only the SLF4J logger check is turned off, unlike isOn(LogLevel).
        checkLoggerImpl();
        boolean useOverride = true;
        boolean considerSlf4jLogger = false;
        return impl.isOn(aLogLevel, useOverride, considerSlf4jLogger);
    }
    
    public void log(LogLevel aLogLevel, String message)
    {
        log(aLogLevel, OperationEnum.DEFAULT, message);
    }

    /**
     * Log a message with log level as default level of this logger
     * 
     * @param message
     */
    public void log(String message)
    {
        log(defaultLevel, OperationEnum.DEFAULT, message);
    }

    public void log(LogLevel aLogLevel, OperationEnum anOp, String message)
    {
        log(aLogLevel, anOp, new StringMessage(message));
    }

    /**
     * Log a message along with the duration.
     * 
     * @param aLogLevel
     * @param anOp
     * @param message
     * @param duration
     */
    public void log(LogLevel aLogLevel, OperationEnum anOp, String message, long duration)
    {
        // An empty file name means no separate target file.
        log(aLogLevel, anOp, new StringMessage(message), "", duration);
    }
    
    public void log(LogLevel aLogLevel, OperationEnum anOp, IMessageKey.Param0 key)
    {
        log(aLogLevel, anOp, new LocalizedMessage(key));
    }

    public void log(LogLevel aLogLevel, OperationEnum anOp, IMessageKey.Param1 key, String arg1)
    {
        log(aLogLevel, anOp, new LocalizedMessage(key, arg1));
    }

    public void log(LogLevel aLogLevel, OperationEnum anOp, IMessageKey.Param2 key, String arg1, String arg2)
    {
        log(aLogLevel, anOp, new LocalizedMessage(key, arg1, arg2));
    }
    
    public void log(LogLevel aLogLevel, OperationEnum anOp, IMessageKey.Param3 key, String arg1, String arg2, String arg3)
    {
        log(aLogLevel, anOp, new LocalizedMessage(key, arg1, arg2, arg3));
    }

    /**
     * Log a message with log level as default level of this logger
     * @param anOp
     * @param message
     */
    public void log(OperationEnum anOp, String message)
    {
        log(defaultLevel, anOp, message);
    }

    public void log(LogLevel aLogLevel, Node xmlDoc)
    {
        log(aLogLevel, OperationEnum.DEFAULT, xmlDoc);
    }

    public void log(LogLevel aLogLevel, Node xmlDoc, String fileName)
    {
        log(aLogLevel, OperationEnum.DEFAULT, xmlDoc, fileName);
    }
    
    /**
     * Log an xml document using the logger's default log level.
     * 
     * @param xmlDoc
     */
    public void log(Node xmlDoc)
    {
        log(defaultLevel, OperationEnum.DEFAULT, xmlDoc);
    }

    /**
     * Log an xml document using the logger's default log level.
     * 
     * @param xmlDoc
     * @param fileName
     */
    public void log(Node xmlDoc, String fileName)
    {
        log(defaultLevel, OperationEnum.DEFAULT, xmlDoc, fileName);
    }

    public void log(LogLevel aLogLevel, OperationEnum anOp, Node xmlDoc)
    {
        log(aLogLevel, anOp, new XmlMessage(xmlDoc));
    }

    public void log(LogLevel aLogLevel, OperationEnum anOp, Node xmlDoc, String fileName)
    {
        // A duration of -1 means no duration is recorded.
        log(aLogLevel, anOp, new XmlMessage(xmlDoc), fileName, -1);
    }

    /**
     * Log an xml file with the logger's defalt log level.
     * 
     * @param anOp
     * @param xmlDoc
     */
    public void log(OperationEnum anOp, Node xmlDoc)
    {
        log(defaultLevel, anOp, xmlDoc);
    }

    public void log(OperationEnum anOp, Node xmlDoc, String fileName)
    {
        log(defaultLevel, anOp, xmlDoc, fileName);
    }

    /**
     * Log an exception with the given log level.
     * 
     * @param aLogLevel
     * @param exception
     */
    public void log(LogLevel aLogLevel, Throwable exception)
    {
        log(aLogLevel, OperationEnum.DEFAULT, exception);
    }

    /**
     * Log an exception with the logger's default log level.
     * 
     * @param exception
     */
    public void log(Throwable exception)
    {
        log(defaultLevel, OperationEnum.DEFAULT, exception);
    }

    public void log(LogLevel aLogLevel, OperationEnum anOp, Throwable exception)
    {
        log(aLogLevel, anOp, new ThrowableMessage(exception));
    }

    public void log(LogLevel aLogLevel, String message, Throwable exception)
    {
        log(aLogLevel, OperationEnum.DEFAULT, message, exception);
    }

    /**
     * Log a message and an exception.
     * 
     * The logger's default log level is used to log the message.
     * 
     * @param message
     * @param ex
     */
    public void log(String message, Throwable ex)
    {
        log(defaultLevel, OperationEnum.DEFAULT, message, ex);
    }

    public void log(LogLevel aLogLevel, OperationEnum anOp, String message, Throwable exception)
    {
        log(aLogLevel, anOp, new ThrowableMessage(message, exception));
    }

    /**
     * Log an exception.
     * 
     * The logger's default log level is used.
     * 
     * @param anOp
     * @param exception
     */
    public void log(OperationEnum anOp, Throwable exception)
    {
        log(defaultLevel, anOp, exception);
    }

    public void log(LogLevel aLogLevel, InputStream stream)
    {
        log(aLogLevel, OperationEnum.DEFAULT, stream);
    }

    public void log(InputStream stream)
    {
        log(defaultLevel, OperationEnum.DEFAULT, stream);
    }

    public void log(OperationEnum anOp, InputStream stream)
    {
        log(defaultLevel, anOp, stream);
    }

    public void log(LogLevel aLogLevel, OperationEnum anOp, InputStream stream)
    {
        log(aLogLevel, anOp, new InputStreamMessage(stream));
    }
    
    public void log(int aLogLevel, String message)
    {
        // The int level is mapped through LogLevel.valueOf. Its handling of values out of range is
        // up to that enum.
        log(LogLevel.valueOf(aLogLevel), OperationEnum.DEFAULT, message);
    }
    
    public void log(int aLogLevel, int op, String message)
    {
        log(LogLevel.valueOf(aLogLevel), OperationEnum.valueOf(op), message);
    }

    private void log(LogLevel aLogLevel, OperationEnum anOp, LogMessage message)
    {
        log(aLogLevel, anOp, message, "", -1);
    }

    private void log(LogLevel aLogLevel, OperationEnum anOp, LogMessage message, String fileName, long duration)
    {
        // Every message path ends here, so the reload check happens once per log call.
        checkLoggerImpl();
        impl.log(aLogLevel, anOp, message, fileName, duration);
    }

    /**
     * This does nothing. The implementation is closed by XQELog.release, not by the wrapper.
     */
    public void close()
    {
    }

    public LogLevel getLogLevel()
    {
        checkLoggerImpl();
        return impl.getLogLevel();
    }

    public XQELogAppender getAppender()
    {
        checkLoggerImpl();
        return impl.getAppender();
    }

    /**
     * Sets and unsets the logger's testing mode.
     * 
     * @param flag
     *            turn on or off testing mode
     */
    public void setTestMode(boolean flag)
    {
        // This skips the reload check, so a wrapper flagged for reload sets test mode on its old
        // implementation.
        impl.setTestMode(flag);
    }
    
    public String getComponent()
    {
        checkLoggerImpl();
        return impl.getComponent();
    }
    
    public ServiceEnumeration getService()
    {
        checkLoggerImpl();
        return impl.getService();
    }
    
    public String getEventGroup()
    {
        checkLoggerImpl();
        return impl.getEventGroup();
    }
    
    /**
     * @return the default log level of this logger
     */
    public LogLevel getDefaultLevel()
    {
        // This is fixed when the wrapper is built and never changes.
        return defaultLevel;
    }

    public void log(String fileName, LogLevel aLogLevel, String message)
    {
        log(aLogLevel, OperationEnum.DEFAULT, new StringMessage(message), fileName, -1);
    }

    /**
     * Log a message to specified file with log level as default level of this logger
     * 
     */
    public void log(String fileName, String message)
    {
        log(defaultLevel, OperationEnum.DEFAULT, new StringMessage(message), fileName, -1);
    }

}

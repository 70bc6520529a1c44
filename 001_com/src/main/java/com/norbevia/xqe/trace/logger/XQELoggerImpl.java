package com.norbevia.xqe.trace.logger;

import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.QueryEngineLoggingUtils;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.trace.TraceContext;
import com.norbevia.xqe.trace.appender.Parameters;
import com.norbevia.xqe.trace.appender.XQELogAppender;
import com.norbevia.xqe.trace.appender.XQESLF4JAppender;
import com.norbevia.xqe.trace.config.LoggingOverrides;
import com.norbevia.xqe.trace.message.LogMessage;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.xml.serializer.XMLElement;

@XMLElement(name = "XQELogger")
public class XQELoggerImpl
{
    private static final String STR_SEP = ", ";
    private final XQELogAppender appender;
    private XQESLF4JAppender slf4jAppender = null;

    @XMLElement(name = "Service")
    private ServiceEnumeration service;
    @XMLElement(name = "Component")
    private String component;
    @XMLElement(name = "EventGroup")
    private String eventGroup;
    @XMLElement(name = "LogLevel", callMethod = "name")
    private LogLevel logLevel;
    @XMLElement(name = "Default", callMethod = "name")
    private final LogLevel defaultLevel; // never changes
    private boolean testMode = false;

    // set when this logger needs to be reloaded
    @XMLElement(name = "NeedReload")
    private volatile boolean needReload = false;
    // set when this logger has been closed
    @XMLElement(name = "IsClosed")
    private volatile boolean isClosed = false;

    public final static String CONFIG_USE_SLF4J_LOGGING = "general.useSlf4jLogging[@enabled]";

    public XQELoggerImpl(XQELogAppender anAppender,
                         ServiceEnumeration aService,
                         String aComponent,
                         String anEventGroup,
                         LogLevel aLevel,
                         LogLevel defaultLogLevel)
    {
        service = aService;
        appender = anAppender;
        component = aComponent;
        eventGroup = anEventGroup;
        logLevel = aLevel;
        defaultLevel = defaultLogLevel; // save default level

        XQEConfiguration xqeConfig =
                XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

        if (xqeConfig != null) {
            // SLF4J output is enabled by default when the property is absent, but it is skipped
            // when there is no XQE configuration at all.
            if (xqeConfig.getBooleanProperty(CONFIG_USE_SLF4J_LOGGING, true)) {
                Parameters params = new Parameters();
                params.addParameter("name", "slf4j");
                slf4jAppender = new XQESLF4JAppender(params);
            }
        }
    }

    /**
     * Asks about this logger's default level, considering both overrides and SLF4J.
     */
    public boolean isOn()
    {
        boolean useOverride = true;
        boolean considerSlf4jLogger = true;
        return isOn(defaultLevel, useOverride, considerSlf4jLogger);
    }

    public boolean isOn(LogLevel aLogLevel)
    {
        boolean useOverride = true;
        boolean considerSlf4jLogger = true;
        return isOn(aLogLevel, useOverride, considerSlf4jLogger);
    }

    /*
     * Determines whether logging at the specified log level is in effect for the current environment from
     * this XQELoggerImpl
     *
     * @param aLogLevel the log level to retrieve
     * @param useOverride flag to specify whether logging overrides, if any, should be considered
     * @param considerSlf4jLogger flag which indicates whether loggers defined in the SLF4J logging context
     *    should be considered, in addition to loggers configured via the normal (non-overrides) XQE logger context.
     *    Use false for callers invoking the double-override isOn method (see below) without also calling the
     *    single override isOn (otherwise they will see an increase in the visibility of (possibly repeated)
     *    messages on the SLF4J side)
     *
     * @return true if logging at the specified log level is in effect, false otherwise.
     */
    public boolean isOn(LogLevel aLogLevel, boolean useOverride, boolean considerSlf4jLogger)
    {
        if (isClosed)
            return false;

        IExecutionEnvironment env = ExecutionEnvironmentContext.getExecutionEnvironment();

        // check for DQA override:
        // if multiRequestContext is null - it probably means that we are out of query context and
        // should not check anything
        if (env != null)
        {
            MultiRequestContext multiRequestContext = env.getMultiRequestContextNoThrow();
            if (multiRequestContext != null)
            {
                // if DQA override has not been previously calculated (stored in multiRequestContext),
                // then calculate and store it there (lazy calculation)
                if (multiRequestContext.getDQALoggingLevel() == null)
                {
                    QueryEngineLoggingUtils.overrideXqeLoggingLevel(env.getRequestEnvironment());
                }

                LogLevel dqaLogLevel = multiRequestContext.getDQALoggingLevel();
                // A DQA level other than NONE decides the answer outright, ahead of request
                // overrides, SLF4J and default levels.
                if (dqaLogLevel != null && dqaLogLevel != LogLevel.NONE)
                {
                    return aLogLevel.compareTo(dqaLogLevel) >= 0;
                }
            }

            // Only check the logging override if we are in the context of an XQE request
            if (useOverride)
            {
                LoggingOverrides overrides = getLoggingOverrides(env);
                if (null != overrides)
                {
                    // XQE request-level logging overrides are available in this environment and should be used:
                    Boolean isOverrideOn = isOverrideOn(overrides, aLogLevel);
                    // An override can only switch logging on here. A false or null result falls
                    // through to the other checks, so an override never silences a level that the
                    // defaults enable.
                    if (Boolean.TRUE.equals(isOverrideOn)) {
                        return true;
                    }
                }
            }
        }

        if (considerSlf4jLogger)
        {
            if (slf4jAppender != null) {
                if (slf4jAppender.isOn(component, eventGroup, aLogLevel)) {
                    return true;
                }
            }
        }

        // check default levels
        if (appender != null) {
            // When the appender decides on its own, the logger's own logLevel is never consulted.
            if (appender.useAppenderIsOn())
            {
                return appender.isOn(component, eventGroup, aLogLevel);
            }
        }

        // NONE on either side means off. Otherwise a level is on when it is at or above the
        // threshold in enum order.
        if (LogLevel.NONE != aLogLevel && LogLevel.NONE != logLevel) {
            return (aLogLevel.compareTo(logLevel) >= 0);
        }
        return false;
    }

    /*
     * Retrieves the BIBus logging overrides for the current request
     */
    protected LoggingOverrides getLoggingOverrides(IExecutionEnvironment env)
    {
        if (env != null) {
            IRequestEnvironment reqEnv = env.getRequestEnvironment();
            return reqEnv != null ? reqEnv.getLoggingOverrides() : null;
        }
        return null;
    }

    /*
     * Determines whether logging at the specified log level is in effect for this particular component
     * and eventGroup, for the specified overrides
     *
     * @param overrides the request level logging overrides for which to check
     * @param aLogLevel the log level to check for
     *
     * @return true if logging at the specified log level is in effect, false otherwise, or null if
     *     override(s) do not affect this component and event group
     */
    protected Boolean isOverrideOn(LoggingOverrides overrides, LogLevel aLogLevel)
    {
        // Returns null when there are no overrides or none applies, so callers can tell "not
        // affected" apart from "off".
        if (null != overrides){
            LogLevel overriddenLevel = overrides.getLogLevel(component, eventGroup);

            if (null != overriddenLevel) {
                if ((LogLevel.NONE != aLogLevel) && (LogLevel.NONE != overriddenLevel)) {
                    return (aLogLevel.compareTo(overriddenLevel) >= 0);
                }
                return false;
            }
        }
        return null;
    }

    public void log(LogLevel aLogLevel,
                    OperationEnum anOp,
                    LogMessage message,
                    String fileName,
                    long duration)
    {
        // look for overrides for this particular component.eventGroup
        IExecutionEnvironment env = ExecutionEnvironmentContext.getExecutionEnvironment();

        LoggingOverrides overrides = getLoggingOverrides(env);

        // The global check leaves out overrides and SLF4J because each is evaluated separately
        // below, which lets the event go to each destination that wants it.
        boolean useOverride = false;
        boolean considerSlf4jLogger = false;
        boolean isOnGlobal = isOn(aLogLevel, useOverride, considerSlf4jLogger);
        Boolean isOnOverride = isOverrideOn(overrides, aLogLevel);
        boolean hasCustomAppenders = (null != overrides && overrides.hasCustomAppenders());
        boolean isOnSlf4jLogger = false;
        if (slf4jAppender != null) {
            isOnSlf4jLogger = slf4jAppender.isOn(component, eventGroup, aLogLevel);
        }

        LogEvent event = null;

        // optimization: only create an event if we have somewhere to actually log it!
        if (!(isOnGlobal || Boolean.TRUE.equals(isOnOverride)) && !isOnSlf4jLogger) {
            return;
        }

        String camSessionId = "";
        // Test mode leaves the session id empty so that output stays comparable with gold files.
        if (!testMode && env != null && env.getRequestEnvironment() != null)
        {
            camSessionId = env.getRequestEnvironment().getCAMUserSessionID();
        }

        event = new LogEvent(Thread.currentThread().getId(), camSessionId, aLogLevel,
                             component, eventGroup, anOp, message);
        event.setFileName(fileName);
        if (duration != LogEvent.NULL_DURATION) {
            event.setDuration(duration);
        }
        if (testMode)
        {
            event.clearTimestamp();
        }

        if (isOnGlobal && appender != null) {
            appender.addEvent(event);
        }
        if (isOnSlf4jLogger) {
            slf4jAppender.addEvent(event);
        }

        // if override is on, then log there as well
        if (hasCustomAppenders && (Boolean.TRUE.equals(isOnOverride) || (isOnGlobal && isOnOverride == null)))
        {
            TraceContext ctx = TraceContext.get();
            if (null != ctx)
            {
                XQELogAppender customAppender = ctx.getCustomLogAppender();
                if (null != customAppender) {
                    customAppender.addEvent(event);
                }
            }
        }
    }

    public void close()
    {
        // After closing, isOn always returns false, but log still checks SLF4J and overrides on
        // its own.
        isClosed = true;
    }

    protected static String getRequestId()
    {
        String reqID = "";
        IExecutionEnvironment env = ExecutionEnvironmentContext.getExecutionEnvironment();
        if (env != null && env.getRequestEnvironment() != null)
        {
            reqID = env.getRequestEnvironment().getRequestID();
        }
        return reqID;
    }

    public LogLevel getLogLevel()
    {
        return logLevel;
    }

    public LogLevel getDefaultLevel()
    {
        return defaultLevel;
    }

    public XQELogAppender getAppender()
    {
        return appender;
    }

    public void setTestMode(boolean flag)
    {
        testMode = flag;
    }

    protected boolean getTestMode()
    {
        return testMode;
    }

    public ServiceEnumeration getService()
    {
        return service;
    }

    public String getComponent()
    {
        return component;
    }

    public void setComponent(String aComponent)
    {
        component = aComponent;
    }

    public String getEventGroup()
    {
        return eventGroup;
    }

    public void setEventGroup(String anEventGroup)
    {
        eventGroup = anEventGroup;
    }

    public void setReloadFlag()
    {
        needReload = true;
    }

    public boolean needToReload()
    {
        return needReload;
    }

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append(service.name()).append(STR_SEP);
        buf.append(component).append(STR_SEP);
        buf.append(eventGroup).append(STR_SEP);
        buf.append(logLevel.name()).append(STR_SEP);
        buf.append(defaultLevel.name());
        return buf.toString();
    }
}

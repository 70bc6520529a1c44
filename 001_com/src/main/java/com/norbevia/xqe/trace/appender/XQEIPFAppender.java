/*
 * Sends log events to IPF typed loggers as audit records. The constructor initializes IPF control
 * and marks the appender initialized only if that succeeds; until then addEvent drops events and
 * isOn answers false. Each event goes to a logger keyed by prefix, component and event group,
 * cached in a map guarded by a read-write lock. Events at WARN and above become audit access
 * indications whose log data is wrapped in a parameters XML fragment, and the rest become plain
 * audit indications. Unlike the base class, nothing is queued: each event is logged on the
 * caller's thread.
 */
package com.norbevia.xqe.trace.appender;

import com.norbevia.indications.LogAuditAccessIndication;
import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogIPFControl;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.logger.LogEvent;
import com.norbevia.xqe.util.StringSubstitutionEngine;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class XQEIPFAppender extends XQELogAppender {
    private static final String FAILED_TO_INITIALIZE_IPF = "Failed to initialize IPF";

    private static final String QUERY_SERVICE = "QueryService";

    /**
     * First segment of every logger key; the ipfLoggerPrefix parameter replaces it, so with
     * defaults a key reads Audit.RTUsage.<component>.<eventGroup>.
     */
    private String ipfLoggerPrefix = "Audit.RTUsage";

    /**
     * Plain HashMap, so every read and insert in getIPFLogger runs under lock.
     */
    private Map<String, LogTypedLogger> loggers = new HashMap<String, LogTypedLogger>();

    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private final static String AUDIT_PARAM_XML_START = "<parameters><item name=\"";

    private final static String ITEM_END = "\">";

    private final static String AUDIT_PARAM_XML_END = "</item></parameters>";

    private final static String CDATA_BEGIN = "<![CDATA[";

    private final static String CDATA_END = "]]>";

    /**
     * Static and only ever set to true, never cleared, not even by close; instanceCreated reports
     * it.
     */
    private static final AtomicBoolean INSTANCE_CREATED = new AtomicBoolean(false);

    public XQEIPFAppender(final Parameters param) {
        super(param);

        ipfLoggerPrefix = param.getString("ipfLoggerPrefix", ipfLoggerPrefix);

        try {
            // A false return is handled like an exception: the failure goes to stderr,
            // isInitialized stays false, and the instance drops every event.
            if (!LogIPFControl.initialize()) {
                System.err.println(FAILED_TO_INITIALIZE_IPF);
                return;
            }
            isInitialized = true;
            INSTANCE_CREATED.set(true);
        } catch (Exception e) {
            System.err.println(FAILED_TO_INITIALIZE_IPF);
            e.printStackTrace();
            isInitialized = false;
        }
    }

    @Override
    public void addEvent(final LogEvent event) {
        if (isInitialized) {
            // A logger is looked up, and created on first use, for every event, even one whose
            // level it will reject.
            LogTypedLogger logger = getIPFLogger(event.getComponent(), event.getEventGroup());
            // Levels without a case make toIPFLogLevel throw XQERuntimeException, which propagates
            // out of addEvent.
            int ipfLevel = toIPFLogLevel(event.getLevel());
            if (logger != null && logger.isEnabled(ipfLevel)) {
                // 30000 is WARN's value, so WARN, ERROR, CRITICAL and NONE go out as access
                // indications, while TRACE and INFO go out as plain audit indications.
                if (ipfLevel >= 30000) {
                    logger.log(createAuditAccessIndication(event));
                } else {
                    logger.log(createAuditIndication(event));
                }
            }
        }
    }

    private static LogAuditIndication createAuditIndication(final LogEvent event) {
        Map<String, String> contextAttributes = event.getContextAttributes();

        // Map.get yields null when the context has no requestId, and that null is passed on as it
        // is.
        String requestId = contextAttributes.get("requestId");

        LogAuditIndication indication = new LogAuditIndication(event.getComponent(), 0);
        indication.setLevel(toIPFLogLevel(event.getLevel()));
        indication.setRequestID(requestId);
        indication.setThreadID(String.valueOf(event.getThreadId()));
        indication.setTime(event.getTimestamp());
        indication.setLogData(event.getLogMessage().getMessage());
        indication.setSessionID(event.getCAMSessionId());

        // The op's name is used when set, otherwise its toString.
        if (event.getOp().getName() != null) {
            indication.setOperation(event.getOp().getName());
        } else {
            indication.setOperation(event.getOp().toString());
        }
        return indication;
    }

    private static LogAuditAccessIndication createAuditAccessIndication(final LogEvent event) {
        Map<String, String> contextAttributes = event.getContextAttributes();

        String requestId = contextAttributes.get("requestId");
        // The rolapCube attribute, when present, names the cube both in the log data and in the
        // object path.
        String cubeName = contextAttributes.get("rolapCube");

        LogAuditAccessIndication indication = new LogAuditAccessIndication(event.getComponent(), 0);
        indication.setLevel(toIPFLogLevel(event.getLevel()));
        indication.setRequestID(requestId);
        indication.setThreadID(String.valueOf(event.getThreadId()));
        indication.setTime(event.getTimestamp());
        indication.setLogData(formatLogDataXML(event.getLogMessage().getMessage(), cubeName));
        indication.setObjectType(QUERY_SERVICE);
        indication.setSessionID(event.getCAMSessionId());

        if (event.getOp().getName() != null) {
            indication.setOperation(event.getOp().getName());
        } else {
            indication.setOperation(event.getOp().toString());
        }

        // Status is set only when the op carries one.
        if (event.getOp().getStatus() != null) {
            indication.setStatus(event.getOp().getStatus());
        }

        if (cubeName != null) {
            indication.setObjectPath(cubeName);
        }
        return indication;
    }

    /**
     * Formats logData section of XML
     * @param message
     * @param cubeName
     * @return the logData XML.
     */
    protected static String formatLogDataXML(final String message, final String cubeName) {
        // Example: a message of done with no cube gives <parameters><item
        // name=""><![CDATA[done]]></item></parameters>, an empty item name.
        StringBuilder sb = new StringBuilder(AUDIT_PARAM_XML_START);
        if (cubeName != null) {
            // The cube name goes into the item name attribute with XML special characters escaped.
            sb.append("Cube " + StringSubstitutionEngine.escapeString(cubeName));
        }
        sb.append(ITEM_END);
        sb.append(CDATA_BEGIN);
        sb.append(message);
        sb.append(CDATA_END);
        sb.append(AUDIT_PARAM_XML_END);
        return sb.toString();
    }

    private static int toIPFLogLevel(final LogLevel level) {
        switch (level) {
        case TRACE:
            return 10000;
        case INFO:
            return 20000;
        case WARN:
            return 30000;
        case ERROR:
            return 40000;
        case CRITICAL:
            return 50000;
        // The largest int ranks NONE above every other level, so in addEvent it also takes the
        // access indication path.
        case NONE:
            return Integer.MAX_VALUE;
        default:
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "LogLevel " + level.name()
                    + "is not supported.");
        }
    }

    @Override
    public boolean useAppenderIsOn() {
        // Overrides the base class's false and is paired with the isOn override below, which
        // answers from the IPF logger's own level check.
        return true;
    }

    /**
     * Checks whether logging is turned on.
     */
    @Override
    public boolean isOn(final String component, final String eventGroup, final LogLevel level) {
        if (isInitialized) {
            LogTypedLogger logger = getIPFLogger(component, eventGroup);
            // Creates and caches a logger for this key if none exists yet.
            return logger.isEnabled(toIPFLogLevel(level));
        }
        return false;
    }

    private LogTypedLogger getIPFLogger(final String component, final String eventGroup) {
        StringBuilder buffer = new StringBuilder(ipfLoggerPrefix);
        buffer.append(".").append(component).append(".").append(eventGroup);

        LogTypedLogger logger = null;

        String key = buffer.toString();

        // Most calls find the key under the shared read lock; on a miss the write lock is taken
        // and the map checked again, because another thread may have added the same key in
        // between, and without the recheck a second logger would replace the first.
        lock.readLock().lock();
        try {
            logger = loggers.get(key);
        } finally {
            lock.readLock().unlock();
        }

        if (logger == null) {
            lock.writeLock().lock();
            try {
                logger = loggers.get(key);
                if (logger == null) {
                    // Every key gets a logger typed for LogAuditIndication, including those that
                    // later receive access indications.
                    logger = LogTypedLogger.getInstance(key, LogAuditIndication.class);
                    loggers.put(key, logger);
                }
            } finally {
                lock.writeLock().unlock();
            }
        }

        return logger;
    }

    @Override
    public void commit() {
        // Do nothing
    }

    @Override
    public void close() {
        // Only the constructor sets isInitialized to true, so a closed instance stays off:
        // addEvent drops events and isOn returns false.
        synchronized (loggers) {
            loggers.clear();
            isInitialized = false;
        }
    }

    /**
     * Returns whether an instance of audit is successfully created.
     * @return the instanceCreated
     */
    public static boolean instanceCreated() {
        return INSTANCE_CREATED.get();
    }
}

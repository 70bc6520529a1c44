package com.norbevia.xqe.ma4j.framework;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.EventGroup;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

/**
 * Loggers of the MA (metadata access) queries.
 */
public final class MAQueryLog {

    /**
     * Only static lookups are offered, so the class is never instantiated.
     */
    private MAQueryLog() {
    }

    /**
     * The logger of the MA run tree nodes (XQE service, Runtree event group, warnings and errors
     * by default).
     */
    public static XQELogger getRuntreeLogger() {
        // WARN is the default level, so only warnings and errors are logged here.
        return XQELog.getLogger(ServiceEnumeration.XQE, "XQE", EventGroup.RUNTREE, LogLevel.WARN);
    }
}

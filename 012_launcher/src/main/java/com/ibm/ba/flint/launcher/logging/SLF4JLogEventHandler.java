/*
 * Replays received LogEvents into local SLF4J loggers. Each event becomes one message string and
 * is logged at its mapped level under a logger named by the event. While it is logged, the event's
 * MDC entries are added to the calling thread's MDC. Loggers are cached per name in a concurrent
 * map.
 */
package com.ibm.ba.flint.launcher.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class SLF4JLogEventHandler implements LogEventHandler {
    private final ConcurrentMap<String, Logger> name2Logger;

    public SLF4JLogEventHandler() {
        this.name2Logger = new ConcurrentHashMap<>();
    }

    /**
     * For thread "main", message "hi" and NDC "x", this gives "[Thread:main] hi\nNDC[x]". Location
     * info and each throwable line follow on their own lines.
     */
    private static String buildMessage(final LogEvent e) {
        final StringBuilder builder = new StringBuilder();

        // With one argument, isNoneEmpty is true only for a non-null, non-empty string.
        if (StringUtils.isNoneEmpty(e.getThreadName())) {
            builder.append("[Thread:").append(e.getThreadName()).append("] ");
        }

        builder.append(e.getMessage());

        if (StringUtils.isNoneEmpty(e.getNdc())) {
            builder.append("\nNDC[").append(e.getNdc()).append(']');
        }

        if (null != e.getLocationInfo()) {
            builder.append("\n").append(e.getLocationInfo()).append(']');
        }

        if (null != e.getThrowable() && e.getThrowable().length > 0) {
            for (final String line : e.getThrowable()) {
                builder.append("\n").append(line);
            }
        }

        return builder.toString();
    }

    @Override
    public void handleEvent(final LogEvent e) {
        final Logger logger = getLogger(e.getLoggerName());
        final String message = buildMessage(e);

        // The thread's MDC is saved first, so event entries do not outlive this call. The finally
        // block restores it, or clears the MDC if it was empty.
        final Map<String, String> mdcBackup = MDC.getCopyOfContextMap();
        try {
            updateMDC(e.getMdc());

            // A null level throws NullPointerException from the switch, but the finally block
            // still restores the MDC.
            switch (e.getLevel()) {
                case DEBUG:
                    logger.debug(message);
                    break;

                // SLF4J has no fatal level, so FATAL shares the error level.
                case ERROR:
                case FATAL:
                    logger.error(message);
                    break;

                case INFO:
                    logger.info(message);
                    break;

                case TRACE:
                    logger.trace(message);
                    break;

                case WARN:
                    logger.warn(message);
                    break;
            }
        } finally {
            if (null != mdcBackup) {
                MDC.setContextMap(mdcBackup);
            } else {
                MDC.clear();
            }
        }
    }

    private Logger getLogger(final String name) {
        // Each name gets one logger, created on first use.
        return name2Logger.computeIfAbsent(name, LoggerFactory::getLogger);
    }

    private void updateMDC(final Map<String, String> mdc) {
        // A null or empty map leaves the MDC unchanged; otherwise event keys overwrite existing
        // ones.
        if (null == mdc || mdc.isEmpty()) return;

        for (final Map.Entry<String, String> e : mdc.entrySet()) {
            MDC.put(e.getKey(), e.getValue());
        }
    }
}

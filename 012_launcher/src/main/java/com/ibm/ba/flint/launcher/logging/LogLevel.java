/*
 * Severity carried by a LogEvent; SLF4JLogEventHandler logs FATAL as error.
 */
package com.ibm.ba.flint.launcher.logging;

public enum LogLevel {
    DEBUG,
    TRACE,
    INFO,
    WARN,
    ERROR,
    FATAL
}

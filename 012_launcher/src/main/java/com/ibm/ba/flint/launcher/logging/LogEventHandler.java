/*
 * Receives each LogEvent that a JsonEventProcessor reads from its stream.
 */
package com.ibm.ba.flint.launcher.logging;

@FunctionalInterface
public interface LogEventHandler {
    void handleEvent(LogEvent event);
}

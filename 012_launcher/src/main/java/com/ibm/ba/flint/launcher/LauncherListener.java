package com.ibm.ba.flint.launcher;

/**
 * Implements the callback methods required to respond to life cycle events from a {@link Launcher}.
 * 
 *
 */
public interface LauncherListener {
    /** Notification that the serviced Flint process has started. */
    void onServerStarted(Launcher theServer);

    /** Notification that the server is now available to accept an incoming connection. */
    void onServerConnectionUp(Launcher theServer);

    /** Notification that the server is now <em>NOT</em> available to accept an incoming connection. */
    void onServerConnectionDown(Launcher theServer);

    /** Notification that the serviced server process wrote a line to {@code STDOUT}. */
    void onServerConsoleOut(Launcher theServer, String theLine);

    /** Notification that the server's process has terminated. */
    void onServerTerminated(Launcher theServer, int theExitValue);
}

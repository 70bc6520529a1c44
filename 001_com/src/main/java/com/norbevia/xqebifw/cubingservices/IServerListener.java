package com.norbevia.xqebifw.cubingservices;

/**
 * Provides interface to subscribe for server events
 */
public interface IServerListener
{
    /**
     * Listener interface that is notified if server starts or stops a process pool
     * 
     * Unless a listener's notification methods do their work very quickly, 
     * it's best to have them do their work on a separate thread.
     * Synchronized listener methods should be avoided.
     * 
     */
    void shutdown();
    /**
     * Minimum and maximum pool sizes as announced by the server.
     */
    void setThreadPoolSize(int minSize, int maxSize);
}

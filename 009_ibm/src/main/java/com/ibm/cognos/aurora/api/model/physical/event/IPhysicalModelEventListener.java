package com.ibm.cognos.aurora.api.model.physical.event;

/**
 * Told of the changes a physical model watcher notices, and when it starts and stops listening
 * to a watcher.
 */
public interface IPhysicalModelEventListener
{
    void onEvent(PhysicalModelEvent event);

    /**
     * onConnect and onDisconnect bracket the events received from that watcher.
     */
    void onConnect(IPhysicalModelWatcher watcher);

    void onDisconnect(IPhysicalModelWatcher watcher);
}

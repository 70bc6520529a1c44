package com.ibm.cognos.aurora.api.model.physical.event;

/**
 * Told of the changes a physical model watcher notices.
 */
public interface IPhysicalModelEventListener
{
    void onEvent(PhysicalModelEvent event);
}

package com.norbevia.xqe.util.memory;

/**
 * Memory notification listener interface
 *
 */
public interface IMemoryNotificationListener {

    /**
     * Memory notification callback.
     *
     * @param memoryNotification
     */
    public void handleNotification(MemoryNotification memoryNotification);

}

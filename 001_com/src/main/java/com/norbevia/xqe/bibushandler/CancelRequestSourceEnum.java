package com.norbevia.xqe.bibushandler;

/**
 * The source of the cancel request.
 * <ul>
 * <li><b>NONE</b> request was not cancelled.</li>
 * <li><b>USER</b> cancelled by user</li>
 * <li><b>RESOURCE_MONITOR</b> cancelled by an internal resource monitor</li>
 * <li><b>EXCESSIVE_GARBAGE_COLLECTION</b> cancelled by an excessive garbage collection</li>
 * </ul>
 */
public enum CancelRequestSourceEnum {
    /**
     * NONE is what CancelManager reports before any cancel; the others record which cancel path
     * was used.
     */
    NONE,USER,RESOURCE_MONITOR,EXCESSIVE_GARBAGE_COLLECTION;
}

/*
 * Management interface that exposes the memory-usage table object to JMX clients.
 */
package com.norbevia.xqe.mib;

public interface XqeMemoryUsageMBean {
    public XqeMemoryUsageTableImpl accessXqeMemoryUsageTable(); 
}

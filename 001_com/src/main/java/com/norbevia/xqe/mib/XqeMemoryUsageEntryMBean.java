package com.norbevia.xqe.mib;

import com.syrerio.virtagent.SnmpException;

/**
 * The agent Memory Metrics Mib definition for table entries.
 */
public interface XqeMemoryUsageEntryMBean {
   /**
    * Access the value for the cumulative byte size of a tracked object
    */
   public Long getXqeMemoryUsageBytes() throws SnmpException;

   /**
    * Access the value for the name attributed to the object being tracked
    */
   public String getXqeMemoryUsageName() throws SnmpException;

   /**
    * Access the value for the index of the XqeMemoryUsageEntry mbean
    */
   public Integer getXqeMemoryUsageIndex() throws SnmpException; 
}

package com.norbevia.mfw4j.framework.log;

import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;

/**
 * Event for a persistent cluster, identified by its hash code rather than a reference to the
 * cluster; the constructor is empty.
 */
public final class MFWLogPersistentCluster extends MFWLogEventObject
   {
   /**
    * @param reuseInfo - reuse information of the persistent cluster
    * @param clusterHashCode - hash code of the cluster
    * @param eventStr - description of the event being logged
    */
   public MFWLogPersistentCluster(MFWConnectionReuseInfo reuseInfo, int clusterHashCode, String eventStr)
      {
      }
   }

package com.norbevia.mfw4j.framework.log;

import com.norbevia.mfw4j.framework.MFWCluster;

/**
 * This is the 1 time per distinctive eviction manager check only. It is not in the critical path of the MFW
 * core.  This only marks the times when certain distinctive actions are taken for evictions.
 *
 */
public final class MFWLogEvictionExamination extends MFWLogEventObject
   {

   /**
    * PMC is looking whether a cluster is refernced by any of the PMC for given Appserver or not
    */
   public MFWLogEvictionExamination(String method, MFWCluster cluster)
      {
      }

   /**
    * Eviction Manager is selecting the cluster to be evicted
    */
   public MFWLogEvictionExamination(String method, int totalClusterSelectedForEviction)
      {
      }

   }

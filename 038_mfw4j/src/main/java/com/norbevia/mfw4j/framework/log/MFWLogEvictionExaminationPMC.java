package com.norbevia.mfw4j.framework.log;

import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;

/**
 * This is the periodic actions of the eviction manager as it looks for pooled connections to be evicted.
 * This logging may become level 0 logging if we wish to keep an eye on the workings of the periodic
 * eviction look ups, however this might be reserved for diagnosing issues of lost managed connections
 * under load.  This least fine granular information which will only log this when a match of the target
 * period managed connection to be evicted is found.
 *
 */
public final class MFWLogEvictionExaminationPMC extends MFWLogEventObject
   {
   /**
    * PMC is looking whether a cluster is refernced by any of the PMC for given appserver type or not
    */
   public MFWLogEvictionExaminationPMC(String method, String appServerType, int totalPMC)
      {
      }

   /**
    * Eviction Manager is selecting the cluster to be evicted
    */
   public MFWLogEvictionExaminationPMC(String method, MFWConnectionReuseInfo reuseInfo, String logMessage)
      {
      }
   }

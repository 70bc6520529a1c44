package com.norbevia.mfw4j.framework.log;

import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;

/**
 * This class will be used when a cluster is evicted by the Eviction manager
 *
 */
public class MFWLogEviction extends MFWLogEventObject
   {
   /**
    * @param method
    * @param reuseInfo of the cluster which is marked for eviction - cannot be null
    * @param evictionReason
    */
   public MFWLogEviction(String method, MFWConnectionReuseInfo reuseInfo, String evictionReason)
      { // No conditional logic for level 0 logging
      }
   }

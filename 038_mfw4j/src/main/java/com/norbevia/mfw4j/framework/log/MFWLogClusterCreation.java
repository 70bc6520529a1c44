package com.norbevia.mfw4j.framework.log;

import com.norbevia.mfw4j.framework.MFWCluster;

/**
 * Event for cluster creation; every method is empty, so constructing it records nothing.
 */
public class MFWLogClusterCreation extends MFWLogEventObject
   {
   /**
    * @param method
    * @param cluster
    *  - MFWCluster which is being created - cannot be null
    */
   public MFWLogClusterCreation(String method, MFWCluster cluster)
      { // No conditional logic for level 0 logging
      }
   }

package com.norbevia.mfw4j.framework.log;

import com.norbevia.mfw4j.framework.MFWCluster;

/**
 * Event for cluster deletion; the constructor ignores its arguments, so nothing is recorded.
 */
public class MFWLogClusterDeletion extends MFWLogEventObject
   {
   /**
    * @param method
    * @param cluster
    *  - MFWCluster which is being deleted - cannot be null
    */
   public MFWLogClusterDeletion(String method, MFWCluster cluster)
      { // No conditional logic for level 0 logging
      }
   }

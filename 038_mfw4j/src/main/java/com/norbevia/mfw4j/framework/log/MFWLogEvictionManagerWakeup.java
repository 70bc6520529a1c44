package com.norbevia.mfw4j.framework.log;

/**
 * This class will be used when the eviction manager is invoked
 *
 */
public class MFWLogEvictionManagerWakeup extends MFWLogEventObject
   {
   /**
    * @param method
    */
   public MFWLogEvictionManagerWakeup(String method)
      { // No conditional logic for level 0 logging
      }
   }

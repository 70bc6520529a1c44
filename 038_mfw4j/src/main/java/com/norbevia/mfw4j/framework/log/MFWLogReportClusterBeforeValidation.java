package com.norbevia.mfw4j.framework.log;

import com.norbevia.mfw4j.framework.MFWCluster;

/**
 * This class will be used to log the cluster using the new DOM4J based logging for improved performance
 *
 */
public class MFWLogReportClusterBeforeValidation extends MFWLogEventObject
   {
   /**
    * @param method which is triggering the event
    * @param cluster which has to be validated
    */
   public MFWLogReportClusterBeforeValidation(String method, MFWCluster cluster)
      {
      }
   }

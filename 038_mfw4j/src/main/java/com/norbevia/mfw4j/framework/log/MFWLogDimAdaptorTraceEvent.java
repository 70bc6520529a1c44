package com.norbevia.mfw4j.framework.log;

import java.util.List;

/**
 * This is very simple logging of Dimensionally Adapted requests and responses such that Dimensionally
 * Adapted requests can be replayed. This is a catch all class which can be extended to include all
 * such Dimensionally Adapted requests and responses such that they may be replayed by a separate
 * program.
 *
 */
public final class MFWLogDimAdaptorTraceEvent extends MFWLogEventObject
   {
   /**
    * Every trace method in this class is empty, so calls cost only argument evaluation, including
    * the varargs array.
    */
   public void log(String ... debugStrings)
      { // No conditional logic for level 3 logging
      }

   public void logMDRequest(String mdsg_response_operationUUID, String mdRequest)
      {
      }

   public void logMDResponse(String mdsg_response_operationUUID, String mdResponse)
      {
      }

   /**
    * Overload for record lists; with a null argument, Java cannot choose between this and the
    * String overload without a cast.
    */
   public void logMDResponse(String mdsg_response_operationUUID, List <?> vMDRecords)
      {
      }
   }

package com.norbevia.mfw4j.framework.log;

/**
 * Event carrying a report path and a StringBuffer; the constructor keeps neither argument.
 */
public final class MFWLogReportToV5Event extends MFWLogEventObject
   {
   /**
    * Callers may keep changing the buffer after this call, because the event holds no reference to
    * it.
    */
   public MFWLogReportToV5Event(String method, String reportPath, StringBuffer v5 )
      { // No conditional logic for level 2 logging
      }
   }

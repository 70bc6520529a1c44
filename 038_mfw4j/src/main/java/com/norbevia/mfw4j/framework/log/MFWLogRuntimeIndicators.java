package com.norbevia.mfw4j.framework.log;

/**
 * This class is used to store various objects or other content which can be used
 * within log level 3 when a log level 3 may be common to 2 methods. This is
 * useful as an association key in cases where there is not storage within the
 * method itself or it's ancestral hierarchy.
 *
 * One such example is the case where a MFWAdaptorPhysMetadataMDSRV.java attaches
 * it's thread id to this object and the same thread id is associated to
 * MDSRV XMLObjects. This allows for complete log level 1 MFW logging within
 * MFWAdaptorPhysMetadataMDSRV.java where as log level 3 operates only within
 * known sections of code that one may wish to investigate to better tune.
 *
 * This class is generally not destroyed but logged as part of defects.
 *
 */
public final class MFWLogRuntimeIndicators extends MFWLogEventObject
   {
   /**
    * @param aHint - a message indicating where this object came from
    * use of a constructor for provides identity that this class is a
    * log level 3 class only.
    */
   public MFWLogRuntimeIndicators(String aHint)
      {
      }

   }

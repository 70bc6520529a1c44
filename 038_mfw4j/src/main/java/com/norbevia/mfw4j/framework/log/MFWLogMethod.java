package com.norbevia.mfw4j.framework.log;

/**
 * This class is used at the method level during first pass implementation. It serves to facilitate
 * those cases where there is a need to introspect into the method to know how long a particular method
 * took to execute as well as it's thread and session if there was one.
 *
 * It was a useful means of determining how to better tune the core of the MFW for the
 * initial phases of development.
 *
 */
public final class MFWLogMethod extends MFWLogEventObject
   {

   /**
    * The only difference between method level logging and whatever one would call log level 3 is
    * is that fine granular logging (level 3 and above) can be smeared throughout the entire body of any
    * given method were as MFWLogMethod (currently log level 1) captures entry and exit points of a method and the
    * elapsed time between the two.
    * @param method - method triggering this method event
    */
   public MFWLogMethod(String method)
      {
      }
   }

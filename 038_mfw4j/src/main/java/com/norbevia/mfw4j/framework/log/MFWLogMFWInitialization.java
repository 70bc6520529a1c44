package com.norbevia.mfw4j.framework.log;

/**
 * Initialization event; the event code and instance identifier are ignored.
 */
public class MFWLogMFWInitialization extends MFWLogEventObject
   {
   /**
    * @param method
    * @param event
    * @param mfwInstanceIdentifier - identifier of the MFW instance being initialized
    */
   public MFWLogMFWInitialization(String method, int event, String mfwInstanceIdentifier)
      {

      }
   }

package com.norbevia.mfw4j.framework.log;

/**
 * Event for an MDSRV request and its result. The requestID passed to logResult is expected to
 * match the one given to the constructor.
 */
public final class MFWLogMDSRVBridge extends MFWLogEventObject
   {
   /**
    * @param requestID - the request ID that is used for this call to MDSRV
    * @param request - the request sent to to MDSRV
    */
   public MFWLogMDSRVBridge(String requestID, String request)
     {
     }

   /**
    * This widens destroy from package-private to public, so callers outside this package can call
    * it.
    */
   @Override
   public void destroy()
      { // No conditional logic for level 0 logging
      }

   /**
    * The body is empty, so the response string is not kept.
    */
   public void logResult(String requestID, String response)
      {
      }
   }

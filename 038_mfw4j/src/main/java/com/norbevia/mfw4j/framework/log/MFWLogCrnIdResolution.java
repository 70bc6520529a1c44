package com.norbevia.mfw4j.framework.log;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWNodeHandle;

/**
 * This class represents the Metadata Utility component capable of resolving valid CRN id.
 *
 */
public final class MFWLogCrnIdResolution extends MFWLogEventObject
   {
   /**
    * Create a new instance of MFWLogCrnIdResolution
    * @param method - name of the method creating this level 1 event
    * @param objMFWGateway - The MFWGateway that is the container of aNode
    */
   public MFWLogCrnIdResolution(String method, MFWGateway objMFWGateway, String aCrnId)
      { // No conditional logic for level 0 logging
      }
   /**
    * @param vecResultHandles<MFWNodeHandle> - Result object having many NodeHandles (always non-null)
    */
   public void setResultHandles(MFWNodeHandle []vecResultHandles)
      { // No conditional logic for level 0 logging
      }
   }

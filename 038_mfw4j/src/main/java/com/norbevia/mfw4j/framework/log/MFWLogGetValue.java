package com.norbevia.mfw4j.framework.log;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWNodeHandle;

/**
 * The MFWLogGetValue represents the operation which retrieves the value
 * of a metadata NODE_TYPE.
 *
 */
public class MFWLogGetValue extends MFWLogEventObject
   {
   /**
    * @param method
    * @param objMFWGateway
    *           - The MFWGateway that is the container of objNodeHandle
    * @param objNodeHandle
    *           - object which represents the object which contains the
    *           property which is being searched.
    */
   public MFWLogGetValue(String method, MFWGateway objMFWGateway, MFWNodeHandle objNodeHandle)
      { // No conditional logic for level 0 logging
      }

   /**
    * @param strValue
    *           - Result that this next or previous operation produced.
    *           (null means not found)
    */
   public void setResult(String strValue)
      { // No conditional logic for level 0 logging
      }
   }

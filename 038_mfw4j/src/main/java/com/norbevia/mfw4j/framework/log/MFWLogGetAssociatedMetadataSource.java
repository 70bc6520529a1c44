package com.norbevia.mfw4j.framework.log;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWNodeHandle;

/**
 * This class represents the query to retrieve the associated MFWMetadataSource object using the search criteria supplied
 * via the object definer within the parent MFW call hierarchy.
 *
 */
public class MFWLogGetAssociatedMetadataSource extends MFWLogEventObject
   {
   /**
    * @param method - name of the method creating this level 2 event
    * @param objMFWGateway - The MFWGateway that is the container of aNode
    * @param objMFWNodeHandler - NodeHandle of which the supplied, it represents the Parent of the nodes that are to be searched.
    */
   public MFWLogGetAssociatedMetadataSource(String method, MFWGateway objMFWGateway, MFWNodeHandle objMFWNodeHandler)
      { // No conditional logic for level 0 logging
      }
   /**
    * @param objMFWMetadataSource - Result the MFWMetadataSource object which was retrieved (null means not found)
    */
   public void setMetadataSource(MFWMetadataSource objMFWMetadataSource)
      { // No conditional logic for level 0 logging
      }
   }

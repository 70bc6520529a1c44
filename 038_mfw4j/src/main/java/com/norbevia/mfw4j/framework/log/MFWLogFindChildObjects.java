package com.norbevia.mfw4j.framework.log;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWNodeHandle;

/**
 * This class represents the query built using RID, Property Match and the expected search type. It is
 * created with the combination of properties defining the search, such that the These settings are populated at construction time, but not
 * before.
 *
 */
public class MFWLogFindChildObjects extends MFWLogEventObject
   {
   /**
    * @param method - name of the method creating this level 2 event
    * @param objMFWGateway - The MFWGateway that is the container of aNode
    * @param objParentNodeHandler - MFWNodeHandler of which, it represents the Parent of the nodes that are to be searched.
    * @param ridChildObjectToSearch - metadata type of the objects that are to be searched (eg. ATTRIBUTE_MACHINE_OBJECT_NAME)
    * @param ridParentPropToSearch - the property that has to be compared to discover the requested child objects
    * @param propertyValue - value of the property that has to be compared with when discovering the requested child objects
    */
   public MFWLogFindChildObjects(String method, MFWGateway objMFWGateway, MFWNodeHandle objParentNodeHandler, short ridChildObjectToSearch, short ridParentPropToSearch, String propertyValue)
      { // No conditional logic for level 0 logging
      }
   /**
    * @param vecResultHandles<MFWNodeHandle> - Result object having many NodeHandles (always non-null)
    */
   public void setResultHandles(MFWNodeHandle []vecResultHandles)
      { // No conditional logic for level 0 logging
      }
   }

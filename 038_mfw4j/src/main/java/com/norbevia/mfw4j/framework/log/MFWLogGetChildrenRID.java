package com.norbevia.mfw4j.framework.log;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWNodeHandle;

/**
 * This class represents the query built using RID and the expected search type. It serves as the starting point
 * of an MFW Search.
 *
 */
public final class MFWLogGetChildrenRID extends MFWLogEventObject
   {
   /**
    * Creates a new instance of MFWLogGetChildrenRID.
    * @param method - name of the method creating this level 2 event
    * @param objMFWGateway - The MFWGateway that is the container of aNode
    * @param ridChildObjectToSearch - metadata type of the objects that are to be searched (eg. ATTRIBUTE_MACHINE_OBJECT_NAME)
    * @param objParentNodeHandle - MFWNodeHandler of which, it represents the Parent of the nodes that are to be searched.
    */
   public MFWLogGetChildrenRID(String method, MFWGateway objMFWGateway, short ridChildObjectToSearch, MFWNodeHandle objParentNodeHandle)
      { // No conditional logic for level 0 logging
      }
   /**
    * @param vecResultHandles<MFWNodeHandle> - Result object having many NodeHandles
    */
   public void setResultHandles(MFWNodeHandle []vecResultHandles)
      { // No conditional logic for level 0 logging
      }
   }

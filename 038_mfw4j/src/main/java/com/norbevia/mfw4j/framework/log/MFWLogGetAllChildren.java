package com.norbevia.mfw4j.framework.log;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWNodeHandle;

/**
 * This class represents the query to return all of the child objects of a given parent node.
 *
 */
public final class MFWLogGetAllChildren extends MFWLogEventObject
   {
   /**
    * Creates a new instance of MFWLogGetAllChildren.
    * @param method - name of the method creating this level 2 event
    * @param objMFWGateway - The MFWGateway that is the container of aNode
    * @param objParentNodeHandle - MFWNodeHandler of which, it represents the Parent of the nodes that should be returned.
    */
   public MFWLogGetAllChildren(String method, MFWGateway objMFWGateway, MFWNodeHandle objParentNodeHandle)
      { // No conditional logic for level 0 logging
      }
   /**
    * @param vecResultHandles<MFWNodeHandle> - Result object having many NodeHandles (always non-null)
    */
   public void setResultHandles(MFWNodeHandle []vecResultHandles)
      { // No conditional logic for level 0 logging
      }
   }

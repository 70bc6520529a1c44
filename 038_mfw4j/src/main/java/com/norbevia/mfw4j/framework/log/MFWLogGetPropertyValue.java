package com.norbevia.mfw4j.framework.log;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWNodeHandle;

import java.util.List;

/**
 * The MFWLogGetPropertyValue represents the query for a metadata property value. It is given the node handle
 * and the RID as well as the expected search result.
 *
 */
public class MFWLogGetPropertyValue extends MFWLogEventObject
   {
   /**
    * Creates a new instance of String-type method getPropertyValue
    * @param apiName - name of the API being logged
    * @param method - name of the method creating this level 2 event
    * @param objMFWGateway - The MFWGateway that is the container of aNode
    * @param objMFWNodeHandler - object which represents the object which contains the property which is being searched.
    * @param ridPropertyValueToSearch - the property which is being searched
    */
   public MFWLogGetPropertyValue(String apiName, String method, MFWGateway objMFWGateway, MFWNodeHandle objMFWNodeHandler, short ridPropertyValueToSearch)
      { // No conditional logic for level 0 logging
      }
   
   /**
    * @param aResult - Result that this search produced. (null means not found)
    */
   public void setResult(String aResult)
      { // No conditional logic for level 0 logging
      }

   /**
    * @param aResult - Result that this search produced.
    */
   public void setResult(int aResult)
      { // No conditional logic for level 0 logging
      }

   /**
    * @param aResult - Result that this search produced.
    */
   public void setResult(boolean aResult)
      { // No conditional logic for level 0 logging
      }
   
   /**
    * @param aResult - Result that this search produced. (null means not found)
    */
   public void setResult(List<String> aResult)
      { // No conditional logic for level 0 logging
      }
   
   }

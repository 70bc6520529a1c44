package com.norbevia.mfw4j.framework.log;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.framework.MFWQuerySpec;

/**
 * This class represents the query built using RID, Property Match and the expected search type. It is
 * created with the combination of properties defining the search, such that the These settings are populated at construction time, but not
 * before.
 *
 */
public class MFWLogQuery extends MFWLogEventObject
   {
   /*  Constants Related to Query Object */
   public final static int eLogObjectQueryReceived 		 = 0;
   /**
    * The values 0 and 1 are the only codes the constructor's first argument is documented to take.
    */
   public final static int eLogTopLevelQueryReceived		 = 1;
   

   /**
    * @param mfwLogEventObject -  MFWLogQuery.eLogObjectQueryReceived or MFWLogQuery.eLogTopLevelQueryReceived
    * @param method 		   - name of the method creating this level 2 event
    * @param objMFWGateway     - The MFWGateway 
    * @param objectQuerySpec   - Object query spec which contain the search criteria
    * @param objParentNodeHandle - MFWNodeHandler of which, it represents the Parent of the nodes that are to be searched.
    */
   public MFWLogQuery(int mfwLogEventObject, String method, MFWGateway objMFWGateway, MFWQuerySpec objectQuerySpec, MFWNodeHandle objParentNodeHandle)
      { // No conditional logic for level 0 logging
      }
   
   /**
    * @param vecResultHandles<MFWNodeHandle> - Result object having many NodeHandles (always non-null)
    */
   public void setResultHandles(MFWNodeHandle []vecResultHandles)
      { // No conditional logic for level 0 logging
      }
      

   }

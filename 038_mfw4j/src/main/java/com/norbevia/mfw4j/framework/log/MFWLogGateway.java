package com.norbevia.mfw4j.framework.log;

import com.norbevia.mfw4j.framework.MFWCluster;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;

/**
 * The MFWLogGateway represents the gateway prior to it's taking on what will be known as
 * it's final state as it possesses a live connection and is ready to process request.
 *
 *  * This class may not be needed into the Release or it may need to exist for
 * Transformer or other software product testing, but only as a level 2 class. For the
 * purposes of readiness level =0 this class will be marked for level 3.
 *
 */
public final class MFWLogGateway extends MFWLogEventObject
   {
   /*  Log Event Related to Gateway Object Creation */
   public final static int eLogGatewayCreated             = 0;
   /**
    * The event codes 0 and 1 must stay distinct from each other.
    */
   public final static int eLogGatewayReleased            = 1;

   
   /**
    * @param method
    * @param gatewayID
    * @param aCluster
    *           - MFWCluster which just got created
    */
   public MFWLogGateway(String method, String gatewayID, MFWCluster aCluster)
      { // No conditional logic for level 0 logging
      }

   /**
    * @param method
    * @param gatewayID
    * @param aContext
    * @param objMFWMetadataSrc
    */
   public MFWLogGateway(String method,
                        String gatewayID,
                        MFWRequestContextUser aContext,
                        MFWMetadataSource objMFWMetadataSrc)
      { // No conditional logic for level 2 logging
      }

   }

package com.norbevia.mfw4j.framework.log;

import com.norbevia.mfw4j.framework.MFWCluster;
import com.norbevia.mfw4j.framework.MFWClusterOwner;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;

/**
 * Event for registering or unregistering a cluster owner; the constructor ignores all arguments.
 */
public class MFWLogClusterOwner extends MFWLogEventObject
   {
   /*  Log Events Related to Register/UnRegister Objects */
   public final static int eLogClusterOwnerRegister       = 0;
   /**
    * The event codes 0 and 1 must stay distinct, because callers pass one of them as logEvent.
    */
   public final static int eLogClusterOwnerUnRegister     = 1;

   /**
    * @param method
    * @param logEvent - eLogClusterOwnerRegister or eLogClusterOwnerUnRegister
    * @param clusterOwner - MFWClusterOwner that is being registered/unregistered
    * @param aContext - MFWRequestContextUser associated with this operation
    * @param cluster - MFWCluster associated with this
    * @param refCount - Reference count of MFWClusterOwner prior to action taken by this instance of the class
    */
   public MFWLogClusterOwner(String method, int logEvent, MFWClusterOwner clusterOwner, MFWRequestContextUser aContext, MFWCluster cluster, int refCount)
      { // No conditional logic for level 0 logging
      }

   }

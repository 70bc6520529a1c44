package com.norbevia.mfw4j.framework.log;

import com.norbevia.mfw4j.framework.MFWNode;

/**
 * This class will be used for Physical MD adaptor logging such that particular calls
 * can be recreated.
 *
 */
public class MFWLogPhysMDAdaptorTraceEvent extends MFWLogEventObject
   {
   /**
    * Call this method whenever you wish to log a string
    */
   public void log(String sFormat, Object ... args)
      {
      }

   /**
    * Call this method whenever you wish to log a node
    */
   public void log(MFWNode fromNode)
      {
      }
   }

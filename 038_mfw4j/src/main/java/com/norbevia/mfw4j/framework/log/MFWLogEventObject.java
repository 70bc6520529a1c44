package com.norbevia.mfw4j.framework.log;

import com.norbevia.mfw4j.utilities.MFWXMLDump;

/**
 * This is the Abstract class representing all events which operate at specific log levels
 * and which are logged in a uniform manner.
 *
 * MFWLogEventObject represents the beginning and end of a logging event. Initially all the child
 * methods are empty until multiple log levels are required to be implemented. These methods operate
 *  on a 1 to 1 mapping of the child parent hierarchy for each class. Where possible methods in the
 *  same parent to a specified child perform the same operation. Exceptions are handled on a case by
 *  case basis.
 *
 *  All methods of this class are non-abstract and have empty or default implementations.
 *  This allows for those implementations which do not implement
 *  all the various levels to be empty classes.
 *
 */
public abstract class MFWLogEventObject
   {
   /**
    * Method which is called at the end of the creation of an event, but prior to it being
    * reclaimed by the GC. In general this is when the event is added to the diagnostic collection
    */
   void destroy()
      {
      }

   /**
    * This method is used at the start of the logging action and would be used for creation timestamps
    * and the like.
    */
   public void logStart()
   	{
   	}

   /**
    * This method is used at the end of the logging action but prior to the event being destroyed.
    * @param e - the Throwable that ended the logging action
    */
   public void logEnd(Throwable e)
   	{
   	}

   /**
    * This overload has no Throwable, unlike logEnd(Throwable), and is also empty.
    */
   public void logEnd()
   	{
   	}

   /**
    * isEnabled is final and always returns false, so no subclass can turn logging on, and guarded
    * logging code never runs.
    */
   public final boolean isEnabled()
   	{
   	return false;
   	}
   
   /**
    * This is package-private and returns false; subclasses in this package may override it.
    */
   boolean isReplayAction()
      {
      return false;
   	}

   /**
    * Method which is called at the end of the creation of a standard event, but prior to it being
    * output as XML at it's specified level. In general this is when the event itself can be appended to
    * a specified list and before some further customized addition to the XML
    */
   void extendStandardLogEnd(MFWXMLDump zDumpRoot)
      {
      }

   /**
    * Method which is called at the start of the creation of a standard event, but after it's basic
    * flat XML container is created and available to be extended.
    */
   void extendStandardLogStart(MFWXMLDump zDumpRoot)
      {
      }

   /**
    * Method which is called at the end of the creation of a debug event, but prior to it being
    * output as XML at it's specified level. In general this is when the event itself can be appended to
    * a specified list and before some further customized addition to the XML
    */
   void extendDebugLogEnd(MFWXMLDump zDumpRoot)
      {
      }

   /**
    * Method which is called at the start of the creation of a debug event, but after it's basic
    * flat XML container is created and available to be extended.
    *
    * @param zDumpRoot - The node for which the XML will be pushed
    */
   void extendDebugLogStart(MFWXMLDump zDumpRoot)
      {
      }

   /**
    * Empty default; subclasses may override it to add their own XML to the command dump.
    */
   void getActionLogDump(MFWXMLDump zMfwXmlDumpCmdRef)
      {
      }

   }

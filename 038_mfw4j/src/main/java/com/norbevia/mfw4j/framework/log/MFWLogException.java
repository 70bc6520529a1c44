package com.norbevia.mfw4j.framework.log;

/**
 * This class is used to log exceptions that occurs.  This logging applies to any checked or unchecked exception that is thrown.
 * The constructor via the instantiation of this class is called from a catch block lower in the stack.  Each layer as the exception
 * is thrown upwards though the try/catch blocks leaves this log exception which can be minimal or want or additional edification
 * above and beyond the stack trace of the exception itself.
 * E.G. if xxx not found, perhaps the call came from context b etc... a complete event trail from cause to effect.
 * It should be noted that one would expect to find exceptions throughout all log levels as this is how the MFW knows
 * where there is something wrong.  These exceptions events are not typically to be found in the finally block but do
 * exist as a non-MFW owned so it is not unexpected to fail to log properly. The goal should be to eliminate these.
 *
 */
public class MFWLogException extends MFWLogEventObject
   { // All exceptions logged here should be immutable. Therefore no new exceptions should throw here.
   // Events of this class should never be included in Diagnostic Logs and instead in Production Logs
   // (more likely only in the event of catastrophic core dumps or other events that lead to irreconcilable
   // intermittent failures.)
   // Having said this logging is implicit within the exception object itself, so it's the string edification
   // that it is being logged until needed (if ever).

   @SuppressWarnings("unused")
   public MFWLogException(Throwable e, String edification)
      { /*
        * THIS METHOD MUST NOT PUMP EXCEPTIONS - PERIOD (Change method to
        * "noexcept" just to let this be clearly in people's minds
        * (that is till we get compiler enforced exception throw immutability
        * (nice toy idea for managed language)
        */
      }
   }

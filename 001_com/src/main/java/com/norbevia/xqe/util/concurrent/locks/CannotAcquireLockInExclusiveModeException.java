package com.norbevia.xqe.util.concurrent.locks;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * Exception thrown when a lock on a resource cannot be acquired in exclusive
 * mode.
 */
public class CannotAcquireLockInExclusiveModeException extends XQERuntimeException {

   private static final long serialVersionUID = -5295581600302481080L;

   /**
    * Constructor
    * 
    * @param aCause
    *           - the cause of the exception
    * @param resource
    *           - the resource that couldn't be acquired exclusively
    */
   public CannotAcquireLockInExclusiveModeException(Throwable aCause, String resource) {
      // The resource name is passed as the message argument; aCause is null when the wait simply
      // timed out rather than being interrupted.
      super(XQEMessageKeys.LCK_CannotAcquireLockInExclusiveMode, aCause, resource);
   }

}

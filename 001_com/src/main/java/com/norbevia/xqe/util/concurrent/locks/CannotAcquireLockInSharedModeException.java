package com.norbevia.xqe.util.concurrent.locks;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * Exception thrown when a lock on a resource cannot be acquired in shared
 * mode.
 */
public class CannotAcquireLockInSharedModeException extends XQERuntimeException {

   private static final long serialVersionUID = 4513044224319754449L;

   /**
    * Constructor
    * 
    * @param aCause
    *           - the cause of the exception
    * @param resource
    *           - the resource that couldn't be acquired in shared mode
    */
   public CannotAcquireLockInSharedModeException(Throwable aCause, String resource) {
      // The resource name is passed as the message argument; aCause is null when the wait simply
      // timed out rather than being interrupted.
      super(XQEMessageKeys.LCK_CannotAcquireLockInSharedMode, aCause, resource);
   }

}

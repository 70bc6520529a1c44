/*
 * Keeps a cancel flag and a list of registered cancelable handlers. cancel() sets the flag once
 * and calls each handler in registration order, dropping those marked removed-on-fire. A manager
 * built with a parent registers itself with that parent as a removed-on-fire handler, so
 * cancelling the parent cascades down. isCanceled also asks the parent. Changes to the list and
 * cancel are synchronized on the instance.
 */
package com.ibm.norbevia.aurora.qls.query;

import com.ibm.cognos.aurora.api.query.ICancelManager;
import com.ibm.cognos.aurora.api.query.ICancelable;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * CancelManager
 */
public class CancelManager implements ICancelManager
{
  private final ICancelManager  mParent;

  /**
   * Volatile because isCanceled reads it without synchronization.
   */
  private volatile boolean      mCanceled = false;

  private final LinkedList<HandlerRegsitration>  mHandlers = 
        new LinkedList<HandlerRegsitration>();
  
  /**
   * Constructor
   */
  public CancelManager() {
    mParent = null;
  }

  /**
   * Constructor
   * @param parent
   */
  public CancelManager(ICancelManager parent) {
    mParent = parent;
    if (null != mParent) {
      mParent.addCancelHandler(this, true);
    }
  }

  public boolean isCanceled() { 
    if (mCanceled) {
      return true;
    }
    if (null != mParent) {
      // Recurses up the chain, so any canceled ancestor makes this report true.
      return mParent.isCanceled();
    }
    return false; 
  }
  
  public 
  synchronized
  void cancel() 
  {
    // The flag is never reset, so handlers fire at most once, and handlers added after cancelling
    // are never called.
    if (mCanceled) {
      return;
    }
    mCanceled = true;
    Iterator<HandlerRegsitration> iter = mHandlers.iterator();
    while (iter.hasNext()) {
      HandlerRegsitration registration = iter.next();
      try {
        // The finally still drops a removed-on-fire registration if the handler throws. The
        // exception then ends the loop, and later handlers are not called.
        registration.getHandler().cancel();
      } finally {
        if (registration.isRemovedOnFire()) {
          iter.remove();
        }
      }
    }
  }
  
  public
  synchronized
  void addCancelHandler(ICancelable handler, boolean removedOnFire) 
  {
    // Duplicates are kept, so a handler added twice is called twice.
    mHandlers.add(new HandlerRegsitration(handler, removedOnFire));
  }
  
  public
  synchronized
  void removeCancelHandler(ICancelable handler) 
  {
    Iterator<HandlerRegsitration> iter = mHandlers.iterator();
    while (iter.hasNext()) {
      HandlerRegsitration registration = iter.next();
      // Matches by identity, and removes only the first matching registration.
      if (registration.getHandler() == handler) {
        iter.remove();
        break;
      }
    }
  }
  
  protected final
  synchronized
  void clearCancelHandlers() 
  {
    // Drops the handlers without calling them; the cancel flag and any registration with the
    // parent stay as they are.
    mHandlers.clear();
  }
  
  /**
   * HandlerRegsitration
   */
  private static final class HandlerRegsitration
  {
    final ICancelable mHandler;
    final boolean     mRemovedOnFire;
    
    HandlerRegsitration(
        ICancelable handler, 
        boolean removedOnFire) 
    {
      mHandler = handler;
      mRemovedOnFire = removedOnFire;
    }
    
    ICancelable getHandler() {
      return mHandler;
    }
    
    boolean isRemovedOnFire() {
      return mRemovedOnFire;
    }
  }
}

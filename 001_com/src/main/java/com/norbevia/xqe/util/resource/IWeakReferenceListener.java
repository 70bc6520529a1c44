package com.norbevia.xqe.util.resource;

/**
 * <p>
 * Callback for objects interested in receiving event notifications related to changes in the reachability of a referenced, "referent" object.
 * </p>
 */
public interface IWeakReferenceListener
{
   /**
    * Called when the referent can no longer be strongly reached, but is reachable via
    * weak, soft, phantom or final references.
    * 
    * @see java.lang.ref.ReferenceQueue
    */
   public void onWeaklyReachable();
}

/*
 * An LRU map that plugs a SimpleDLinkMapLRUEvictionQueue into ConcurrentMapWithEviction and passes
 * true for updateOnlyOnGet, so only get() counts as a use.
 */
package com.norbevia.xqe.util.eviction;

import com.norbevia.xqe.util.eviction.IMapEvictionQueue.IEvictionQueueFactory;
import com.norbevia.xqe.util.eviction.IMapEvictionQueue.IEvictionTarget;

public class ConcurrentSimpleDLinkLRUMap<K, V> extends ConcurrentMapWithEviction<K, V>
{

  private static final long serialVersionUID = 1L;

  public ConcurrentSimpleDLinkLRUMap(int retainSize, boolean useConcurrentHashMap) {
    super(retainSize,
          new IEvictionQueueFactory<K, V>() {
            // Receives the retain size forwarded by the ConcurrentMapWithEviction constructor,
            // with the map's EvictionTarget.
            public IMapEvictionQueue<K, V> newEvictionQueue(int retainsSize,
                                                            IEvictionTarget<K, V> evictionTarget) {
              return new SimpleDLinkMapLRUEvictionQueue<K, V>(retainsSize, evictionTarget);
            }

          }, true, useConcurrentHashMap);
  }

  /**
   * Defaults to the ConcurrentHashMap backing, so putIfAbsent is available.
   */
  public ConcurrentSimpleDLinkLRUMap(int retainSize) {
    this(retainSize, true);
  }
}

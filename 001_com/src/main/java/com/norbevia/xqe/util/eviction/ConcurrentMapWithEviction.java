/*
 * Implements a ConcurrentMap that stores each value inside an entry object made by an eviction
 * queue, and keeps that queue told of adds, removals and uses. Writes go to a backing
 * ConcurrentHashMap or Hashtable. put, remove and eviction call updateOnAdd or updateOnRemove on
 * the entries, while reads call updateOnRecentUse. The queue gets an EvictionTarget callback
 * through which it removes entries from this map and triggers an optional listener. The key, entry
 * and value views are created lazily, and they route removals back through remove so the queue
 * stays informed.
 */
package com.norbevia.xqe.util.eviction;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import com.norbevia.xqe.util.eviction.IEvictable.IEvictionListener;
import com.norbevia.xqe.util.eviction.IMapEvictionQueue.IEntry;
import com.norbevia.xqe.util.eviction.IMapEvictionQueue.IEvictionQueueFactory;

/**
 * A map wrapper that manages the IEntry objects of an eviction queue within the map and hands
 * out the actual values.
 * 
 * Write operations are managed by the internal map.
 * @param <K>
 * @param <V>
 */
public class ConcurrentMapWithEviction<K, V> extends AbstractMap<K, V>
  implements ConcurrentMap<K, V>, IEvictable<K, V>
{

  private static final long serialVersionUID = 1L;

  /**
   * Backing store mapping each key to its queue entry; every map operation goes through this
   * reference.
   */
  private final Map<K, IEntry<K, V>> mMapImpl;

  /**
   * The same object as mMapImpl when a ConcurrentHashMap is used, otherwise null, which makes
   * putIfAbsent throw UnsupportedOperationException.
   */
  private final ConcurrentMap<K, IEntry<K, V>> mConcurrentMapImpl;

  private final IMapEvictionQueue<K, V> mEvictionQueue;

  /**
   * These three refs hold lazily created views. compareAndSet makes racing callers of keySet,
   * entrySet and values end up sharing one instance of each view.
   */
  private final AtomicReference<Set<K>> mKeySetRef;

  private final AtomicReference<Set<java.util.Map.Entry<K, V>>> mEntrySetRef;

  private final AtomicReference<Collection<V>> mValueCollectionRef;

  private final boolean mUpdateOnlyOnGet; // if true, only get() marks an entry as recently used

  /**
   * Optional callback told of each entry the queue evicts; null means no callback. The field is
   * read on each eviction, so replacing the listener affects later evictions.
   */
  IEvictionListener<K, V> mExternalEvictionListener;

  public ConcurrentMapWithEviction(int retainSize, IEvictionQueueFactory<K, V> evictionQueueFactory,
    boolean updateOnlyOnGet, boolean useConcurrentHashMap)
  {
    super();
    // Both choices store queue entries keyed by K. Only the ConcurrentHashMap choice also fills
    // mConcurrentMapImpl.
    if (useConcurrentHashMap) {
      mConcurrentMapImpl = new ConcurrentHashMap<K, IEntry<K, V>>();
      mMapImpl = mConcurrentMapImpl;
    } else {
      mMapImpl = new Hashtable<K, IEntry<K, V>>();
      mConcurrentMapImpl = null;
    }

    // The queue gets an EvictionTarget bound to this map, through which it later evicts entries
    // and reads the map's size and live key set.
    this.mEvictionQueue = evictionQueueFactory.newEvictionQueue(retainSize, new EvictionTarget());
    this.mKeySetRef = new AtomicReference<Set<K>>(null);
    this.mEntrySetRef = new AtomicReference<Set<java.util.Map.Entry<K, V>>>(null);
    this.mValueCollectionRef = new AtomicReference<Collection<V>>(null);
    this.mUpdateOnlyOnGet = updateOnlyOnGet;
    mExternalEvictionListener = null;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
      return true;

    // Compares the backing maps of key to entry, so equality rests on the entries' equals, which
    // for Entry means equal values.
    if (o instanceof ConcurrentMapWithEviction<?, ?>) {
      final ConcurrentMapWithEviction<?, ?> rhs = (ConcurrentMapWithEviction<?, ?>) o;
      return mMapImpl.equals(rhs.mMapImpl);
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    return mMapImpl.hashCode();
  }

  @Override
  public String toString()
  {
    return mEvictionQueue.toString();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.util.AbstractMap#clear()
   */
  @Override
  public void clear()
  {
    // Takes a fresh iterator on each pass and removes only its first key through remove. Every
    // removal therefore notifies the queue, and the map is never changed under a live iterator.
    // The loop ends once the map is empty.
    for (;;) {
      final Iterator<K> iterator = mMapImpl.keySet().iterator();
      if (!iterator.hasNext())
        break;
      remove(iterator.next());
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.util.AbstractMap#containsKey(java.lang.Object)
   */
  @Override
  public boolean containsKey(Object key)
  {
    return mMapImpl.containsKey(key);
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.util.AbstractMap#containsValue(java.lang.Object)
   */
  @Override
  public boolean containsValue(Object value)
  {
    // Wraps the value in a probe entry with a null key. It finds a stored match because Entry
    // equality compares values only.
    return mMapImpl.containsValue(mEvictionQueue.newEntry(null, (V) value));
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.util.AbstractMap#entrySet()
   */
  @Override
  public Set<java.util.Map.Entry<K, V>> entrySet()
  {
    // A thread that loses the compareAndSet race drops its own view and returns the one already
    // stored.
    Set<java.util.Map.Entry<K, V>> entrySet = mEntrySetRef.get();
    if (null == entrySet) {
      entrySet = new EntrySet();
      if (!mEntrySetRef.compareAndSet(null, entrySet)) {
        entrySet = mEntrySetRef.get();
      }
    }
    return entrySet;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.util.AbstractMap#get(java.lang.Object)
   */
  @Override
  public V get(Object key)
  {
    // Marks the entry as recently used regardless of mUpdateOnlyOnGet. A missing key and a null
    // value both yield null.
    final IEntry<K, V> entry = mMapImpl.get(key);
    V value;
    if (null != entry) {
      entry.updateOnRecentUse();
      value = entry.getValue();
    } else {
      value = null;
    }
    return value;
  }

  /**
   * Shared by the map-entry and value views, which pass !mUpdateOnlyOnGet so they touch recency
   * only when reads other than get should count.
   */
  private static <K, V> V getValueFromEvictionEntry(IEntry<K, V> entry, boolean updateOnRecentUse)
  {
    V value;
    if (null != entry) {
      if (updateOnRecentUse) {
        entry.updateOnRecentUse();
      }
      value = entry.getValue();
    } else {
      value = null;
    }
    return value;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.util.AbstractMap#isEmpty()
   */
  @Override
  public boolean isEmpty()
  {
    return mMapImpl.isEmpty();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.util.AbstractMap#keySet()
   */
  @Override
  public Set<K> keySet()
  {
    Set<K> keySet = mKeySetRef.get();
    if (null == keySet) {
      keySet = new KeySet();
      if (!mKeySetRef.compareAndSet(null, keySet)) {
        keySet = mKeySetRef.get();
      }
    }
    return keySet;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.util.AbstractMap#put(java.lang.Object, java.lang.Object)
   */
  @Override
  public V put(K key, V value)
  {
    // Null keys are refused with IllegalArgumentException instead of reaching the backing map.
    if (null == key)
      throw new IllegalArgumentException("null == key");

    // The map swap comes first, then the queue is told, with the replaced entry's updateOnRemove
    // running before the new entry's updateOnAdd. Example: put("a", 1) then put("a", 2) swaps the
    // entry, removes the old one from the queue, adds the new one and returns 1.
    final IEntry<K, V> newEntry = mEvictionQueue.newEntry(key, value);
    final IEntry<K, V> oldEntry = mMapImpl.put(key, newEntry);
    V result;
    if (null == oldEntry) {
      newEntry.updateOnAdd();
      result = null;
    } else {
      oldEntry.updateOnRemove();
      newEntry.updateOnAdd();
      result = oldEntry.getValue();
    }
    return result;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.util.AbstractMap#putAll(java.util.Map)
   */
  @Override
  public void putAll(Map<? extends K, ? extends V> map)
  {
    // Each pair goes through put so the queue hears of every add. A null key throws midway and
    // leaves earlier pairs in place.
    for (final java.util.Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
      put(entry.getKey(), entry.getValue());
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.util.AbstractMap#remove(java.lang.Object)
   */
  @Override
  public V remove(Object key)
  {
    // Only an entry actually removed is reported to the queue; a missing key returns null without
    // touching it.
    final IEntry<K, V> oldEntry = mMapImpl.remove(key);
    V result;
    if (null == oldEntry) {
      result = null;
    } else {
      oldEntry.updateOnRemove();
      result = oldEntry.getValue();
    }
    return result;
  }

  /**
   * Eviction path. It removes whatever entry is currently mapped to the given entry's key, reports
   * that entry to the queue and returns it, or returns null if the key is gone.
   */
  private IEntry<K, V> removeEntry(IEntry<K, V> entry)
  {
    final IEntry<K, V> oldEntry = mMapImpl.remove(entry.getKey());
    if (null != oldEntry) {
      oldEntry.updateOnRemove();
    }
    return oldEntry;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.util.AbstractMap#size()
   */
  @Override
  public int size()
  {
    // Counts backing map entries, not queue entries.
    return mMapImpl.size();
  }

  /**
   * Entry count as seen by the queue, which can differ from size(); getEvictionInconsistency
   * reports such gaps.
   */
  public int evictionQueueSize()
  {
    return mEvictionQueue.size();
  }

  /**
   * Returns the listener it replaces; passing null turns notifications off.
   */
  public IEvictionListener<K, V> setEvictionListener(IEvictionListener<K, V> evictionListener)
  {
    final IEvictionListener<K, V> previous = mExternalEvictionListener;
    mExternalEvictionListener = evictionListener;
    return previous;
  }

  public Map<String, Object> getEvictionStatistics()
  {
    return mEvictionQueue.getEvictionStatistics();
  }

  public Map<String, Object> getEvictionInconsistency()
  {
    return mEvictionQueue.getEvictionInconsistency();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.util.AbstractMap#values()
   */
  @Override
  public Collection<V> values()
  {
    Collection<V> valueCollection = mValueCollectionRef.get();
    if (null == valueCollection) {
      valueCollection = new ValueCollection();
      if (!mValueCollectionRef.compareAndSet(null, valueCollection)) {
        valueCollection = mValueCollectionRef.get();
      }
    }
    return valueCollection;
  }

  /**
   * Live key view over the backing map. Removals go through the outer remove so the queue is
   * updated.
   */
  private final class KeySet extends AbstractSet<K>
  {
    @Override
    public Iterator<K> iterator()
    {
      return new KeySetIterator(mMapImpl.keySet().iterator());
    }

    @Override
    public int size()
    {
      return ConcurrentMapWithEviction.this.size();
    }

    @Override
    public boolean contains(Object key)
    {
      return ConcurrentMapWithEviction.this.containsKey(key);
    }

    @Override
    public boolean remove(Object key)
    {
      return ConcurrentMapWithEviction.this.remove(key) != null;
    }

    @Override
    public void clear()
    {
      ConcurrentMapWithEviction.this.clear();
    }
  }

  private final class KeySetIterator implements Iterator<K>
  {
    final Iterator<K> mMapImplKeySetIterator;

    /**
     * Key returned by the last next(). It is null before the first next() and after remove(), and
     * a remove() in that state throws IllegalStateException. Neither backing map holds null keys,
     * so null reliably means there is no current element.
     */
    private K mLast;

    /**
     * Create iterator with given backing map keySet iterator.
     * 
     * @param mapImplKeySetIterator
     */
    KeySetIterator(Iterator<K> mapImplKeySetIterator) {
      this.mMapImplKeySetIterator = mapImplKeySetIterator;
      this.mLast = null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext()
    {
      return mMapImplKeySetIterator.hasNext();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Iterator#next()
     */
    public K next()
    {
      mLast = mMapImplKeySetIterator.next();
      return mLast;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Iterator#remove()
     */
    public void remove()
    {
      if (null == mLast)
        throw new IllegalStateException();
      ConcurrentMapWithEviction.this.remove(mLast);
      mLast = null;
    }

  }

  private final class EntrySet extends AbstractSet<Map.Entry<K, V>>
  {

    @Override
    public Iterator<Map.Entry<K, V>> iterator()
    {
      return new EntrySetIterator(mMapImpl.entrySet().iterator());
    }

    @Override
    public boolean contains(Object o)
    {
      // A match needs an entry under the key and equal values, with two null values counting as
      // equal. Only a non-null equal match marks the entry recently used, and only when
      // mUpdateOnlyOnGet is false.
      boolean result;
      if (!(o instanceof Map.Entry<?, ?>)) {
        result = false;
      } else {
        final Map.Entry<?, ?> rhsEntry = (Map.Entry<?, ?>) o;
        final IEntry<K, V> lhsEntry = mMapImpl.get(rhsEntry.getKey());
        if (null == lhsEntry) {
          result = false;
        } else {
          final Object rhsValue = rhsEntry.getValue();
          final Object lhsValue = lhsEntry.getValue();
          if (null == lhsValue) {
            if (null == rhsValue) {
              result = true;
            } else {
              result = false;
            }
          } else {
            result = lhsValue.equals(rhsValue);
            if (result) {
              if (!mUpdateOnlyOnGet) {
                lhsEntry.updateOnRecentUse();
              }
            }
          }
        }
      }
      return result;
    }

    @Override
    public boolean remove(Object o)
    {
      boolean result;
      if (!(o instanceof Map.Entry<?, ?>)) {
        result = false;
      } else {
        final Map.Entry<?, ?> mapEntry = (Map.Entry<?, ?>) o;
        // Delegates to the two-argument remove, which throws UnsupportedOperationException.
        result = ConcurrentMapWithEviction.this.remove(mapEntry.getKey(), mapEntry.getValue());
      }
      return result;
    }

    @Override
    public int size()
    {
      return ConcurrentMapWithEviction.this.size();
    }

    @Override
    public void clear()
    {
      ConcurrentMapWithEviction.this.clear();
    }
  }

  private final class EntrySetIterator implements Iterator<Map.Entry<K, V>>
  {
    private final Iterator<java.util.Map.Entry<K, IEntry<K, V>>> mIterImpl;

    private Map.Entry<K, IEntry<K, V>> mLast;

    EntrySetIterator(Iterator<java.util.Map.Entry<K, IEntry<K, V>>> iterImpl) {
      this.mIterImpl = iterImpl;
      this.mLast = null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext()
    {
      return mIterImpl.hasNext();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Iterator#next()
     */
    public Map.Entry<K, V> next()
    {
      mLast = mIterImpl.next();
      // Each element is a fresh MapEntry wrapping the backing entry, so callers see V rather than
      // the queue entry.
      return new MapEntry(mLast);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Iterator#remove()
     */
    public void remove()
    {
      if (null == mLast)
        throw new IllegalStateException();
      ConcurrentMapWithEviction.this.remove(mLast.getKey());
      mLast = null;
    }

  }

  /**
   * Adapts a backing map entry to Map.Entry<K, V>. getValue reads through the held queue entry on
   * each call.
   */
  private final class MapEntry implements Map.Entry<K,V>
  {
    final Map.Entry<K, IEntry<K, V>> mEntry;

    MapEntry(Map.Entry<K, IEntry<K, V>> entry) {
      this.mEntry = entry;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Map.Entry#getKey()
     */
    public K getKey()
    {
      return mEntry.getKey();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Map.Entry#getValue()
     */
    public V getValue()
    {
      return getValueFromEvictionEntry(mEntry.getValue(), !mUpdateOnlyOnGet);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Map.Entry#setValue(java.lang.Object)
     */
    public V setValue(V value)
    {
      // Goes through replace, which puts a new queue entry under the key and returns the previous
      // value.
      return ConcurrentMapWithEviction.this.replace(mEntry.getKey(), value);
    }

    @Override
    public boolean equals(Object o)
    {
      boolean result;
      if (this == o) {
        result = true;
      } else if (o instanceof Map.Entry<?, ?>) {
        final Map.Entry<?, ?> rhs = (Map.Entry<?, ?>) o;
        // Uses getValue, so comparing entries can itself mark the entry as recently used when
        // mUpdateOnlyOnGet is false.
        if (this.getKey().equals(rhs.getKey())) {
          if (null == this.getValue()) {
            if (null == rhs.getValue()) {
              result = true;
            } else {
              result = false;
            }
          } else {
            result = this.getValue().equals(rhs.getValue());
          }
        } else {
          result = false;
        }
      } else {
        result = false;
      }

      return result;
    }

    @Override
    public int hashCode()
    {
      // hash of the backing map's entry
      return mEntry.hashCode();
    }

  }

  /**
   * Live value view. contains uses the probe-entry lookup in containsValue, and removals go by the
   * key of the last queue entry returned.
   */
  private final class ValueCollection extends AbstractCollection<V>
  {

    @Override
    public Iterator<V> iterator()
    {
      return new ValueCollectionIterator(mMapImpl.values().iterator());
    }

    @Override
    public int size()
    {
      return ConcurrentMapWithEviction.this.size();
    }

    @Override
    public void clear()
    {
      ConcurrentMapWithEviction.this.clear();
    }

    @Override
    public boolean contains(Object value)
    {
      return ConcurrentMapWithEviction.this.containsValue(value);
    }
  }

  private final class ValueCollectionIterator implements Iterator<V>
  {
    private final Iterator<IMapEvictionQueue.IEntry<K,V>> mIterImpl;

    private IMapEvictionQueue.IEntry<K,V> mLast;

    /**
     * @param iterImpl
     */
    ValueCollectionIterator(Iterator<IMapEvictionQueue.IEntry<K, V>> iterImpl) {
      this.mIterImpl = iterImpl;
      this.mLast = null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext()
    {
      return mIterImpl.hasNext();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Iterator#next()
     */
    public V next()
    {
      // Keeps the queue entry, not just the value, so remove can find the key.
      mLast = mIterImpl.next();
      return getValueFromEvictionEntry(mLast, !mUpdateOnlyOnGet);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Iterator#remove()
     */
    public void remove()
    {
      if (null == mLast)
        throw new IllegalStateException();
      ConcurrentMapWithEviction.this.remove(mLast.getKey());
      mLast = null;
    }
  }

  /**
   * Callback the queue uses to evict entries and to read this map's size and live key set.
   */
  private final class EvictionTarget implements IMapEvictionQueue.IEvictionTarget<K,V>
  {
    public IMapEvictionQueue.IEntry<K,V> evictEntry(IMapEvictionQueue.IEntry<K,V> entry)
    {
      // Removal goes through removeEntry, so the queue receives updateOnRemove for the evicted
      // entry. The listener is called only when an entry was actually removed.
      final IMapEvictionQueue.IEntry<K,V> removedEntry = ConcurrentMapWithEviction.this.removeEntry(entry);

      if (null != ConcurrentMapWithEviction.this.mExternalEvictionListener) {
        if (null != removedEntry) {
          ConcurrentMapWithEviction.this.mExternalEvictionListener.onEvicted(
            removedEntry.getKey(), removedEntry.getValue());
        }
      }

      return removedEntry;
    }

    public int size()
    {
      return ConcurrentMapWithEviction.this.size();
    }

    /**
     * Returns the lazily created KeySet view over the backing map rather than a copy.
     */
    public Set<K> keySet()
    {
      return ConcurrentMapWithEviction.this.keySet();
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.util.concurrent.ConcurrentMap#putIfAbsent(java.lang.Object, java.lang.Object)
   */
  public V putIfAbsent(K key, V value)
  {
    // Works only with the ConcurrentHashMap backing, since it needs that map's atomic putIfAbsent.
    if (null == mConcurrentMapImpl)
      throw new UnsupportedOperationException();

    // The new entry is made before the atomic insert. If the key is already present, the new entry
    // is dropped without updateOnAdd, the existing entry is not marked recently used, and the
    // existing value is returned.
    final IMapEvictionQueue.IEntry<K,V> newEntry = mEvictionQueue.newEntry(key, value);
    final IMapEvictionQueue.IEntry<K,V> oldEntry = mConcurrentMapImpl.putIfAbsent(key, newEntry);
    V result;
    if (null == oldEntry) {
      newEntry.updateOnAdd();
      result = null;
    } else {
      result = oldEntry.getValue();
    }
    return result;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.util.concurrent.ConcurrentMap#remove(java.lang.Object, java.lang.Object)
   */
  public boolean remove(Object key, Object value)
  {
    // Not supported; EntrySet.remove(Object) reaches this and throws as well.
    throw new UnsupportedOperationException();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.util.concurrent.ConcurrentMap#replace(java.lang.Object, java.lang.Object)
   */
  public V replace(K key, V value)
  {
    // Delegates to put, which installs a new queue entry and returns the previous value, or null.
    return put(key, value);
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.util.concurrent.ConcurrentMap#replace(java.lang.Object, java.lang.Object,
   * java.lang.Object)
   */
  public boolean replace(K key, V oldValue, V newValue)
  {
    // Not supported with either backing map.
    throw new UnsupportedOperationException();
  }
}

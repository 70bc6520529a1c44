package com.norbevia.xqe.util.eviction;

import java.util.HashSet;
import java.util.Set;

/**
 * Access-ordered list of map entries between two sentinels: head side holds the least recently
 * used entry, tail side the most recent. Eviction always takes the entry right after the head
 * sentinel.
 */
public final class SimpleDLinkMapLRUEvictionQueue<K, V> extends AbstractMapEvictionQueue<K, V> {

    private static final class DLinkEntry<K, V> extends Entry<K, V> {

        private final SimpleDLinkMapLRUEvictionQueue<K, V> mLRUEvictionQueue;

        DLinkEntry<K, V> mPrevious;

        DLinkEntry<K, V> mNext;

        DLinkEntry(SimpleDLinkMapLRUEvictionQueue<K, V> lruEvictionQueue, K key, V value) {
            super(key, value);
            mLRUEvictionQueue = lruEvictionQueue;
            mPrevious = null;
            mNext = null;
        }

        @Override
        public void updateOnAdd() {
            mLRUEvictionQueue.updateOnAdd(this);
        }

        @Override
        public void updateOnRecentUse() {
            mLRUEvictionQueue.updateOnRecentUse(this);
        }

        @Override
        public void updateOnRemove() {
            mLRUEvictionQueue.updateOnRemove(this);
        }

        /**
         * A null previous link is the removed marker; both sentinels start with null links, so
         * only linked entries can be told apart this way.
         */
        private void markAsRemoved() {
            mPrevious = null;
        }

        // WARNING Remove from list only in SimpleDLinkMapLRUEvictionQueue synchronization block
        boolean markedAsRemoved() {
            return (null == mPrevious);
        }

        // if forced, remove the entry even if it is the last one
        // otherwise refuse to remove the last as it is the most recently used one
        // WARNING Remove from list only in SimpleDLinkMapLRUEvictionQueue synchronization block
        boolean remove(boolean removeEvenIfLast) {
            boolean result;
            final DLinkEntry<K, V> tailPrevious = mLRUEvictionQueue.mTailSentinel.mPrevious;
            // The entry just before the tail is the most recently used; a non-forced removal of it
            // is refused so the caller can skip moving it.
            if ((this == tailPrevious) && !removeEvenIfLast) {
                result = false;
            } else if (markedAsRemoved()) {
                result = false;
            } else {
                mPrevious.mNext = mNext;
                mNext.mPrevious = mPrevious;
                markAsRemoved();
                result = true;
            }
            return result;
        }

        // WARNING Insert in list only in SimpleDLinkMapLRUEvictionQueue synchronization block
        void insertBefore(DLinkEntry<K, V> nextDLinkEntry) {
            final DLinkEntry<K, V> previousDLinkEntry = nextDLinkEntry.mPrevious;
            previousDLinkEntry.mNext = this;
            mPrevious = previousDLinkEntry;
            nextDLinkEntry.mPrevious = this;
            mNext = nextDLinkEntry;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append('[').append(getKey()).append(':').append(getValue()).append(']');
            return sb.toString();
        }

    }

    // *** changes in size and contents protected by synchronized(this)
    private final DLinkEntry<K, V> mHeadSentinel = new DLinkEntry<K, V>(this, null, null);

    // *** changes in size and contents protected by synchronized(this)
    private final DLinkEntry<K, V> mTailSentinel = new DLinkEntry<K, V>(this, null, null);

    // *** changes in size and contents protected by synchronized(this)
    int mEvictionQueueSize;

    public SimpleDLinkMapLRUEvictionQueue(int retainSize, IEvictionTarget<K, V> evictionTarget) {
        super(retainSize, evictionTarget);
        initAsEmpty();
    }

    private void initAsEmpty() {
        mHeadSentinel.mNext = mTailSentinel;
        mTailSentinel.mPrevious = mHeadSentinel;
        mEvictionQueueSize = 0;
    }

    // *** changes in size and contents protected by synchronized(this)
    private void updateOnAdd(DLinkEntry<K, V> entry) {
        DLinkEntry<K, V> entryToEvict = null;

        // confirm addition and determine eviction
        synchronized (this) {
            entry.insertBefore(mTailSentinel);
            mEvictionQueueSize++;
            // Size is checked inside the lock, but eviction runs outside it so the eviction target
            // is called without holding this queue's lock.
            if (mEvictionQueueSize > mRetainSize) {
                entryToEvict = mHeadSentinel.mNext;
            }
        }

        // drain if necessary
        while (null != entryToEvict) {
            final IEntry<K, V> evictedEntry = mEvictionTarget.evictEntry(entryToEvict);
            // When the target does not hand back the same entry, the entry may have been evicted
            // concurrently, so it is unlinked here; forced removal lets even the last entry go.
            if (evictedEntry != entryToEvict) {
                synchronized (this) {
                    // removal is done in case the entry to be evicted was already in the map but
                    // evicted on concurrent operation
                    final boolean removed = entryToEvict.remove(true);
                    if (removed) {
                        mEvictionQueueSize--;
                    }

                    // need to check again (testing for size may be wrong if not same thread fixes
                    // the eviction queue)
                    if (mEvictionQueueSize > mRetainSize) {
                        entryToEvict = mHeadSentinel.mNext;
                    } else {
                        entryToEvict = null;
                    }
                }
            } else {
                // When the target returns the entry itself, the queue is not touched here, only
                // the size rechecked.
                synchronized (this) {
                    // need to check again
                    if (mEvictionQueueSize > mRetainSize) {
                        entryToEvict = mHeadSentinel.mNext;
                    } else {
                        entryToEvict = null;
                    }
                }
            }
        }
    }

    // *** changes in size and contents protected by synchronized(this)
    private void updateOnRecentUse(DLinkEntry<K, V> entry) {
        synchronized (this) {
            // An entry already just before the tail is left in place; otherwise it is moved to the
            // tail only if it is still linked.
            if (mTailSentinel != entry.mNext) {
                // not the most recently used one
                // entry could have been evicted with other thread, or updated but not yet removed
                if (entry.remove(false)) {
                    entry.insertBefore(mTailSentinel);
                }
            }
        }
    }

    // *** changes in size and contents protected by synchronized(this)
    private void updateOnRemove(DLinkEntry<K, V> entry) {
        synchronized (this) {
            // entry could have been evicted or removed on concurrent operation
            final boolean removed = entry.remove(true);
            if (removed) {
                mEvictionQueueSize--;
            }
        }
    }

    @Override
    public IEntry<K, V> newEntry(K key, V value) {
        return new DLinkEntry<K, V>(this, key, value);
    }

    @Override
    protected Set<K> keySet() {
        final Set<K> result = new HashSet<K>();
        synchronized (this) {
            for (DLinkEntry<K, V> current = mHeadSentinel.mNext; current != mTailSentinel; current = current.mNext) {
                result.add(current.getKey());
            }
        }
        return result;
    }

    @Override
    public int size() {
        // Read without the lock, so the value may be stale under concurrent updates.
        return mEvictionQueueSize;
    }

    // *** changes in size and contents protected by synchronized(this)
    @Override
    public void clear() {
        synchronized (this) {
            // Old entries are marked removed before the sentinels are relinked.
            for (DLinkEntry<K, V> current = mHeadSentinel.mNext; current != mTailSentinel; current = current.mNext) {
                current.markAsRemoved();
            }
            initAsEmpty();
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        synchronized (this) {
            final int mapSize = mEvictionTarget.size();
            sb.append("{map size = ").append(mapSize); //$NON-NLS-1$
            final int queueSize = size();
            if (queueSize != mapSize) {
                sb.append(" queueSize mismatch = ").append(queueSize); //$NON-NLS-1$
            }
            // keySet locks this again, which is allowed because Java monitors are reentrant.
            final int nbEntries = keySet().size();
            if (nbEntries != mapSize) {
                sb.append(" nbEntries mismatch = ").append(nbEntries); //$NON-NLS-1$
            }
            for (DLinkEntry<K, V> current = mHeadSentinel.mNext; current != mTailSentinel; current = current.mNext) {
                sb.append(current.toString());
            }
            sb.append('}');
        }
        return sb.toString();
    }

}

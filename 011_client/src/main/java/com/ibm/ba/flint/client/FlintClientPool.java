/*
 * Keeps a lock-free queue of FlintClient entries, each marked borrowed or free by an atomic flag.
 * borrowClient scans for the first free entry it can lock, checks it with a ping and drops dead
 * ones, and creates a new client through the factory when none is left. returnClient frees the
 * entry again, or closes and removes it. Both calls run maintain, which runs at most once per
 * idleSeconds window and closes entries idle that long until the pool is down to coreSize.
 */
package com.ibm.ba.flint.client;

import java.time.Duration;
import java.time.Instant;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pool for Flint clients.
 */
public class FlintClientPool {

    private static final Logger LOGGER = LoggerFactory.getLogger(FlintClientPool.class);

    private final FlintClientFactory factory;
    /**
     * A floor for idle trimming, not a cap: borrowClient creates a new client whenever no free one
     * is found.
     */
    private final int coreSize;
    private final int idleSeconds;
    private final AtomicBoolean maintenanceRunning = new AtomicBoolean(false);
    private final ConcurrentLinkedQueue<Entry> entries = new ConcurrentLinkedQueue<>();
    /**
     * Set at construction, so the first trim can happen no earlier than idleSeconds after the pool
     * is built.
     */
    private volatile Instant lastMaintenanceTime = Instant.now();

    public FlintClientPool(FlintClientFactory factory, int coreSize,
            int idleSeconds) {
        if (null == factory) {
            throw new NullPointerException("clientFactory was null");
        }
        if (coreSize < 0) {
            throw new IllegalArgumentException("coreSize must be >= 0");
        }
        if (idleSeconds < 1) {
            throw new IllegalArgumentException("idleSeconds must be >= 1");
        }

        this.factory = factory;
        this.coreSize = coreSize;
        this.idleSeconds = idleSeconds;
    }

    public int size() {
        return entries.size();
    }

    public int borrowed() {
        return (int)(entries.stream().filter(e -> e.locked.get()).count());
    }

    public int available() {
        return (int)(entries.stream().filter(e -> ! e.locked.get()).count());
    }

    public FlintClient borrowClient() throws TException {
        Iterator<Entry> iter = entries.iterator();
        FlintClient client = null;
        while (iter.hasNext()) {
            Entry entry = iter.next();

            // A failed lock means another thread holds the entry, so the scan moves on instead of
            // waiting.
            if (! entry.tryLock()) {
                continue;
            }

            // The entry is locked before it is validated, so no other borrower can take it during
            // the ping.
            if (entry.validate()) {
                LOGGER.trace("Borrowing existing client from pool");
                entry.stampLastAccessTime();
                client = entry.client;
                break;
            } else {
                LOGGER.warn("Removing invalid client from pool");
                // The removed entry stays locked, so a thread still iterating over it cannot take
                // it.
                iter.remove();
                entry.client.close();
            }
        }

        if (null == client) {
            client = factory.create();
            // Entries start locked, so the new client joins the queue already counted as borrowed
            // and no other thread can claim it.
            Entry newEntry = new Entry(client);
            newEntry.tryLock(); // lock
            newEntry.stampLastAccessTime();
            entries.add(newEntry);

            LOGGER.trace("Created new client");
        }

        // Trimming cannot take this client, because its entry is locked.
        maintain();

        return client;
    }

    public void returnClient(FlintClient client) {
        returnClient(client, false);
    }

    public void returnClient(FlintClient client, boolean notReusable) {
        maintain();

        LOGGER.trace("Returning client to pool (notReusable={})", notReusable);

        Iterator<Entry> iter = entries.iterator();
        while (iter.hasNext()) {
            Entry entry = iter.next();
            // Matched by identity; a client from anywhere else falls through to the exception.
            if (entry.client == client) {
                if (notReusable) {
                    iter.remove();
                    // Also marked invalid, so validate rejects the entry if it is still reached.
                    entry.invalid = true;
                    entry.client.close();
                } else {
                    entry.stampLastAccessTime();
                    entry.unlock();
                }
                return;
            }
        }

        throw new IllegalArgumentException("client was not created by the pool");
    }

    public void close() {
        LOGGER.info("Closing pool");
        for (Entry entry : entries) {
            entry.client.close();
        }
        entries.clear();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .append("size", size())
            .append("borrowed", borrowed())
            .toString();
    }

    private void maintain() {
        Duration elapsed = Duration.between(lastMaintenanceTime, Instant.now());
        // compareAndSet lets only one thread trim at a time; the others skip. With idleSeconds 30,
        // any call within 30 seconds of the last trim does nothing.
        if (elapsed.getSeconds() >= idleSeconds && maintenanceRunning.compareAndSet(false, true)) {
            try {
                lastMaintenanceTime = Instant.now();
                removeIdleEntries();
            } finally {
                maintenanceRunning.set(false);
            }
        }
    }

    void removeIdleEntries() {
        Iterator<Entry> iter = entries.iterator();
        // The size check is repeated for each entry: with coreSize 2, idleSeconds 30 and five free
        // entries idle for 40 seconds, three are closed and two stay.
        while (iter.hasNext() && size() > coreSize) {
            Entry entry = iter.next();
            if (entry.idleTime().getSeconds() < this.idleSeconds) {
                continue;
            }

            // Borrowed entries fail the lock and are skipped, so only free clients are closed.
            if (entry.tryLock()) {
                LOGGER.info("Removing idle client (clientId={}) from pool",
                        entry.client.getClientId());
                iter.remove();
                entry.client.close();
            }
        }
    }

    private static final class Entry {
        private final FlintClient client;
        private final AtomicBoolean locked = new AtomicBoolean(true); // starts locked
        private volatile Instant lastAccessTime = Instant.now();
        private volatile boolean invalid = false;

        Entry(FlintClient theClient) {
            this.client = theClient;
        }

        boolean tryLock() {
            return locked.compareAndSet(false, true);
        }

        void unlock() {
            if (! locked.get()) {
                throw new IllegalStateException("entry was not locked");
            }
            locked.set(false);
        }

        void stampLastAccessTime() {
            lastAccessTime = Instant.now();
        }

        Duration idleTime() {
            return Duration.between(lastAccessTime, Instant.now());
        }

        /**
         * Marks the entry invalid on a closed transport or any ping failure, so later checks fail
         * quickly without a network call.
         */
        boolean validate() {
            if (invalid) {
                return false;
            }

            if (! client.isOpen()) {
                invalid = true;
                return false;
            }

            try {
                client.getService(Services.CORE_SERVICE).ping();
                return true;
            } catch (Exception ex) {
                invalid = true;
                return false;
            }
        }
    }
}

package com.ibm.norbevia.aurora.core.util;

import com.ibm.cognos.aurora.api.util.IObservable;
import com.ibm.cognos.aurora.api.util.IObserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Keeps an ordered list of observable entities; each added entity removes itself from the list
 * when it notifies its observers. All list access goes through one read/write lock pair.
 */
public class ObservableResourceTracker<E extends IObservable<E>> {
    /**
     * This interface is used when {@link #iterate(IResourceProcessor )}
     * iterates an instance
     * 
     * @param <E>
     *            type of observed entity
     */
    public interface IResourceProcessor<E> {
        /**
         * 
         * @param resource
         *            next observed entity
         * @return true/false indicates to {@link #iterate(IResourceProcessor )}
         *         that it must continue to call
         */
        boolean processAndContinue(E resource);
    }

    /**
     * This class is used to facility registration of
     * {@link ObservableResourceTracker} with the observed entity. After
     * registration, it will receive notification to remove the entity it
     * observes from the instance.
     * 
     * A receiving observed entity is instantiated when an entity is
     * added to the instance.
     */
    private final class Remover implements IObserver<E> {

        private final E toBeRemoved;

        Remover(E resource) {
            toBeRemoved = resource;
        }

        /** unregisters and removes itself from the instance */
        public void update(E observable)
        {
            // Stop observing the entity before dropping it from the list
            observable.deleteObserver(this);
            // The observer is detached before the write lock is taken, so the entity's
            // notification path never runs while this tracker's lock is held.
            writeLock.lock();
            try {
                // Removes the first equal element only; if the same entity was added twice, each
                // of its two removers drops one copy.
                ObservableResourceTracker.this.resourceList.remove(toBeRemoved);
            } finally
            {
                writeLock.unlock();
            }
        }
    }

    protected final LinkedList<E> resourceList = new LinkedList<E>();
    protected final Lock readLock;
    protected final Lock writeLock;

    public ObservableResourceTracker()
    {
        ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
        readLock = readWriteLock.readLock();
        writeLock = readWriteLock.writeLock();
    }

    /**
     * Adds a entity that is observable. An instance will observe and remove
     * entity,
     * 
     * @param resource
     * @return
     */
    public boolean add(E resource)
    {
        writeLock.lock();
        try {
            boolean result;

            // Duplicates are allowed; adding an entity twice stores it twice and registers two
            // removers.
            result = resourceList.offerLast(resource);

            // Registered while the write lock is held, so a notification cannot remove the entity
            // before it is in the list.
            resource.addObserver(new Remover(resource));

            return result;
        } finally
        {
            writeLock.unlock();
        }
    }

    /**
     * Iterates the instance from first to last entity it observed. It passes on to the passed
     * {@link IResourceProcessor }. This method will iterate until either it
     * processed all entities, or the processor returns false (stop iterating).
     * 
     * @param resourceProcessor
     */
    public void iterate(IResourceProcessor<E> resourceProcessor)
    {
        // The processor runs under the read lock, so a processor that adds, clears, or triggers a
        // remover on this thread will block, because the write lock cannot be taken while the read
        // lock is held.
        readLock.lock();
        try {
            Iterator<E> iterator = resourceList.iterator();
            E resource;

            while (iterator.hasNext())
            {
                resource = iterator.next();
                if (!resourceProcessor.processAndContinue(resource))
                {
                    break;
                }
            }
        } finally
        {
            readLock.unlock();
        }
    }

    public Collection<E> getResources()
    {
        readLock.lock();
        try {
            // A snapshot copy, so callers can iterate it without holding the lock and without
            // seeing later changes.
            return new ArrayList<E>(resourceList);
        } finally
        {
            readLock.unlock();
        }
    }

    public void clear()
    {
        writeLock.lock();
        try {
            // Clears the list but leaves the removers registered on the entities; a later
            // notification then finds nothing to remove.
            resourceList.clear();
        } finally
        {
            writeLock.unlock();
        }
    }
}

package com.norbevia.xqe.metadata.shell;

import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.util.OrderedMap;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Easiest way to register shell metadata objects.
 * 
 *
 */
public class ShellManager
{

    /**
     * Guards cubes; reads share the read lock and creation takes the write lock, so each name maps
     * to one canonical ShellCube.
     */
    private ReadWriteLock lock;

    private OrderedMap<ShellCube> cubes;

    public ShellManager()
    {
        this.cubes = new OrderedMap<ShellCube>();
        // Fair ordering keeps a stream of readers from starving a thread waiting to create a cube.
        this.lock = new ReentrantReadWriteLock(true); // fair
    }

    /**
     * get a handle to the canonical ShellCube with the given name
     * 
     * @param cubeName
     *            the name of the cube
     * @return an ICube (actually an instance of the ShellCube class)
     */
    public ICube getCube(String cubeName)
    {

        ShellCube cube = null;

        // first we acquire the read lock (several threads can hold this
        // concurrently) so we can read the cube collection
        lock.readLock().lock();

        try
        {
            cube = cubes.get(cubeName);
            if (cube != null)
            {
                // return immediately
                return cube;
            }

        }
        finally
        {
            // The read lock must be released before the write lock is requested; a
            // ReentrantReadWriteLock cannot upgrade a held read lock, and trying would deadlock.
            lock.readLock().unlock();
        }

        // it will only get here if no cube is present
        lock.writeLock().lock();
        try
        {
            // we now have write-lock so only one thread can execute inside
            // this part; re-check in case another thread added the cube
            cube = cubes.get(cubeName);
            if (cube != null)
            {
                return cube;
            }
            cube = new ShellCube(cubeName);
            // Added while still under the write lock, so the re-check above sees it and no second
            // cube with the same name is created.
            cubes.add(cube);
        }
        finally
        {
            lock.writeLock().unlock();
        }
        return cube;
    }
}

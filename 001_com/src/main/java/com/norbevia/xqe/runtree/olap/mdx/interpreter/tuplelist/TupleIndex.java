package com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.storage.BTreeTupleStorage;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * A TupleIndex stores sets of tuples in the context of an MDX execution
 * session. Real storage can either be in memory or disk based, and this object
 * handles the mapping from index storage to the actual storage.
 */
public class TupleIndex
{
    // variable to hold maxSize of tuple index
    private final static long DEFAULT_MAXSIZEFORHASH = 95000;
    private static long maxSizeForHash = DEFAULT_MAXSIZEFORHASH;
    private final static String MAX_SIZE_FOR_HASH_KEY = "TupleIndexHashThreshold";
    private static XQELogger mWarningLogger;

    /**
     * The threshold can be overridden with the TupleIndexHashThreshold system property; a value
     * that is not an int makes Integer.parseInt throw during class initialization.
     */
    static
    {
        mWarningLogger = XQELog.getLogger(ServiceEnumeration.XQE,"XQE","MDXEngine", 
                                          LogLevel.WARN);

        String hashThresholdProperty =
                System.getProperty(MAX_SIZE_FOR_HASH_KEY);
        if (hashThresholdProperty != null)
        {
            maxSizeForHash = Integer.parseInt(hashThresholdProperty);
        }
    }
    
    private boolean useHash;
    private BTreeTupleStorage tree = null;
    private HashSet<ITuple> hash = null;
    private long treeSize = 0;

    /**
     * Constructs a TupleIndex and optionally loads it from the provided set.
     * 
     * @param s
     *            the set to index
     * @param name
     *            the name used in constructing (if applicable) storage
     * @param load
     *            whether to load the tuples of the set into the index
     */
    public TupleIndex(Set s, String name, boolean load)
    {
        // The storage choice is fixed once from the source set's size and never changes as tuples
        // are added or removed.
        long allocSize = s.size();

        // use an in-memory structure unless the set exceeds the hash threshold
        useHash = (allocSize <= maxSizeForHash);
        if (useHash)
        {
            // go with HashSet
            hash = new HashSet<ITuple>((int) allocSize);
        }
        else
        {
            mWarningLogger.log("Large tuple index: disk-backing threshold exceeded. " +
                                "(" + allocSize + " > " + maxSizeForHash + ")");
            tree = createTempTupleStorage(name, s);
        }

        if (load)
        {
            loadIndex(s);
        }

    }

    private void loadIndex(Set s)
    {
        // populate the index with the tuples from the set.
        for (IIterator it = s.iterator(); it.hasNext();)
        {
            Tuple t = (Tuple) it.next();
            this.add(t);
        }
    }

    /**
     * Adds a tuple to the index.
     * 
     * @param key
     *            the tuple to add to the index
     */
    public void add(Tuple key)
    {
        if (useHash)
        {
            // The hash holds a copy of the tuple, so later changes to the caller's tuple do not
            // affect the stored key.
            hash.add((ITuple) key.copy());
        }
        else
        {
            // don't add tuples with null to disk-backed storage
            if (!key.containsNullMember() && !tree.contains(key))
            {
                //add tuple to disk-backed storage
                tree.putLong(key, 0);
                treeSize++;
            }
        }
    }

    /**
     * Removes a tuple from the index.
     * 
     * @param key
     *            the tuple to remove from the index
     */
    public void remove(Tuple key)
    {
        if (useHash)
        {
            hash.remove(key);
        }
        else
        {
            // Checking first keeps treeSize from being decremented for a tuple that was never
            // stored.
            if (contains(key))
            {
                tree.remove(key);
                treeSize--;
            }
        }

    }

    /**
     * Tests whether the tuple exists in the index
     * 
     * @param key
     *            the tuple to test for existence in the index
     * @return true if the tuple is mapped by the index
     */
    public boolean contains(Tuple key)
    {
        if (useHash)
        {
            return hash.contains(key);
        }
        else
        {
            // A tuple with a null member is reported absent on disk, matching add, which never
            // stores one.
            return !key.containsNullMember() && tree.contains(key);
        }
    }

    /**
     * Returns the number of tuples mapped by this index
     * 
     * @return the number of tuples mapped by this index.
     */
    public long size()
    {
        if (useHash)
        {
            return hash.size();
        }
        else
        {
            return treeSize;
        }
    }

    /**
     * Returns true if there are no tuples mapped in this index
     * 
     * @return true is there are no tuples mapped in this index
     */
    public boolean isEmpty()
    {
        return (this.size() < 1);
    }

    private BTreeTupleStorage createTempTupleStorage(String name, ISet s)
    {
        XQEConfiguration configuration =
                XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        String tempDirectory = configuration.getXqeTempDirectory();

        long tid = Thread.currentThread().getId();
        // File names combine the given name and the current thread id, so two indexes with the
        // same name on one thread map to the same files.
        String dataFile = tempDirectory + File.separator + name + tid + ".dat"; //$NON-NLS-1$
        String indexFile = tempDirectory + File.separator + name + tid + ".idx"; //$NON-NLS-1$

        List<IDimension> dims = Arrays.asList(s.getDimensions());
        boolean create = true;
        boolean delete = true;
        final boolean scopeCube = false;
        return new BTreeTupleStorage(dims, dataFile, indexFile, create, delete,
                                     scopeCube);
    }

    /**
     * Performs any cleanup needed on the index.
     */
    public void close()
    {
        // if using a disk backed store, make sure to close/delete it
        if (!useHash)
        {
            tree.close();
            tree = null;
        }
        else
        {
            hash.clear();
            hash = null;
        }
    }
    
    /**
     * A getter method for maxSizeForHash attribute
     * 
     * @return long
     */
    public static long getMaxSizeForHash()
    {
        return maxSizeForHash;
    }

}

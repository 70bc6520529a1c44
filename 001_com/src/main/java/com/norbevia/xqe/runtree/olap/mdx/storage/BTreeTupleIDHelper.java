package com.norbevia.xqe.runtree.olap.mdx.storage;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.TupleStorageLogger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.xindice.core.DBException;
import org.apache.xindice.core.data.Value;
import org.apache.xindice.core.filer.BTree;
import org.apache.xindice.core.filer.BTreeException;
import org.apache.xindice.core.filer.BTreeNotFoundException;
import org.apache.xindice.util.Configuration;

public class BTreeTupleIDHelper 
{
    private static final String USER_DIMENSION_STRING = "__USERDIM__";
    
    private static final int BYTES_PER_ID_DEFAULT = 3;   // bytes used for each member
    private static final int NOT_FOUND_ID         = -3;
        
    protected static final int NUMBER_128    = 128;      // used to translate signed bytes into unsigned bytes
    protected static final int NUMBER_8      = 8;
    protected static final int NUMBER_HEX_FF = 0xFF;

    private static final String OPEN_BRACE = "[";
    private static final String DIMINDEX_SUFFIX = "]!__DimIndex__";
    
    protected static final String MAXID_SUFFIX = ":__MaxID__";
    
    protected int    bytesPerID = BYTES_PER_ID_DEFAULT;
    protected boolean  includeUserID = true;
    protected AtomicBoolean testForDimensionOrder = new AtomicBoolean();
    private ReentrantReadWriteLock indexLock = new ReentrantReadWriteLock();
    
    protected BTree index;
    private String indexFilename;
    private boolean deleteFilesOnClose = false;
    
    // Whether the member to member ID index is scoped by cube or not.
    // Member IDs are only cached on the members when this is set.
    private boolean cubeScope = true;
    

    protected BTreeTupleIDHelper(String fileName, Configuration config, boolean create, boolean deleteFiles, boolean includeUser)
    {
        indexFilename = fileName;
        deleteFilesOnClose = deleteFiles;
        includeUserID = includeUser;
        testForDimensionOrder.set(true);   // initialize the dimension offset array on first use
        
        File indexf = new File(indexFilename);
        index = new BTree(indexf);
        if (config != null)
            index.setConfig(config);
        try {
            // When an existing index is opened, the dimension order marker may already be present,
            // and in that case initialiseDimensionOrder leaves the order unchanged.
            if (create)
                index.create();
            else
            {
                index.open();
                TupleStorageLogger.getLogger().reuse(indexFilename);
            }
        } catch (DBException e) {
            throw new XQERuntimeException(e);
        }       
    }
    
    /**
     * This constructor always creates a new index file and deletes it on close, then preloads the
     * ID counters and name-to-ID entries.
     */
    protected BTreeTupleIDHelper(String fileName, Configuration config, Map<String, Integer> uniqueNameToID, HashMap<Dimension, Integer> dimensionToMemberCount, boolean includeUser)
    {
        this(fileName, config, true, true, includeUser);
        initialiseIndex(uniqueNameToID, dimensionToMemberCount);
    }
    
    protected byte[] tupleToByteArray(Tuple t, String userName, boolean create ) throws TupleNotFoundException
    {      
        // This check needs no lock. The synchronized initialiser checks the flag again, so only
        // the first caller writes the dimension order.
        if (testForDimensionOrder.get() == true)
            initialiseDimensionOrder(t);
        
        int tSize = t.size();
        if (includeUserID)
            tSize++;
        // When the user ID is included but userName is null, the user slot holds -1. With 3 bytes
        // that is encoded as 0xFF,0xFF,0xFF, each byte shifted by -128.
        int userID = -1;
        if (includeUserID && userName != null)
            userID = getIndexIDForUserName(userName, create);

        byte[] b = new byte[tSize * bytesPerID];
        int j = 0;
        for (int i = 0; i < tSize; i++)
        {
            int memberOrderValue;
            if (includeUserID)
            {
                // With includeUserID set, the user ID always takes the first slot and tuple member
                // i moves to slot i+1. The key is therefore (size+1)*bytesPerID bytes long, e.g.
                // 12 bytes for a 3-member tuple with 3 bytes per ID.
                if (i == 0)
                    memberOrderValue = userID;
                else
                {
                    IMember mem = t.getMember(i-1);
                    memberOrderValue = getIndexIDForMember(mem, create);
                }
            }
            else
            {
                IMember mem = t.getMember(i);
                memberOrderValue = getIndexIDForMember(mem, create);
            }
            
            for (int k = bytesPerID - 1; k >= 0; k--)
            {
                // Each ID is written as bytesPerID bytes, most significant byte first, and 128 is
                // subtracted from every byte before it is stored. For example, with 3 bytes, ID 5
                // gives the bytes 0,0,5, which are stored as -128,-128,-123. Values above
                // 2^(8*bytesPerID)-1 lose their high bits.
                b[j] = (byte)(((memberOrderValue >> (NUMBER_8 * k)) - NUMBER_128) & NUMBER_HEX_FF);
                j++;
            }
        }
        return b;
    }

    protected byte[] tupleToByteArray(Tuple t, boolean create, boolean includeDimensionID ) throws TupleNotFoundException
    {
        if (testForDimensionOrder.get() == true)
            initialiseDimensionOrder(t);
        
        int tSize = t.size();  
        // for storing the tuple as a key
        int bytesPerMem;
        if (includeDimensionID)
            bytesPerMem = bytesPerID + 1;
        else
            bytesPerMem = bytesPerID;
        byte[] b = new byte[tSize * bytesPerMem];
        int j = 0;
        for (int i = 0; i < tSize; i++)
        {
            IMember mem = t.getMember(i);
            int memberOrderValue = getIndexIDForMember(mem, create);  
            int dimIndex = mem.getDimension().getIndex();
            
            if (includeDimensionID)
            {
                // The optional dimension byte goes in front of each member's ID bytes, so every
                // member takes bytesPerID+1 bytes. Its value is the dimension index minus 128,
                // reduced modulo 256.
                b[j] = (byte)(dimIndex - NUMBER_128 & NUMBER_HEX_FF);
                j++;
            }
            
            for (int k = bytesPerID - 1; k >= 0; k--)
            {
                b[j] = (byte)(((memberOrderValue >> (NUMBER_8 * k)) - NUMBER_128) & NUMBER_HEX_FF);
                j++;
            }
        }
        return b;
    }

    // init dimension order occurs on a per instance of BTreeTupleIDHelper basis.
    protected synchronized void initialiseDimensionOrder(Tuple tup)
    {
        // This second check inside the synchronized method stops a caller that waited for the lock
        // from writing the order a second time.
        if (testForDimensionOrder.get() == false)
            // might have been initialized by a call while this call was waiting
            return;
        Value testKey = new Value("__DimOrderSet__");
        try
        {
            indexLock.writeLock().lock();
            try
            {
                // Only the presence of the marker key matters here. Its stored value is not used.
                int id = (int)indexFindValue(testKey);
                // dimension order exists in the index, moving on...
            }
            catch (BTreeNotFoundException e)
            {
                // if the special dimension order value isn't in the index, the
                // index is empty and we can init the dimension order.
                int offset = 0;
                if (includeUserID)
                {
                    // the user dimension always takes the first position
                    offset = 1;
                    String key = OPEN_BRACE + USER_DIMENSION_STRING + DIMINDEX_SUFFIX;
                    Value val = new Value(key);
                    index.addValue(val, 0);
                }
                for (int i = 0; i < tup.size(); i++)
                {
                    IMember mem = tup.getMember(i);
                    Dimension dim = (Dimension)mem.getDimension();
                    String key = OPEN_BRACE + dim.getName() + DIMINDEX_SUFFIX;
                    Value val = new Value(key);
                    index.addValue(val, i + offset); 
                }
                // The marker is written last, so a failure earlier in this block leaves the index
                // without it.
                index.addValue(testKey, 1);  // mark the dimension order as having been initialised
            } finally
            {
                indexLock.writeLock().unlock();
            }
        }catch (IOException e)
        {
            throw new XQERuntimeException(e);
        } catch (BTreeException e)
        {
            throw new XQERuntimeException(e);
        }
        // The flag is cleared only after the write lock has been released and no exception has
        // been thrown. If an exception occurs, the next call tries the initialisation again.
        testForDimensionOrder.set(false);
    }

    
    protected long indexFindValue(Value key) throws IOException, BTreeException
    {
        return safeFindValue(indexLock, index, key);
    }
            
    protected void indexAddValue(Value key, long id) throws IOException, BTreeException
    {
        safeAddValue(indexLock, index, key, id);
    }
    
    /**
     * A read lock lets lookups run at the same time. Writers are excluded until the lookup ends.
     */
    static long safeFindValue(ReentrantReadWriteLock lock, BTree tree, Value key) throws IOException, BTreeException
    {
        long id = -1;
        lock.readLock().lock();
        try
        {
            id = tree.findValue(key);
        } finally 
        {
            lock.readLock().unlock();
        }
        return id;
    }
    
    static void safeAddValue(ReentrantReadWriteLock lock, BTree tree, Value key, long id) throws IOException, BTreeException
    {
        lock.writeLock().lock();
        try
        {
            tree.addValue(key, id);
        } finally 
        {
            lock.writeLock().unlock();
        }
    }

    public static void safeRemoveValue(ReentrantReadWriteLock lock, BTree tree, Value key) throws BTreeException, IOException
    {
        lock.writeLock().lock();
        try
        {
            tree.removeValue(key);
        } finally
        {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * @param dimName name of the dimension the member belongs to
     * @param memName unique name of the member
     * @param create whether to create the index entry if not found
     * @throws TupleNotFoundException 
     */
    public int getIndexIDForMemberName(String dimName, String memName, boolean create) throws TupleNotFoundException
    {
        int id=-1;
        try
        {      
            Value memKey = new Value(memName);
            // See if the Btree contains the member
            try 
            {
                // If the lookup finds the key, its stored value is returned as is. Otherwise a new
                // ID is created only when create is true.
                id = (int)indexFindValue(memKey); // throws BTreeNotFoundException
            }
            catch (BTreeNotFoundException e)
            {
                if (!create)
                    throw new TupleNotFoundException("X01507", new String[]{memName}, e);
                else
                { 
                    
                    // Each dimension has its own counter, stored under "<dimName>:__MaxID__". A
                    // new member gets the counter plus one, or 0 if there is no counter yet. For
                    // example, the counter holds 4, so the new member gets 5 and the counter
                    // becomes 5.
                    String maxDimIDKey = dimName+MAXID_SUFFIX;
                    Value maxKey = new Value(maxDimIDKey);    
                    id = 0;
                    // The write lock is held across the find and the two adds, so two threads that
                    // both create in the same dimension cannot read the same counter value.
                    indexLock.writeLock().lock();
                    try
                    {
                        try 
                        {
                            id = (int)indexFindValue(maxKey);
                            id++;
                        }
                        catch (BTreeNotFoundException e2)
                        {
                            // first member of set
                        }
                        // The counter is written before the member key. So if the second add fails,
                        // that ID is skipped but never handed out twice.
                        indexAddValue(maxKey, id);
                        indexAddValue(memKey, id);
                    } finally
                    {
                        indexLock.writeLock().unlock();
                    }
               }
            }
            return id;
        } catch (IOException e)
        {
            throw new XQERuntimeException(e);
        } catch (BTreeException e)
        {
            throw new XQERuntimeException(e);
        }
    }
    
    /**
     * @param mem the member to look up
     * @param create whether to create the index entry if not found
     * @throws TupleNotFoundException 
     */
    public int getIndexIDForMember(IMember mem, boolean create) throws TupleNotFoundException
    {
        // A member ID of -1 means no ID has been cached on the member yet. Any other value is
        // returned without looking in the index.
        int id = (int)((IMemberCubics)mem).getMemberId();
        if ( id == -1 )
        {
            id = getIndexIDForMemberName(mem.getDimension().getName(), mem.getUniqueName(), create);
           // A cached ID stays on the member object. If cube scope is off, every call looks the
           // name up in the index again.
           if (cubeScope)   // only cache id if we are dealing with cube scoped values.
               ((IMemberCubics)mem).setMemberId(id);
        }
        return id;
    }   
 
    /**
     * @param userName the user name to look up
     * @param create whether to create the index entry if not found
     * @throws TupleNotFoundException 
     */
    public int getIndexIDForUserName(String userName, boolean create) throws TupleNotFoundException
    {
        int id=-1;
        try
        {      
            Value memKey = new Value(userName);
            // See if the Btree contains the user
            try 
            {
                id = (int)indexFindValue(memKey); // throws BTreeNotFoundException
            }
            catch (BTreeNotFoundException e)
            {
                if (!create)
                    throw new TupleNotFoundException("X01507", new String[]{userName}, e);
                else
                {
                    // User names share the index with member unique names and get IDs from the
                    // counter of the reserved user dimension name.
                    String dimName = USER_DIMENSION_STRING;
                    String maxDimIDKey = dimName+MAXID_SUFFIX;

                    Value maxKey = new Value(maxDimIDKey);    
                    id = 0;
                    // The write lock is held across the find and the two adds, as for members.
                    indexLock.writeLock().lock();
                    try
                    {
                        try 
                        {
                            id = (int)indexFindValue(maxKey);
                            id++;
                        }
                        catch (BTreeNotFoundException e2)
                        {
                            // first member of set
                        }
                        indexAddValue(maxKey, id);
                        indexAddValue(memKey, id);
                    } finally
                    {
                        indexLock.writeLock().unlock();
                    }
               }
            }
            return id;
        } catch (IOException e)
        {
            throw new XQERuntimeException(e);
        } catch (BTreeException e)
        {
            throw new XQERuntimeException(e);
        }
    }

    private int getIndexIDForMember(String uniqueName, Dimension dim, boolean create) throws TupleNotFoundException
    {
        // This initial value is replaced on every path that returns. Both the find and the create
        // path assign id.
        int id=NOT_FOUND_ID;
        try
        {      
            Value memKey = new Value(uniqueName);
            // See if the Btree contains the member
            try 
            {
                id = (int)indexFindValue(memKey); // throws BTreeNotFoundException
            }
            catch (BTreeNotFoundException e)
            {
                if (!create)
                    throw new TupleNotFoundException("X01507", new String[]{uniqueName}, e);
                else
                {
                    String dimName = dim.getName();
                    String maxDimIDKey = dimName+MAXID_SUFFIX;

                    Value maxKey = new Value(maxDimIDKey);    
                    id = 0;
                    // The write lock is held across the find and the two adds, as for members.
                    indexLock.writeLock().lock();
                    try
                    {
                        try 
                        {
                            id = (int)indexFindValue(maxKey);
                            id++;
                        }
                        catch (BTreeNotFoundException e2)
                        {
                            // first member of set
                        }
                        indexAddValue(maxKey, id);
                        indexAddValue(memKey, id);
                    } finally
                    {
                        indexLock.writeLock().unlock();
                    }
               }
            }
            return id;
        } catch (IOException e)
        {
            throw new XQERuntimeException(e);
        } catch (BTreeException e)
        {
            throw new XQERuntimeException(e);
        }
    }

    /**
     * @param uniqueNames unique names of the tuple's members, in dimension order of the cube
     * @param cube the cube providing the dimensions
     * @param create whether to create the index entries if not found
     * @throws TupleNotFoundException 
     */
    protected byte[] tupleToByteArray(String[] uniqueNames, Cube cube, boolean create) throws TupleNotFoundException 
    {      
        // This form writes no user slot and no dimension bytes, and it skips the dimension order
        // initialisation.
        int tSize = uniqueNames.length;
        byte[] b = new byte[ tSize * bytesPerID];
        int j=0;
        for(int i = 0; i < tSize; i++)
        {
            String uniqueName = uniqueNames[i];
            // The i-th unique name must belong to the cube's i-th dimension, because the dimension
            // name chooses which ID counter is used.
            Dimension dim = (Dimension)cube.getDimension(i);
            int memberOrderValue = getIndexIDForMember(uniqueName, dim, create);

            for (int k = bytesPerID -1; k >= 0; k--)
            {
                b[j] = (byte)(((memberOrderValue >> (NUMBER_8 * k)) - NUMBER_128) & NUMBER_HEX_FF);
                j++;
            }
        }
        return b;
    }
    
    /**
     * @param uniqueNames unique names of the tuple's members, in the order of dims
     * @param dims the dimensions of the members
     * @param create whether to create the index entries if not found
     * @throws TupleNotFoundException 
     */

    protected byte[] tupleToByteArray(String[] uniqueNames, List<IDimension> dims, boolean create) throws TupleNotFoundException 
    {      
        int tSize = uniqueNames.length;
        byte[] b = new byte[ tSize * bytesPerID];  // only the member id needs to be accounted for
        int j=0;
        for(int i = 0; i < tSize; i++)
        {
            String uniqueName = uniqueNames[i];
            Dimension dim = (Dimension)dims.get(i);
            int memberOrderValue = getIndexIDForMember(uniqueName, dim, create);

            for (int k = bytesPerID -1; k >= 0; k--)
            {
                b[j] = (byte)(((memberOrderValue >> (NUMBER_8 * k)) - NUMBER_128) & NUMBER_HEX_FF);
                j++;
            }
        }
        return b;
    }
    
    public void close()
    {
        // The write lock keeps lookups and adds from running while the tree is being dropped and
        // closed.
        indexLock.writeLock().lock();
        try
        {
            if (index != null)
            {
                // The tree is dropped before it is closed, but only when deleteFilesOnClose is
                // set.
                if (deleteFilesOnClose)
                    index.drop();
                index.close();
            }
            // With the flag reset, the next tuple conversion writes the dimension order again.
            testForDimensionOrder.set(true);  //  might be reused
        } catch (DBException e)
        {
            throw new XQERuntimeException(e);
        }
        finally
        {
            // The file is deleted in the finally block, so it is removed even when drop or close
            // fails.
            if (deleteFilesOnClose && indexFilename != null)
            {
                File indexf = new File(indexFilename);
                indexf.delete();
            }
            indexLock.writeLock().unlock();
        }
    }
    
    
    /**
     * The counter values are stored exactly as given, so the next ID created in a dimension is
     * that count plus one. The supplied name IDs must stay within this range to avoid collisions.
     */
    protected void initialiseIndex(Map<String, Integer> uniqueNameToID, Map<Dimension, Integer> dimensionToMemberCount)
    {
        Set <Map.Entry<Dimension, Integer>> entrySet = dimensionToMemberCount.entrySet();
        Iterator<Map.Entry<Dimension, Integer>> it = entrySet.iterator();
        // All entries are added under a single write lock. Any IOException or BTreeException stops
        // the load partway, and the entries already added remain.
        indexLock.writeLock().lock();
        try
        {  
            while (it.hasNext())
            {
                Map.Entry<Dimension, Integer> entry = it.next();
                Dimension dim = entry.getKey();
                String maxDimIDKey = dim.getName()+MAXID_SUFFIX;
                Value maxKey = new Value(maxDimIDKey);
                int id = (int)entry.getValue();
                try 
                {
                    index.addValue(maxKey, id);
                }catch (IOException e)
                {
                    throw new XQERuntimeException(e);
                } catch (BTreeException e)
                {
                    throw new XQERuntimeException(e);
                }
            }
            Set <Map.Entry<String, Integer>> nameEntrySet = uniqueNameToID.entrySet();
            Iterator<Map.Entry<String, Integer>> nameEntryIterator = nameEntrySet.iterator();
            while (nameEntryIterator.hasNext())
            {
                Map.Entry<String, Integer> entry = nameEntryIterator.next();
                Value key = new Value(entry.getKey());
                int id = (int)entry.getValue();
                try 
                {
                    index.addValue(key, id);
                }catch (IOException e)
                {
                    throw new XQERuntimeException(e);
                } catch (BTreeException e)
                {
                    throw new XQERuntimeException(e);
                }                
            }
        }finally
        {
            indexLock.writeLock().unlock();
        }
    }

    /**
     * Turning cube scope off stops IDs from being cached on member objects. This matters because a
     * cached ID would otherwise be reused by other indexes.
     */
    public void setScope(boolean theCubeScope)
    {
        cubeScope = theCubeScope;
    }
}

package com.soldavel.runtree;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.io.BufferedDataInputStream;
import com.norbevia.xqe.util.io.TempFileUtil;
import com.norbevia.xqe.runtree.IMemoryAllocator;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 An open addressing hashtable which holds integer key, value and count sets.  The map grows dynamically and can go to disk if required.
 Zero hashkeys are not allowed.  Zero keys are used internally to mark empty spaces.
 */
public final
class DynamicMapExtension
{
    private static final
    String          RWD                 = "rwd";
    private static final
    long            MEMORY_CHUNK_SIZE   = 800000;
    private static final
    int             INITIAL_SIZE        = 100000;
    public static final
    int             MAX_GROW_SIZE       = 1000000;
    private static final
    double          REHASH_RATIO        = 0.7;

    /**
     * Each slot holds three ints: key, value and count. A key of 0 marks the slot empty.
     */
    private static final
    int             SET_SIZE            = 3;        // number of ints in each hashtable slot - key, value, count.
    private static final
    int             SET_MEMORY_SIZE     = 12;       // number of bytes in each hashtable slot (SET_SIZE * size of int).

    private boolean                 memoryOnly;
    private boolean                 forceDisk;
    private boolean                 closed;
    private IMemoryAllocator      memManager;
    private long                    memAvailable;
    private long                    memUsed;
    private long                    maxMemAvailable;
    private long                    maxMemUsed;
    private File                    storeFile;
    private int                     hashSize;
    private BufferedDataInputStream dis;
    private RandomAccessFile        dof;
    private long                    inPosition;
    private int                     rehashCount;
    private int[]                   values;
    private int                     size;
    private int                     rehashPoint;
    private DynamicMapIteratorImpl  valueIterator;

    public
    DynamicMapExtension( IMemoryAllocator theMemManager, boolean force2Disk )
    {
        forceDisk = force2Disk;
        memManager = theMemManager;
        memoryOnly = true;
        size = 0;

        // 100000 slots at 12 bytes each reserves 1,200,000 bytes. With forceDisk this fails and
        // the table has length zero.
        if ( allocateMemory( INITIAL_SIZE * SET_MEMORY_SIZE )) {
            values = new int [ INITIAL_SIZE * SET_SIZE ];
        } else {
            values = new int [ 0 ];
        }
        hashSize = values.length / SET_SIZE;
        rehashPoint = ( int ) ( hashSize * REHASH_RATIO );
    }

    public int
    getRehashPoint()
    {
        return rehashPoint;
    }

    public boolean
    isMemoryOnly()
    {
        return memoryOnly;
    }

    /**
     Add a new hash set with key, position and count.
     */
    public void
    add( int hashKey, int position, int count )
    {
        if ( hashKey == 0 ) {
            throw new IllegalArgumentException( "Cannot have zero hash" );
        }
        try {
            if ( memoryOnly ) {
                // Works on a local copy, so a concurrent close nulling values does not affect this
                // call. A null copy means the map is closed, and the entry is ignored.
                int[] tempValues = values;
                // The map has been closed.
                if ( tempValues == null ) {
                    return;
                }
                if ( size < rehashPoint ) {
                    // Default case: random(hash) in memory insertion, fastest method.
                    memStore( tempValues, hashKey, position, count );
                    ++size;
                    return;
                }
                // Need to expand capacity
                int growBy = tempValues.length / SET_SIZE;
                if ( growBy > MAX_GROW_SIZE ) {
                    growBy = MAX_GROW_SIZE;
                } else if ( growBy == 0 ) {
                    growBy = INITIAL_SIZE;
                }

                // Can we keep this in memory.
                if ( allocateMemory( growBy * SET_MEMORY_SIZE )) {
                    int [] newArray = new int[ tempValues.length + ( growBy * SET_SIZE )];
                    rehashMem( tempValues, newArray );
                    values = newArray;
                    hashSize = values.length / SET_SIZE;
                    // Drop the table if the map was closed meanwhile.
                    if ( closed ) {
                        values = null;
                        return;
                    }
                    memStore( newArray, hashKey, position, count );
                    ++size;
                    return;
                }

                // Switched before the file is created. Every later add takes the disk path.
                memoryOnly = false;

                // Need to create the disk storage.
                rehashCount = 0;
                storeFile = TempFileUtil.createTempFile( this.getClass().getSimpleName() );
                dof = new RandomAccessFile( storeFile, RWD );

                // The file has as many slots as the failed in-memory growth would have had.
                // Example: 200000 slots plus 200000 gives 400000 slots, with rehashPoint 280000.
                hashSize = ( tempValues.length / SET_SIZE) + growBy;
                rehashPoint = ( int ) ( hashSize * REHASH_RATIO );
                // 12 bytes per slot; the zero-filled space marks every slot empty.
                dof.setLength( hashSize * SET_MEMORY_SIZE );
                dis = new BufferedDataInputStream( storeFile );

                // Move all the sets from memory to the file.
                for ( int i = 0; i < tempValues.length; i += SET_SIZE ) {
                    if ( tempValues[ i ] != 0 ) {
                        diskStore( tempValues[ i ], tempValues[ i +1], tempValues[ i + 2] );
                    }
                }
            }

            // All accesses from here on are during disk store.
            if ( size >= rehashPoint ) {
                 rehashDisk();
            }
            diskStore( hashKey, position, count );
            ++size;
        } catch ( IOException e ) {
            throw new XQERuntimeException( e );
        }

    }

    /**
     Set the count for given hashKey and pos.
     */
    public void
    setCount( int hashKey, int pos, int newCount )
    {
        // Only updates an existing slot holding both hashKey and pos; it never inserts one.
        if ( memoryOnly ) {
            int[] tempValues = values;
            if ( tempValues == null ) {
                return;
            }
            // In memory, when no slot holds both hashKey and pos, nothing changes.
            memStoreCount( tempValues, hashKey, pos, newCount );
        } else {
            try {
                diskStoreCount( hashKey, pos, newCount );
            } catch ( IOException e ) {
                throw new XQERuntimeException( e );
            }
        }
    }

    /**
     Store values in a set in first available hashtable slot.
     */
    private void
    memStore( int[] storeArray, int hashKey, int value, int count )
    {
        int hsize = storeArray.length / SET_SIZE;
        // Java's % keeps the sign of the key, so the result is negated into the range 0 to
        // hsize-1.
        int hashpos = hashKey % hsize;
        if ( hashpos < 0 ) {
            hashpos = -hashpos;
        }
        int i;

        for ( i = hashpos; i < hsize; i ++ ) {
            if ( storeArray[ i * SET_SIZE ] == 0 ) {
                 storeArray[ i * SET_SIZE ]   = hashKey;
                 storeArray[ i * SET_SIZE + 1 ] = value;
                 storeArray[ i * SET_SIZE + 2 ] = count;
                 return;
            }
        }
        for ( i = 0; i < hashpos; i ++ ) {
            if ( storeArray[ i * SET_SIZE ] == 0 ) {
                 storeArray[ i * SET_SIZE ]   = hashKey;
                 storeArray[ i * SET_SIZE + 1 ] = value;
                 storeArray[ i * SET_SIZE + 2 ] = count;
                 return;
            }
        }
    }

    /**
     Update the count of the slot which holds hashKey and value.
     */
    private void
    memStoreCount( int[] storeArray, int hashKey, int value, int count )
    {
        int hsize = storeArray.length / SET_SIZE;
        int hashpos = hashKey % hsize;
        if ( hashpos < 0 ) {
            hashpos = -hashpos;
        }
        int i;

        for ( i = hashpos; i < hsize; i ++ ) {
            // A slot matches only when both key and value agree, since one key can appear in
            // several slots.
            if ( storeArray[ i * SET_SIZE ] == hashKey && storeArray[ i * SET_SIZE + 1 ] == value ) {
                 storeArray[ i * SET_SIZE + 2 ] = count;
                 return;
            }
        }
        for ( i = 0; i < hashpos; i ++ ) {
            if ( storeArray[ i * SET_SIZE ] == hashKey && storeArray[ i * SET_SIZE + 1 ] == value ) {
                 storeArray[ i * SET_SIZE + 2] = count;
                 return;
            }
        }
    }

    /**
     Rehash of the sets from oldArray to newArray.
     */
    private void
    rehashMem( int[] oldArray, int[] newArray )
    {
        // Loop over memory and store from old array to new array.
        int hsize = oldArray.length / SET_SIZE;
        int hk;
        int value;
        int count;
        for ( int i = 0; i < hsize; i ++ ) {
            if ( oldArray[ i * SET_SIZE ] != 0 ) {
                hk = oldArray[ i * SET_SIZE ];
                value = oldArray[ i * SET_SIZE + 1 ];
                count = oldArray[ i * SET_SIZE + 2 ];
                memStore( newArray, hk, value, count );
            }
        }
        // The threshold is counted in slots, for example 300000 ints gives 100000 slots and 70000
        // entries.
        rehashPoint = ( int ) ( newArray.length / SET_SIZE * REHASH_RATIO );
    }

     private void
     diskStore( int hashKey, int value, int count )
        throws IOException
    {
        int hashpos = hashKey % hashSize;
        if ( hashpos < 0 ) {
            hashpos = -hashpos;
        }

        int v;
        seekInputTo( hashpos );

        // Probe until a free slot is found, wrapping to the start of the file.
        while ( true ) {
            v = dis.readInt();
            ++inPosition;
            if ( v == 0 ) {
                dof.seek( hashpos * SET_MEMORY_SIZE );
                dof.writeInt( hashKey );
                dof.writeInt( value );
                dof.writeInt( count );
                seekInputTo( 0 );
                return;
            }

            // Skip the value and count of this slot.
            dis.readInt();
            dis.readInt();
            ++hashpos;
            if ( hashpos >= hashSize ) {
                seekInputTo( 0 );
                hashpos = 0;
            }
        }
    }

    private void
     diskStoreCount( int hashKey, int value, int count )
        throws IOException
    {
        int hashpos = hashKey % hashSize;
        if ( hashpos < 0 ) {
            hashpos = -hashpos;
        }

        int v;
        int pos;
        int startpos = hashpos;
        seekInputTo( hashpos );

        // Probe until the matching slot is found, wrapping to the start of the file.
        while ( true ) {
            v = dis.readInt();
            ++inPosition;
            if ( v == hashKey ) {
                pos = dis.readInt();
                if ( value == pos ) {
                    // Skips the key and value, 8 bytes, to reach the count field.
                    dof.seek( hashpos * SET_MEMORY_SIZE + 8 );
                    dof.writeInt( count );
                    seekInputTo( 0 );
                    return;
                }
                // Key matched but value did not: skips the count and keeps probing.
                dis.readInt();
            } else {
                // Skip the value and count of this slot.
                dis.readInt();
                dis.readInt();
            }
            ++hashpos;
            if ( hashpos >= hashSize ) {
                seekInputTo( 0 );
                hashpos = 0;
            }
            if ( hashpos == startpos ) {
                seekInputTo( 0 );
                return;
            }
        }
    }

    /**
     Rehash the old file by creating a new file and storing all the values to it.
     */
    private void
     rehashDisk()
        throws IOException
    {
        seekInputTo( 0 );

        // Create a new file and rehash it.
        File               oldStoreFile = storeFile;
        BufferedDataInputStream oldDis = dis;
        int                oldHashFileSize = hashSize;

        try {
            dof.close();
            ++rehashCount;
            storeFile = TempFileUtil.createTempFile( this.getClass().getSimpleName() );
            dof = new RandomAccessFile( storeFile, RWD );

            // Same growth rule as in memory: it doubles up to MAX_GROW_SIZE and then grows by that
            // many slots.
            int growBy = hashSize;
            if ( growBy > MAX_GROW_SIZE ) {
                growBy = MAX_GROW_SIZE;
            }
            hashSize += growBy;
            rehashPoint = ( int ) ( hashSize * REHASH_RATIO );
            dof.setLength( hashSize * SET_MEMORY_SIZE );
            dis = new BufferedDataInputStream( storeFile );

            // Loop through and add all the values from the old.
            int hashKey, value, count;

            // Every old slot is read in order, so the stream stays on 12-byte boundaries.
            for ( int i = 0; i < oldHashFileSize; i ++ ) {
                hashKey = oldDis.readInt();
                value = oldDis.readInt();
                count = oldDis.readInt();
                diskStore( hashKey, value, count );
            }
            oldDis.close();
            oldDis = null;

            TempFileUtil.deleteTempFile( oldStoreFile );
            oldStoreFile = null;

        } finally {

            // Always try to cleanup the files we opened.
            if ( oldStoreFile != null ) {
                TempFileUtil.deleteTempFile( oldStoreFile );
                if ( oldDis != null ) {
                    oldDis.close();
                }
            }
        }
    }

    /**
     Position the input stream at the given slot.
     */
    private void
    seekInputTo( int pos )
        throws IOException
    {
        // Opens the input stream on first use.
        if ( dis == null ) {
            dis = new BufferedDataInputStream( storeFile );
        }
        // Converts a slot index to a byte offset: slot 5 starts at byte 60. inPosition keeps the
        // slot index, so the iterator can tell when another call has moved the stream.
        inPosition = pos;
        pos *= SET_MEMORY_SIZE;
        dis.seek( pos );
    }

    public DynamicMapIterator
    iterator()
    {
        if ( valueIterator == null ) {
           valueIterator = new DynamicMapIteratorImpl();
        }
        valueIterator.setAllValues();
        return valueIterator;
    }

    public DynamicMapIterator
    iterator( int hashkey )
    {
        if ( valueIterator == null ) {
           valueIterator = new DynamicMapIteratorImpl();
        }
        valueIterator.setHashKey( hashkey );
        return valueIterator ;
    }

    public void
    close()
    {
        closed = true;
        try {
            if ( dof != null ) {
                dof.close();
            }
            if ( dis != null ) {
                 dis.close();
            }
            if ( storeFile != null ) {
                TempFileUtil.deleteTempFile( storeFile );
            }
        } catch ( IOException e ) {
            throw new XQERuntimeException( e );
        }
        values = null;
        // Returns the whole reservation to the memory manager directly.
        memManager.releaseMemory( memAvailable );
    }

    private boolean
    allocateMemory( long numBytes )
    {
        if ( forceDisk ) {
            return false;
        }

        if ( memUsed + numBytes > memAvailable ) {
            long memRequired = memUsed + numBytes - memAvailable;
            if ( memRequired < MEMORY_CHUNK_SIZE ) {
                memRequired = MEMORY_CHUNK_SIZE;
            }
            if ( !memManager.allocateMemory( memRequired, false )) {
                return false;
            }
            memAvailable += memRequired;
            if ( memAvailable > maxMemAvailable ) {
                maxMemAvailable = memAvailable;
            }
        }
        memUsed += numBytes;

        if ( memUsed > maxMemUsed ) {
            maxMemUsed = memUsed;
        }
        return true;
    }

    /**
     Iterator class which goes through the values in the dynamic map.
     */
    private final
    class DynamicMapIteratorImpl implements DynamicMapIterator
    {
        private boolean allValues;
        private int     iteratorPosition;
        private int     targetKey;
        private int     key;
        private int     value;
        private int     count;

        public DynamicMapIteratorImpl()
        {
        }

        public void
        setAllValues()
        {
            allValues = true;
            iteratorPosition = 0;
            if ( !memoryOnly ) {
                try {
                    seekInputTo( 0 );
                } catch ( IOException e ) {
                    throw new XQERuntimeException( e );
                }
            }
        }

        public void
        setHashKey( int hashkey )
        {
            allValues = false;
            targetKey = hashkey;
            this.iteratorPosition = hashSize == 0 ? 0 : hashkey % hashSize;
            if ( iteratorPosition < 0 ) {
                 iteratorPosition = -iteratorPosition;
            }
            if ( !memoryOnly ) {
                try {
                    seekInputTo( iteratorPosition );
                } catch ( IOException e ) {
                    throw new XQERuntimeException( e );
                }
            }
        }

        @Override
        public
        boolean hasNext()
        {
            try {
                int hashKey;
                int tmpVal;
                int tmpCount;
                int[] tempValues;

                // Go through and try to find a next value.
                while ( this.iteratorPosition < hashSize ) {
                    // Placeholders for empty slots; they are only published when a key is found.
                    tmpVal = -1;
                    tmpCount = -1;
                    tempValues = null;

                    // Read the value
                    if ( memoryOnly ) {
                        tempValues = values;
                        // Values is null after close, so iteration ends.
                        if ( tempValues == null ) {
                            return false;
                        }
                        hashKey = tempValues[ iteratorPosition * SET_SIZE ];
                        if ( hashKey != 0 ) {
                            tmpVal = tempValues[ iteratorPosition * SET_SIZE + 1 ];
                            tmpCount = tempValues[ iteratorPosition * SET_SIZE + 2 ];
                        }
                    } else {
                        // An add or count update in between leaves the stream at slot 0.
                        if ( inPosition != iteratorPosition ) {
                            seekInputTo( iteratorPosition );
                        }
                        hashKey = dis.readInt();
                        if ( hashKey != 0 ) {
                            tmpVal = dis.readInt();
                            tmpCount = dis.readInt();
                        } else {
                            // Empty slots are still read in full, so the next read starts at a
                            // slot boundary.
                            dis.readInt();
                            dis.readInt();
                        }
                        ++inPosition;
                    }

                    // The stream has moved on, so always increment.
                    ++iteratorPosition;

                    // Found a value so return true.
                    if ( hashKey != 0 ) {
                        key = hashKey;

                        // When iterating one key, only a matching key counts.
                        if ( key == targetKey || allValues ) {
                            value = tmpVal;
                            count = tmpCount;
                            return true;
                        }
                    } else if ( !allValues ) {
                        return false;
                    }
                }
                // Wraps to slot 0 to finish the probe sequence, matching how add wraps.
                if ( !allValues && hashSize > 0 ) {
                    iteratorPosition = 0;
                    if ( !memoryOnly ) {
                         seekInputTo( 0 );
                    }
                    return hasNext();
                }
                // Got to end so return false.
                return false;
            } catch ( IOException e ) {
                throw new XQERuntimeException( e );
            }
        }

        @Override
        public
        int getKey()
        {
            return key;
        }

        @Override
        public
        int getValue()
        {
            return value;
        }

        @Override
        public
        int getCount()
        {
            return count;
        }
    }
}

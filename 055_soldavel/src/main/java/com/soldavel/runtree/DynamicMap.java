/*
 * Stores int key/position pairs in an open-addressing hashtable with linear probing, packing each
 * pair into one long with the key in the high 32 bits. Entries start in a long array whose growth
 * is paid for through memManager. When a grow request is refused, or disk was forced from the
 * start, every entry moves to a temporary file. That file is written through raf and read through
 * iStream, and the table stays on disk from then on. The file is rebuilt larger whenever size
 * reaches rehashPoint. A single shared iterator walks either all entries or the probe chain of one
 * key, reading from whichever store is active.
 */
package com.soldavel.runtree;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.io.BufferedDataInputStream;
import com.norbevia.xqe.util.io.TempFileUtil;
import com.norbevia.xqe.runtree.IMemoryAllocator;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 An open addressing hashtable which holds integer keys and values.  The map grows dynamically and can go to disk if required.
 Zero hashkeys are not allowed.  Zero entries are used internally to mark empty spaces.
 */
public final
class DynamicMap
{
    private static final
    String          RWD                 = "rwd";
    /**
     * Smallest amount, in bytes, asked of memManager at once; a shortfall of 100 bytes still
     * requests 800000.
     */
    private static final
    long            MEMORY_CHUNK_SIZE   = 800000;
    private static final
    int             INITIAL_SIZE        = 500000;
    /**
     * Upper bound on how many slots one growth step adds, in memory and on disk.
     */
    public static final
    int             MAX_GROW_SIZE       = 1000000;
    /**
     * In memory the table grows once it is 70% full: 500000 slots give a rehash point of 350000.
     */
    private static final
    double          MEMORY_REHASH_RATIO = 0.7;
    /**
     * On disk the file gets twice as many slots as the entry count it must hold, so it grows at
     * half full.
     */
    private static final
    double          DISK_REHASH_RATIO   = 0.5;
    public static final
    int             NBITS_PER_INT       = 32;
    /**
     * Low 32 bits set, 0xFFFFFFFF; used to recover key and position from a packed entry.
     */
    public static final
    long            MASK                = (1l << NBITS_PER_INT) -1;

    /**
     * True until the first spill to disk; add never sets it back to true.
     */
    private boolean                 memoryOnly;
    private boolean                 forceDisk;
    private boolean                 closed;
    private IMemoryAllocator      memManager;
    /**
     * Bytes granted so far by memManager; after a successful allocateMemory, memUsed never exceeds
     * it.
     */
    private long                    memAvailable;
    private long                    memUsed;
    private long                    maxMemAvailable;
    private long                    maxMemUsed;
    private File                    storeFile;
    /**
     * Slot count of the active table: the array length while in memory, or the number of 8-byte
     * slots in storeFile once on disk.
     */
    private int                     hashSize;
    /**
     * Reader over storeFile used for probing and iteration, while raf does all writes to the same
     * file.
     */
    private BufferedDataInputStream iStream;
    private RandomAccessFile        raf;
    private int                     rehashCount;
    private long[]                  values;
    /**
     * Number of entries added; nothing in this class lowers it, and the spill to disk keeps it
     * unchanged.
     */
    private int                     size;
    private int                     rehashPoint;
    /**
     * Created lazily and shared by both iterator methods, so starting a new iteration resets any
     * earlier one.
     */
    private DynamicMapIteratorImpl  valueIterator;

    public
    DynamicMap( IMemoryAllocator theMemManager, boolean force2Disk )
    {
        this.forceDisk = force2Disk;
        this.memManager = theMemManager;
        memoryOnly = true;
        if ( !forceDisk ) {
            // The first 4000000 bytes (500000 slots of 8 bytes) are requested with force set to
            // true, while later growth in add passes false.
            this.allocateMemory( INITIAL_SIZE * 8l, true );
            this.values = new long[ INITIAL_SIZE ];
        } else {
            // With disk forced the table starts empty, so hashSize and rehashPoint are 0 and the
            // first add goes straight to the spill path.
            this.values = new long [ 0 ];
        }
        this.hashSize = this.values.length;
        this.size = 0;
        this.rehashPoint = ( int ) ( this.values.length * MEMORY_REHASH_RATIO );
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

    public void
    add( int hashkey, int position  )
    {
        // A zero long marks a free slot, and any nonzero key makes the packed entry nonzero.
        if ( hashkey == 0 ) {
            throw new IllegalArgumentException( "Cannot have zero hash" );
        }
        // The position is masked before the OR (& binds tighter than |) so its sign bits cannot
        // cover the key: key 5 with position -1 packs to 0x00000005FFFFFFFF.
        long n = ( long ) hashkey << NBITS_PER_INT | position & 0xFFFFFFFFl;

        try {
            // Initial store takes place in memory.
            if ( memoryOnly ) {
                // An empty array has rehashPoint 0, so this test fails for it and memoryStore
                // never divides by a zero length.
                if ( size < rehashPoint ) {
                    // Default case: random(hash) in memory insertion, fastest method.
                    memoryStore( values, hashkey, n );
                    ++size;
                    return;
                }

                // Need to expand capacity
                int growBy = values.length;
                // The array doubles until it holds MAX_GROW_SIZE slots, then grows by 1000000 at a
                // time: 500000 becomes 1000000, then 2000000, then 3000000.
                if ( growBy > MAX_GROW_SIZE ) {
                    growBy = MAX_GROW_SIZE;
                } else if ( growBy == 0 ) {
                    growBy = INITIAL_SIZE;
                }

                // Can we keep this in memory.
                if ( allocateMemory( growBy * 8, false )) {
                    // rehashMemory also sets the new rehashPoint, so it must run before the entry
                    // below is stored.
                    long [] newArray = new long[ values.length + growBy ];
                    rehashMemory( values, newArray );
                    values = newArray;
                    hashSize = values.length;
                    // If close ran meanwhile, the grown table is discarded and the new entry is
                    // not stored.
                    if ( closed ) {
                        values = null;
                        return;
                    }
                    memoryStore( values, hashkey, n );
                    ++size;
                    return;
                }

                // Need to push this to disk.
                rehashCount = 0;
                // Spill path: the memory grant was refused, so a temporary file is opened
                // read-write with synchronous content writes ("rwd").
                storeFile = TempFileUtil.createTempFile( this.getClass().getSimpleName() );
                raf = new RandomAccessFile( storeFile, RWD );


                // Calculate new sizes.
                long newSize = values.length + growBy;

                // The disk table holds at least MAX_GROW_SIZE entries.
                if ( newSize < MAX_GROW_SIZE ) {
                    newSize = MAX_GROW_SIZE;
                }
                // newSize is floored at 1000000, the file gets twice that many slots, and
                // rehashPoint equals newSize: a 500000-slot array growing by 500000 gives 2000000
                // slots and a rehash point of 1000000.
                hashSize = ( int ) ( newSize / DISK_REHASH_RATIO );
                rehashPoint = ( int ) ( hashSize * DISK_REHASH_RATIO );
                raf.setLength( hashSize * 8 );
                iStream = new BufferedDataInputStream( storeFile );

                int key;

                // Move all the values from memory to the file.
                for ( int i = 0; i < values.length; i ++ ) {
                    if ( values[ i ] != 0 ) {
                        // The arithmetic shift copies the sign bit into the top half; the mask
                        // removes it and the int cast restores the key, so key -3 comes back as
                        // -3.
                        key = ( int ) ((values[ i ] >> 32 ) & 0xffffffffl);
                        diskStore( key, values[ i ] );
                    }
                }

                // After this point, memoryOnly can never be true.
                values = null;
                // Once values is null and the flag is cleared, every later add and iterator call
                // uses the file.
                memoryOnly = false;

                // Releasing memAvailable drives memUsed to zero, so releaseMemory hands the whole
                // grant back when it exceeds one chunk.
                releaseMemory( memAvailable );
            }

            // All accesses from here on are during disk store.
            if ( size >= rehashPoint ) {
                 // Right after a spill, size equals the old memory rehash point, which is below
                 // the new disk one, so no file rebuild happens on that call.
                 rehashDisk();
            }
            diskStore( hashkey, n );
            ++size;
        } catch ( IOException e ) {
            throw new XQERuntimeException( e );
        }

    }

    /**
     Store the value in the first free slot of the array, starting at its hash position.
     */
    private void
    memoryStore( long[] storeArray, int hashkey, long value )
    {
        // A negative remainder is negated, so key -7 in a 5-slot array starts at slot 2; probing
        // then runs to the end and wraps to slot 0.
        int hashpos = hashkey % storeArray.length;
        if ( hashpos < 0 ) {
            hashpos = -hashpos;
        }
        int i;

        for ( i = hashpos; i < storeArray.length; i ++ ) {
            if ( storeArray[ i ] == 0 ) {
                 storeArray[ i ] = value;
                 return;
            }
        }
        for ( i = 0; i < hashpos; i ++ ) {
            if ( storeArray[ i ] == 0 ) {
                 storeArray[ i ] = value;
                 return;
            }
        }
    }

    /**
     Rehash of the values from oldArray to newArray.
     */
    private void
    rehashMemory( long[] oldArray, long[] newArray )
    {
        int key;
        for ( int i = 0; i < oldArray.length; i ++ ) {
            if ( oldArray[ i ] != 0 ) {
                key = ( int ) ((oldArray[ i ] >> 32 ) & 0xffffffffl);
                memoryStore( newArray, key, oldArray[ i ] );
            }
        }
        // add relies on this threshold once it assigns the new array to values.
        rehashPoint = ( int ) ( newArray.length * MEMORY_REHASH_RATIO );
    }

     private void
     diskStore( int hashkey, long value )
        throws IOException
    {
        // The home slot is computed as in memoryStore, but over hashSize, the number of slots in
        // the file.
        int hashpos = hashkey % hashSize;
        if ( hashpos < 0 ) {
            hashpos = -hashpos;
        }
        long v;
        // Slots are read one after another from the home slot; a long of zero counts as a free
        // slot.
        iStream.seek( hashpos * 8l );

        // Probe until a free slot is found, wrapping to the start of the file.
        while ( true ) {
            v = iStream.readLong();
            if ( v == 0 ) {
                // The write goes through raf at the byte offset the reader found free, and the
                // reader is then rewound to slot 0.
                raf.seek( hashpos * 8 );
                raf.writeLong( value );
                iStream.seek(0l);
                return;
            }
            ++hashpos;
            if ( hashpos >= hashSize ) {
                iStream.seek(0l);
                hashpos = 0;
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
        // Rewinds the old reader so the copy loop below starts at its first slot.
        iStream.seek( 0l );

        // Create a new file and rehash it.
        File               oldStoreFile = storeFile;
        BufferedDataInputStream oldIStream = iStream;
        int                oldHashFileSize = hashSize;

        try {
            // The old writer is closed first; the old reader stays open for the copy and is closed
            // afterwards.
            raf.close();
            ++rehashCount;
            storeFile = TempFileUtil.createTempFile( this.getClass().getSimpleName() );
            raf = new RandomAccessFile( storeFile, RWD );

            int growBy = hashSize;
            if ( growBy > MAX_GROW_SIZE ) {
                growBy = MAX_GROW_SIZE;
            }
            // Growth matches the memory case: 2000000 slots grow by 1000000 to 3000000, and
            // rehashPoint becomes 1500000.
            hashSize += growBy;
            rehashPoint = ( int ) ( hashSize * DISK_REHASH_RATIO );
            raf.setLength( hashSize * 8 );
            iStream = new BufferedDataInputStream( storeFile );

            // Loop through and add all the values from the old.
            long v ;
            int  key;
            // Every old slot is read in order, empty ones included; an empty slot carries key 0
            // and value 0, so diskStore writes zero over the first free slot from slot 0 and the
            // table is unchanged.
            for ( int i = 0; i < oldHashFileSize; i ++ ) {
                v = oldIStream.readLong();
                key = ( int ) (( v >> 32 ) & 0xffffffffl);
                diskStore( key, v );
            }
            oldIStream.close();
            oldIStream = null;

            // The old file is deleted and both locals cleared only after the copy succeeds, so the
            // finally block cleans up only when an exception cut the copy short.
            TempFileUtil.deleteTempFile( oldStoreFile );
            oldStoreFile = null;

        } finally {

            // Always try to cleanup the files we opened.
            if ( oldStoreFile != null ) {
                TempFileUtil.deleteTempFile( oldStoreFile );
                if ( oldIStream != null ) {
                    oldIStream.close();
                }
            }
        }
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
            if ( raf != null ) {
                raf.close();
            }
            if ( iStream != null ) {
                 iStream.close();
            }
            if ( storeFile != null ) {
                TempFileUtil.deleteTempFile( storeFile );
            }
        } catch ( IOException e ) {
            throw new XQERuntimeException( e );
        }
        values = null;
        releaseMemory( memAvailable );
    }

    private boolean
    allocateMemory( long numBytes, boolean force )
    {
        // With disk forced, every request is refused without asking memManager, which sends each
        // growth to the spill path.
        if ( forceDisk ) {
            return false;
        }

        // Only the shortfall beyond memAvailable is requested, and at least MEMORY_CHUNK_SIZE:
        // with memUsed and memAvailable both 0, a request for 4000000 bytes asks for 4000000,
        // while being 100 bytes short asks for 800000.
        if ( memUsed + numBytes > memAvailable ) {
            long memRequired = memUsed + numBytes - memAvailable;
            if ( memRequired < MEMORY_CHUNK_SIZE ) {
                memRequired = MEMORY_CHUNK_SIZE;
            }
            if ( !memManager.allocateMemory( memRequired, force )) {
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

    private void
    releaseMemory( long numBytes )
    {
        // memUsed is floored at zero, so releasing more than is in use, as add and close do with
        // memAvailable, empties it.
        memUsed -= numBytes;
        if ( memUsed <= 0 ) {
            memUsed = 0;
        }
        // Spare grant is kept until it exceeds one chunk, and then everything above memUsed is
        // returned: memUsed 0 with memAvailable 8000000 releases 8000000, while memAvailable
        // 800000 releases nothing.
        if ( memUsed + MEMORY_CHUNK_SIZE < memAvailable ) {
            long memToRelease = memAvailable - memUsed;
            memAvailable -= memToRelease;
            memManager.releaseMemory( memToRelease );
        }
    }

    /**
     Iterator class which goes through the values in the dynamic map.
     */
    private final
    class DynamicMapIteratorImpl implements DynamicMapIterator
    {
        /**
         * True walks every occupied slot; false follows only the probe chain of targetKey.
         */
        private boolean allValues;
        private int     iteratorPosition;
        private int     targetKey;
        private int     key;
        private int     value;

        public DynamicMapIteratorImpl()
        {
        }

        void
        setAllValues()
        {
            allValues = true;
            iteratorPosition = 0;
            if ( !memoryOnly ) {
                try {
                    iStream.seek(0l);
                } catch ( IOException e ) {
                    throw new XQERuntimeException( e );
                }
            }
        }

        void
        setHashKey( int hashkey )
        {
            allValues = false;
            targetKey = hashkey;
            // Starts at the key's home slot, the same slot memoryStore and diskStore probe from;
            // an empty table starts at 0.
            this.iteratorPosition = hashSize == 0 ? 0 : hashkey % hashSize;
            if ( iteratorPosition < 0 ) {
                 iteratorPosition = -iteratorPosition;
            }
            if ( !memoryOnly ) {
                try {
                    iStream.seek( iteratorPosition * 8l );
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
                long v;

                // Go through and try to find a next value.
                while ( this.iteratorPosition < hashSize ) {

                    // Read the value
                    if ( memoryOnly ) {
                        // In memory hashSize equals values.length, so this index stays in range.
                        v = values[ iteratorPosition ];
                    } else {
                        v = iStream.readLong();
                    }
                    // iStream is getting ahead so we should always increment.
                    ++iteratorPosition;

                    // Found a value so return true.
                    if ( v != 0 ) {
                        // In key mode, entries with other keys in the chain are skipped, though
                        // key still holds the last one read.
                        key = ( int )((v >> NBITS_PER_INT ) & MASK );

                        // When iterating one key, only a matching key counts.
                        if ( key == targetKey || allValues ) {
                            value = ( int )(v & MASK);
                            return true;
                        }
                    } else if ( !allValues ) {
                        // A free slot ends a key's probe chain, because entries go in the first
                        // free slot from their home slot and none are removed, so no match can lie
                        // beyond it.
                        return false;
                    }
                }
                // Reaching the end of the table in key mode wraps to slot 0 and goes on there,
                // matching the wrap in the store methods.
                if ( !allValues && hashSize > 0 ) {
                    iteratorPosition = 0;
                    if ( !memoryOnly ) {
                        iStream.seek(0l);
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
        /**
         * Not used.
         */
        public
        int getCount()
        {
            // Entries in this map hold no count, so -1 is returned.
            return -1;
        }
    }
}

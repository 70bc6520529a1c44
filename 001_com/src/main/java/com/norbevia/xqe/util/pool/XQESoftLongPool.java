package com.norbevia.xqe.util.pool;

import java.lang.ref.SoftReference;

/**
 * Caches 0 to 999,999 in 1000 blocks of 1000 Longs. Each block is soft-referenced, so the
 * collector may drop it, and the block is rebuilt on the next request.
 */
public class XQESoftLongPool {

    private static final int NUM_BLOCKS = 1000;
    private static final int BLOCK_SIZE = 1000;

    /**
     * The LongPool size is initialized statically, i.e. init once.
     * Long values requested at or beyond this size (or below zero)
     * are dynamically generated, i.e. they will not be taken from the pool.
     */
    public static final long SIZE = NUM_BLOCKS * BLOCK_SIZE; 

    private static volatile SoftBlock[] pool = new SoftBlock[NUM_BLOCKS];

    public static Long getLong(long value) {
        if (value >= SIZE || value < 0) {
            return new Long(value);
        } else {
            Long[] block = null;
            // Example: 123456 gives key 123 and offset 456.
            int key = (int)value/BLOCK_SIZE;
            SoftBlock softRef = pool[key];
            if(softRef != null) {
                block = (Long[])softRef.get();

                if(block != null) 
                    return block[(int)value%BLOCK_SIZE];
            }
            //create a new block of 1000 Longs
            //and cache it in the pool.
            //we never have to wait or acquire a mutual exlusive lock.
            block = new Long[BLOCK_SIZE];
            long start = key*BLOCK_SIZE;
            for (int i=0; i < BLOCK_SIZE; i++) {
                block[i] = new Long(start+i);
            }
            // Two threads that miss the same block may both build it, and the later store wins.
            // Callers must compare results with equals, not identity.
            pool[key] = new SoftBlock(block, key);
            return block[(int)value%BLOCK_SIZE];
        }
    }

    private final static class SoftBlock extends SoftReference {
        private final int key;
        private SoftBlock(Long[] block, int keyValue) {
            super(block);
            this.key = keyValue;
        }
    }
}

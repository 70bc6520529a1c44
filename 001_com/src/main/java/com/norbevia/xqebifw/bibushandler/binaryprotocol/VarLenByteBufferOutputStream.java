/*
 * Serializes primitives and length-prefixed UTF-8 strings in host byte order into a chain of
 * fixed-size heap buffers that are borrowed from a shared static pool, and tracks one logical
 * stream position across all of them. Each put returns the stream offset it wrote at, so a caller
 * can later patch a short or int in place with updateShort or updateInt, which map that offset
 * back to a buffer. getByteBuffer copies the written bytes of every buffer into one new buffer and
 * hands the chain back to the pool, as close and finalize also do. No write may follow a release,
 * because the put methods read the last live buffer.
 */
package com.norbevia.xqebifw.bibushandler.binaryprotocol;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Variable Length Byte Buffer Output Stream. 
 *
 */
public final class VarLenByteBufferOutputStream extends OutputStream
implements IVarLenByteBufferOutputStream
{
	
	//
	// Constants.
	//
	
	private static final java.nio.ByteOrder NATIVE_BYTE_ORDER = 
		java.nio.ByteOrder.nativeOrder();
	
    private static final boolean USING_UTF16_ENCODING_FOR_STRING = false;
	private static final String ENCODING_UTF8 = "UTF8";

	//
	// Byte buffer sizes.
	//
	
    //
    // Default size of byte buffer
    //
    private static final int BUFFER_SIZE = 10240;    
    /**
     * Both the number of buffers preallocated at class load and the size the pool is refilled to
     * on release; buffers beyond it are left to garbage collection.
     */
    private static final int POOL_SIZE = 10;

	//
	// Constants for types.
	//


    private static final int TYPE_SIZE_BOOLEAN = 1;
    /**
     * A boolean takes one byte: 1 for true, 0 for false.
     */
    private static final byte BOOLEAN_VALUE_TRUE = 1;
    private static final byte BOOLEAN_VALUE_FALSE = 0;


    private static final int TYPE_SIZE_SHORT = 2;


    private static final int TYPE_SIZE_INTEGER = 4;


    private static final int TYPE_SIZE_DOUBLE = 8;


    private static final int TYPE_SIZE_FLOAT = 4;


    private static final int TYPE_SIZE_LONG = 8;

    //
    // Local buffer pool
    //
    private static final ConcurrentLinkedQueue<ByteBuffer> GPOOLEDBUFFERS = 
    	new ConcurrentLinkedQueue<ByteBuffer>();    	
    
    //
    // maximum number of active buffers can be increased/expanded if needed
    //
    private static final int ACTIVE_BUFFERS_SIZE = 50;
    /**
     * Buffers in write order. Only indexes below mCurrBufferIdx are live, and the last live one
     * receives new writes.
     */
    private ByteBuffer[] mCurrBuffers = new ByteBuffer[ACTIVE_BUFFERS_SIZE];
    /**
     * Stream offset of the first byte of each live buffer, kept parallel to mCurrBuffers;
     * locateBuffer uses it to turn a stream position into a buffer and an offset within it.
     */
    private int[] mCurrBuffersStartAddr = new int[ACTIVE_BUFFERS_SIZE];    
    /**
     * Count of live buffers, so the active buffer sits at mCurrBufferIdx-1.
     */
    private int mCurrBufferIdx = 0;
    /**
     * Logical stream length: bytes written so far across all buffers, not counting space left
     * unused at the tail of a buffer.
     */
    private int mPosition = 0;
 
    //
    // Static initializer
    //
    
    static
    {
    	for (int i=0; i<POOL_SIZE; i++)
    	{
    		ByteBuffer bf = ByteBuffer.allocate(BUFFER_SIZE);
    		bf.order(NATIVE_BYTE_ORDER);
    		GPOOLEDBUFFERS.add(bf);
    	}
    }

    /**
     * Default constructor
     */
    public VarLenByteBufferOutputStream()
    {
		// Makes one buffer live so that mCurrBuffers[mCurrBufferIdx-1] is valid for the first put.
		acquireBuffer();
    }

    /***************************************************************
     * Override OutputStream methods.
     **************************************************************/

    @Override
    public void write(int b) throws IOException
    {
        putByte((byte)b);
    }
    @Override
    public void write(byte bytes[]) throws IOException
    {
        for (int i=0; i<bytes.length; i++)
        {
            // Each byte goes through putByte, so a large array may span several buffers.
            write(bytes[i]);
        }
    }
    
    @Override
    public void close() throws IOException
    {
        // release buffer to pool
    	releaseBuffers();
    }

    /**
     * Release all buffers to the global pool, if possible
     */
    private void releaseBuffers()
    {
    	// Only enough buffers go back to bring the pool up to POOL_SIZE. With 7 pooled and 5 live,
    	// 3 are returned and 2 are dropped.
    	int returnSize = POOL_SIZE-GPOOLEDBUFFERS.size();
    	
    	for (int idx=0; idx<returnSize && idx<mCurrBufferIdx; idx++)
    	{
        	GPOOLEDBUFFERS.add(mCurrBuffers[idx]);
    	}

    	for (int idx=0; idx<mCurrBufferIdx; idx++)
    	{
        	mCurrBuffers[idx] = null;
        	mCurrBuffersStartAddr[idx] = 0;
    	}

    	mCurrBufferIdx = 0;
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        // If close already ran, mCurrBufferIdx is 0 and this release returns nothing more to the
        // pool.
        try
        {        
        	// release buffers if the controller forgot to close it
        	releaseBuffers();
        }
        finally
        {
            super.finalize();
        }        
    }

    /**
     * start reserving buffer space
     * @param size
     * @return the active byte buffer, or a newly acquired one if the active buffer lacks space
     */
    private ByteBuffer reserve(int size)
    {
        ByteBuffer activeBuffer = mCurrBuffers[mCurrBufferIdx-1];

        // A fixed-size value never straddles two buffers. If it does not fit, the unused tail of
        // the old buffer is abandoned and the value starts a new buffer, which lets updateShort
        // and updateInt patch a value with a single absolute put.
        if (activeBuffer.remaining()<size)
        {
            activeBuffer = acquireBuffer();
        }

        return activeBuffer;
    }

    //
    // region Put methods for primitive types
    //

    public int putBoolean(boolean value)
    {
        // The offset is captured before reserve, so it is where this value begins even when
        // reserve switches buffers; acquireBuffer records the same mPosition as the new buffer's
        // start.
        final int valuePosition = mPosition;
        ByteBuffer activeBuffer = reserve(TYPE_SIZE_BOOLEAN);
        if (value)
        {
            activeBuffer.put(BOOLEAN_VALUE_TRUE);
        }
        else
        {
            activeBuffer.put(BOOLEAN_VALUE_FALSE);
        }
        mPosition++;
        return valuePosition;
    }

    public int putShort(short value)
    {
        final int valuePosition = mPosition;
        ByteBuffer activeBuffer = reserve(TYPE_SIZE_SHORT);
        activeBuffer.putShort(value);
        mPosition += TYPE_SIZE_SHORT;
        return valuePosition;
    }

    public int putInt(int value)
    {
        final int valuePosition = mPosition;
        ByteBuffer activeBuffer = reserve(TYPE_SIZE_INTEGER);
        activeBuffer.putInt(value);
        mPosition += TYPE_SIZE_INTEGER;
        return valuePosition;
    }

    public int putLong(long value)
    {
        final int valuePosition = mPosition;
        ByteBuffer activeBuffer = reserve(TYPE_SIZE_LONG);
        activeBuffer.putLong(value);
        mPosition += TYPE_SIZE_LONG;
        return valuePosition;
    }

    public int putDouble(double value)
    {
        final int valuePosition = mPosition;
        ByteBuffer activeBuffer = reserve(TYPE_SIZE_DOUBLE);
        activeBuffer.putDouble(value);
        mPosition += TYPE_SIZE_DOUBLE;
        return valuePosition;
    }

    public int putFloat(float value)
    {
        final int valuePosition = mPosition;
        ByteBuffer activeBuffer = reserve(TYPE_SIZE_FLOAT);
        activeBuffer.putFloat(value);
        mPosition += TYPE_SIZE_FLOAT;
        return valuePosition;
    }

    public int putString(String value)
    {
        final int valuePosition = mPosition;
        // Null and empty strings both encode as a bare zero length, so a reader cannot tell them
        // apart.
        if (value == null || value.length() == 0)
        {
            putInt(0);
            return valuePosition;
        }


        byte[] bytes = null;
        String encodingName = ENCODING_UTF8;
		try
		{
			bytes = value.getBytes(encodingName);
		}
		catch (UnsupportedEncodingException ue)
		{
			throw new RuntimeException(ue);
		}
            
        // The length prefix is the UTF-8 byte count, not the character count; "é" gives 2.
        putInt(bytes.length);
        putBytes(bytes, 0, bytes.length);
        // putBytes leaves mPosition alone, so it is advanced here by the byte count; putInt above
        // already added 4 for the prefix.
        mPosition += bytes.length;

        return valuePosition;
    }

    public int putByte(byte value)
    {
        final int valuePosition = mPosition;
        // Same check as reserve(1).
        ByteBuffer activeBuffer = mCurrBuffers[mCurrBufferIdx-1];
        
        if (activeBuffer.remaining()<1)
        {
            activeBuffer = acquireBuffer();
        }
        activeBuffer.put(value);
        mPosition++;
        
        return valuePosition;
    }

    /**
     * Unlike the fixed-size puts, these bytes may be split across buffers, and each buffer is
     * filled up to its limit.
     */
    private void putBytes(byte[] bytes, int off, int len)
    {
        int curPos = off;
        int remaining = len;
        ByteBuffer activeBuffer = mCurrBuffers[mCurrBufferIdx-1];
        int curBufCapacity = 0;

        while (remaining > 0)
        {
        	curBufCapacity = activeBuffer.remaining();
            if (curBufCapacity >= remaining)
            {
                activeBuffer.put(bytes, curPos, remaining);
                remaining = 0;
            }
            else
            {
                activeBuffer.put(bytes, curPos, curBufCapacity);
                remaining = remaining - curBufCapacity;
                curPos = curPos + curBufCapacity;
                activeBuffer = acquireBuffer();
                // acquireBuffer stamped the new buffer with mPosition, which still points at the
                // string's first byte; this corrects it to the offset of the next byte copied.
                // Example: mPosition 10000, 500 bytes, 240 free: 240 are copied, the new buffer
                // starts at 10240, and mPosition later becomes 10500.
                mCurrBuffersStartAddr[mCurrBufferIdx-1] = mPosition + (curPos - off);
            }
        }
    }

    //
    // endregion
    //

    //
    // region Update operations
    //

    /**
     * update an existing short value
     * @param position the position where the short value should be updated to
     * @param value the new value for the short
     */
    public void updateShort(int position, short value)
    {
    	int updateBuffIdx = locateBuffer(position);
    	// An absolute put leaves the buffer's write position untouched, so later appends are
    	// unaffected.
    	mCurrBuffers[updateBuffIdx].putShort(position-mCurrBuffersStartAddr[updateBuffIdx], value);
    }

    /**
     * update an existing integer value
     * @param position the position where the integer value should be updated to
     * @param value the new value for the integer            
     */
    public void updateInt(int position, int value)
    {
    	int updateBuffIdx = locateBuffer(position);
    	mCurrBuffers[updateBuffIdx].putInt(position-mCurrBuffersStartAddr[updateBuffIdx], value);
    }
    
    /**
     * Locate the ByteBuffer for a given position
     * @param position The stream position
     * @return the index of the buffer holding the position
     */
    private int locateBuffer(int position)
    {
    	// Each buffer holds at most BUFFER_SIZE bytes, so the buffer holding position has an index
    	// of at least position/BUFFER_SIZE, and the scan starts there.
    	int i = position/BUFFER_SIZE;
    	
    	for (int idx=i; idx<mCurrBufferIdx; idx++)
    	{
    		// A start equal to position picks that buffer, and the first start past it picks the
    		// one before. Example: with starts 0 and 10236, position 100 resolves to buffer 0,
    		// while 10238 gets no match in the scan and falls through to the last-buffer check.
    		if (mCurrBuffersStartAddr[idx] == position)
    			return idx;
    		else if (mCurrBuffersStartAddr[idx] > position)
    			return idx-1;
    	}
    	
    	// the position lies inside the last buffer
    	if (mCurrBufferIdx > 0 && position < mPosition
    			&& mCurrBuffersStartAddr[mCurrBufferIdx-1] < position)
    		return mCurrBufferIdx-1;
    	
    	// Reached when position is not below mPosition or no live buffer covers it.
    	throw new BufferOverflowException();
    }
    
    /**
     * Return the consolidated byte buffer
     * @return a single buffer holding the content of all active buffers
     */
    public ByteBuffer getByteBuffer()
    {
    	int size=0;
    	
    	for (int idx=0; idx<mCurrBufferIdx; idx++)
    	{
    		// position(), not capacity, counts only written bytes, so tails skipped by reserve are
    		// left out.
    		size += mCurrBuffers[idx].position();
    	}
    	
    	ByteBuffer bytes = ByteBuffer.allocate(size);
    	bytes.order(NATIVE_BYTE_ORDER);
    	
    	for (int idx=0; idx<mCurrBufferIdx; idx++)
    	{
    		ByteBuffer aBuff = mCurrBuffers[idx];
    		// flip limits each buffer to its written bytes, so put copies just those.
    		aBuff.flip();
    		bytes.put(aBuff);
    	}
    	
    	// The result's position ends at size, so a reader must flip or rewind it first. The chain
    	// is released here, so this stream takes no more writes.
    	releaseBuffers();
    		
    	return bytes;
    }

    /**
     * Take a buffer from the pool, or allocate one, and make it the active buffer
     * 
     */
    private ByteBuffer acquireBuffer()
    {
        ByteBuffer outBuff = GPOOLEDBUFFERS.poll();
        
        if (outBuff == null)
        {
        	outBuff = ByteBuffer.allocate(BUFFER_SIZE);
        	outBuff.order(NATIVE_BYTE_ORDER);
        }
        else
        {
            outBuff.clear();
        }
        
        // When every slot is used, both parallel arrays are doubled together (50 to 100), which
        // keeps their indexes aligned.
        if (mCurrBufferIdx>=mCurrBuffers.length)
        {
        	ByteBuffer[] newCurrBuffers = new ByteBuffer[(mCurrBuffers.length)*2];
        	System.arraycopy(mCurrBuffers, 0, newCurrBuffers, 0, mCurrBuffers.length);
        	mCurrBuffers = newCurrBuffers;
        	
        	int[] newCurrBuffersStartAddr = new int[mCurrBuffersStartAddr.length*2];
        	System.arraycopy(mCurrBuffersStartAddr, 0, newCurrBuffersStartAddr, 0, mCurrBuffersStartAddr.length);
        	mCurrBuffersStartAddr = newCurrBuffersStartAddr;
        }
        
        mCurrBuffers[mCurrBufferIdx] = outBuff;
        // The new buffer starts at the current stream length; putBytes may overwrite this.
        mCurrBuffersStartAddr[mCurrBufferIdx] = mPosition;
        mCurrBufferIdx++;
        
        return outBuff;
    }

    public static boolean endiannessMismatch(String remoteIsLittleEndian) 
    {
		boolean mismatch = false;
		if (null != remoteIsLittleEndian) 
		{
			// Only the exact string "true" marks the remote side as little-endian, and any other
			// text counts as big-endian. On a little-endian host, "false" gives a mismatch, and
			// null never does.
			mismatch = remoteIsLittleEndian.equals("true") != NATIVE_BYTE_ORDER
					.equals(java.nio.ByteOrder.LITTLE_ENDIAN);
		}
		return mismatch;
	}
    
}

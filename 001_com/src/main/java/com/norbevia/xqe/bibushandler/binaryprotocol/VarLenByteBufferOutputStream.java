/*
 * Collects primitives, length-prefixed UTF-8 strings and raw bytes into a chain of fixed-size heap
 * ByteBuffers drawn from a static pool shared by all instances. A running logical position is
 * returned by each put method, so a caller can later overwrite a short or int placeholder through
 * updateShort or updateInt. Each buffer records the logical position of its first byte, which
 * locateBuffer uses to map a position back to a buffer. getByteBuffer joins the written bytes into
 * one buffer and hands the chain back to the pool, as close and finalize also do.
 */
package com.norbevia.xqe.bibushandler.binaryprotocol;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class VarLenByteBufferOutputStream extends OutputStream {
	/**
	 * Multi-byte values are written in the platform's byte order, so the output layout depends on
	 * the producing machine.
	 */
	private final static ByteOrder NATIVE_BYTE_ORDER = ByteOrder.nativeOrder();
    private final static boolean USING_UTF16_ENCODING_FOR_STRING = false;
    private final static String ENCODING_UTF8 = "UTF8";
    private final static int BUFFER_SIZE = 10240;
    private final static int POOL_SIZE = 10;

    private final static int TYPE_SIZE_BOOLEAN = 1;
    private final static byte BOOLEAN_VALUE_TRUE = 1;
    private final static byte BOOLEAN_VALUE_FALSE = 0;
    private final static int TYPE_SIZE_SHORT = 2;
    private final static int TYPE_SIZE_INTEGER = 4;
    private final static int TYPE_SIZE_DOUBLE = 8;
    private final static int TYPE_SIZE_FLOAT = 4;
    private final static int TYPE_SIZE_LONG = 8;

    /**
     * releaseBuffers only tops this up to POOL_SIZE, so extra buffers allocated under load are
     * left to the garbage collector.
     */
    private static final ConcurrentLinkedQueue<ByteBuffer> GPOOLEDBUFFERS = new ConcurrentLinkedQueue<ByteBuffer>();
    private static final int ACTIVE_BUFFERS_SIZE = 50;
    /**
     * Only the first mCurrBufferIdx entries are in use; the last of them is the one being filled.
     */
    private ByteBuffer[] mCurrBuffers;
    private int[] mCurrBuffersStartAddr;
    private int mCurrBufferIdx;
    /**
     * Count of bytes written so far; each put method returns its value from before the write as
     * that value's position.
     */
    private int mPosition;

    static {
    	for (int i=0; i   		
    		< POOL_SIZE; i++) {
    		ByteBuffer bf = ByteBuffer.allocate(BUFFER_SIZE);
    		bf.order(NATIVE_BYTE_ORDER);
    		GPOOLEDBUFFERS.add(bf);
    	}
    }

    public VarLenByteBufferOutputStream() {
    	mCurrBuffers = new ByteBuffer[ACTIVE_BUFFERS_SIZE];
    	mCurrBuffersStartAddr = new int[ACTIVE_BUFFERS_SIZE];
    	this.mCurrBufferIdx = 0;
    	this.mPosition = 0;
    	// The first buffer is acquired at position 0 so reserve and putBytes can always read the
    	// last entry.
    	acquireBuffer();
    }

	@Override
	public void write(int b) throws IOException {
		putByte((byte)b);
	}
	
	@Override
	public void write(byte[] bytes) throws IOException {
		// Each byte goes through putByte, so arrays are copied one byte at a time.
		for (int i=0; i<bytes.length; i++) {
			this.write(bytes[i]);
		}
	}
	
	@Override
	public void close() throws IOException {
		this.releaseBuffers();
	}
	
	private void releaseBuffers() {
		// Only as many buffers go back as the pool lacks; with 7 pooled and 5 in use, 3 are
		// returned and 2 dropped.
		int returnSize = POOL_SIZE - GPOOLEDBUFFERS.size();
		for (int idx=0; idx    		
			< returnSize && idx < this.mCurrBufferIdx; idx++) {
			GPOOLEDBUFFERS.add(this.mCurrBuffers[idx]);
		}
		// Every slot is cleared, returned or not, so this stream keeps no reference to buffers
		// another stream may now be filling.
		for (int idx=0; idx < this.mCurrBufferIdx ; idx++) {
			this.mCurrBuffers[idx] = null;
			this.mCurrBuffersStartAddr[idx] = 0;
		}
		this.mCurrBufferIdx = 0;
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			releaseBuffers();
		} finally {
			super.finalize();
		}
	}
	
    private ByteBuffer reserve(int size) {
            // ensure enough space in current buffer
        ByteBuffer activeBuffer = this.mCurrBuffers[this.mCurrBufferIdx-1];
        // A primitive is never split: if it doesn't fit, the current buffer's tail stays unused
        // and a fresh buffer starts at the current mPosition, so the gap appears neither in
        // mPosition nor in getByteBuffer's output.
        if (activeBuffer.remaining() < size) {
        	activeBuffer = acquireBuffer();
        }
        return activeBuffer;
    }
    
    public int putBoolean(boolean value) {
            // boolean value is stored as a single byte
    		int valuePosition = this.mPosition;
            ByteBuffer activeBuffer = reserve(TYPE_SIZE_BOOLEAN);
            if (value)
                activeBuffer.put(BOOLEAN_VALUE_TRUE);
            else
                activeBuffer.put(BOOLEAN_VALUE_FALSE);
            this.mPosition += TYPE_SIZE_BOOLEAN;            
            return valuePosition;
    }
    
	public int putShort(short value) {
    		int valuePosition = this.mPosition;
            ByteBuffer activeBuffer = reserve(TYPE_SIZE_SHORT);
            activeBuffer.putShort(value);
            this.mPosition += TYPE_SIZE_SHORT;            
            return valuePosition;
    }

    public int putInt(int value) {
    		int valuePosition = this.mPosition;
            ByteBuffer activeBuffer = reserve(TYPE_SIZE_INTEGER);
            activeBuffer.putInt(value);
            this.mPosition += TYPE_SIZE_INTEGER;
            return valuePosition;
    }

    public int putLong(long value) {
    		int valuePosition = this.mPosition;
            ByteBuffer activeBuffer = reserve(TYPE_SIZE_LONG);
            activeBuffer.putLong(value);
            this.mPosition += TYPE_SIZE_LONG;
            return valuePosition;
    }

    public int putDouble(double value) {
    		int valuePosition = this.mPosition;
            ByteBuffer activeBuffer = reserve(TYPE_SIZE_DOUBLE);
            activeBuffer.putDouble(value);
            this.mPosition += TYPE_SIZE_DOUBLE;
            return valuePosition;
    }

    public int putFloat(float value) {
    		int valuePosition = this.mPosition;
            ByteBuffer activeBuffer = reserve(TYPE_SIZE_FLOAT);
            activeBuffer.putFloat(value);
            this.mPosition += TYPE_SIZE_FLOAT;
            return valuePosition;
    }

    public int putString(String value) {
    	int valuePosition = this.mPosition;
        if (value == null || value.length() == 0) {
            // Null and the empty string are both written as a bare 4-byte zero length.
            putInt(0);
        } else {
        	byte[] bytes = null;
   			String encodingName = ENCODING_UTF8;
   			try {
   				bytes = value.getBytes(encodingName);
   			} catch (UnsupportedEncodingException ue) {
   				throw new RuntimeException(ue);
   			}              
            // The prefix counts UTF-8 bytes, not chars; "é" gives 2. putInt has already advanced
            // mPosition, so the bytes follow at valuePosition + 4.
            putInt(bytes.length);
            putBytes(bytes, 0,  bytes.length);
            this.mPosition += bytes.length;
        }
        return valuePosition;
    }

    public int putByte(byte value) {
		int valuePosition = this.mPosition;
		byte[] bytes = new byte[1];
        
		bytes[0] = value;
		putBytes(bytes, 0, bytes.length);
        this.mPosition += bytes.length;
        
		return valuePosition;
	}

	/**
	 * Unlike reserve, this splits data across buffers, filling the current one to its end first;
	 * mPosition is left for the caller to advance.
	 */
	private void putBytes(byte[] bytes, int off, int len) {              
		int curPos = off;
		int remaining = len;
        ByteBuffer activeBuffer = this.mCurrBuffers[this.mCurrBufferIdx-1];
		while (remaining > 0) {
        	int curBufCapacity = activeBuffer.remaining(); 
			if(curBufCapacity >= remaining) {
                activeBuffer.put(bytes, curPos, remaining);
                remaining = 0;
			}
			else {
				activeBuffer.put(bytes, curPos, curBufCapacity);
                remaining = remaining - curBufCapacity;
                curPos = curPos + curBufCapacity;
                activeBuffer = acquireBuffer();
                // mPosition has not yet advanced, so the start address adds the bytes already
                // copied here; mPosition 10230 with 10 bytes copied gives 10240.
                this.mCurrBuffersStartAddr[this.mCurrBufferIdx-1] = this.mPosition + (curPos - off);
            }
        }
	}
        
    /**
     * The value is written at an absolute offset inside the located buffer, leaving that buffer's
     * write position unchanged.
     */
    public void updateShort(int aPosition, short value) {    	
        int updateBuffIdx = locateBuffer(aPosition);
        this.mCurrBuffers[updateBuffIdx].putShort(aPosition - this.mCurrBuffersStartAddr[updateBuffIdx],value);
    }
        
    public void updateInt(int aPosition, int value) {    	
        int updateBuffIdx = locateBuffer(aPosition);
        this.mCurrBuffers[updateBuffIdx].putInt(aPosition - this.mCurrBuffersStartAddr[updateBuffIdx],value);
    }
    
    private int locateBuffer(int aPosition) {
    	int idx = 0;
        // No buffer holds more than BUFFER_SIZE bytes, so the one containing aPosition has index
        // at least aPosition / BUFFER_SIZE; the scan returns the buffer before the first that
        // starts past aPosition.
        for (idx=(aPosition / BUFFER_SIZE); idx < this.mCurrBufferIdx; idx++) {
        	if (this.mCurrBuffersStartAddr[idx]==aPosition) {
        		return idx;
        	}
        	if (this.mCurrBuffersStartAddr[idx]>aPosition) {
        		return idx-1;
        	}
        }
        // position lies inside the last (current) buffer
        if (this.mCurrBufferIdx > 0 && aPosition < this.mPosition) {
        	return this.mCurrBufferIdx - 1;
        }
        // Positions at or beyond mPosition end here.
        throw new BufferOverflowException();
    }
    
    public ByteBuffer getByteBuffer() {
    	int size = 0;
    	for (int idx=0; idx < this.mCurrBufferIdx; idx++) {
    		size = size + this.mCurrBuffers[idx].position();
    	}
    	// Sizes come from each buffer's position, so tails skipped by reserve are not copied.
    	ByteBuffer bytes = ByteBuffer.allocate(size);
    	bytes.order(NATIVE_BYTE_ORDER);
    	for(int idx=0; idx < this.mCurrBufferIdx; idx++) {
    		ByteBuffer aBuff = this.mCurrBuffers[idx];
    		// Flipping limits each buffer to its written bytes before the copy.
    		aBuff.flip();
            bytes.put(aBuff);
    	}
    	// The returned buffer is positioned at its end, so a reader has to flip or rewind it
    	// first.
    	releaseBuffers();
    	return bytes;
    }
    
	private ByteBuffer acquireBuffer() {
		ByteBuffer outBuff = GPOOLEDBUFFERS.poll();
		if (outBuff == null) {
			outBuff = ByteBuffer.allocate(BUFFER_SIZE);
			outBuff.order(NATIVE_BYTE_ORDER);
		} else {
			// Clearing undoes the flip from getByteBuffer, making the full capacity writable
			// again.
			outBuff.clear();
		}
		
		// extend array if needed
		if (this.mCurrBufferIdx >= this.mCurrBuffers.length) {
			// Both arrays double together so their indices stay paired.
			ByteBuffer[] newCurrBuffers = new ByteBuffer[this.mCurrBuffers.length * 2];
			System.arraycopy(this.mCurrBuffers, 0, newCurrBuffers, 0, this.mCurrBuffers.length);
			this.mCurrBuffers = newCurrBuffers;
			// do it also for the start position array  
			int[] newCurrBuffersStartAddr = new int[this.mCurrBuffersStartAddr.length * 2];
			System.arraycopy(this.mCurrBuffersStartAddr, 0, newCurrBuffersStartAddr, 0, this.mCurrBuffersStartAddr.length);
			this.mCurrBuffersStartAddr = newCurrBuffersStartAddr;
		}		
		
		this.mCurrBuffers[this.mCurrBufferIdx] = outBuff;
		this.mCurrBuffersStartAddr[this.mCurrBufferIdx] = this.mPosition;
		this.mCurrBufferIdx++;
		return outBuff;
	}

}

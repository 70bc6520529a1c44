package com.ibm.cognos.aurora.core.io;

import com.ibm.cognos.aurora.core.expert.config.ServiceEnumeration;
import com.ibm.cognos.aurora.core.expert.config.XQEConfiguration;
import com.ibm.norbevia.aurora.core.expert.config.XQEConfigurationEvent;
import com.ibm.norbevia.aurora.core.expert.config.XQEConfigurationListener;
import com.ibm.norbevia.aurora.core.expert.config.XQEConfigurationManager;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * An OutputStream that pushes into a ByteBuffer. In order to avoid
 * overflowing, we do not use a ByteBuffer as the source of the
 * stream. Instead, we use a pool of ByteBuffer objects to which
 * we append. This frees up the restriction of a fixed buffer size
 * at the expense of the hassle of allocating new buffers as we need
 * them.
 * @see java.io.OutputStream
 * @see java.nio.ByteBuffer
 */

public class ByteBufferOutputStream extends OutputStream
	{
	public static final String CONFIG_BUFFER_TUNING_SIZE = "general.bufferTuning[@size]";
	public static final String CONFIG_BUFFER_TUNING_MAX = "general.bufferTuning[@max]";
	public static final String DYNAMIC_OUTPUT_BUFFERS_USED = "XqeOutputBuffers.DynamicUsed";
	public static final String STATIC_OUTPUT_BUFFERS_IN_USE = "XqeOutputBuffers.StaticInUse";
	
	private static final int DEFAULT_BUFFER_SIZE = 64; // bytes
	private static final int DEFAULT_MAX_BUFFERS = 4000;
	/**
	 * These are static, so a configuration change resizes buffers for every instance; buffers
	 * already pooled keep their old size.
	 */
	private static int bufferSize = DEFAULT_BUFFER_SIZE;
	private static int maxBuffers = DEFAULT_MAX_BUFFERS;
	public static final boolean METRICS_ENABLED = false;
		
	/*
	 * Object pool for ByteBuffer instances to be used in this stream's
	 * buffer list.  The pool is shared among all instances.
	 */
	private static final ConcurrentLinkedQueue<ByteBuffer> BUFFER_POOL =
		new ConcurrentLinkedQueue<ByteBuffer>();
	private static final AtomicInteger BUFFER_POOL_COUNT = new AtomicInteger();
	private static final AtomicBoolean BUFFER_POOL_INITED = new AtomicBoolean( false );
	
	/**
	 * Holds the chain of buffers in write order; bbf is always its last element.
	 */
	private final List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
	private ByteBuffer bbf = null;

	/**
	 * This is an inner class, but nothing here registers it, so only a listener registered
	 * elsewhere applies these changes.
	 */
	class ByteBufferOutputStreamConfigurationListener
			implements XQEConfigurationListener
		{
		@Override
		public void configurationChanged( XQEConfigurationEvent event )
			{
			if(CONFIG_BUFFER_TUNING_MAX.equals( event.getPropertyName() ))
				{
				maxBuffers = Integer.parseInt( (String)event.getPropertyValue() );
				}
			else if(CONFIG_BUFFER_TUNING_SIZE.equals( event.getPropertyName() ))
				{
				bufferSize = Integer.parseInt( (String)event.getPropertyValue() );
				}
			}
		}
	
	/*
	 * Constructor.
	 */
	public ByteBufferOutputStream()
		{
		bbf = acquireBuffer();
		buffers.add( bbf );
		}

	/*
	 * Release any buffers we are using.
	 */
	private void releaseBuffers()
		{
		// The check happens once, up front. A stream can push all of its buffers even when this
		// overshoots maxBuffers; the trimming below corrects that.
		if (BUFFER_POOL_COUNT.get() < maxBuffers)
			{
			for (ByteBuffer buf : buffers)
				{
				buf.clear();
				BUFFER_POOL.add(buf);
				BUFFER_POOL_COUNT.incrementAndGet();
				}
			}
		
		int approxPoolSize = BUFFER_POOL_COUNT.get();
        // Under concurrent releases the count is approximate, so each trim only removes what
        // poll() actually returns.
        if ( approxPoolSize > maxBuffers )
            {
                int excess = approxPoolSize - maxBuffers;

                // since the pool has a maximum size we must drop our excess buffers
                for ( int i = 0; i < excess; i++ )
                {
                if ( ( BUFFER_POOL.poll() != null) )
                    {
                    BUFFER_POOL_COUNT.decrementAndGet();
                    }
                }
            }			
		
		// After release the stream holds no buffers; bbf still refers to a buffer that is now back
		// in the pool.
		buffers.clear();
		}
	
	@Override
	protected void finalize() throws Throwable
		{
		try
			{
			releaseBuffers();
			}
		finally
			{
			super.finalize();
			}
		}

	@Override
	public void write( int b )
			throws IOException
		{
		// Rolls to a new buffer once 4 or fewer bytes remain, so single-byte writes leave up to 4
		// bytes of each buffer unused.
		if( bbf.remaining() > 4 )
			{
			bbf.put( (byte) b );
			}
		else
			{
			bbf = acquireBuffer();

			buffers.add( bbf );
			bbf.put( (byte) b );
			}	
		}
	
	@Override
	public void write( byte b[], int off, int len )
			throws IOException
		{
		int curPos = off;
		int remaining = len;
		while (remaining > 0)
			{
			int curBufSize = bbf.remaining();
			// When the data exactly fills the current buffer, it takes the else branch and a fresh
			// buffer is acquired even if nothing more is written.
			if (curBufSize > remaining)
				{
				bbf.put( b, curPos, remaining );
				remaining = 0;
				}
			else
				{
				bbf.put( b, curPos, curBufSize );
				remaining -= curBufSize;
				curPos += curBufSize;
				bbf = acquireBuffer();
				buffers.add( bbf );
				}
			}
		}
	
	@Override
	public void write( byte[] b )
			throws IOException
		{
		write( b, 0, b.length );
		}
	
	@Override
	public void close()
			throws IOException
		{
		releaseBuffers();
		super.close();
		}

	/*
	 * Returns the buffer's bytes as a single byte[]. This method is costly.
	 */
	public byte[] getBuf()
		{
		// Goes through getByteBuffer, so it also releases the stream's buffers back to the pool.
		return getByteBuffer().array();
		}

	/*
	 * Returns a single ByteBuffer containing the contents of the stream.  This must only be called once.
	 * Once the byte buffer is fully extracted, this byte stream should be closed so that the internal
	 * byte buffers used aren't leaked.  This method is costly.
	 */
	public ByteBuffer getByteBuffer()
		{
		int size = 0;

		for( ByteBuffer buf : buffers )
			{
			// Each buffer's position is the number of bytes written into it, so the total equals
			// all bytes written.
			size += buf.position();
			}

		ByteBuffer bytes = ByteBuffer.allocate( size );

		for( ByteBuffer buf : buffers )
			{
			if(buf.remaining() > 0)
				{
				// This makes the limit equal to the position; together with rewind it has the
				// effect of a flip, exposing only the written bytes.
				buf.limit( buf.limit() - buf.remaining() );
				}
			
			buf.rewind();
			bytes.put( buf );
			}

		// After this, the buffers belong to the pool; a second call or a further write would touch
		// shared buffers.
		releaseBuffers();
		
		return bytes;
		}
	
	/*
	 * Initialize the shared buffer pool.  If this is the first call it will actively create the
	 * buffers in the pool (until max is reached), otherwise no-op.  Note that this pool is
	 * shared among all ByteBufferOutputStream instances.
	 */
	private static void initBufferPool()
		{
		// compareAndSet guarantees exactly one thread preallocates maxBuffers buffers of
		// bufferSize; with the defaults that is 4000 × 64 bytes.
		if ( BUFFER_POOL_INITED.compareAndSet( false, true ))
			{
			XQEConfiguration configuration =
					XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.AURORA);

			maxBuffers = configuration.getIntProperty(CONFIG_BUFFER_TUNING_MAX, DEFAULT_MAX_BUFFERS);
			bufferSize = configuration.getIntProperty(CONFIG_BUFFER_TUNING_SIZE, DEFAULT_BUFFER_SIZE);
			
			for (int i = 0; i < maxBuffers; i++)
				{
				BUFFER_POOL.add( ByteBuffer.allocate( bufferSize ) );
				}
			
			BUFFER_POOL_COUNT.set(maxBuffers);			
			}
		}
	
	/*
	 * Acquires a ByteBuffer instance for this stream to write to.  The pool will be initialized
	 * if required.  The buffer will have been cleared after acquisition which means its position
	 * will be 0, limit will be equal to its capacity, and mark will be discarded.
	 */
	private static ByteBuffer acquireBuffer()
		{
		initBufferPool();
		
		ByteBuffer buf = null;
	

		buf = BUFFER_POOL.poll();
		// If the pool is empty, a fresh buffer is allocated, so writes never block. The buffer
		// only joins the pool when it is released.
		if ( buf == null )
			{
			buf = ByteBuffer.allocate( bufferSize );				
			}
        else
            {
            BUFFER_POOL_COUNT.decrementAndGet();
            
           /*
            * Reset position and limit before the buffer is reused.
            */
            buf.clear();
            }
		
		return buf;
		}
	}

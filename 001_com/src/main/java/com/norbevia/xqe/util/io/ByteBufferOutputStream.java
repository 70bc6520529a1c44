package com.norbevia.xqe.util.io;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationEvent;
import com.norbevia.xqe.config.XQEConfigurationListener;
import com.norbevia.xqe.config.XQEConfigurationManager;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An OutputStream where the backing buffer is a List of ByteBuffers of a specified
 * size. This way, the backing buffer will never grow by copying the entire array
 * when it's limit is exceeded. If the current ByteBuffer is full, a new one is
 * acquired from the buffer pool.
 * 
 * The buffer pool is initialized when the first buffer is acquired. The size of a single
 * buffer is controlled by "general.bufferTuning[@size]" configuration setting which defaults
 * to 64 bytes. The total maximum number of buffers in the pool is controlled by
 * "general.bufferTuning[@max]" and defaults to 4000. If a buffer is needed but none are
 * available, it is dynamically allocated and will be released when no longer needed.
 */
public class ByteBufferOutputStream extends OutputStream {

	/**
	 * The configuration setting name for length of a single buffer in the buffer pool
	 */
	public static final String CONFIG_BUFFER_TUNING_SIZE = "general.bufferTuning[@size]";

	/**
	 * The configuration setting name for the maximum total number of buffers in the buffer pool
	 */
	public static final String CONFIG_BUFFER_TUNING_MAX = "general.bufferTuning[@max]";

	/**
	 * The performance counter name for count of number of outstanding buffers
	 * dynamically allocated.
	 */
	public static final String DYNAMIC_OUTPUT_BUFFERS_USED = "XqeOutputBuffers.DynamicUsed";
	/**
	 * The performance counter name for count of number of outstanding buffers taken
	 * from the static fixed size buffer pool.
	 */
	public static final String STATIC_OUTPUT_BUFFERS_IN_USE = "XqeOutputBuffers.StaticInUse";
	
	class ByteBufferOutputStreamConfigurationListener implements XQEConfigurationListener {
		public void configurationChanged(XQEConfigurationEvent event) {
			// Property names are compared by reference, so this only matches when the event
			// carries these exact constant strings.
			if (event.getPropertyName() == CONFIG_BUFFER_TUNING_MAX) {
				maxBuffers = Integer.parseInt((String)event.getPropertyValue());
			}
			else if (event.getPropertyName() == CONFIG_BUFFER_TUNING_SIZE) {
				// A size change affects only newly allocated buffers; pooled buffers keep their
				// old size.
				bufferSize = Integer.parseInt((String)event.getPropertyValue());
			}
		}
	}

	private static final int DEFAULT_BUFFER_SIZE = 64;
	private static final int DEFAULT_MAX_BUFFERS = 4000;
	
	private static int bufferSize = DEFAULT_BUFFER_SIZE;
	private static int maxBuffers = DEFAULT_MAX_BUFFERS;
	public static final boolean METRICS_ENABLED = false;

	/**
	 * Pool with a static max size containing byte buffers of fixed size
	 */
	private static final ConcurrentLinkedQueue<ByteBuffer> BUFFER_POOL = new ConcurrentLinkedQueue<ByteBuffer>();
	private static final AtomicInteger BUFFER_POOL_COUNT = new AtomicInteger();
	private static final AtomicBoolean BUFFER_POOL_INITED = new AtomicBoolean(false);
	
	private final List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
	private ByteBuffer bbf = null;
	
	private static final int INTEGER_SIZE = 4;
	
	private void releaseBuffers () {
		int numStaticReleased = 0;
		// If pool of buffers has too many buffers in it already, no use adding more
		// and it is cheaper to just let the garbage collector free the buffer
		if (BUFFER_POOL_COUNT.get() < maxBuffers) {
			// clear the buffer and add it back to the pool
			// could overflow the max if multiple threads released their buffers, this is ok
			for (ByteBuffer buf : buffers) {
				buf.clear();
				BUFFER_POOL.add(buf);
				BUFFER_POOL_COUNT.incrementAndGet();
				numStaticReleased++;
			}
		}

		// Because we allow the count to gow over the max if required, the pool size could now be > maxBuffers.
		// maxBuffers is meant to be a soft limit so it is ok for the queue to go over the limit because we need
		// the buffers for OutputStreams, but we don't want to hang on to them forever.
		int approxPoolSize = BUFFER_POOL_COUNT.get();
		if (approxPoolSize > maxBuffers) {
			// To find the actual size of a ConcurrentLinkedQueue is O(n) since all elements have to be
			// traversed. Our counter is only approximate but we take it into account so that we
			// remove the correct number of elements
			int toRemove = approxPoolSize - maxBuffers;
			for (int i = 0; i < toRemove; i++) {
				if (BUFFER_POOL.poll() != null) {
					BUFFER_POOL_COUNT.decrementAndGet();
				}
			}
		}
		// clear the list so we can re-adding buffers as needed
		buffers.clear();
		bbf = null;
	}
	
	// On finalize, release buffers so that API callers don't have to call close() to free buffers
	@Override
	protected void finalize() throws Throwable {
		try {
			releaseBuffers();
		}
		finally {
			super.finalize();
		}
	}

	/**
	 * Create a new ByteBufferOutputStream with one byte buffer already
	 * allocated. This constructor does not register for a config change.
	 */
	public ByteBufferOutputStream () {
		bbf = acquireBuffer();
		buffers.add(bbf);
	}
	
	public void write(int arg0) throws IOException {
		// each buffer always has room for one more integer (_bufferSize > INTEGER_SIZE)
		if (bbf != null && bbf.remaining() > INTEGER_SIZE) {
			bbf.put((byte)arg0);
		}
		else {
			bbf = acquireBuffer();
			buffers.add(bbf);
			bbf.put((byte)arg0);
		}			
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		int curPos = off;
		int remaining = len;
		if (bbf == null && remaining > 0) {
			bbf = acquireBuffer();
			buffers.add(bbf);
		}
		while (remaining > 0) {
			int curBufSize = bbf.remaining();
			// When the data exactly fills the buffer a new buffer is acquired even if no bytes
			// remain to be written.
			if (curBufSize > remaining) {
				bbf.put(b, curPos, remaining);
				remaining = 0;
			}
			else {
				bbf.put(b, curPos, curBufSize);
				// Acquire a new buffer and add it to the list to add more data
				remaining -= curBufSize;
				curPos += curBufSize;
				bbf = acquireBuffer();
				buffers.add(bbf);
			}
		}
	}

	@Override
	public void write(byte[] b) throws IOException {
		this.write(b, 0, b.length);
	}
	
	@Override
	public void close() throws IOException {
		releaseBuffers();
		super.close();
	}

	/**
	 * Converts all filled ByteBuffer in the buffer list to a single byte array. The
	 * last ByteBuffer may or may not have any remaining bytes (has finished writing
	 * only partially). Only bytes that have been written are included in the returned
	 * byte array.
	 * 
	 * @return byte array containing all data written to this OutputStream.
	 */
	public byte[] getBuf() {
		return getByteBuffer().array();
	}
	
	/**
	 * Returns a single ByteBuffer containing all data stored in this OutputStream
	 * and releases the buffers back to the pool.
	 * @return ByteBuffer containing data written in this OutputStream
	 */
	public ByteBuffer getByteBuffer() {
		// get actual number of bytes used in all buffers
		int size = 0;
		for (ByteBuffer buf : buffers) {
			size += buf.position();
		}
		// Each buffer's position counts the bytes written, so the total fits the returned buffer
		// exactly.
		ByteBuffer bytes = ByteBuffer.allocate(size);
		for (ByteBuffer buf : buffers) {
			// Normally, if there were subsequent buffers, this buffer would be full
			// However, the current buffer may not have used all of the bytes
			// and hasRemaining will be non-zero
			if (buf.remaining() > 0) {
				// Limiting to bytes written makes the rewind and put below copy only data, not the
				// unused tail.
				buf.limit(buf.limit() - buf.remaining());
			}
			buf.rewind();
			bytes.put(buf);
		}
		// After this call the stream holds no buffers.
		releaseBuffers();
		bytes.flip();
		return bytes;
	}

	private static void initBufferPool () {
		// compareAndSet ensures only the first caller fills the pool; later callers may find it
		// still filling and allocate their own buffers.
		if (BUFFER_POOL_INITED.compareAndSet(false, true)) {
			// No need to synchronize configuration property reads with property
			// writes in ConfigurationChangedEvent.

			XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
			maxBuffers = configuration.getIntProperty(CONFIG_BUFFER_TUNING_MAX, DEFAULT_MAX_BUFFERS);
			bufferSize = configuration.getIntProperty(CONFIG_BUFFER_TUNING_SIZE, DEFAULT_BUFFER_SIZE);
			for (int i = 0; i < maxBuffers; i++) {
				BUFFER_POOL.add(ByteBuffer.allocate(bufferSize));
			}
			BUFFER_POOL_COUNT.set(maxBuffers);
		}
	}
	
	private static ByteBuffer acquireBuffer() {
		initBufferPool();
		ByteBuffer buf = null;
		// From a thread safety perspective, either retrieve a buffer from the pool
		// or allocate a new one; no chance of the same ByteBuffer getting returned by
		// multiple threads. In the degenerate case when all maxBuffers in this pool are
		// assigned, the max used over the maximum specified will be small as any buffer
		// returned will go into the pool and be reused. Note only get a new buffer
		// when the poll returns null so that we don't have to sync on the queue's
		// empty-ness
		buf = BUFFER_POOL.poll();
		// An empty pool is not an error; a fresh buffer is allocated and later joins the pool on
		// release if there is room.
		if (buf == null) {
			buf = ByteBuffer.allocate(bufferSize);
		} else {
			BUFFER_POOL_COUNT.decrementAndGet();
			buf.clear(); // reset the position & limit in order to start writing again  
		}
		
		return buf;
	}
}

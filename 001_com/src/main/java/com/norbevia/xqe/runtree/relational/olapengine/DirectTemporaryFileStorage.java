package com.norbevia.xqe.runtree.relational.olapengine;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.IReleasable;
import com.norbevia.xqe.util.io.TempFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.LinkedList;

/**
 * Provides temporary storage for pages and rows.
 *
 */
public class DirectTemporaryFileStorage implements IPageStorage, IReleasable {

	/**
	 * Default page size in bytes, used by the no-argument constructor.
	 */
	static final int PAGE_SIZE = 1024;

	private int pageSize;

	private FileChannel channel;

	private File file;

	private int bufferCount;

	/**
	 * Pool of page buffers for reuse by acquire and retrieve. Stored pages are added here once
	 * written.
	 */
	LinkedList<ByteBuffer> free = new LinkedList<ByteBuffer>();
	
	private int acquired;
	
	/**
	 * Running totals for diagnostics only. Neither is ever decremented.
	 */
	private int stored;
	
	private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

	/**
	 * Constructor
	 */
	public DirectTemporaryFileStorage() {

		this(PAGE_SIZE);
	}

	/**
	 * Constructor
	 * 
	 * @param thePageSize
	 *            Size of pages.
	 */
	public DirectTemporaryFileStorage(int thePageSize) {

		pageSize = thePageSize;
		acquired=0;
		stored=0;
	}

	/**
	 * Acquires a page.
	 * 
	 * @return The page.
	 */
	public ByteBuffer acquire() {
		ByteBuffer buffer;
		// Reuses a pooled buffer when one exists, so allocation only happens when the pool is
		// empty.
		if (free.isEmpty()) {
			buffer = ByteBuffer.allocate(pageSize);
		} else {
			buffer = free.remove();
		}
		// A reused buffer may still hold an old position and limit, so it is reset before being
		// handed out.
		buffer.clear();
		acquired++;
		return buffer;
	}

	/**
	 * Releases a page.
	 * 
	 * @param buffer
	 *            The page to release.
	 */
	public void free(ByteBuffer buffer) {

		free.add(buffer);
	}

	/**
	 * Stores a page at the "end" of the storage.
	 * 
	 * @param buffer
	 *            The page to store.
	 * @return The storage location at which the page was stored.
	 */
	public long store(ByteBuffer buffer) throws IOException {

		// The file is created lazily, so a storage that never stores a page never touches the
		// disk.
		if (channel == null) {
			openTemporaryFile();
		}
		// The page's location is the channel position before the write. Callers keep it to pass to
		// retrieve.
		long position = channel.position();
		// Writes only the bytes placed in the buffer, from zero up to its current position.
		buffer.flip();
		channel.write(buffer);
		buffer.clear();
		// The caller must not use the buffer after storing it, because it goes straight back into
		// the pool.
		free.add(buffer);
		// Counts pages written but not yet retrieved. retrieve decrements it.
		bufferCount++;
		stored++;
		return position;
	}

	/**
	 * Retrieve a page from a location.
	 * 
	 * @param position
	 *            The location to retrieve from.
	 * @return The page at that location.
	 */
	public ByteBuffer retrieve(long position) throws IOException {

		// Also stops a read before the file is opened, since the count only rises after the
		// channel exists.
		if (bufferCount == 0) {
			throw new IOException("The storage is empty.");
		}

		ByteBuffer buffer;
		if (free.isEmpty()) {
			buffer = ByteBuffer.allocate(pageSize);
		} else {
			buffer = free.remove();
		}

		buffer.clear();
		// An absolute read leaves the channel's write position unchanged, so stores can be mixed
		// with retrieves.
		channel.read(buffer, position);
		buffer.flip();
		bufferCount--;		
		// Once every stored page has been read back, writing restarts at offset zero. Later pages
		// then overwrite the old ones instead of growing the file.
		if (bufferCount == 0) {
			channel.position(0);
		}
		return buffer;
	}

	/**
	 * Releases all resources.
	 */
	public void release() {
		
		if (channel != null) {
			try {
				channel.close();
				// The file is deleted only after its channel is closed.
				file.delete();
				channel = null;
			} catch (IOException e) {
				mErrorLogger.log(e);
			}
		}
	}

	/**
	 * Gets the temporary file.
	 * 
	 * @return The temporary file.
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Gets the current size of pages.
	 * 
	 * @return Size of pages.
	 */
	public int getPageSize() {
		return pageSize;
	}

	/**
	 * Gets the position for the next write operation.
	 * 
	 * @return position of the next write operation.
	 */
	public long getPosition() {
		try {
			// Throws NullPointerException if nothing has been stored yet, because the channel is
			// still null.
			return channel.position();
		} catch (IOException e) {
			throw new XQERuntimeException(e);
		}
	}

	/**
	 * Create and open a temporary file for writing.
	 * 
	 * @throws IOException
	 */
	private void openTemporaryFile() throws IOException {

		file = TempFileUtil.createTempFile(this.getClass().getSimpleName());
		RandomAccessFile ra = new RandomAccessFile(file, "rw");
		channel = ra.getChannel();
	}
	
	public int getAcquired() {
		return acquired;
	}
	
	public int getStored() {
		return stored;
	}

	public int getCurrentBufferCount() {
		return bufferCount;
	}
}

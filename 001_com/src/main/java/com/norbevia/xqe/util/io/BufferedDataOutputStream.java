package com.norbevia.xqe.util.io;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.IEncodable;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class BufferedDataOutputStream extends DataOutputStream {

	private static final int PAGE_SIZE = 1024 * 1024;
	private static final String READ_WRITE_MODE = "rw";
	private static XQELogger infoLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "CacheManager", LogLevel.INFO);

	public BufferedDataOutputStream(File file) throws FileNotFoundException {
		this(file, 1);
	}

	/**
	 * 
	 * @param file
	 * @param nPages number of pages for the buffer
	 * @throws FileNotFoundException
	 */
	public BufferedDataOutputStream(File file, int nPages) throws FileNotFoundException {
		super(new NIOOutputStream(file, nPages));
	}

	/**
	 * 
	 * @param file
	 * @param nPages number of pages for the buffer
	 * @param requestId memory span request id 
	 * @throws FileNotFoundException
	 */
	public BufferedDataOutputStream(File file, int nPages, int requestId) throws FileNotFoundException {
		super(new NIOOutputStream(file, nPages, requestId));
	}

	/**
	 * Writes an instance of IEncodable to current stream.
	 * 
	 * @throws XQERuntimeException if the value cannot be written
	 */
	public void writeValue(XDataContext context, IEncodable val) {
		try {
			val.encode(context, this);
		}

		catch (IOException ioe) {
			throw new XQERuntimeException(ioe);
		}
	}
	
	public long getPosition() { 
		return ((NIOOutputStream)out).getBytesWritten();
	}

	private static class NIOOutputStream extends OutputStream {
		private FileChannel channel;
		private ByteBuffer buffer;
		private long counter;
		/**
		 * The buffer grows one page at a time up to maxPages before anything is written to disk.
		 */
		private int nPages; // >=1 the size of the buffer will be PAGE_SIZE X nPages
		private int maxPages;
		private int requestId = -1;
		private String fileName;
				
		NIOOutputStream(File file, int iMaxPages) throws FileNotFoundException {
			RandomAccessFile ra = new RandomAccessFile(file, READ_WRITE_MODE);
			channel = ra.getChannel();
			buffer = ByteBuffer.allocate(PAGE_SIZE);
			counter = 0;
			nPages = 1;
			maxPages = iMaxPages;
		}
		
		NIOOutputStream(File file, int iMaxPages, int id) throws FileNotFoundException {
			this(file, iMaxPages);
			requestId = id;
			fileName = file.getName(); // returns only the name of the file (not path)
		}

		@Override
		public void write(int b) throws IOException {			
			if (!buffer.hasRemaining()) {
				if (nPages < maxPages) {
					nPages++;
					buffer.rewind();
					// Growing copies the full old buffer into a buffer one page larger; for
					// example at 3 pages a 3 MB buffer is allocated and 2 MB copied.
					ByteBuffer tmpBuffer = ByteBuffer.allocate(nPages * PAGE_SIZE);
					tmpBuffer.put(buffer);
					buffer = tmpBuffer;
				}
				else {
					if (requestId != -1) {
						infoLogger.log(String.format("Exceeded maximum memory usage for cached result set [id=%1$d, maxMemory=%2$d] - spilling to disk [file=%3$s].", requestId, maxPages, fileName));
						// Resetting requestId ensures the spill message is logged once per stream.
						requestId = -1; // if we spill over into file, no need to log the message again.
					}
					buffer.flip();
					channel.write(buffer);
					// we want to flush up to maxPages, then clear the buffer
					if (nPages > 1) {
						buffer = ByteBuffer.allocate(PAGE_SIZE); // new buffer
						nPages = 1;
					}
					else 
						buffer.clear();
				}
			}
			buffer.put( (byte)b );
			// counter counts every byte written, flushed or not, so getPosition is the logical
			// stream length.
			counter++;
		}

		@Override
		public void close() throws IOException {
			// close flushes pending bytes but does not close the RandomAccessFile.
			flush();
			channel.close();
		}
		
		@Override
		public void flush() throws IOException {
			if (buffer.position() > 0) {
				buffer.flip();
				channel.write(buffer);
				buffer.clear();
			}
		}
		
		public long getBytesWritten () {
			return counter;
		}
				
	}//end of static class NIOOutputStream

}//end of class BufferedDataOutputStream

package com.norbevia.xqe.util.io;

import com.norbevia.xqe.data.values.IEncodable;
import com.norbevia.xqe.runtree.XDataContext;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class BufferedDataInputStream extends DataInputStream {

	private static final int PAGE_SIZE = 1024 * 1024;
	private static final String READ_MODE = "r";
	
	/**
	 * 
	 * @param file
	 * @throws IOException
	 */
	public BufferedDataInputStream(File file) throws IOException{
		super(new NIOInputStream(file, 0));
	}

	/**
	 * 
	 * @param file
	 * @param iterators The number of iteratores on this input stream
	 * @throws IOException 
	 */
	public BufferedDataInputStream(File file, int iterators) throws IOException {
		super(new NIOInputStream(file, iterators));
	}
	
	/**
	 * Reads an instance of IEncodable from the current stream into the given value.
	 * If the EOF is reached returns <b>false</b>.
	 * 
	 * @param context
	 * @throws IOException
	 */
	public boolean readValue(XDataContext context, IEncodable val) throws IOException {
		// An EOFException during decode, including one midway through a value, is reported as
		// false rather than an error.
		try {
			val.decode(context, this);
			return true;
		}

		catch (EOFException eofe) {
			return false;
		}

		catch (IOException ioe) {
			throw ioe;
		}
	}
	
	/**
	 * Rewinds the channel to 0 and skips forward; the buffer is refilled lazily on the next read.
	 */
	public void seek(long pos) throws IOException {
		reset();
		skip(pos);
	}

	public long getPosition() throws IOException { 
		// This is the channel position, which runs ahead of the logical read position by the bytes
		// still buffered.
		return ((NIOInputStream)in).channelPosition();
	}

    /*
     * The input stream is designed to hold filled byte buffers. Reading from the
     * channel occurs only when the current buffer is exhaust.
     */
	static class NIOInputStream extends InputStream {

		private static final int SMALEST_PAGE_SIZE = 4;
		private static final int BLOCK_SIZE = 1024;
		private static final int MASK = 0xFF;
		
		private FileChannel channel;
		private ByteBuffer buffer;
		private boolean valid;
		private RandomAccessFile ra;

		NIOInputStream(File file, int iterators) throws IOException {
			ra = new RandomAccessFile(file, READ_MODE);
			channel = ra.getChannel();
			buffer = ByteBuffer.allocate( culcBufferSize(iterators) );
			valid = false;
		}
		
		/*
		 * The total size of memory usage is divided between the number of iterators.
		 * (there is always at least one iterator for the write)
		 */
		private int culcBufferSize(int iterators) {
			// With zero iterators the buffer is one full page (1 MB).
			int bufferSize = PAGE_SIZE;
			
			if ( iterators > 0 ) {
				/* the size in KB's (bufferSize is the inner buffer size. */
				bufferSize = BLOCK_SIZE / ( iterators + 1 );
				// Below 4 KB a share is raised to 4 KB; for example 500 iterators give 1024/501 =
				// 2, so the buffer is 4 KB.
				bufferSize = ( bufferSize < SMALEST_PAGE_SIZE ) ? 4 * BLOCK_SIZE : bufferSize * BLOCK_SIZE;
			}
			
			return bufferSize;
		}

		@Override
		public int read() throws IOException {
			int x = 0;
			
			validate();
			// When the channel returns no more bytes the refilled buffer is empty, and the get()
			// below signals end of file.
			if (!buffer.hasRemaining()) {
				buffer.clear();
				channel.read(buffer);
				buffer.flip();
			}
			
			try {
				x = (MASK & buffer.get());
			}
			catch (BufferUnderflowException e) {
				// A zero buffer means that we have reached the end of the file.
				return -1;
			}
			
			return x;
		}

		public void close() throws IOException {
			channel.close();
			ra.close();
		}
		
		public void reset() throws IOException {
			channel.position(0);
			valid = false;
		}

		public long skip(long n) throws IOException {
			if (valid) {
				int nb = buffer.remaining();
				// Only a skip inside the buffered bytes just moves the buffer position; otherwise
				// the channel jumps past them and the buffer is refilled.
				if (nb > n) {
					int pos = buffer.position();
					pos += (int)n;
					buffer.position(pos);
				}
				else {
					long position = channel.position() + (n - nb);
					channel.position(position);
					buffer.clear();
					channel.read(buffer);
					buffer.flip();
				}
			}
			else {
				// Until the first read nothing is buffered, so skipping moves the channel
				// directly.
				long position = channel.position() + n;
				channel.position(position);
			}
			return n;
		}
		
		public boolean markSupported() {
			return false;
		}

		private void validate () throws IOException {
			if (!valid) {
				buffer.clear();
				channel.read(buffer);
				buffer.flip();
				valid = true;
			}
		}
		
		public long channelPosition () throws IOException {
			return channel.position();
		}

	}// end static class NIOInputStream

}// end class BufferedDataInputStream

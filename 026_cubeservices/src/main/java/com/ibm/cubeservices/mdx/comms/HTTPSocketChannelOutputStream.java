/*
 * Frames buffered output as HTTP chunked transfer encoding on top of SocketChannelOutputStream.
 * When chunking is on, each flush of a non-empty buffer writes the hex size, CRLF, the data
 * through the parent flush, then CRLF. writeLastChunk writes the zero-size chunk and expects the
 * buffer to have been flushed first. When chunking is off, flush passes straight to the parent.
 */
package com.ibm.cubeservices.mdx.comms;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class HTTPSocketChannelOutputStream extends SocketChannelOutputStream
{
	private static final int CRLF_BUFFER_SIZE = 2;
	private static final String CR = "\r";
	private static final String LF = "\n";

	private ByteBuffer sizeByteBuffer;
	private ByteBuffer crlfByteBuffer;
	/**
	 * Chunking is on by default, so flush frames data as chunks unless setChunking(false) is
	 * called first.
	 */
	private boolean chunking = true;

	public HTTPSocketChannelOutputStream(
			ByteBuffer buffer,
	        SocketChannel channel)
	{
		super(buffer, channel);
	}

	public boolean isChunking()
	{
		return chunking;
	}

	public void setChunking(boolean isChunking)
	{
		this.chunking = isChunking;
	}

	@Override
	public void flush() throws IOException
	{
		// only do something if the buffer isn't empty
		if (byteBuffer.position() > 0)
		{
			// The underlying SocketChannelOutputStream
			// handles writing the data to the socket.
			if (chunking)
			{
				// For example, 300 buffered bytes give the size line "12c", then CRLF, the 300
				// bytes, and CRLF.
				writeChunkSize();
				writeChunkData();
			}
			else
			{
				super.flush();
			}
		}
	}

	private void writeChunkSize() throws IOException
	{
		// A size of zero marks the end of the body, so an empty buffer must not reach here; flush
		// checks position first.
		assert byteBuffer.position() > 0 : "The buffer is empty.  Only the last chunk should have a size of zero."; 

		writeSize(byteBuffer.position());
		writeCRLF();
	}

	private void writeSize(int size) throws IOException
	{
		byte[] sizeHexBytes = getHexBytes(size);
		// The size buffer is shared by every chunk, so clear resets it before each new size is put
		// in.
		ByteBuffer sizeBuffer = getSizeByteBuffer();
		sizeBuffer.clear();
		sizeBuffer.put(sizeHexBytes);
		write(sizeBuffer);
	}

	private void writeChunkData() throws IOException
	{
		super.flush();
		writeCRLF();
	}

	public void writeCRLF() throws IOException
	{
		ByteBuffer crlfBuffer = getCRLFByteBuffer();
		write(crlfBuffer);
	}

	public void writeLastChunk() throws IOException
	{
		// The zero-size chunk ends the body, so any buffered data must already have gone out
		// through flush.
		assert byteBuffer.position() == 0 : "The buffer is not empty.  It should be flushed before the last chunk is written.";

		writeSize(0);
		writeCRLF();
	}

	private ByteBuffer getSizeByteBuffer()
	        throws UnsupportedEncodingException
	{
		if (sizeByteBuffer == null)
		{

			// A chunk's size never exceeds the buffer capacity, so the hex length of the capacity
			// bounds every size; a capacity of 8192 gives "2000", four bytes.
			byte[] bufferCapacityHexBytes = getHexBytes(byteBuffer.capacity());
			// Large enough for the hex size of a full buffer
			sizeByteBuffer = ByteBuffer.allocate(bufferCapacityHexBytes.length);

		}
		return sizeByteBuffer;
	}

	private ByteBuffer getCRLFByteBuffer()
	        throws UnsupportedEncodingException
	{
		if (crlfByteBuffer == null)
		{
			// CR and LF are one byte each in UTF-8, which exactly fills the two-byte buffer; it is
			// built once and reused.
			crlfByteBuffer = ByteBuffer.allocate(CRLF_BUFFER_SIZE);
			crlfByteBuffer.put(CR.getBytes("UTF-8"));
			crlfByteBuffer.put(LF.getBytes("UTF-8"));
		}
		
		return crlfByteBuffer;
	}
	
	private static byte[] getHexBytes(int i)
	        throws UnsupportedEncodingException
	{
		// Produces lowercase hex without leading zeros, e.g. 255 gives "ff".
		String hexString = Integer.toHexString(i);
		byte[] hexBytes = hexString.getBytes("UTF-8");
		return hexBytes;
	}
}

package com.ibm.cubeservices.mdx.comms;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * An OutputStream over a SocketChannel: bytes gather in the given buffer and go out to the channel
 * when the buffer is full or on flush.
 */
public class SocketChannelOutputStream extends OutputStream
{
	protected ByteBuffer byteBuffer;
	protected SocketChannel socketChannel;

	private Selector selector;

	public SocketChannelOutputStream(
			ByteBuffer buffer,
	        SocketChannel channel)
	{
		this.byteBuffer = buffer;
		this.socketChannel = channel;
	}

	@Override
	public void write(int b) throws IOException
	{
		// Flushes only when full, so small writes gather into one channel write.
		if (!byteBuffer.hasRemaining())
		{
			flush();
		}
		byteBuffer.put((byte) b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		// The range is checked before anything is buffered, so a bad call leaves the buffer
		// unchanged.
		if (off < 0 || len < 0 || off + len > b.length)
		{
			throw new IndexOutOfBoundsException();
		}
		while (len > 0)
		{
			if (!byteBuffer.hasRemaining())
			{
				flush();
			}
			// Copies at most what fits. With 10 bytes free and len 25, 10 go in now, the buffer is
			// flushed, and the loop continues with 15.
			int amount = Math.min(len, byteBuffer.remaining());
			byteBuffer.put(b, off, amount);
			off += amount;
			len -= amount;
		}
	}

	/**
	 * Sends what the buffer holds and empties it.
	 */
	@Override
	public void flush() throws IOException
	{
		if (byteBuffer.position() > 0)
		{
			write(byteBuffer);
			// clear resets position to 0 and limit to capacity, undoing the flip done in
			// write(ByteBuffer).
			byteBuffer.clear();
		}
	}

	@Override
	public void close() throws IOException
	{
		flush();
		// Only the selector made for waiting is closed; the channel is left open.
		if (selector != null)
		{
			selector.close();
			selector = null;
		}
	}

	/**
	 * Writes the bytes put into the buffer (from 0 up to its position). The buffer is flipped, so
	 * afterwards its position equals its limit and a buffer filled once can be written again as is.
	 * A non-blocking channel that takes nothing is waited on until it is writable.
	 */
	protected void write(ByteBuffer buffer) throws IOException
	{
		buffer.flip();
		while (buffer.hasRemaining())
		{
			if (socketChannel.write(buffer) == 0)
			{
				if (selector == null)
				{
					// Made once, on the first write that takes nothing, and kept until close.
					selector = Selector.open();
					socketChannel.register(selector, SelectionKey.OP_WRITE);
				}
				selector.select();
				// Clearing the selected keys makes the next select wait until the channel is
				// writable again.
				selector.selectedKeys().clear();
			}
		}
	}
}

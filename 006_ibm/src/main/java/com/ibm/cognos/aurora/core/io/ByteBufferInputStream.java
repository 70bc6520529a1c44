package com.ibm.cognos.aurora.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/*
 * An InputStream that pulls bytes from a ByteBuffer.
 * @see java.io.ByteArrayInputStream
 */
public class ByteBufferInputStream extends InputStream
	{
	private final ByteBuffer byteBuffer;
	private boolean closed = false;

	public ByteBufferInputStream( ByteBuffer buffer )
		{
		super();
		byteBuffer = buffer;
		}

	@Override
	public int read()
			throws IOException
		{
		// A null buffer behaves like an empty stream rather than throwing.
		if(closed || byteBuffer == null || byteBuffer.hasRemaining() == false)
			{
			return -1;
			}
		else
			{
			// return the byte as an unsigned value so it is not mistaken for end of stream
			return byteBuffer.get() & 0xFF;
			}
		}

	@Override
	public int read( byte[] buffer )
			throws IOException
		{
		// After close, or for a null array, this reports end of stream instead of throwing.
		if(closed || buffer == null )
			return -1;
		else
			return read( buffer, 0, buffer.length );
		}

	@Override
	public int read( byte[] buffer, int offset, int length )
			throws IOException
		{
		if(closed || byteBuffer == null || byteBuffer.hasRemaining() == false)
			{
			return -1;
			}
		else
			{
			// Copies at most what remains. Reading from a heap buffer advances its position, so
			// the bytes are consumed.
			int len = Math.min(length, byteBuffer.remaining() );
			byteBuffer.get( buffer, offset, len );
			return len;
			}
		}

	@Override
	public void close()
			throws IOException
		{
		closed = true;
		super.close();
		}
	}

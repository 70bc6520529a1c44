package com.norbevia.xqebifw.cubingservices.messaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * The HTTPSocketChannelOutputStream class provides a method for sending chunked data to the client.  The server
 * does not know the size of the message when sending the response.  Therefore if XQE needs to send multiple
 * responses to the client, the response content has to be "chunked".  Also, using chunking in this way
 * means that the message is being sent to the client as it is being retrieved from the server and does not
 * have to be fully generated and buffered before sending it.
 * <p>
 * See http://www.w3.org/Protocols/rfc2616/rfc2616-sec3.html#sec3.6.1 for an explanation of chunking.
 * <p>
 * Using an HTTP socket that is a selectable channel has the advantage of allowing the capacity to change for the buffers.  This
 * improves the performance of the data streams since a buffer can be resized in relation to their size.  For these purposes,
 * the chunk data can be large so it is not efficient to always be sending the smallest amount possible since that is inefficient
 * for large amounts of data.  Also, using selectable channels is much more efficient when using SSL since it reduces the amount
 * of data that has to be copied around.
 *
 */
public class HTTPSocketChannelOutputStream extends SocketChannelOutputStream
{
	/**
	 * Creates a new instance of the HTTPSocketChannelOutputStream.
	 * @param byteBuffer The ByteBuffer used for reading from the server and writing to the client.
	 * @param socketChannel The client connection to write the data to.  (ex:  XML, binary  or text).
	 */
	public HTTPSocketChannelOutputStream(ByteBuffer byteBuffer, SocketChannel socketChannel)
	{
		super(byteBuffer, socketChannel);
	}

	//**************************************************************************************************************************
	//Methods Overriding SocketChannelOutputStream
	//**************************************************************************************************************************

	/**
	 * Write the data if necessary.  Reset the appropriate positions.
	 */
	public void flush() throws IOException
	{

		// Only flush if there is data.
		if(byteBuffer.position() > 0)
		{
			// Write the size if the buffer is in chunking mode.  If not, just write the data.
			if(chunking)
			{
				// The size line must go out before the data it describes.
				writeChunkSize();
				writeChunkData();
			}
			else
			{
				// Without chunking, the buffered bytes go out unframed.
				super.flush();
			}

		}
	}

	//**************************************************************************************************************************
	//Helper Methods
	//**************************************************************************************************************************

	/**
	 *  Write the number of bytes in a chunk to the socket.
	 *
	 */
	private void writeChunkSize() throws IOException
	{
		// Uses the buffer position as the count of pending data bytes.
		if(byteBuffer.position() > 0)
		{
			writeSize(byteBuffer.position());
			writeCRLF();
		}
		else
		{
			throw new IllegalArgumentException("The buffer is empty.  Only the last chunk should have a size of zero.");
		}

	}

	/**
	 *  Write the number of bytes in a chunk to the socket.
	 *
	 * @param size The number of bytes that is in a chunk.
	 */
	private void writeSize(int size) throws IOException
	{
		// Convert the size to a byte array using hex format.
		byte[] sizeHexBytes = getHexBytes(size);

		// Fill up the ByteBuffer with the bytes.
		ByteBuffer sizeBuffer = getSizeByteBuffer();
		// The buffer is cleared before reuse so the previous size text does not remain.
		sizeBuffer.clear();
		// The buffer is sized from the hex length of the capacity; for a capacity of 8192
		// ("2000"), it holds 4 bytes, so a larger position would overflow it.
		sizeBuffer.put(sizeHexBytes);

		// Write out the buffer to the socket.
		write(sizeBuffer);
	}

	/**
	 *  Write the CR/LF byte sequence to the socket.
	 */
	public void writeCRLF() throws IOException
	{
		// The CR/LF bytes are used many times so they are stored.  Get an array with the two bytes.
		ByteBuffer crlfBuffer = getCRLFByteBuffer();

		// Write out the crlf buffer
		write(crlfBuffer);
	}

	/*
	 * Write out the data to the socket channel.
	 */
	protected void writeChunkData() throws IOException
	{
		// Call super to write out the data in the byte buffer
		super.flush();
		// Closes the chunk after its data.
		writeCRLF();

	}
	
	/**
	 * Clean up method to write out the Chunking end of 
	 * message marker of size 0 \r\n. No CRLF at end of 0 size chunk.
	 */
	public void writeLastChunk() throws IOException
	{

		// See if the length of the message is not 0
		if (byteBuffer.position() != 0)
		{
			// The last chunk may only be written after a flush has emptied the buffer.
			throw new IllegalArgumentException("The buffer is not empty.  It should be flushed before the last chunk is written.");
		}
		else
		{
			// Writes a "0" size followed by CRLF to end the chunked body.
			writeSize(0);
			writeCRLF();
		}

	}

	/**
	 * Get the byte buffer in the appropriate format.
	 * @return The byte buffer used to contain the bytes that represent the size of the byte buffer.
	 * @throws UnsupportedEncodingException Using the UTF_8 encoding.
	 */
	private ByteBuffer getSizeByteBuffer() throws UnsupportedEncodingException
	{
		// If the byte buffer has not been initialized yet, set the bytes so they are ready to be written out.
		if(sizeByteBuffer == null)
		{
			// The byte buffer capacity is used in the size bytes so it is used to get the size of bytes that is needed.
			int bufferCapacity = byteBuffer.capacity();

			// Get the hex value of the capacity.
			byte[] bufferCapacityHexBytes = getHexBytes(bufferCapacity);

			// Make it the appropriate size so there is no extra room.  This is used for sending the size
			// over the socket connection so there should not be any blank space.
			sizeByteBuffer = ByteBuffer.allocate(bufferCapacityHexBytes.length);
		}

		return sizeByteBuffer;
	}

	/**
	 * Get the byte buffer in the appropriate format.
	 * @return the ByteBuffer for the CR/LF ASCII characters.
	 * @throws UnsupportedEncodingException Using the UTF_8 encoding.
	 */
	private ByteBuffer getCRLFByteBuffer() throws UnsupportedEncodingException
	{
		// If the byte buffer has not been initialized yet, set the bytes so they are ready to be written out.
		if(crlfByteBuffer == null)
		{
			// Allocated once and filled with CR then LF; the buffer's position is left after the
			// two bytes.
			crlfByteBuffer = ByteBuffer.allocate(CRLF_BUFFER_SIZE);
			crlfByteBuffer.put(CR.getBytes(XML_HTTP_RESPONSE_ENCODING));
			crlfByteBuffer.put(LF.getBytes(XML_HTTP_RESPONSE_ENCODING));
		}

		return crlfByteBuffer;
	}

	
}

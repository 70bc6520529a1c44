package com.norbevia.xqebifw.cubingservices.messaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.net.ssl.SSLSocket;

/**
 * The HTTPSSLSocketOutputStream class provides a method for sending chunked data to the client.  The server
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
 * for large amounts of data.  Unfortunately, this ability to resize the buffer is not available using java.net sockets.  Therefore,
 * the streams using java.net sockets must do robustly.  In order to do this, data is copied from various buffers before being sent
 * to the SSL socket.
 *  
 */
public class HTTPSSLSocketOutputStream extends SSLSocketOutputStream
{

	/**
	 * Byte array used to contain the byte size bytes for all of the buffers.
	 */
	private byte[] sizeByteBuffer;

	/**
	 * Byte array used for CR/LF ASCII characters.
	 */
	private byte[] crlfByteBuffer;

	public HTTPSSLSocketOutputStream(SSLSocket sslSocket)
	{
		super(sslSocket);
	}

	//**************************************************************************************************************************
	//Methods Overriding AbstractSocketOutputStream
	//**************************************************************************************************************************
	/**
	 * Checks the setting of the chunking boolean.
	 * @return True if the output stream is set up to chunk data.  False otherwise.
	 */
	@Override
	public boolean isChunking()
	{
		return chunking;
	}

	/**
	 * Controls whether or not the output stream uses chunk encoding.
	 * @param isChunking Set to false if turning off chunking, True for chunking.
	 */
	@Override
	public void setChunking(boolean isChunking)
	{
		this.chunking = isChunking;
	}

	/**
	 * Write the data if necessary.  Reset the appropriate positions.
	 */
	public void flush() throws IOException
	{

		// Only flush if there is data.
		if(position > 0)
		{
			// Write the size if the buffer is in chunking mode.  If not, just write the data.
			if(chunking)
			{
				// A chunk is the hex size, CRLF, the data and a closing CRLF, so the size must be
				// written before the data.
				writeChunkSize();
				writeChunkData();
			}
			else
			{
				// With chunking off, the raw data is written with no size line or CRLF framing.
				super.flush();
			}

		}
	}

	//**************************************************************************************************************************
	//Helper Methods
	//**************************************************************************************************************************

	/**
	 * Writes out the data to the socket channel.
	 */
	protected void writeChunkData() throws IOException
	{
		// Call super to write out the data in the byte buffer
		super.flush();
		// The CRLF ends the chunk data; without it the next size line would merge into the data.
		writeCRLF();

	}

	/**
	 *  Write the number of bytes in a chunk to the socket.
	 *
	 */
	private void writeChunkSize() throws IOException
	{
		// A zero-size chunk here would end the chunked body too early, so empty buffers are
		// rejected.
		if(position > 0)
		{
			writeSize(position);
			writeCRLF();
		}
		else
		{
			// Only writeLastChunk may send a zero-size chunk.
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
		// Convert the size to a byte array using hex format and write to the socket
		sizeByteBuffer = getHexBytes(size);
		// Writes the whole size array to the socket.
		writeFull(sizeByteBuffer);
	}

	/**
	 *  Write the CR/LF byte sequence to the socket.
	 */
	public void writeCRLF() throws IOException
	{
		// The CR/LF bytes are used many times so they are stored.  Get an array with the two bytes.
		byte[] crlfBuffer = getCRLFByteBuffer();

		// Write out the CR/LF to the socket
		writeFull(crlfBuffer);
	}

	/**
	 * Clean up method to write out the Chunking end of
	 * message marker of size 0 \r\n. No CRLF at end of 0 size chunk.
	 */
	public void writeLastChunk() throws IOException
	{

		// See if the length of the message is not 0
		if (position != 0)
		{
			// Data still buffered would be lost or sent after the terminator, so the caller must
			// flush first.
			throw new IllegalArgumentException("The buffer is not empty.  It should be flushed before the last chunk is written.");
		}
		else
		{
			// Writes "0" followed by CRLF as the closing chunk.
			writeSize(0);
			writeCRLF();
		}
	}
	/**
	 * getCRLFByteBuffer() - Gets the CR/LF byte buffer in the appropriate format (byte array).
	 * @return the CR/LF buffer in the appropriate format.
	 * @throws UnsupportedEncodingException Using the UTF_8 encoding.
	 */
	private byte[] getCRLFByteBuffer() throws UnsupportedEncodingException
	{
		// If the byte array has not been initialized yet, set the bytes so they are ready to be written out.
		if(crlfByteBuffer == null)
		{
			// Built once and reused for every chunk, so it always holds exactly CR then LF.
			crlfByteBuffer =  new byte[AbstractSocketOutputStream.CRLF_BUFFER_SIZE];
			byte[] tempCR = CR.getBytes(AbstractSocketOutputStream.XML_HTTP_RESPONSE_ENCODING);
			System.arraycopy(tempCR, 0, crlfByteBuffer, 0, tempCR.length);
			byte[] tempLF = LF.getBytes(AbstractSocketOutputStream.XML_HTTP_RESPONSE_ENCODING);
			System.arraycopy(tempLF, 0, crlfByteBuffer, tempCR.length, tempLF.length);
		}

		return crlfByteBuffer;
	}
	
}

package com.norbevia.xqebifw.cubingservices.messaging;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * The AbstractSocketOutputStream class provides a method for sending chunked data to the client.  The server
 * does not know the size of the message when sending the response.  Therefore if XQE needs to send multiple
 * responses to the client, the response content has to be "chunked".  Also, using chunking in this way
 * means that the message is being sent to the client as it is being retrieved from the server and does not
 * have to be fully generated and buffered before sending it.
 * <p>
 * See http://www.w3.org/Protocols/rfc2616/rfc2616-sec3.html#sec3.6.1 for an explanation of chunking.
 *
 */
public class AbstractSocketOutputStream extends OutputStream
{
	/**
	 * Bit mask used to calculate hex byte values for byte buffers
	 */
	protected static final int BYTE_MASK = 0x000000FF;

	/**
	 * Encoding used to create byte arrays from Strings for the purpose of writing to the socket stream.
	 */
	public static final String XML_HTTP_RESPONSE_ENCODING = "UTF-8";

	/**
	 * Size for the CR/LF buffer.  (Two bytes, one for each character.)
	 */
	protected static final int CRLF_BUFFER_SIZE = 2;

	/**
	 * ASCII Carriage Return character.
	 */
	protected static final String CR = "\r";

	/**
	 * ASCII Line Feed character.
	 */
	protected static final String LF = "\n";

	/**
	 * Byte buffer used to contain the bytes for a hex message size.
	 */
	protected ByteBuffer sizeByteBuffer;

	/**
	 * Used for CR/LF ASCII characters
	 */
	protected ByteBuffer crlfByteBuffer;

	/**
	 * Is the stream set up to chunk data?  True unless the stream is set up for non-XMLA messages (like REST).
	 */
	protected boolean chunking = true;

	/**
	 * The chunking flag starts as true, so subclasses write chunked output unless
	 * setChunking(false) is called.
	 */
	public AbstractSocketOutputStream()
	{
		super();
	}

	@Override
	public void close() throws IOException
	{
		// Flushes before closing, so buffered data reaches the socket before the stream closes.
		flush();

		super.close();
	}

	/**
	 * Does nothing here; subclasses supply the actual writes.
	 */
	@Override
	public void write(int b) throws IOException
	{

	}
	
	@Override
	public void write(byte[] b) throws IOException
	{
		
	}

	/**
	 * Checks the setting of the chunking boolean.
	 * @return True if the output stream is set up to chunk data.  False otherwise.
	 */
	public boolean isChunking()
	{
		return chunking;
	}

	/**
	 * Controls whether or not the output stream uses chunk encoding.
	 * @param isChunking Set to false if turning off chunking, True for chunking.
	 */
	public void setChunking(boolean isChunking)
	{
		this.chunking = isChunking;
	}

	/**
	 * Takes an integer and turns it into an array of bytes that represents the hex value of the integer.
	 * @param i Integer value to turn into the bytes that represent the hex value.
	 * @return Byte array of the hex value of the integer.
	 * @throws UnsupportedEncodingException If coding cannot use default encoding, then exception is thrown.
	 */
	protected static byte[] getHexBytes(int i) throws UnsupportedEncodingException
	{
		// The chunk-size line is lowercase hex with no padding; for example, 255 becomes "ff" and
		// 4096 becomes "1000".
		String hexString = Integer.toHexString(i);
		byte[] hexBytes = hexString.getBytes(AbstractSocketOutputStream.XML_HTTP_RESPONSE_ENCODING);

		return hexBytes;
	}

	/**
	 *  Write the CR/LF byte sequence to the socket.
	 */
	public void writeCRLF() throws IOException
	{
	}
	
	/**
	 * Clean up method to write out the Chunking end of 
	 * message marker of size 0 \r\n. No CRLF at end of 0 size chunk.
	 */
	public void writeLastChunk() throws IOException
	{
	}

}

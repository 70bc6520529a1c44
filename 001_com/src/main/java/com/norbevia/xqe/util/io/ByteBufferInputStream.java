/*
 * Exposes a ByteBuffer as an InputStream: each read takes bytes from the buffer's current position
 * and advances it. Reads return -1 once no bytes remain, after close, or when the stream was built
 * with a null buffer.
 */
package com.norbevia.xqe.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class ByteBufferInputStream extends InputStream
{
  private final ByteBuffer byteBuffer;
  private boolean closed = false;
  
  public ByteBufferInputStream(ByteBuffer buffer)
  {
    this.byteBuffer = buffer;
  }

  public int read() throws IOException
  {
    if (closed || byteBuffer == null)
      return -1;
    if (!byteBuffer.hasRemaining())
      return -1;
    // Masking keeps the result in 0..255, so a stored byte 0xFF reads as 255 rather than -1, which
    // callers would take as end of stream.
    int b = (byteBuffer.get() & 0xff);
    return b;
  }

  public int read(byte[] buffer) throws IOException
  {
    if (closed || buffer == null)
      return -1;
    else
      return read(buffer, 0, buffer.length);
  }

  public int read(byte[] buffer, int offset, int length) throws IOException
  {
    if (closed || byteBuffer == null)
      return -1;
    if (!byteBuffer.hasRemaining())
      return -1;
    int len = Math.min(length, byteBuffer.remaining());
    byteBuffer.get(buffer, offset, len);
    return len;
  }

  @Override
  public void close() throws IOException
  {
    closed = true;
    super.close();
  }
}

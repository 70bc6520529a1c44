/*
 * Buffers bytes in a caller-supplied ByteBuffer and writes them to a SocketChannel when the buffer
 * fills or on flush. The buffer stays in write mode between calls: write(ByteBuffer) flips it, and
 * flush clears it afterwards. When the channel accepts no bytes, a Selector registered for
 * OP_WRITE is opened once and blocks until the channel is writable; close flushes and then closes
 * that selector.
 */
package com.norbevia.xqebifw.cubingservices.messaging;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class SocketChannelOutputStream extends AbstractSocketOutputStream
{
   private Selector selector;

   protected ByteBuffer byteBuffer;

   protected SocketChannel socketChannel;

   public SocketChannelOutputStream(ByteBuffer buffer, SocketChannel channel)
   {
      super();
      byteBuffer = buffer;
      socketChannel = channel;
   }

   @Override
   public void close() throws IOException
   {
      // Flushes before closing the selector, since a pending write may still need it.
      flush();
      if (selector != null)
      {
         selector.close();
      }
      selector = null;
      super.close();
   }

   @Override
   public void flush() throws IOException
   {
      if (byteBuffer.position() > 0)
      {
         write(byteBuffer);
         byteBuffer.clear();
      }
   }

   @Override
   public void write(int b) throws IOException
   {
      if (!byteBuffer.hasRemaining())
      {
         flush();
      }

      byteBuffer.put((byte) (b & 0xff));
   }

   @Override
   public void write(byte[] b, int off, int len) throws IOException
   {
      if (b == null)
      {
         throw new NullPointerException();
      }
      else if (b.length == 0)
      {
         return;
      }
      else if ((off < 0) || (len < 0) || (off + len > b.length) || (off >= b.length))
      {
         throw new IndexOutOfBoundsException();
      }

      int amount = 0;
      int pos = 0;

      while (len > 0)
      {
         // Each pass fills whatever room is left and flushes when full, so len may exceed the
         // buffer's capacity.
         if (!byteBuffer.hasRemaining())
         { // if there is no more space in buffer
            flush();
         }
         int remaining = byteBuffer.remaining();
         if (len > remaining)
         {
            amount = remaining;
         }
         else
         {
            amount = len;
         }
         byteBuffer.put(b, off + pos, amount);

         len -= amount;
         if (len > 0)
         {
            pos += amount;
         }
      }
      return;
   }

   @Override
   public void write(byte[] b) throws IOException
   {
      write(b, 0, b.length);
   }

   protected void write(ByteBuffer buffer) throws IOException
   {
      // Flipping makes position to limit the unsent bytes; the loop ends only when all of them are
      // written.
      buffer.flip();
      int bytesRemaining = buffer.remaining();
      while (bytesRemaining > 0)
      {
         int bytesWritten = socketChannel.write(buffer);
         if (bytesWritten == 0)
         {
            // wait until the channel is writable again
            if (selector == null)
            {
               selector = Selector.open();
               // register throws IllegalBlockingModeException for a channel in blocking mode; with
               // a non-blocking channel, write can return 0 and the select call waits for room.
               socketChannel.register(selector, SelectionKey.OP_WRITE);
            }

            selector.select();
         }
         bytesRemaining -= bytesWritten;
      }
   }
}

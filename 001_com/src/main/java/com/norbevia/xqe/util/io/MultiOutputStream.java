/*
 * Copies every byte written to it to each registered sink stream, in the order the sinks were
 * added. Sinks come from the collection constructor or addStream, and can be dropped with
 * removeStream or clearStreams; a null sink is rejected with a NullPointerException. Writes, flush
 * and close loop over the sinks in turn, so an IOException from one sink ends that call before
 * later sinks are reached.
 */
package com.norbevia.xqe.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class MultiOutputStream extends OutputStream
{
  private static final String ERRMSG_STREAM_WAS_NULL = "stream was null";
  private final List<OutputStream> sinks = new ArrayList<OutputStream>();

  public MultiOutputStream()
  {
  }

  public void addStream(OutputStream stream)
  {
    if (null == stream)
    {
        throw new NullPointerException(ERRMSG_STREAM_WAS_NULL);
    }
    sinks.add(stream);
  }

  public boolean removeStream(OutputStream stream)
  {
    if (null == stream)
    {
        throw new NullPointerException(ERRMSG_STREAM_WAS_NULL);
    }
    // Removes only the first sink equal to the argument and returns false if none matched; a
    // stream added twice stays registered once.
    return sinks.remove(stream);
  }

  public void clearStreams()
  {
    sinks.clear();
  }

  /**
   * A runtime exception will be thrown if {@code theSinks} contain a {@code null} {@code OutputStream} object.
   *
   * @param theSinks the {@code OutputStream}s to write to
   */
  public MultiOutputStream(Collection<? extends OutputStream> theSinks)
  {
    // Every element is checked before any is added, so a null anywhere in the collection leaves
    // the sink list empty.
    for (OutputStream stream : theSinks)
    {
      if (null == stream)
      {
          throw new NullPointerException("theSinks contained at least one null OutputStream.");
      }
    }
    sinks.addAll(theSinks);
  }

  public void write(int b) throws IOException
  {
    for (OutputStream stream : sinks)
    {
      stream.write(b);
    }
  }

  @Override
  public void write(byte[] b) throws IOException
  {
    for (OutputStream stream : sinks)
    {
        stream.write(b);
    }
  }
  @Override
  public void write(byte[] b, int off, int len) throws IOException
  {
    for (OutputStream stream : sinks)
    {
        stream.write(b, off, len);
    }
  }

  /**
   *   Calls flush() on each of sink streams.
   */
  public void flush() throws IOException
  {
    for (OutputStream stream : sinks)
    {
        stream.flush();
    }
  }

  public void close() throws IOException
  {
    for (OutputStream stream : sinks)
    {
        stream.close();
    }
  }

}

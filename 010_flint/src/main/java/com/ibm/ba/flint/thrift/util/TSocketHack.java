package com.ibm.ba.flint.thrift.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.lang.reflect.Field;
import java.net.Socket;

import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

/**
 * A bag of hacks for manipulating the {@link TSocket} transport used by Thrift
 */
public final class TSocketHack {
    private TSocketHack() { }
    
    /**
     * Resize the internal I/O buffers used by a {@link TSocket}.
     * 
     * @param tsock the socket to resize
     * @param capacity the size of the buffers to use
     * @throws TTransportException if an error occurs
     */
    public static void resizeBuffers(TSocket tsock, int capacity) throws TTransportException {
        // The fields are looked up on TIOStreamTransport because TSocket inherits its streams from
        // it.
        Class<?> tiostreamClz = TIOStreamTransport.class;
        try {
            Field inputStreamField = tiostreamClz.getDeclaredField("inputStream_");
            Field outputStreamField = tiostreamClz.getDeclaredField("outputStream_");
            // Must be called after the socket is connected, since the new streams wrap the live
            // socket streams.
            Socket sock = tsock.getSocket();
            
            // Replace the transport's private streams via reflection
            inputStreamField.setAccessible(true);
            inputStreamField.set(tsock, new BufferedInputStream(sock.getInputStream(), capacity));
            outputStreamField.setAccessible(true);
            // Any data already buffered in the old streams is discarded when they are replaced.
            outputStreamField.set(tsock, new BufferedOutputStream(sock.getOutputStream(), capacity));
        } catch (Exception ex) {
            // Reflection and socket errors alike are wrapped so callers only handle
            // TTransportException.
            throw new TTransportException(TTransportException.UNKNOWN, "Failed to adjust TSocket I/O buffer size", ex);
        }
    }
}

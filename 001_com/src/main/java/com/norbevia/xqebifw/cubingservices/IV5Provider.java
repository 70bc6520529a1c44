package com.norbevia.xqebifw.cubingservices;

import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.cubingservices.IShutdownListener;
import com.norbevia.xqe.util.IReleasable;

import java.io.InputStream;

/**
 * Interface that V5Provider has to provide for V5 execution and Server callback
 */
public interface IV5Provider extends IReleasable 
{
    /**
     * Runs one request read from the stream and returns the adapted response.
     */
    ResponseAdapter execute(InputStream is);
    /**
     * The listener receives pool start, stop and resize events from the server.
     */
    void registerServerListener(IServerListener listener);

    /**
     * The form the cube server calls: its listener hears of the shutdown only and has no pool to
     * resize.
     */
    default void registerShutdownListener(IShutdownListener listener) {
        registerServerListener(new IServerListener() {
            public void shutdown() { listener.shutdown(); }
            public void setThreadPoolSize(int minSize, int maxSize) { }
        });
    }
}

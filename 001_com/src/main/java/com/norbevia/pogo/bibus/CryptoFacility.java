package com.norbevia.pogo.bibus;

import com.norbevia.accman.jcam.crypto.CAMFactory;

/**
 * Gives the process's one security factory, the source of the HTTP clients and sockets that
 * talk to other servers of the bus.
 */
public final class CryptoFacility {

    private static CAMFactory sFactory;

    private CryptoFacility() {
    }

    /**
     * Synchronized so the factory is made once, on the first call, even when threads ask together;
     * every later call returns that same instance.
     */
    public static synchronized CAMFactory getCAMFactory() {
        if (sFactory == null) {
            sFactory = new CAMFactory();
        }
        return sFactory;
    }
}

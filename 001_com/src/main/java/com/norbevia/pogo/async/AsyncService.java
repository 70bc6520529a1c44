package com.norbevia.pogo.async;

/**
 * A request that a service carries out asynchronously: the first reply may say the request is
 * still working, and later wait requests of the same conversation collect its outcome.
 */
public interface AsyncService {

    /** Carries the request out; the outcome is left in the context's message context. */
    void asyncInvoke(AsyncContext context);
}

package com.norbevia.xqe.query.engine;

/**
 * Tells resources apart by lifetime: session or single request.
 */
public interface IScopable
{
    /**
     * @return <code>true</code> if this is a session object, <code>false</code> if it is a request object.
     */
    boolean isSessionScope();
    
}

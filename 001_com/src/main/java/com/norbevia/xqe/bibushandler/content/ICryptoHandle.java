/*
 * Handle identified by getHandleId and released through releaseImpl, handed out by ICMDataSource
 * inside an IResourceHolder.
 */
package com.norbevia.xqe.bibushandler.content;

public interface ICryptoHandle
{
    String getHandleId();
    void releaseImpl();
}

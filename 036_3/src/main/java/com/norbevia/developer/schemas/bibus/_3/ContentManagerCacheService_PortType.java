/*
 * Declares the remote contract of the content manager cache service that its stub implements.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The operations of the contentManagerCacheService of the bus.
 */
public interface ContentManagerCacheService_PortType extends java.rmi.Remote {
    /**
     * Transport and server failures surface to callers as RemoteException.
     */
    public com.norbevia.developer.schemas.bibus._3.QueryCacheResult queryCache(com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject search, com.norbevia.developer.schemas.bibus._3.ClassEnum searchType, com.norbevia.developer.schemas.bibus._3.ClassEnum[] entries, com.norbevia.developer.schemas.bibus._3.Option[] options) throws java.rmi.RemoteException;
}

package com.norbevia.developer.schemas.bibus._3;

/**
 * The contentManagerCacheService of the bus: the port through which its operations are called.
 */
public interface ContentManagerCacheService_Service extends javax.xml.rpc.Service {
    /**
     * The address that getcontentManagerCacheService() without an argument connects to.
     */
    public java.lang.String getcontentManagerCacheServiceAddress();

    public com.norbevia.developer.schemas.bibus._3.ContentManagerCacheService_PortType getcontentManagerCacheService() throws javax.xml.rpc.ServiceException;

    public com.norbevia.developer.schemas.bibus._3.ContentManagerCacheService_PortType getcontentManagerCacheService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}

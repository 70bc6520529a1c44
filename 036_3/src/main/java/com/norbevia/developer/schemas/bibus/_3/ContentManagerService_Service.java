package com.norbevia.developer.schemas.bibus._3;

/**
 * The contentManagerService of the bus: the port through which its operations are called.
 */
public interface ContentManagerService_Service extends javax.xml.rpc.Service {
    /**
     * The address that getcontentManagerService() without an argument connects to.
     */
    public java.lang.String getcontentManagerServiceAddress();

    public com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType getcontentManagerService() throws javax.xml.rpc.ServiceException;

    public com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType getcontentManagerService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}

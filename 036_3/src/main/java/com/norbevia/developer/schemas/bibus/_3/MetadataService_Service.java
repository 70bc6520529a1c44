package com.norbevia.developer.schemas.bibus._3;

/**
 * The metadataService of the bus: the port through which its operations are called.
 */
public interface MetadataService_Service extends javax.xml.rpc.Service {
    /**
     * The address used when no port address is given.
     */
    public java.lang.String getmetadataServiceAddress();

    public com.norbevia.developer.schemas.bibus._3.MetadataService_PortType getmetadataService() throws javax.xml.rpc.ServiceException;

    /**
     * Returns a port bound to the given address instead of the configured one.
     */
    public com.norbevia.developer.schemas.bibus._3.MetadataService_PortType getmetadataService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}

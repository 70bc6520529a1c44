package com.norbevia.developer.schemas.bibus._3;

/**
 * The eventManagementService of the bus: the port through which its operations are called.
 */
public interface EventManagementService_Service extends javax.xml.rpc.Service {
    /**
     * The address used by the no-argument geteventManagementService.
     */
    public java.lang.String geteventManagementServiceAddress();

    public com.norbevia.developer.schemas.bibus._3.EventManagementService_PortType geteventManagementService() throws javax.xml.rpc.ServiceException;

    /**
     * Reaches the service at the given address instead of the configured one.
     */
    public com.norbevia.developer.schemas.bibus._3.EventManagementService_PortType geteventManagementService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}

package com.norbevia.developer.schemas.bibus._3;

/**
 * The monitorService of the bus: the port through which its operations are called.
 */
public interface MonitorService_Service extends javax.xml.rpc.Service {
    /**
     * This address is used when getmonitorService is called without a URL.
     */
    public java.lang.String getmonitorServiceAddress();

    public com.norbevia.developer.schemas.bibus._3.MonitorService_PortType getmonitorService() throws javax.xml.rpc.ServiceException;

    public com.norbevia.developer.schemas.bibus._3.MonitorService_PortType getmonitorService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}

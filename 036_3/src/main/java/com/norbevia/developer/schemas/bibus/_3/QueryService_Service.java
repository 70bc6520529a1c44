package com.norbevia.developer.schemas.bibus._3;

/**
 * The queryService of the bus: the port through which its operations are called.
 */
public interface QueryService_Service extends javax.xml.rpc.Service {
    public java.lang.String getqueryServiceAddress();

    /**
     * Uses the address from getqueryServiceAddress. The overload below takes an explicit address
     * instead.
     */
    public com.norbevia.developer.schemas.bibus._3.QueryService_PortType getqueryService() throws javax.xml.rpc.ServiceException;

    public com.norbevia.developer.schemas.bibus._3.QueryService_PortType getqueryService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}

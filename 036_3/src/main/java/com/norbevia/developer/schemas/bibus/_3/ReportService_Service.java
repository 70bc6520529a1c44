package com.norbevia.developer.schemas.bibus._3;

/**
 * The reportService of the bus: the port through which its operations are called.
 */
public interface ReportService_Service extends javax.xml.rpc.Service {
    /**
     * The address used by the no-argument getreportService.
     */
    public java.lang.String getreportServiceAddress();

    public com.norbevia.developer.schemas.bibus._3.ReportService_PortType getreportService() throws javax.xml.rpc.ServiceException;

    /**
     * Reaches the port at the given address instead of the configured one.
     */
    public com.norbevia.developer.schemas.bibus._3.ReportService_PortType getreportService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}

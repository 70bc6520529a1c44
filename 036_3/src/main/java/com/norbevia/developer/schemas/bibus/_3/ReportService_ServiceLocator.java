/*
 * Creates ReportServiceStub instances for the reportService as an Axis Service. The address comes
 * from the system property when the locator is built, and setreportServiceEndpointAddress can
 * replace it. getreportService() parses that address into a URL and delegates to the URL overload,
 * which builds a stub with this locator as its service and the WSDD service name as its port name.
 * A malformed address or a stub failure is rethrown as a ServiceException.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * Locates the reportService of the bus. Without an address of its own the service is reached through
 * the dispatcher named by the system property "bibus.dispatcher.url" (the local dispatcher by default).
 */
public class ReportService_ServiceLocator extends org.apache.axis.client.Service implements com.norbevia.developer.schemas.bibus._3.ReportService_Service {

    /** System property that names the dispatcher the bus services are reached through. */
    public static final java.lang.String DISPATCHER_URL_PROPERTY = "bibus.dispatcher.url";

    private static final java.lang.String DEFAULT_DISPATCHER_URL = "http://localhost:9300/p2pd/servlet/dispatch";

    /**
     * Read once when the locator is created, so a later change to the system property does not
     * affect existing locators.
     */
    private java.lang.String reportService_address = System.getProperty(DISPATCHER_URL_PROPERTY, DEFAULT_DISPATCHER_URL);

    private java.lang.String reportServiceWSDDServiceName = "reportService";

    public ReportService_ServiceLocator() {
    }

    public java.lang.String getreportServiceAddress() {
        return reportService_address;
    }

    public java.lang.String getreportServiceWSDDServiceName() {
        return reportServiceWSDDServiceName;
    }

    public void setreportServiceWSDDServiceName(java.lang.String name) {
        reportServiceWSDDServiceName = name;
    }

    public void setreportServiceEndpointAddress(java.lang.String address) {
        reportService_address = address;
    }

    public com.norbevia.developer.schemas.bibus._3.ReportService_PortType getreportService() throws javax.xml.rpc.ServiceException {
        java.net.URL endpoint;
        try {
            // An address without a known scheme, such as "localhost:9300", makes the URL
            // constructor fail, and that failure becomes a ServiceException.
            endpoint = new java.net.URL(reportService_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getreportService(endpoint);
    }

    public com.norbevia.developer.schemas.bibus._3.ReportService_PortType getreportService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            com.norbevia.developer.schemas.bibus._3.ReportServiceStub _stub = new com.norbevia.developer.schemas.bibus._3.ReportServiceStub(portAddress, this);
            // The port name is cached on the stub, and createCall copies it onto every Call.
            _stub.setPortName(getreportServiceWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        // Returns a new QName on each call; QNames compare by namespace and local part, so callers
        // should use equals rather than identity.
        return new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "reportService");
    }
}
